/*
 * Shows the favorite files kept on the device as a list with a count footer, and lets the user
 * open, refresh, save a copy of, or delete an entry. A background RefreshDataThread waits on the
 * shared static semaphore, reloads the favorite records from the DAO, builds 64x64 PNG thumbnails
 * for images and videos, then posts the new list to the UI thread, which swaps it in and redraws.
 * Button handlers and the thumbnail queue release that semaphore to wake the thread. The row
 * picked with the expand arrow is shared through MainApplication.favoriteFilePositionClicked,
 * which the update, save and delete handlers read. Saving starts a folder chooser, and onEvent
 * turns a ChooseFolderEvent path from the static bus into a CopyFileTask.
 */
package com.mirorio.meepo.android.zf.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mirorio.meepo.android.zf.MainApplication;
import com.mirorio.meepo.android.zf.R;
import com.mirorio.meepo.android.zf.activities.BrowseFavoriteImageActivity;
import com.mirorio.meepo.android.zf.activities.ChooseLocalFolderActivity;
import com.mirorio.meepo.android.zf.dao.DaoMonitor;
import com.mirorio.meepo.android.zf.dao.MeePoData;
import com.mirorio.meepo.android.zf.events.ChooseFolderEvent;
import com.mirorio.meepo.android.zf.events.FavoriteRemoveEvent;
import com.mirorio.meepo.android.zf.fragments.dialog.CopyFileDialogFragment;
import com.mirorio.meepo.android.zf.fragments.dialog.DialogsAlertDialogFragment;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;
import com.mirorio.meepo.android.zf.internal.OpenFile;
import com.mirorio.meepo.android.zf.models.FavoriteFileListItem;
import com.mirorio.meepo.android.zf.net.NetTask;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class FavoriteFileFragment extends Fragment {

	/**
	 * Position of the row whose operation panel is open, or -1 when none is. The arrow in getView
	 * toggles it, and a plain item click resets it.
	 */
	public int mExpandedItem = -1;

	/**
	 * Static, so each fragment created replaces it. The arrow listener calls notifyDataSetChanged
	 * through this field.
	 */
	public static Adapter mListViewAdapter;
	public ListView mListView;
	public LinearLayout mNoFileView;
	/**
	 * onCreateView registers this fragment for ChooseFolderEvent, and onDestroyView unregisters
	 * it.
	 */
	public final static EventBus mBus = new EventBus();
	/**
	 * Starts with one permit, so the first refresh pass runs at once. The thread drains every
	 * permit per pass, so several releases before a pass cause only one reload.
	 */
	public final static Semaphore updatedSemaphore = new Semaphore(1);

	private DaoMonitor daoMonitor;
	/**
	 * Each refresh pass replaces the whole list on the UI thread and never changes it in place.
	 * The adapter indexes it directly.
	 */
	private List<FavoriteFileListItem> favoriteFileList = new ArrayList<FavoriteFileListItem>();
	private RefreshDataThread refreshDataThread;

	/**
	 * LruCache's default sizeOf counts each entry as 1, so this limits the number of cached
	 * drawables, not bytes.
	 */
	static final int cacheSize = 1024 * 1024;
	LruCache<String, Drawable> thumbnailCache = new LruCache<String, Drawable>(
			cacheSize);

	public class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One extra row holds the footer at position size(). With 3 favorites getCount returns
			// 4, and position 3 draws the count footer.
			return favoriteFileList.size() + 1;
		}

		@Override
		public FavoriteFileListItem getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Copies the file of the row last picked with the arrow, not one taken from path, into
		 * folder path. The copy runs asynchronously.
		 */
		public void saveFile(String path) {

			CopyFileTask cft = new CopyFileTask(mListView.getContext(),
					favoriteFileList.get(MainApplication.favoriteFilePositionClicked).localPath, path);
			cft.execute();
		}

		/**
		 * If the count text cannot be set, the footer is still returned, just without the count.
		 */
		private View getFooterView() {
			View view = LayoutInflater.inflate(getSupportActivity(),
					R.layout.cloud_file_item_footer);

			try {
				Resources res = getResources();
				TextView itemFileCount = (TextView) view
						.findViewById(R.id.file_count_textview);
				itemFileCount.setText(String.format(
						res.getString(R.string.favorite_count),
						favoriteFileList.size()));
			} catch (Exception e) {

			}

			return view;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so no state from
			// another row's expanded panel carries over.
			View view;

			if (position == favoriteFileList.size()) {
				view = getFooterView();
				return view;
			}

			view = LayoutInflater.inflate(getSupportActivity(),
					R.layout.favorite_file_item);
			try {

				Resources res = getResources();

				ImageView itemFileIcon = (ImageView) view
						.findViewById(R.id.file_type_icon);
				TextView itemFileName = (TextView) view
						.findViewById(R.id.cloud_file_item_filename);
				TextView itemFileSize = (TextView) view
						.findViewById(R.id.cloud_file_item_filesize);
				TextView itemFileTime = (TextView) view
						.findViewById(R.id.cloud_file_item_filetime);

				FavoriteFileListItem favoriteFileItem = favoriteFileList
						.get(position);
				
				// On a cache miss this returns null and queues generation. The type icon shows
				// until a later refresh redraws the row from the cache.
				Drawable drawable = getItemThumbnail(favoriteFileItem);
				if (drawable != null) {
					itemFileIcon.setImageDrawable(drawable);
				} else {
					itemFileIcon.setImageResource(favoriteFileItem.icon);
				}
			
				
				itemFileName.setText(favoriteFileItem.name);
				itemFileSize.setText(favoriteFileItem.fileSize);
				itemFileSize.setVisibility(View.VISIBLE);
				// Precedence is error, then updating, then an empty editTime.
				// dataList2FavoriteFileList sets editTime to "" when the record's edit time is not
				// positive, and that case is shown as deleted in the cloud.
				if (favoriteFileItem.error) {
					itemFileTime.setText(res
							.getString(R.string.updating_failed));
				} else if (favoriteFileItem.updating) {
					itemFileTime.setText(res.getString(R.string.file_updating));
				} else if (favoriteFileItem.editTime.equals("")) {
					itemFileTime.setText(res.getString(R.string.cloud_deleted));
				} else {
					itemFileTime.setText(String.format(
							res.getString(R.string.file_update_date),
							favoriteFileItem.editTime));
				}
				itemFileTime.setVisibility(View.VISIBLE);

				// Only the expanded row gets button listeners. The buttons act on
				// favoriteFilePositionClicked, which the arrow click set to this same row.
				if (position == mExpandedItem) {
					ScrollView scroll = (ScrollView) view
							.findViewById(R.id.file_operator);
					scroll.setVisibility(View.VISIBLE);
					LinearLayout btn_update = (LinearLayout) view
							.findViewById(R.id.btn_update);
					btn_update.setOnClickListener(mBtnUpdateListener);
					LinearLayout btn_save = (LinearLayout) view
							.findViewById(R.id.btn_save);
					btn_save.setOnClickListener(mBtnSaveListener);
					LinearLayout btn_delete = (LinearLayout) view
							.findViewById(R.id.btn_delete);
					btn_delete.setOnClickListener(mBtnDeleteListener);
				}

				ImageView quickActionButtonImg = (ImageView) view
						.findViewById(R.id.arrow_down);
				if (position == mExpandedItem) {
					quickActionButtonImg
							.setBackgroundResource(R.drawable.file_operate_btn_up);
				} else {
					quickActionButtonImg
							.setBackgroundResource(R.drawable.file_operate_btn);
				}

				RelativeLayout quickActionButton = (RelativeLayout) view
						.findViewById(R.id.leftLayout);
				quickActionButton.setFocusable(false);
				// The position is kept as a string tag and parsed back on click. Clicking the open
				// row's arrow again collapses it: tag "2" with mExpandedItem 2 sets it to -1.
				quickActionButton.setTag(Integer.toString(position));
				quickActionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MainApplication.favoriteFilePositionClicked = Integer
								.parseInt((String) v.getTag());
						if (mExpandedItem == Integer.parseInt((String) v.getTag())) {
							mExpandedItem = -1;
						} else {
							mExpandedItem = Integer.parseInt((String) v.getTag());
						}
						mListViewAdapter.notifyDataSetChanged();
					}
				});

			} catch (Exception e) {
			}
			return view;
		}

		/**
		 * Marks the record as updating in the DAO before releasing the semaphore. The reload the
		 * release triggers then already sees the new state and shows the updating text.
		 */
		View.OnClickListener mBtnUpdateListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(
						mListView.getContext(),
						getResources().getString(R.string.update_file_state),
						Toast.LENGTH_SHORT).show();

				// change item state we updated
				daoMonitor.setDataUpdating(favoriteFileList
						.get(MainApplication.favoriteFilePositionClicked).id);

				// notify updater
				updatedSemaphore.release();
			}
		};

		View.OnClickListener mBtnSaveListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save is refused for a row in error or updating state, the same rule item clicks
				// apply before opening a file.
				if (favoriteFileList
						.get(MainApplication.favoriteFilePositionClicked).error
						|| favoriteFileList
								.get(MainApplication.favoriteFilePositionClicked).updating) {
					Toast.makeText(
							mListView.getContext(),
							getResources().getString(R.string.update_frist),
							Toast.LENGTH_SHORT).show();
				} else {
					// jump to choose path page
					Intent intent = new Intent(getSupportActivity(),
							ChooseLocalFolderActivity.class);
					// The chooser starts at the root folder and is given this class as its
					// BUS_CLASS extra.
					intent.putExtra("CUR_PATH", "/");
					intent.putExtra("BUS_CLASS", FavoriteFileFragment.class);
					startActivity(intent);
				}
			}
		};

		View.OnClickListener mBtnDeleteListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				class DeleteDialogFragment extends DialogsAlertDialogFragment {

					/**
					 * Deletes the DB row and then the local file, releases the semaphore so the
					 * list reloads without the item, and then tells CloudFileFragment by group id
					 * and cloud path.
					 */
					private DialogInterface.OnClickListener doPositiveClick = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// The item is read when OK is pressed, using the shared clicked
							// position at that moment.
							FavoriteFileListItem item = favoriteFileList.get(MainApplication.favoriteFilePositionClicked);
							// remove from table
							daoMonitor.deleteDataById(item.id);
							// remove local file
							File file = new File(item.localPath);
							file.delete();
							
							updatedSemaphore.release();
							
							//remove in cloud fragment
							CloudFileFragment.mBus.post(new FavoriteRemoveEvent(item.groupId, item.cloudPath));
						}
					};

					@Override
					protected void prepareBuilder(AlertDialog.Builder builder) {
						builder.setTitle(R.string.delete_file);
						builder.setMessage(R.string.deletefile_warning);
						builder.setNegativeButton(android.R.string.cancel, null);
						builder.setPositiveButton(android.R.string.ok,
								doPositiveClick);
					}
				}

				DeleteDialogFragment dialog = new DeleteDialogFragment();
				dialog.show(getSupportActivity().getSupportFragmentManager(),
						"DeleteDialog");

			}
		};

	}

	/**
	 * Shows a modal spinner, copies the file on a worker thread, then reports msg in a dialog. msg
	 * starts as copy_ok and is replaced when the source is missing or an exception occurs.
	 */
	class CopyFileTask extends AsyncTask<Void, Void, String[]> {
		protected String msg = "";
		protected Context context;
		protected ProgressDialog progressDialog;
		String from;
		String to;

		public CopyFileTask(Context _context, String _from, String _to) {
			this.context = _context;
			this.from = _from;
			this.to = _to;

			this.msg = getResources().getString(R.string.copy_ok);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getText(R.string.operating));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String[] doInBackground(Void... params) {
			FileInputStream in = null;
			FileOutputStream out = null;
			try {
				File sourceFile = new File(from);
				// The destination keeps the source's file name inside folder to.
				File destFile = new File(MeePoUtils.joinPath(to,MeePoUtils.getFileName(from)));
				if (!sourceFile.exists())
					msg = "Source File not exist";
				// A folder that already holds the source needs no copy; opening the source itself
				// for writing would empty it.
				else if (!destFile.getCanonicalFile().equals(sourceFile.getCanonicalFile())) {

					// FileOutputStream truncates an existing destination anyway. Creating the file
					// first only matters when it is absent.
					if (!destFile.exists()) {
						destFile.createNewFile();
					}
					in = new FileInputStream(sourceFile);
					out = new FileOutputStream(destFile);
					FileChannel source = in.getChannel();
					FileChannel destination = out.getChannel();
					if (destination != null && source != null) {
						// Copies source.size() bytes from position 0 of the source channel into
						// the destination.
						destination.transferFrom(source, 0, source.size());
					}
					if (source != null) {
						source.close();
					}
					if (destination != null) {
						destination.close();
					}
					in.close();
					out.close();
				}
			} catch (Exception e) {
				msg = e.toString();
				// A failed copy leaves its streams open.
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
			}

			// The result is unused, because the message travels in the msg field.
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			try {
				// The spinner is dismissed before the result dialog is added, and any exception
				// here is swallowed.
				progressDialog.dismiss();
				CopyFileDialogFragment dialog = new CopyFileDialogFragment();
				dialog.setMsg(this.msg);
				// The copy often ends while the folder chooser still covers this screen, after its
				// state was saved, where show() would throw.
				getSupportActivity().getSupportFragmentManager().beginTransaction()
						.add(dialog, "CopyFileDialog").commitAllowingStateLoss();

			} catch (Exception e) {
			}
		}
	}

	public FavoriteFileFragment() {
		Log.e("FavoriteFileFragment", "constructor");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mBus.register(this);
		daoMonitor = new DaoMonitor(getActivity());
		return inflater.inflate(R.layout.fragment_favorite_file);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mListView = (ListView) view.findViewById(R.id.favorite_file_list);
		mNoFileView = (LinearLayout) view.findViewById(R.id.no_favorite_file);
		mListViewAdapter = new Adapter();
		mListView.setAdapter(mListViewAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicks on the footer row, at position size(), are ignored.
				if (position < 0 || position >= favoriteFileList.size())
					return;
				// Any open operation panel collapses before the file is opened.
				mExpandedItem = -1;
				mListViewAdapter.notifyDataSetChanged();
				FavoriteFileListItem favoriteFileItem = favoriteFileList
						.get(position);
				// check update file state
				if (favoriteFileItem.error || favoriteFileItem.updating) {
					Toast.makeText(mListView.getContext(),
							getResources().getString(R.string.update_frist),
							Toast.LENGTH_SHORT).show();
				} else {
					// Images open in the app's own viewer, and every other file goes through
					// OpenFile.
					if (MeePoUtils.isImage(favoriteFileItem.localPath)) {
						Intent intent = new Intent(getSupportActivity(),
								BrowseFavoriteImageActivity.class);

						intent.putExtra("CUR_IMG_PATH", favoriteFileItem.localPath);
						try {
							startActivity(intent);
						} catch (Exception e1) {
							Log.d("ERROR",
									"ERROR at start BrowseFavoriteImageActivity, Msg="
											+ e1.toString());
						}

					} else {
						new OpenFile(mListView.getContext(),
								favoriteFileItem.localPath).open();
					}
				}
			}
		});
		
		
		// One refresh thread is started per created view. onDestroyView stops it by clearing its
		// running flag.
		refreshDataThread = new RefreshDataThread();
		refreshDataThread.start();
	}
	
	

	/**
	 * EventBus finds this handler by its onEvent name and delivers the chosen folder path, which
	 * becomes the copy's destination.
	 */
	public void onEvent(ChooseFolderEvent event) {
		mListViewAdapter.saveFile(event.path);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mBus.unregister(this);
		// The thread checks this flag only at the top of its loop, so it ends after the current
		// pass, within about a second of waiting.
		refreshDataThread.running = false;
	}
	
	/**
	 * Joins the two parts with exactly one slash: ("g1","a/b") and ("g1","/a/b") both give
	 * "g1/a/b". The key names both the cache entry and the hashed thumbnail file.
	 */
	String getKey(String groupId, String cloudPath) {
		String key;
		if (cloudPath.startsWith("/"))
			key = groupId + cloudPath;
		else
			key = groupId + "/" + cloudPath;
		return key;
	}

	/**
	 * The refresh thread writes thumbnails and the UI thread reads them, so both use the cache as
	 * the lock.
	 */
	void putThumbnailToCache(String key, Drawable drawable) {
		synchronized (thumbnailCache) {
			thumbnailCache.put(key, drawable);
		}
	}

	Drawable getThumbnailFromCache(String key) {
		synchronized (thumbnailCache) {
			return thumbnailCache.get(key);
		}
	}
	
	/**
	 * Only images and videos get thumbnails. A miss queues the item and starts a refresh thread if
	 * none exists yet, for example when a row is drawn before onViewCreated has run.
	 */
	public Drawable getItemThumbnail(FavoriteFileListItem favoriteFileItem) {
		Drawable drawable = null;
		if (MeePoUtils.isImage(favoriteFileItem.localPath) || MeePoUtils.isVideo(favoriteFileItem.localPath)) {
			String key = getKey(favoriteFileItem.groupId, favoriteFileItem.cloudPath);
			drawable = getThumbnailFromCache(key);
			
			if (drawable == null) {
				if(refreshDataThread == null) {
					refreshDataThread = new RefreshDataThread();
					refreshDataThread.start();
				}
				refreshDataThread.addThumbnailGenerateTask(favoriteFileItem);
			}
			
		}
		return drawable;
	}
	
	/**
	 * Called from the refresh thread's posted runnable, so isAdded guards against a fragment that
	 * has been detached meanwhile. An empty list shows the no-file view instead of the list.
	 */
	public void refreshBackground() {
		if (isAdded()) {
			if (favoriteFileList.size() == 0) {
				mNoFileView.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			} else {
				mNoFileView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mListViewAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Sets updating to true for any status other than STATUS_DONE. Sizes come from commons-io, so
	 * 2048 bytes becomes "2 KB".
	 */
	private List<FavoriteFileListItem> dataList2FavoriteFileList(
			List<MeePoData> favoriteDatas) {
		List<FavoriteFileListItem> favoriteFileList = new ArrayList<FavoriteFileListItem>();
		for (MeePoData data : favoriteDatas) {
			favoriteFileList.add(new FavoriteFileListItem(data.getId(),MeePoUtils.getFileName(data
					.getCloudPath()), data.getLocalPath(), FileUtils.byteCountToDisplaySize(data.getSize()),
					data.getEditTime() > 0 ? MeePoUtils.long2TimeString(data.getEditTime()) : "",
					data.getStatus() != NetTask.STATUS_DONE, data.getError(),data.getGroupId(),data.getCloudPath()));
		}
		return favoriteFileList;
	}

	private class RefreshDataThread extends Thread {
		public boolean running = true;
		
		// pending thumbnail generation tasks
		List<FavoriteFileListItem> thumbnailsGenerateTaskList = new ArrayList<FavoriteFileListItem>();

		/**
		 * The same item is queued again on every redraw until its thumbnail is cached. Repeats
		 * only reload the existing PNG, because generateThumbnail skips files that already exist.
		 */
		public void addThumbnailGenerateTask(FavoriteFileListItem favoriteFileItem) {
			synchronized (thumbnailsGenerateTaskList) {
				thumbnailsGenerateTaskList.add(favoriteFileItem);
			}
			
			// notify generate thumbnails
			updatedSemaphore.release();
		}

		/**
		 * Built on this thread and read by the runnable posted to the UI thread.
		 */
		List<FavoriteFileListItem> refreshFavoriteFileList; // cache refresh file list, because UI Thread will not wait
		
		public Bitmap tryToDecode(String imagePath, BitmapFactory.Options option) {
			return BitmapFactory.decodeFile(imagePath, option);
		}
		
		/**
		 * The sample size depends on file size: 300 KB gives 2 and 5 MB gives 8. Files of 64 MB or
		 * more get no thumbnail.
		 */
		public void generateImageThumbnail(String localPath, File thumbnailFile) {
			BitmapFactory.Options option = new BitmapFactory.Options();
			File originalFile = new File(localPath);
			// n sample, require memory size is 1/n^2 of origin image
			long fileLength = originalFile.length();
			if (fileLength < 128 * 1024) {
				option.inSampleSize = 1;
			} else if ( fileLength < 512 * 1024) { // < 512K
				option.inSampleSize = 2;
			} else if ( fileLength < 2 * 1024 * 1024) { // < 2M
				option.inSampleSize = 4;
			} else if ( fileLength < 16 * 1024 * 1024) { // < 16M
				option.inSampleSize = 8;
			} else if ( fileLength < 64 * 1024 * 1024) { // < 64M
				option.inSampleSize = 16;
			} else {
				return;
			}
			
			Log.e("FavoriteFileFragment", "decoding file");
			Bitmap originThumbnail =  null;
			int tryDecodeTimes = 0;
			// Each OutOfMemoryError doubles the sample size for up to three retries, for example 8
			// to 16, 32, then 64. After a fourth failure the bitmap stays null and the method
			// returns.
			while(true) {
				try {
					originThumbnail = tryToDecode(localPath, option);
				} catch(OutOfMemoryError e) {
					// retry with a smaller bitmap, at most 3 times
					if (++tryDecodeTimes <= 3) {
						option.inSampleSize *= 2;
						continue;
					}
				} catch(Exception e) {
					
				}
				break;
			}
			if (originThumbnail == null) {
				return;
			}
			
			// extractThumbnail scales and center-crops to 64x64.
			Bitmap thumbnail = ThumbnailUtils
					.extractThumbnail(originThumbnail, 64, 64);
			
			try {
				FileOutputStream outStream = new FileOutputStream(thumbnailFile);
				// PNG is lossless, so compress ignores the quality value 85.
				thumbnail.compress(Bitmap.CompressFormat.PNG, 85, outStream);
				outStream.flush();
				outStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Both bitmaps are recycled once the PNG is written, or once writing it has failed.
			originThumbnail.recycle();
			thumbnail.recycle();
		}
		
		public void generateVideoThumbnail(String localPath, File thumbnailFile) {
			// MICRO_KIND asks the platform for its smallest video thumbnail.
			Bitmap  originThumbnail = ThumbnailUtils.createVideoThumbnail(localPath, MediaStore.Video.Thumbnails.MICRO_KIND);
			
			Bitmap thumbnail = ThumbnailUtils
					.extractThumbnail(originThumbnail, 64, 64);
			
			try {
				FileOutputStream outStream = new FileOutputStream(thumbnailFile);
				thumbnail.compress(Bitmap.CompressFormat.PNG, 85, outStream);
				outStream.flush();
				outStream.close();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			originThumbnail.recycle();
			thumbnail.recycle();
			
		}
		public void generateThumbnail(FavoriteFileListItem favoriteFileItem) {
			String key = getKey(favoriteFileItem.groupId, favoriteFileItem.cloudPath);
			// The PNG name is the SHA-256 of the key, so a given group and cloud path always map
			// to the same file. An existing file is reused without regenerating it.
			String fName = MeePoUtils.sha256hash(key) + ".png";
			File thumbNailFile = new File(MainApplication.favoriteThumbnailRootPath, fName);
			if(!thumbNailFile.exists()) {
				MeePoData meePoData = daoMonitor.getDataById(favoriteFileItem.id);
				// A thumbnail is generated only when the DAO record is finished and free of
				// errors.
				if ( meePoData != null && meePoData.getStatus() == NetTask.STATUS_DONE && !meePoData.getError()) {  //file exist
					String localPath = favoriteFileItem.localPath;
					if (MeePoUtils.isImage(localPath)) {
						generateImageThumbnail(localPath, thumbNailFile);
					} 
					if (MeePoUtils.isVideo(localPath)) {
						generateVideoThumbnail(localPath, thumbNailFile);
					}
				}
			}
			// A thumbnail made in an earlier pass or run is also loaded into the cache here.
			if (thumbNailFile.exists()) {
				Drawable drawable = Drawable.createFromPath(thumbNailFile.getAbsolutePath());
			
				if (drawable != null) {

					putThumbnailToCache(key, drawable);
				}
			}
		}
		
		/**
		 * Takes tasks from the end, so the most recently queued go first. The lock is held only
		 * while removing, so the UI thread can queue during generation.
		 */
		public void generateThumbnails() {
			while(true) {
				FavoriteFileListItem favoriteFileItem;
				synchronized (thumbnailsGenerateTaskList) {
					int taskCount = thumbnailsGenerateTaskList.size();
					if (taskCount <= 0) {
						return;
					}
					favoriteFileItem = thumbnailsGenerateTaskList.remove(taskCount - 1);
				}
				generateThumbnail(favoriteFileItem);
			}
		}
		
		@Override
		public void run() {

			while (running) {
				try {
					// Waits at most one second, so reloads also happen about once a second with no
					// release. Draining afterwards clears the permits that piled up.
					updatedSemaphore.tryAcquire(1, TimeUnit.SECONDS);
					updatedSemaphore.drainPermits();
					refreshFavoriteFileList = dataList2FavoriteFileList(daoMonitor.loadFavoriteDatas());
					generateThumbnails();
					
						// Any exception in a pass, including one from this call, is swallowed, and
						// the loop goes on to its next wait.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									// The list is swapped on the UI thread, so the adapter sees
									// only complete lists between layouts.
									favoriteFileList = refreshFavoriteFileList;
									refreshBackground();
								} catch (Exception e3) {
									
								}
							}
						});

				} catch (Exception e) {
					// error, won't care
				}
			}
		}
	}

}
