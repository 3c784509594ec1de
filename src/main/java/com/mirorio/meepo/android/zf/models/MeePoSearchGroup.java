/*
 * Group search result that round-trips through a five-element string list in the order id, name,
 * description, type, tag.
 */
package com.mirorio.meepo.android.zf.models;

import java.util.ArrayList;

public class MeePoSearchGroup {
	public String id;
	public String name;
	public String description;
	public int type;
	public String tag;
	public boolean added;
	
	public MeePoSearchGroup(String _id, String _name, String _description, int _type, String _tag)
	{
		this.id=_id;
		this.name=_name;
		this.description=_description;
		this.type=_type;
		this.tag=_tag;
		this.added=false;
	}
	
	public MeePoSearchGroup(ArrayList<String> list)
	{
		this.id=list.get(0);
		this.name=list.get(1);
		this.description=list.get(2);
		// Type travels as decimal text (2 becomes "2" and parses back to 2); added is not in the
		// list, so a rebuilt item starts as not added.
		this.type=Integer.parseInt(list.get(3));
		this.tag=list.get(4);
		this.added=false;
	}
	
	public ArrayList<String> toStringArray()
	{
		ArrayList<String> arraylist=new ArrayList<String>();
		arraylist.add(this.id);
		arraylist.add(this.name);
		arraylist.add(this.description);
		arraylist.add(String.valueOf(this.type));
		arraylist.add(this.tag);
		
		return arraylist;
	}
}
