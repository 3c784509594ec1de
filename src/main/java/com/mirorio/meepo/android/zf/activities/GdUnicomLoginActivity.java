/*
 * Signs the user in against the account service and opens the main screen on success. onCreate
 * skips the form when LocalLoginSession already holds a valid session; otherwise onResume fills in
 * the last saved account name. A tap on the login button runs LoginTask. It reads the fields and
 * saves the name on the UI thread, then logs in and stores the session in the background. Its
 * onPostExecute checks the stored session, not the task's result, to choose between opening
 * MainActivity and showing an error.
 */
package com.mirorio.meepo.android.zf.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.mirorio.meepo.android.zf.MainActivity;
import com.mirorio.meepo.android.zf.MainApplication;
import com.mirorio.meepo.android.zf.R;
import com.mirorio.meepo.android.zf.accountservice.Device;
import com.mirorio.meepo.android.zf.accountservice.UserInfo;
import com.mirorio.meepo.android.zf.exception.MeePoIOException;
import com.mirorio.meepo.android.zf.exception.MeePoServerException;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.net.AccountServiceClient;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;

public class GdUnicomLoginActivity extends Activity {

	private String loginName = "";
	private String password = "";
	private SharedPreferences prefs;
	private EditText loginNameEdit;
	private EditText passwordEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_gdunicom);
		// A stored valid session goes straight to the main screen, which also finishes this one.
		if (LocalLoginSession.getInstance().sessionValid()) {
			this.startMainActivity();
		}
		else {
			loginNameEdit = (EditText) this
					.findViewById(R.id.login_account);
			passwordEdit = (EditText) this
					.findViewById(R.id.login_password);
			MainApplication.currentViewPath = "";
			MainApplication.currentViewGroupID = "";
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// prefs is first set here; LoginTask's constructor writes to it, so a task can only be
		// built after onResume has run.
		prefs = this.getDefaultSharedPreferences();
		loginName = prefs.getString("ACCOUNT_NAME", "");
		if (!loginName.equals("")) {
			loginNameEdit.setText(loginName);
			int pos = loginNameEdit.getText().length();
			// Puts the cursor after the restored name, e.g. at 5 for a five-character name.
			loginNameEdit.setSelection(pos);
		}
	}

	public class LoginTask extends AsyncTask<Void, Void, String[]> {

		private ProgressDialog progressDialog;
		private Context context;
		private String apiHost;
		String errorMessage = null;

		public LoginTask(Context ctx, String host) {
			this.context = ctx;
			this.apiHost = host;
			// The constructor runs on the UI thread, so the fields are read here rather than in
			// doInBackground; the name is saved even if the login later fails.
			loginName = loginNameEdit.getText().toString();
			password = passwordEdit.getText().toString();
			prefs.edit().putString("ACCOUNT_NAME", loginName).commit();
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getText(R.string.logining));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String[] doInBackground(Void... params) {
			UserInfo userInfo = null;
			try {
				AccountServiceClient asc = new AccountServiceClient(apiHost);

				String deviceName = Build.MODEL;
				// The device is sent under its model name, e.g. model X yields "Android:X".
				deviceName = "Android:" + deviceName;
				Device device = asc.login(loginName, password, deviceName);
				// A null device throws nothing and leaves userInfo null, so no session is saved
				// and, with errorMessage still null, onPostExecute shows nothing.
				if (device != null) {
					asc.setToken(device.token);
					userInfo = asc.getUserInfo(null,0,-1);
				}
			} catch (MeePoServerException e) {
				errorMessage = e.getUserMessage();
			} catch (MeePoIOException e) {
				errorMessage = MeePoUtils.loadIOErrorString(e, context);
			} catch (Exception e) {
				errorMessage = getString(R.string.network_error);
			}

			if (userInfo != null) {
				try {
					LocalLoginSession.getInstance().saveLoginSession(userInfo);
				} catch (MeePoIOException e) {
					errorMessage = MeePoUtils.loadIOErrorString(e, context);
				}
			}
			// The result is unused; onPostExecute reads errorMessage and the stored session
			// instead.
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			progressDialog.dismiss();
			// Success is judged by the stored session, not by userInfo.
			if (LocalLoginSession.getInstance().sessionValid()) {
				Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.login_ok), Toast.LENGTH_SHORT).show();
				startMainActivity();
			}
			else if (errorMessage != null) {
				Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void login(View view) {
		new LoginTask(this, MainApplication.api_host).execute();
	}

	public void startMainActivity() {
		Intent activity = new Intent(this, MainActivity.class);
		this.startActivity(activity);
		this.finish(); // close this activity
	}

	public void startRegisterActivity(View view) {
		Intent slideactivity = new Intent(this,
				GdUnicomRegisterActivity.class);
		this.startActivity(slideactivity);
		// Slides the register screen in; finishing this one means Back does not return to it.
		this.overridePendingTransition(R.anim.in_right_left,
				R.anim.in_right_left_2);
		this.finish(); // close this activity
	}

}
