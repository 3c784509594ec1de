/*
 * Exercises the upload engine end to end against the server replacement. Uploads are fed either by
 * posting UploadFilesEvent on UploadFragment's bus or by writing rows through DaoMonitor. Each
 * test then waits for status 2, which done treats as finished, and reads the bytes back from the
 * data service. Tests differ in how a row reaches the dispatcher: a permit released on
 * MainApplication.dataSemaphore, the dispatcher finding it unprompted, or onCreate resuming
 * left-over work. localFile, cloudBytes, await and awaitText are static so that UploadJobsTest
 * reuses them.
 */
package com.mirorio.meepo.android.zf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.mirorio.meepo.android.zf.accountservice.UserInfo;
import com.mirorio.meepo.android.zf.dao.DaoMonitor;
import com.mirorio.meepo.android.zf.dao.MeePoData;
import com.mirorio.meepo.android.zf.events.UploadFilesEvent;
import com.mirorio.meepo.android.zf.fragments.UploadFragment;
import com.mirorio.meepo.android.zf.local.LocalLoginSession;
import com.mirorio.meepo.android.zf.metaservice.Meta;
import com.mirorio.meepo.android.zf.net.DataServiceClient;
import com.mirorio.meepo.android.zf.net.MetaServiceClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** The transfer engine (DataDispatcher, NetTask, DaoMonitor) moving uploads to the server replacement. */
public class TransferTest extends JobTest {
	/**
	 * File sizes are built from it so they cross chunk boundaries; for example 2 * CHUNK + 1000 is
	 * 525288 bytes.
	 */
	static final int CHUNK = 256 * 1024;

	static File localFile(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeding Random with the size makes the contents repeatable for a given size and unlike a
		// run of zeros, so a misplaced chunk shows up as a byte mismatch.
		new Random(size).nextBytes(bytes);
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}

	static byte[] cloudBytes(String groupId, String path) throws Exception {
		String token = LocalLoginSession.getInstance().getCurrentToken();
		// Reads with the current session's token; try-with-resources closes the stream even when
		// reading throws.
		try (InputStream in = new DataServiceClient(MainApplication.api_content_host, token).read(groupId, path, 0, 0, -1)) {
			return in.readAllBytes();
		}
	}

	/** Runs the app until the screen shows the text; returns the screen. */
	static String awaitText(Device device, String text) {
		// The one-element array lets the lambda keep the last screen it read, since a captured
		// local must be effectively final.
		String[] screen = {""};
		await(device, () -> (screen[0] = device.read()).contains(text));
		return screen[0];
	}

	private DaoMonitor db;

	private DaoMonitor dao() {
		// Created on first use, which in these tests comes after signIn.
		if (db == null) db = new DaoMonitor(RuntimeEnvironment.getApplication());
		return db;
	}

	static MeePoData upload(String groupId, String cloudPath, File file, long offset, String uploadId) {
		// Argument order matches UploadJobsTest.row. The id is null and is read back from the row
		// after addData. The row starts not stopped, at status 0, with the given upload id, not
		// queued and without error, and its length is taken from the file.
		return new MeePoData(null, groupId, cloudPath, file.getAbsolutePath(), offset, file.length(), true, false, (short) 0, uploadId, false, 0L, false);
	}

	/** Runs the app until the condition holds (at most a minute). */
	static void await(Device device, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			// The condition is checked before each settle, so one that is already true costs no
			// wait. After 60000 ms the assertion fails with "timed out".
			assertTrue("timed out", System.currentTimeMillis() < end);
			device.settle(100);
		}
	}

	private boolean done(long id) {
		MeePoData row = dao().getDataById(id);
		// A missing row counts as not done, so a row not yet written keeps the wait going.
		return row != null && row.getStatus() == 2;
	}

	@Test
	public void queuedFileGoesUpInChunksIsCommittedAndStandsInTheCloudFolder() throws Exception {
		UserInfo me = signIn();
		device.launch();
		File file = localFile("report.bin", 2 * CHUNK + 1000);
		// Posts straight to UploadFragment's bus without the pickers: one local path, destination
		// /docs, for the signed-in user.
		UploadFragment.mBus.post(new UploadFilesEvent(Collections.singleton(file.getPath()), "/docs", me.user.userId));
		await(device, () -> dao().loadUploadDatas().size() == 1 && done(dao().loadUploadDatas().get(0).getId()));

		String token = LocalLoginSession.getInstance().getCurrentToken();
		Meta folder = new MetaServiceClient(MainApplication.api_host, token).getMeta(me.user.userId, "/docs", true);
		assertEquals("report.bin", folder.metaList.get(0).name);
		// size is boxed; the cast selects assertEquals(long, long).
		assertEquals(file.length(), (long) folder.metaList.get(0).size);
		assertArrayEquals(Files.readAllBytes(file.toPath()), cloudBytes(me.user.userId, "/docs/report.bin"));
	}

	@Test
	public void emptyFileUploads() throws Exception {
		UserInfo me = signIn();
		device.launch();
		// A zero-byte file must still finish, and the server meta must report size 0.
		File file = localFile("empty.txt", 0);
		UploadFragment.mBus.post(new UploadFilesEvent(Collections.singleton(file.getPath()), "/", me.user.userId));
		await(device, () -> dao().loadUploadDatas().size() == 1 && done(dao().loadUploadDatas().get(0).getId()));
		String token = LocalLoginSession.getInstance().getCurrentToken();
		assertEquals(0L, (long) new MetaServiceClient(MainApplication.api_host, token).getMeta(me.user.userId, "/empty.txt", false).size);
	}

	@Test
	public void refusedChunkMarksTheRowAsErrorAndARetryStartsOver() throws Exception {
		UserInfo me = signIn();
		device.launch();
		// Opens the upload tab so its list can later show the error text.
		device.tap(device.top().getResources().getStringArray(R.array.tab_titles)[1]);
		File file = localFile("big.bin", 2 * CHUNK + 5);
		// An upload the server no longer knows, as after its expiry.
		MeePoData row = upload(me.user.userId, "/big.bin", file, CHUNK, "expired");
		dao().addData(row);
		// One permit tells the dispatcher a row is waiting;
		// dispatcherPicksUpARowWhoseReleaseItMissed covers the case without it.
		MainApplication.dataSemaphore.release();
		await(device, () -> dao().getDataById(row.getId()).getError());
		MeePoData failed = dao().getDataById(row.getId());
		// After the refusal the row must be reset to offset 0 with an empty upload id, so a retry
		// starts the file over.
		assertEquals(0L, (long) failed.getOffset());
		assertEquals("", failed.getUploadId());
		awaitText(device, device.top().getString(R.string.upload_error));

		// Tapping the failed row in the list is the retry; it must then upload the whole file.
		device.tap("big.bin");
		await(device, () -> done(row.getId()));
		assertArrayEquals(Files.readAllBytes(file.toPath()), cloudBytes(me.user.userId, "/big.bin"));
	}

	@Test
	public void transferLeftRunningResumesAfterTheAppRestarts() throws Exception {
		UserInfo me = signIn();
		File file = localFile("half.bin", 2 * CHUNK + 7);
		byte[] bytes = Files.readAllBytes(file.toPath());
		String token = LocalLoginSession.getInstance().getCurrentToken();
		String uploadId = new DataServiceClient(MainApplication.api_content_host, token)
				.chunkedUpload(null, me.user.userId, 0, Arrays.copyOf(bytes, CHUNK)).uploadId;
		// What a process ended during the second chunk leaves behind: running, queued, half sent.
		MeePoData row = upload(me.user.userId, "/half.bin", file, CHUNK, uploadId);
		row.setStatus((short) 1);
		row.setQueued(true);
		dao().addData(row);

		// Rerunning onCreate acts as the restart. No permit is released, so the app has to find
		// the running row by itself.
		RuntimeEnvironment.getApplication().onCreate();
		await(device, () -> done(row.getId()));
		assertArrayEquals(bytes, cloudBytes(me.user.userId, "/half.bin"));
	}

	@Test
	public void dispatcherPicksUpARowWhoseReleaseItMissed() throws Exception {
		UserInfo me = signIn();
		File file = localFile("late.bin", 1000);
		MeePoData row = upload(me.user.userId, "/late.bin", file, 0, null);
		dao().addData(row); // no permit released
		// No activity is launched here; await only settles the device until the dispatcher
		// finishes the row.
		await(device, () -> done(row.getId()));
		assertArrayEquals(Files.readAllBytes(file.toPath()), cloudBytes(me.user.userId, "/late.bin"));
	}
}
