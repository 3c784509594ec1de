/*
 * Hosts the main tabs screen and routes its overflow menu: settings, image, video and file
 * uploads, new folder and quit. Menu items are recognised by comparing their titles with string
 * resources. Upload and new-folder actions first require a current group and path, held in
 * MainApplication statics. The activity listens on its static event bus for logout events, which
 * start LogoutTask: it resets preferences, tells the server, wipes local files, drops the session
 * and the upload database, then opens the login screen and finishes this activity. Camera results
 * become a one-file upload event for the upload fragment.
 */
package com.mirorio.meepo.android.zf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.inputmethod.InputMethodManager;

import com.mirorio.meepo.android.zf.accountservice.User;
import com.mirorio.meepo.android.zf.activities.GdUnicomLoginActivity;
import com.mirorio.meepo.android.zf.activities.SelectAlbumActivity;
import com.mirorio.meepo.android.zf.activities.SelectFilesActivity;
import com.mirorio.meepo.android.zf.activities.SelectVideoActivity;
import com.mirorio.meepo.android.zf.activities.SettingsActivity;
import com.mirorio.meepo.android.zf.dao.DaoMonitor;
import com.mirorio.meepo.android.zf.events.LogoutEvent;
import com.mirorio.meepo.android.zf.events.QuitApplicationEvent;
import com.mirorio.meepo.android.zf.events.UploadFilesEvent;
import com.mirorio.meepo.android.zf.fragments.UploadFragment;
import com.mirorio.meepo.android.zf.fragments.dialog.DialogsAlertDialogFragment;
import com.mirorio.meepo.android.zf.fragments.dialog.TextPickerFragment;
import com.mirorio.meepo.android.zf.internal.Constants;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.net.AccountServiceClient;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;

public class MainActivity extends Activity {
	/**
	 * A static bus shared by all code. This activity is registered from onCreate to onDestroy, so
	 * LogoutEvent posts reach onEvent only while an instance is alive.
	 */
	public final static EventBus mBus = new EventBus();

	/**
	 * Kept as the context that logout() hands to LogoutTask.
	 */
	Activity mContext;	
	MainTabsFragment mTabs;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mBus.register(this);
		
		setContentView(R.layout.activity_main);
		// The tabs fragment comes from the layout, so mTabs is valid only after setContentView;
		// onBackPressed relies on it.
		mTabs = (MainTabsFragment)getSupportFragmentManager().
			    findFragmentById(R.id.main_tabs_fragment);
		mContext = this;
	}
	
	@Override	
	public void onDestroy() {
		
		mBus.unregister(this);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
		// A dialog still shown from an earlier resume is not stacked again.
		if(!sdCardExist && getSupportFragmentManager().findFragmentByTag("NoSDCardDialog") == null) {
			class NoSDCardDialog extends DialogsAlertDialogFragment {
				@Override
				protected void prepareBuilder(AlertDialog.Builder builder) {
					builder.setTitle(R.string.no_sdCard);
					builder.setMessage(R.string.no_sdCard_warning);
					builder.setPositiveButton(android.R.string.ok, doPositiveClick);
				}
				private DialogInterface.OnClickListener doPositiveClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// The dialog's only button ends the whole process outright rather than
						// just finishing the activity.
						System.exit(0);
					}
				};				
			};
			NoSDCardDialog dialog = new NoSDCardDialog();
			dialog.show(getSupportFragmentManager(), "NoSDCardDialog");
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are added with titles only and no IDs. onOptionsItemSelected finds each one by
		// matching its title text, so these strings and the ones compared there must stay the
		// same.
		SubMenu subMenu = menu.addSubMenu("Action");
		
		subMenu.add(this.getResources().getString(R.string.action_settings));
		subMenu.add(this.getString(R.string.upload_img));
		subMenu.add(this.getString(R.string.upload_video));
		subMenu.add(this.getString(R.string.upload_file));
		subMenu.add(this.getString(R.string.create_folder));
		subMenu.add(this.getString(R.string.quit));
		
		
		MainTabsFragment tabs = (MainTabsFragment)getSupportFragmentManager().
			    findFragmentById(R.id.main_tabs_fragment);
		tabs.setSubMenu(subMenu);
		
		MenuItem subMenuItem = subMenu.getItem();
		// The submenu's own item is shown as an action bar button with an icon, always visible.
		subMenuItem.setIcon(R.drawable.menu);
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	
	public void logout() {
		new LogoutTask(mContext).execute();
	}
	
	/**
	 * EventBus calls this for each LogoutEvent posted on mBus, such as one from CreateFolderTask
	 * on an invalid token or from MainApplication when no token is stored.
	 */
	public void onEvent(LogoutEvent event) {
		logout();
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen asks for logout by returning RESULT_OK with LOG_OUT set to true.
        // With RESULT_OK the data intent is read without a null check, so settings must supply it.
        if (requestCode == Constants.RES_ACTIVITY_SETTINGS && resultCode == RESULT_OK) {                
        	boolean logout = data.getBooleanExtra("LOG_OUT", false);
        	if (logout) {
        		logout();
        	}
        }
        
        // Applies only when a capture file was set before the camera started. A cancelled capture
        // falls into default and uploads nothing.
        if (requestCode == Constants.RES_IMAGE_CAPTURE && MainApplication.capturedPhotoFile != null) {
        	switch(resultCode) {
        	case Activity.RESULT_OK: {
            	// Without a logged-in user, no upload event is posted.
            	User user = LocalLoginSession.getInstance().getCurrentUser();
            	if (user != null) {
                	Set<String> selectedFiles = new HashSet<String>();
                	selectedFiles.add(MainApplication.capturedPhotoFile.getAbsolutePath());
                	
                	// Uploads the single photo into the folder named by the TAKE_PHOTO_FOLDER
                	// preference, falling back to the take_photo string, under the current user's
                	// id.
                	UploadFragment.mBus.post(new UploadFilesEvent(selectedFiles, 
                			this.getDefaultSharedPreferences().getString("TAKE_PHOTO_FOLDER", this.getResources().getString(R.string.take_photo)), 
                			user.userId));
            	}    		
        		break;
        	}
        	default:
        		break;
        	}
        }    	
    }
    
    /**
     * Returns true only when both MainApplication.currentViewGroupID and currentViewPath are
     * non-empty. Both start as "", so this check fails with a toast until other code sets them.
     */
    public boolean checkUploadFolder() {
    	boolean ret = false;
    	if (MainApplication.currentViewGroupID == null || MainApplication.currentViewGroupID.length() <= 0 ||
    			MainApplication.currentViewPath == null || MainApplication.currentViewPath.length() <= 0) {
			Toast.makeText(this, this.getString(R.string.upload_folder_not_set), Toast.LENGTH_SHORT).show();    
    	} else {
    		ret = true;
    	}
		return ret;
    }


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean done = true;
		Resources res = getResources();

		MainTabsFragment fragment = (MainTabsFragment)getSupportFragmentManager().findFragmentById(R.id.main_tabs_fragment);

		// Each branch compares the tapped title with a resource string. A title that matches none
		// falls through to the superclass, and done takes its answer.
		if (item.getTitle().equals(res.getString(R.string.action_settings))) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivityForResult(intent, Constants.RES_ACTIVITY_SETTINGS);
		} else if (item.getTitle().equals(res.getString(R.string.upload_pause_all))) {
			// Pause-all and delete-history are forwarded as events on the upload fragment's bus.
			UploadFragment.mBus.post(new PauseAllEvent());	
		} else if (item.getTitle().equals(res.getString(R.string.upload_delete_history))) {
			UploadFragment.mBus.post(new DelHistoryEvent());	
		} else if (item.getTitle().equals(res.getString(R.string.upload_img))) {
			// The image, video and file pickers all receive the same target group and path, as
			// UPLOAD_GROUPID and UPLOAD_PATH extras.
			if (this.checkUploadFolder()) {
				Intent intent = new Intent(this, SelectAlbumActivity.class);
				intent.putExtra("UPLOAD_GROUPID", MainApplication.currentViewGroupID);
				intent.putExtra("UPLOAD_PATH", MainApplication.currentViewPath);
				startActivity(intent);
			}
		} else if (item.getTitle().equals(res.getString(R.string.upload_video))) {
			if (this.checkUploadFolder()) {
				Intent intent = new Intent(this, SelectVideoActivity.class);
				intent.putExtra("UPLOAD_GROUPID", MainApplication.currentViewGroupID);
				intent.putExtra("UPLOAD_PATH", MainApplication.currentViewPath);
				startActivity(intent);
			}
		} else if (item.getTitle().equals(res.getString(R.string.upload_file))) {
			if (this.checkUploadFolder()) {
				Intent intent = new Intent(this, SelectFilesActivity.class);
				intent.putExtra("UPLOAD_GROUPID", MainApplication.currentViewGroupID);
				intent.putExtra("UPLOAD_PATH", MainApplication.currentViewPath);

				startActivity(intent);
			}
		} else if (item.getTitle().equals(res.getString(R.string.create_folder))) {
			if (this.checkUploadFolder()) {
				// Local dialog class: its OK button joins the typed name onto the current path and
				// starts CreateFolderTask for the current group.
				class NewFolderDialogFragment extends TextPickerFragment {
					@Override
					protected void prepareBuilder(AlertDialog.Builder builder) {
						builder.setTitle(R.string.new_folder);
						mEditText.setHint(getResources().getString(R.string.new_folder_hint));
					
						builder.setPositiveButton(android.R.string.ok, doPositiveClick);
					}	
					
					private DialogInterface.OnClickListener doPositiveClick = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {				
							new CreateFolderTask(MainActivity.this, getSupportActivity(), 
									MeePoUtils.joinPath(MainApplication.currentViewPath, mEditText.getText().toString()), 
									MainApplication.currentViewGroupID).execute();
							// The soft keyboard is hidden from the dialog's text field after the
							// task starts, since the positive button also closes the dialog.
							InputMethodManager imm = (InputMethodManager)getSystemService(
								      Context.INPUT_METHOD_SERVICE);
	                        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
						}
					};		
				}
				NewFolderDialogFragment dialog = new NewFolderDialogFragment();
				
				dialog.show(this.getSupportFragmentManager(), "NewFolderDialog");
			}
		} else if (item.getTitle().equals(res.getString(R.string.quit))) {
			// Quitting is handed to the tabs fragment through its own bus.
			MainTabsFragment.mBus.post(new QuitApplicationEvent());
		} else {
			done =  super.onOptionsItemSelected(item);
		}

		return done;
	}
	
    @Override
    public void onBackPressed() {
		// Back goes to the tabs fragment first. The default behaviour is reached only through
		// onDefaultBackPressed.
		mTabs.onBackPressed();
    }
    
    /**
     * Plain activity back behaviour, bypassing the tabs fragment.
     */
    public void onDefaultBackPressed() {
    	super.onBackPressed();
    }
    
	/**
	 * Runs the logout sequence. It is an inner class so it can use this activity's preferences,
	 * resources and finish().
	 */
	class LogoutTask extends AsyncTask<Void, Void, String[]> {
		protected ProgressDialog progressDialog;
		protected Context context;
		String errorMessage = "";

		public LogoutTask(Context _context) {
			context = _context;
		}

		@Override
		protected void onPreExecute() {

			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(MainActivity.this.getText(R.string.operating));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String[] doInBackground(Void... params) {
			try {
				// Reset settings
				MainActivity.this.getDefaultSharedPreferences().edit().putString("TAKE_PHOTO_FOLDER", MainActivity.this.getResources().getString(R.string.take_photo)).commit();
				MainActivity.this.getDefaultSharedPreferences().edit().remove("QUOTA_QUOTA").commit();
				
				// Server logout and file cleanup run only while a token is stored; without one,
				// only the preferences are reset.
				if (LocalLoginSession.getInstance().getCurrentToken() != null) {
					AccountServiceClient asc = new AccountServiceClient(MainApplication.api_host);
					asc.setToken(LocalLoginSession.getInstance().getCurrentToken());
					// The files are cleaned even when the server has already ended the token (forced logout).
					try {
						asc.logout();
					} catch(Exception e) {
					}
					
					// Empties the external folder and deletes the saved site. It then recreates
					// the four subfolders that MainApplication.onCreate made, so the layout
					// matches a fresh start.
					FileUtils.cleanDirectory(MainApplication.filesPath);
					MainApplication.deleteSiteInfo();
					MainApplication.takePhotoPath.mkdirs();
					MainApplication.thumbnailRootPath.mkdirs();
					MainApplication.uploadThumbnailRootPath.mkdirs();		
					MainApplication.favoriteThumbnailRootPath.mkdirs();		
				}
			} catch(Exception e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			try {
				progressDialog.dismiss();
				
				if (BuildConfig.DEBUG) {
					Log.e("MainActivity", "removeCurrentSession");
				}
				// Clears the local session and resets the upload database; errors here are
				// ignored.
				LocalLoginSession.getInstance().removeCurrentSession();
				DaoMonitor daoMonitor = new DaoMonitor(context);
				daoMonitor.reset();
			} catch(Exception e) {
			}
			// These lines sit outside the try, so the login screen opens and this activity
			// finishes even when cleanup throws.
			startActivity(new Intent(context, GdUnicomLoginActivity.class));
			MainActivity.this.finish();
		}

	}
	
	/**
	 * Empty marker events posted on UploadFragment.mBus. As inner classes they need a MainActivity
	 * instance, which the posts in onOptionsItemSelected supply.
	 */
	public class PauseAllEvent {
	}
	
	public class DelHistoryEvent {		
	}
}
