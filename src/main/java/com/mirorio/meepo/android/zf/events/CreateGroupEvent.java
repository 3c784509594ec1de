/*
 * Carries the settings for a new group: name, description, tag, an integer type, and whether the
 * group is visible to search.
 */
package com.mirorio.meepo.android.zf.events;

public class CreateGroupEvent {

	public String name;
	public String description;
	public String tag;
	public int type;
	public boolean visibleToSearch;
	
	public CreateGroupEvent(String _name, String _desc, String _tag, int _type,
			boolean _visibleToSearch) {
		name = _name;
		description = _desc;
		tag = _tag;
		type = _type;
		visibleToSearch = _visibleToSearch;
	}
}
