/*
 * Carries a group id and a remark for joining that group.
 */
package com.mirorio.meepo.android.zf.events;

public class JoinGroupEvent {
	
	public String id;
	public String remark;
	
	public JoinGroupEvent(String _id, String _remark){
		id = _id;
		remark = _remark;
	}
}
