/*
 * Plays the device's media store and camera app for tests. install registers one provider under
 * MediaStore's authority and fills it with generated JPEGs and random-byte videos on external
 * storage, recording each file as a row in an in-memory list. query answers from that list by the
 * uri's kind, an optional id and a one-column selection, and call records a row for a file the
 * camera wrote. camera is run after the app has fired its capture intents: it writes each picture,
 * answers the activity with RESULT_OK and settles the device.
 */
package com.mirorio.meepo.android.zf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Stand-in for two parts of the device that are not the app's: the media store (a provider for
 * MediaStore's authority, answering image and video queries about files written here under the
 * external storage) and the camera app (answers ACTION_IMAGE_CAPTURE with a JPEG at EXTRA_OUTPUT).
 */
public class DeviceMedia extends ContentProvider {
	/**
	 * Rows in insertion order. A row's _ID is its index plus one, and images and videos share the
	 * same numbering. _ID is an Integer and every other value is a String.
	 */
	private final List<ContentValues> rows = new ArrayList<>();

	/**
	 * Registers the media store with albums Camera (one picture over 256 KiB) and Screenshots, a short
	 * video and a long one (64 MiB, so its upload runs long enough to be paused).
	 */
	public static DeviceMedia install() {
		// Creating and registering the provider for MediaStore.AUTHORITY makes content resolver
		// calls on media uris reach this object's rows.
		DeviceMedia media = Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
		File ext = Environment.getExternalStorageDirectory();
		// Ids follow call order, so the three images get 1 to 3 and the two videos get 4 and 5.
		// Each image's bucket is its parent folder's name, which is Camera or Screenshots here.
		media.image(new File(ext, "DCIM/Camera/IMG_0001.jpg"), 800, 600);
		media.image(new File(ext, "DCIM/Camera/IMG_0002.jpg"), 64, 48);
		media.image(new File(ext, "Pictures/Screenshots/Screenshot_1.jpg"), 120, 200);
		media.video(new File(ext, "Movies/VID_0001.mp4"), 300 * 1024, 65000);
		// 64 << 20 is 67,108,864 bytes. The short video above is 300 * 1024 = 307,200 bytes and
		// 65,000 ms long.
		media.video(new File(ext, "Movies/VID_0002.mp4"), 64 << 20, 600000);
		return media;
	}

	/**
	 * Writes the noise picture first, then records it as an images row whose bucket display name
	 * is the parent folder's name.
	 */
	public File image(File file, int width, int height) {
		jpeg(file, width, height);
		return add(file, "images", MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
	}

	public File video(File file, int size, int durationMillis) {
		byte[] bytes = new byte[size];
		// Seeding with the size makes the content repeatable: one size always yields the same
		// bytes.
		new Random(size).nextBytes(bytes);
		try {
			// The parent folders are made first because Files.write does not create them. An
			// IOException is rethrown unchecked, so callers need no throws clause.
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), bytes);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return add(file, "video", MediaStore.Video.Media.DURATION, durationMillis);
	}

	private File add(File file, String kind, String column, Object value) {
		ContentValues row = new ContentValues();
		row.put("kind", kind);
		// _ID is read before the add, so the first row in an empty list gets 1, the next gets 2,
		// and so on.
		row.put(MediaStore.MediaColumns._ID, rows.size() + 1);
		row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		// The duration or bucket name is stored as text because query compares it as a string with
		// args[0].
		row.put(column, String.valueOf(value));
		rows.add(row);
		return file;
	}

	/** Writes a JPEG of noise (hardly compressible, so 800x600 is over 256 KiB). */
	static void jpeg(File file, int width, int height) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// The seed is the pixel count, for example 800 * 600 = 480,000, so each size always draws
		// the same picture; every pixel gets an unrelated random colour.
		Random random = new Random(width * height);
		for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) img.setRGB(x, y, random.nextInt());
		try {
			file.getParentFile().mkdirs();
			ImageIO.write(img, "jpg", file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The camera app: answers each picture request the app made with a JPEG at EXTRA_OUTPUT and RESULT_OK. */
	public static void camera(Device device) {
		// Walks the intents the app sent outside itself. Only image capture requests are taken,
		// and each is removed so a later call cannot answer it again. All other intents stay in
		// the list for the test to inspect.
		for (Iterator<Intent> it = device.external.iterator(); it.hasNext();) {
			Intent request = it.next();
			if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) continue;
			it.remove();
			Uri uri = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// For a media uri, EXTRA_OUTPUT resolves back to this provider's query. Its DATA
			// column gives the path where the 320x240 picture is written.
			try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
				c.moveToFirst();
				jpeg(new File(c.getString(0)), 320, 240);
			}
			// The result goes to whichever activity is on top, with a null data intent. The
			// picture can be found only at the path EXTRA_OUTPUT named.
			shadowOf(device.top()).receiveResult(request, Activity.RESULT_OK, null);
		}
		device.settle();
	}

	/** Rows of the uri's kind (content://media/external/images/media[/ID] or .../video/media), filtered by a "column=?" selection. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// The cursor carries exactly the requested columns, and a column a row lacks comes back as
		// null.
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : rows) {
			if (!uri.getPathSegments().get(1).equals(row.getAsString("kind"))) continue;
			if (uri.getPathSegments().size() > 3 && !uri.getLastPathSegment().equals(row.getAsString(MediaStore.MediaColumns._ID))) continue;
			// The column is the text before the first '=', and only args[0] is compared. For
			// example, bucket_display_name=? with Camera matches both pictures in DCIM/Camera.
			if (selection != null && !args[0].equals(row.getAsString(selection.substring(0, selection.indexOf('='))))) continue;
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	/** MediaStore.scanFile (Android turns the camera's file:// EXTRA_OUTPUT into a content uri with it). */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// method and extras are ignored: every call records arg as a new images row, with its
		// parent folder's name as the bucket.
		add(new File(arg), "images", MediaStore.Images.Media.BUCKET_DISPLAY_NAME, new File(arg).getParentFile().getName());
		Bundle out = new Bundle();
		// After the add, rows.size() equals the new row's _ID. The uri returned under EXTRA_STREAM
		// therefore finds that file through query.
		out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.size()));
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes are not modelled: insert, delete and update always throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}
}
