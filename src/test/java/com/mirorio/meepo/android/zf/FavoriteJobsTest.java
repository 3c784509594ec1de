/*
 * Drives the favourites tab end to end through the device. Each test seeds server files with put
 * and favourite rows plus their local copies through DaoMonitor, then opens the tab and taps rows.
 * It then checks the screen text, the intents handed to other apps and the bytes on disk. signedIn
 * must run first, because put, local, marked, favourite and done read the me and db fields it
 * sets. Downloads run in the background, so tests poll with await or awaitText instead of checking
 * at once.
 */
package com.mirorio.meepo.android.zf;

import static com.mirorio.meepo.android.zf.TransferTest.await;
import static com.mirorio.meepo.android.zf.TransferTest.awaitText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.mirorio.meepo.android.zf.accountservice.UserInfo;
import com.mirorio.meepo.android.zf.activities.BrowseFavoriteImageActivity;
import com.mirorio.meepo.android.zf.activities.ChooseFolderActivity;
import com.mirorio.meepo.android.zf.activities.ChooseLocalFolderActivity;
import com.mirorio.meepo.android.zf.dao.DaoMonitor;
import com.mirorio.meepo.android.zf.dao.MeePoData;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.metaservice.Meta;
import com.mirorio.meepo.android.zf.models.FileListItem;
import com.mirorio.meepo.android.zf.net.DataServiceClient;
import com.mirorio.meepo.android.zf.net.MetaServiceClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** The favourites tab, its download engine (DataDispatcher, NetTask), its gallery and the phone folder chooser. */
public class FavoriteJobsTest extends JobTest {
	private DaoMonitor db;
	private UserInfo me;

	/**
	 * Builds expected text from the same string resources the app shows, filling their format
	 * arguments.
	 */
	private String text(int id, Object... args) {
		return String.format(RuntimeEnvironment.getApplication().getString(id), args);
	}

	private void signedIn() throws Exception {
		me = signIn();
		db = new DaoMonitor(RuntimeEnvironment.getApplication());
	}

	/**
	 * Taps a tab by its title from R.array.tab_titles. In these tests index 2 opens the favourites
	 * and index 0 the tab that lists cloud files.
	 */
	private void tab(int tab) {
		device.tap(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.tab_titles)[tab]);
	}

	private void openFavourites() {
		device.launch();
		tab(2);
	}

	private String token() {
		return LocalLoginSession.getInstance().getCurrentToken();
	}

	/** Puts a new version of the file on the server. */
	private byte[] put(String path, int size) throws Exception {
		byte[] bytes = new byte[size];
		// The clock seed gives each call new bytes, so a second put of the same path yields
		// content distinguishable from the first.
		new Random(System.nanoTime()).nextBytes(bytes);
		DataServiceClient dsc = new DataServiceClient(MainApplication.api_content_host, token());
		// The whole array goes up in a single chunkedUpload call. commitChunkedUpload then
		// publishes that uploadId at path as the file's newest version.
		dsc.commitChunkedUpload(me.user.userId, path, dsc.chunkedUpload(null, me.user.userId, 0, bytes).uploadId, 0);
		return bytes;
	}

	private File local(String path) {
		// Copies live under filesPath/Favorite/<userId><path>. Since path starts with "/",
		// /notes.bin gives Favorite/<userId>/notes.bin.
		return new File(MeePoUtils.joinPath(MainApplication.filesPath.getAbsolutePath(), MeePoUtils.joinPath("Favorite", me.user.userId + path)));
	}

	/** A favourite as the cloud tab adds it; the engine is told of it. */
	private MeePoData marked(String path) {
		FileListItem item = new FileListItem(MeePoUtils.getFileName(path), path, FileListItem.FileType.File);
		item.groupId = me.user.userId;
		db.addFavorite(item);
		// Releasing dataSemaphore is the signal to the download engine that a favourite is
		// waiting.
		MainApplication.dataSemaphore.release();
		// Takes the last loaded favourite row as the one just added. The list is loaded twice, the
		// first time only for its size.
		return db.loadFavoriteDatas().get(db.loadFavoriteDatas().size() - 1);
	}

	/** A favourite already downloaded (its copy holds the bytes). */
	private MeePoData downloaded(String path, byte[] bytes) throws Exception {
		return favourite(path, bytes, 2);
	}

	/** A favourite with its copy: status 2 downloaded, or 0 and queued (waiting for a transfer thread). */
	private MeePoData favourite(String path, byte[] bytes, int status) throws Exception {
		MeePoData row = new MeePoData(null, me.user.userId, path, local(path).getPath(), (long) bytes.length, (long) bytes.length, false, false,
				(short) status, null, status != 2, status == 2 ? System.currentTimeMillis() : 0L, false);
		// The copy is written for every status, so even a queued favourite has a file holding the
		// given bytes.
		local(path).getParentFile().mkdirs();
		Files.write(local(path).toPath(), bytes);
		db.addData(row);
		return row;
	}

	private boolean done(MeePoData row) {
		// Reads the row afresh on each poll, because the object the test holds was taken before
		// the download ran. Done means status 2 with the error flag clear.
		MeePoData now = db.getDataById(row.getId());
		return now.getStatus() == 2 && !now.getError();
	}

	@Test
	public void favouriteMarkedInTheCloudTabIsDownloadedWhole() throws Exception {
		signedIn();
		// Two full chunks plus 3 bytes, so the download needs more than two chunks.
		byte[] bytes = put("/notes.bin", 2 * TransferTest.CHUNK + 3);
		device.launch();
		device.tap(text(R.string.my_home));
		// Tapping leftLayout opens the row's operations, which reveals btn_favorite for starring
		// the file.
		device.tapIn("leftLayout", "notes.bin");
		device.tapIn("btn_favorite", "notes.bin");
		tab(2);
		// The update-date line marks a finished row. The copy must then equal the uploaded bytes
		// exactly.
		awaitText(device, text(R.string.file_update_date, ""));
		assertArrayEquals(bytes, Files.readAllBytes(local("/notes.bin").toPath()));
	}

	@Test
	public void cachedCopyOfTheSameVersionIsReusedWithoutADownload() throws Exception {
		signedIn();
		put("/a.txt", 100);
		Meta meta = new MetaServiceClient(MainApplication.api_host, token()).getMeta(me.user.userId, "/a.txt", false);
		// What opening the file in the cloud tab leaves: its copy under Cloud/ and the version.
		File cached = new File(MeePoUtils.joinPath(MainApplication.filesPath.getAbsolutePath(), "Cloud/" + me.user.userId + "/a.txt"));
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), "cached copy".getBytes());
		// Recording the server's current version tells the app that the Cloud copy matches it.
		db.setCacheDataVersion(me.user.userId, "/a.txt", meta.version);
		MeePoData row = marked("/a.txt");
		await(device, () -> done(row));
		// The server holds 100 random bytes, so reading "cached copy" shows the favourite was
		// taken from the cache rather than downloaded.
		assertEquals("cached copy", new String(Files.readAllBytes(local("/a.txt").toPath())));
	}

	@Test
	public void favouriteDeletedOnTheServerEndsFailed() throws Exception {
		signedIn();
		byte[] bytes = put("/gone.txt", 100);
		// The favourite starts finished and its file is then removed on the server, so only the
		// update request can fail.
		downloaded("/gone.txt", bytes);
		new MetaServiceClient(MainApplication.api_host, token()).delete(me.user.userId, "/gone.txt");
		openFavourites();
		device.tapIn("leftLayout", "gone.txt");
		device.tapIn("btn_update", "gone.txt");
		awaitText(device, text(R.string.updating_failed));
	}

	@Test
	public void listShowsSizesStatesAndCount() throws Exception {
		signedIn();
		// 2048 bytes should read as 2 KB. The three rows cover the finished, failed and queued
		// states, and the count must be 3.
		downloaded("/done.txt", new byte[2048]);
		MeePoData failed = downloaded("/failed.txt", new byte[10]);
		db.setDataError(failed);
		favourite("/updating.txt", new byte[10], 0);
		openFavourites();
		String screen = awaitText(device, "updating.txt");
		for (String s : new String[] {"2 KB", text(R.string.file_update_date, ""), text(R.string.updating_failed), text(R.string.file_updating),
				text(R.string.favorite_count, 3)}) {
			assertTrue(s + " in " + screen, screen.contains(s));
		}
	}

	@Test
	public void openingHandsAFinishedFavouriteToAnotherApp() throws Exception {
		signedIn();
		downloaded("/notes.txt", "hello".getBytes());
		// A queued favourite with no bytes: tapping it must show the update-first message and send
		// no intent out of the app.
		favourite("/missing.txt", new byte[0], 0);
		openFavourites();
		awaitText(device, "missing.txt");
		device.tapRow("missing.txt");
		assertTrue(device.read().contains(text(R.string.update_frist)));
		assertTrue(device.external.isEmpty());

		device.tapRow("notes.txt");
		// A finished favourite is handed over as ACTION_VIEW on the file uri of its local copy.
		Intent view = device.external.get(0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(local("/notes.txt")), view.getData());
	}

	@Test
	public void galleryPagesThroughTheFinishedFavouriteImagesAndOpensOneElsewhere() throws Exception {
		signedIn();
		for (String name : new String[] {"/a.jpg", "/b.jpg"}) {
			// The copy is first written empty and then replaced by a real 40x30 JPEG.
			downloaded(name, new byte[0]);
			DeviceMedia.jpeg(local(name), 40, 30);
		}
		// c.txt is finished but is not an image. The expected subtitle for b.jpg is built from 2
		// and 2, matching the two pictures.
		downloaded("/c.txt", new byte[1]);
		openFavourites();
		// Waiting for the last row makes sure the list has loaded before any row is tapped.
		awaitText(device, "c.txt");
		device.tapRow("b.jpg");
		assertTrue(device.top() instanceof BrowseFavoriteImageActivity);
		assertEquals("b.jpg", String.valueOf(device.top().getActionBar().getTitle()));
		assertEquals(text(R.string.ratio, 2, 2), String.valueOf(device.top().getActionBar().getSubtitle()));
		((ViewPager) device.view("viewer")).setCurrentItem(0);
		device.settle();
		// Paging back to item 0 must retitle the action bar to a.jpg.
		assertEquals("a.jpg", String.valueOf(device.top().getActionBar().getTitle()));
		// open_in hands over the file of the current page, not the one first tapped.
		device.menu(text(R.string.open_in));
		assertEquals(Uri.fromFile(local("/a.jpg")), device.external.get(0).getData());
	}

	@Test
	public void updateDownloadsTheFileAgain() throws Exception {
		signedIn();
		// The finished copy holds the 100-byte version, and a 300-byte version then replaces it on
		// the server.
		downloaded("/notes.bin", put("/notes.bin", 100));
		byte[] changed = put("/notes.bin", 300);
		openFavourites();
		device.tapIn("leftLayout", "notes.bin");
		device.tapIn("btn_update", "notes.bin");
		assertTrue(device.read().contains(text(R.string.update_file_state)));
		// Waits until the copy has the new length and the first favourite row is done again.
		await(device, () -> local("/notes.bin").length() == changed.length && done(db.loadFavoriteDatas().get(0)));
		assertArrayEquals(changed, Files.readAllBytes(local("/notes.bin").toPath()));
	}

	@Test
	public void saveCopiesTheFileIntoAPhoneFolderMadeInTheChooser() throws Exception {
		signedIn();
		downloaded("/notes.txt", "keep me".getBytes());
		openFavourites();
		device.tapIn("leftLayout", "notes.txt");
		device.tapIn("btn_save", "notes.txt");
		assertTrue(device.top() instanceof ChooseLocalFolderActivity);
		// Browse from the phone's root to its storage, as a user scrolls and taps each folder.
		File storage = Environment.getExternalStorageDirectory();
		// Dropping the leading '/' before splitting avoids an empty first name. For example, /a/b
		// gives a, then b, each opened in turn from the chooser's root.
		for (String folder : storage.getPath().substring(1).split("/")) openLocalFolder(folder);
		assertEquals(storage.getName(), String.valueOf(device.top().getActionBar().getSubtitle()));
		device.tap(text(R.string.new_folder));
		device.typeInDialog("Saved");
		device.tap(text(android.R.string.ok));
		openLocalFolder("Saved");
		device.tap(text(R.string.choose_this_folder));
		// Choosing the folder returns to MainActivity, where the copy is made and reported with
		// copy_ok.
		assertTrue(device.top() instanceof MainActivity);
		awaitText(device, text(R.string.copy_ok));
		assertEquals("keep me", new String(Files.readAllBytes(new File(storage, "Saved/notes.txt").toPath())));
	}

	@Test
	public void saveIntoTheFolderHoldingTheCopyKeepsItWhole() throws Exception {
		signedIn();
		downloaded("/notes.txt", "keep me".getBytes());
		openFavourites();
		device.tapIn("leftLayout", "notes.txt");
		device.tapIn("btn_save", "notes.txt");
		// Walks to the folder that already holds the favourite's copy, so source and target are
		// one file. Its content must come through unchanged.
		for (String folder : local("/notes.txt").getParent().substring(1).split("/")) openLocalFolder(folder);
		device.tap(text(R.string.choose_this_folder));
		awaitText(device, text(R.string.copy_ok));
		assertEquals("keep me", new String(Files.readAllBytes(local("/notes.txt").toPath())));
	}

	@Test
	public void openInAGalleryWithNoFinishedImageShowsTheMessage() throws Exception {
		signedIn();
		favourite("/a.png", new byte[10], 0);
		// The gallery is built directly, with CUR_IMG_PATH naming a favourite that is still
		// queued. It is torn down at the end.
		ActivityController<BrowseFavoriteImageActivity> gallery = Robolectric.buildActivity(BrowseFavoriteImageActivity.class,
				new Intent().putExtra("CUR_IMG_PATH", local("/a.png").getPath())).setup();
		// A RoboMenuItem titled open_in goes straight to onOptionsItemSelected, so no menu has to
		// be opened.
		gallery.get().onOptionsItemSelected(new RoboMenuItem().setTitle(text(R.string.open_in)));
		assertEquals(text(R.string.update_frist), ShadowToast.getTextOfLatestToast());
		gallery.pause().stop().destroy();
	}

	@Test
	public void aFolderThatCannotBeListedLeavesTheChooserWhereItWas() throws Exception {
		File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
		new File(docs, "Old").mkdirs();
		// No sign-in is needed: the phone folder chooser starts at "/" and only lists local
		// folders.
		device.start(new Intent(RuntimeEnvironment.getApplication(), ChooseLocalFolderActivity.class).putExtra("CUR_PATH", "/"));
		for (String folder : docs.getPath().substring(1).split("/")) openLocalFolder(folder);
		// Another app removes the folder while the chooser still lists it.
		new File(docs, "Old").delete();
		openLocalFolder("Old");
		// The failed open must leave the chooser in Docs, the folder it was showing.
		assertEquals("Docs", String.valueOf(device.top().getActionBar().getSubtitle()));
	}

	@Test
	public void newFolderDialogsOfBothChoosersOutliveATurnOfThePhone() throws Exception {
		signedIn();
		for (Class<?> chooser : new Class<?>[] {ChooseLocalFolderActivity.class, ChooseFolderActivity.class}) {
			device.start(new Intent(RuntimeEnvironment.getApplication(), chooser).putExtra("CUR_PATH", "/").putExtra("CUR_GROUP_ID", me.user.userId));
			device.tap(text(R.string.new_folder));
			// After device.rotate the new-folder dialog must still be present. back then closes it
			// before the next chooser is tried.
			device.rotate();
			assertTrue(chooser.getSimpleName(), device.dialog() != null);
			device.back();
		}
	}

	private void openLocalFolder(String name) {
		// Looks for the row by its FileListItem name among all adapter items, scrolls to it and
		// clicks it as a tap would. If nothing matches, the test fails with the folder's name.
		ListView list = device.view("choose_local_folder_list");
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(((FileListItem) list.getAdapter().getItem(i)).name)) {
				list.setSelection(i);
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				device.settle();
				return;
			}
		}
		throw new AssertionError("no folder " + name);
	}

	@Test
	public void deleteAsksThenRemovesTheFavouriteItsCopyAndTheCloudStar() throws Exception {
		signedIn();
		downloaded("/notes.txt", put("/notes.txt", 10));
		device.launch();
		device.tap(text(R.string.my_home));
		// Before the delete, the cloud tab shows the favourite icon on the file's row.
		assertEquals(View.VISIBLE, device.inRow("file_favorite_icon", "notes.txt").getVisibility());
		tab(2);
		device.tapIn("leftLayout", "notes.txt");
		device.tapIn("btn_delete", "notes.txt");
		assertTrue(device.read().contains(text(R.string.deletefile_warning)));
		device.tap(text(android.R.string.ok));
		// Confirming removes the database row and the local copy, and the cloud tab's icon then
		// disappears too.
		assertTrue(db.loadFavoriteDatas().isEmpty());
		assertFalse(local("/notes.txt").exists());
		tab(0);
		assertEquals(View.GONE, device.inRow("file_favorite_icon", "notes.txt").getVisibility());
	}

	@Test
	public void arrowOpensAndClosesTheRowsOperations() throws Exception {
		signedIn();
		downloaded("/a.txt", new byte[1]);
		downloaded("/b.txt", new byte[1]);
		openFavourites();
		awaitText(device, "b.txt");
		device.tapIn("leftLayout", "a.txt");
		// Only one row's operations are open at a time: opening b closes a, and tapping b again
		// closes it.
		assertEquals(View.VISIBLE, device.inRow("file_operator", "a.txt").getVisibility());
		device.tapIn("leftLayout", "b.txt");
		assertEquals(View.GONE, device.inRow("file_operator", "a.txt").getVisibility());
		assertEquals(View.VISIBLE, device.inRow("file_operator", "b.txt").getVisibility());
		device.tapIn("leftLayout", "b.txt");
		assertEquals(View.GONE, device.inRow("file_operator", "b.txt").getVisibility());
	}
}
