/*
 * Queued upload whose name is the last "/" segment of its origin, e.g. "/sdcard/docs/a.txt" gives
 * "a.txt"; it starts in WAIT.
 */
package com.mirorio.meepo.android.zf.models;

import com.mirorio.meepo.android.zf.internal.MeePoUtils;

public class UploadFile {
	public enum UploadStatus{
		WAIT, RUN, PAUSE, DONE,
	}
	
	public String origin;
	public String name;
	public String path;
	public int icon;
	public UploadStatus status;
	
	public UploadFile(String _origin, String _path) {
		this.origin=_origin;
		String[] bits=this.origin.split("/");
		this.name=bits[bits.length-1];
		this.path=_path;
		this.icon=MeePoUtils.getIconByName(this.name);
		this.status=UploadStatus.WAIT;
	}
}
