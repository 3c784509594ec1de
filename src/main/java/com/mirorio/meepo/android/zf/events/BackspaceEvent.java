/*
 * Carries no data; the event's type alone is the signal.
 */
package com.mirorio.meepo.android.zf.events;

public class BackspaceEvent {

	public BackspaceEvent() {
	}
}
