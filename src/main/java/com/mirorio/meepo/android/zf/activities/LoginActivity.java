/*
 * Runs the sign-in screen: the user must pick a server site from a spinner, then the typed account
 * name and password are sent to that site's account service in the background. The screen moves to
 * the main screen once the local login session is valid. If a valid session already exists when
 * the screen is created, it goes there at once and builds no form. The site list lives in static
 * MainApplication fields shared with other screens; if it is not loaded yet, a background fetch
 * fills it and then builds the spinner. Picking a site writes its hosts into MainApplication,
 * which login then hands to LoginTask.
 */
package com.mirorio.meepo.android.zf.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.mirorio.meepo.android.zf.MainActivity;
import com.mirorio.meepo.android.zf.MainApplication;
import com.mirorio.meepo.android.zf.R;
import com.mirorio.meepo.android.zf.accountservice.Device;
import com.mirorio.meepo.android.zf.accountservice.UserInfo;
import com.mirorio.meepo.android.zf.exception.MeePoIOException;
import com.mirorio.meepo.android.zf.exception.MeePoServerException;
import com.mirorio.meepo.android.zf.fragments.dialog.DialogsErrorDialogFragment;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.net.AccountServiceClient;
import com.mirorio.meepo.android.zf.net.MeePoSession;
import com.mirorio.meepo.android.zf.net.MeePoSite;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.Toast;

public class LoginActivity extends Activity {
	
	private SharedPreferences prefs;
	private EditText loginNameEdit;
	private EditText passwordEdit;
	
	private String loginName = "";
	private String password = "";
	
	protected Handler mHandler;
	
	Spinner mSiteSpinner;
	/**
	 * True only while the spinner shows a real site rather than the placeholder; login refuses to
	 * start while it is false.
	 */
	boolean siteSelected = false;
	
	public void selectSite(int position) {
		siteSelected = true;
		if (!MainApplication.sites[position].api.startsWith("https://")) {
			MainApplication.api_host = "https://" + MainApplication.sites[position].api;
		}
		else {
			MainApplication.api_host = MainApplication.sites[position].api;
		}
		if (!MainApplication.sites[position].api_content.startsWith("https://")) {
			MainApplication.api_content_host = "https://" + MainApplication.sites[position].api_content;
		}
		else {
			MainApplication.api_content_host = MainApplication.sites[position].api_content;
		}
		MainApplication.site = MainApplication.sites[position];
		MainApplication.saveSiteInfo();
	}
	
	public void setSitesSpinner(){
		// The spinner array is one longer than the site list, and slot 0 holds a prompt entry.
		// Spinner position p therefore maps to sites[p-1]: with 3 sites there are 4 entries, and
		// picking position 2 selects sites[1].
		MeePoSite[] spinnerSites = new MeePoSite[MainApplication.sites.length + 1];
		spinnerSites[0] = new MeePoSite(getString(R.string.select_login_site));
		for (int i = 0; i < MainApplication.sites.length; ++i) {
			spinnerSites[i+1] = MainApplication.sites[i];
		}
		
		ArrayAdapter<MeePoSite> siteArrayAdapter = new ArrayAdapter<MeePoSite>(this,
				R.layout.spinner_item,
				spinnerSites);
		
		mSiteSpinner.setAdapter(siteArrayAdapter);
		mSiteSpinner.setSelected(false);
		mSiteSpinner.setPromptId(R.string.select_login_site);
		
		mSiteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(
					AdapterView<?> parent, View view, int position,
					long id) {
				
				// Position 0 is the prompt entry, so choosing it clears the selection and the
				// stored site info.
				if (position > 0) {
					selectSite(position-1);
				}
				else {
					siteSelected = false;
					MainApplication.deleteSiteInfo();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// The session check comes before the views are looked up, so a signed-in user never sees
		// the form.
		if (LocalLoginSession.getInstance().sessionValid()) {
			startMainActivity();
		}
		else {
			loginNameEdit = (EditText)findViewById(R.id.login_account);
			passwordEdit = (EditText)findViewById(R.id.login_password);
			mSiteSpinner = (Spinner)findViewById(R.id.login_sites_spinner);
			
			MainApplication.currentViewPath = "";
			MainApplication.currentViewGroupID = "";
			
			// Created on the UI thread, so delayed site-list retries posted through it also run
			// there.
			mHandler = new Handler();
			
			// The site list is static, so it is fetched only once and later screens reuse it.
			if (MainApplication.sites == null) {
				new LoadSitesTask().execute();
			}
			else {
				setSitesSpinner();
			}
		}		
	}
	
	@Override
	public void onResume() {
		super.onResume();

		prefs = this.getDefaultSharedPreferences();
		// Restores the last account name used and puts the cursor after its last character.
		loginName = prefs.getString("ACCOUNT_NAME", "");
		if (!loginName.equals("")) {
			loginNameEdit.setText(loginName);
			int pos = loginNameEdit.getText().length();
			loginNameEdit.setSelection(pos);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the site list retries with the screen; a fetch still running posts no more.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}
	
	public void login(View view) {
		// Without a chosen site api_host may be unset, so an error dialog is shown and no task is
		// started.
		if (!siteSelected) {
			DialogsErrorDialogFragment alertDialog = new DialogsErrorDialogFragment();
			alertDialog.setErrMsg(getString(R.string.select_login_site_message));
			alertDialog.show(getSupportFragmentManager(),getString(R.string.select_login_site_message));
			return;
		}
		new LoginTask(this, MainApplication.api_host).execute();
	}
	
	public void startMainActivity() {
		Intent activity = new Intent(this, MainActivity.class);
		startActivity(activity);
		// Finishing removes the login screen, so Back from the main screen does not return to it.
		finish();
	}
	
	public void startRegisterActivity(View view) {
		Intent slideactivity = new Intent(this, RegisterActivity.class);
		startActivity(slideactivity);
		overridePendingTransition(R.anim.in_right_left, R.anim.in_right_left_2);
		
		finish();
	}
	
	/**
	 * The constructor runs on the calling UI thread, copying the form into the outer loginName and
	 * password fields that doInBackground reads later. It also saves the account name before the
	 * attempt, so the name is kept even when login fails.
	 */
	public class LoginTask extends AsyncTask<Void, Void, String[]> {
		private ProgressDialog progressDialog;
		private Context context;
		private String apiHost;
		String errorMessage = null;
		public LoginTask(Context _context, String host) {
			context = _context;
			apiHost = host;
			loginName = loginNameEdit.getText().toString();
			password = passwordEdit.getText().toString();
			prefs.edit().putString("ACCOUNT_NAME", loginName).commit();
			
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getText(R.string.logining));
			// A non-cancelable dialog blocks input until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected String[] doInBackground(
				Void... params) {
			
			UserInfo userInfo = null;
			try {
				AccountServiceClient asc = new AccountServiceClient(apiHost);
				// The Device returned by login carries a token, and that token must be set on the
				// client before user info can be fetched with it.
				Device device = asc.login(loginName, password, "Android:"+Build.MODEL);
				if (device != null) {
					asc.setToken(device.token);
					userInfo = asc.getUserInfo(null, 0, -1);
				}
		
			} catch (MeePoServerException e) {
				// Server errors carry a message meant for the user; IO errors are turned into a
				// string by MeePoUtils; any other exception falls back to a generic network error.
				errorMessage = e.getUserMessage();
			} catch (MeePoIOException e) {
				errorMessage = MeePoUtils.loadIOErrorString(e, context);
			}
			catch (Exception e) {
				errorMessage = getString(R.string.network_error);
			}
			
			// The session is saved only when user info was fetched; that saved session is what
			// onPostExecute checks for success.
			if (userInfo != null) {
				try {
					LocalLoginSession.getInstance().saveLoginSession(userInfo);
				} catch (MeePoIOException e) {
					errorMessage = MeePoUtils.loadIOErrorString(e, context);
				}
			}
			
			// The result is unused; the outcome reaches onPostExecute through the session store
			// and errorMessage.
			return null;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			progressDialog.dismiss();
			
			// Success is judged by the session store, not by errorMessage. When no session is
			// saved and errorMessage stays null, the screen simply stays as it was.
			if (LocalLoginSession.getInstance().sessionValid()) {
				Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.login_ok), Toast.LENGTH_SHORT).show();
				startMainActivity();
			}
			else {
				if (errorMessage != null) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Fetches the site list. Any failure schedules another attempt after 5 seconds through
	 * mHandler, with no limit on attempts while the screen lasts.
	 */
	public class LoadSitesTask extends AsyncTask<Void, Void, String[]> {
		int errorCode = 0;
		String errorMessage = null;
		MeePoSite[] tempSites = null;
		
		
		@Override
		protected String[] doInBackground(
				Void... arg0) {
			
			try {
				// The list comes from one fixed endpoint, whichever site is selected later.
				tempSites = MeePoSession.get("https://api.sites.example/", "sites", null, null, MeePoSite[].class);
			}
			catch(MeePoIOException e){
				errorCode = e.getErrorCode();
				e.printStackTrace();
			}
			catch(MeePoServerException e){
				errorCode = e.getErrorCode();
				e.printStackTrace();
			}
			catch(Exception e){
				errorCode = MeePoIOException.UNKNOWN_ERROR;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			if (errorCode == 0) {
				// The static list and the spinner change only on success, so a failed fetch leaves
				// MainApplication.sites null.
				MainApplication.sites = tempSites;
				setSitesSpinner();
			}
			else {
				// retry loading the site list after a delay
				Runnable r = new Runnable(){

					@Override
					public void run() {
						// Each retry builds a new task because an AsyncTask instance can be
						// executed only once.
						new LoadSitesTask().execute();
					}
					
				};
				if (mHandler != null) {
					mHandler.postDelayed(r, 5000);
				}
			}
		}
	}

}
