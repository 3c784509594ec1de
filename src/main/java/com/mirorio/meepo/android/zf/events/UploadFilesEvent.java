/*
 * Carries a set of selected files as strings, plus the target upload path and group id.
 */
package com.mirorio.meepo.android.zf.events;

import java.util.HashSet;
import java.util.Set;

public class UploadFilesEvent {

	public Set<String> selectedFiles = new HashSet<String>();
	public String uploadPath;
	public String upLoadGroupID;

	public UploadFilesEvent(Set<String> _selectedFiles, String _uploadPath,
			String _upLoadGroupID) {
		// Stores the caller's set itself in place of the default empty HashSet, so later changes
		// to that set show up here.
		selectedFiles = _selectedFiles;
		uploadPath = _uploadPath;
		upLoadGroupID = _upLoadGroupID;
	}
}
