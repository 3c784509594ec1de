/*
 * Holder pairing a display name and position number with the User it describes.
 */
package com.mirorio.meepo.android.zf.models;

import com.mirorio.meepo.android.zf.accountservice.User;

public class GroupMember {
	public String name;
	public Integer pos;
	public User user;
	
	public GroupMember(String _name, Integer _pos, User _user)
	{
		this.name=_name;
		this.pos=_pos;
		this.user=_user;
	}
}
