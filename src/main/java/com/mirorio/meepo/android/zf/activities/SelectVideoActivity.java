/*
 * Lets the user pick videos from the device's media store and hand them, with a target folder and
 * group, to the upload screen. onCreate reads the starting path and group from the intent and
 * wires the grid's click handler. Once a group list exists, it starts LoadDataBaseTask, which
 * builds the video list off the UI thread and swaps it into currentVideoList for VideoAdapter.
 * Selections are kept as media ids in selectedVideos, which the click handler, the adapter and
 * uploadImages all read. A folder choice made in ChooseFolderActivity comes back as a
 * ChooseFolderEvent on mBus, so the activity registers in onCreate and unregisters in onDestroy.
 */
package com.mirorio.meepo.android.zf.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mirorio.meepo.android.zf.MainActivity;
import com.mirorio.meepo.android.zf.MainApplication;
import com.mirorio.meepo.android.zf.R;
import com.mirorio.meepo.android.zf.accountservice.Group;
import com.mirorio.meepo.android.zf.accountservice.GroupList;
import com.mirorio.meepo.android.zf.events.ChooseFolderEvent;
import com.mirorio.meepo.android.zf.events.LogoutEvent;
import com.mirorio.meepo.android.zf.events.UploadFilesEvent;
import com.mirorio.meepo.android.zf.fragments.UploadFragment;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.GridView;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class SelectVideoActivity extends Activity {
	/**
	 * Static so the folder chooser can post to it by class; only an instance registered in
	 * onCreate receives the events.
	 */
	public static final EventBus mBus = new EventBus();

	GroupList groupList;
	Button mUploadButton;
	VideoAdapter mVideoAdapter;
	Cursor mVideoCursor;
	/**
	 * "/" means the group's root, and refreshState then shows only the group name.
	 */
	private String uploadPath = "/";
	/**
	 * Empty means no group was passed in; onCreate replaces it with the first group's id.
	 */
	private String uploadGroupId = "";

	private List<VideoGridItem> currentVideoList = new ArrayList<VideoGridItem>();
	/**
	 * Holds MediaStore _ID values rather than grid positions, so a selection stays with its video
	 * when the list is replaced.
	 */
	private Set<Integer> selectedVideos = new HashSet<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_video);
		mBus.register(this);

		String path = this.getIntent().getStringExtra("UPLOAD_PATH");
		String groupId = this.getIntent().getStringExtra("UPLOAD_GROUPID");
		if (path != null)
			uploadPath = path;
		if (groupId != null)
			uploadGroupId = groupId;

		final TextView selectUploadPathTextView = (TextView) findViewById(R.id.selectUploadPathTV);
		selectUploadPathTextView.setText(uploadPath);

		mUploadButton = (Button) findViewById(R.id.photo_upload_button);
		// Stays unclickable until at least one video is selected; the click handler below switches
		// it.
		mUploadButton.setClickable(false);

		final GridView videoGridView = (GridView) findViewById(R.id.video_grid_view);
		videoGridView.setFastScrollEnabled(false);

		mVideoAdapter = new VideoAdapter();
		videoGridView.setAdapter(mVideoAdapter);
		videoGridView.setOnItemClickListener(new GridView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				// The position indexes currentVideoList, the same list whose size the adapter
				// reports.
				VideoGridItem videoGridItem = currentVideoList.get(position);
				// Each click toggles the id, so clicking the same video twice leaves the set as it
				// was.
				if (selectedVideos.contains(videoGridItem.id)) {
					selectedVideos.remove(videoGridItem.id);
				} else {
					selectedVideos.add(videoGridItem.id);
				}
				mVideoAdapter.notifyDataSetChanged();
				// With nothing selected the button falls back to the plain label; otherwise the
				// label carries the count, e.g. three selections format upload_cnt with 3.
				if (selectedVideos.size() == 0) {
					mUploadButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_enabled));
					mUploadButton.setText(getResources().getString(R.string.upload));
					mUploadButton.setClickable(false);
				} else {
					mUploadButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
					mUploadButton.setText(String.format(getResources().getString(R.string.upload_cnt), selectedVideos.size()));
					mUploadButton.setClickable(true);
				}
			}
		}); // onItemClick
		groupList = LocalLoginSession.getInstance().getCurrentGroupList();
		// No group list means the session is gone, so the activity posts a logout to MainActivity
		// and closes without loading videos.
		if (groupList == null) {
			Toast.makeText(this, getString(R.string.logouted_warning), Toast.LENGTH_SHORT).show();
			MainActivity.mBus.post(new LogoutEvent());
			finish();
		} else {
			if (uploadGroupId == null || uploadGroupId.length() <= 0) {
				uploadGroupId = groupList.groupList.get(0).groupId;
			}
			new LoadDataBaseTask(this).execute();
			// Needs only the group list, not the videos, so it can run before the task finishes.
			refreshState();
		}
	}

	class LoadDataBaseTask extends AsyncTask<Void, Void, String[]> {
		/**
		 * Filled on the worker thread and published only in onPostExecute, so the adapter never
		 * sees a partly built list.
		 */
		private List<VideoGridItem> tempCurVideoList = new ArrayList<VideoGridItem>();
		private ProgressDialog progressDialog;

		public LoadDataBaseTask(Context context) {
			progressDialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getText(R.string.list_loading));
			// Not cancelable, which keeps the user off the grid until the list is in place.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String[] doInBackground(Void... params) {
			try {
				String[] projection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION };
				// managedQuery ties the cursor's lifecycle to the activity.
				mVideoCursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, "");
				// moveToFirst is false for an empty result, leaving the list empty.
				if (mVideoCursor.moveToFirst()) {
					int idColumn = mVideoCursor.getColumnIndex(MediaStore.Video.Media._ID);
					int dataColumn = mVideoCursor.getColumnIndex(MediaStore.Video.Media.DATA);
					int durationColumn = mVideoCursor.getColumnIndex(MediaStore.Video.Media.DURATION);
					String meepoPath = MainApplication.filesPath.getAbsolutePath();
					do {
						int id = mVideoCursor.getInt(idColumn);
						String path = mVideoCursor.getString(dataColumn);
						int duration = mVideoCursor.getInt(durationColumn);
						// skip videos stored inside the app's own files folder
						if (!path.startsWith(meepoPath)) {
							tempCurVideoList.add(new VideoGridItem(path, id, duration));
						}
					} while (mVideoCursor.moveToNext());
				}

			} catch (final Exception e) {
				// On any failure the activity logs, shows the message and finishes on the UI
				// thread; onPostExecute still publishes whatever items were collected.
				Log.d("ERROR", "Exception at SelectVideos LoadDataBaseTask doInBackground, Msg=" + e.toString());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String[] result) {
			// Selections survive the swap because they are keyed by media id.
			currentVideoList = tempCurVideoList;
			// to update gridViews
			mVideoAdapter.notifyDataSetChanged();
			refreshState();
			progressDialog.dismiss();
		}
	} // class LoadDataBaseTask

	/**
	 * Linear search by group id; returns null when nothing matches.
	 */
	Group getGroupById(String groupId, List<Group> groupList) {
		for (Group g : groupList) {
			if (g.groupId.equals(groupId)) {
				return g;
			}
		}
		return null;
	}

	void refreshState() {
		Group group = getGroupById(uploadGroupId, groupList.groupList);
		String groupName = "";
		if (group != null) {
			// The reserved group is labelled with the my_home string instead of its own name.
			if (group.type == Group.Type.RESERVED) {
				groupName = getResources().getString(R.string.my_home);
			} else {
				groupName = group.groupName;
			}
		}
		final TextView selectUploadPathTextView = (TextView) findViewById(R.id.selectUploadPathTV);
		if (uploadPath.equals("/")) {
			selectUploadPathTextView.setText(groupName);
		} else {
			// Any other path is joined under the group name with MeePoUtils.joinPath.
			selectUploadPathTextView.setText(MeePoUtils.joinPath(groupName, uploadPath));
		}
	}

	/**
	 * The choice returns through onEvent on mBus, not through onActivityResult; UP_TO_ROOT is true
	 * here, unlike the settings screen.
	 */
	public void chooseUploadFolder(View view) {
		Intent intent = new Intent(this, ChooseFolderActivity.class);
		intent.putExtra("CUR_PATH", uploadPath);
		intent.putExtra("CUR_GROUP_ID", uploadGroupId);
		intent.putExtra("UP_TO_ROOT", true);
		intent.putExtra("BUS_CLASS", SelectVideoActivity.class);
		startActivity(intent);
	}

	public void onEvent(ChooseFolderEvent event) {
		uploadGroupId = event.id;
		uploadPath = event.path;
		refreshState();
	}

	/**
	 * Collects the file paths of the selected videos, posts them with the chosen path and group to
	 * UploadFragment's bus, then closes.
	 */
	public void uploadImages(View view) {
		Set<String> SelectedFiles = new HashSet<String>();
		// Walks the loaded list rather than the id set, so ids with no loaded item add nothing.
		for (int i = 0; i < currentVideoList.size(); i++) {
			VideoGridItem videoGridItem = currentVideoList.get(i);
			if (selectedVideos.contains(videoGridItem.id)) {
				SelectedFiles.add(videoGridItem.path);
			}
		}
		for (String s : SelectedFiles) {
			Log.e("hah", s);
		}
		UploadFragment.mBus.post(new UploadFilesEvent(SelectedFiles, uploadPath, uploadGroupId));
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mBus.unregister(this);
	}

	public class VideoGridItem {
		String path;
		int id;
		/**
		 * Length in milliseconds, as read from MediaStore.
		 */
		int duration;

		public VideoGridItem(String _path, int _id, int _duration) {
			path = _path;
			id = _id;
			duration = _duration;
		}
	}

	public class VideoAdapter extends BaseAdapter {

		public int getCount() {
			return currentVideoList.size();
		}

		public Object getItem(int position) {
			// Returns the position, not the VideoGridItem.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ImageView imageSelectedView;
			// Each call inflates a fresh item view, so the selection marker is shown below only
			// for selected ids.
			final View view = LayoutInflater.inflate(getApplicationContext(), R.layout.video_grid_item);
			final ImageView thumb = (ImageView) view.findViewById(R.id.image);
			final TextView duration = (TextView) view.findViewById(R.id.duration);
			VideoGridItem videoGridItem = currentVideoList.get(position);
			// The micro thumbnail is fetched synchronously for the item's media id.
			Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(getApplicationContext().getContentResolver(), videoGridItem.id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
			thumb.setImageBitmap(thumbnail);
			// Converts milliseconds to minutes and seconds, e.g. 125000 ms is 125 s, giving 2 and
			// 5.
			duration.setText(String.format(getResources().getString(R.string.duration), ((videoGridItem.duration / 1000) / 60), (videoGridItem.duration / 1000) % 60));
			if (selectedVideos.contains(videoGridItem.id)) {
				imageSelectedView = (ImageView) view.findViewById(R.id.image_selected);
				imageSelectedView.setVisibility(View.VISIBLE);
			}
			return view;
		}
	} // class VideoAdapter
}
