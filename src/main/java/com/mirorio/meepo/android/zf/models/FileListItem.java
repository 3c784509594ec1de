/*
 * Display row for a browser listing whose icon depends on its FileType. The typed constructor sets
 * the icon at once. The no-arg constructor leaves type null and icon 0 until the fields are filled
 * in and setIcon is called.
 */
package com.mirorio.meepo.android.zf.models;

import com.mirorio.meepo.android.zf.R;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;

public class FileListItem {

	public enum FileType{
		Upper,
		Folder,
		Group,
		MySpace,
		File,
	};
	
	public String name;
	public String path;
	public FileType type;
	public int icon;
	public long size;
	public String fileSize;
	public String groupId;
	public String editTime;
	public long version;
	public boolean thumbnailExists;
	public boolean expanded;
	public boolean isFavorite=false;
	
	public FileListItem(String _name, String _path, FileType _type)
	{
		this.name=_name;
		this.path=_path;
		this.type=_type;
		this.expanded=false;
		this.setIcon();
	}
	
	public FileListItem()
	{
		this.expanded=false;
	}
	
	/**
	 * Only the File branch reads the name, so name must be set before calling; a null type matches
	 * no branch and leaves icon unchanged.
	 */
	public void setIcon()
	{
		if (this.type==FileType.MySpace)
		{
			this.icon=R.drawable.folder_personal;
		}
		else if (this.type==FileType.Group)
		{
			this.icon=R.drawable.folder_group;
		}
		else if (this.type==FileType.Folder)
		{
			this.icon=R.drawable.folder_normal;
		}
		else if (this.type==FileType.File)
		{
		    this.icon=MeePoUtils.getIconByName(this.name);
		}		
		else if (this.type==FileType.Upper)
		{
			this.icon=R.drawable.folder_back;
		}		
	}
}
