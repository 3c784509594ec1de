/*
 * Checks how the cloud list reacts when the server's state changes behind it, and in what order
 * the list shows entries. Each test signs in and changes things on the server directly, with its
 * own client or CloudJobsTest's helpers. It then pulls or taps, and reads the screen and the
 * action bar subtitle.
 */
package com.mirorio.meepo.android.zf;

import static com.mirorio.meepo.android.zf.CloudJobsTest.mkdir;
import static com.mirorio.meepo.android.zf.CloudJobsTest.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirorio.meepo.android.zf.accountservice.Group;
import com.mirorio.meepo.android.zf.activities.GdUnicomLoginActivity;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.net.AccountServiceClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the cloud tab's jobs rest on: the server's error codes, and the order of the list. */
public class CloudRulesTest extends JobTest {

	String s(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	String subtitle() {
		return String.valueOf(device.top().getActionBar().getSubtitle());
	}

	@Test
	public void tokenTheServerNoLongerKnowsLogsOut() throws Exception {
		signIn();
		device.launch();
		device.tap(s(R.string.my_home));
		// The session ends elsewhere (another device's logout, an expired token).
		AccountServiceClient asc = new AccountServiceClient(MainApplication.api_host);
		asc.setToken(LocalLoginSession.getInstance().getCurrentToken());
		asc.logout();

		device.pull("cloud_file_list");
		assertTrue(device.top() instanceof GdUnicomLoginActivity);
		assertFalse(LocalLoginSession.getInstance().sessionValid());
	}

	@Test
	public void vanishedFileReloadsTheFolderAndVanishedFolderGoesUpToTheSpaces() throws Exception {
		signIn();
		put("/docs/gone.txt");
		put("/docs/kept.txt");
		device.launch();
		device.tap(s(R.string.my_home));
		device.tap("docs");
		CloudJobsTest.meta().delete(LocalLoginSession.getInstance().getCurrentUser().userId, "/docs/gone.txt");
		// Tapping the deleted file must keep the folder open and reload its listing from the
		// server.
		device.tap("gone.txt");
		String screen = device.read();
		assertEquals("docs", subtitle());
		assertTrue(screen, screen.contains("kept.txt") && !screen.contains("gone.txt"));

		CloudJobsTest.meta().delete(LocalLoginSession.getInstance().getCurrentUser().userId, "/docs");
		device.pull("cloud_file_list");
		// When the open folder itself is gone, the pull must leave the space and show the list of
		// spaces.
		assertEquals(s(R.string.my_meepo), subtitle());
		assertTrue(device.read().contains(s(R.string.my_home)));
	}

	@Test
	public void vanishedGroupGoesBackToTheSpacesFromTheServer() throws Exception {
		AccountServiceClient asc = register("c" + System.nanoTime(), "C");
		Group team = asc.establishGroup(CloudJobsTest.group("Team"));
		signIn(asc);
		device.launch();
		device.tap("Team");
		assertEquals("Team", subtitle());
		// Once asc has quit the group on the server, the pull must go back to the list of spaces
		// without Team.
		asc.quitGroup(team.groupId, true);

		device.pull("cloud_file_list");
		assertEquals(s(R.string.my_meepo), subtitle());
		String screen = device.read();
		assertTrue(screen, screen.contains(s(R.string.my_home)) && !screen.contains("Team"));
	}

	@Test
	public void listIsUpperRowThenFoldersThenFilesEachByName() throws Exception {
		signIn();
		put("/b.txt");
		mkdir("/b");
		put("/B.txt");
		mkdir("/A");
		device.launch();
		device.tap(s(R.string.my_home));
		String screen = device.read();
		// Folder rows are matched as "\n  A\n" so that a bare letter cannot match inside other
		// text. Among files, B.txt is expected before b.txt.
		String[] order = {s(R.string.return_to_upper_floder), "\n  A\n", "\n  b\n", "B.txt", "b.txt"};
		// Each entry must appear after the one before it, starting from the upper-folder row.
		for (int i = 1; i < order.length; i++) {
			assertTrue(screen, screen.indexOf(order[i - 1]) < screen.indexOf(order[i]));
		}
	}
}
