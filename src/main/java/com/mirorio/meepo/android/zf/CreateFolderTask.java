/*
 * Creates one folder on the cloud service off the main thread while a spinner that can't be
 * cancelled covers the screen. The background step checks the group and the login token, then
 * calls the meta service, and records any failure in errorCode and errorMessage. The UI step shows
 * that message as a toast, then either posts a logout event for an invalid token or asks the cloud
 * file list to refresh. The error fields are written on the worker thread and read afterwards in
 * onPostExecute.
 */
package com.mirorio.meepo.android.zf;

import android.content.Context;
import android.os.AsyncTask;

import com.mirorio.meepo.android.zf.accountservice.Group;
import com.mirorio.meepo.android.zf.events.ListRefreshEvent;
import com.mirorio.meepo.android.zf.events.LogoutEvent;
import com.mirorio.meepo.android.zf.exception.MeePoIOException;
import com.mirorio.meepo.android.zf.exception.MeePoServerException;
import com.mirorio.meepo.android.zf.fragments.CloudFileFragment;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.net.ErrorResponse;
import com.mirorio.meepo.android.zf.net.MetaServiceClient;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;

class CreateFolderTask extends AsyncTask<Void, Void, String[]> {
	private ProgressDialog progressDialog;
	private Context context;
	final MainActivity mainActivity;
	String path;
	String currentGroupId;
	/**
	 * Zero means no error, and it stays zero after a successful createFolder.
	 */
	int errorCode = 0;
	String errorMessage = null;

	public CreateFolderTask(MainActivity activity, Context _context, String _path, String _currentGroupId) {
		super();
		mainActivity = activity;
		context = _context;
		path = _path;
		currentGroupId = _currentGroupId;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(mainActivity.getText(R.string.operating));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected String[] doInBackground(Void... params) {
		
		// The group is checked first, then the token; the first check that fails sets the error
		// and skips the network call.
		Group group = LocalLoginSession.getInstance().getGroupById(currentGroupId);

		if (group == null) {
			errorCode = ErrorResponse.ERROR_GROUP_NOT_EXISTS;
			errorMessage = context.getString(R.string.no_such_group);
		} else {
			
			String token = LocalLoginSession.getInstance().getCurrentToken();	
			if (token == null) {
				errorCode = ErrorResponse.ERROR_INVALID_TOKEN;
				errorMessage = context.getString(R.string.invalid_token);
			} else {
				
				MetaServiceClient msc = new MetaServiceClient(MainApplication.api_host, token);
				try {
					msc.createFolder(currentGroupId, path);
				} catch (MeePoIOException e) {						
					errorMessage = MeePoUtils.loadIOErrorString(e, context);
					errorCode = e.getErrorCode();
				} catch (MeePoServerException e) {
					errorMessage = e.getUserMessage();
					errorCode = e.getErrorCode();
				} catch(Exception e) {
					errorCode = MeePoIOException.UNKNOWN_ERROR;
					errorMessage = mainActivity.getString(R.string.network_error);
				}
			}
		}
		// The result is unused; the outcome reaches onPostExecute through the error fields.
		return null;
	}

	@Override
	protected void onPostExecute(String[] result) {
		progressDialog.dismiss();

		if (errorMessage != null) {
			Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();    
		}

		// Only an invalid token leads to logout. Every other outcome, success or failure, posts a
		// refresh, so the list also reloads after an error.
		if (errorCode == ErrorResponse.ERROR_INVALID_TOKEN) {
			MainActivity.mBus.post(new LogoutEvent());
		} else {
			// Post refresh
			CloudFileFragment.mBus.post(new ListRefreshEvent());
		}

	}
}
