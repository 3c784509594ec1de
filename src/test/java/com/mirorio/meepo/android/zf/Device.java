/*
 * Plays the Android device and the user for Robolectric tests: it keeps its own back stack of
 * activity controllers, moves each through its lifecycle in the order Android does, and routes the
 * intents the activities start. After every action, settle runs the main looper and follow turns
 * started and finished activities into stack changes, delivers results to callers and records
 * toasts, until the app stays quiet. Views are found by resource id name or by shown text in the
 * top dialog or top activity, then tapped, typed into or read back as plain text. Tests must go
 * through these methods so that the stack and the looper stay in step with what Robolectric
 * records.
 */
package com.mirorio.meepo.android.zf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActionBar;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Host glue for Robolectric: plays the device and the user. It starts the app's activities the way
 * Android does (intents the app sends to its own components, results back to the caller), taps,
 * types, opens menus, goes back, and reads what the screen shows. Intents for other apps are only
 * recorded. It creates nothing the app creates itself.
 */
public class Device {
	/**
	 * The back stack, bottom first; the last controller is the activity on top.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Kept at the same indices as stack: the request code each activity was started with, or -1
	 * when it was not started for a result.
	 */
	private final List<Integer> requestCodes = new ArrayList<>();
	/** Intents the app handed to other apps (browser, viewers, camera). */
	public final List<Intent> external = new ArrayList<>();
	/**
	 * The toast count last seen, so that follow records a toast only when a new one has been
	 * shown.
	 */
	private int toastsSeen = 0;
	public final List<String> toasts = new ArrayList<>();

	/** Starts the server replacement when nothing answers on port 443. */
	public static void startServer() {
		// Anything accepting a connection on port 443 counts as a running server, and nothing is
		// started.
		try (Socket s = new Socket("127.0.0.1", 443)) {
			return;
		} catch (IOException notRunning) {
			// start it below
		}
		try {
			File script = new File(System.getProperty("user.dir"), "stubs/server/start.sh");
			Process p = new ProcessBuilder("bash", script.getPath()).inheritIO().start();
			// A non-zero exit code of the start script means the server could not be started and
			// the test cannot go on.
			if (p.waitFor() != 0) throw new IllegalStateException("server replacement did not start");
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A device with (or without) its external storage mounted. */
	public Device(boolean sdCard) {
		// Sets the mounted or removed state that Environment reports to the app for its external
		// storage.
		ShadowEnvironment.setExternalStorageState(sdCard ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
	}

	public Device() {
		this(true);
	}

	/** Taps the launcher icon: starts the manifest's MAIN/LAUNCHER activity. */
	public Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Asks the package manager for the manifest's launcher entry, as a home screen would, and
		// starts the first match.
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		if (found.isEmpty()) throw new IllegalStateException("no launcher activity in the manifest");
		main.setClassName(app, found.get(0).activityInfo.name);
		return start(main);
	}

	/** Starts a declared activity by its class name (simple names are looked up in the app's packages). */
	public Activity start(String name) {
		Application app = RuntimeEnvironment.getApplication();
		// A name with a dot is taken as a full class name; otherwise the app package is tried
		// first and its activities subpackage second.
		String full = name.contains(".") ? name : null;
		for (String pkg : new String[] {"", ".activities"}) {
			if (full != null) break;
			try {
				Class.forName(app.getPackageName() + pkg + "." + name);
				full = app.getPackageName() + pkg + "." + name;
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		return start(new Intent().setClassName(app, full));
	}

	public Activity start(Intent intent) {
		// -1 marks a start without a result, so nothing is delivered back when this activity
		// finishes.
		open(intent, -1);
		settle();
		return top();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode) {
		// The activity below must be read before the new controller is pushed, since top would
		// afterwards return the new one.
		Activity below = stack.isEmpty() ? null : top();
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// Android pauses the old activity before creating the new one; an activity that is already
		// finishing is left as it is.
		if (below != null && !below.isFinishing()) stack.get(stack.size() - 1).pause();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(c);
		requestCodes.add(requestCode);
		c.create();
		// An activity that finishes in onCreate never starts or resumes; follow removes it on the
		// next settle.
		if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible();
		// The old activity is stopped only after the new one is visible, as Android orders it. Its
		// index is looked up afresh because the stack has grown meanwhile.
		if (below != null && !below.isFinishing()) stack.get(stack.indexOf(findController(below))).stop();
	}

	private ActivityController<? extends Activity> findController(Activity a) {
		for (ActivityController<? extends Activity> c : stack) if (c.get() == a) return c;
		return null;
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the main looper and waits for background work until the app has been quiet for a while. */
	public void settle() {
		settle(600);
	}

	public void settle(long quietMillis) {
		long quietSince = System.currentTimeMillis();
		// Gives up after 30 seconds even if the app never goes quiet.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			// Runs the main looper's due tasks and moves its clock 20 ms forward, so delayed posts
			// also come due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			busy |= follow();
			// An AsyncTask still at work (a request to the server) keeps the app busy.
			busy |= ((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
			// Any activity restarts the quiet window; the loop ends only after quietMillis with
			// nothing to do, e.g. 600 ms for settle().
			if (busy) quietSince = System.currentTimeMillis();
			else if (System.currentTimeMillis() - quietSince > quietMillis) break;
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	/** Handles started and finished activities; true when anything changed. */
	private boolean follow() {
		boolean changed = false;
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric logs every start twice (with and without its request code), for the whole app.
		ShadowActivity.IntentForResult r;
		// Only starts recorded on the top activity are taken, one at a time; each may open a new
		// top, whose own starts the next pass picks up.
		while (!stack.isEmpty() && (r = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			// Drains the app-level record of the same start too, so that the two records stay
			// paired.
			shadowOf(app).getNextStartedActivity();
			route(r.intent, r.requestCode);
			changed = true;
		}
		// Walks from the top down, so removing an entry does not shift the indices still to be
		// visited.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity a = stack.get(i).get();
			if (a.isFinishing()) {
				ActivityController<? extends Activity> c = stack.remove(i);
				int code = requestCodes.remove(i);
				// After the removal, the entry was the top exactly when its index equals the new
				// size.
				boolean wasTop = i == stack.size();
				c.pause().stop().destroy();
				changed = true;
				if (wasTop && i > 0) {
					// A result goes back only to an activity that asked for one, with a code of 0
					// or more, and only when the finished activity was on top.
					if (code >= 0) {
						ShadowActivity sa = shadowOf(a);
						shadowOf(stack.get(i - 1).get()).receiveResult(new Intent().setClassName(app, a.getClass().getName()),
								sa.getResultCode(), sa.getResultIntent());
					}
					// The activity below comes back to the foreground unless it is finishing too,
					// in which case a later index of this loop removes it.
					if (!stack.get(i - 1).get().isFinishing()) stack.get(i - 1).restart().resume();
				}
			}
		}
		int shown = ShadowToast.shownToastCount();
		if (shown > toastsSeen) {
			toastsSeen = shown;
			toasts.add(ShadowToast.getTextOfLatestToast());
			changed = true;
		}
		return changed;
	}

	private void route(Intent intent, int requestCode) {
		ComponentName cn = intent.getComponent();
		// Only intents naming a component in the app's own package are opened; intents naming
		// another package or no component at all are recorded as going to other apps.
		if (cn != null && cn.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
			open(intent, requestCode);
		} else {
			external.add(intent);
		}
	}

	/** The dialog on top, or null. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The most recently shown dialog that is still showing is treated as the one on top.
		for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
		return null;
	}

	/** Where taps and reads go: the dialog on top, else the top activity's window. */
	public View screen() {
		Dialog d = dialog();
		return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
	}

	public <T extends View> T view(String idName) {
		// Looks up the id among the app's resources first, then among the platform's, e.g. for
		// list or content ids.
		int id = top().getResources().getIdentifier(idName, "id", top().getPackageName());
		if (id == 0) id = top().getResources().getIdentifier(idName, "id", "android");
		if (id == 0) throw new IllegalArgumentException("no id " + idName);
		// The dialog is searched first; a view that is only in the activity below a dialog is
		// still found through the second lookup.
		View v = screen().findViewById(id);
		if (v == null) v = top().getWindow().getDecorView().findViewById(id);
		if (v == null) throw new IllegalArgumentException("no view " + idName + " on screen");
		@SuppressWarnings("unchecked")
		T t = (T) v;
		return t;
	}

	public void type(String idName, String text) {
		TextView v = view(idName);
		v.setText(text);
		// A short quiet window is enough here since text changes only trigger listeners.
		settle(100);
	}

	/** Types into the only text field of the dialog on top. */
	public void typeInDialog(String text) {
		List<View> fields = new ArrayList<>();
		collect(screen(), EditText.class, fields);
		// The first visible text field of the screen is used; an empty screen throws
		// IndexOutOfBoundsException.
		EditText field = (EditText) fields.get(0);
		field.requestFocus();
		field.setText(text);
		// The keyboard's Done key, where the field asks for one (a NumberPicker takes the typed number only then).
		int done = android.view.inputmethod.EditorInfo.IME_ACTION_DONE;
		if ((field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION) == done) field.onEditorAction(done);
	}

	/** Taps a view given by its id name, or else the shown view whose text is the given one. */
	public void tap(String what) {
		View v = null;
		try {
			// An id name takes precedence; a text is looked for only when no view with that id
			// exists.
			v = view(what);
		} catch (IllegalArgumentException e) {
			v = withText(screen(), what);
		}
		if (v == null) throw new IllegalArgumentException("nothing to tap named " + what + "\n" + read());
		tapView(v);
	}

	public void tapView(View v) {
		View row = v;
		while (!row.hasOnClickListeners() && row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
		// When the click is not handled and the view is a list row, the tap becomes an item click
		// at the row's position.
		if (!row.performClick() && row.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			int pos = list.getPositionForView(row);
			list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		}
		settle();
	}

	/** Taps the row of a list that shows the given text. */
	public void tapRow(String text) {
		View v = withText(screen(), text);
		if (v == null) throw new IllegalArgumentException("no row shows " + text + "\n" + read());
		View row = v;
		while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		settle();
	}

	/** The view with the given id inside the list row that shows the given text. */
	public <T extends View> T inRow(String idName, String text) {
		View v = withText(screen(), text);
		if (v == null) throw new IllegalArgumentException("no row shows " + text + "\n" + read());
		View row = v;
		while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
		// The id is looked up only in the app's own package, and within the row only, so equal ids
		// in other rows are not picked.
		View target = row.findViewById(top().getResources().getIdentifier(idName, "id", top().getPackageName()));
		if (target == null) throw new IllegalArgumentException("no " + idName + " in the row of " + text);
		@SuppressWarnings("unchecked")
		T t = (T) target;
		return t;
	}

	/** Taps the view with the given id inside the list row that shows the given text. */
	public void tapIn(String idName, String text) {
		tapView(inRow(idName, text));
	}

	/** The view showing the text, preferring one on screen to one off it (e.g. in a neighbouring tab). */
	private static View withText(View root, String text) {
		// A first pass takes only views with a visible area on screen; the second accepts any
		// visible view, such as one in a tab scrolled out of sight.
		View shown = withText(root, text, true);
		return shown != null ? shown : withText(root, text, false);
	}

	private static View withText(View root, String text, boolean onScreen) {
		// A view that is not VISIBLE hides its whole subtree, so its children are not searched.
		if (root.getVisibility() != View.VISIBLE) return null;
		// The search is depth-first in child order, and the first match wins.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())
				&& (!onScreen || root.getGlobalVisibleRect(new android.graphics.Rect()))) return root;
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = withText(g.getChildAt(i), text, onScreen);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void collect(View root, Class<?> type, List<View> out) {
		if (root.getVisibility() != View.VISIBLE) return;
		if (type.isInstance(root)) out.add(root);
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, out);
		}
	}

	/** Chooses an item of the options menu (submenus included) by its title. */
	public void menu(String title) {
		Activity a = top();
		Menu m = optionsMenu(a);
		if (m == null) throw new IllegalStateException("no options menu");
		MenuItem item = find(m, title);
		if (item == null) throw new IllegalArgumentException("no menu item " + title + " in " + menuTitles());
		// Selecting through the activity calls its onOptionsItemSelected just as a tap on the
		// action bar would.
		a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
		settle();
	}

	public List<String> menuTitles() {
		List<String> out = new ArrayList<>();
		Menu m = optionsMenu(top());
		if (m != null) titles(m, out);
		return out;
	}

	/**
	 * The menu the action bar shows. Robolectric keeps it only when onCreateOptionsMenu calls
	 * super; otherwise the activity fills a fresh one, as the action bar would have it do.
	 */
	private static Menu optionsMenu(Activity a) {
		Menu m = shadowOf(a).getOptionsMenu();
		if (m == null) {
			m = new org.robolectric.fakes.RoboMenu(a);
			// Returning false from onCreateOptionsMenu means the activity shows no menu.
			if (!a.onCreateOptionsMenu(m)) return null;
			a.onPrepareOptionsMenu(m);
		}
		return m;
	}

	private static void titles(Menu m, List<String> out) {
		for (int i = 0; i < m.size(); i++) {
			MenuItem it = m.getItem(i);
			// Only leaf items are listed; a submenu's own title is left out.
			if (it.hasSubMenu()) titles(it.getSubMenu(), out);
			else out.add(String.valueOf(it.getTitle()));
		}
	}

	private static MenuItem find(Menu m, String title) {
		for (int i = 0; i < m.size(); i++) {
			MenuItem it = m.getItem(i);
			// A submenu item matching the title is returned itself before its children are
			// searched.
			if (title.contentEquals(it.getTitle())) return it;
			if (it.hasSubMenu()) {
				MenuItem sub = find(it.getSubMenu(), title);
				if (sub != null) return sub;
			}
		}
		return null;
	}

	/** Chooses the entry showing the given text in the spinner (or other list) with that id name. */
	public void pick(String idName, String text) {
		AdapterView<?> v = view(idName);
		for (int i = 0; i < v.getCount(); i++) {
			// Matches the string form of each adapter item, so adapters of plain strings match on
			// the text shown.
			if (text.equals(String.valueOf(v.getItemAtPosition(i)))) {
				v.setSelection(i);
				settle();
				return;
			}
		}
		throw new IllegalArgumentException("no entry " + text + " in " + idName);
	}

	/** Opens the action bar's search field, types the query and presses enter. */
	public void search(String query) {
		Menu m = optionsMenu(top());
		for (int i = 0; m != null && i < m.size(); i++) {
			MenuItem it = m.getItem(i);
			if (it.getActionView() instanceof android.widget.SearchView) {
				it.expandActionView();
				((android.widget.SearchView) it.getActionView()).setQuery(query, true);
				settle();
				return;
			}
		}
		throw new IllegalStateException("no search field in the action bar");
	}

	/** Drags the view with that id name down from its top and lets go (pull-to-refresh). */
	public void pull(String idName) {
		View v = view(idName);
		long t = android.os.SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 5, 0));
		// Thirty moves of 20 px each, 10 ms apart, drag the finger from y 5 to y 605, a pull long
		// enough to pass a refresh threshold before the finger lifts.
		for (int i = 1; i <= 30; i++) v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * i, android.view.MotionEvent.ACTION_MOVE, x, 5 + 20 * i, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 310, android.view.MotionEvent.ACTION_UP, x, 605, 0));
		settle();
	}

	/** The back key: closes the dialog on top, else goes to the top activity. */
	public void back() {
		Dialog d = dialog();
		// A dialog takes the back key first, just as on a device.
		if (d != null) d.onBackPressed();
		else top().onBackPressed();
		settle();
	}

	/** Turns the phone: the top activity gets the other orientation, as the system hands it on (recreated unless it declares the change). */
	public void rotate() {
		ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
		// A copy of the current configuration is changed, so only the orientation differs between
		// the old and the new one.
		Configuration config = new Configuration(c.get().getResources().getConfiguration());
		config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
				? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		// configurationChange recreates the activity unless its manifest entry declares it handles
		// the change, in which case it only receives the new configuration.
		c.configurationChange(config);
		settle();
	}

	/** The text the screen shows: action bar, views in order, dialog, toasts since the last read. */
	public String read() {
		StringBuilder sb = new StringBuilder();
		Activity a = top();
		// Returned when every activity has finished, so callers can print the screen without a
		// null check.
		if (a == null) return "(no activity)\n";
		sb.append("== ").append(a.getClass().getSimpleName()).append('\n');
		ActionBar bar = a.getActionBar();
		if (bar != null && bar.isShowing()) {
			sb.append("[bar] ").append(bar.getTitle());
			if (bar.getSubtitle() != null) sb.append(" | ").append(bar.getSubtitle());
			sb.append('\n');
		}
		// The activity is read before the dialog, matching what lies beneath and what lies on top.
		text(a.getWindow().getDecorView(), sb, "");
		Dialog d = dialog();
		if (d != null) {
			sb.append("-- dialog --\n");
			text(d.getWindow().getDecorView(), sb, "");
		}
		for (String t : toasts) sb.append("[toast] ").append(t).append('\n');
		// Toasts are listed only once, at the first read after they were shown.
		toasts.clear();
		return sb.toString();
	}

	private static void text(View v, StringBuilder sb, String indent) {
		// Views that are hidden or have no visible area are skipped together with their children.
		if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new android.graphics.Rect())) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence s = t.getText();
			String id = v.getId() > 0 ? idName(v) : "";
			boolean edit = v instanceof EditText;
			// Empty labels are left out, but empty fields are kept, showing their hint in
			// parentheses.
			if (s.length() > 0 || edit) {
				sb.append(indent);
				if (edit) sb.append("[field ").append(id).append("] ");
				else if (v.isClickable()) sb.append("[button").append(id.isEmpty() ? "" : " " + id).append("] ");
				if (v instanceof Checkable) sb.append(((Checkable) v).isChecked() ? "[x] " : "[ ] ");
				sb.append(s.length() > 0 ? s : "(" + t.getHint() + ")").append('\n');
			}
		}
		if (v instanceof android.widget.VideoView) {
			org.robolectric.shadows.ShadowVideoView video = shadowOf((android.widget.VideoView) v);
			sb.append(indent).append("[player] ").append(video.getVideoURIString() != null ? video.getVideoURIString() : video.getVideoPath()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			// List rows are indented under a line that gives the adapter's item count, which can
			// be larger than the number of rows drawn.
			String in = v instanceof AbsListView ? indent + "  " : indent;
			if (v instanceof AbsListView) sb.append(indent).append("[list of ").append(((AbsListView) v).getCount()).append("]\n");
			for (int i = 0; i < g.getChildCount(); i++) text(g.getChildAt(i), sb, in);
		}
	}

	private static String idName(View v) {
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** Saves a picture of the screen (and of the dialog on top, if any). */
	public File picture(File file) throws IOException {
		View root = screen();
		// A view that was never laid out has size 0, and createBitmap needs at least 1 by 1.
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// When a dialog is on top, the activity is drawn first so that the dialog appears over it.
		if (root != top().getWindow().getDecorView()) top().getWindow().getDecorView().draw(canvas);
		root.draw(canvas);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Ends every activity, as the system does when the process goes. */
	public void close() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			try {
				// An activity that is already finishing has been paused and stopped by follow's
				// own handling, so it is only destroyed.
				if (!c.get().isFinishing()) c.pause().stop();
				c.destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
		// The stack is cleared but requestCodes is left as it is, so a closed Device is not used
		// for starting activities again.
		stack.clear();
	}
}
