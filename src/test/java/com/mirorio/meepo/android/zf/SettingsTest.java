/*
 * Checks SettingsActivity's jobs by reading its text views by id and the default shared
 * preferences the screen writes. Users are registered straight on the server. openSettings logs in
 * through the launcher and opens settings from the options menu. reopenSettings goes back to
 * MainActivity and opens settings again, so values that must persist are read by a new activity.
 * Some tests prepare server or disk state before settings opens, so that the screen reads it as it
 * starts.
 */
package com.mirorio.meepo.android.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.mirorio.meepo.android.zf.accountservice.UserInfo;
import com.mirorio.meepo.android.zf.activities.ChooseFolderActivity;
import com.mirorio.meepo.android.zf.activities.SettingsActivity;
import com.mirorio.meepo.android.zf.dao.DaoMonitor;
import com.mirorio.meepo.android.zf.net.DataServiceClient;
import com.mirorio.meepo.android.zf.net.MetaServiceClient;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Settings jobs S1-S6: name, version, quota, cache size and clearing, camera folder, threads. */
public class SettingsTest extends JobTest {

	private String text(String id) {
		// The explicit type argument binds the generic device.view to TextView, so getText is
		// reachable without a cast.
		return device.<TextView>view(id).getText().toString();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Logs in a fresh user as the app does and opens the settings from the menu. */
	private void openSettings(String name) {
		logIn(name);
		device.menu(device.top().getString(R.string.action_settings));
		assertTrue(device.top() instanceof SettingsActivity);
	}

	private void reopenSettings() {
		device.back();
		device.menu(device.top().getString(R.string.action_settings));
	}

	@Test
	public void showsNameVersionAndQuotaFromTheServer() throws Exception {
		String name = "e" + System.nanoTime();
		UserInfo info = register(name, "Sally").getUserInfo(null, 0, -1);
		// The token is taken from the user info's device record and reused for a data client on
		// the content host.
		String token = info.device.token;
		DataServiceClient dsc = new DataServiceClient(MainApplication.api_content_host, token);
		// A 300000-byte chunked upload starting at offset 0 gives the account a known usage. The
		// returned uploadId is what the commit needs to place the bytes at /a.bin.
		String upload = dsc.chunkedUpload(null, info.user.userId, 0, new byte[300000]).uploadId;
		dsc.commitChunkedUpload(info.user.userId, "/a.bin", upload, 0);

		openSettings(name);
		assertEquals("Sally", text("user_text"));
		assertEquals(device.top().getPackageManager().getPackageInfo(device.top().getPackageName(), 0).versionName, text("version_text"));
		// The expected text formats used and quota sizes the same way the screen must, so 300000
		// bytes and the server's quota both go through byteCountToDisplaySize.
		assertEquals(String.format(device.top().getString(R.string.quota_size), FileUtils.byteCountToDisplaySize(300000),
				FileUtils.byteCountToDisplaySize(info.usage.quota)), text("quota_text"));
		// The screen must also store the used size under QUOTA_SIZE; the default of 0 makes the
		// check fail if nothing was stored.
		assertEquals(300000, prefs().getLong("QUOTA_SIZE", 0));
	}

	@Test
	public void cacheSizeCountsTheCloudCopiesAndClearingEmptiesIt() throws Exception {
		String name = "e" + System.nanoTime();
		register(name, "Cid");
		logIn(name);
		File cloud = new File(MainApplication.filesPath, "Cloud");
		// Only the Cloud folder counts toward the cache: 300000 bytes there. The 5000-byte
		// thumbnail outside it must be neither counted nor deleted by clearing.
		FileUtils.writeByteArrayToFile(new File(cloud, "g/a.bin"), new byte[300000]);
		File thumbnail = new File(MainApplication.thumbnailRootPath, "g/a.png");
		FileUtils.writeByteArrayToFile(thumbnail, new byte[5000]);
		new DaoMonitor(device.top()).setCacheDataVersion("g", "/a.bin", 3);

		// Settings opens after the files exist, so the size it shows is computed with them
		// present.
		device.menu(device.top().getString(R.string.action_settings));
		assertEquals(FileUtils.byteCountToDisplaySize(300000), text("space_info_text"));
		device.tap(device.top().getString(R.string.setting_clear_local_cache));
		assertTrue(device.read().contains(device.top().getString(R.string.setting_clear_local_cache_warning)));
		device.tap("OK");
		assertEquals(FileUtils.byteCountToDisplaySize(0), text("space_info_text"));
		assertFalse(cloud.exists());
		assertEquals(-1, new DaoMonitor(device.top()).getCacheDataVersion("g", "/a.bin"));
		assertTrue(thumbnail.exists());
	}

	@Test
	public void cameraFolderIsChosenInThePersonalSpaceAndKept() throws Exception {
		String name = "e" + System.nanoTime();
		UserInfo info = register(name, "Cam").getUserInfo(null, 0, -1);
		new MetaServiceClient(MainApplication.api_host, info.device.token).createFolder(info.user.userId, "/Camera");

		openSettings(name);
		// With no folder chosen yet, the screen shows the text take_photo.
		assertEquals("take_photo", text("take_photo_text"));
		device.tap("btn_change_take_photo");
		assertTrue(device.top() instanceof ChooseFolderActivity);
		assertEquals(device.top().getString(R.string.my_home), device.top().getActionBar().getSubtitle());
		device.tap("Camera");
		device.tap("bn_select_ok");
		assertTrue(device.top() instanceof SettingsActivity);
		assertEquals("Camera", text("take_photo_text"));
		// The choice is stored as the cloud path "/Camera" but displayed as the folder name
		// "Camera".
		assertEquals("/Camera", prefs().getString("TAKE_PHOTO_FOLDER", null));
		reopenSettings();
		assertEquals("Camera", text("take_photo_text"));
	}

	@Test
	public void dialogsOutliveATurnOfThePhone() throws Exception {
		String name = "e" + System.nanoTime();
		register(name, "Rob");
		openSettings(name);
		// Each opener is tapped and the phone rotated; the dialog must exist on the new activity,
		// and back closes it before the next opener. The openers are given both as visible texts
		// and as a button id.
		for (String opener : new String[] {"Clear local cache", "btn_change_net_threads", "Log out"}) {
			device.tap(opener);
			device.rotate();
			assertTrue(opener, device.dialog() != null);
			device.back();
		}
		assertTrue(device.top() instanceof SettingsActivity);
	}

	@Test
	public void threadCountIsPickedFromOneToFiveAndKept() throws Exception {
		String name = "e" + System.nanoTime();
		register(name, "Tess");
		openSettings(name);
		// 3 is the starting value, the same default the preference read below falls back to.
		assertEquals("3", text("net_threads_text"));
		device.tap("btn_change_net_threads");
		// The picker itself is reached through the parent of its inner input view.
		NumberPicker picker = (NumberPicker) device.view("numberpicker_input").getParent();
		assertEquals(1, picker.getMinValue());
		assertEquals(5, picker.getMaxValue());
		device.typeInDialog("5");
		device.tap("OK");
		String screen = device.read();
		assertTrue(screen, screen.contains("[toast] " + device.top().getString(R.string.num_threads_changed)));
		assertEquals("5", text("net_threads_text"));
		// Because the fallback is 3, only a stored 5 passes this check.
		assertEquals(5, prefs().getInt("NUM_NET_THREADS", 3));
		reopenSettings();
		assertEquals("5", text("net_threads_text"));
	}
}
