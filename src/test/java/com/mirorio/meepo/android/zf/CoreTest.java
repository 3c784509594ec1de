/*
 * Tests the app's non-screen logic under Robolectric: the upload and download queue kept by
 * DaoMonitor, the building of server URLs, the JSON mapping of UserInfo, the login session that
 * outlives its singleton, and path helpers. Each test builds its own inputs and calls the code
 * directly, with no Device and no server. The queue test walks one pair of rows through queued,
 * running, done, error, paused and deleted states in turn, so its steps depend on the ones before.
 */
package com.mirorio.meepo.android.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirorio.meepo.android.zf.accountservice.UserInfo;
import com.mirorio.meepo.android.zf.dao.DaoMonitor;
import com.mirorio.meepo.android.zf.dao.MeePoData;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.net.MeePoSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The app's parts that are not screens: the transfer queue, URLs, JSON models, the stored session. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	private static MeePoData upload(String path) {
		// Every row differs only by its path; the other constructor arguments are the same for
		// all, which keeps the queue rules the only thing the test varies.
		return new MeePoData(null, "g1", path, "/sdcard/" + path, 0L, 10L, true, false, (short) 0, null, false, 0L, false);
	}

	@Test
	public void queueRulesOfDaoMonitor() {
		DaoMonitor dao = new DaoMonitor(RuntimeEnvironment.getApplication());
		MeePoData a = upload("/a"), b = upload("/b");
		dao.addData(a);
		dao.addData(b);
		// Both new rows start out available to be taken from the queue.
		assertEquals(2, dao.countAvailableData());

		// A queued row is no longer available; a running one is put back by waitAllData.
		MeePoData first = dao.getOneAvailableData();
		// The row is marked queued and then running, and both states keep it from being counted as
		// available, so one of the two remains.
		dao.setDataQueued(first);
		dao.setDataRunning(first);
		assertEquals(1, dao.countAvailableData());
		// waitAllData returns the running row to the waiting state, so both count as available
		// again.
		dao.waitAllData();
		assertEquals(2, dao.countAvailableData());

		// Done rows stay done; errored rows are out until their state is changed.
		dao.setDoneData(a);
		// Setting a done row back to waiting leaves its status unchanged, as the check of status 2
		// shows.
		dao.setWaitData(a);
		assertEquals(2, (short) dao.getDataById(a.getId()).getStatus());
		dao.setDataError(b);
		// With a done and b in error, nothing is available and getOneAvailableData returns null
		// rather than throwing.
		assertEquals(0, dao.countAvailableData());
		assertNull(dao.getOneAvailableData());
		// changeDataState returns true when it takes the row out of error or pause and makes it
		// available again, and false when it pauses it.
		assertTrue(dao.changeDataState(b));
		assertEquals(1, dao.countAvailableData());

		// Pausing toggles; history removes only finished uploads.
		assertFalse(dao.changeDataState(b));
		assertEquals(0, dao.countAvailableData());
		// Deleting the upload history removes the finished row a and leaves the paused row b, so
		// one upload remains.
		dao.deleteUploadHistory();
		assertNull(dao.getDataById(a.getId()));
		assertEquals(1, dao.loadUploadDatas().size());
	}

	@Test
	public void buildUrlEncodesParamsAndAppendsTokenAndLocale() {
		// The path is percent-encoded including the star and the space, a parameter with a null
		// value is left out, the token is appended, and with no locale given zh_CN is used; the 0
		// argument becomes the first path segment.
		assertEquals("https://h/0/groups/g/meta?path=%2Fa%20b%2A&token=t&locale=zh_CN",
				MeePoSession.buildURL("https://h", "/groups/g/meta", 0, new String[] {"path", "/a b*", "skip", null}, "t", null));
		// A trailing slash on the host and a missing leading slash on the path still join with one
		// slash; without params or token only the locale is appended.
		assertEquals("https://h/0/sites?locale=en", MeePoSession.buildURL("https://h/", "sites", 0, null, null, "en"));
	}

	@Test
	public void userInfoMapsItsGroupsAndDevice() throws Exception {
		String json = "{\"user_id\":\"u1\",\"user_name\":\"ann\",\"usage\":{\"used\":5,\"quota\":10},"
				+ "\"groups\":{\"offset\":0,\"count\":2,\"groups\":[{\"group_id\":\"u1\",\"group_name\":\"ann\",\"type\":0},"
				+ "{\"group_id\":\"g2\",\"group_name\":\"team\",\"tags\":[\"a\",\"b\"],\"relation\":{\"position\":90,\"remark\":\"hi\"}}]},"
				+ "\"device\":{\"token\":\"tok\"},\"unknown\":1}";
		// Unknown keys such as unknown are ignored rather than failing, as the JSON carries fields
		// the model does not map.
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		UserInfo info = mapper.readValue(json, UserInfo.class);
		assertEquals("ann", info.user.userName);
		assertEquals(2, info.groups.count);
		assertEquals("team", info.groups.groupList.get(1).groupName);
		assertEquals(90, (int) info.groups.groupList.get(1).relation.position);
		assertEquals("tok", info.device.token);
		// Written back, the user's fields stay flat and the groups keep their key.
		UserInfo again = mapper.readValue(mapper.writeValueAsString(info), UserInfo.class);
		assertEquals("u1", again.user.userId);
		assertEquals("b", again.groups.groupList.get(1).tags[1]);
	}

	@Test
	public void loginSessionIsKeptForANewInstance() throws Exception {
		UserInfo info = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(
				"{\"user_id\":\"u7\",\"user_name\":\"kim\",\"groups\":{\"count\":1,\"groups\":[{\"group_id\":\"u7\"}]},\"device\":{\"token\":\"abc\"}}",
				UserInfo.class);
		LocalLoginSession.getInstance().saveLoginSession(info);
		// The singleton is cleared through reflection so that getInstance builds a fresh one that
		// can only get its state from what saveLoginSession stored.
		Field instance = LocalLoginSession.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null); // what a new process sees
		LocalLoginSession again = LocalLoginSession.getInstance();
		assertTrue(again.sessionValid());
		assertEquals("abc", again.getCurrentToken());
		assertEquals("u7", again.getGroupById("u7").groupId);
		// After removing the session and clearing the singleton again, a fresh instance must find
		// no valid session, which shows that the removal was stored too.
		again.removeCurrentSession();
		instance.set(null, null);
		assertFalse(LocalLoginSession.getInstance().sessionValid());
	}

	@Test
	public void pathHelpers() {
		// Joining keeps exactly one slash between the parts, whether both sides, one side or
		// neither has it.
		assertEquals("/a/b", MeePoUtils.joinPath("/a/", "/b"));
		assertEquals("/b", MeePoUtils.joinPath("/", "b"));
		assertEquals("/a", MeePoUtils.getParent("/a/b"));
		assertEquals("/", MeePoUtils.getParent("/a"));
		assertEquals("b.txt", MeePoUtils.getFileName("/a/b.txt"));
		// A trailing slash is ignored, so a folder path gives its own name.
		assertEquals("b", MeePoUtils.getFileName("/a/b/"));
	}
}
