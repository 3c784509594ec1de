/*
 * Lets the user browse the device's file system and pick files to upload, starting at external
 * storage and falling back to the root. Each tap on a file row toggles its absolute path in
 * selectedFiles and re-lists the folder so the checkboxes redraw. Folder and Upper rows call
 * listDirectory with a new path, which updates currentPath, the header via refreshState, and the
 * list the adapter reads. The upload target (a group id and a folder) comes from intent extras or
 * defaults to the first group. It can be changed through ChooseFolderActivity, whose choice
 * arrives as a ChooseFolderEvent on mBus, and uploadFiles posts the selection and target to
 * UploadFragment's bus and closes.
 */
package com.mirorio.meepo.android.zf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.mirorio.meepo.android.zf.MainActivity;
import com.mirorio.meepo.android.zf.R;
import com.mirorio.meepo.android.zf.accountservice.Group;
import com.mirorio.meepo.android.zf.accountservice.GroupList;
import com.mirorio.meepo.android.zf.events.ChooseFolderEvent;
import com.mirorio.meepo.android.zf.events.LogoutEvent;
import com.mirorio.meepo.android.zf.events.UploadFilesEvent;
import com.mirorio.meepo.android.zf.fragments.UploadFragment;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.models.FileListItem;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class SelectFilesActivity extends Activity {
	/**
	 * Static, so every instance shares one bus; each instance registers in onCreate and
	 * unregisters in onDestroy.
	 */
	public static final EventBus mBus = new EventBus();
	
	/**
	 * Rows for the folder being shown, rebuilt by listDirectory and read directly by the adapter,
	 * so position i here is row i on screen.
	 */
	private List<FileListItem> currentFileList = new ArrayList<FileListItem>();
	private ListView mListView;
	private Adapter mListViewAdapter;
	private Button mUploadButton;
	/**
	 * Absolute paths, so a selection survives moving between folders and a file picked twice is
	 * stored once.
	 */
	private Set<String> selectedFiles = new HashSet<String>();
	private String currentPath = "/";
	private String uploadPath = "/";
	private String uploadGroupId = "";
	private GroupList groupList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBus.register(this);
		String path = getIntent().getStringExtra("UPLOAD_PATH");
		String groupId = getIntent().getStringExtra("UPLOAD_GROUPID");
		if (path != null) {
			uploadPath = path;
		}
		
		if (groupId != null) {
			uploadGroupId = groupId;
		}
		
		setContentView(R.layout.activity_select_files);
		
		mUploadButton = (Button) findViewById(R.id.photo_upload_button);
		// Inert until at least one file is selected; the click handler turns it back on.
		mUploadButton.setClickable(false);
		
		mListView = (ListView) findViewById(R.id.lv_upload_files);
		mListViewAdapter = new Adapter();
		mListView.setAdapter(mListViewAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (position >= 0 && position < currentFileList.size()) {
					if (currentFileList.get(position).type == FileListItem.FileType.File) {
						String path = currentFileList.get(position).path;
						if (selectedFiles.contains(path)) {
		        			selectedFiles.remove(path);
		        		}
		        		else {
		        			selectedFiles.add(path);
		        		}
						// Re-lists the same folder from disk so the adapter redraws this row's
						// checkbox from selectedFiles.
						listDirectory(currentPath);
					}
					else {
						// Folder rows and the Upper row both navigate. An Upper row carries the
						// parent's path. A folder that cannot be listed throws, as in onCreate,
						// and the folder shown before is listed again.
						String shownPath = currentPath;
						try {
							listDirectory(currentFileList.get(position).path);
						}
						catch (Exception e) {
							listDirectory(shownPath);
						}
					}
					
					// Runs after both branches, so navigating also keeps the button in step with a
					// selection made in another folder.
					if (selectedFiles.size() == 0)
		        	{
		        		mUploadButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_enabled));
		        		mUploadButton.setClickable(false);
		        	}
		        	else
		        	{
		        		mUploadButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
		        		mUploadButton.setClickable(true);
		        	}
				}
			}
		});
		// A null group list means no session: the screen warns, asks MainActivity to log out and
		// closes, and the return keeps the storage listing and refreshState from running.
		groupList = LocalLoginSession.getInstance().getCurrentGroupList(); 
		if (groupList == null) {
			Toast.makeText(mListView.getContext(), getString(R.string.logouted_warning),Toast.LENGTH_SHORT).show();
			MainActivity.mBus.post(new LogoutEvent());
			this.finish();
			return;
		}
		
		if (uploadGroupId == null || uploadGroupId.length() <= 0) {
			// With no group id in the intent, the first group in the session's list becomes the
			// target.
			uploadGroupId = groupList.groupList.get(0).groupId;
		}
  		
		// listFiles returns null when the path is not a readable directory, and listDirectory then
		// throws on fileList.length; in that case the root is listed instead.
		try
		{
			currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			listDirectory(currentPath);
		}
		catch (Exception e)
		{
			currentPath = "/";
			listDirectory(currentPath);
		}
		
		refreshState();
	}
	
	/**
	 * Linear search by id; returns null when no group matches, which refreshState shows as an
	 * empty group name.
	 */
	Group getGroupById(String groupId, List<Group> groupList) {
		for (Group g : groupList) {
			if (g.groupId.equals(groupId)) {
				return g;
			}
		}
		return null;
	}
	
	/**
	 * Writes the current folder into the action bar subtitle, the selection count into uploadCount
	 * and the upload target into selectUploadPathTV. A RESERVED group is labelled with my_home and
	 * any other group with its own name. A target path of "/" shows the label alone; any other
	 * path is shown as MeePoUtils.joinPath(label, uploadPath).
	 */
	void refreshState() {
		try {
			getSupportActionBar().setSubtitle(currentPath);
			
			TextView t = (TextView) findViewById(R.id.uploadCount);
			t.setText(String.format(getResources().getString(R.string.select_files_count), selectedFiles.size()));
			
			TextView uploadPathTextView = (TextView) findViewById(R.id.selectUploadPathTV);
			Group group = getGroupById(uploadGroupId, groupList.groupList);
			String groupName = "";
			if (group != null) {
				if (group.type == Group.Type.RESERVED) { 
					groupName = getResources().getString(R.string.my_home);
				}
				else {
					groupName = group.groupName;
				}
				
			}
			if (uploadPath.equals("/")) {
				uploadPathTextView.setText(groupName);
			}
			else {
				uploadPathTextView.setText(MeePoUtils.joinPath(groupName, uploadPath));
			}
		}
		catch (Exception e) {
			// display refresh is best effort
		}
	}
	
	/**
	 * Sets currentPath and refreshes the header before listing, so if the listing throws,
	 * currentPath has already changed; that is why onCreate and the click handler reset it.
	 * Unreadable entries are skipped, and entries stay in listFiles order, unsorted.
	 */
	void listDirectory(String path) {
		currentPath = path;
		refreshState();
		
		File file = new File(path);
		File[] fileList = file.listFiles();
		currentFileList = new ArrayList<FileListItem>();
		// Every folder but the root gets an Upper row first: for "/sdcard/DCIM" it carries
		// "/sdcard", and for "/sdcard" it carries "/".
		if (!path.equals("/")) {
			FileListItem goToParentItem = new FileListItem(
	                getResources().getString(R.string.return_to_upper_floder), 
	                file.getParent(), 
	                FileListItem.FileType.Upper);
	        currentFileList.add(goToParentItem);
		}
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].canRead()) {
				FileListItem fileItem = new FileListItem(
		                fileList[i].getName(),
		                fileList[i].getAbsolutePath(),
		                fileList[i].isDirectory() ? FileListItem.FileType.Folder
		                        : FileListItem.FileType.File);
				if (!fileList[i].isDirectory()) {
					// Only files get a size text, e.g. 2048 bytes shows as "2 KB".
					fileItem.fileSize = FileUtils.byteCountToDisplaySize(fileList[i].length());
				}
				currentFileList.add(fileItem);
			}
		}
		mListViewAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Hands the current target and this class to ChooseFolderActivity; the choice comes back
	 * through onEvent, not as an activity result.
	 */
	public void chooseUploadFolder(View view) {
		Intent intent = new Intent(SelectFilesActivity.this, ChooseFolderActivity.class);
		intent.putExtra("CUR_PATH",  uploadPath);
		intent.putExtra("CUR_GROUP_ID", uploadGroupId);
		intent.putExtra("UP_TO_ROOT", true);
		intent.putExtra("BUS_CLASS", SelectFilesActivity.class);
		SelectFilesActivity.this.startActivity(intent);
	}
	
	/**
	 * Replaces both parts of the upload target together and redraws the label.
	 */
	public void onEvent(ChooseFolderEvent event) {
		uploadGroupId = event.id;
		uploadPath = event.path;
		refreshState();
	}
  	
  	/**
  	 * Reads currentFileList and selectedFiles from the activity on each call, so it holds no rows
  	 * of its own.
  	 */
  	public class Adapter extends BaseAdapter {
  		int positionClicked = -1;
  		
  		@Override
  		public int getCount() {
  			return currentFileList.size();
  	    }
  	 
  		@Override
  	    public FileListItem getItem(int position) {
  			return currentFileList.get(position);
  	    }
  	 
  		@Override
  	    public long getItemId(int position) {
  			return position;
  	    }
  	 
  		@Override
  	    public View getView(final int position, final View convertView, final ViewGroup parent) {
  	 
  	        // A new row is inflated on every call, so no recycled view can carry a checkbox or
  	        // arrow over from another row.
  	        View view = LayoutInflater.inflate(getApplicationContext(), R.layout.choose_file_item);
  	        
  	        ImageView itemFileIcon = (ImageView)view.findViewById(R.id.iv_upload_item_fileicon);
  	        TextView itemFileName = (TextView)view.findViewById(R.id.tv_upload_item_filename);
  	        
  	        FileListItem fileItem = currentFileList.get(position);
  	        itemFileIcon.setImageResource(fileItem.icon);
  	        itemFileName.setText(fileItem.name);
  	        if (fileItem.type == FileListItem.FileType.File) {
  	        	TextView itemFileSize = (TextView)view.findViewById(R.id.tv_upload_item_fliesize);
  	        	itemFileSize.setText(fileItem.fileSize);
  	        	itemFileSize.setVisibility(View.VISIBLE);
  	        	
  	        	CheckBox uploadItemCheckBox = (CheckBox)view.findViewById(R.id.cb_upload_item);
  	        	uploadItemCheckBox.setVisibility(View.VISIBLE);
  	        	// The checkbox only mirrors selectedFiles; ticks are made by the list's click
  	        	// handler, not by the box.
  	        	if (selectedFiles.contains(fileItem.path)) {
  	        		uploadItemCheckBox.setChecked(true);
  	        	}
  	        }
  	        else if (fileItem.type == FileListItem.FileType.Folder) {
  	        	ImageView arrow = (ImageView)view.findViewById(R.id.iv_arrow);
  	        	arrow.setVisibility(View.VISIBLE);
  	        }
  	        return view;
  	    }
  	}
  	
  	@Override
  	public void onDestroy() {
  		super.onDestroy();
  		mBus.unregister(this);
  	}
  	
  	public void uploadFiles(View view) {
  		// Sends the selected paths with the chosen group and folder to UploadFragment, then
  		// closes; nothing is uploaded in this screen.
  		UploadFragment.mBus.post(new UploadFilesEvent(selectedFiles, uploadPath, uploadGroupId));
  		this.finish();
  	}
}
