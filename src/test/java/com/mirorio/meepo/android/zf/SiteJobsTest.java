/*
 * Tests the site choice on LoginActivity and RegisterActivity, where a spinner lists the sites
 * from the server after a prompt entry. Picking a site sets MainApplication's two API hosts and
 * writes the currentSite file under sitePath; picking the prompt removes the file. Both screens
 * refuse to go on without a site, and register also checks the password length. The restart test
 * clears the statics holding the site, reruns the application's onCreate, and expects the saved
 * file to bring the site and hosts back and the stored session to skip the login screen.
 */
package com.mirorio.meepo.android.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.net.AccountServiceClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Site-choice entry jobs A3-A5 on LoginActivity and RegisterActivity, started by name. */
public class SiteJobsTest extends JobTest {
	static final String SITE = "Local test server"; // full_name in stubs/server/sites.json

	private static String s(int id) {
		// Reads strings through the application, so it works even when no activity is on top.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static File saved() {
		return new File(MainApplication.sitePath, "currentSite");
	}

	@Test
	public void spinnerFillsFromTheServerAChoiceSetsAndSavesTheHostsThePromptForgetsThem() {
		// With the cached site list cleared, the spinner's entries must come from the server: the
		// prompt at position 0 and the one test site at position 1.
		MainApplication.sites = null;
		device.start("LoginActivity");
		Spinner spinner = device.view("login_sites_spinner");
		assertEquals(2, spinner.getCount());
		assertEquals(s(R.string.select_login_site), spinner.getItemAtPosition(0).toString());
		assertEquals(SITE, spinner.getItemAtPosition(1).toString());

		// Both hosts are first set to another value, so the asserts prove that the pick wrote
		// them.
		MainApplication.api_host = MainApplication.api_content_host = "https://elsewhere";
		device.pick("login_sites_spinner", SITE);
		assertEquals("https://localhost", MainApplication.api_host);
		assertEquals("https://localhost", MainApplication.api_content_host);
		assertTrue(saved().exists());

		device.pick("login_sites_spinner", s(R.string.select_login_site));
		assertFalse(saved().exists());
	}

	@Test
	public void logInNeedsASiteAndTheSiteIsStillUsedAfterARestart() throws Exception {
		String name = "s" + System.nanoTime();
		register(name, null);
		device.start("LoginActivity");
		device.type("login_account", name);
		device.type("login_password", PASSWORD);
		device.tap(s(R.string.login));
		// Without a pick, the login tap shows this message instead of logging in; back closes the
		// message.
		assertTrue(device.read().contains(s(R.string.select_login_site_message)));
		device.back();

		device.pick("login_sites_spinner", SITE);
		device.tap(s(R.string.login));
		String screen = device.read();
		assertTrue(screen, device.top() instanceof MainActivity);
		assertTrue(screen, screen.contains("[toast] " + s(R.string.login_ok)));

		// A restart: the process's statics are gone, the app is created again, the session opens.
		device.close();
		// Nulled as a new process would have them, so only onCreate reading the saved site can
		// restore the site and hosts checked below.
		MainApplication.site = null;
		MainApplication.api_host = MainApplication.api_content_host = null;
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals("local", MainApplication.site.siteId);
		assertEquals("https://localhost", MainApplication.api_host);
		assertEquals("https://localhost", MainApplication.api_content_host);
		device.start("LoginActivity");
		// LoginActivity hands over to MainActivity at once because the session saved by the
		// earlier login is still valid.
		assertTrue(device.top() instanceof MainActivity);
	}

	@Test
	public void registerNeedsASiteAndAPasswordOf6To20Characters() throws Exception {
		String name = "r" + System.nanoTime();
		device.start("RegisterActivity");
		device.type("register_account", name);
		device.type("register_displayname", "Rae");
		device.type("register_account_email", "r@example.org");
		device.type("register_password", PASSWORD);
		device.tap(s(R.string.register));
		assertTrue(device.read().contains(s(R.string.select_register_site_message)));
		device.back();

		device.pick("register_sites_spinner", SITE);
		// 5 characters is one below the lower bound. The 21-character password below is one above
		// the upper bound of 20.
		device.type("register_password", "12345");
		device.tap(s(R.string.register));
		assertTrue(device.read().contains(s(R.string.password_too_short)));
		device.back();
		device.type("register_password", "123456789012345678901");
		device.tap(s(R.string.register));
		assertTrue(device.read().contains(s(R.string.password_too_long)));
		device.back();

		device.type("register_password", PASSWORD);
		device.tap(s(R.string.register));
		assertTrue(device.read().contains(s(R.string.register_ok)));
		device.tap(s(android.R.string.ok));
		assertTrue(device.top() instanceof MainActivity);
		assertEquals(name, LocalLoginSession.getInstance().getCurrentUser().userName);
		// This login completing without an exception shows the account exists on the server with
		// this password.
		new AccountServiceClient(MainApplication.api_host).login(name, PASSWORD, "test");
	}
}
