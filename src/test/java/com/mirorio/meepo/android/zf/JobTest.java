/*
 * Shared base for Robolectric job tests. A class-level hook starts the server replacement once,
 * and each test gets its own Device. After each test the device is closed and the stored login
 * session is removed, so the next test starts signed out. register creates an account and returns
 * a client holding its token. signIn turns that client's user info into the stored session. logIn
 * instead types the shared PASSWORD into the launcher's login screen.
 */
package com.mirorio.meepo.android.zf;

import com.mirorio.meepo.android.zf.accountservice.User;
import com.mirorio.meepo.android.zf.accountservice.UserInfo;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.net.AccountServiceClient;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the job tests share: the server replacement, a device closed after each test, fresh users and their sessions. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
	static final String PASSWORD = "secret12";
	Device device = new Device();

	@BeforeClass
	public static void server() {
		Device.startServer();
	}

	@After
	public void close() {
		device.close();
		LocalLoginSession.getInstance().removeCurrentSession();
	}

	/** Registers a user on the server (not through the app) with the app's own client, which keeps its token. */
	static AccountServiceClient register(String name, String displayName) throws Exception {
		User user = new User();
		user.userName = name;
		user.displayName = displayName;
		user.email = "u@example.org";
		AccountServiceClient asc = new AccountServiceClient(MainApplication.api_host);
		// The token from the register response is set on the client so that later calls on it,
		// such as getUserInfo in signIn, are made as that user.
		asc.setToken(asc.register(user, PASSWORD, "test").token);
		return asc;
	}

	/**
	 * Stores the user's session the way the login screen does, and starts the cloud tab where a
	 * new process starts it (earlier tests of the class left a folder open).
	 */
	static UserInfo signIn(AccountServiceClient asc) throws Exception {
		UserInfo info = asc.getUserInfo(null, 0, -1);
		LocalLoginSession.getInstance().saveLoginSession(info);
		MainApplication.currentViewPath = "";
		MainApplication.currentViewGroupID = "";
		return info;
	}

	/** A fresh user, signed in. */
	static UserInfo signIn() throws Exception {
		// System.nanoTime makes each user name distinct, since every test of the run shares the
		// one server started in the class hook.
		return signIn(register("u" + System.nanoTime(), "U"));
	}

	/** Logs in from the launcher as a user would; MainActivity is then on top. */
	void logIn(String name) {
		device.launch();
		device.type("login_account", name);
		device.type("login_password", PASSWORD);
		device.tap("Log in");
	}
}
