/*
 * Shows account and local settings: user name, app version, camera upload folder, network thread
 * count, local cache size and server quota, and lets the user change or clear them. onCreate falls
 * back to logout when the session has no user or token. Otherwise it fills the views from the
 * default shared preferences and starts CountingTask for the cache size and QuotaTask for server
 * usage. QuotaTask runs again in each onStart and writes fresh figures back to the preferences.
 * Folder changes arrive as ChooseFolderEvent on mBus, while cache clearing, logout and thread
 * count go through dialog fragments whose OK buttons call back into the activity.
 */
package com.mirorio.meepo.android.zf.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.mirorio.meepo.android.zf.MainActivity;
import com.mirorio.meepo.android.zf.MainApplication;
import com.mirorio.meepo.android.zf.R;
import com.mirorio.meepo.android.zf.accountservice.User;
import com.mirorio.meepo.android.zf.accountservice.UserInfo;
import com.mirorio.meepo.android.zf.dao.DaoMonitor;
import com.mirorio.meepo.android.zf.events.ChooseFolderEvent;
import com.mirorio.meepo.android.zf.events.LogoutEvent;
import com.mirorio.meepo.android.zf.exception.MeePoIOException;
import com.mirorio.meepo.android.zf.exception.MeePoServerException;
import com.mirorio.meepo.android.zf.fragments.dialog.DialogsAlertDialogFragment;
import com.mirorio.meepo.android.zf.fragments.dialog.NumberPickerFragment;
import com.mirorio.meepo.android.zf.internal.Constants;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.net.AccountServiceClient;

import de.greenrobot.event.EventBus;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class SettingsActivity extends Activity {
	/**
	 * Receives ChooseFolderEvent from the folder chooser; registered in onCreate and unregistered
	 * in onDestroy.
	 */
	public static final EventBus mBus = new EventBus();

	TextView spaceInfoTextView;
	TextView takePhotoTextView;
	TextView numberOfThreadTextView;
	TextView quotaTextView;

	/**
	 * Holds the default until the preferences are read, and is the value the thread picker
	 * compares against and starts from.
	 */
	int numThreads = Constants.DEFAULT_NUM_NETWORK_THREADS;

	private SharedPreferences prefs;

	String token;
	User user;
	private DaoMonitor daoMonitor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		mBus.register(this);
		user = LocalLoginSession.getInstance().getCurrentUser();
		token = LocalLoginSession.getInstance().getCurrentToken();
		// Either value missing counts as logged out.
		if (user == null || token == null) {
			Toast.makeText(this, getString(R.string.logouted_warning), Toast.LENGTH_SHORT).show();
			MainActivity.mBus.post(new LogoutEvent());
			finish();
		} else {
			daoMonitor = new DaoMonitor(this);
			TextView userNameTextView = (TextView) findViewById(R.id.user_text);
			// Prefers the display name and falls back to the user name.
			if(user.displayName != null) {
				userNameTextView.setText(user.displayName);
			}else {
				userNameTextView.setText(user.userName);
			}
			TextView versionTextView = (TextView) findViewById(R.id.version_text);
			try {
			    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			    versionTextView.setText(pInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
			}
			
			takePhotoTextView = (TextView) findViewById(R.id.take_photo_text);
			numberOfThreadTextView = (TextView) findViewById(R.id.net_threads_text);
			quotaTextView = (TextView) findViewById(R.id.quota_text);
			// Any exception here silently skips the rest of the block, leaving later labels as the
			// layout set them.
			try {
				prefs = getDefaultSharedPreferences();
				// TAKE_PHOTO_FOLDER stores a path, and only its last name is shown; the take_photo
				// string is the default.
				takePhotoTextView.setText(MeePoUtils.getFileName(prefs.getString("TAKE_PHOTO_FOLDER", this.getResources().getString(R.string.take_photo))));
				numThreads = prefs.getInt("NUM_NET_THREADS", Constants.DEFAULT_NUM_NETWORK_THREADS);
				numberOfThreadTextView.setText(String.valueOf(numThreads));
				
				
				// Shows the last saved figures until QuotaTask answers; with nothing saved, used 0
				// shows "0 bytes" and the 2147483648 default shows "2 GB".
				quotaTextView.setText(String.format(getResources().getString(R.string.quota_size), 
						FileUtils.byteCountToDisplaySize(prefs.getLong("QUOTA_SIZE", 0)),
						FileUtils.byteCountToDisplaySize(prefs.getLong("QUOTA_QUOTA", 2147483648L))));
			} catch (Exception e) {
			}
			spaceInfoTextView = (TextView) findViewById(R.id.space_info_text);
			spaceInfoTextView.setText(this.getResources().getString(R.string.counting));
			// CountingTask measures the disk while QuotaTask asks the server.
			new CountingTask().execute();
			new QuotaTask().execute();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// onStart also follows onCreate, so the quota is fetched at first display and again on
		// each return, e.g. after the folder chooser closes.
		new QuotaTask().execute();
	}

	public void onDestroy() {
		mBus.unregister(this);
		super.onDestroy();
	}

	/**
	 * Sums the size of the Cloud folder under filesPath; a missing folder reports 0.
	 */
	class CountingTask extends AsyncTask<Void, Void, String[]> {
		
		/**
		 * Written on the worker thread and read in onPostExecute.
		 */
		long sz = 0;
		@Override
		protected String[] doInBackground(Void... params) {
			try {
				File cache = new File(MainApplication.filesPath, "Cloud");
				if(cache.exists()) 
					sz = FileUtils.sizeOfDirectory(cache);
			} catch (Exception e) {}
			return null;
		}

		@Override
		protected void  onPostExecute(final String[] result) {
			try {
				spaceInfoTextView.setText(FileUtils.byteCountToDisplaySize(sz));
			}catch(Exception e) {}
		}
	} //of counting

	class QuotaTask extends AsyncTask<Void, Void, String[]> {
		UserInfo userInfo = null;
		/**
		 * 0 means success; failures store the exception's code, or UNKNOWN_ERROR for any other
		 * exception.
		 */
		int errorCode = 0;

		@Override
		protected String[] doInBackground(Void... params) {
			AccountServiceClient asc = new AccountServiceClient(MainApplication.api_host);
			asc.setToken(token);
			try {
				userInfo = asc.getUserInfo(null, 0, -1);
				if (userInfo != null) {
					// Refreshes the stored session with the returned user info.
					LocalLoginSession.getInstance().saveLoginSession(userInfo);
				}
			} catch (MeePoIOException e) {
				errorCode = e.getErrorCode();
			} catch (MeePoServerException e) {
				errorCode = e.getErrorCode();
			} catch (Exception e) {
				errorCode = MeePoIOException.UNKNOWN_ERROR;
			}

			return null;
		}

		@Override
		protected void onPostExecute(final String[] result) {
			// Only a successful call updates the saved quota, so the next onCreate shows the
			// latest known figures. A reply with no user info leaves the figures as they are.
			if (errorCode == 0 && userInfo != null) {
				// Saves used and quota bytes, so the next onCreate starts from these figures, then
				// updates the label.
				prefs.edit().putLong("QUOTA_QUOTA", userInfo.usage.quota).putLong("QUOTA_SIZE", userInfo.usage.used).commit();				
				quotaTextView.setText(String.format(getResources().getString(R.string.quota_size), 
						FileUtils.byteCountToDisplaySize(userInfo.usage.used),
						FileUtils.byteCountToDisplaySize(userInfo.usage.quota)));
			}
		}
	} // class QuotaTask

	/**
	 * Clears the DAO cache, deletes the Cloud folder, then recounts the space used.
	 */
	class EraseCacheTask extends AsyncTask<Void, Void, String[]> {
		protected ProgressDialog progressDialog;
		protected Context context;

		public EraseCacheTask(Context _context) {
			context = _context;
		}

		@Override
		protected void onPreExecute() {
			// Built here on the UI thread from the context given to the constructor.
			progressDialog = new ProgressDialog(context);

			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getText(R.string.operating));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String[] doInBackground(Void... params) {
			// Exceptions are swallowed; if clearCache throws, the folder is not deleted.
			try {
				daoMonitor.clearCache();
				File cache = new File(MainApplication.filesPath, "Cloud");
				FileUtils.deleteDirectory(cache);
			} catch (Exception e) {}
			return null;
		}

		@Override
		protected void  onPostExecute(final String[] result) {
			progressDialog.dismiss();
			// A fresh count updates the label, showing 0 once the folder is gone.
			new CountingTask().execute();
		}
	} // class EraseCacheTask
	
	public void clearSpace(View view) {
		// A local fragment class, so the OK listener can start EraseCacheTask on this activity;
		// erasing only happens after the user confirms.
		class ClearSpaceDialogFragment extends DialogsAlertDialogFragment {
			private DialogInterface.OnClickListener doPositiveClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The view's context serves as the progress dialog's context.
					new EraseCacheTask(spaceInfoTextView.getContext()).execute();
				}
			};
			
			protected void prepareBuilder(AlertDialog.Builder builder) {
				builder.setTitle(R.string.setting_clear_local_cache);
				builder.setMessage(R.string.setting_clear_local_cache_warning);
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.setPositiveButton(android.R.string.ok, doPositiveClick);
			}
		
		}
		ClearSpaceDialogFragment dialog = new ClearSpaceDialogFragment();
		dialog.show(this.getSupportFragmentManager(), "ClearSpaceDialog");
	}

	public void logout(View view) {
		class LogoutDialogFragment extends DialogsAlertDialogFragment {
			private DialogInterface.OnClickListener doPositiveClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The session is not cleared here; RESULT_OK with LOG_OUT true goes back to
					// whichever activity started this one for a result.
					Intent returnIntent = new Intent();
					returnIntent.putExtra("LOG_OUT", true);
					setResult(Activity.RESULT_OK, returnIntent);
					finish();
				 }
			};

			protected void prepareBuilder(AlertDialog.Builder builder) {
				builder.setTitle(R.string.action_logout);
				builder.setMessage(R.string.action_logout_warning);
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.setPositiveButton(android.R.string.ok, doPositiveClick);
			}

		}
		LogoutDialogFragment dialog = new LogoutDialogFragment();
		dialog.show(this.getSupportFragmentManager(), "LogoutDialog");

	}

	// change default photo upload path 
	public void changeTakePhoto(View view) {
		Intent intent = new Intent(this, ChooseFolderActivity.class);
		// Opens at the stored folder in the user's own group, with UP_TO_ROOT false.
		intent.putExtra("CUR_PATH", prefs.getString("TAKE_PHOTO_FOLDER", this.getResources().getString(R.string.take_photo)));
		intent.putExtra("CUR_GROUP_ID", user.userId);
		intent.putExtra("UP_TO_ROOT", false);
		intent.putExtra("BUS_CLASS", SettingsActivity.class);
		startActivity(intent);
	}

	/**
	 * The chosen path becomes the new TAKE_PHOTO_FOLDER, and only its last name is shown.
	 */
	public void onEvent(ChooseFolderEvent event) {
		try {
			prefs.edit().putString("TAKE_PHOTO_FOLDER", event.path).commit();
			takePhotoTextView.setText(MeePoUtils.getFileName(event.path));
		} catch(Exception e) {}
	}

	public void changeNetThreads(View view) {
		class NumThreadsPicker extends NumberPickerFragment {
			private DialogInterface.OnClickListener doPositiveClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Acts only when the value changed: updates the label, saves NUM_NET_THREADS
					// and shows a notice.
					if(numThreads != numberPicker.getValue()) {
						numThreads = numberPicker.getValue();
						numberOfThreadTextView.setText(String.valueOf(numThreads));
						prefs.edit().putInt("NUM_NET_THREADS", numThreads).commit();
						Toast.makeText(numberOfThreadTextView.getContext(), NumThreadsPicker.this.getResources().getString(R.string.num_threads_changed), Toast.LENGTH_SHORT).show();
					}
				}
			};

			protected void prepareBuilder(AlertDialog.Builder builder) {
				builder.setTitle(R.string.change_net_threads);
				// Limits the choice to 1 through 5, starting at the current count.
				numberPicker.setMinValue(1);
				numberPicker.setMaxValue(5);
				numberPicker.setValue(numThreads);
				builder.setPositiveButton(android.R.string.ok, doPositiveClick);
			}
		}
		NumThreadsPicker dialog = new NumThreadsPicker();
		dialog.show(this.getSupportFragmentManager(), "NumThreadsPicker");
	}
}
