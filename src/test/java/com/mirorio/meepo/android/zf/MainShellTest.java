/*
 * Drives MainActivity through its shell jobs against the server replacement. Each test registers a
 * user with a nanoTime-unique name, logs in through the launcher, then checks action bar
 * subtitles, options-menu titles, dialogs and the text device.read returns. leaveLocalData and
 * assertLoggedOut work as a pair: the first plants a cached file and a cache-version row before a
 * logout path runs, and the second checks that both are gone along with the session.
 * endTokenOnServer ends a token from outside the app, so tests can reach the app's reaction to a
 * token the server refuses.
 */
package com.mirorio.meepo.android.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;

import com.mirorio.meepo.android.zf.activities.ChooseFolderActivity;
import com.mirorio.meepo.android.zf.activities.GdUnicomLoginActivity;
import com.mirorio.meepo.android.zf.activities.SettingsActivity;
import com.mirorio.meepo.android.zf.dao.DaoMonitor;
import com.mirorio.meepo.android.zf.exception.MeePoServerException;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.net.AccountServiceClient;
import com.mirorio.meepo.android.zf.net.MetaServiceClient;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Main shell jobs M1-M6: no SD card, tabs and their menus, back, quit, settings, log out. */
public class MainShellTest extends JobTest {

	/**
	 * Resolves the ids against the top activity and keeps their order; the menu assertions compare
	 * whole lists, so an expected list in the wrong order fails.
	 */
	private List<String> titles(int... ids) {
		List<String> out = new ArrayList<>();
		for (int id : ids) out.add(device.top().getString(id));
		return out;
	}

	private String subtitle() {
		// String.valueOf turns a null subtitle into the text "null" instead of throwing, so a
		// missing subtitle fails an equality check rather than crashing the test.
		return String.valueOf(device.top().getActionBar().getSubtitle());
	}

	/** A file in the local cache and a row in the database, as browsing leaves them. */
	private File leaveLocalData() throws Exception {
		File cached = new File(MainApplication.filesPath, "Cloud/g/a.bin");
		// The 1000 zero bytes only have to exist on disk; assertLoggedOut later requires the file
		// to be gone.
		FileUtils.writeByteArrayToFile(cached, new byte[1000]);
		new DaoMonitor(device.top()).setCacheDataVersion("g", "/a.bin", 3);
		return cached;
	}

	/** What a logout leaves: no session, no cached file, an empty database, the login screen. */
	private void assertLoggedOut(File cached) {
		assertTrue(device.read(), device.top() instanceof GdUnicomLoginActivity);
		assertFalse(LocalLoginSession.getInstance().sessionValid());
		assertFalse(cached.exists());
		// The logout must leave the photo folder in place as a directory, unlike the cached cloud
		// file, which it removes.
		assertTrue(MainApplication.takePhotoPath.isDirectory());
		// -1 is the value the test expects once the row written by leaveLocalData has been cleared
		// from the database.
		assertEquals(-1, new DaoMonitor(device.top()).getCacheDataVersion("g", "/a.bin"));
	}

	private static void endTokenOnServer(String token) throws Exception {
		AccountServiceClient asc = new AccountServiceClient(MainApplication.api_host);
		asc.setToken(token);
		// A logout call made with the token ends it on the server; the settings test relies on a
		// second call with the same token throwing MeePoServerException.
		asc.logout();
	}

	@Test
	public void withoutExternalStorageMainActivityShowsNoSdCard() throws Exception {
		// Replaces the device JobTest made before anything is launched, so the @After close acts
		// on this one.
		device = new Device(false);
		String name = "m" + System.nanoTime();
		register(name, "Nora");
		logIn(name);
		assertTrue(device.top() instanceof MainActivity);
		String screen = device.read();
		assertTrue(screen, screen.contains(device.top().getString(R.string.no_sdCard_warning)));
		// A turn of the phone keeps it, and a return to the screen does not stack another.
		device.rotate();
		device.start("SettingsActivity");
		device.back();
		// ShadowDialog lists every dialog ever shown, including ones left behind by the rotation
		// and by the trip to settings. Only those still showing are counted, and exactly one
		// no-SD-card dialog may remain.
		Set<Dialog> showing = new HashSet<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) showing.add(d);
		assertEquals(1, showing.size());
	}

	@Test
	public void tabsChangeSubtitleAndMenu() throws Exception {
		String name = "m" + System.nanoTime();
		register(name, "Tim");
		logIn(name);
		String[] tabs = device.top().getResources().getStringArray(R.array.tab_titles);
		List<String> cloudMenu = titles(R.string.action_settings, R.string.upload_img, R.string.upload_video,
				R.string.upload_file, R.string.create_folder, R.string.quit);
		// At start the cloud tab is shown, and its subtitle is my_meepo rather than the tab's own
		// title.
		assertEquals(device.top().getString(R.string.my_meepo), subtitle());
		assertEquals(cloudMenu, device.menuTitles());

		// Each tab changes both the subtitle and the menu. Returning to tab 0 must restore the
		// first menu exactly.
		device.tap(tabs[1]);
		assertEquals(tabs[1], subtitle());
		assertEquals(titles(R.string.action_settings, R.string.upload_pause_all, R.string.upload_delete_history, R.string.quit),
				device.menuTitles());
		device.tap(tabs[2]);
		assertEquals(tabs[2], subtitle());
		assertEquals(titles(R.string.action_settings, R.string.quit), device.menuTitles());
		device.tap(tabs[0]);
		assertEquals(device.top().getString(R.string.my_meepo), subtitle());
		assertEquals(cloudMenu, device.menuTitles());
	}

	@Test
	public void backGoesUpAFolderThenAsksAndQuitClosesMainActivity() throws Exception {
		String name = "m" + System.nanoTime();
		register(name, "Bea");
		logIn(name);
		LocalLoginSession session = LocalLoginSession.getInstance();
		// The folder is created straight on the server with the session's token, so the app only
		// sees it when it lists the space.
		new MetaServiceClient(MainApplication.api_host, session.getCurrentToken()).createFolder(session.getCurrentUser().userId, "/Docs");
		String mySpace = device.top().getString(R.string.my_home);
		device.tap(mySpace);
		device.tap("Docs");
		assertEquals("Docs", subtitle());
		// Each back goes up one level: from Docs to the personal space, then to the cloud tab's
		// root with the my_meepo subtitle. The third back asks before quitting instead of closing.
		device.back();
		assertEquals(mySpace, subtitle());
		device.back();
		assertEquals(device.top().getString(R.string.my_meepo), subtitle());
		device.back();
		assertTrue(device.read().contains(device.top().getString(R.string.quit_warning)));
		device.tap("Cancel");
		// Cancel must close the prompt and leave MainActivity on top.
		assertNull(device.dialog());
		assertTrue(device.top() instanceof MainActivity);

		device.menu(device.top().getString(R.string.quit));
		assertTrue(device.read().contains(device.top().getString(R.string.quit_warning)));
		Activity main = device.top();
		device.tap("OK");
		// After OK the activity is finishing and the device reports no top activity.
		assertTrue(main.isFinishing());
		assertNull(device.top());
	}

	@Test
	public void logoutFromSettingsEndsTheTokenAndResetsFilesAndDatabase() throws Exception {
		String name = "m" + System.nanoTime();
		register(name, "Lou");
		logIn(name);
		device.menu(device.top().getString(R.string.action_settings));
		assertTrue(device.top() instanceof SettingsActivity);
		File cached = leaveLocalData();
		// The token is read before the logout because the logout clears the session that holds it.
		String token = LocalLoginSession.getInstance().getCurrentToken();

		device.tap(device.top().getString(R.string.action_logout));
		assertTrue(device.read().contains(device.top().getString(R.string.action_logout_warning)));
		device.tap("OK");
		assertLoggedOut(cached);
		try {
			// The token must be dead on the server. Reusing it must throw with the error code
			// 40100001; if the call returns normally, fail ends the test.
			endTokenOnServer(token);
			fail("the token still works");
		} catch (MeePoServerException e) {
			assertEquals(40100001, e.getErrorCode());
		}
	}

	@Test
	public void tokenEndedByTheServerLogsOut() throws Exception {
		String name = "m" + System.nanoTime();
		register(name, "Max");
		logIn(name);
		File cached = leaveLocalData();
		// The token is ended without the app knowing. Its next server call, the tap on my_home,
		// meets the refusal, and the app must log itself out.
		endTokenOnServer(LocalLoginSession.getInstance().getCurrentToken());
		device.tap(device.top().getString(R.string.my_home));
		assertLoggedOut(cached);
	}

	@Test
	public void forcedLogoutFromAnotherScreenReachesMainActivity() throws Exception {
		String name = "m" + System.nanoTime();
		register(name, "Ola");
		logIn(name);
		device.menu(device.top().getString(R.string.action_settings));
		File cached = leaveLocalData();
		endTokenOnServer(LocalLoginSession.getInstance().getCurrentToken());
		// The folder chooser meets the ended token and posts the logout that MainActivity carries out.
		device.tap("btn_change_take_photo");
		// The chooser meets the refused token and must not stay on top. The logout then shows the
		// login screen in its place.
		assertFalse(device.top() instanceof ChooseFolderActivity);
		assertLoggedOut(cached);
	}
}
