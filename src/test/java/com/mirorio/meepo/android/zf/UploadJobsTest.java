/*
 * Tests the upload tab's jobs through its screens. openUploads signs a fresh user in, installs
 * DeviceMedia as the media store and opens the second tab. Tests then pick pictures, videos, files
 * or a camera shot, or insert rows with row to drive the list's states, pause, delete and menu
 * actions. Waiting and byte checks reuse TransferTest's static helpers. db and me are set by
 * openUploads, so row and awaitUploaded must come after it. FailingMedia and the comparator test
 * stand apart from this flow.
 */
package com.mirorio.meepo.android.zf;

import static com.mirorio.meepo.android.zf.TransferTest.await;
import static com.mirorio.meepo.android.zf.TransferTest.awaitText;
import static com.mirorio.meepo.android.zf.TransferTest.cloudBytes;
import static com.mirorio.meepo.android.zf.TransferTest.localFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirorio.meepo.android.zf.accountservice.UserInfo;
import com.mirorio.meepo.android.zf.activities.SelectAlbumActivity;
import com.mirorio.meepo.android.zf.activities.SelectImagesActivity;
import com.mirorio.meepo.android.zf.dao.DaoMonitor;
import com.mirorio.meepo.android.zf.dao.MeePoData;
import com.mirorio.meepo.android.zf.events.UploadFilesEvent;
import com.mirorio.meepo.android.zf.fragments.UploadFragment;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.net.MetaServiceClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The upload tab, its pickers (media store and camera from DeviceMedia) and its list. */
public class UploadJobsTest extends JobTest {
	private DaoMonitor db;
	private UserInfo me;

	/**
	 * Formats a resource string the way the screens do; for example upload_cnt with 2 gives the
	 * button text for two selected items.
	 */
	private String text(int id, Object... args) {
		return String.format(RuntimeEnvironment.getApplication().getString(id), args);
	}

	/** A signed-in user on the upload tab, with the device's media store. */
	private void openUploads() throws Exception {
		me = signIn();
		db = new DaoMonitor(RuntimeEnvironment.getApplication());
		DeviceMedia.install();
		device.launch();
		device.tap(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.tab_titles)[1]);
	}

	private void awaitUploaded(int count) {
		await(device, () -> {
			List<MeePoData> rows = db.loadUploadDatas();
			// Any unfinished row ends the check at once. Only when every row is finished must the
			// count match, so an extra row keeps the wait going until the one-minute timeout.
			for (MeePoData row : rows) if (row.getStatus() != 2) return false;
			return rows.size() == count;
		});
	}

	private void tapItem(String grid, int position) {
		device.tapView(((ViewGroup) device.view(grid)).getChildAt(position));
	}

	private String buttonText() {
		return ((TextView) device.view("photo_upload_button")).getText().toString();
	}

	private File media(String path) {
		return new File(android.os.Environment.getExternalStorageDirectory(), path);
	}

	/** An upload row of a new local file (half sent when running). */
	private MeePoData row(String name, int size, int status, boolean queued, boolean stopped, boolean error) throws Exception {
		File file = localFile(name, size);
		// A running row (status 1) starts half sent, so size 100 gives offset 50.
		// listShowsProgressAndStates reads that 50 from the progress bar.
		MeePoData row = new MeePoData(null, me.user.userId, "/" + name, file.getPath(), status == 1 ? size / 2L : 0L, (long) size, true, stopped, (short) status, null,
				queued, 0L, error);
		db.addData(row);
		return row;
	}

	@Test
	public void uploadPictures() throws Exception {
		openUploads();
		device.tap("upload_img_btn");
		String albums = device.read();
		// The album list must show Camera on its own line, a photo count of 2, and Screenshots.
		assertTrue(albums, albums.contains("Camera\n") && albums.contains(text(R.string.photo_count, 2)) && albums.contains("Screenshots"));
		device.tapRow("Camera");
		tapItem("photo_grid_view", 0);
		tapItem("photo_grid_view", 1);
		assertEquals(text(R.string.upload_cnt, 2), buttonText());
		// The second tap on item 1 deselects it, dropping the count to 1. The next tap selects it
		// again, so two photos upload.
		tapItem("photo_grid_view", 1);
		assertEquals(text(R.string.upload_cnt, 1), buttonText());
		tapItem("photo_grid_view", 1);

		device.tap("photo_upload_button");
		assertTrue(device.top() instanceof MainActivity);
		awaitUploaded(2);
		assertArrayEquals(Files.readAllBytes(media("DCIM/Camera/IMG_0001.jpg").toPath()), cloudBytes(me.user.userId, "/IMG_0001.jpg"));
		assertArrayEquals(Files.readAllBytes(media("DCIM/Camera/IMG_0002.jpg").toPath()), cloudBytes(me.user.userId, "/IMG_0002.jpg"));
	}

	@Test
	public void uploadVideos() throws Exception {
		openUploads();
		device.tap("upload_video_btn");
		// The video row is picked by its duration text.
		device.tapRow("1:05");
		assertEquals(text(R.string.upload_cnt, 1), buttonText());
		device.tap("photo_upload_button");
		assertTrue(device.top() instanceof MainActivity);
		awaitUploaded(1);
		assertArrayEquals(Files.readAllBytes(media("Movies/VID_0001.mp4").toPath()), cloudBytes(me.user.userId, "/VID_0001.mp4"));
	}

	@Test
	public void uploadFiles() throws Exception {
		openUploads();
		device.tap("upload_file_btn");
		// The file picker must open at the root of external storage, shown as the subtitle.
		assertEquals(media("").getPath(), String.valueOf(device.top().getActionBar().getSubtitle()));
		device.tapRow("DCIM");
		device.tapRow("Camera");
		device.tapRow("IMG_0002.jpg");
		String screen = device.read();
		assertTrue(screen, screen.contains(text(R.string.select_files_count, 1)));
		device.tap("photo_upload_button");
		assertTrue(device.top() instanceof MainActivity);
		awaitUploaded(1);
		assertArrayEquals(Files.readAllBytes(media("DCIM/Camera/IMG_0002.jpg").toPath()), cloudBytes(me.user.userId, "/IMG_0002.jpg"));
	}

	@Test
	public void aFolderThatCannotBeListedLeavesTheFilePickerWhereItWas() throws Exception {
		// Created before the picker opens so that it is listed; it is removed only after the
		// picker has shown it.
		media("Old").mkdirs();
		openUploads();
		device.tap("upload_file_btn");
		// Another app removes the folder while the picker still lists it.
		media("Old").delete();
		device.tapRow("Old");
		// An unchanged subtitle shows the picker stayed at the storage root.
		assertEquals(media("").getPath(), String.valueOf(device.top().getActionBar().getSubtitle()));
	}

	/** A media store that fails every query, as one may while the storage is scanned or unmounted. */
	public static class FailingMedia extends DeviceMedia {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			throw new IllegalStateException("media store unavailable");
		}
	}

	@Test
	public void picturePickersShowAFailingMediaQueryAndClose() throws Exception {
		signIn();
		// Registers FailingMedia under the MediaStore authority, so every query the pickers make
		// throws. openUploads is not used here.
		Robolectric.setupContentProvider(FailingMedia.class, MediaStore.AUTHORITY);
		for (Class<?> picker : new Class<?>[] {SelectAlbumActivity.class, SelectImagesActivity.class}) {
			device.start(new Intent(RuntimeEnvironment.getApplication(), picker).putExtra("IMG_BUCKET", "Camera"));
			// Each picker must show the exception as a toast and close itself, leaving no top
			// activity. The toasts are cleared so the next picker's check starts empty.
			assertEquals("[java.lang.IllegalStateException: media store unavailable]", device.toasts.toString());
			assertEquals(null, device.top());
			device.toasts.clear();
		}
	}

	@Test
	public void takePhoto() throws Exception {
		openUploads();
		device.tap("upload_take_img_btn");
		// The first outside intent must be an image capture; DeviceMedia.camera then answers it.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, device.external.get(0).getAction());
		DeviceMedia.camera(device);
		awaitUploaded(1);
		File photo = MainApplication.capturedPhotoFile;
		// The shot is expected under /take_photo/ with the captured file's name, matching the
		// take_photo default that SettingsTest sees.
		String cloudPath = "/take_photo/" + photo.getName();
		assertEquals(cloudPath, db.loadUploadDatas().get(0).getCloudPath());
		assertArrayEquals(Files.readAllBytes(photo.toPath()), cloudBytes(me.user.userId, cloudPath));
	}

	@Test
	public void destinationIsChosenInTheCloud() throws Exception {
		openUploads();
		new MetaServiceClient(MainApplication.api_host, LocalLoginSession.getInstance().getCurrentToken()).createFolder(me.user.userId, "/Trips");
		device.tap("upload_img_btn");
		device.tapRow("Screenshots");
		device.tap("Change");
		assertEquals("ChooseFolderActivity", device.top().getClass().getSimpleName());
		device.tapRow("Trips");
		device.tap("bn_select_ok");
		// The destination label is the my_home text followed by the chosen folder's path.
		assertEquals(text(R.string.my_home) + "/Trips", ((TextView) device.view("selectUploadPathTV")).getText().toString());
		tapItem("photo_grid_view", 0);
		device.tap("photo_upload_button");
		awaitUploaded(1);
		assertArrayEquals(Files.readAllBytes(media("Pictures/Screenshots/Screenshot_1.jpg").toPath()),
				cloudBytes(me.user.userId, "/Trips/Screenshot_1.jpg"));
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void listShowsProgressAndStates() throws Exception {
		openUploads();
		// The rows are failed (error set), paused (stopped), waiting (queued), done (status 2) and
		// running (status 1, queued, half sent).
		row("failed.bin", 100, 0, false, false, true);
		row("paused.bin", 100, 0, false, true, false);
		row("waiting.bin", 100, 0, true, false, false); // in the pool's queue
		row("done.bin", 100, 2, false, false, false);
		row("running.bin", 100, 1, true, false, false);
		String screen = awaitText(device, "running.bin");
		// The 4 matches the four rows whose status is not 2.
		for (String s : new String[] {text(R.string.upload_file_uploading, 4), text(R.string.upload_error), text(R.string.upload_pause),
				text(R.string.upload_ready), text(R.string.upload_file_uploaded), text(R.string.select_cloud_dir_upload, text(R.string.my_home))}) {
			assertTrue(s + " in " + screen, screen.contains(s));
		}
		// running.bin is at offset 50 of 100 bytes.
		assertEquals(50, ((ProgressBar) device.view("uploadProgressBar")).getProgress());
	}

	@Test
	public void listOrderIsUnfinishedFirstThenNewestFirst() {
		List<MeePoData> rows = new ArrayList<>();
		for (long id = 1; id <= 4; id++) {
			// Ids 1 to 4: odd ids have status 2 and even ids status 0. Unfinished rows sort first,
			// newest id first within each group, giving 4, 2, 3, 1.
			rows.add(new MeePoData(id, "g", "/f", "/f", 0L, 1L, true, false, (short) (id % 2 == 1 ? 2 : 0), null, false, 0L, false));
		}
		// DataComparator is an inner class, so it needs a fragment instance, which new
		// UploadFragment() supplies.
		Collections.sort(rows, new UploadFragment().new DataComparator());
		List<Long> ids = new ArrayList<>();
		for (MeePoData row : rows) ids.add(row.getId());
		assertEquals(Arrays.asList(4L, 2L, 3L, 1L), ids);
	}

	@Test
	public void tapPausesARunningUploadAndResumesIt() throws Exception {
		openUploads();
		File file = media("Movies/VID_0002.mp4"); // 64 MiB
		UploadFragment.mBus.post(new UploadFilesEvent(Collections.singleton(file.getPath()), "/", me.user.userId));
		// Waits until sending has started (offset above 0), so the tap pauses an upload that is
		// running.
		await(device, () -> db.loadUploadDatas().size() == 1 && db.loadUploadDatas().get(0).getOffset() > 0);
		MeePoData row = db.loadUploadDatas().get(0);
		device.tap("VID_0002.mp4");
		awaitText(device, text(R.string.upload_pause));
		long offset = db.getDataById(row.getId()).getOffset();
		// An offset unchanged after 1.5 seconds shows the transfer has stopped. An offset below
		// the file length shows it stopped before finishing.
		Thread.sleep(1500);
		assertEquals(offset, (long) db.getDataById(row.getId()).getOffset());
		assertTrue(offset < file.length());

		device.tap("VID_0002.mp4");
		awaitUploaded(1);
		assertArrayEquals(Files.readAllBytes(file.toPath()), cloudBytes(me.user.userId, "/VID_0002.mp4"));
	}

	@Test
	public void deleteAsksThenRemovesTheTask() throws Exception {
		openUploads();
		row("paused.bin", 100, 0, false, true, false);
		awaitText(device, "paused.bin");
		// Taps a delete button by id; with a single row there is only one.
		device.tap("iv_task_del");
		assertTrue(device.read().contains(text(R.string.delete_task_warning)));
		device.tap(text(android.R.string.ok));
		assertTrue(db.loadUploadDatas().isEmpty());
		awaitText(device, text(R.string.no_upload_task));
	}

	@Test
	public void deleteRemovesTheTaskAskedForThoughANewerOneListsFirstMeanwhile() throws Exception {
		openUploads();
		row("a.bin", 100, 0, false, true, false);
		row("b.bin", 100, 0, false, true, false);
		awaitText(device, "a.bin");
		// tapIn presses the delete button in a.bin's row. c.bin is added while the dialog is open
		// and lists first, yet OK must still delete a.bin, leaving b.bin and c.bin.
		device.tapIn("iv_task_del", "a.bin");
		row("c.bin", 100, 0, false, true, false);
		awaitText(device, "c.bin");
		device.tap(text(android.R.string.ok));
		List<String> left = new ArrayList<>();
		for (MeePoData r : db.loadUploadDatas()) left.add(r.getCloudPath());
		Collections.sort(left);
		assertEquals(Arrays.asList("/b.bin", "/c.bin"), left);
	}

	@Test
	public void pauseAllPausesEveryUnfinishedUpload() throws Exception {
		openUploads();
		// Rows the dispatcher has not been told of yet, so they wait for its next round.
		MeePoData a = row("a.bin", 1 << 20, 0, false, false, false), b = row("b.bin", 1 << 20, 0, false, false, false);
		device.menu(text(R.string.upload_pause_all));
		assertTrue(db.getDataById(a.getId()).getStopped() && db.getDataById(b.getId()).getStopped());
		String screen = awaitText(device, "b.bin");
		// Splitting on the paused text and subtracting one counts how often it appears: once for
		// each of the two rows.
		assertEquals(screen, 2, screen.split(text(R.string.upload_pause)).length - 1);
		Thread.sleep(3500);
		// After 3.5 seconds, neither paused row may have finished.
		assertFalse(db.getDataById(a.getId()).getStatus() == 2 || db.getDataById(b.getId()).getStatus() == 2);
	}

	@Test
	public void deleteHistoryClearsTheFinishedUploads() throws Exception {
		openUploads();
		row("done1.bin", 100, 2, false, false, false);
		row("done2.bin", 100, 2, false, false, false);
		MeePoData paused = row("paused.bin", 100, 0, false, true, false);
		awaitText(device, "done2.bin");
		device.menu(text(R.string.upload_delete_history));
		assertEquals(1, db.loadUploadDatas().size());
		assertEquals(paused.getId(), db.loadUploadDatas().get(0).getId());
		String[] screen = {""};
		// Waits until the list no longer shows done1.bin. Then done2.bin must be gone too, while
		// paused.bin stays.
		await(device, () -> !(screen[0] = device.read()).contains("done1.bin"));
		assertTrue(screen[0], screen[0].contains("paused.bin") && !screen[0].contains("done2.bin"));
	}
}
