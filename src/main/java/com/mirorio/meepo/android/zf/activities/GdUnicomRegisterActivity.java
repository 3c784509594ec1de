/*
 * Creates a new account, logs the new device in and stores its session, then leads to the main
 * screen. register checks the password length on the UI thread and either shows an error dialog or
 * starts RegisterTask. The task's constructor copies the four fields into the activity.
 * doInBackground registers with the account service, fetches the user info and saves the session,
 * and onPostExecute decides by errorCode alone. On success a dialog is shown whose OK button opens
 * MainActivity and closes this screen, and the user-agreement text opens a URL from resources.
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

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class GdUnicomRegisterActivity extends Activity {

	private String registerName = "";
	private String registerEmail = "";
	private String registerPassword = "";
	private String registerDisplayName = "";

	private EditText nameEditText;
	private EditText displayNameEditText;
	private EditText emailEditText;
	private EditText passwordEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_gdunicom);
		nameEditText = (EditText) this.findViewById(R.id.register_account);
		displayNameEditText = (EditText) this
				.findViewById(R.id.register_displayname);
		emailEditText = (EditText) this
				.findViewById(R.id.register_account_email);
		passwordEditText = (EditText) this.findViewById(R.id.register_password);
		// Clears the shared view path and group ID in MainApplication, as the login screen does.
		MainApplication.currentViewPath = "";
		MainApplication.currentViewGroupID = "";

		TextView tv = (TextView) this
				.findViewById(R.id.text_register_user_agreement);
		// OR-ing in the underline flag keeps the paint flags already set on the text.
		tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = GdUnicomRegisterActivity.this
						.getString(R.string.agreement_url);
				// ACTION_VIEW hands the agreement URL to whichever app handles it.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}

		});
	}

	public class RegisterTask extends
			AsyncTask<Void, Void, String[]> {

		private ProgressDialog progressDialog;
		private Context context;
		/**
		 * 0 means no error; each catch below overwrites it with a code.
		 */
		int errorCode = 0;
		/**
		 * Starts empty rather than null; the null check in onPostExecute matters only if a caught
		 * exception supplied a null message.
		 */
		String errorMessage = "";

		public RegisterTask(Context ctx) {
			this.context = ctx;
			// Read on the UI thread, since doInBackground must not touch views; the values go to
			// the outer fields that doInBackground reads.
			registerName = nameEditText.getText().toString();
			registerEmail = emailEditText.getText().toString();
			registerPassword = passwordEditText.getText().toString();
			registerDisplayName = displayNameEditText.getText().toString();
		}

		@Override
		protected void onPreExecute() {
			this.progressDialog = new ProgressDialog(context);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.setMessage(getText(R.string.registering));
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
		}

		@Override
		protected String[] doInBackground(Void... params) {
			AccountServiceClient asc = new AccountServiceClient(
					MainApplication.api_host);
			User user = new User();
			user.userName = registerName;
			user.email = registerEmail;
			user.displayName = registerDisplayName;
			UserInfo userInfo = null;

			try {
				String deviceName = Build.MODEL;
				deviceName = "Android:" + deviceName;
				// The returned device's token is set on the client before getUserInfo is called.
				Device device = asc.register(user, registerPassword, deviceName);
				if (device != null) {
					asc.setToken(device.token);
					userInfo = asc.getUserInfo(null,0,-1);
				}
			} catch (MeePoServerException e) {
				errorCode = e.getErrorCode();
				errorMessage = e.getUserMessage();
			} catch (MeePoIOException e) {
				errorCode = e.getErrorCode();
				errorMessage = MeePoUtils.loadIOErrorString(e,
						getApplicationContext());
			} catch (Exception e) {
				// Any other exception gets the unknown-error code and the network error text.
				errorCode = MeePoIOException.UNKNOWN_ERROR;
				errorMessage = getString(R.string.network_error);
			}

			if (userInfo != null) {
				try {
					// A failed save sets errorCode, so the user sees an error even though register
					// and getUserInfo succeeded.
					LocalLoginSession.getInstance().saveLoginSession(userInfo);
				} catch (MeePoIOException e) {
					errorCode = e.getErrorCode();
					errorMessage = MeePoUtils.loadIOErrorString(e, this.context);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			progressDialog.dismiss();

			// errorCode changes only when an exception is caught, including a failed session save.
			// A null device with no exception counts as success.
			if (errorCode == 0) {
				registerSuccess();

			}
			else {

				if (errorMessage != null)
					Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT)
							.show();
				Log.d("ERROR", "ERROR at RegisterTask, Code=" + errorCode
						+ " Msg=" + errorMessage);
			}
		}
	}

	class RegisterSuccessDialogFragment extends DialogFragment {
		/**
		 * The dialog type is set in the constructor so it applies before the fragment builds its
		 * dialog.
		 */
		public RegisterSuccessDialogFragment() {
			setDialogType(DialogType.AlertDialog);
		}

		/**
		 * The OK button is this dialog's one route to MainActivity.
		 */
		private DialogInterface.OnClickListener doPositiveClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startMainActivity();
			}
		};

		@Override
		public AlertDialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getSupportActivity());
			builder.setIcon(R.drawable.meepologo);
			builder.setTitle(R.string.register);
			builder.setMessage(R.string.register_ok);
			builder.setPositiveButton(android.R.string.ok, doPositiveClick);
			return builder.create();
		}
	}

	void registerSuccess() {
		RegisterSuccessDialogFragment successDialog = new RegisterSuccessDialogFragment();
		successDialog.show(getSupportFragmentManager(), "RegisterSuccessDialog");
	}

	public void startMainActivity() {
		Intent activity = new Intent(this, MainActivity.class);
		this.startActivity(activity);
		this.finish(); // close this activity
	}

	public void register(View view) {
		String password = passwordEditText.getText().toString();
		// Allowed lengths are 6 to 20 inclusive: 5 characters is too short, 6 and 20 pass, 21 is
		// too long. The check reads the field directly, before RegisterTask copies it.
		if (password.length() < 6) {

			DialogsErrorDialogFragment alertDialog = new DialogsErrorDialogFragment();
			alertDialog.setErrMsg(getString(R.string.password_too_short));
			// The message string also serves as the fragment tag.
			alertDialog.show(getSupportFragmentManager(),
					getString(R.string.password_too_short));
		}
		else if (password.length() > 20) {
			DialogsErrorDialogFragment alertDialog = new DialogsErrorDialogFragment();
			alertDialog.setErrMsg(getString(R.string.password_too_long));
			alertDialog.show(getSupportFragmentManager(),
					getString(R.string.password_too_long));
		}
		else {
			new RegisterTask(this).execute();
		}
	}

	public void startLoginActivity(View view) {
		Intent slideactivity = new Intent(this, GdUnicomLoginActivity.class);
		this.startActivity(slideactivity);
		this.overridePendingTransition(R.anim.in_left_right,
				R.anim.in_left_right_2);
		// Finishing this screen means Back does not return to the registration form.
		this.finish(); // close this activity
	}
}
