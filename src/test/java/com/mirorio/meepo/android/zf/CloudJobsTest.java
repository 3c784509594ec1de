/*
 * Exercises the cloud tab's list of spaces and folders, its per-row action panel and the folder
 * chooser on a simulated device. Each result is checked both on screen and on the server. The
 * static helpers write straight to the server with the signed-in user's token: put uploads a file,
 * mkdir makes a folder and entry reads one back, all in the personal space whose group ID is the
 * user's ID. CloudRulesTest reuses put, mkdir, meta and group. Order on screen is proved by
 * comparing indexOf positions in device.read(), and await polls for work that finishes on other
 * threads.
 */
package com.mirorio.meepo.android.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.mirorio.meepo.android.zf.accountservice.Group;
import com.mirorio.meepo.android.zf.accountservice.JoinGroupRequestBody;
import com.mirorio.meepo.android.zf.activities.ChooseFolderActivity;
import com.mirorio.meepo.android.zf.activities.SelectAlbumActivity;
import com.mirorio.meepo.android.zf.activities.SelectFilesActivity;
import com.mirorio.meepo.android.zf.activities.SelectVideoActivity;
import com.mirorio.meepo.android.zf.dao.DaoMonitor;
import com.mirorio.meepo.android.zf.dao.MeePoData;
import com.mirorio.meepo.android.zf.events.FavoriteRemoveEvent;
import com.mirorio.meepo.android.zf.events.GroupChangeEvent;
import com.mirorio.meepo.android.zf.exception.MeePoServerException;
import com.mirorio.meepo.android.zf.fragments.CloudFileFragment;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.metaservice.Meta;
import com.mirorio.meepo.android.zf.net.AccountServiceClient;
import com.mirorio.meepo.android.zf.net.DataServiceClient;
import com.mirorio.meepo.android.zf.net.MetaServiceClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The cloud tab's list jobs (C1, C2, C6-C14) and the cloud folder chooser (X1, X2). */
public class CloudJobsTest extends JobTest {
	/**
	 * A fixed modification time, so the date line expected under a file can be built from it with
	 * MeePoUtils.long2TimeString.
	 */
	static final long MODIFIED = 1700000000000L;

	static MetaServiceClient meta() {
		// A new client on every call, built from whatever token is current at that moment, so it
		// follows a changed sign-in.
		return new MetaServiceClient(MainApplication.api_host, LocalLoginSession.getInstance().getCurrentToken());
	}

	/** Puts a file (a new version) into the signed-in user's space by chunked upload and commit. */
	static void put(String path, byte[] bytes) throws Exception {
		DataServiceClient dsc = new DataServiceClient(MainApplication.api_content_host, LocalLoginSession.getInstance().getCurrentToken());
		// The personal space is addressed by the user's ID as its group.
		String group = LocalLoginSession.getInstance().getCurrentUser().userId;
		// The bytes go up as one chunk at offset 0. Committing the returned uploadId then places
		// them at path with MODIFIED as their time.
		dsc.commitChunkedUpload(group, path, dsc.chunkedUpload(null, group, 0, bytes).uploadId, MODIFIED);
	}

	static void put(String path) throws Exception {
		// The file's content is its own path in UTF-8, so "/a.txt" uploads six bytes.
		put(path, path.getBytes("UTF-8"));
	}

	static void mkdir(String path) throws Exception {
		meta().createFolder(LocalLoginSession.getInstance().getCurrentUser().userId, path);
	}

	/** The server's entry, or null when it answers 40410001. */
	static Meta entry(String path) throws Exception {
		try {
			return meta().getMeta(LocalLoginSession.getInstance().getCurrentUser().userId, path, false);
		} catch (MeePoServerException e) {
			// Any server error other than the not-found code fails the test instead of being read
			// as a missing entry.
			assertEquals(40410001, e.getErrorCode());
			return null;
		}
	}

	/** Runs the app until the condition holds (at most a minute). */
	static void await(Device device, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			// The deadline is checked before each extra round, so a timeout fails with the current
			// screen in its message. Each round settles the device once more.
			assertTrue("timed out:\n" + device.read(), System.currentTimeMillis() < end);
			device.settle(100);
		}
	}

	/** Starts the app with the stored session and opens the personal space. */
	void openMySpace() {
		device.launch();
		device.tap(s(R.string.my_home));
	}

	String s(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	String subtitle() {
		// String.valueOf turns a missing subtitle into "null", so the equality checks still run
		// instead of throwing.
		return String.valueOf(device.top().getActionBar().getSubtitle());
	}

	@Test
	public void c01SpacesAreThePersonalOneThenJoinedGroupsButNotPendingOnes() throws Exception {
		// The pending group belongs to another user. asc only asks to join it, so the list must
		// leave it out and count one group, Team.
		AccountServiceClient other = register("c" + System.nanoTime(), "C");
		Group pending = other.establishGroup(group("Pending" + System.nanoTime()));
		AccountServiceClient asc = register("c" + System.nanoTime(), "C");
		asc.establishGroup(group("Team"));
		asc.joinGroup(pending.groupId, new JoinGroupRequestBody());
		signIn(asc);

		device.launch();
		String screen = device.read();
		// The personal space must come before the group in the screen text.
		assertTrue(screen, screen.indexOf(s(R.string.my_home)) < screen.indexOf("Team"));
		assertFalse(screen, screen.contains(pending.groupName));
		assertTrue(screen, screen.contains(s(R.string.group_count, 1)));
		assertEquals(s(R.string.my_meepo), subtitle());
	}

	/**
	 * Also used by CloudRulesTest to establish groups with the same settings.
	 */
	static Group group(String name) {
		Group g = new Group();
		g.groupName = name;
		g.description = "";
		g.tags = new String[0];
		g.type = Group.Type.SEARCHABLE;
		g.visibleToSearch = true;
		return g;
	}

	@Test
	public void c02FoldersOpenListTheirEntriesGoUpAndRefreshFromTheServer() throws Exception {
		signIn();
		put("/docs/inner.txt");
		// 2048 zero bytes are expected to show as "2 KB" on the row.
		put("/a.txt", new byte[2048]);
		openMySpace();
		String screen = device.read();
		assertEquals(s(R.string.my_home), subtitle());
		// The upper-folder row comes first, then the folder, then the file.
		assertTrue(screen, screen.indexOf(s(R.string.return_to_upper_floder)) < screen.indexOf("docs"));
		assertTrue(screen, screen.indexOf("docs") < screen.indexOf("a.txt"));
		assertTrue(screen, screen.contains("2 KB") && screen.contains(s(R.string.file_modify_date, MeePoUtils.long2TimeString(MODIFIED))));
		assertTrue(screen, screen.contains(s(R.string.file_count, 1)) && screen.contains(s(R.string.catalog_count, 1)));
		assertEquals(R.drawable.folder_normal, icon("docs"));
		assertEquals(R.drawable.page_white_text, icon("a.txt"));

		device.tap("docs");
		assertEquals("docs", subtitle());
		assertTrue(device.read().contains("inner.txt"));
		// Another device adds a file: the cached listing stays until a pull asks the server.
		put("/new.txt");
		device.tap(s(R.string.return_to_upper_floder));
		assertEquals(s(R.string.my_home), subtitle());
		assertFalse(device.read().contains("new.txt"));
		device.pull("cloud_file_list");
		assertTrue(device.read().contains("new.txt"));
	}

	@Test
	public void c02GroupDisbandedWhileOpenSaysSoAndListsTheSpaces() throws Exception {
		AccountServiceClient asc = register("c" + System.nanoTime(), "C");
		asc.establishGroup(group("Team"));
		signIn(asc);
		device.launch();
		device.tap("Team");
		// Tabs are found by index in tab_titles: index 3 is the tab whose row has iv_group_del,
		// and index 0 leads back to the cloud list.
		device.tap(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.tab_titles)[3]);
		device.tapIn("iv_group_del", "Team");
		device.tap(s(android.R.string.ok));
		device.tap(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.tab_titles)[0]);
		device.pull("cloud_file_list");
		String screen = device.read();
		// The pull inside the deleted group must toast no_such_group and fall back to the list of
		// spaces without Team.
		assertTrue(screen, screen.contains("[toast] " + s(R.string.no_such_group)));
		assertTrue(screen, screen.contains(s(R.string.my_home)) && !screen.contains("Team"));
	}

	int icon(String row) {
		ImageView icon = device.inRow("file_type_icon", row);
		// Robolectric's shadow records the resource ID a drawable was created from, so icons are
		// compared by ID rather than by pixels.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void c06NewFolderIsCreatedInTheOpenFolderOnly() throws Exception {
		signIn();
		device.launch();
		// Before a space is opened there is no folder to create in, so the menu only shows
		// upload_folder_not_set.
		device.menu(s(R.string.create_folder));
		assertTrue(device.read().contains(s(R.string.upload_folder_not_set)));

		device.tap(s(R.string.my_home));
		device.menu(s(R.string.create_folder));
		assertTrue(device.read().contains(s(R.string.new_folder)));
		device.typeInDialog("made");
		device.rotate(); // the dialog outlives a turn of the phone
		device.tap(s(android.R.string.ok));
		assertTrue(device.read().contains("made"));
		assertTrue(entry("/made").isDir);
	}

	@Test
	public void c07UploadItemsOpenThePickersForTheOpenFolder() throws Exception {
		String home = signIn().user.userId;
		mkdir("/docs");
		device.launch();
		device.menu(s(R.string.upload_file));
		assertTrue(device.read().contains(s(R.string.upload_folder_not_set)));

		device.tap(s(R.string.my_home));
		device.tap("docs");
		int[] items = {R.string.upload_img, R.string.upload_video, R.string.upload_file};
		Class<?>[] pickers = {SelectAlbumActivity.class, SelectVideoActivity.class, SelectFilesActivity.class};
		// items and pickers are paired by index. Each menu item must open its own picker with the
		// open space and folder as the upload target, and back returns to the list for the next
		// item.
		for (int i = 0; i < items.length; i++) {
			device.menu(s(items[i]));
			Activity picker = device.top();
			assertEquals(pickers[i], picker.getClass());
			assertEquals(home, picker.getIntent().getStringExtra("UPLOAD_GROUPID"));
			assertEquals("/docs", picker.getIntent().getStringExtra("UPLOAD_PATH"));
			device.back();
		}
	}

	@Test
	public void c08x1MoveSendsTheFileToTheFolderChosenInTheChooser() throws Exception {
		signIn();
		mkdir("/docs");
		put("/c.txt");
		openMySpace();
		// Tapping a row's leftLayout opens its action panel, and tapIn then finds the panel's
		// button in the same row.
		device.tapIn("leftLayout", "c.txt");
		device.tapIn("btn_move", "c.txt");
		assertTrue(device.top() instanceof ChooseFolderActivity);
		String chooser = device.read();
		// Folders only, and no way above the space it was opened in.
		assertTrue(chooser, chooser.contains("docs") && !chooser.contains("c.txt"));
		assertFalse(chooser, chooser.contains(s(R.string.return_to_upper_floder)));
		device.tapRow("docs");
		assertEquals("docs", subtitle());
		// Confirming returns to MainActivity. The move is checked in the list and on the server:
		// the old path is gone and the new one exists.
		device.tap("bn_select_ok");

		assertTrue(device.top() instanceof MainActivity);
		assertFalse(device.read().contains("c.txt"));
		assertNull(entry("/c.txt"));
		assertEquals("c.txt", entry("/docs/c.txt").name);
	}

	@Test
	public void x2ChooserMakesANewFolderWhereItStands() throws Exception {
		signIn();
		put("/c.txt");
		openMySpace();
		device.tapIn("leftLayout", "c.txt");
		device.tapIn("btn_move", "c.txt");
		// The chooser stands at the space root, so the folder made here must appear at /sub.
		device.tap("btn_new_folder");
		device.typeInDialog("sub");
		device.tap(s(android.R.string.ok));
		assertTrue(device.read().contains("sub"));
		assertTrue(entry("/sub").isDir);
	}

	@Test
	public void c09RenameShowsTheNewName() throws Exception {
		signIn();
		put("/a.txt");
		openMySpace();
		device.tapIn("leftLayout", "a.txt");
		device.tapIn("btn_rename", "a.txt");
		device.typeInDialog("b.txt");
		device.tap(s(android.R.string.ok));
		String screen = device.read();
		assertTrue(screen, screen.contains("b.txt") && !screen.contains("a.txt"));
		// The old path must answer the not-found code, and the new path must exist under the new
		// name.
		assertNull(entry("/a.txt"));
		assertEquals("b.txt", entry("/b.txt").name);
	}

	@Test
	public void c10DeleteAsksWithTheRightWordingAndRemovesTheEntry() throws Exception {
		signIn();
		put("/docs/inner.txt");
		put("/a.txt");
		openMySpace();
		device.tapIn("leftLayout", "a.txt");
		device.tapIn("btn_delete", "a.txt");
		// A file and a folder get different warnings, and deleting the folder also removes the
		// file inside it.
		assertTrue(device.read().contains(s(R.string.deletefile_warning)));
		device.tap(s(android.R.string.ok));
		assertFalse(device.read().contains("a.txt"));
		assertNull(entry("/a.txt"));

		device.tapIn("leftLayout", "docs");
		device.tapIn("btn_delete", "docs");
		assertTrue(device.read().contains(s(R.string.delete_directory_warning)));
		device.tap(s(android.R.string.ok));
		assertFalse(device.read().contains("docs"));
		assertNull(entry("/docs/inner.txt"));
	}

	@Test
	public void c11FavouriteStarsTheFileAndQueuesItOnce() throws Exception {
		String home = signIn().user.userId;
		put("/a.txt");
		openMySpace();
		device.tapIn("leftLayout", "a.txt");
		device.tapIn("btn_favorite", "a.txt");
		assertTrue(device.read().contains(s(R.string.update_file_state)));
		assertEquals(View.VISIBLE, device.inRow("file_favorite_icon", "a.txt").getVisibility());
		// The favourite is stored locally through DaoMonitor as exactly one row carrying the space
		// ID and cloud path.
		List<MeePoData> favourites = new DaoMonitor(RuntimeEnvironment.getApplication()).loadFavoriteDatas();
		assertEquals(1, favourites.size());
		assertEquals(home, favourites.get(0).getGroupId());
		assertEquals("/a.txt", favourites.get(0).getCloudPath());

		device.tapIn("btn_favorite", "a.txt");
		// A second tap on a starred file only warns and adds no second row.
		assertTrue(device.read().contains(s(R.string.has_favoritefile_warning)));
		// A fresh listing still knows it from the queue.
		device.pull("cloud_file_list");
		assertEquals(View.VISIBLE, device.inRow("file_favorite_icon", "a.txt").getVisibility());
		assertEquals(1, new DaoMonitor(RuntimeEnvironment.getApplication()).loadFavoriteDatas().size());
	}

	@Test
	public void c12ArrowOpensOneRowsPanelAtATime() throws Exception {
		signIn();
		mkdir("/docs");
		put("/a.txt");
		openMySpace();
		// The upper-folder row has no panel arrow, and neither do the space rows one level up, as
		// checked at the end.
		assertEquals(View.GONE, device.inRow("leftLayout", s(R.string.return_to_upper_floder)).getVisibility());
		device.tapIn("leftLayout", "a.txt");
		assertEquals(View.VISIBLE, device.inRow("file_operator", "a.txt").getVisibility());
		assertEquals(View.VISIBLE, device.inRow("btn_favorite", "a.txt").getVisibility());

		device.tapIn("leftLayout", "docs");
		// Opening one row's panel closes the other one, a second tap closes it again, and folders
		// have no favourite button.
		assertEquals(View.GONE, device.inRow("file_operator", "a.txt").getVisibility());
		assertEquals(View.VISIBLE, device.inRow("file_operator", "docs").getVisibility());
		assertEquals(View.GONE, device.inRow("btn_favorite", "docs").getVisibility());
		device.tapIn("leftLayout", "docs");
		assertEquals(View.GONE, device.inRow("file_operator", "docs").getVisibility());

		device.tap(s(R.string.return_to_upper_floder));
		assertEquals(View.GONE, device.inRow("leftLayout", s(R.string.my_home)).getVisibility());
	}

	@Test
	public void c13ListFollowsFinishedUploadsRemovedFavouritesAndGroupChanges() throws Exception {
		AccountServiceClient asc = register("c" + System.nanoTime(), "C");
		String home = signIn(asc).user.userId;
		put("/a.txt");
		openMySpace();
		// The upload engine finishes a file into the open folder.
		File local = new File(Environment.getExternalStorageDirectory(), "up.txt");
		Files.write(local.toPath(), "up".getBytes("UTF-8"));
		// The row is written with the local file's path and length, and then dataSemaphore is
		// released. The list must show up.txt within await's minute.
		new DaoMonitor(RuntimeEnvironment.getApplication()).addData(new MeePoData(null, home, "/up.txt",
				local.getPath(), 0L, local.length(), true, false, (short) 0, null, false, 0L, false));
		MainApplication.dataSemaphore.release();
		await(device, () -> device.read().contains("up.txt"));

		// The favourites tab removes one.
		device.tapIn("leftLayout", "a.txt");
		device.tapIn("btn_favorite", "a.txt");
		// The event names the space and path, and the star on that row must be gone once the bus
		// has delivered it and the device has settled.
		CloudFileFragment.mBus.post(new FavoriteRemoveEvent(home, "/a.txt"));
		device.settle();
		assertEquals(View.GONE, device.inRow("file_favorite_icon", "a.txt").getVisibility());

		// The groups tab makes a group, keeps it in the session and says so from its worker thread.
		device.tap(s(R.string.return_to_upper_floder));
		Group team = asc.establishGroup(group("Team"));
		LocalLoginSession.getInstance().addGroup(team);
		// Posting from another thread checks that the list accepts the event off the main thread.
		// join makes sure the event was posted before settle runs.
		Thread poster = new Thread(() -> CloudFileFragment.mBus.post(new GroupChangeEvent()));
		poster.start();
		poster.join();
		device.settle();
		assertTrue(device.read().contains("Team"));
	}

	@Test
	public void c14ImagesGetTheServersThumbnail() throws Exception {
		String home = signIn().user.userId;
		put("/red.png", CloudViewersTest.png(40, 30, 0xffff0000));
		openMySpace();
		await(device, () -> {
			Bitmap shown = ((BitmapDrawable) ((ImageView) device.inRow("file_type_icon", "red.png")).getDrawable()).getBitmap();
			// The icon counts as the thumbnail only once its bitmap has the uploaded picture's 40
			// by 30 size.
			return shown.getWidth() == 40 && shown.getHeight() == 30;
		});
		// The thumbnail must also be stored on disk, under thumbnailRootPath, then the space ID,
		// then the cloud path.
		File thumbnail = new File(MainApplication.thumbnailRootPath, home + "/red.png");
		assertTrue(thumbnail.length() > 0);
	}
}
