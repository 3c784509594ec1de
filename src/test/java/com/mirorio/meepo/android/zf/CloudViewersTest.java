/*
 * Tests how the app opens cloud files: a tapped file is downloaded to a per-user folder and handed
 * to another app, pictures page in a gallery, and audio and video play from a stream URL. Each
 * test signs in, puts files at server paths with put, launches the app through the inherited
 * device and opens the home folder. It then drives taps and checks what the screen shows, the
 * intents recorded for other apps, and the bytes of the local copies or of the streamed URLs. Two
 * helpers stand in for the network: a local socket server that cuts every reply short, and a plain
 * HTTP fetch as a media player would do it.
 */
package com.mirorio.meepo.android.zf;

import static com.mirorio.meepo.android.zf.CloudJobsTest.put;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.VideoView;

import com.mirorio.meepo.android.zf.activities.BrowseImageActivity;
import com.mirorio.meepo.android.zf.activities.PlayMusicActivity;
import com.mirorio.meepo.android.zf.activities.ShowVideoActivity;
import com.mirorio.meepo.android.zf.dao.DaoMonitor;
import com.mirorio.meepo.android.zf.internal.MeePoUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;

/** Opening cloud files: other apps (C3), the picture gallery (C4), the players (C5). */
public class CloudViewersTest extends JobTest {

	/**
	 * Encodes a solid-colour picture as PNG bytes. The gallery tests give each picture its own
	 * width and height so that the width shown on the current page tells which picture is
	 * displayed.
	 */
	static byte[] png(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Reads a string resource of the app, so taps and menu choices use the same text the screen
	 * shows.
	 */
	String s(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Taps the row and returns the one intent it handed to another app. */
	Intent openOutside(String row) {
		// Clearing first makes the size check count only the intents this one tap produced.
		device.external.clear();
		device.tap(row);
		assertEquals(1, device.external.size());
		return device.external.get(0);
	}

	@Test
	public void c03FileIsDownloadedOnceAndHandedToAnotherApp() throws Exception {
		// The signed-in user's id names the folder that local copies are kept under.
		String home = signIn().user.userId;
		put("/a.txt", "first".getBytes("UTF-8"));
		device.launch();
		device.tap(s(R.string.my_home));
		Intent view = openOutside("a.txt");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// The intent's data is a file URI, so its path is the local copy itself.
		File copy = new File(view.getData().getPath());
		assertEquals(new File(MainApplication.filesPath, "Cloud/" + home + "/a.txt"), copy);
		assertEquals("first", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));

		// The same version opens the copy it has; a new one is fetched.
		Files.write(copy.toPath(), "kept".getBytes("UTF-8"));
		openOutside("a.txt");
		assertEquals("kept", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
		// Putting new content gives the file a new version, so this open must replace the local
		// copy with the server's bytes.
		put("/a.txt", "second".getBytes("UTF-8"));
		openOutside("a.txt");
		assertEquals("second", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
	}

	@Test
	public void c04GalleryPagesThroughTheFoldersImagesAndOpensOneElsewhere() throws Exception {
		// The gallery is expected to page only through the folder's pictures: with a.png, b.png
		// and notes.txt, tapping b.png shows page "2/2", so the text file is not counted.
		String home = signIn().user.userId;
		byte[] wide = png(40, 30, 0xffff0000);
		put("/a.png", wide);
		put("/b.png", png(30, 40, 0xff0000ff));
		put("/notes.txt");
		device.launch();
		device.tap(s(R.string.my_home));
		device.tap("b.png");
		assertTrue(device.top() instanceof BrowseImageActivity);
		assertEquals("b.png", device.top().getActionBar().getTitle());
		assertEquals("2/2", device.top().getActionBar().getSubtitle());
		// b.png is 30 wide and a.png is 40 wide, so the width on screen tells which one has
		// loaded; the wait covers the download that runs in the background.
		CloudJobsTest.await(device, () -> shownWidth() == 30);

		GalleryViewPager pager = device.view("viewer");
		// Paging back to the first item shows that the title and the "1/2" subtitle follow the
		// page shown.
		pager.setCurrentItem(0);
		device.settle();
		assertEquals("a.png", device.top().getActionBar().getTitle());
		assertEquals("1/2", device.top().getActionBar().getSubtitle());
		CloudJobsTest.await(device, () -> shownWidth() == 40);

		device.menu(s(R.string.open_in));
		// Open in hands the current picture to another app; its data must point at the local copy,
		// and that copy must hold exactly the bytes that were put.
		Intent view = device.external.get(0);
		assertEquals("image/png", view.getType());
		assertEquals(new File(MainApplication.filesPath, "Cloud/" + home + "/a.png").getPath(), view.getData().getPath());
		assertArrayEquals(wide, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
	}

	/** A content host whose connection drops halfway through every file it sends. */
	static ServerSocket cutShort(byte[] bytes) throws IOException {
		// Port 0 lets the system choose a free port, and binding to loopback keeps the server
		// local; the caller reads the chosen port from getLocalPort.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			// Serves one connection after another until accept throws, which happens once the
			// caller closes the server socket, and the thread then returns.
			while (true) {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					// Reads and discards the request line and headers up to the empty line that
					// ends them.
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
					}
					OutputStream out = s.getOutputStream();
					// Announces a chunked body whose first chunk is half the file, e.g. 600 bytes
					// for a 1200-byte picture, given in hex as 258, then sends those 600 bytes.
					out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(bytes.length / 2) + "\r\n").getBytes());
					out.write(bytes, 0, bytes.length / 2);
					// The try-with-resources closes the socket next, before the chunk's closing
					// line and the final zero-length chunk, so the client sees the connection end
					// in the middle of the body.
					out.flush();
				} catch (IOException closed) {
					return;
				}
			}
		});
		// A daemon thread does not keep the JVM alive if the server is never closed.
		t.setDaemon(true);
		t.start();
		return server;
	}

	@Test
	public void c04PictureCutShortByTheNetworkIsFetchedAgainOnTheNextView() throws Exception {
		String home = signIn().user.userId;
		byte[] picture = png(40, 30, 0xffff0000);
		put("/a.png", picture);
		// The content host is swapped for the cutting server below, so the real value is kept for
		// restoring it afterwards.
		String contentHost = MainApplication.api_content_host;
		device.launch();
		device.tap(s(R.string.my_home));
		try (ServerSocket cut = cutShort(picture)) {
			MainApplication.api_content_host = "http://127.0.0.1:" + cut.getLocalPort();
			device.tap("a.png");
			// A version of -1 means the interrupted download was not recorded as a cached copy of
			// /a.png, which is what lets the next view fetch it again.
			assertEquals(-1, new DaoMonitor(device.top()).getCacheDataVersion(home, "/a.png"));
		}
		// With the real content host back, going back and opening the picture again must download
		// the whole file, checked by the length of the local copy.
		MainApplication.api_content_host = contentHost;
		device.back();
		device.tap("a.png");
		File copy = new File(MainApplication.filesPath, "Cloud/" + home + "/a.png");
		CloudJobsTest.await(device, () -> copy.length() == picture.length);
	}

	@Test
	public void c04GalleryLeftWhileItsListLoadsLoadsItOnReturn() throws Exception {
		signIn();
		// The activity is built directly with Robolectric rather than through the device, so no
		// settle runs between its resume and its pause and its list request is still pending when
		// it is left.
		put("/a.png", png(40, 30, 0xffff0000));
		device.launch();
		device.tap(s(R.string.my_home));
		// Opened and left before the main thread takes the list.
		ActivityController<BrowseImageActivity> gallery = Robolectric.buildActivity(BrowseImageActivity.class,
				new Intent().putExtra("CUR_IMG_PATH", "/a.png")).create().start().postCreate(null).resume();
		gallery.pause().stop();
		// After coming back, settle lets the pending work finish; the title must come from the
		// list and no error dialog may be shown. The activity is destroyed by hand because the
		// device does not track it.
		gallery.restart().resume().visible();
		device.settle();
		assertEquals("a.png", gallery.get().getActionBar().getTitle());
		assertNull(device.dialog());
		gallery.pause().stop().destroy();
	}

	/** The width of the picture on the current page, 0 while there is none. */
	int shownWidth() {
		GalleryViewPager pager = device.view("viewer");
		// Returns 0 until a bitmap is on the page, so callers can wait for a width to appear.
		if (pager.mCurrentView == null || !(pager.mCurrentView.getDrawable() instanceof BitmapDrawable)) return 0;
		return ((BitmapDrawable) pager.mCurrentView.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void c05AudioAndVideoPlayFromTheServersStreamUrl() throws Exception {
		signIn();
		// The song is all zeros but for one byte, so a reply of the right length but wrong content
		// still fails the comparison.
		byte[] song = new byte[5000], clip = new byte[7000];
		// Values run 0 to 250 and repeat every 251 bytes, so a range taken from the wrong offset
		// shows up as different bytes.
		for (int i = 0; i < clip.length; i++) clip[i] = (byte) (i % 251);
		song[4321] = 7;
		put("/song.mp3", song);
		put("/my clip.mp4", clip);
		device.launch();
		device.tap(s(R.string.my_home));

		device.tap("song.mp3");
		assertTrue(device.top() instanceof PlayMusicActivity);
		// The player's URL is fetched the way a media player would, and it must return the whole
		// file.
		assertArrayEquals(song, fetch(player("play_music_view"), null));
		device.back();

		device.tap("my clip.mp4");
		assertTrue(device.top() instanceof ShowVideoActivity);
		String url = player("surface_view");
		// The slash and the space of the path are percent-encoded into a single path segment of
		// the URL.
		assertTrue(url, url.contains("/files/%2Fmy%20clip.mp4?"));
		assertArrayEquals(clip, fetch(url, null));
		// A Range header is inclusive at both ends, so 1000-1099 is 100 bytes, the same as
		// copyOfRange from 1000 to 1100.
		assertArrayEquals(Arrays.copyOfRange(clip, 1000, 1100), fetch(url, "bytes=1000-1099"));
	}

	String player(String id) {
		VideoView player = device.view(id);
		// The shadow records the URI the activity gave the VideoView, without any media being
		// played.
		return shadowOf(player).getVideoURIString();
	}

	/** What a media player gets from the URL, whole or for a byte range. */
	static byte[] fetch(String url, String range) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (range != null) c.setRequestProperty("Range", range);
		// A full request must answer 200 and a range request 206 Partial Content; any other code
		// fails the test before the body is read.
		assertEquals(range == null ? 200 : 206, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void viewerIsChosenByTheNamesExtensionInAnyCase() {
		assertTrue(MeePoUtils.isImage("/a/Photo.JPG"));
		// A file named only png, with no dot, is not a picture; the extension is what counts,
		// whatever its case.
		assertFalse(MeePoUtils.isImage("/a/png"));
		assertTrue(MeePoUtils.isSupportedAudio("song.Mp3"));
		assertFalse(MeePoUtils.isSupportedAudio("song.mp3.txt"));
		// Videos the player cannot stream go to another app like any other file.
		assertTrue(MeePoUtils.isSupportedVideo("clip.MP4"));
		// An avi file is recognised as video but is not supported for streaming, so it goes to
		// another app.
		assertTrue(MeePoUtils.isVideo("clip.avi"));
		assertFalse(MeePoUtils.isSupportedVideo("clip.avi"));
	}
}
