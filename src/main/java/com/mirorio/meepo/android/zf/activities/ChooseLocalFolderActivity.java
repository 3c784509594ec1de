/*
 * Lets the user browse readable folders on the device, create a new one, and hand the chosen
 * folder back to the caller. onCreate starts the listing at /storage, or at / if that fails.
 * listDirectory updates currentPath and the subtitle, rebuilds currentFolderList and installs a
 * new Adapter over that same list. Each tap on a row calls listDirectory with that row's path,
 * looked up in currentFolderList. chooseFolder posts currentPath to the caller's event bus and
 * closes the screen.
 */
package com.mirorio.meepo.android.zf.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mirorio.meepo.android.zf.R;
import com.mirorio.meepo.android.zf.events.ChooseFolderEvent;
import com.mirorio.meepo.android.zf.fragments.FavoriteFileFragment;
import com.mirorio.meepo.android.zf.fragments.dialog.TextPickerFragment;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;
import com.mirorio.meepo.android.zf.models.FileListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.TextView;

public class ChooseLocalFolderActivity extends Activity {

	// Store the file list in current path;
	private List<FileListItem> currentFolderList;
	private ListView mListView;
	/**
	 * Root of the tree: at this path listDirectory adds no parent row and the subtitle shows "/".
	 */
	private static String basePath = "/";
	private String currentPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_local_folder);
		// CUR_PATH only seeds the first subtitle; listDirectory in this method replaces
		// currentPath before the list is shown.
		currentPath = this.getIntent().getStringExtra("CUR_PATH");
		setSubTitle();
		mListView = (ListView) findViewById(R.id.choose_local_folder_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d("Choose Local Folder Activity", "position:" + position);
				if (position >= 0 && position < currentFolderList.size()) {
					// As in onCreate: a folder that cannot be listed throws, and the folder shown
					// before is listed again.
					String shownPath = currentPath;
					try {
						listDirectory(currentFolderList.get(position).path);
					}
					catch (Exception e) {
						listDirectory(shownPath);
					}
				}
			}
		});
		// If /storage cannot be listed, listDirectory throws and the root is listed instead.
		try {
			listDirectory("/storage");
		}
		catch (Exception e) {
			listDirectory("/");
		}
	}

	public void setSubTitle() {
		// Shows the last path segment: "/storage/emulated" splits into "", "storage", "emulated",
		// giving "emulated". The root needs its own branch because "/".split("/") yields an empty
		// array, so bits[bits.length - 1] would be out of range.
		String[] bits = currentPath.split("/");
		if (!currentPath.equals(basePath)) {
			this.getSupportActionBar().setSubtitle(bits[bits.length - 1]);
		}
		else
			this.getSupportActionBar().setSubtitle("/");
	}

	void listDirectory(String path) {
		// currentPath and the subtitle change before listing, so when listFiles returns null (the
		// path is not a readable folder) the loop throws with both already updated; callers catch
		// this and list another path, which resets them.
		currentPath = path;
		setSubTitle();

		File file = new File(path);
		File[] fileList = file.listFiles();
		currentFolderList = new ArrayList<FileListItem>();
		// Every folder but the root gets a first row pointing to its parent: for "/storage" that
		// row leads to "/", where no such row is added.
		if (!path.equals(basePath)) {
			FileListItem fileItem = new FileListItem(getResources().getString(R.string.return_to_upper_floder),
					file.getParent(), FileListItem.FileType.Upper);
			currentFolderList.add(fileItem);
		}
		for (int i = 0; i < fileList.length; i++) {
			// Only readable directories are kept; plain files and unreadable entries are dropped,
			// so the list may hold just the parent row.
			if (fileList[i].canRead()) {
				if (fileList[i].isDirectory()) {
					FileListItem fileItem = new FileListItem(fileList[i].getName(), fileList[i].getAbsolutePath(),
							FileListItem.FileType.Folder);
					currentFolderList.add(fileItem);
				}
			}
		}
		mListView.setAdapter(new Adapter(currentFolderList));
	}

	public class Adapter extends BaseAdapter {
		List<FileListItem> mList;

		Adapter(List<FileListItem> list) {
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public FileListItem getItem(int position) {
			// Returns null past the end instead of throwing.
			return position < mList.size() ? mList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row and hides its left section, so only the icon and the
			// name show.
			View view = LayoutInflater.inflate(getApplicationContext(), R.layout.cloud_file_item);

			ImageView itemFileIcon = (ImageView) view.findViewById(R.id.file_type_icon);
			TextView itemFileName = (TextView) view.findViewById(R.id.cloud_file_item_filename);

			FileListItem fileItem = mList.get(position);

			itemFileIcon.setImageResource(fileItem.icon);
			itemFileName.setText(fileItem.name);

			RelativeLayout leftLayout = (RelativeLayout) view.findViewById(R.id.leftLayout);
			leftLayout.setVisibility(View.GONE);

			return view;
		}
	}

	public void newFolder(View view) {
		// Declared inside the method so its click handler can reach this activity's currentPath
		// and listDirectory.
		class NewFolderDialogFragment extends TextPickerFragment {

			private DialogInterface.OnClickListener doPositiveClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The typed name is joined to the folder being viewed; the list is then
					// re-read from disk, so the new folder appears only if mkdir created it.
					File theDir = new File(MeePoUtils.joinPath(currentPath, mEditText.getText().toString()));
					theDir.mkdir();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
					listDirectory(currentPath);
				}
			};

			@Override
			protected void prepareBuilder(AlertDialog.Builder builder) {
				builder.setTitle(R.string.new_folder);
				mEditText.setHint(getResources().getString(R.string.new_folder_hint));
				builder.setPositiveButton(android.R.string.ok, doPositiveClick);
			}
		}

		NewFolderDialogFragment dialog = new NewFolderDialogFragment();
		dialog.show(getSupportFragmentManager(), "NewFolderDialog");
	}

	public void chooseFolder(View view) {
		Intent intent = this.getIntent();
		Class<?> bus = (Class<?>) intent.getSerializableExtra("BUS_CLASS");
		// Only a caller that passed FavoriteFileFragment.class as BUS_CLASS gets the event; any
		// other value just closes the screen.
		if (bus == FavoriteFileFragment.class) {
			FavoriteFileFragment.mBus.post(new ChooseFolderEvent("", currentPath));
		}
		finish();
	}
}
