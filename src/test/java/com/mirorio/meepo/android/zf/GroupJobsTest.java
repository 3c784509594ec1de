/*
 * Drives the groups tab and the group screens against the account service. Each test registers
 * fresh users and builds groups and memberships through AccountServiceClient calls, then logs in
 * through the app. It checks screen text in order with inOrder, and server state with position or
 * getUserInfo. Names carry the suffix n, taken from the clock per test instance, so users and
 * groups from different tests do not clash in searches. JUnit makes a new instance for each test
 * method, so every test gets its own n.
 */
package com.mirorio.meepo.android.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mirorio.meepo.android.zf.accountservice.Group;
import com.mirorio.meepo.android.zf.accountservice.JoinGroupRequestBody;
import com.mirorio.meepo.android.zf.accountservice.Relation;
import com.mirorio.meepo.android.zf.accountservice.User;
import com.mirorio.meepo.android.zf.activities.ShowGroupActivity;
import com.mirorio.meepo.android.zf.exception.MeePoServerException;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.models.MeePoSearchGroup;
import com.mirorio.meepo.android.zf.net.AccountServiceClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** Group jobs G1-G7: the groups tab, create, search, join, details and members, approve, leave. */
@Config(qualifiers = "h1200dp") // a tall screen shows every row of these lists at once
public class GroupJobsTest extends JobTest {
	private final String n = Long.toString(System.nanoTime());

	private static String s(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String id(AccountServiceClient asc) throws Exception {
		return asc.getUserInfo(null, 0, -1).user.userId;
	}

	/**
	 * Every group gets the description "about <name>", the tags t1 and t2, and is visible to
	 * search. The details test later expects these values on screen, with the tags shown as
	 * "t1,t2".
	 */
	private static String group(AccountServiceClient owner, String name, int type) throws Exception {
		Group g = new Group();
		g.groupName = name;
		g.description = "about " + name;
		g.tags = new String[] {"t1", "t2"};
		g.type = type;
		g.visibleToSearch = true;
		return owner.establishGroup(g).groupId;
	}

	/** member asks to join; the owner then sets the position (90 leaves the request pending). */
	private static void member(AccountServiceClient owner, String groupId, AccountServiceClient member, int position) throws Exception {
		JoinGroupRequestBody body = new JoinGroupRequestBody();
		body.remark = "hi";
		member.joinGroup(groupId, body);
		// The remark is always "hi". The owner's update runs only for a position other than 90.
		if (position != 90) owner.groupsUsersUpdate(groupId, id(member), position);
	}

	/** Logs in from the launcher and opens the groups tab. */
	private void groupsTab(String name) {
		logIn(name);
		device.tap(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.tab_titles)[3]);
	}

	/**
	 * Each part is searched from one past where the previous part started, so the parts must
	 * appear in the given order. For example, in "abc" the parts a then c match at 0 and 2. A
	 * missing part gives -1, which is never above at, so the assertion fails and prints the whole
	 * text.
	 */
	private static void inOrder(String text, String... parts) {
		int at = -1;
		for (String p : parts) {
			int next = text.indexOf(p, at + 1);
			assertTrue("'" + p + "' after index " + at + " in\n" + text, next > at);
			at = next;
		}
	}

	/**
	 * Returns -1 when the server no longer lists the user, which the tests use to detect removed
	 * members.
	 */
	private static int position(AccountServiceClient asc, String groupId, String userId) throws Exception {
		for (User u : asc.getGroupInfo(groupId, null, 0, -1).users.userList) {
			if (u.userId.equals(userId)) return u.relation.position;
		}
		return -1;
	}

	@Test
	public void groupsTabListsTheSectionsInOrderWithRoles() throws Exception {
		String x = "x" + n;
		AccountServiceClient me = register(x, x), owner = register("o" + n, "o" + n);
		// me owns zeta. The owner makes me admin of alpha (10) and a member of beta (20), and
		// leaves gamma pending (90), as the role labels expected below show.
		group(me, "zeta" + n, 10);
		String alpha = group(owner, "alpha" + n, 20), beta = group(owner, "beta" + n, 20), gamma = group(owner, "gamma" + n, 20);
		member(owner, beta, me, 20);
		member(owner, alpha, me, 10);
		member(owner, gamma, me, 90);
		logIn(x);
		// The server never has a group under creation (status not 0); the session the tab reads
		// first gets one as such a reply would bring it.
		Group creating = new Group();
		creating.groupId = "c" + n;
		creating.groupName = "delta" + n;
		creating.type = 10;
		creating.status = 1;
		creating.relation = new Relation();
		creating.relation.position = 0;
		// The group is added to the session after logIn and before the tab is opened.
		LocalLoginSession.getInstance().addGroup(creating);
		device.tap(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.tab_titles)[3]);
		String screen = device.read();
		// Sections must come in this order, with each group's role label after its name.
		inOrder(screen, s(R.string.attended_group_text), "zeta" + n, s(R.string.owner), "alpha" + n, s(R.string.admin),
				"beta" + n, s(R.string.member), s(R.string.creating_group_text), "delta" + n,
				s(R.string.joining_group_text), "gamma" + n, s(R.string.blocked_member));
		// A line consisting only of the user's name would mean the personal group is listed.
		assertFalse("personal group listed\n" + screen, screen.contains(x + "\n"));
	}

	@Test
	public void createdGroupGoesToTheServerTheListAndTheCloudTab() throws Exception {
		String x = "x" + n;
		register(x, x);
		groupsTab(x);
		device.tap("create_group_btn");
		device.type("groupName", "team" + n);
		device.type("groupDescription", "our team");
		device.type("groupTag", "work, fun");
		// "Public" and the second visible_to_search entry are asserted below as type 40 and
		// visibleToSearch false on the server.
		device.pick("groupType", "Public");
		device.pick("visible_to_search", RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.visible_to_search)[1]);
		device.tap(s(android.R.string.ok));
		inOrder(device.read(), s(R.string.attended_group_text), "team" + n, s(R.string.owner));

		AccountServiceClient asc = new AccountServiceClient(MainApplication.api_host);
		asc.setToken(LocalLoginSession.getInstance().getCurrentToken());
		// The test expects the new group at index 1 of the user's group list.
		Group made = asc.getUserInfo(null, 0, -1).groups.groupList.get(1);
		assertEquals("team" + n, made.groupName);
		assertEquals("our team", made.description);
		assertEquals(40, (int) made.type);
		// "work, fun" becomes two tags, and the second loses its leading space.
		assertEquals("fun", made.tags[1]);
		assertFalse(made.visibleToSearch);

		device.tap(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.tab_titles)[0]);
		assertTrue(device.read().contains("team" + n));
	}

	/** The search results the list holds, shown or scrolled away. */
	private List<MeePoSearchGroup> results() {
		// getRefreshableView gives the inner ListView. getCount covers rows scrolled out of view,
		// and items that are not groups are skipped.
		ListView list = device.<PullToRefreshListView>view("search_group_list").getRefreshableView();
		List<MeePoSearchGroup> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof MeePoSearchGroup) rows.add((MeePoSearchGroup) list.getItemAtPosition(i));
		}
		return rows;
	}

	@Test
	public void searchMarksJoinedGroupsAndPullLoadsTheNextPage() throws Exception {
		String x = "x" + n;
		AccountServiceClient me = register(x, x), owner = register("o" + n, "o" + n);
		group(me, "club" + n + " 00", 20);
		// Twelve matches: 00 is owned by the user and 01 to 11 by the owner. Zero-padding with
		// %02d keeps the names' text order equal to their numbers.
		for (int i = 1; i <= 11; i++) group(owner, String.format("club%s %02d", n, i), 20);
		groupsTab(x);
		device.tap("join_group_btn");
		device.search("club" + n);
		List<MeePoSearchGroup> rows = results();
		// The first page holds ten results, with the user's own group first and marked as added.
		assertEquals(10, rows.size());
		assertTrue(rows.get(0).added);
		assertFalse(rows.get(1).added);
		String screen = device.read();
		inOrder(screen, "club" + n + " 00", s(R.string.group_added), "club" + n + " 01");
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one counts
		// the occurrences: group_added must appear exactly once.
		assertEquals(1, screen.split(s(R.string.group_added), -1).length - 1);

		// Pulling the list loads the next page, bringing all twelve results with club 11 last.
		device.pull("search_group_list");
		rows = results();
		assertEquals(12, rows.size());
		assertEquals("club" + n + " 11", rows.get(11).name);
	}

	@Test
	public void joiningSendsTheRemarkAndListsTheGroupAsWaiting() throws Exception {
		String x = "x" + n;
		AccountServiceClient owner = register("o" + n, "o" + n);
		String g = group(owner, "band" + n, 20);
		String me = id(register(x, x));
		groupsTab(x);
		device.tap("join_group_btn");
		device.search("band" + n);
		device.tapRow("band" + n);
		// The remark typed into the dialog is sent to the server. The app then returns to
		// MainActivity, shows the auditing toast and lists the group as waiting.
		device.typeInDialog("let me in");
		device.tap(s(android.R.string.ok));
		String screen = device.read();
		assertTrue(screen, device.top() instanceof MainActivity);
		assertTrue(screen, screen.contains("[toast] " + s(R.string.join_group_auditing)));
		inOrder(screen, s(R.string.joining_group_text), "band" + n, s(R.string.blocked_member));
		User joined = null;
		for (User u : owner.getGroupInfo(g, null, 0, -1).users.userList) if (u.userId.equals(me)) joined = u;
		// On the server the user is pending (90) and carries the typed remark.
		assertEquals(90, (int) joined.relation.position);
		assertEquals("let me in", joined.relation.remark);
	}

	@Test
	public void joinDialogOutlivesATurnOfThePhone() throws Exception {
		String x = "x" + n;
		group(register("o" + n, "o" + n), "band" + n, 20);
		register(x, x);
		groupsTab(x);
		device.tap("join_group_btn");
		device.search("band" + n);
		device.tapRow("band" + n);
		// After device.rotate the join dialog's warning text must still be on screen.
		device.rotate();
		assertTrue(device.read().contains(s(R.string.joingroup_warning)));
	}

	@Test
	public void groupShowsItsDetailsAndMembersInOrderAndAMemberCannotApprove() throws Exception {
		String x = "x" + n;
		AccountServiceClient me = register(x, x), owner = register("o" + n, "o" + n);
		String g = group(owner, "crew" + n, 20);
		// Join order is b and x (both 20), a (10) and p (pending). The screen is expected to list
		// the owner, then admin a, then members b and x, then p.
		member(owner, g, register("b" + n, "b" + n), 20);
		member(owner, g, me, 20);
		member(owner, g, register("a" + n, "a" + n), 10);
		member(owner, g, register("p" + n, "p" + n), 90);
		groupsTab(x);
		device.tap("crew" + n);
		String screen = device.read();
		assertTrue(screen, device.top() instanceof ShowGroupActivity);
		inOrder(screen, s(R.string.group_name_header), "crew" + n, s(R.string.group_type_header), "Searchable",
				s(R.string.group_description_header), "about crew" + n, s(R.string.group_tag_header), "t1,t2",
				s(R.string.group_member_header), "o" + n, s(R.string.owner), "a" + n, s(R.string.admin),
				"b" + n, s(R.string.member), x, s(R.string.member), "p" + n, s(R.string.blocked_member));
		// x is a plain member, so no approve or reject controls appear.
		assertFalse(screen, screen.contains(s(R.string.approve)));
		assertFalse(screen, screen.contains(s(R.string.reject)));
	}

	@Test
	public void groupTypesAreAskedForOnceWhenTheServerCannotBeReached() throws Exception {
		signIn();
		// Clearing the cached group types forces a fetch. Port 1 on the loopback address is given
		// as the host, where the test expects no service to answer.
		MainApplication.constantsGroupTypes = null;
		MainApplication.api_host = "https://127.0.0.1:1";
		// Completed tasks of AsyncTask's shared pool are counted before and after the screen
		// starts. The difference is the number of requests it made.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long before = pool.getCompletedTaskCount();
		MeePoSearchGroup g = new MeePoSearchGroup("g" + n, "crew" + n, "about", 20, "t1");
		// The group reaches the screen only as MeePoSearchGroup's string array under SHOW_GROUP.
		device.start(new Intent(RuntimeEnvironment.getApplication(), ShowGroupActivity.class).putStringArrayListExtra("SHOW_GROUP", g.toStringArray()));
		// The name comes from the extras, so it shows even though both requests fail.
		assertTrue(device.read().contains("crew" + n));
		// The member list and the group types, one request each.
		assertEquals(2, pool.getCompletedTaskCount() - before);
	}

	@Test
	public void aPendingMemberSeesNotAuditedAndTheGroupStaysOutOfTheCloudTab() throws Exception {
		String x = "x" + n;
		AccountServiceClient owner = register("o" + n, "o" + n);
		member(owner, group(owner, "wait" + n, 20), register(x, x), 90);
		groupsTab(x);
		device.tap("wait" + n);
		String screen = device.read();
		// A pending member sees not_audited instead of the member list, so the owner's name does
		// not appear as a row.
		assertTrue(screen, screen.contains(s(R.string.not_audited)));
		assertFalse(screen, screen.contains("o" + n + "\n"));
		device.back();
		device.tap(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.tab_titles)[0]);
		// The pending group also stays out of the cloud tab.
		assertFalse(device.read().contains("wait" + n));
	}

	@Test
	public void anAdminApprovesAndRejectsPendingMembers() throws Exception {
		String x = "x" + n;
		AccountServiceClient owner = register("o" + n, "o" + n), p = register("p" + n, "p" + n), q = register("q" + n, "q" + n);
		String g = group(owner, "desk" + n, 20);
		// x is made admin (10) so approve and reject are offered, while p and q wait (90).
		member(owner, g, register(x, x), 10);
		member(owner, g, p, 90);
		member(owner, g, q, 90);
		groupsTab(x);
		device.tap("desk" + n);
		inOrder(device.read(), "p" + n, s(R.string.blocked_member), s(R.string.approve), "q" + n, s(R.string.blocked_member), s(R.string.approve));
		// The first approve on screen belongs to p, the earlier pending row. p becomes a member
		// and q keeps its buttons.
		device.tap(s(R.string.approve));
		inOrder(device.read(), "p" + n, s(R.string.member), "q" + n, s(R.string.blocked_member), s(R.string.reject));
		device.tap(s(R.string.reject));
		String screen = device.read();
		assertFalse(screen, screen.contains("q" + n));
		// On the server p now has position 20, and q is gone, so position returns -1.
		assertEquals(20, position(owner, g, id(p)));
		assertEquals(-1, position(owner, g, id(q)));
	}

	@Test
	public void deleteLeavesAMembersGroupAndDisbandsAnOwnersOne() throws Exception {
		String x = "x" + n;
		AccountServiceClient me = register(x, x), owner = register("o" + n, "o" + n);
		String mine = group(me, "mine" + n, 20), theirs = group(owner, "theirs" + n, 20);
		member(owner, theirs, me, 20);
		groupsTab(x);
		// Deleting a group x only belongs to shows the leave warning. After confirming, x is no
		// longer among its users.
		device.tapIn("iv_group_del", "theirs" + n);
		String screen = device.read();
		assertTrue(screen, screen.contains(s(R.string.leave_group_warning)));
		device.tap(s(android.R.string.ok));
		assertFalse(device.read().contains("theirs" + n));
		assertEquals(-1, position(owner, theirs, id(me)));

		// Deleting the group x owns shows the delete warning. Afterwards no group remains in the
		// tab.
		device.tapIn("iv_group_del", "mine" + n);
		screen = device.read();
		assertTrue(screen, screen.contains(s(R.string.delete_group_warning)));
		device.tap(s(android.R.string.ok));
		assertTrue(device.read().contains(s(R.string.no_group_text)));
		// The disbanded group must be gone on the server: getGroupInfo has to throw
		// MeePoServerException with this code, and returning normally fails the test.
		try {
			me.getGroupInfo(mine, null, 0, -1);
			fail("the group is still there");
		} catch (MeePoServerException e) {
			assertEquals(40402001, e.getErrorCode());
		}
		// Neither group may remain in the cloud tab.
		device.tap(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.tab_titles)[0]);
		screen = device.read();
		assertFalse(screen, screen.contains("mine" + n));
		assertFalse(screen, screen.contains("theirs" + n));
	}
}
