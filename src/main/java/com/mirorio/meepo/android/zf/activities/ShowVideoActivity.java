/*
 * Plays one video, either a file on disk or a stream from a group-content URL built from the
 * current group id, the video path and the session token. The window starts full screen with the
 * action bar hidden. Each touch on the overlay view switches between full screen and windowed
 * mode, and the end of playback returns to windowed mode. Playback is suspended in onPause and
 * resumed in onResume.
 */
package com.mirorio.meepo.android.zf.activities;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.mirorio.meepo.android.zf.MainApplication;
import com.mirorio.meepo.android.zf.R;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.net.MeePoSession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.holoeverywhere.app.Activity;

/**
 * 使用示例说明： 必需传入，“CUR_VIDEO_PATH”：视频全路径（例如/meepo/video/1.mp4，注意meepo根目录）； 可选传入：
 * “LOCAL_FILE”：true表示播放磁盘上的文件,默认为false，按请求服务器上的文件对待。 “FILE_LENGTH”：文件大小,服务器上的文件大小。
 */
public class ShowVideoActivity extends Activity implements MediaPlayer.OnCompletionListener {

	private VideoView mVideoView;

	/**
	 * The overlay view whose touches switch between full screen and windowed mode.
	 */
	private View fullView;

	// Remote file url
	String remoteFilePath = "http://127.0.0.1:9999/v.mp4";

	/**
	 * Tracks the current window mode. It starts true to match the full-screen flags set in
	 * onCreate, and the touch handler and onCompletion keep it in step.
	 */
	boolean fullScreen = true;

	/**
	 * Builds "/groups/<groupId>/roots/meepo/files/<encoded path>" and passes it, with the content
	 * host and token, to MeePoSession.buildURL. URLEncoder turns "/meepo/video/1.mp4" into
	 * "%2Fmeepo%2Fvideo%2F1.mp4", so the whole path becomes a single segment.
	 */
	String getRemoteFilePath(String groupId, String filePath, String token) {
		String remotePath = null;
		// Name and value pairs: version 0, offset 0, size -1.
		final String urlParams[] = { "version", "0", "offset", "0", "size",
				"-1" };
		try {
			remotePath = "/groups/" + groupId + "/roots/"
					+ "meepo" + "/files/"
					+ URLEncoder.encode(filePath, "UTF-8");
		} catch (UnsupportedEncodingException e1) {

			e1.printStackTrace();
		}
		return MeePoSession
				.buildURL(MainApplication.api_content_host, remotePath,
						0, urlParams, token, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getSupportActionBar().hide();
		final int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		// The force-not-fullscreen flag is cleared before full screen is set, so the two flags do
		// not conflict.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFlags(flag, flag);
		setContentView(R.layout.activity_show_video);

		fullView = findViewById(R.id.fullviewswitch);
		fullView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (fullScreen) {
					fullScreen = false;
					ShowVideoActivity.this.getSupportActionBar().show();
					getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				} else {
					fullScreen = true;
					ShowVideoActivity.this.getSupportActionBar().hide();
					getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}

				// Returning false leaves the touch unconsumed, so it can still reach other
				// handlers.
				return false;
			}
		});

		String curVideoPath = getIntent().getStringExtra("CUR_VIDEO_PATH");
		getIntent().getLongExtra("FILE_LENGTH", -1L);
		boolean locfile = getIntent().getBooleanExtra("LOCAL_FILE", false);
		String groupID = MainApplication.currentViewGroupID;
		String currentToken = LocalLoginSession.getInstance().getCurrentToken();
		String fileroot = "meepo";
		// Closes the screen if the path, group or token is missing, before any playback view is
		// touched.
		if (curVideoPath == null || groupID == null || currentToken == null
				|| fileroot == null) {
			finish();
			return;
		} 
		// The remote URL is built even for local files, but only the remote branch below uses it.
		remoteFilePath = getRemoteFilePath(groupID, curVideoPath, currentToken);		

		mVideoView = (VideoView) findViewById(R.id.surface_view);
		// LOCAL_FILE picks a direct file path. Otherwise the video streams from the built URL.
		if (locfile) {
			mVideoView.setVideoPath(curVideoPath);
		} else {
			mVideoView.setVideoURI(Uri.parse(remoteFilePath));
		}

		mVideoView.setMediaController(new MediaController(this));
		mVideoView.setOnCompletionListener(this);
		mVideoView.requestFocus();
		mVideoView.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with resume() in onResume, so leaving and returning to the screen restarts the
		// same video.
		mVideoView.suspend();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mVideoView.resume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Leaves full screen and sets the flag to false, so the next touch on the overlay goes
		// back to full screen.
		fullScreen = false;
		ShowVideoActivity.this.getSupportActionBar().show();
		// remove fullscreen flag
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}
}
