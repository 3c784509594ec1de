/*
 * Shows the images of one media-store bucket in a grid and lets the user pick some for upload. The
 * bucket name arrives as IMG_BUCKET, and LoadDataBaseTask queries MediaStore behind a spinner,
 * builds path and id pairs and swaps them into CurImageList for ImageAdapter. Taps toggle ids in
 * SelectedImages and update the upload button. The target group and folder come from the intent or
 * the first group and can be changed through ChooseFolderActivity, answered by a ChooseFolderEvent
 * on mBus. uploadImages turns the chosen ids into paths, posts them to UploadFragment, posts a
 * FinishEvent to SelectAlbumActivity and closes this screen.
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
import com.mirorio.meepo.android.zf.R;
import com.mirorio.meepo.android.zf.accountservice.Group;
import com.mirorio.meepo.android.zf.accountservice.GroupList;
import com.mirorio.meepo.android.zf.events.ChooseFolderEvent;
import com.mirorio.meepo.android.zf.events.FinishEvent;
import com.mirorio.meepo.android.zf.events.LogoutEvent;
import com.mirorio.meepo.android.zf.events.UploadFilesEvent;
import com.mirorio.meepo.android.zf.fragments.UploadFragment;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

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

public class SelectImagesActivity extends Activity {
	/**
	 * Static, so all instances share one bus; each instance registers in onCreate and unregisters
	 * in onDestroy.
	 */
	public static final EventBus mBus = new EventBus();
	
	String mBucket;
	ImageAdapter mImageAdapter;
	Cursor mImageCursor;
	Button mUploadButton;

	ImageLoader imageLoader = ImageLoader.getInstance();
	GroupList groupList;
	DisplayImageOptions options;

	/**
	 * One grid cell. path is the MediaStore DATA column, used for the thumbnail and for upload,
	 * and id is the _ID column, used as the selection key.
	 */
	public class ImageGridItem {
		String path;
		int id;
		
		public ImageGridItem(String _path, int _id) {
			path = _path;
			id = _id;
		}
	}
	
	private String uploadPath = "/";
	private String uploadGroupId = "";
	/**
	 * Replaced as a whole in onPostExecute, never filled in place, so the grid sees either the
	 * empty list or a complete one.
	 */
	private List<ImageGridItem> CurImageList = new ArrayList<ImageGridItem>();

	/**
	 * Holds media ids, not positions or paths. Because this is a Set, remove(int) boxes the id and
	 * removes that value; on a List the same call would remove by index.
	 */
	private Set<Integer> SelectedImages = new HashSet<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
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
		
		// Thumbnails are cached in memory. RGB_565 uses 2 bytes per pixel instead of 4 for
		// ARGB_8888. no_load is shown while loading, for an empty URI and on failure.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory().showStubImage(R.drawable.no_load)
				.showImageForEmptyUri(R.drawable.no_load)
				.showImageOnFail(R.drawable.no_load)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		setContentView(R.layout.activity_select_images);

		mBucket = getIntent().getStringExtra("IMG_BUCKET");
		
		TextView selectUploadPathTextView = (TextView) findViewById(R.id.selectUploadPathTV);
		// Shows the raw path until refreshState replaces it with the group label.
		selectUploadPathTextView.setText(uploadPath);
		mUploadButton = (Button) findViewById(R.id.photo_upload_button);
		mUploadButton.setClickable(false);
		
		GridView photoGridView = (GridView) findViewById(R.id.photo_grid_view);
		photoGridView.setFastScrollEnabled(false);

		mImageAdapter = new ImageAdapter();
		photoGridView.setAdapter(mImageAdapter);
		photoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				// position indexes CurImageList directly, the same list getCount reports.
				ImageGridItem imageGridItem = CurImageList.get(position);
				if (SelectedImages.contains(imageGridItem.id)) {
					SelectedImages.remove(imageGridItem.id);
				}
	    		else {
	    			SelectedImages.add(imageGridItem.id);
	    		}
				// Redraws the grid so the selected overlay follows the set.
				mImageAdapter.notifyDataSetChanged();
				
				// Button text tracks the count: with 3 images picked it is upload_cnt formatted
				// with 3; with none it falls back to upload and stops responding.
				if (SelectedImages.size() == 0)
	        	{
	        		mUploadButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_enabled));
	        		mUploadButton.setText(getResources().getString(R.string.upload));
	        		mUploadButton.setClickable(false);
	        	}
	        	else
	        	{
	        		mUploadButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
	        		mUploadButton.setText(String.format(getResources().getString(R.string.upload_cnt), SelectedImages.size()));
	        		mUploadButton.setClickable(true);
	        	}
			}
		});
		
		groupList = LocalLoginSession.getInstance().getCurrentGroupList(); 
		// Without a session the screen warns, asks MainActivity to log out and closes. Loading and
		// refreshState stay in the else branch because both need groupList.
		if (groupList == null) {
			Toast.makeText(this, getString(R.string.logouted_warning),Toast.LENGTH_SHORT).show();
			MainActivity.mBus.post(new LogoutEvent());
			this.finish();
		}
		else {
			if (uploadGroupId == null || uploadGroupId.length() <= 0) {
				// Defaults to the first group when no id came with the intent.
				uploadGroupId = groupList.groupList.get(0).groupId;
			}
			
			// The label is drawn now and again in onPostExecute once the images are loaded.
			new LoadDataBaseTask(SelectImagesActivity.this).execute();
			refreshState();
		}
	}

	Group getGroupById(String groupId, List<Group> groupList) {
		for (Group g : groupList) {
			if (g.groupId.equals(groupId)) {
				return g;
			}
		}
		return null;
	}
	
	/**
	 * RESERVED groups show my_home, others their own name, and an unknown id an empty name; path
	 * "/" shows the label alone, and other paths go through MeePoUtils.joinPath. There is no try
	 * here, so groupList must be set before this runs.
	 */
	void refreshState() {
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
		TextView selectUploadPathTextView = (TextView) findViewById(R.id.selectUploadPathTV);
		if (uploadPath.equals("/")) {
			selectUploadPathTextView.setText(groupName);
		}
		else {
			selectUploadPathTextView.setText(MeePoUtils.joinPath(groupName, uploadPath));
		}
	}
	
	public void chooseUploadFolder(View view) {
		Intent intent = new Intent(SelectImagesActivity.this, ChooseFolderActivity.class);
		intent.putExtra("CUR_PATH",  uploadPath);
		intent.putExtra("CUR_GROUP_ID", uploadGroupId);
		intent.putExtra("UP_TO_ROOT", true);
		intent.putExtra("BUS_CLASS", SelectImagesActivity.class);
		SelectImagesActivity.this.startActivity(intent);
	}
	
	public void onEvent(ChooseFolderEvent event) {
		uploadGroupId = event.id;
		uploadPath = event.path;
		refreshState();
	}
	
	/**
	 * Walks CurImageList in order and keeps the path of each selected id, giving UploadFilesEvent
	 * a set of paths; a selected id not found in the current list is dropped.
	 */
	public void uploadImages(View view) {
		Set<String> SelectedFiles = new HashSet<String>();
		for (int i = 0; i < CurImageList.size(); i++) {
			ImageGridItem imageGridItem = CurImageList.get(i); 
			if (SelectedImages.contains(imageGridItem.id)) {
				SelectedFiles.add(imageGridItem.path);
			}
		}
  		UploadFragment.mBus.post(new UploadFilesEvent(SelectedFiles, uploadPath, uploadGroupId));
  		// SelectAlbumActivity receives a FinishEvent on its own bus as this screen closes.
  		SelectAlbumActivity.mBus.post(new FinishEvent());
  		this.finish();
	}
	
  	@Override
  	public void onDestroy() {
  		super.onDestroy();
  		mBus.unregister(this);
  	}

	/**
	 * Collects rows into tmpCurImageList off the main thread and publishes them in onPostExecute
	 * on the main thread. The spinner cannot be cancelled, so the grid stays covered until loading
	 * ends.
	 */
	class LoadDataBaseTask extends AsyncTask<Void, Void, String[]> {
		List<ImageGridItem> tmpCurImageList = new ArrayList<ImageGridItem>();
		private ProgressDialog progressDialog;

		public LoadDataBaseTask(Context context) {
			progressDialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getText(R.string.list_loading));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String[] doInBackground(Void... params) {
			try {
				// Only the id and file path columns are read, and rows are filtered by bucket
				// display name through a bound argument.
				String[] columns = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA };
				final String selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
						+ "=?";
				// String.valueOf turns a missing extra into the text "null", so the query then
				// matches only a bucket with that name.
				final String[] selectionArgs = { String.valueOf(mBucket) };
				mImageCursor = managedQuery(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
						selection, selectionArgs, "");

				// moveToFirst is false for an empty bucket, which leaves an empty list and an
				// empty grid.
				if (mImageCursor.moveToFirst()) {
					int idColumn = mImageCursor.getColumnIndex(MediaStore.MediaColumns._ID);
					int dataColumn = mImageCursor
							.getColumnIndex(MediaStore.MediaColumns.DATA);
					do {
						int id = mImageCursor.getInt(idColumn);
						String path = mImageCursor.getString(dataColumn);
						tmpCurImageList.add(new ImageGridItem(path, id)); 
					} while (mImageCursor.moveToNext());
				}
			} catch (final Exception e) {
				// Any failure is logged, then the message is shown and the screen closed from the
				// main thread. onPostExecute still runs and publishes whatever rows were read.
				Log.d("ERROR", "Exception at SelectImages LoadDataBaseTask doInBackground, Msg="
						+ e.toString());
				// The toast needs the main thread's looper, as in SelectVideoActivity.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(progressDialog.getContext(), e.toString(), Toast.LENGTH_SHORT).show();
						SelectImagesActivity.this.finish();
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// Swapped on the main thread, so the adapter never reads the list while it grows.
			CurImageList = tmpCurImageList;
			mImageAdapter.notifyDataSetChanged();
			refreshState();
			// Dismissed last, after the grid and label are updated.
			progressDialog.dismiss();
		}
	}

	public class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return CurImageList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; the click handler reads CurImageList instead of calling
			// this.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh cell on each call, so the selected overlay starts hidden and is
			// shown only for selected ids.
			View view = LayoutInflater.inflate(getApplicationContext(), R.layout.image_grid_item);
			
			ImageView thumb = (ImageView) view.findViewById(R.id.image);

			int width = thumb.getWidth();
			thumb.setMaxHeight(width);
			
			ImageGridItem imageGridItem = CurImageList.get(position);
			
			imageLoader.displayImage("file://" + imageGridItem.path,
					thumb, options);
			if (SelectedImages.contains(imageGridItem.id)) {
				ImageView imageSelected = (ImageView) view.findViewById(R.id.image_selected);
				imageSelected.setVisibility(View.VISIBLE);
			}
			return view;
		}
	}
}
