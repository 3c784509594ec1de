/*
 * Plays one audio file in a VideoView with a MediaController, either from a local path or streamed
 * from the content host. The path comes from the CUR_MUSIC_PATH intent extra. A remote URL is
 * built from the current group ID and the login token. The screen closes at once if the path,
 * group ID or token is missing. Playback starts as soon as the player is prepared, and the view is
 * suspended on pause.
 */
package com.mirorio.meepo.android.zf.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.mirorio.meepo.android.zf.MainApplication;
import com.mirorio.meepo.android.zf.R;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.net.MeePoSession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PlayMusicActivity extends Activity {
	private VideoView mAudioView;
	String remoteFilePath = "http://127.0.0.1:9999/v.mp4";
	
	/**
	 * The file path is URL-encoded as a single segment, so "a b/c.mp3" becomes "a+b%2Fc.mp3". The
	 * query parameters are passed as name/value pairs to MeePoSession.buildURL along with the
	 * token.
	 */
	String getRemoteFilePath(String groupID, String filePath, String token) {
		String[] query_params = new String[]{"version","0","offset","0","size","-1"};
		String remotePath = null;
		try {
			remotePath = "/groups/" + groupID + "/roots/meepo/files/" + URLEncoder.encode(filePath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return MeePoSession.buildURL(MainApplication.api_content_host,
				remotePath, 0, query_params, token, null);
	}
	
	MediaController mc = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_music);
		
		String path = getIntent().getStringExtra("CUR_MUSIC_PATH");
		getIntent().getLongExtra("FILE_LENGTH", -1L);
		boolean localFile = getIntent().getBooleanExtra("LOCAL_FILE", false);
	
		String groupID = MainApplication.currentViewGroupID;
		String token = LocalLoginSession.getInstance().getCurrentToken();
		String root = "meepo";
		if (path == null || groupID == null || token == null || root == null) {
			finish();
			return;
		}
		
		// The URL is built even for a local file, but only remote playback uses it.
		remoteFilePath = getRemoteFilePath(groupID, path, token);
		
		mAudioView = (VideoView)findViewById(R.id.play_music_view);
		if(localFile) {
			mAudioView.setVideoPath(path);
		}
		else {
			mAudioView.setVideoURI(Uri.parse(remoteFilePath));
		}
		
		mc = new MediaController(this);
		mc.findFocus();
        mc.setEnabled(true);
        mc.setAnchorView(mAudioView);
        mc.requestFocus();
		mAudioView.setMediaController(mc);
	
		mAudioView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer m) {
				// Starts playback as soon as it is ready; show(0) keeps the controller visible
				// with no timeout.
				m.start();
				if (mc != null) {
					mc.show(0);
					mc.refreshDrawableState();
				}
			}});
		mAudioView.requestFocus();
	}
	
	@Override	
	protected void onStart() {
		super.onStart();
	}
	@Override	
    protected void onPause()	
    {		
        super.onPause();

        // Suspending releases the player while the screen is not in front.
        mAudioView.suspend();
    }
	@Override
	protected void onResume() {
		super.onResume();
		// Reopens the player that onPause suspended.
		mAudioView.resume();
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	@Override	
	public void onConfigurationChanged(Configuration newConfig) {	
	    super.onConfigurationChanged(newConfig);	
	} 
}
