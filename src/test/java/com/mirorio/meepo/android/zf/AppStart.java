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
 * type ID TEXT, tap ID-or-TEXT, row TEXT, menu TITLE, dialog TEXT (types into the dialog's field),
 * back, wait SECONDS, show. After each show and at the end it prints the screen's text and saves a
 * PNG under target/screens. -Dsd=false starts the device without external storage.
 * Not a test: surefire runs it only when named (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private int shot = 0;

	@Test
	public void run() throws Exception {
		Device.startServer();
		Device device = new Device(!"false".equals(System.getProperty("sd")));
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
				device.type(t[0], t.length > 1 ? t[1] : "");
				break;
			case "tap":
				device.tap(arg);
				break;
			case "row":
				device.tapRow(arg);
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
			case "wait":
				Thread.sleep((long) (Double.parseDouble(arg) * 1000));
				device.settle();
				break;
			case "show":
				show(device);
				break;
			default:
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
			File png = device.picture(new File("target/screens", String.format("%02d-%s.png", ++shot, device.top().getClass().getSimpleName())));
			System.out.println("[picture] " + png.getPath());
		}
	}
}
