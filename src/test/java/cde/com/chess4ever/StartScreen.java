package cde.com.chess4ever;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (see README): with the stand-in's user demo logged in, runs the launcher, or -Dscreen=SomeActivity with extras -De.KEY=VALUE
 * and Chess4everPref preferences -Dp.KEY=VALUE ("int:5" an int, "list:a|b" a string list), takes the steps
 * given in -Dtap=first|second (see step; a screen that finishes gives its result back to the one that started
 * it, which resumes), lets each screen settle (-Dsettle, ms), then prints the texts shown and the toasts and
 * writes a PNG (-Dpng).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	@Test
	public void start() throws Exception {
		Host.server();
		Host.engine();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(),
				Class.forName("cde.com.chess4ever." + System.getProperty("screen", "MainActivity")));
		Host.user();
		for (Map.Entry<Object, Object> p : System.getProperties().entrySet()) {
			String k = p.getKey().toString(), v = p.getValue().toString();
			if (k.startsWith("p."))
				Host.prefs(k.substring(2), v);
			else if (k.startsWith("e.") && v.startsWith("int:"))
				intent.putExtra(k.substring(2), Integer.parseInt(v.substring(4)));
			else if (k.startsWith("e.") && v.startsWith("list:"))
				intent.putStringArrayListExtra(k.substring(2), new ArrayList<>(Arrays.asList(v.substring(5).split("\\|"))));
			else if (k.startsWith("e."))
				intent.putExtra(k.substring(2), v);
		}
		long settle = Long.getLong("settle", 3000);
		ActivityController<? extends Activity> screen = Host.controller(intent);
		frames(settle);
		String taps = System.getProperty("tap", "");
		Deque<ActivityController<? extends Activity>> callers = new ArrayDeque<>();
		Deque<Intent> asked = new ArrayDeque<>();
		for (String t : taps.isEmpty() ? new String[0] : taps.split("\\|")) {
			step(t);
			frames(settle);
			Activity a = screen.get();
			Intent next = shadowOf(a).getNextStartedActivity();
			if (next != null) {
				// as on a device, the screen that starts another is paused and stopped, its window hidden
				screen.pause().stop();
				a.getWindow().getDecorView().setVisibility(View.INVISIBLE);
				callers.push(screen);
				asked.push(next);
				screen = Host.controller(next);
				frames(settle);
			} else if (a.isFinishing() && !callers.isEmpty()) {
				// back to the screen that started it: restarted, given the result and resumed; the finished one goes
				ActivityController<? extends Activity> done = screen.pause();
				screen = callers.pop();
				screen.get().getWindow().getDecorView().setVisibility(View.VISIBLE);
				screen.restart();
				shadowOf(screen.get()).receiveResult(asked.pop(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				screen.resume();
				done.stop().destroy();
				frames(settle);
			}
		}
		System.out.println("== " + screen.get().getClass().getSimpleName() + (screen.get().isFinishing() ? " (finished)" : ""));
		for (View w : Host.windows())
			for (String t : Host.texts(w))
				System.out.println(t);
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(t), "text"));
		File png = new File(System.getProperty("png", "target/screen.png"));
		Host.png(png);
		System.out.println("== PNG: " + png.getPath());
	}

	/**
	 * One step of -Dtap: "e2-e4" drags a piece on the board shown on top; "Hint=text" or "#id=text" types the
	 * text into the shown field with that hint or id; "#id" taps the first shown view with that id, "#id:2" the
	 * second (for rows); "swipe-up" swipes the shown list towards its end, "swipe-down" pulls it down from its
	 * top; "@x,y" taps that pixel of the PNG in the window on top; any other step taps the view showing that
	 * text, or one line of it (or an image with that description).
	 */
	static void step(String t) {
		if (t.matches("@\\d+,\\d+")) {
			// a finger on the window on top, which the PNG shows centred over the activity's
			List<View> w = Host.windows();
			View root = w.get(w.size() - 1);
			PointF at = Host.at(w.get(0), root);
			float x = Integer.parseInt(t.substring(1, t.indexOf(','))) - at.x;
			float y = Integer.parseInt(t.substring(t.indexOf(',') + 1)) - at.y;
			Host.touch(root, MotionEvent.ACTION_DOWN, x, y);
			Host.touch(root, MotionEvent.ACTION_UP, x, y);
			return;
		}
		if (t.matches("[a-h][1-8]-[a-h][1-8]")) {
			Host.drag((ChessBoardView) top(t, v -> v instanceof ChessBoardView, 1), t.substring(0, 2), t.substring(3));
			return;
		}
		if (t.startsWith("swipe-")) {
			swipe((AbsListView) top(t, v -> v instanceof AbsListView, 1), t.equals("swipe-up"));
			return;
		}
		String[] kv = t.split("=", 2);
		String k = kv[0].replaceAll(":\\d+$", "");
		int n = k.length() < kv[0].length() ? Integer.parseInt(kv[0].substring(k.length() + 1)) : 1;
		int id = k.startsWith("#") ? RuntimeEnvironment.getApplication().getResources().getIdentifier(k.substring(1), "id",
				RuntimeEnvironment.getApplication().getPackageName()) : 0;
		if (kv.length == 2) {
			EditText e = (EditText) top(t, v -> v instanceof EditText && (id != 0 ? v.getId() == id
					: k.equals(String.valueOf(((EditText) v).getHint()))), n);
			e.requestFocus();
			e.setText(kv[1]);
			return;
		}
		View v = top(t, w -> id != 0 ? w.getId() == id : Host.shows(w, k), n);
		// like a finger: the tap goes to the innermost clickable view around it (a spinner opens its list); a row of
		// a list with none around the text gets the list's item click
		while (!v.isClickable() && !(v instanceof Spinner) && v.getParent() instanceof View) {
			View p = (View) v.getParent();
			if (p instanceof AdapterView && !(p instanceof Spinner)) {
				AdapterView<?> list = (AdapterView<?>) p;
				int pos = list.getPositionForView(v);
				list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
				return;
			}
			v = p;
		}
		v.performClick();
	}

	/** The n-th shown view that matches, in the topmost window that shows n of them. */
	static View top(String step, Predicate<View> match, int n) {
		List<View> windows = Host.windows();
		for (int w = windows.size() - 1; w >= 0; w--) {
			List<View> found = new ArrayList<>();
			Host.shown(windows.get(w), match, found);
			if (found.size() >= n)
				return found.get(n - 1);
		}
		throw new AssertionError("nothing shows \"" + step + "\"");
	}

	/** A finger swiping over most of a list's height, through its window (so a pull-to-refresh parent sees it too). */
	static void swipe(AbsListView list, boolean up) {
		View root = list.getRootView();
		int[] at = new int[2];
		list.getLocationInWindow(at);
		float x = at[0] + list.getWidth() / 2f, a = at[1] + list.getHeight() * 0.1f, b = at[1] + list.getHeight() * 0.9f;
		float from = up ? b : a, to = up ? a : b;
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 10; i++)
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x, to, 0));
	}

	/** Lets the screens run for ms, drawing their windows each frame as a device does (view animations run as drawn). */
	static void frames(long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Host.settle(20))
			for (View w : Host.windows())
				if (w.getWidth() > 0 && w.getHeight() > 0) {
					ReflectionHelpers.setField(ReflectionHelpers.getField(w, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
					w.draw(new Canvas(Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888)));
				}
	}
}
