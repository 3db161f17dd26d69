package cde.com.chess4ever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TrainingActivity against the stand-in, with the extras TrainingActivitySetup gives it. */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest {

	@Before
	public void setUp() throws Exception {
		Host.server();
		Host.user();
		// the first request loads the HTTP classes, which takes seconds; a screen's timing starts after it
		post("app/java_get_variante.php");
	}

	/** Taps the board on a move's two squares ("e2e4"), as the user does. */
	static void muta(ChessBoardView b, String uci) {
		for (int i = 0; i < 4; i += 2) {
			RectF r = b.rectOf(uci.charAt(i) - 'a' + (uci.charAt(i + 1) - '1') * 16);
			long t = SystemClock.uptimeMillis();
			b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
			b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
		}
	}

	/** Lets the screen run until the condition holds (at most 10 s). */
	static void until(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 100 && !c.getAsBoolean(); i++)
			Host.settle(100);
	}

	/** Plays the user's move once the board takes it, then waits for the server's answer. */
	static void joaca(Activity a, String uci) throws InterruptedException {
		ChessBoardView b = (ChessBoardView) a.findViewById(R.id.chessBoard);
		int mine = b.board.toMove;
		until(() -> {
			muta(b, uci);
			return b.board.toMove != mine;
		});
		until(() -> b.board.toMove == mine || !rezultat(a).isEmpty());
	}

	/** A stand-in endpoint's reply, as the demo user. */
	static JSONArray post(String page, String... kv) {
		List<NameValuePair> p = new ArrayList<>();
		p.add(new BasicNameValuePair("client", "demo"));
		p.add(new BasicNameValuePair("trecere", "demo"));
		for (int i = 0; i < kv.length; i += 2)
			p.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		return new JSONParser().makeHttpRequest("http://127.0.0.1:3000/" + page, "POST", p);
	}

	static Activity training(String idDeschidere, String culoare, int min, int max) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TrainingActivity.class);
		i.putExtra("IdDeschidere", idDeschidere);
		i.putExtra("Lines", "all");
		i.putExtra("Culoare", culoare);
		i.putExtra("IdVarianta", "0");
		i.putExtra("LineNumberMin", min);
		i.putExtra("LineNumberMax", max);
		i.putExtra("FromLine", min);
		Activity a = Host.start(i);
		Host.settle(1500);
		return a;
	}

	static String rezultat(Activity a) {
		return ((TextView) a.findViewById(R.id.textRezultat)).getText().toString();
	}

	static String stat(int idDeschidere, int idLinie) throws Exception {
		JSONArray s = post("app/java_get_training_stats.php");
		for (int i = 0; i < s.length(); i++)
			if (s.getJSONObject(i).getInt("IdDeschidere") == idDeschidere && s.getJSONObject(i).getInt("IdLinie") == idLinie)
				return s.getJSONObject(i).getString("rezultat");
		return "none";
	}

	@Test
	public void playingTheLineEndsGoodAndAMoveOffItEndsWrong() throws Exception {
		// Italian Game line 2: 1. e4 e5 2. Nf3 Nc6 3. Bc4 Nf6 4. Ng5 d5 5. exd5 Na5
		Activity a = training("1", "white", 2, 2);
		ChessBoardView b = (ChessBoardView) a.findViewById(R.id.chessBoard);
		for (String m : new String[] { "e2e4", "g1f3", "f1c4", "f3g5", "e4d5" })
			joaca(a, m);
		assertEquals("r1bqkb1r/ppp2ppp/5n2/n2Pp1N1/2B5/8/PPPP1PPP/RNBQK2R", b.board.toFEN().split(" ")[0]);
		assertTrue(rezultat(a), rezultat(a).startsWith("PGN: 1. e4 e5 2. Nf3"));
		assertEquals("1", stat(1, 2));

		((Button) a.findViewById(R.id.btnReplay)).performClick();
		joaca(a, "e2e4");
		joaca(a, "d2d4");
		assertTrue(rezultat(a), rezultat(a).startsWith("PGN: 1. e4 e5"));
		assertEquals(a.getResources().getColor(R.color.rosu),
				((TextView) a.findViewById(R.id.textRezultat)).getCurrentTextColor());
		assertEquals("0", stat(1, 2));
	}

	@Test
	public void helpPlaysTheRightMoveAndNextLineAndBackReturnTheLineReached() throws Exception {
		// Sicilian Defence, black: the server opens 1. e4, Help answers 1... c5, the server plays 2. Nf3
		Activity a = training("2", "black", 1, 1);
		ChessBoardView b = (ChessBoardView) a.findViewById(R.id.chessBoard);
		assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR", b.board.toFEN().split(" ")[0]);
		((Button) a.findViewById(R.id.btnHelp)).performClick();
		Host.settle(1500);
		assertEquals("rnbqkbnr/pp1ppppp/8/2p5/4P3/5N2/PPPP1PPP/RNBQKB1R", b.board.toFEN().split(" ")[0]);

		// Italian Game from line 1: Next goes to line 2, Back hands it to the setup screen
		a = training("1", "white", 1, 2);
		((Button) a.findViewById(R.id.btnNext)).performClick();
		Host.settle(1000);
		assertEquals("Line no: 2", ((TextView) a.findViewById(R.id.textLineNumber)).getText().toString());
		a.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("2", shadowOf(a).getResultIntent().getStringExtra("LineNumberMin"));
	}
}
