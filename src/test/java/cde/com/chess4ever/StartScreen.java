package cde.com.chess4ever;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): with the stand-in's user demo logged in, runs the launcher, or -Dscreen=SomeActivity with extras -De.KEY=VALUE
 * and Chess4everPref preferences -Dp.KEY=VALUE ("int:5" an int, "list:a|b" a string list), taps the
 * texts given in -Dtap=first|second (a screen that finishes gives its result back to the one that started it),
 * lets each screen settle (-Dsettle, ms), then prints the texts shown
 * and writes a PNG (-Dpng).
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
		Activity screen = Host.start(intent);
		Host.settle(settle);
		String taps = System.getProperty("tap", "");
		Deque<Activity> callers = new ArrayDeque<>();
		Deque<Intent> asked = new ArrayDeque<>();
		for (String t : taps.isEmpty() ? new String[0] : taps.split("\\|")) {
			View v = null;
			for (View w : Host.windows())
				v = Host.find(w, t) != null ? Host.find(w, t) : v;
			if (v == null)
				throw new AssertionError("nothing shows \"" + t + "\"");
			View row = v;
			while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView))
				row = (View) row.getParent();
			if (row.getParent() instanceof AdapterView && !(row.getParent() instanceof Spinner)) {
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int pos = list.getPositionForView(row);
				list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
			} else {
				// like a finger: the tap goes to the innermost clickable view around the text (a spinner opens its list)
				while (!v.isClickable() && !(v instanceof Spinner) && v.getParent() instanceof View)
					v = (View) v.getParent();
				v.performClick();
			}
			Host.settle(settle);
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				callers.push(screen);
				asked.push(next);
				// a stopped screen's window is hidden, as on a device
				screen.getWindow().getDecorView().setVisibility(View.INVISIBLE);
				screen = Host.start(next);
				Host.settle(settle);
			} else if (screen.isFinishing() && !callers.isEmpty()) {
				// back to the screen that started it, with the result it set
				Activity done = screen;
				screen = callers.pop();
				screen.getWindow().getDecorView().setVisibility(View.VISIBLE);
				done.getWindowManager().removeViewImmediate(done.getWindow().getDecorView());
				shadowOf(screen).receiveResult(asked.pop(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
				Host.settle(settle);
			}
		}
		System.out.println("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : ""));
		for (View w : Host.windows())
			for (String t : Host.texts(w))
				System.out.println(t);
		File png = new File(System.getProperty("png", "target/screen.png"));
		Host.png(png);
		System.out.println("== PNG: " + png.getPath());
	}
}
