package cde.com.chess4ever;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part, for the tests and the start command: the user's preferences, Debian's stockfish as the
 * app's engine binary, the stand-in server of stubs/server, letting a screen settle, and what it shows.
 */
public class Host {

	/** Puts key/value pairs into Chess4everPref; a value "int:5" is stored as an int. */
	public static void prefs(String... kv) {
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
				.getSharedPreferences("Chess4everPref", Activity.MODE_PRIVATE).edit();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1].startsWith("int:"))
				e.putInt(kv[i], Integer.parseInt(kv[i + 1].substring(4)));
			else
				e.putString(kv[i], kv[i + 1]);
		}
		e.commit();
	}

	/** The user of the stand-in's data file, as the missing login screen would store it. */
	public static void user() {
		prefs("userLogat", "demo", "trecereLogat", "demo", "iduser", "1");
	}

	/** Debian's stockfish at nativeLibraryDir/lib_stockfish.so, where the analysis screens run it. */
	public static void engine() throws Exception {
		File dir = new File("target/native").getAbsoluteFile();
		File so = new File(dir, "lib_stockfish.so");
		if (!so.exists()) {
			dir.mkdirs();
			Files.copy(Paths.get("/usr/games/stockfish"), so.toPath());
			so.setExecutable(true);
		}
		RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = dir.getPath();
	}

	/**
	 * Starts the stand-in server (stubs/server) unless one answers on 127.0.0.1:3000 already. Its process is
	 * kept in a system property, which the test classes of every Robolectric sandbox share.
	 */
	public static synchronized void server() throws Exception {
		if (answers() || !new File("stubs/server/server.js").exists())
			return;
		Process server = new ProcessBuilder("node", "stubs/server/server.js").redirectErrorStream(true)
				.redirectOutput(new File("target/stand-in.log")).start();
		System.getProperties().put("stand-in", server);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
		for (int i = 0; i < 100 && !answers(); i++)
			Thread.sleep(100);
	}

	/** Stops the stand-in this run started, as a network that is down; Host.server() starts it again. */
	public static synchronized void offline() throws Exception {
		Process server = (Process) System.getProperties().remove("stand-in");
		server.destroy();
		server.waitFor();
	}

	static boolean answers() {
		try (Socket s = new Socket("127.0.0.1", 3000)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Starts the activity an intent names, through onCreate, onStart and onResume. */
	public static Activity start(Intent i) throws Exception {
		return controller(i).get();
	}

	/** The same, keeping the controller that takes the activity on through its later states. */
	@SuppressWarnings("unchecked")
	public static ActivityController<? extends Activity> controller(Intent i) throws Exception {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		// as on a device, unbinding a connection that was never bound throws (the screens catch it)
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
		return Robolectric.buildActivity(c, i).setup();
	}

	/** An intent for a screen with string extras given as name, value, ... */
	public static Intent intent(Class<?> c, String... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		for (int k = 0; k < extras.length; k += 2)
			i.putExtra(extras[k], extras[k + 1]);
		return i;
	}

	public static Activity start(Class<?> c, String... extras) throws Exception {
		return start(intent(c, extras));
	}

	/** The text of a TextView. */
	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Lets the main looper run for ms of real time, the clock moving with it. */
	public static void settle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/** A condition a test waits for. */
	public interface Cond {
		boolean ok() throws Exception;
	}

	/** Lets the screen run until the condition holds (10 s at most). */
	public static void until(Cond c) throws Exception {
		for (int i = 0; i < 100 && !c.ok(); i++)
			settle(100);
	}

	/** A load that failed: the screen comes to show that error text, and its progress bar is gone. */
	public static void told(Activity a, String error) throws Exception {
		until(() -> text(a, R.id.textVerif).length() > 0);
		org.junit.Assert.assertEquals(error, text(a, R.id.textVerif));
		org.junit.Assert.assertEquals(View.GONE, a.findViewById(R.id.progressBar1).getVisibility());
	}

	/** Posts a form as user demo with the given password to a page of the stand-in ("app/java_x.php"). */
	public static JSONArray post(String trecere, String page, String... kv) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("client", "demo"));
		params.add(new BasicNameValuePair("trecere", trecere));
		for (int i = 0; i < kv.length; i += 2)
			params.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		String server = RuntimeEnvironment.getApplication().getString(R.string.server_url);
		return new JSONParser().makeHttpRequest(server + page, "POST", params);
	}

	/** The 0x88 square of "e4". */
	public static int square(String s) {
		return (s.charAt(1) - '1') * 16 + s.charAt(0) - 'a';
	}

	/** Drags a piece as the user would, from one square to another ("e2", "e4"). */
	public static void drag(ChessBoardView v, String from, String to) {
		RectF a = v.rectOf(square(from)), b = v.rectOf(square(to));
		touch(v, MotionEvent.ACTION_DOWN, a.centerX(), a.centerY());
		touch(v, MotionEvent.ACTION_MOVE, b.centerX(), b.centerY());
		touch(v, MotionEvent.ACTION_UP, b.centerX(), b.centerY());
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** The windows shown, bottom first: the activity, then its dialogs and popups. */
	public static List<View> windows() {
		List<View> roots = new ArrayList<>();
		WindowManagerGlobal g = WindowManagerGlobal.getInstance();
		for (String name : g.getViewRootNames())
			if (g.getRootView(name).isShown())
				roots.add(g.getRootView(name));
		return roots;
	}

	/** The texts a view shows, in the order they are laid out, and the position of each board. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (!v.isShown())
			return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ChessBoardView && ((ChessBoardView) v).board != null)
			out.add("board: " + ((ChessBoardView) v).board.toFEN());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** The first shown view whose text, or a line of it (or, for an image, content description), is t, or null. */
	public static View find(View v, String t) {
		List<View> found = new ArrayList<>();
		shown(v, w -> shows(w, t), found);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Whether a view's text, or one whole line of it (or, for an image, its content description), is t. */
	static boolean shows(View v, String t) {
		return v instanceof TextView && ("\n" + ((TextView) v).getText() + "\n").contains("\n" + t + "\n") || t.equals(v.getContentDescription());
	}

	/** Adds the shown views that match, in the order they are laid out. */
	static void shown(View v, Predicate<View> match, List<View> found) {
		if (!v.isShown())
			return;
		if (match.test(v))
			found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				shown(((ViewGroup) v).getChildAt(i), match, found);
	}

	/**
	 * What the next frames do on a device, which the host does not draw: drawables end their state
	 * transitions (a box being checked), and removed views whose leaving animation has ended go (the
	 * host clears an ended animation from its view, so the view itself would never tell its parent).
	 */
	static void leave(View v) {
		v.jumpDrawablesToCurrentState();
		if (v instanceof ViewGroup) {
			((ViewGroup) v).clearDisappearingChildren();
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				leave(((ViewGroup) v).getChildAt(i));
		}
	}

	/** Where the PNG draws a window over the activity's: a dialog centred. */
	static PointF at(View base, View r) {
		return new PointF((base.getWidth() - r.getWidth()) / 2f, r == base ? 0 : (base.getHeight() - r.getHeight()) / 2f);
	}

	/** Writes a PNG of the windows: the activity, and each dialog centred over it. */
	public static void png(File f) throws Exception {
		List<View> roots = windows();
		View base = roots.get(0);
		Bitmap b = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		for (View r : roots)
			leave(r);
		for (View r : roots) {
			int save = c.save();
			PointF at = at(base, r);
			c.translate(at.x, at.y);
			r.draw(c);
			c.restoreToCount(save);
		}
		f.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
