/*
 * Callback that receives progress counts and the expected total of a transfer.
 */
package com.mirorio.meepo.android.zf.net;

public interface ProgressNotify {
	void makeNotification(double progress);
	void makeNotification(long progress);
	public void setTotal( long total );
}
