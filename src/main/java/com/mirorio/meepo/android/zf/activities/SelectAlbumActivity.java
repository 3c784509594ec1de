/*
 * Lists the device's image albums with a thumbnail, name and photo count, and opens
 * SelectImagesActivity for the album the user taps. onCreate builds the list and image options,
 * then starts LoadDataBaseTask, which reads MediaStore images off the main thread and groups them
 * by bucket name. Images under the app's own files path are left out. onPostExecute swaps the new
 * name list and map into the fields and refreshes the adapter, which maps each position to a name
 * and then to its AlbumListItem. The upload path and group id extras that arrive are forwarded
 * unchanged.
 */
package com.mirorio.meepo.android.zf.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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

import com.mirorio.meepo.android.zf.MainApplication;
import com.mirorio.meepo.android.zf.R;
import com.mirorio.meepo.android.zf.events.FinishEvent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class SelectAlbumActivity extends Activity {

	Cursor mImageCursor;
	ListView mImageList;
	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Maps a bucket name to its album details; each key is added to CurAlbumNameList exactly once,
	 * when it is first put in, so both always have the same size.
	 */
	private Map<String, AlbumListItem> CurAlbumList = new HashMap<String, AlbumListItem>();
	/**
	 * Bucket names in the order the cursor first returned them, which is the order the list shows.
	 */
	private List<String> CurAlbumNameList = new ArrayList<String>();
	private ImageAdapter imageAdapter;
	/**
	 * Stay null unless the starting intent supplies them; they are forwarded only when set.
	 */
	String uploadPath = null, uploadGroupId = null;

	/**
	 * One album: its bucket name, the id and path of the first image seen in it (used as
	 * thumbnail) and how many images it holds.
	 */
	public class AlbumListItem {
		String bucket;
		int id;
		int count;
		String path;

		public AlbumListItem(String _bucket, int _id, int _count, String _path) {
			bucket = _bucket;
			id = _id;
			count = _count;
			path = _path;
		}
	}

	/**
	 * Extra key under which SelectImagesActivity receives the chosen bucket name.
	 */
	public static final String IMG_BUCKET = "IMG_BUCKET";
	public static EventBus mBus = new EventBus();

	class LoadDataBaseTask extends AsyncTask<Void, Void, String[]> {
		/**
		 * Built on the background thread and handed to the activity fields only in onPostExecute.
		 */
		private Map<String, AlbumListItem> tmpCurAlbumList = new HashMap<String, AlbumListItem>();
		private List<String> tmpCurAlbumNameList = new ArrayList<String>();
		private ProgressDialog progressDialog;
		public LoadDataBaseTask(Context context) {
			// The dialog is created with the activity context, which the error toasts then reuse.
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
		protected String[] doInBackground(Void... arg0) {
			try {
				String[] proj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				        MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
				mImageCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, "");
				// moveToFirst is false when there are no images, leaving both lists empty.
				if (mImageCursor.moveToFirst()) {
					int idColumn = mImageCursor.getColumnIndex(MediaStore.Images.Media._ID);
					int dataColumn = mImageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
					int bucket_nameColumn = mImageCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
					String meepoPath = MainApplication.filesPath.getAbsolutePath();
					do {
						int imgID = mImageCursor.getInt(idColumn);
						String bucket = mImageCursor.getString(bucket_nameColumn);
						String imgPath = mImageCursor.getString(dataColumn);
						// Skip images stored in the app's own files folder
						if (!imgPath.startsWith(meepoPath)) {
							if (tmpCurAlbumList.containsKey(bucket)) {
								AlbumListItem item = tmpCurAlbumList.get(bucket);
								++(item.count);
								tmpCurAlbumList.put(bucket, item);
							} else {
								// Three images in one bucket give a single entry with count 3,
								// whose thumbnail is the first row returned.
								tmpCurAlbumList.put(bucket, new AlbumListItem(bucket, imgID, 1, imgPath));
								tmpCurAlbumNameList.add(bucket);
							}
						}
					} while (mImageCursor.moveToNext());
				}
			} catch (final Exception ex) {
				Log.d("ERROR", "Exception at SelectAlbum LoadDataBaseTask doInBackground, Msg=" + ex.toString());
				// The toast needs the main thread's looper, as in SelectVideoActivity.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(progressDialog.getContext(), ex.toString(), Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] f) {
			try {
				// Both fields are replaced together so the adapter never reads a name that has no
				// map entry.
				CurAlbumNameList = tmpCurAlbumNameList;
				CurAlbumList = tmpCurAlbumList;
				imageAdapter.notifyDataSetChanged();
				progressDialog.dismiss();
			} catch (Exception ex) {
				Log.d("ERROR", "Exception at SelectAlbum LoadDataBaseTask onPostExecute, Msg=" + ex.toString());
				Toast.makeText(progressDialog.getContext(), ex.toString(), Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	public class ImageAdapter extends BaseAdapter {

		public int getCount() {
			// The map's size equals the name list's size, so every position has a name.
			return CurAlbumList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.inflate(getApplicationContext(), R.layout.album_list_item);
			Resources res = getResources();
			ImageView thumb = (ImageView) view.findViewById(R.id.album_thumb);
			TextView itemAlbumName = (TextView) view.findViewById(R.id.album_name);
			TextView itemAlbumCount = (TextView) view.findViewById(R.id.album_photo_count);
			String bucket = CurAlbumNameList.get(position);
			AlbumListItem albumItem = CurAlbumList.get(bucket);
			// ImageLoader takes a file URI built from the stored path, showing the no_load
			// drawable while loading or on failure.
			imageLoader.displayImage("file://" + albumItem.path, thumb, options);
			itemAlbumName.setText(albumItem.bucket);
			itemAlbumCount.setText(String.format(res.getString(R.string.photo_count), albumItem.count));
			return view;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBus.register(this);
		setContentView(R.layout.activity_album_list);
		String tmpUploadPath = getIntent().getStringExtra("UPLOAD_PATH");
		String tmpUploadGroup = getIntent().getStringExtra("UPLOAD_GROUPID");
		if (tmpUploadPath != null) {
			uploadPath = tmpUploadPath;
		}
		if (tmpUploadGroup != null) {
			uploadGroupId = tmpUploadGroup;
		}
		// The no_load drawable serves as stub, empty and failed image; RGB_565 uses two bytes per
		// pixel, and images fade in over 300 ms.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.no_load).showImageForEmptyUri(R.drawable.no_load)
				.showImageOnFail(R.drawable.no_load).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
		        .displayer(new FadeInBitmapDisplayer(300)).build();
		mImageList = (ListView) findViewById(R.id.album_list);
		mImageList.setFastScrollEnabled(false);
		imageAdapter = new ImageAdapter();
		mImageList.setAdapter(imageAdapter);
		mImageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(v.getContext(), SelectImagesActivity.class);
				// Positions follow CurAlbumNameList, so the tapped row's bucket name is passed on.
				intent.putExtra(IMG_BUCKET, CurAlbumNameList.get(position));
				if (uploadPath != null) {
					intent.putExtra("UPLOAD_PATH", uploadPath);
				}
				if (uploadGroupId != null) {
					intent.putExtra("UPLOAD_GROUPID", uploadGroupId);
				}
				startActivity(intent);
			}
		});
		// Started after the adapter is set, because onPostExecute notifies it.
		new LoadDataBaseTask(this).execute();
	}

	public void onEvent(FinishEvent e) {
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mBus.unregister(this);
	}
}
