/*
 * Display row for a favorite file, holding its local and cloud paths, group, size and edit-time
 * strings and update/error flags.
 */
package com.mirorio.meepo.android.zf.models;

import com.mirorio.meepo.android.zf.internal.MeePoUtils;

public class FavoriteFileListItem {
	public Long id;
	public String name;
	public String localPath;
	public int icon;
	public String fileSize;
	public String editTime;
	public String groupId;
    public String cloudPath;
	public boolean updating;
	public boolean error;
	
	public FavoriteFileListItem(Long _id, String _name, String _localPath, String _fileSize, String _editTime, boolean _updating, boolean _error, String _groupId, String _cloudPath)
	{
		this.id=_id;
		this.name=_name;
		this.localPath=_localPath;
		// The icon is derived from the name once, here, so this must follow the name assignment
		// and does not track later changes to name.
		this.icon=MeePoUtils.getIconByName(this.name);
		this.fileSize=_fileSize;
		this.editTime=_editTime;
		this.updating=_updating;
		this.error=_error;
		this.groupId=_groupId;
        this.cloudPath=_cloudPath;
	}
}
