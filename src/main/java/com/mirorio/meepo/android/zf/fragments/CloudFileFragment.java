/*
 * Shows a cloud storage browser. The top level lists the user's groups, and each group lists its
 * folders and files, taken either from a cached listing or from the metadata service. ListPathTask
 * builds a new listing in the background and swaps it into currentFileList. Adapter draws that
 * list as rows plus a footer of counts, and clicking a row opens a file or lists a folder. An
 * expanded row offers move, rename, delete and favorite; the first three run as FileOperationTask
 * subclasses that relist the current view from the server once the server call succeeds.
 * Thumbnails are queued to RefreshThumbnailThread, which fills two LRU caches and the DAO and then
 * posts an event so the list redraws. The location being shown lives in the static fields
 * MainApplication.currentViewGroupID and currentViewPath, and relisting changes them only when a
 * load ends with no error message.
 */
package com.mirorio.meepo.android.zf.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mirorio.meepo.android.zf.MainActivity;
import com.mirorio.meepo.android.zf.MainApplication;
import com.mirorio.meepo.android.zf.MainTabsFragment;
import com.mirorio.meepo.android.zf.R;
import com.mirorio.meepo.android.zf.accountservice.Group;
import com.mirorio.meepo.android.zf.accountservice.GroupList;
import com.mirorio.meepo.android.zf.accountservice.Relation;
import com.mirorio.meepo.android.zf.accountservice.User;
import com.mirorio.meepo.android.zf.accountservice.UserInfo;
import com.mirorio.meepo.android.zf.activities.BrowseImageActivity;
import com.mirorio.meepo.android.zf.activities.ChooseFolderActivity;
import com.mirorio.meepo.android.zf.activities.PlayMusicActivity;
import com.mirorio.meepo.android.zf.activities.ShowVideoActivity;
import com.mirorio.meepo.android.zf.dao.DaoMonitor;
import com.mirorio.meepo.android.zf.dao.MeePoThumbnail;
import com.mirorio.meepo.android.zf.events.BackspaceEvent;
import com.mirorio.meepo.android.zf.events.ChooseFolderEvent;
import com.mirorio.meepo.android.zf.events.FavoriteRemoveEvent;
import com.mirorio.meepo.android.zf.events.GroupChangeEvent;
import com.mirorio.meepo.android.zf.events.ListRefreshEvent;
import com.mirorio.meepo.android.zf.events.LogoutEvent;
import com.mirorio.meepo.android.zf.events.QuitApplicationEvent;
import com.mirorio.meepo.android.zf.events.SetSubTitleEvent;
import com.mirorio.meepo.android.zf.events.ThumbnailRefreshEvent;
import com.mirorio.meepo.android.zf.events.UploadCompleteEvent;
import com.mirorio.meepo.android.zf.exception.MeePoIOException;
import com.mirorio.meepo.android.zf.exception.MeePoServerException;
import com.mirorio.meepo.android.zf.fragments.dialog.DialogsAlertDialogFragment;
import com.mirorio.meepo.android.zf.fragments.dialog.TextPickerFragment;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;
import com.mirorio.meepo.android.zf.internal.OpenFile;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.metaservice.Meta;
import com.mirorio.meepo.android.zf.metaservice.MetaTreeNode;
import com.mirorio.meepo.android.zf.models.FileListItem;
import com.mirorio.meepo.android.zf.models.FileListItem.FileType;
import com.mirorio.meepo.android.zf.net.AccountServiceClient;
import com.mirorio.meepo.android.zf.net.DataServiceClient;
import com.mirorio.meepo.android.zf.net.ErrorResponse;
import com.mirorio.meepo.android.zf.net.MetaServiceClient;
import com.mirorio.meepo.android.zf.net.MyAsyncTask;
import com.mirorio.meepo.android.zf.net.NetworkFileTools;
import com.mirorio.meepo.android.zf.net.ProgressNotify;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

/**
 * All background work reports back through fields on this instance: currentFileList, mFolderCount,
 * currentListPathTask and the thumbnail caches. The work is done by tasks and a thread declared as
 * inner classes.
 */
public class CloudFileFragment extends Fragment {

	/**
	 * The bus is static and shared by every instance of this fragment. The fragment registers in
	 * onCreateView and unregisters in onDestroyView. The EventBus library finds handlers by name:
	 * onEvent methods run on the posting thread, and onEventMainThread methods run on the UI
	 * thread.
	 */
	public static final EventBus mBus = new EventBus();

	/**
	 * The DAO is built in onCreateView. Every task and listener that touches it assumes the view
	 * has already been created.
	 */
	private DaoMonitor daoMonitor;
	private PullToRefreshListView mListView;
	private Adapter mListViewAdapter;
	/**
	 * Holds the number of folder rows in a folder listing, or the number of group rows at the top
	 * level. The Upper row is never counted. The footer derives its counts from this value.
	 */
	private int mFolderCount = 0;
	/**
	 * This list is only ever replaced as a whole, in ListPathTask.onPostExecute. Row positions,
	 * row tags and MainApplication.cloudFilePositionClicked are all indexes into whichever list is
	 * current. In a folder listing, index 0 is the Upper row.
	 */
	public List<FileListItem> currentFileList = new ArrayList<FileListItem>();

	/**
	 * The thread is started in onViewCreated when a token exists, or later by getFileView.
	 * onDestroyView stops it by clearing its running flag.
	 */
	protected RefreshThumbnailThread refreshThumbnailThread = null;
	/**
	 * LruCache counts entries unless sizeOf is overridden. thumbnailCache holds up to 262144
	 * thumbnail records; thumbFigureCache counts the bytes of each decoded bitmap, so its drawables
	 * stay within 2 MB.
	 */
	protected LruCache<String, MeePoThumbnail> thumbnailCache = new LruCache<String, MeePoThumbnail>(cacheSize);
	protected LruCache<String, Drawable> thumbFigureCache = new LruCache<String, Drawable>(cacheSize * 8) {
		@Override
		protected int sizeOf(String key, Drawable value) {
			// A drawable that is not a bitmap counts as one unit. For example, a 64x64 ARGB_8888
			// bitmap counts 64*64*4 = 16384 bytes, so about 128 of them fit in the 2,097,152-byte
			// budget.
			return (value instanceof BitmapDrawable) ? ((BitmapDrawable) value).getBitmap().getByteCount() : 1;
		}
	};

	/**
	 * This equals 262144. Besides sizing both caches, it also sets the read buffer size in
	 * downloadThumbnail.
	 */
	public static final int cacheSize = 256 * 1024;

	/**
	 * Set in onPreExecute and cleared in onPostExecute or onPause. refreshList checks it so that
	 * no second load starts while one is running.
	 */
	ListPathTask currentListPathTask = null;
	ProgressDialog progressDialogForListPath = null;
	/**
	 * Records whether the shared list-loading dialog is on screen, so that show and hide calls
	 * stay paired.
	 */
	boolean shown = false;
	/**
	 * Read once in onViewCreated. getFileView needs it to start a thumbnail thread later.
	 */
	String token;

	/**
	 * Puts exactly one slash between the group id and the path, so that both path forms map to the
	 * same cache entry. For example, ("g1", "/a/b.png") and ("g1", "a/b.png") both give
	 * "g1/a/b.png". A null cloudPath throws here.
	 */
	String getKey(String groupId, String cloudPath) {
		String key;
		if (cloudPath.startsWith("/")) {
			key = groupId + cloudPath;
		} else {
			key = groupId + "/" + cloudPath;
		}
		return key;
	}

	void putThumbFigure(String groupId, String cloudPath, Drawable thumb) {
		String key = getKey(groupId, cloudPath);
		if (key == null)
			return;
		// A drawable that failed to decode is not stored, so the next lookup for the same file
		// tries again.
		if (thumb == null)
			return;
		// The cache is written by the thumbnail thread and read on the UI thread, so every access
		// locks the cache object.
		synchronized (thumbFigureCache) {
			thumbFigureCache.put(key, thumb);
		}
	}

	Drawable getThumbFigure(String groupId, String cloudPath) {
		String key = getKey(groupId, cloudPath);
		synchronized (thumbFigureCache) {
			Drawable image = thumbFigureCache.get(key);
			if (image != null) {
				return image;
			}
		}
		return null;
	}

	/**
	 * Decodes the downloaded thumbnail file only when no drawable is cached under its key.
	 * Drawable.createFromPath returns null for a missing or undecodable file, and putThumbFigure
	 * then ignores that null.
	 */
	void refreshThumbFigure(MeePoThumbnail thumb) {
		Drawable image = getThumbFigure(thumb.getGroupId(),
				thumb.getCloudPath());
		if (image == null) {
			image = Drawable.createFromPath(thumb.getLocalPath());
			putThumbFigure(thumb.getGroupId(), thumb.getCloudPath(), image);
		}
	}

	/**
	 * Checks the memory cache first, then the DAO, and promotes a DAO hit into the memory cache. A
	 * null result means neither source knows the file.
	 */
	MeePoThumbnail getThumbnail(String groupId, String cloudPath) {
		MeePoThumbnail thumbnail = getThumbnailFromCache(groupId, cloudPath);
		if (thumbnail == null) {
			thumbnail = daoMonitor.queryThumbnail(groupId, cloudPath);
			if (thumbnail != null) {
				addThumbnailToCache(thumbnail);
			} else {
				thumbnail = null;
			}
		}
		return thumbnail;
	}

	MeePoThumbnail getThumbnailFromCache(String groupId, String cloudPath) {
		String key = getKey(groupId, cloudPath);
		synchronized (thumbnailCache) {
			MeePoThumbnail thumb = thumbnailCache.get(key);
			if (thumb != null) {
				return thumb;
			}
		}
		return null;
	}

	void addThumbnailToCache(MeePoThumbnail thumb) {
		String groupId = thumb.getGroupId();
		String cloudPath = thumb.getCloudPath();

		String key = getKey(groupId, cloudPath);

		synchronized (thumbnailCache) {
			thumbnailCache.put(key, thumb);
		}
	}

	/**
	 * A template for server-side changes. doInBackground resolves the current group and token,
	 * prepares msc and calls operate, which subclasses implement. Errors become errorCode and
	 * errorMessage, and onPostExecute turns them into a toast, a relist or a logout.
	 */
	abstract class FileOperationTask extends AsyncTask<Void, Void, String[]> {
		String path;
		int errorCode;
		String errorMessage;
		private ProgressDialog progressDialog;
		private Context context;

		/**
		 * msc is only assigned right before operate is called, so subclasses may use it only
		 * inside operate.
		 */
		protected MetaServiceClient msc = null;

		public FileOperationTask(Context _context, String _path) {
			context = _context;
			path = _path;
			errorCode = 0;
			errorMessage = "";
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getText(R.string.operating));
			progressDialog.setCancelable(true);
			// Cancelling the dialog cancels the task with interruption. onCancelled then dismisses
			// the dialog, and onPostExecute does not run.
			progressDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					FileOperationTask.this.cancel(true);
				}
			});
			progressDialog.show();
		}

		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
		}

		@Override
		protected String[] doInBackground(Void... params) {
			/**
			 * Check current group exists
			 */
			Group group = LocalLoginSession.getInstance().getGroupById(
					MainApplication.currentViewGroupID);
			String token = LocalLoginSession.getInstance().getCurrentToken();
			// The group is checked before the token, so a missing group is reported even when the
			// token is also missing. operate runs only when both are present.
			if (group == null) {
				errorCode = ErrorResponse.ERROR_GROUP_NOT_EXISTS;
				errorMessage = context.getString(R.string.no_such_group);
			} else if (token == null) {
				errorCode = ErrorResponse.ERROR_INVALID_TOKEN;
				errorMessage = context.getString(R.string.invalid_token);
			} else {
				msc = new MetaServiceClient(MainApplication.api_host, token);
				try {
					operate(group);
				} catch (MeePoIOException e) {
					errorCode = e.getErrorCode();
					errorMessage = MeePoUtils.loadIOErrorString(e, context);
				} catch (MeePoServerException e) {
					errorCode = e.getErrorCode();
					errorMessage = e.getUserMessage();
				} catch (Exception e) {
					errorCode = MeePoIOException.UNKNOWN_ERROR;
					errorMessage = getString(R.string.network_error);
				}
			}
			// The result is never used. The outcome is carried only by errorCode and errorMessage.
			return null;
		}

		protected abstract void operate(Group group) throws MeePoIOException,
				MeePoServerException;

		@Override
		protected void onPostExecute(String[] result) {
			progressDialog.dismiss();
			// Only the failure paths set errorCode, so 0 means operate finished. The current view
			// is then listed again from the server, bypassing the cached listing that operate has
			// invalidated.
			if (errorCode == 0) {
				// Update current view
				new ListPathTask(context, true, MainApplication.currentViewPath,
						MainApplication.currentViewGroupID, true).execute();
			} else {
				if (errorMessage != null) {
					Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT)
							.show();
				}
				// An invalid token logs the user out. A missing entry relists the current view
				// from the server. A missing group relists the group list, which is the view with
				// an empty group and path.
				if (errorCode == ErrorResponse.ERROR_INVALID_TOKEN) {
					// Invalid Session
					MainActivity.mBus.post(new LogoutEvent());
				} else if (errorCode == ErrorResponse.ERROR_ENTRY_NOT_EXISTS) {
					new ListPathTask(mListView.getContext(), true,
							MainApplication.currentViewPath,
							MainApplication.currentViewGroupID, true).execute();
				}
				if (errorCode == ErrorResponse.ERROR_GROUP_NOT_EXISTS) {
					new ListPathTask(mListView.getContext(), true, "", "", true)
							.execute();
				}
			}
		}
	}

	/**
	 * Opens a cloud file through a local copy. It fetches the file's metadata, downloads the file
	 * only when the recorded cached version differs from the server's version, and then opens the
	 * local file.
	 */
	class ViewFileTask extends MyAsyncTask<Void, Long, String[]> {
		FileListItem item;
		int errorCode;
		String path;
		long thisVersion;
		String errorMessage;
		private ProgressDialog progressDialog;
		private Context context;

		public ViewFileTask(Context _context, int _position) {
			context = _context;
			errorCode = 0;
			thisVersion = 0;
			errorMessage = "";
			// The item is captured when the task is built, so a later swap of currentFileList does
			// not change which file is opened.
			item = currentFileList.get(_position);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(getText(R.string.download_and_open)
					+ item.name);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					ViewFileTask.this.cancel(true);
				}
			});
			progressDialog.show();
		}

		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
		}

		@Override
		protected String[] doInBackground(Void... params) {
			// The local copy lives under filesPath, then "Cloud", then the group id, then the
			// cloud path, so files from different groups never collide.
			path = MeePoUtils.joinPath(
					MainApplication.filesPath.getAbsolutePath(),
					MeePoUtils.joinPath("Cloud", MeePoUtils.joinPath(
							item.groupId, item.path)));
			String token = LocalLoginSession.getInstance().getCurrentToken();
			// With no token, only the code is set, and errorMessage keeps its initial empty
			// string.
			if (token == null) {
				errorCode = ErrorResponse.ERROR_INVALID_TOKEN;
			} else {
				MetaServiceClient msc = new MetaServiceClient(
						MainApplication.api_host, token);
				Meta meta = null;
				try {
					meta = msc.getMeta(item.groupId, item.path, false);
				} catch (MeePoIOException e) {
					errorMessage = MeePoUtils.loadIOErrorString(e, context);
					errorCode = e.getErrorCode();
					return null;
				} catch (MeePoServerException e) {
					errorMessage = e.getUserMessage();
					errorCode = e.getErrorCode();
					return null;
				} catch (Exception e) {
					errorCode = MeePoIOException.UNKNOWN_ERROR;
					errorMessage = getString(R.string.network_error);
					return null;
				}
				// The server's version is kept in thisVersion so that onPostExecute can record it
				// after a successful download.
				thisVersion = meta.version;
				long size = meta.size;
				// The size is sent negated so that onProgressUpdate can tell a total from a byte
				// count. For example, a 5,242,880-byte file sets the bar maximum to 5120.
				publishProgress(-size);

				long cachedVersion = daoMonitor.getCacheDataVersion(
						item.groupId, item.path);
				// When the versions match, nothing is downloaded and errorCode stays 0.
				// onPostExecute then opens the existing file and stores the same version again.
				if (cachedVersion != thisVersion) {
					// The cache record is dropped before the old file is deleted and the new one
					// is downloaded in its place.
					daoMonitor.deleteCacheData(item.groupId, item.path);

					File tempFile = new File(path);
					// Creates the mirror folder tree for the group and path before the download
					// writes into it.
					tempFile.getParentFile().mkdirs();
					if (tempFile.exists()) {
						tempFile.delete();
					}
					try {

						// Forwards byte progress to publishProgress. The ratio and total callbacks
						// are ignored because the total was already published from the metadata.
						class FileDownloadProgress implements ProgressNotify {
							@Override
							public void makeNotification(long progress) {
								publishProgress(progress);
							}

							@Override
							public void makeNotification(double ratio) {
							}

							@Override
							public void setTotal(long total) {
							}
						}

						NetworkFileTools.downloadFile(item.groupId, item.path,
								thisVersion, size, path,
								new FileDownloadProgress());
					} catch (MeePoIOException e) {
						errorMessage = MeePoUtils
								.loadIOErrorString(e, context);
						errorCode = e.getErrorCode();
					} catch (MeePoServerException e) {
						errorMessage = e.getUserMessage();
						errorCode = e.getErrorCode();
					} catch (Exception e) {
						errorCode = MeePoIOException.UNKNOWN_ERROR;
						errorMessage = getString(R.string.network_error);
					}
				}
			}
			return null;
		}

		// A negative value carries the total size, a positive one the progress
		protected void onProgressUpdate(Long... values) {
			long p = values[0];
			if (p < 0) {
				// Values are converted to KB so that they fit in an int. Sizes up to about 2 TB
				// stay within range, where raw byte counts would overflow above 2 GB.
				progressDialog.setMax((int) (-p / 1024));
			} else {
				progressDialog.setProgress((int) (p / 1024));
			}
		}

		@Override
		protected void onPostExecute(String[] result) {
			progressDialog.dismiss();
			// A successful run records the version, so the next open of an unchanged file skips
			// the download.
			if (errorCode == 0) {
				daoMonitor.setCacheDataVersion(item.groupId, item.path,
						thisVersion);
				new OpenFile(mListView.getContext(), path).open();
			} else if (daoMonitor
					.getCacheDataVersion(item.groupId, item.path) > 0) {
				new OpenFile(mListView.getContext(), path).open();
			} else {
				if (errorMessage != null) {
					Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT)
							.show();
				}
				if (errorCode == ErrorResponse.ERROR_INVALID_TOKEN) {
					// Invalid Session
					MainActivity.mBus.post(new LogoutEvent());
				} else if (errorCode == ErrorResponse.ERROR_ENTRY_NOT_EXISTS) {
					new ListPathTask(mListView.getContext(), true,
							MainApplication.currentViewPath,
							MainApplication.currentViewGroupID, true).execute();
				}
				if (errorCode == ErrorResponse.ERROR_GROUP_NOT_EXISTS) {
					new ListPathTask(mListView.getContext(), true, "", "", true)
							.execute();
				}
			}
		}
	}

	/**
	 * Loads either the group list or a folder listing into a private temporary list, and swaps it
	 * in on the UI thread only when the load succeeds. When renew is true, the session's group
	 * list or the DAO's cached folder listing is bypassed in favour of the server.
	 */
	class ListPathTask extends AsyncTask<Void, Void, String[]> {
		private Context context;
		boolean useProgressDialog;
		int errorCode = 0;
		String errorMessage = null;
		private String newPath;
		private String newGroupId;
		boolean renew;
		private List<FileListItem> tempCurrentFileList = new ArrayList<FileListItem>();
		private int tempFolderCount;
		AccountServiceClient asc = null;
		MetaServiceClient msc = null;

		public ListPathTask(Context _context, boolean _useProgressDialog,
				String _newPath, String _newGroupID, boolean _renew) {
			context = _context;
			useProgressDialog = _useProgressDialog;
			newPath = _newPath;
			newGroupId = _newGroupID;
			renew = _renew;
		}

		@Override
		protected void onPreExecute() {
			// Registering here lets refreshList skip duplicate loads and lets onPause cancel this
			// load.
			currentListPathTask = this;
			Log.d("In ListPathThread", "" + CloudFileFragment.this.hashCode());
			if (useProgressDialog) {
				showProgressDialogForListPath();
				Log.e("CloudFileFragment", "progressDialog show");
			}
		}

		@Override
		protected void onCancelled() {
			if (useProgressDialog) {
				hideProgressDialogForListPath();
			}
		}

		/**
		 * Uses the session's group list unless renew is true or the list is missing or empty. In
		 * that case it fetches the user info, saves it into the session and reads the group list
		 * again. If the fetch fails and no list was read, the temporary list stays empty and the
		 * error is reported.
		 */
		void refreshGroup() {
			GroupList groupList = null;
			if (!renew) {
				groupList = LocalLoginSession.getInstance().getCurrentGroupList();
			}
			String token = LocalLoginSession.getInstance().getCurrentToken();
			if (token == null) {
				errorCode = ErrorResponse.ERROR_INVALID_TOKEN;
				errorMessage = context.getString(R.string.invalid_token);
			} else {
				if (groupList == null || groupList.groupList.size() < 1
						|| renew) {
					asc = new AccountServiceClient(MainApplication.api_host);
					asc.setToken(token);
					try {
						UserInfo userInfo = asc.getUserInfo(null, 0, -1);
						LocalLoginSession.getInstance().saveLoginSession(
								userInfo);
						groupList = LocalLoginSession.getInstance()
								.getCurrentGroupList();
					} catch (MeePoServerException e) {
						errorMessage = e.getUserMessage();
						errorCode = e.getErrorCode();
					} catch (MeePoIOException e) {
						errorMessage = MeePoUtils.loadIOErrorString(e, context);
						errorCode = e.getErrorCode();
					} catch (Exception e) {
						errorCode = MeePoIOException.UNKNOWN_ERROR;
						errorMessage = getString(R.string.network_error);
					}

				}

				// Builds the rows straight into the temporary list. Groups get no Upper row.
				if (groupList != null) {
					tempFolderCount = group2FileListItem(groupList,
							tempCurrentFileList);
				}
			}
		}

		/**
		 * Takes the cached tree from the DAO unless renew is true. When no tree is available, it
		 * checks the group, user and token, fetches the listing from the metadata service and
		 * caches it for later loads that do not renew.
		 */
		void refreshDirectory() {
			MetaTreeNode node = null;
			if (!renew) {
				// An unreadable cache entry falls back to the server listing
				try {
					node = daoMonitor.getCachedList(newGroupId, newPath);
				} catch (JsonParseException e) {
				} catch (JsonMappingException e) {
				} catch (IOException e) {
				}
			}
			if (node == null || renew) {
				Group group = LocalLoginSession.getInstance().getGroupById(
						newGroupId);
				// A missing group is reported as 40402001, which returns to the group list; a
				// missing user or token as 40100001, which logs out.
				if (group == null) {
					errorCode = ErrorResponse.ERROR_GROUP_NOT_EXISTS;
					errorMessage = context.getString(R.string.no_such_group);
					return;
				}
				User user = LocalLoginSession.getInstance().getCurrentUser();
				if (user == null) {
					errorCode = ErrorResponse.ERROR_INVALID_TOKEN;
					errorMessage = context.getString(R.string.invalid_token);
					return;
				}
				String token = LocalLoginSession.getInstance().getCurrentToken();
				if (token == null) {
					errorCode = ErrorResponse.ERROR_INVALID_TOKEN;
					errorMessage = context.getString(R.string.invalid_token);
					return;
				}
				msc = new MetaServiceClient(MainApplication.api_host, token);

				try {
					Meta meta = msc.getMeta(newGroupId, newPath, true);
					// The new node keeps only the child list and the name, which is all that
					// Meta2FileListItem and the cache need.
					node = new MetaTreeNode();
					node.metaList = meta.metaList;
					node.path = meta.name;
					daoMonitor.setCachedList(newGroupId, newPath, node);
				} catch (MeePoServerException e) {
					errorMessage = e.getUserMessage();
					errorCode = e.getErrorCode();
				} catch (MeePoIOException e) {
					errorMessage = MeePoUtils.loadIOErrorString(e, context);
					errorCode = e.getErrorCode();
				} catch (Exception e) {
					errorCode = MeePoIOException.UNKNOWN_ERROR;
					errorMessage = getString(R.string.network_error);
				}
			}
			// The node is still null only after an error, in which case the temporary list is left
			// as it was.
			if (node != null) {
				Meta2FileListItem(node);
			}
		}

		/**
		 * An empty group id means the group list; any other id lists a folder inside that group.
		 * Nothing loads while the session is invalid, which is reported as 40100001.
		 */
		@Override
		protected String[] doInBackground(Void... params) {
			if (LocalLoginSession.getInstance().sessionValid()) {
				// An empty group id selects the group list, so the target path is not used there.
				if (newGroupId.equals("")) {
					refreshGroup();
				} else {
					refreshDirectory();
				}
			} else {
				errorCode = ErrorResponse.ERROR_INVALID_TOKEN;
				errorMessage = context.getString(R.string.invalid_token);
			}
			return null;
		}

		/**
		 * Rebuilds the temporary list: first the Upper row, then one row per child entry, counting
		 * each directory as a folder. At the group root "/", the Upper row gets an empty group id,
		 * so going up shows the group list. Deeper down, it points to the same group and to the
		 * parent path.
		 */
		private void Meta2FileListItem(MetaTreeNode node) {
			tempCurrentFileList.clear();
			Resources res = getResources();
			tempFolderCount = 0;

			FileListItem upper = new FileListItem();
			upper.name = res.getString(R.string.return_to_upper_floder);
			upper.type = FileListItem.FileType.Upper;
			if (newPath.equals("/")) {
				upper.groupId = "";
			} else {
				upper.groupId = newGroupId;
				upper.path = MeePoUtils.getParent(newPath);
			}
			upper.setIcon();
			tempCurrentFileList.add(upper);

			for (Meta meta : node.metaList) {
				FileListItem item = new FileListItem();
				item.name = meta.name;
				item.groupId = newGroupId;
				item.path = MeePoUtils.joinPath(newPath, item.name);
				item.thumbnailExists = meta.thumbnailExists;
				item.version = meta.version;
				item.size = meta.size;

				// The row icon is chosen from the icon name the server sends, not from the file
				// extension.
				item.icon = MeePoUtils.getIconResourceByName(meta.icon);
				item.type = ((meta.isDir) ? FileListItem.FileType.Folder
						: FileListItem.FileType.File);

				// Only files get a display size and a modified time. Folders only add to the
				// folder count used by the footer.
				if (item.type == FileListItem.FileType.File) {
					item.fileSize = org.apache.commons.io.FileUtils
							.byteCountToDisplaySize(meta.size);
					item.editTime = MeePoUtils.long2TimeString(meta.modified);
				} else {
					++tempFolderCount;
				}

				// The favorite flag comes from a DAO lookup for each entry, so the star reflects
				// local favorites.
				item.isFavorite = daoMonitor.hasFavorite(item);

				tempCurrentFileList.add(item);

			}

			// FileComparator puts the Upper row first, then folders, then files, and sorts each
			// group by String.compareTo. Names are therefore case-sensitive: "Zeta" sorts before
			// "alpha".
			Collections.sort(tempCurrentFileList, new FileComparator());

		}

		@Override
		protected void onPostExecute(String[] result) {
			// Ends the pull-to-refresh indicator in every case, even when this load was not
			// started by a pull.
			mListView.onRefreshComplete();
			currentListPathTask = null;
			if (useProgressDialog) {
				hideProgressDialogForListPath();
				Log.e("CloudFileFragment", "progressDialog dissmissed");
			}
			// Whether the load failed is decided by errorMessage being non-null, not by errorCode.
			if (errorMessage != null) {
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT)
						.show();
				if (errorCode == ErrorResponse.ERROR_INVALID_TOKEN) {
					// Invalid Session
					MainActivity.mBus.post(new LogoutEvent());
				} else if (errorCode == ErrorResponse.ERROR_ENTRY_NOT_EXISTS) {
					// When the failed target is the very location already on show, the view falls
					// back to the group list. Otherwise, the current view is relisted from the
					// server.
					if (newPath == MainApplication.currentViewPath
							&& newGroupId == MainApplication.currentViewGroupID) {
						new ListPathTask(mListView.getContext(), true, "", "",
								false).execute();
					} else {
						new ListPathTask(mListView.getContext(), true,
								MainApplication.currentViewPath,
								MainApplication.currentViewGroupID, true)
								.execute();
					}
				} else if (errorCode == ErrorResponse.ERROR_GROUP_NOT_EXISTS) {
					new ListPathTask(mListView.getContext(), true, "", "", true)
							.execute();
				}
			} else {
				// The location fields are updated before SetSubTitleEvent is posted, so any
				// handler of that event reads the new location.
				if (newPath != null) {
					MainApplication.currentViewPath = newPath;
				}
				if (newGroupId != null) {
					MainApplication.currentViewGroupID = newGroupId;
				}
				Log.e("CloudFileFragment", "sendout setsubtitle");
				MainTabsFragment.mBus.post(new SetSubTitleEvent());
				// The list reference is replaced rather than copied. The adapter reads
				// currentFileList on every call, so notifyDataSetChanged is enough to show the new
				// rows.
				currentFileList = tempCurrentFileList;
				mFolderCount = tempFolderCount;
				Log.e("inside thread",
						"size = " + currentFileList.size() + " id "
								+ System.identityHashCode(currentFileList));
				mListViewAdapter.notifyDataSetChanged();
				Log.i("CloudFileFragment", "data notification");
				currentListPathTask = null;
			}
		}

		public class FileComparator implements Comparator<FileListItem> {
			@Override
			public int compare(FileListItem t1, FileListItem t2) {
				// Rows of the same type compare by name. Otherwise, -1 stands when t1 is Upper or
				// a folder, and 1 is returned when t2 is Upper or t1 is a file. For example,
				// Folder against File gives -1, and File against Folder gives 1.
				int ret = -1;
				if (t1.type == t2.type) {
					ret = t1.name.compareTo(t2.name);
				} else if (t1.type != FileListItem.FileType.Upper) {
					if (t2.type == FileListItem.FileType.Upper) {
						ret = 1;
					} else if (t1.type != FileListItem.FileType.Folder) {
						ret = 1;
					}
				}
				return ret;
			}
		}
	}

	/**
	 * Reports one row per list item plus one footer row. getView inflates a fresh row on every
	 * call and never reuses the view it is passed.
	 */
	public class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			// In a folder listing, the Upper row keeps the list non-empty. So this fires only
			// before the first load or for an empty group list, and refreshList adds nothing while
			// a load is running.
			if (currentFileList == null || currentFileList.size() <= 0) {
				refreshList();
			}
			return currentFileList.size() + 1;
		}

		@Override
		public FileListItem getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// The extra last position, equal to the list size, is drawn as the footer.
			return (position < currentFileList.size()) ? getFileView(position)
					: getFooterView();
		}

		/**
		 * Moves the clicked item into the folder given by path, keeping the item's name. For
		 * example, moving "/a/x.txt" with path "/b" asks the server to move it to "/b/x.txt", and
		 * then drops the cached listings for "/b", "/a" and the parent of "/b/x.txt", so later
		 * loads fetch them again.
		 */
		public void moveFile(String path) {
			class MoveFileOrDirectoryTask extends FileOperationTask {
				public MoveFileOrDirectoryTask(Context _context, String _path) {
					super(_context, _path);
				}

				@Override
				protected void operate(Group group) throws MeePoIOException,
						MeePoServerException {
					// The clicked position is read when operate runs on the background thread, not
					// when the move was requested.
					FileListItem fileItem = currentFileList
							.get(MainApplication.cloudFilePositionClicked);
					String name = MeePoUtils.getFileName(fileItem.path);
					String sourceFileName = fileItem.path;
					String destFileName = MeePoUtils.joinPath(path, name);
					msc.move(group.groupId, sourceFileName, destFileName);

					daoMonitor.deleteCachedList(group.groupId, path);
					daoMonitor.deleteCachedList(group.groupId, MeePoUtils
							.getParent(sourceFileName));
					daoMonitor.deleteCachedList(group.groupId, MeePoUtils
							.getParent(destFileName));
				}
			}
			new MoveFileOrDirectoryTask(mListView.getContext(), path).execute();
		}

		OnClickListener mBtnMoveListener = new OnClickListener() {
			public void onClick(View v) {
				// ChooseFolderActivity starts at the current location. onEvent(ChooseFolderEvent)
				// later passes the chosen path to moveFile.
				Intent intent = new Intent(getSupportActivity(),
						ChooseFolderActivity.class);
				intent.putExtra("CUR_PATH", MainApplication.currentViewPath);
				intent.putExtra("CUR_GROUP_ID",
						MainApplication.currentViewGroupID);
				intent.putExtra("UP_TO_ROOT", false);
				intent.putExtra("BUS_CLASS", CloudFileFragment.class);
				startActivity(intent);
			}
		};

		/**
		 * Here path is the full new path of the item. After the server move, a folder's cached
		 * listing is copied to the new key, and the old listing and the parent listing are
		 * dropped. For a file, the parent listing is dropped, and the downloaded copy and its
		 * cached version move to the new path.
		 */
		class RenameFileTask extends FileOperationTask {
			public RenameFileTask(Context _context, String _path) {
				super(_context, _path);
			}

			@Override
			protected void operate(Group group) throws MeePoIOException,
					MeePoServerException {
				FileListItem fileItem = currentFileList
						.get(MainApplication.cloudFilePositionClicked);

				String sourceFileName = fileItem.path;
				msc.move(group.groupId, sourceFileName, path);
				if (fileItem.type == FileType.Folder) {
					// A failure to read the old folder's cached listing only skips the copy. The
					// old listings are still dropped below.
					try {
						MetaTreeNode node = daoMonitor.getCachedList(
								fileItem.groupId, fileItem.path);
						if (node != null) {
							daoMonitor.setCachedList(fileItem.groupId, path,
									node);
						}
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					daoMonitor.deleteCachedList(group.groupId, fileItem.path);
					daoMonitor.deleteCachedList(group.groupId,
							MeePoUtils.getParent(fileItem.path));
				} else if (fileItem.type == FileType.File) {
					daoMonitor.deleteCachedList(group.groupId, MeePoUtils
							.getParent(fileItem.path));
					long cachedVersion = daoMonitor.getCacheDataVersion(
							fileItem.groupId, fileItem.path);
					String fromFile = MeePoUtils.joinPath(
							MainApplication.filesPath.getAbsolutePath(),
							MeePoUtils.joinPath("Cloud", MeePoUtils.joinPath(
									fileItem.groupId, fileItem.path)));
					String toFile = MeePoUtils.joinPath(
							MainApplication.filesPath.getAbsolutePath(),
							MeePoUtils.joinPath("Cloud", MeePoUtils.joinPath(
									fileItem.groupId, path)));
					// FileUtils.moveFile throws FileNotFoundException when the file was never
					// downloaded. The version is then not carried over, but the old record is
					// still deleted.
					try {
						FileUtils.moveFile(new File(fromFile),
								new File(toFile));
						daoMonitor.setCacheDataVersion(fileItem.groupId, path,
								cachedVersion);
					} catch (IOException e) {
						e.printStackTrace();
					}
					daoMonitor.deleteCacheData(fileItem.groupId, fileItem.path);
				}
			}
		}

		OnClickListener mBtnRenameListener = new OnClickListener() {
			public void onClick(View v) {
				// The dialog opens with the current name and the cursor placed at its end.
				class RenameDialogFragment extends TextPickerFragment {
					@Override
					protected void prepareBuilder(AlertDialog.Builder builder) {
						builder.setTitle(R.string.rename_file);
						mEditText.setText(currentFileList.get(
								MainApplication.cloudFilePositionClicked).name);
						mEditText.setSelection(mEditText.getText().length());
						builder.setPositiveButton(android.R.string.ok,
								doPositiveClick);
					}

					private DialogInterface.OnClickListener doPositiveClick = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The rename starts only when the name changed. The new path is the
							// old path's folder joined with the new name; for example,
							// "/docs/a.txt" renamed to "b.txt" targets "b.txt" in the folder of
							// "/docs/a.txt".
							if (!currentFileList
									.get(MainApplication.cloudFilePositionClicked).name
									.equals(mEditText.getText().toString())) {
								String dir = MeePoUtils
										.getFileDir(currentFileList
												.get(MainApplication.cloudFilePositionClicked).path);
								new RenameFileTask(mListView.getContext(),
										MeePoUtils.joinPath(dir, mEditText
												.getText().toString()))
										.execute();
							}
							// The soft keyboard is hidden whether or not a rename was started.
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									mEditText.getWindowToken(), 0);
						}
					};
				}
				RenameDialogFragment dialog = new RenameDialogFragment();
				dialog.show(getSupportActivity().getSupportFragmentManager(),
						"RenameDialog");
			}
		};

		OnClickListener mBtnFavoriteListener = new OnClickListener() {
			public void onClick(View v) {
				FileListItem fileItem = currentFileList
						.get(MainApplication.cloudFilePositionClicked);
				// An item that is already a favorite only gets a warning toast.
				if(fileItem.isFavorite){
					Toast.makeText(
							v.getContext(),
							getResources().getString(
									R.string.has_favoritefile_warning),
							Toast.LENGTH_SHORT).show();
				}else{
					// The flag is set on the UI thread before the DAO write, so the star appears
					// as soon as notifyDataSetChanged redraws the rows.
					fileItem.isFavorite = true;
					Toast.makeText(
							mListView.getContext(),
							getResources().getString(
									R.string.update_file_state),
							Toast.LENGTH_SHORT).show();
					// Adds the favorite in the DAO and copies any known thumbnail into the
					// favorites thumbnail folder. It then releases one permit on each of two
					// semaphores to signal the code waiting on them.
					class AddFavoriteTask extends AsyncTask<Void, Void, String[]> {
						FileListItem fileItem;
			
						public AddFavoriteTask(FileListItem _fileItem){
							fileItem = _fileItem;
						}
			
						@Override
						protected String[] doInBackground(Void... params) {
							daoMonitor.addFavorite(fileItem);
							MeePoThumbnail thumbnail = daoMonitor
									.queryThumbnail(fileItem.groupId, fileItem.path);
							if (thumbnail != null) {
								String key = getKey(thumbnail.getGroupId(),
										thumbnail.getCloudPath());
								// The file name comes from the SHA-256 hash of the same
								// group-plus-path key the caches use, so one cloud file always
								// maps to one favorite thumbnail name.
								String fileName = MeePoUtils.sha256hash(key) + ".png";
								File sourceFile = new File(thumbnail.getLocalPath());
								File destFile = new File(
										MainApplication.favoriteThumbnailRootPath,
										fileName);
								try {
									FileUtils.copyFile(sourceFile, destFile);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							FavoriteFileFragment.updatedSemaphore.release();
							MainApplication.dataSemaphore.release();
							return null;
						}
					}
					new AddFavoriteTask(fileItem).execute();
					mListViewAdapter.notifyDataSetChanged();
				}
			}
		};

		/**
		 * Deletes path on the server, then drops the cached listings of path and of its parent, so
		 * both are fetched again.
		 */
		class DeleteFileTask extends FileOperationTask {
			public DeleteFileTask(Context _context, String _path) {
				super(_context, _path);
			}

			@Override
			protected void operate(Group group) throws MeePoIOException,
					MeePoServerException {
				msc.delete(group.groupId, path);

				daoMonitor.deleteCachedList(group.groupId, path);
				daoMonitor.deleteCachedList(group.groupId,
						MeePoUtils.getParent(path));
			}
		}

		OnClickListener mBtnDeleteListener = new OnClickListener() {
			public void onClick(View v) {
				class DeleteDialogFragment extends DialogsAlertDialogFragment {
					@Override
					protected void prepareBuilder(AlertDialog.Builder builder) {
						// The dialog text depends on whether the clicked item is a folder or a
						// file.
						FileListItem item = currentFileList
								.get(MainApplication.cloudFilePositionClicked);
						if (item.type == FileType.Folder) {
							builder.setTitle(R.string.delete_directory);
							builder.setMessage(R.string.delete_directory_warning);
						} else {
							builder.setTitle(R.string.delete_file);
							builder.setMessage(R.string.deletefile_warning);
						}
						builder.setNegativeButton(android.R.string.cancel, null);
						builder.setPositiveButton(android.R.string.ok,
								doPositiveClick);
					}

					private DialogInterface.OnClickListener doPositiveClick = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The path is read from the clicked position when OK is pressed.
							new DeleteFileTask(
									mListView.getContext(),
									currentFileList
											.get(MainApplication.cloudFilePositionClicked).path)
									.execute();
						}
					};
				}
				DeleteDialogFragment dialog = new DeleteDialogFragment();
				dialog.show(getSupportActivity().getSupportFragmentManager(),
						"DeleteDialog");
			}
		};

		OnClickListener mListItemListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Row tags hold the position as a string, set in getFileView. The range check
				// ignores a tag that is past the end of the list.
				int position = Integer.parseInt((String) v.getTag());
				if (position >= 0 && position < currentFileList.size()) {
					// Any expanded row is collapsed before the click is handled.
					for (int i = 0; i < currentFileList.size(); i++) {
						currentFileList.get(i).expanded = false;
					}
					mListViewAdapter.notifyDataSetChanged();
					if (currentFileList.get(position).type == FileType.File) {
						// Images, supported video and supported audio go to their own activities
						// with the cloud path and LOCAL_FILE false. Every other file is downloaded
						// and opened through ViewFileTask.
						if (MeePoUtils.isImage(currentFileList.get(position).name)) {
							Intent intent = new Intent(
									getSupportActivity(),
									BrowseImageActivity.class);
							intent.putExtra("CUR_IMG_PATH",
									currentFileList.get(position).path);
							try {
								startActivity(intent);
							} catch (Exception e) {
								Log.d("ERROR",
										"ERROR at start BrowseImageActivity, Msg="
												+ e.toString());
							}
						} else if (MeePoUtils.isSupportedVideo(currentFileList
								.get(position).name)) {
							FileListItem item = currentFileList.get(position);
							Intent intent = new Intent(getSupportActivity(),
									ShowVideoActivity.class);
							intent.putExtra("CUR_VIDEO_PATH", item.path);
							intent.putExtra("FILE_LENGTH", item.size);
							intent.putExtra("LOCAL_FILE", false);
							startActivity(intent);
						} else if (MeePoUtils.isSupportedAudio(currentFileList
								.get(position).name)) {
							FileListItem item = currentFileList.get(position);
							Intent intent = new Intent(getSupportActivity(),
									PlayMusicActivity.class);
							intent.putExtra("CUR_MUSIC_PATH", item.path);
							intent.putExtra("FILE_LENGTH", item.size);
							intent.putExtra("LOCAL_FILE", false);
							startActivity(intent);
						} else {
							new ViewFileTask(mListView.getContext(), position)
									.execute();
						}
					} else {
						// Upper, folder and group rows are all listed by their group id and path,
						// using caches, with a progress dialog.
						new ListPathTask(v.getContext(), true,
								currentFileList.get(position).path,
								currentFileList.get(position).groupId, false)
								.execute();
					}
				}
			}
		};

		private View getFileView(int position) {
			View rowView = LayoutInflater.inflate(getSupportActivity(),
					R.layout.cloud_file_item);

			// Any exception while binding is swallowed, so a row that fails part-way is still
			// returned, partly filled.
			try {
				ImageView itemFileIcon = (ImageView) rowView
						.findViewById(R.id.file_type_icon);
				TextView itemFileName = (TextView) rowView
						.findViewById(R.id.cloud_file_item_filename);

				FileListItem fileItem = currentFileList.get(position);

				itemFileIcon.setImageResource(fileItem.icon);
				// Favorite File Display
				ImageView favoriteIcon = (ImageView) rowView.findViewById(R.id.file_favorite_icon);
				if(fileItem.isFavorite){
					favoriteIcon.setVisibility(View.VISIBLE);
				}else {
					favoriteIcon.setVisibility(View.GONE);
				}
				// Thumbnail display
				if (fileItem.thumbnailExists) {
					MeePoThumbnail thumbnail = getThumbnail(fileItem.groupId,
							fileItem.path);
					if (thumbnail != null) {
						Drawable image = getThumbFigure(thumbnail.getGroupId(),
								thumbnail.getCloudPath());
						if (image != null) {
							itemFileIcon.setImageDrawable(image);
						} else {
							// The thread is started here lazily when none exists yet and a token
							// is present. Without a token, no thumbnail is requested.
							if (refreshThumbnailThread == null && token != null) {
								refreshThumbnailThread = new RefreshThumbnailThread(
										getSupportActivity(), token);
								refreshThumbnailThread.start();
							}
							if (refreshThumbnailThread != null) {
								refreshThumbnailThread.addThumbnailTask(thumbnail);
							}
						}
					} else {
						MeePoThumbnail thumbnailNew = new MeePoThumbnail();
						thumbnailNew.setGroupId(fileItem.groupId);
						thumbnailNew.setCloudPath(fileItem.path);
						// A new record points to a file under thumbnailRootPath, then the group
						// id, then the cloud path. It asks for format "png" and size "s" at the
						// listed version.
						String localPath = MeePoUtils.joinPath(
								fileItem.groupId, fileItem.path);
						localPath = MeePoUtils
								.joinPath(MainApplication.thumbnailRootPath
										.getAbsolutePath(), localPath);
						thumbnailNew.setLocalPath(localPath);
						thumbnailNew.setFormat("png");
						thumbnailNew.setSize("s");
						thumbnailNew.setVersion(fileItem.version);

						if (refreshThumbnailThread == null && token != null) {
							refreshThumbnailThread = new RefreshThumbnailThread(
									getSupportActivity(), token);
							refreshThumbnailThread.start();
						}
						if (refreshThumbnailThread != null) {
							refreshThumbnailThread.addThumbnailTask(thumbnailNew);
						}
					}
				}

				itemFileName.setText(fileItem.name);

				// Only file rows show size and time; otherwise these views keep their layout
				// defaults.
				if (fileItem.type == FileType.File) {
					Resources res = getResources();
					TextView itemFileSize = (TextView) rowView
							.findViewById(R.id.cloud_file_item_filesize);
					itemFileSize.setText(fileItem.fileSize);
					itemFileSize.setVisibility(View.VISIBLE);
					TextView itemFileTime = (TextView) rowView
							.findViewById(R.id.cloud_file_item_filetime);
					itemFileTime.setText(String.format(res
							.getString(R.string.file_modify_date),
							fileItem.editTime));
					itemFileTime.setVisibility(View.VISIBLE);
				}

				// An expanded row shows the move, rename and delete buttons. Favorite is offered
				// only for files.
				if (fileItem.expanded) {
					ScrollView sv = (ScrollView) rowView
							.findViewById(R.id.file_operator);
					sv.setVisibility(View.VISIBLE);
					LinearLayout btnMove = (LinearLayout) rowView
							.findViewById(R.id.btn_move);
					btnMove.setOnClickListener(mBtnMoveListener);
					LinearLayout btnRename = (LinearLayout) rowView
							.findViewById(R.id.btn_rename);
					btnRename.setOnClickListener(mBtnRenameListener);
					LinearLayout btnDelete = (LinearLayout) rowView
							.findViewById(R.id.btn_delete);
					btnDelete.setOnClickListener(mBtnDeleteListener);
					LinearLayout btnFavorite = (LinearLayout)rowView.findViewById(R.id.btn_favorite);
					if(fileItem.type == FileType.File){
						btnFavorite.setOnClickListener(mBtnFavoriteListener);
					}else{
						btnFavorite.setVisibility(View.GONE);
					}
				}
				RelativeLayout item = (RelativeLayout) rowView
						.findViewById(R.id.file_list_item);
				// Stored as a String because mListItemListener reads the tag with
				// Integer.parseInt((String) ...).
				item.setTag(Integer.toString(position));
				item.setOnClickListener(mListItemListener);

				// Arrow direction display
				ImageView quickActionButtonImg = (ImageView) rowView
						.findViewById(R.id.arrow_down);
				if (fileItem.expanded) {
					quickActionButtonImg
							.setBackgroundResource(R.drawable.file_operate_btn_up);
				} else {
					quickActionButtonImg
							.setBackgroundResource(R.drawable.file_operate_btn);
				}

				// Quick Action Button
				RelativeLayout quickActionButton = (RelativeLayout) rowView
						.findViewById(R.id.leftLayout);
				// Hiding the button for the Upper row and at the group level means the operations
				// are offered only for entries inside a group.
				if (fileItem.type == FileType.Upper
						|| MainApplication.currentViewGroupID.equals("")) {
					quickActionButton.setVisibility(View.GONE);
				}
				quickActionButton.setTag(Integer.toString(position));
				quickActionButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position saved here is what the move, rename, delete and favorite
						// handlers later read.
						MainApplication.cloudFilePositionClicked = Integer
								.parseInt((String) v.getTag());
						for (int i = 0; i < currentFileList.size(); i++) {
							// Only one can be expanded at a time
							if (i != MainApplication.cloudFilePositionClicked) {
								currentFileList.get(i).expanded = false;
							} else {
								currentFileList.get(i).expanded = !currentFileList
										.get(i).expanded;
							}
						}
						mListViewAdapter.notifyDataSetChanged();
					}
				});
			} catch (Exception e) {
			}

			return rowView;
		}

		private View getFooterView() {
			View footView = LayoutInflater.inflate(getSupportActivity(),
					R.layout.cloud_file_item_footer);

			try {
				Resources res = getResources();
				TextView itemFileCount = (TextView) footView
						.findViewById(R.id.file_count_textview);
				TextView itemFolderCount = (TextView) footView
						.findViewById(R.id.catalog_count_textview);

				// In a folder view, the file count is rows minus folders minus the Upper row. For
				// example, 1 Upper row, 3 folders and 5 files make 9 rows, so 9 - 3 - 1 = 5 files.
				int sz = currentFileList.size() - mFolderCount;
				if (!MainApplication.currentViewGroupID.equals("")) {
					--sz; // Ignore return item
					if (sz < 0) {
						sz = 0;
					}
					itemFileCount.setText(String.format(
							res.getString(R.string.file_count), sz));
					itemFolderCount.setText(String.format(
							res.getString(R.string.catalog_count), mFolderCount));
				} else {
					// At the group level, mFolderCount equals the number of group rows, and the
					// count shown is one less. For example, 4 group rows show 3. Negative results
					// are clamped to 0.
					int groupCount = mFolderCount - 1;
					if (groupCount < 0) {
						groupCount = 0;
					}

					itemFileCount.setText(String.format(
							res.getString(R.string.group_count), groupCount));
					itemFolderCount.setText("");
				}
			} catch (Exception e) {
			}

			return footView;
		}
	}

	/**
	 * Serves thumbnail requests one at a time on its own thread. The newest request is taken from
	 * the end of the list first.
	 */
	public class RefreshThumbnailThread extends Thread {
		public boolean running = true;
		DataServiceClient dsc = null;
		Activity activity;
		public List<MeePoThumbnail> thumbnailList = new ArrayList<MeePoThumbnail>();
		public Semaphore addTaskSemaphore = new Semaphore(0);
		String token;

		public RefreshThumbnailThread(Activity _activity, String _token) {
			activity = _activity;
			token = _token;
		}

		/**
		 * Synchronized on this thread object, the same monitor run uses when it takes a request
		 * off the list.
		 */
		public synchronized void addThumbnailTask(MeePoThumbnail thumbnail) {
			thumbnailList.add(thumbnail);
			addTaskSemaphore.release();
		}

		/**
		 * Takes one of three paths. If the memory cache has a record, only the drawable is
		 * decoded. If the DAO has a record, it is cached and decoded. Otherwise the thumbnail is
		 * downloaded and then recorded in both places. A failure is only printed, and the file is
		 * requested again only when its row is drawn again.
		 */
		public void downloadThumbnail(MeePoThumbnail thumbnail) {
			MeePoThumbnail tempThumb;
			if (getThumbnailFromCache(thumbnail.getGroupId(),
					thumbnail.getCloudPath()) != null) {
				refreshThumbFigure(thumbnail);
			} else {
				tempThumb = daoMonitor.queryThumbnail(thumbnail.getGroupId(),
						thumbnail.getCloudPath());
				if (tempThumb != null) {
					addThumbnailToCache(tempThumb);
					refreshThumbFigure(thumbnail);
				} else {
					InputStream inputStream = null;
					RandomAccessFile localFile = null;
					try {
						inputStream = dsc.getThumbnails(thumbnail
								.getGroupId(), thumbnail.getCloudPath(),
								thumbnail.getVersion(), thumbnail.getFormat(),
								thumbnail.getSize());
						byte buffer[] = new byte[cacheSize];
						int readSize;
						File tempFile = new File(thumbnail.getLocalPath());
						// A leftover file from an earlier attempt is deleted so the new download
						// starts from empty.
						if (tempFile.exists()) {
							tempFile.delete();
						}
						File myDirectory = new File(tempFile.getParent());
						myDirectory.mkdirs();
						// The "rws" mode writes content and metadata through to storage on each
						// write.
						localFile = new RandomAccessFile(
								thumbnail.getLocalPath(), "rws");
						while ((readSize = inputStream.read(buffer)) > 0) {
							localFile.write(buffer, 0, readSize);
						}
						localFile.close();
						inputStream.close();

						// The records are added only after the file has been fully written and
						// closed, so any record found points to a complete file.
						addThumbnailToCache(thumbnail);
						daoMonitor.addThumbnail(thumbnail);

						refreshThumbFigure(thumbnail);

					} catch (MeePoIOException e) {
						e.printStackTrace();
					} catch (MeePoServerException e) {
						e.printStackTrace();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// A failed download leaves its streams open.
						IOUtils.closeQuietly(inputStream);
						IOUtils.closeQuietly(localFile);
					}
				}

			}
		}

		public void run() {
			// The client is built on this thread, using the token given at construction.
			dsc = new DataServiceClient(MainApplication.api_content_host, token);
			while (running) {
				try {
					// Waits at most one second, so a cleared running flag is noticed even when no
					// work arrives. drainPermits then folds extra releases into one. For example,
					// after three adds the first pass handles the newest request, and the next two
					// each wait up to a second unless another add releases a permit.
					addTaskSemaphore.tryAcquire(1, TimeUnit.SECONDS);
					addTaskSemaphore.drainPermits();

					MeePoThumbnail thumbnail = null;
					synchronized (this) {
						int size = thumbnailList.size();
						if (size > 0) {
							thumbnail = thumbnailList.remove(size - 1);
						}
					}

					if (thumbnail != null) {
						downloadThumbnail(thumbnail);
						// Posted after every attempt, successful or not.
						// onEventMainThread(ThumbnailRefreshEvent) then redraws the list on the UI
						// thread.
						mBus.post(new ThumbnailRefreshEvent());
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onPause() {
		// Cancelling the listing runs its onCancelled, which hides the dialog, and its result is
		// then dropped.
		if (currentListPathTask != null) {
			try {
				currentListPathTask.cancel(true);
				currentListPathTask = null;
			} catch (Exception e) {

			}
		}
		super.onPause();
	}

	/**
	 * Clears target and adds one row per group whose status is NORMAL and whose relation is not
	 * BLOCKED. The reserved group gets the home name and the MySpace type. Every row points to
	 * "/", so clicking it lists that group's root. It returns the number of rows added.
	 */
	int group2FileListItem(GroupList groupList, List<FileListItem> target) {
		target.clear();
		int folderCount = 0;
		Resources res = getResources();
		for (Group g : groupList.groupList) {
			if (!(g.status == Group.Status.NORMAL && g.relation.position != Relation.Position.BLOCKED)) {
				continue;
			}
			++folderCount;
			FileListItem item = new FileListItem();
			if (g.type == Group.Type.RESERVED) {
				item.name = res.getString(R.string.my_home);
				item.type = FileListItem.FileType.MySpace;
			} else {
				item.name = g.groupName;
				item.type = FileListItem.FileType.Group;
			}
			item.groupId = g.groupId;
			item.path = "/";
			item.setIcon();
			target.add(item);
		}
		return folderCount;
	}

	/**
	 * One dialog is shared by all ListPathTasks. It is created lazily and reused after a hide.
	 */
	public void initProgressDialogForListPath() {
		progressDialogForListPath = new ProgressDialog(getSupportActivity());
		progressDialogForListPath
				.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialogForListPath.setMessage(getText(R.string.list_loading));
		progressDialogForListPath.setCancelable(true);
	}

	public void showProgressDialogForListPath() {
		if (progressDialogForListPath == null) {
			initProgressDialogForListPath();
		}

		// The shown flag stops a second task from showing the dialog twice. The first task to
		// finish hides it, even if another task is still running.
		if (!shown) {
			progressDialogForListPath.show();
			shown = true;
		}
	}

	public void hideProgressDialogForListPath() {
		if (progressDialogForListPath != null && shown) {
			progressDialogForListPath.hide();
			shown = false;
		}
	}

	/**
	 * Called from onDestroyView. It drops the instance so the next view creates a new dialog.
	 */
	public void dismissProgressDialogForListPath() {
		if (progressDialogForListPath != null) {
			progressDialogForListPath.dismiss();
			progressDialogForListPath = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Registering happens before the tasks and the thumbnail thread start, so events they post
		// reach this instance.
		mBus.register(this);
		daoMonitor = new DaoMonitor(getActivity());

		return inflater.inflate(R.layout.fragment_cloud_file);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mListView = (PullToRefreshListView) view
				.findViewById(R.id.cloud_file_list);
		// A pull relists the current view from the server without a dialog, since the pull
		// indicator already shows progress.
		mListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						new ListPathTask(mListView.getContext(), false,
								MainApplication.currentViewPath,
								MainApplication.currentViewGroupID, true)
								.execute();
					}
				});
		mListViewAdapter = new Adapter();
		mListView.setAdapter(mListViewAdapter);

		// The first load uses the cached data for whatever location the static fields hold, so
		// returning to the tab restores the last view.
		new ListPathTask(mListView.getContext(), true,
				MainApplication.currentViewPath,
				MainApplication.currentViewGroupID, false).execute();

		
		token = LocalLoginSession.getInstance().getCurrentToken();

		if (token != null) {
			refreshThumbnailThread = new RefreshThumbnailThread(
					getSupportActivity(), token);
			refreshThumbnailThread.start();
		} else {
			// Without a token, no thumbnail thread is started and the logout event is posted
			// instead.
			MainActivity.mBus.post(new LogoutEvent());
		}
	}

	public CloudFileFragment() {
		super();
		Log.d("CloudFileFragment", "constructor" + hashCode());
	}

	public void onEvent(SetSubTitleEvent message) {
		setSubTitle();
	}

	public void setSubTitle() {
		// Requires the fragment to be attached, because the action bar and resources come from its
		// activity.
		if (!isAdded())
			return;
		if (MainApplication.currentViewGroupID.equals("")) {
			getSupportActionBar().setSubtitle(
					getResources().getString(R.string.my_meepo));
		} else {
			if (MainApplication.currentViewPath.equals("/")) {
				Group currentGroup = LocalLoginSession.getInstance().getGroupById(
						MainApplication.currentViewGroupID);
				if (currentGroup != null) {
					if (currentGroup.type == Group.Type.RESERVED) {
						getSupportActionBar().setSubtitle(
								getResources().getString(R.string.my_home));
					} else {
						getSupportActionBar().setSubtitle(currentGroup.groupName);
					}
				}
			} else {
				// Below a group root, the subtitle is the last path segment; for example,
				// "/docs/photos" gives "photos".
				String[] bits = MainApplication.currentViewPath.split("/");
				getSupportActionBar().setSubtitle(bits[bits.length - 1]);
			}
		}
	}

	public void refreshList() {
		// Starts a cached load of the current view only when no load is registered as running.
		if (currentListPathTask == null) {
			Log.e("CloudFileFragment", "no item on the list, do refresh");
			new ListPathTask(mListView.getContext(), true,
					MainApplication.currentViewPath,
					MainApplication.currentViewGroupID, false).execute();
		}
	}

	public void onEvent(ChooseFolderEvent message) {
		mListViewAdapter.moveFile(message.path);
	}

	public void onEvent(GroupChangeEvent message) {
		Log.e("CloudFileFragment", "Group Change Event");
		// Group changes affect only the top-level view, so a folder listing is left as it is.
		if (MainApplication.currentViewGroupID.equals("")) {
			new ListPathTask(getSupportActivity(), false, "", "", false).execute();
			Log.i("CloudFileFragment", "RefreshGroup");
		}
	}

	public void onEventMainThread(ThumbnailRefreshEvent message) {
		mListViewAdapter.notifyDataSetChanged();
	}

	public void onEventMainThread(UploadCompleteEvent message) {
		// The upload's group and path are only normalized and logged. The current view is relisted
		// in both branches, and only when the fragment is attached does the reload show its
		// dialog.
		String groupId = message.groupId;
		String cloudPath = message.cloudPath;
		if(!cloudPath.startsWith("/")) {
			cloudPath = "/"+cloudPath;
		}
		String currentGroupId = MainApplication.currentViewGroupID;
		String currentCloudPath = MainApplication.currentViewPath;
		Log.i("CloudFileFragment", "g:" + groupId + " c:" + cloudPath);
		Log.i("CloudFileFragment", "G:" + currentGroupId + " C:" + currentCloudPath);
		if (!isAdded()) {
			new ListPathTask(getSupportActivity(), false,
					MainApplication.currentViewPath,
					MainApplication.currentViewGroupID, false).execute();
		} else {
			new ListPathTask(getSupportActivity(), true,
					MainApplication.currentViewPath,
					MainApplication.currentViewGroupID, false).execute();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.e("CloudFileFragment", "View destroyed");
		dismissProgressDialogForListPath();
		mBus.unregister(this);
		if (refreshThumbnailThread != null) {
			// The thread sees the cleared flag within about one second, thanks to the timed wait
			// in run.
			refreshThumbnailThread.running = false;
		}
	}

	public void onEvent(BackspaceEvent event) {
		// A true result means there is no level to go up to, so the application is asked to quit.
		boolean close = onBackPressed();
		if (close) {
			Log.e("CloudFragment", "close:" + close);
			MainTabsFragment.mBus.post(new QuitApplicationEvent());
		}
	}

	public boolean onBackPressed() {
		// After sorting, an Upper row can only be first. An empty list or a group list therefore
		// returns true, while a folder view starts loading its parent and returns false.
		if (currentFileList.size() < 1) {
			Log.e("CloudFileFragment", "currentFileList.size " + currentFileList.size()
					+ " id " + System.identityHashCode(currentFileList));
		} else {
			FileListItem firstItem = currentFileList.get(0);
			if (firstItem.type != FileListItem.FileType.Upper) {
				Log.e("CloudFileFragment", "first item is not upper");
			} else {
				new ListPathTask(mListView.getContext(), true,
						firstItem.path, firstItem.groupId, false).execute();
				return false;
			}
		}
		return true;
	}

	public void onEvent(FavoriteRemoveEvent event) {
		String groupId = event.groupId;
		String cloudFilePath = event.cloudPath;
		String dirPath = MeePoUtils.getFileDir(cloudFilePath);
		String currentGroupId = MainApplication.currentViewGroupID;
		String currentCloudPath = MainApplication.currentViewPath;

		// The folder is given a leading slash so it can match currentViewPath. Only a row in the
		// folder on show is updated, and the loop stops at the first matching path.
		if(!dirPath.startsWith("/")) {
			dirPath = "/"+dirPath;
		}
		if (groupId.equals(currentGroupId) && dirPath.equals(currentCloudPath)) {
			for (int i = 0; i < currentFileList.size(); i++) {
				FileListItem item = currentFileList.get(i);
				if(item.path != null && item.path.equals(cloudFilePath)) {
					item.isFavorite = false;
					mListViewAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	public void onEvent(ListRefreshEvent event) {
		Log.e("CloudFileFragment", "GetListPathNotification,GroupId:"
				+MainApplication.currentViewGroupID+ " Path:"+
				MainApplication.currentViewPath);
		// Relists the current view from the server with a dialog, bypassing the cached listing.
		new ListPathTask(mListView.getContext(), true,
				MainApplication.currentViewPath, MainApplication.currentViewGroupID,
				true).execute();
	}
}
