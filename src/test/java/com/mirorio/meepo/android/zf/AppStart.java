/*
 * Reads a start activity and a ';'-separated list of user steps from system properties and replays
 * them on a simulated device against the started test server. It prints what each shown screen
 * holds. Each step is split at its first space into a verb and an argument, and verbs that take
 * two parts split the argument once more. show prints the screen and any intents to other apps,
 * then forgets those intents and saves a numbered PNG.
 */
package com.mirorio.meepo.android.zf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): Robolectric creates MainApplication from the manifest, then the
 * launcher activity starts (or the activity named by -Dactivity), and the steps in -Dsteps run as
 * a user would, separated by ";":
 * type ID TEXT, tap ID-or-TEXT, tapin ID TEXT (the view ID in the list row showing TEXT), row TEXT,
 * item ID N (taps the N-th shown item of list or grid ID),
 * menu TITLE, dialog TEXT (types into the dialog's field), pick ID TEXT (chooses the entry showing
 * TEXT in spinner ID), search TEXT (the action bar's search
 * field, then enter), pull ID (pull-to-refresh), back, wait SECONDS, camera (the camera app
 * takes the picture the app asked for), show. After each show and at the end it prints the screen's
 * text and saves a PNG under target/screens. -Dsd=false starts the device without external storage;
 * with it, the device's media store (DeviceMedia) holds a few pictures and a video.
 * Not a test: surefire runs it only when named (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private int shot = 0;

	@Test
	public void run() throws Exception {
		Device.startServer();
		// Any value of sd other than exactly "false", including no value, gives a device with
		// external storage and the installed media.
		Device device = new Device(!"false".equals(System.getProperty("sd")));
		if (!"false".equals(System.getProperty("sd"))) DeviceMedia.install();
		String activity = System.getProperty("activity", "");
		if (activity.isEmpty()) device.launch();
		else device.start(activity);
		String steps = System.getProperty("steps", "");
		for (String step : steps.split(";")) {
			step = step.trim();
			if (step.isEmpty()) continue;
			System.out.println("> " + step);
			String[] w = step.split(" ", 2);
			String arg = w.length > 1 ? w[1] : "";
			switch (w[0]) {
			case "type":
				String[] t = arg.split(" ", 2);
				// A type step with only an ID types empty text. tapin and pick need both parts, or
				// reading the second one throws ArrayIndexOutOfBoundsException.
				device.type(t[0], t.length > 1 ? t[1] : "");
				break;
			case "tap":
				device.tap(arg);
				break;
			case "row":
				device.tapRow(arg);
				break;
			case "tapin":
				String[] in = arg.split(" ", 2);
				device.tapIn(in[0], in[1]);
				break;
			case "item":
				String[] n = arg.split(" ");
				// N is the zero-based child index in the ViewGroup, so "item grid 0" taps the
				// first child currently shown.
				device.tapView(((android.view.ViewGroup) device.view(n[0])).getChildAt(Integer.parseInt(n[1])));
				break;
			case "camera":
				DeviceMedia.camera(device);
				break;
			case "pick":
				String[] k = arg.split(" ", 2);
				device.pick(k[0], k[1]);
				break;
			case "search":
				device.search(arg);
				break;
			case "pull":
				device.pull(arg);
				break;
			case "menu":
				device.menu(arg);
				break;
			case "dialog":
				device.typeInDialog(arg);
				break;
			case "back":
				device.back();
				break;
			case "rotate":
				device.rotate();
				break;
			case "wait":
				// Seconds may be fractional: "wait 0.5" sleeps 500 ms, and the device is settled
				// afterwards.
				Thread.sleep((long) (Double.parseDouble(arg) * 1000));
				device.settle();
				break;
			case "show":
				show(device);
				break;
			default:
				// An unknown verb stops the run before any later step and before the final show.
				throw new IllegalArgumentException("unknown step " + step);
			}
		}
		show(device);
		device.close();
	}

	private void show(Device device) throws Exception {
		System.out.print(device.read());
		for (android.content.Intent i : device.external) System.out.println("[to another app] " + i);
		device.external.clear();
		if (device.top() != null) {
			// shot numbers the pictures in order (01-MainActivity.png, 02-…), so a listing sorted
			// by name follows the run.
			File png = device.picture(new File("target/screens", String.format("%02d-%s.png", ++shot, device.top().getClass().getSimpleName())));
			System.out.println("[picture] " + png.getPath());
		}
	}
}
