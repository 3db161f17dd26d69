package cde.com.chess4ever;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** The repertoire tests' own steps: the stand-in's data, waiting for replies, moves on the board. */
public class Repertoriu {

	/** A stand-in page with user demo's login and the name/value pairs given. */
	static JSONArray post(String trecere, String page, String... kv) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("client", "demo"));
		params.add(new BasicNameValuePair("trecere", trecere));
		for (int i = 0; i < kv.length; i += 2)
			params.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		return new JSONParser().makeHttpRequest("http://127.0.0.1:3000/app/" + page + ".php", "POST", params);
	}

	/** A new opening of user demo; its id. */
	static String opening(String name, String culoare) throws Exception {
		JSONArray all = post("demo", "java_insert_deschidere", "NumeDeschidere", name, "Culoare", culoare);
		return all.getJSONObject(all.length() - 1).getString("IdDeschidere");
	}

	/** A new variant of the opening; its id. */
	static String variant(String id, String name) throws Exception {
		JSONArray all = post("demo", "java_insert_varianta", "IdDeschidere", id, "NumeVarianta", name);
		return all.getJSONObject(all.length() - 1).getString("IdVarianta");
	}

	/** The stored line (Linie, Comentariu, IdVarianta), or null. */
	static JSONObject line(String id, String nr) throws Exception {
		JSONArray a = post("demo", "java_get_linie_repertoire", "IdDeschidere", id, "IdLinie", nr);
		return a.length() == 0 ? null : a.getJSONObject(0);
	}

	interface Cond {
		boolean ok() throws Exception;
	}

	/** Lets the screen run until the condition holds (10 s at most). */
	static void until(Cond c) throws Exception {
		for (int i = 0; i < 100 && !c.ok(); i++)
			Host.settle(100);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Drags a piece as the user would ("e2", "e4"). */
	static void drag(ChessBoardView v, String from, String to) {
		RectF a = v.rectOf(square(from)), b = v.rectOf(square(to));
		touch(v, MotionEvent.ACTION_DOWN, a.centerX(), a.centerY());
		touch(v, MotionEvent.ACTION_MOVE, b.centerX(), b.centerY());
		touch(v, MotionEvent.ACTION_UP, b.centerX(), b.centerY());
	}

	static int square(String s) {
		return (s.charAt(1) - '1') * 16 + s.charAt(0) - 'a';
	}

	static void touch(ChessBoardView v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Plays moves given as "e2e4 e7e5 ..." on a board screen, each answered by the server's text. */
	static void play(Activity a, String moves) throws Exception {
		ChessBoardView v = a.findViewById(R.id.chessBoard);
		for (String m : moves.split(" ")) {
			final String before = text(a, R.id.textMutari);
			drag(v, m.substring(0, 2), m.substring(2, 4));
			until(() -> !text(a, R.id.textMutari).equals(before));
		}
	}

	/** NewLineActivity as DeschidereActivity starts it, once the server answers. */
	static NewLineActivity newLine(String id, String culoare, String nrLinii) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), NewLineActivity.class);
		i.putExtra("IdDeschidere", id);
		i.putExtra("NumeDeschidere", "Test");
		i.putExtra("Culoare", culoare);
		i.putExtra("NrLinii", nrLinii);
		NewLineActivity nl = (NewLineActivity) Host.start(i);
		until(() -> nl.findViewById(R.id.progressBar1).getVisibility() != android.view.View.VISIBLE);
		Host.settle(500);
		return nl;
	}

	/** Enters and saves a line through NewLineActivity. */
	static void enterLine(String id, String nrLinii, String moves) throws Exception {
		NewLineActivity nl = newLine(id, "white", nrLinii);
		play(nl, moves);
		nl.findViewById(R.id.btnInsertLine).performClick();
		until(() -> nl.isFinishing());
	}

	static String result(Activity a) {
		return shadowOf(a).getResultIntent().getStringExtra("Reload");
	}
}
