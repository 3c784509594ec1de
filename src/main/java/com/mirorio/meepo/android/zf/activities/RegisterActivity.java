/*
 * Runs the sign-up screen, which uses the same site picker and static site list as the login
 * screen. register checks that a site is chosen and that the password is 6 to 20 characters long
 * before RegisterTask runs. The task creates the account, fetches user info with the returned
 * token and saves the login session. On success a dialog is shown whose OK button opens the main
 * screen, and any error appears as a toast. A link on the form opens the user agreement URL.
 */
package com.mirorio.meepo.android.zf.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.mirorio.meepo.android.zf.MainActivity;
import com.mirorio.meepo.android.zf.MainApplication;
import com.mirorio.meepo.android.zf.R;
import com.mirorio.meepo.android.zf.accountservice.Device;
import com.mirorio.meepo.android.zf.accountservice.User;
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
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class RegisterActivity extends Activity {
	private EditText nameEditText;
	private EditText emailEditText;
	private EditText passwordEditText;
	private EditText displayNameEditText;
	/**
	 * Filled by the RegisterTask constructor on the UI thread and read by its background thread.
	 */
	private String registerName = "";
	private String registerEmail = "";
	private String registerPassword = "";
	private String registerDisplayName = "";
	
	protected Handler mHandler;
	
	Spinner mSiteSpinner;
	/**
	 * True only while the spinner shows a real site; register shows an error dialog instead of
	 * starting a task while it is false.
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
		// Slot 0 holds a prompt entry, so spinner position p maps to sites[p-1]; with 2 sites
		// there are 3 entries, and position 1 selects sites[0].
		MeePoSite[] spinnerSites = new MeePoSite[MainApplication.sites.length + 1];
		spinnerSites[0] = new MeePoSite(getString(R.string.select_register_site));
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
		setContentView(R.layout.activity_register);
		
		nameEditText = (EditText) findViewById(R.id.register_account);
		displayNameEditText = (EditText) findViewById(R.id.register_displayname);
		emailEditText = (EditText) findViewById(R.id.register_account_email);
		passwordEditText = (EditText) findViewById(R.id.register_password);
		mSiteSpinner = (Spinner)findViewById(R.id.register_sites_spinner);
		MainApplication.currentViewPath = "";
		MainApplication.currentViewGroupID = "";
		
		TextView tv = (TextView)findViewById(R.id.text_register_user_agreement);
		// ORing in the underline flag keeps the paint flags the text view already has.
		tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = getString(R.string.agreement_url);
				// Opens the agreement in whatever app handles viewing that URL.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}});
		
		mHandler = new Handler();
		
		// The site list is static, so it is fetched only if no earlier screen has loaded it.
		if (MainApplication.sites == null) {
			new LoadSitesTask().execute();
		}
		else {
			setSitesSpinner();
		}
	}
	
	/**
	 * Shows a success alert built from a local DialogFragment class; its OK button calls the outer
	 * startMainActivity.
	 */
	void registerSuccess() {
		class RegisterSuccessDialogFragment extends DialogFragment{
			public RegisterSuccessDialogFragment() {
				setDialogType(DialogFragment.DialogType.AlertDialog);
			}
			private DialogInterface.OnClickListener doPositiveClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
						DialogInterface dialog, int which) {
					
					// Leads to the main screen; startMainActivity also finishes this screen.
					startMainActivity();
				}
			};
			@Override
			public AlertDialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
				builder.setIcon(R.drawable.meepologo);
				builder.setTitle(R.string.register);
				builder.setMessage(R.string.register_ok);
				builder.setPositiveButton(android.R.string.ok, doPositiveClick);
				return builder.create();
			}
		}
		
		RegisterSuccessDialogFragment successDialog = new RegisterSuccessDialogFragment();
		successDialog.show(getSupportFragmentManager(), "RegisterSuccessDialog");
	}

	public void startMainActivity() {
		Intent activity = new Intent(this, MainActivity.class);
		startActivity(activity);
		finish();
	}
	
	/**
	 * errorCode 0 means success. Every catch, including a failed session save, sets it to a
	 * nonzero code together with a message.
	 */
	public class RegisterTask extends AsyncTask<Void, Void, String[]> {
		private ProgressDialog progressDialog;
		private Context context;
		int errorCode = 0;
		String errorMessage = "";
		/**
		 * Copies the form into the outer fields on the calling UI thread, before any background
		 * work starts.
		 */
		public RegisterTask(Context _context) {
			super();
			context = _context;
			registerName = nameEditText.getText().toString();
			registerEmail = emailEditText.getText().toString();
			registerPassword = passwordEditText.getText().toString();
			registerDisplayName = displayNameEditText.getText().toString();
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getText(R.string.registering));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected String[] doInBackground(
				Void... params) {
			//call api to register
			AccountServiceClient asc = new AccountServiceClient(MainApplication.api_host);
			// The password is not stored on the User; it is passed to register separately.
			User user = new User();
			user.userName = registerName;
			user.email = registerEmail;
			user.displayName = registerDisplayName;
			UserInfo userInfo = null;
			try {
				Device device = asc.register(user, registerPassword, "Android:"+Build.MODEL);
				if (device != null) {
					// The token from the new Device must be set on the client before user info can
					// be fetched with it.
					asc.setToken(device.token);
					userInfo = asc.getUserInfo(null, 0, -1);
				}
			} catch (MeePoServerException e) {
				errorCode = e.getErrorCode();
				errorMessage = e.getUserMessage();
				
			} catch (MeePoIOException e) {
				errorCode = e.getErrorCode();
				errorMessage = MeePoUtils.loadIOErrorString(e, getApplicationContext());
			}
			catch (Exception e) {
				errorCode = MeePoIOException.UNKNOWN_ERROR;
				errorMessage = getString(R.string.network_error);
			}
			
			// A failed session save sets errorCode too, so onPostExecute shows the error.
			if (userInfo != null) {
				try {
					LocalLoginSession.getInstance().saveLoginSession(userInfo);
				} catch (MeePoIOException e) {
					errorCode = e.getErrorCode();
					errorMessage = MeePoUtils.loadIOErrorString(e, context);
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			progressDialog.dismiss();
			
			// Success is judged only by errorCode still being 0, not by checking the session
			// store.
			if (errorCode ==0){
				registerSuccess();
			}
			else {
				if (errorMessage != null) {
					Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
				}
				// Logs both the code and the message, whether or not a toast was shown.
				Log.d("ERROR","ERROR at RegisterTask, Code="+errorCode +" Msg="+errorMessage);
			}
		}
	}

	public void register(View view) {
		// Checks run in order: first the site, then the password length in characters. A
		// 5-character password is rejected as too short and a 21-character one as too long, while
		// 6 and 20 characters pass; the task reads the fields again itself.
		String password = passwordEditText.getText().toString();
		if (!siteSelected) {
			DialogsErrorDialogFragment alertDialog = new DialogsErrorDialogFragment();
			alertDialog.setErrMsg(getString(R.string.select_register_site_message));
			alertDialog.show(getSupportFragmentManager(),getString(R.string.select_register_site_message));
		}
		else if (password.length() < 6) {
			DialogsErrorDialogFragment alertDialog = new DialogsErrorDialogFragment();
			alertDialog.setErrMsg(getString(R.string.password_too_short));
			alertDialog.show(getSupportFragmentManager(),getString(R.string.password_too_short));
		}
		else if (password.length() > 20) {
			DialogsErrorDialogFragment alertDialog = new DialogsErrorDialogFragment();
			alertDialog.setErrMsg(getString(R.string.password_too_long));
			alertDialog.show(getSupportFragmentManager(),getString(R.string.password_too_long));
		}
		else {
			new RegisterTask(this).execute();
		}
	}
	
	public void startLoginActivity(View view) {
		Intent slideactivity = new Intent(this, LoginActivity.class);
		startActivity(slideactivity);
		overridePendingTransition(R.anim.in_left_right, R.anim.in_left_right_2);
		
		// Finishing removes this screen, so Back from the login screen does not return here.
		finish();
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
	
	/**
	 * Same site fetch as on the login screen: any failure schedules another attempt after 5
	 * seconds, without limit while the screen lasts.
	 */
	public class LoadSitesTask extends AsyncTask<Void, Void, String[]> {
		int errorCode = 0;
		String errorMessage = null;
		MeePoSite[] tempSites = null;
		
		
		@Override
		protected String[] doInBackground(
				Void... arg0) {
			
			try {
				// The list comes from the same fixed endpoint the login screen uses.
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
						// Each retry uses a new task because an AsyncTask instance can be executed
						// only once.
						new LoadSitesTask().execute();
					}
					
				};
				// After onDestroy this field is null, so a failure that finishes after the screen
				// is gone schedules no further attempt.
				if (mHandler != null) {
					mHandler.postDelayed(r, 5000);
				}
			}
		}
	}
}
