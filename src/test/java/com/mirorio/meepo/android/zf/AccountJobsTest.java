/*
 * Drives the login and register screens on a simulated device against a test server, then checks
 * the screens, toasts and stored login session that result. Each test builds a new user name from
 * System.nanoTime(), so runs never collide with a name the server already holds. register, logIn,
 * device and PASSWORD come from JobTest.
 */
package com.mirorio.meepo.android.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.mirorio.meepo.android.zf.activities.GdUnicomLoginActivity;
import com.mirorio.meepo.android.zf.activities.GdUnicomRegisterActivity;
import com.mirorio.meepo.android.zf.exception.MeePoServerException;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.net.AccountServiceClient;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;

/** Entry jobs A1, A2, A6-A9: log in, register, stay logged in, switch screens, read the agreement. */
public class AccountJobsTest extends JobTest {

	/**
	 * Reads the text currently shown in the TextView with the given ID on the top screen.
	 */
	private static String text(Device device, String id) {
		return device.<android.widget.TextView>view(id).getText().toString();
	}

	@Test
	public void logInGivesLoginOkAndMainActivity() throws Exception {
		String name = "a" + System.nanoTime();
		register(name, "Ann");
		logIn(name);
		String screen = device.read();
		assertTrue(screen, device.top() instanceof MainActivity);
		assertTrue(screen, screen.contains("[toast] " + device.top().getString(R.string.login_ok)));
		assertEquals(name, LocalLoginSession.getInstance().getCurrentUser().userName);
	}

	@Test
	public void wrongPasswordShowsTheServerMessageKeepsNoSessionAndTheNameIsFilledInLater() throws Exception {
		String name = "a" + System.nanoTime();
		register(name, "Bob");
		device.launch();
		device.type("login_account", name);
		device.type("login_password", "wrong-password");
		device.tap("Log in");
		String screen = device.read();
		assertTrue(screen, device.top() instanceof GdUnicomLoginActivity);
		assertTrue(screen, screen.contains("[toast] Wrong user name or password."));
		// A failed login must leave neither an in-memory session nor a loginSession file under
		// filesPath.
		assertFalse(LocalLoginSession.getInstance().sessionValid());
		assertFalse(new File(MainApplication.filesPath, "loginSession").exists());

		// A8 both ways, and A7: the login screen opened again shows the last name.
		device.tap("Create an account");
		assertTrue(device.top() instanceof GdUnicomRegisterActivity);
		device.tap("Back to log in");
		assertTrue(device.top() instanceof GdUnicomLoginActivity);
		assertEquals(name, text(device, "login_account"));
	}

	@Test
	public void registerShowsRegisterOkThenMainActivity() {
		String name = "r" + System.nanoTime();
		device.launch();
		device.tap("Create an account");
		device.type("register_account", name);
		device.type("register_displayname", "Rité");
		device.type("register_account_email", "r@example.org");
		device.type("register_password", PASSWORD);
		device.tap("Register");
		String screen = device.read();
		assertTrue(screen, screen.contains(device.top().getString(R.string.register_ok)));
		device.tap("OK");
		assertTrue(device.top() instanceof MainActivity);
		assertEquals("Rité", LocalLoginSession.getInstance().getCurrentUser().displayName);
	}

	@Test
	public void registerSuccessDialogsOutliveATurnOfThePhone() {
		// Both register screens are checked. RegisterActivity first needs the local test server
		// chosen in its site spinner, or the registration would go elsewhere.
		for (String screen : new String[] {"GdUnicomRegisterActivity", "RegisterActivity"}) {
			device.start(screen);
			if (screen.equals("RegisterActivity")) device.pick("register_sites_spinner", "Local test server");
			device.type("register_account", "t" + System.nanoTime());
			device.type("register_password", PASSWORD);
			device.tap("Register");
			// The turn comes after Register and before the success dialog's OK, so the dialog has
			// to survive the recreated activity for OK to reach MainActivity.
			device.rotate();
			device.tap("OK");
			assertTrue(device.top() instanceof MainActivity);
		}
	}

	@Test
	public void passwordBoundsAndTakenName() throws Exception {
		String name = "p" + System.nanoTime();
		device.launch();
		device.tap("Create an account");
		device.type("register_account", name);
		device.type("register_displayname", "Pat");
		device.type("register_account_email", "p@example.org");
		// Five characters is one below the accepted range and 21 is one above. Later, 20 and 6 are
		// both accepted, which pins the bounds at 6 to 20.
		device.type("register_password", "12345");
		device.tap("Register");
		assertTrue(device.read().contains(device.top().getString(R.string.password_too_short)));
		device.tap("OK");
		device.type("register_password", "123456789012345678901");
		device.tap("Register");
		assertTrue(device.read().contains(device.top().getString(R.string.password_too_long)));
		device.tap("OK");
		// Neither was sent: the name is still free.
		try {
			new AccountServiceClient(MainApplication.api_host).login(name, "12345", "test");
			fail("the account exists");
		} catch (MeePoServerException e) {
			// The test reads the code 40100002 as the server's answer for a name that has no
			// account.
			assertEquals(40100002, e.getErrorCode());
		}

		device.type("register_password", "12345678901234567890");
		device.tap("Register");
		assertTrue(device.read().contains(device.top().getString(R.string.register_ok)));
		// After back, the register screen is still on top with the same name typed, so the next
		// Register sends a name the server now holds.
		device.back();
		// Six characters pass the check; the server refuses the name that is now taken.
		device.type("register_password", "123456");
		device.tap("Register");
		String screen = device.read();
		assertTrue(screen, device.top() instanceof GdUnicomRegisterActivity);
		assertTrue(screen, screen.contains("[toast] This user name is already taken."));
	}

	@Test
	public void storedSessionOpensMainActivityAlsoAfterTheProcessRestarts() throws Exception {
		String name = "a" + System.nanoTime();
		register(name, "Sue");
		logIn(name);
		// Closing and relaunching in the same process checks the path where the in-memory session
		// object still exists.
		device.close();
		device.launch();
		assertTrue(device.top() instanceof MainActivity);
		device.close();

		// A new process: a fresh LocalLoginSession reads what the app stored.
		Field instance = LocalLoginSession.class.getDeclaredField("instance");
		// The field is static, so set takes null as its target. Clearing it means the next launch
		// cannot reuse the cached LocalLoginSession object.
		instance.setAccessible(true);
		instance.set(null, null);
		device.launch();
		assertTrue(device.top() instanceof MainActivity);
	}

	@Test
	public void userAgreementOpensAgreementUrl() {
		device.launch();
		device.tap("Create an account");
		device.tap("text_register_user_agreement");
		// Intents meant for other apps are collected in device.external. The last one is the
		// intent the agreement link sent.
		Intent view = device.external.get(device.external.size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(device.top().getString(R.string.agreement_url), view.getDataString());
	}
}
