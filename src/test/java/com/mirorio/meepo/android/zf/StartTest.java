/*
 * Smoke tests of the launch path. The manifest's launcher activity must be the login screen,
 * showing its two fields and the Log in button. A login with a user registered on the server must
 * reach MainActivity, whose cloud tab lists the personal space and whose other two tabs set the
 * action bar subtitle to their own titles.
 */
package com.mirorio.meepo.android.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mirorio.meepo.android.zf.activities.GdUnicomLoginActivity;

import org.junit.Test;

/** The app starts from its manifest, logs in against the server replacement and shows its tabs. */
public class StartTest extends JobTest {

	@Test
	public void launcherShowsTheLoginScreen() {
		Activity a = device.launch();
		assertTrue(a instanceof GdUnicomLoginActivity);
		String screen = device.read();
		// device.read shows input fields as "[field id]" entries, so the check looks for both
		// field ids.
		assertTrue(screen, screen.contains("[field login_account]") && screen.contains("[field login_password]"));
		assertTrue(screen, screen.contains("Log in"));
	}

	@Test
	public void loginOpensMainActivityWithThePersonalSpaceAndItsTabs() throws Exception {
		String name = "s" + System.nanoTime();
		register(name, "Sam");

		device.launch();
		device.type("login_account", name);
		device.type("login_password", PASSWORD);
		device.tap(device.top().getString(R.string.login));
		assertTrue(device.top() instanceof MainActivity);
		String cloud = device.read();
		assertTrue(cloud, cloud.contains(device.top().getString(R.string.my_home)));

		String[] tabs = device.top().getResources().getStringArray(R.array.tab_titles);
		device.tap(tabs[1]);
		assertEquals(tabs[1], device.top().getActionBar().getSubtitle());
		device.tap(tabs[2]);
		assertEquals(tabs[2], device.top().getActionBar().getSubtitle());
	}
}
