/*
 * Carries the id and path of a chosen folder, both fixed at construction.
 */
package com.mirorio.meepo.android.zf.events;

public class ChooseFolderEvent {

	final public String id;
	final public String path;

	public ChooseFolderEvent(String _id, String _path) {
		id = _id;
		path = _path;
	}
}
