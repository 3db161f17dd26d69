/*
 * Drives the opening-training screens through Robolectric, with Host providing the server:
 * TrainingActivitySetup builds the start intent, TrainingActivity plays a line move by move
 * against the server's replies, and TrainingStatsActivity lists and deletes per-line results.
 * Helpers tap squares, wait for the turn to change, build start intents and read stored stats back
 * through Host.post, so a move made on one screen is checked against what the server kept. Tests
 * that go offline restore the server in a finally block. Two tests call the activity's task
 * classes or a paused executor directly, to reach paths that waiting alone cannot.
 */
package cde.com.chess4ever;

import static cde.com.chess4ever.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** TrainingActivitySetup, TrainingActivity and TrainingStatsActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest {

	@Before
	public void setUp() throws Exception {
		Host.server();
		Host.user();
		// the first request loads the HTTP classes, which takes seconds; a screen's timing starts after it
		Host.post("demo", "app/java_get_variante.php");
	}

	/** Taps the board on a move's two squares ("e2e4"), as the user does. */
	static void muta(ChessBoardView b, String uci) {
		// i takes 0 and 2, so "e2e4" gives "e2" then "e4": a tap (down then up at the square's
		// centre) on the from-square, then one on the to-square.
		for (int i = 0; i < 4; i += 2) {
			RectF r = b.rectOf(Host.square(uci.substring(i, i + 2)));
			Host.touch(b, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
			Host.touch(b, MotionEvent.ACTION_UP, r.centerX(), r.centerY());
		}
	}

	/** Plays the user's move once the board takes it, then waits for the server's answer. */
	static void joaca(Activity a, String uci) throws Exception {
		ChessBoardView b = (ChessBoardView) a.findViewById(R.id.chessBoard);
		// The side to move before the move; it flips once the board accepts the move and flips
		// back when the server has played its reply.
		int mine = b.board.toMove;
		// The taps are repeated inside the wait because the board may not take a move yet; the
		// loop stops as soon as the side to move changes.
		until(() -> {
			muta(b, uci);
			return b.board.toMove != mine;
		});
		// The wait also ends when textRezultat shows text, because after the last move of a line
		// or a wrong move no reply comes and the turn never returns.
		until(() -> b.board.toMove == mine || !rezultat(a).isEmpty());
	}

	/** A stand-in endpoint's reply, as the demo user. */
	static Activity training(String idDeschidere, String culoare, int min, int max) throws Exception {
		// Starts TrainingActivity with the opening id, colour, variant "0", all lines and the
		// range min to max, starting from line min, then lets its first loads settle.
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
		// Fetches the demo user's stats and returns the rezultat of the first entry matching both
		// the opening id and the line id, or "none" when no entry matches.
		JSONArray s = Host.post("demo", "app/java_get_training_stats.php");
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
		// Only white's moves are played; each joaca waits for black's reply, the last being
		// 5...Na5.
		for (String m : new String[] { "e2e4", "g1f3", "f1c4", "f3g5", "e4d5" })
			joaca(a, m);
		// Only the piece-placement field of the FEN is compared, so side to move, castling rights
		// and counters do not matter.
		assertEquals("r1bqkb1r/ppp2ppp/5n2/n2Pp1N1/2B5/8/PPPP1PPP/RNBQK2R", b.board.toFEN().split(" ")[0]);
		assertTrue(rezultat(a), rezultat(a).startsWith("PGN: 1. e4 e5 2. Nf3"));
		assertEquals("1", stat(1, 2));

		((Button) a.findViewById(R.id.btnReplay)).performClick();
		joaca(a, "e2e4");
		// 2. d4 leaves the line, so the result text turns red and the stored result for the line
		// becomes "0".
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
		// The user plays black here, so the board first waits for the server's opening move and
		// black's turn.
		until(() -> b.board.toMove == -1);
		assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR", b.board.toFEN().split(" ")[0]);
		((Button) a.findViewById(R.id.btnHelp)).performClick();
		// Help plays 1...c5 for the user and the server answers 2. Nf3, so the wait is for move
		// two with black to move again.
		until(() -> b.board.fullMoves == 2 && b.board.toMove == -1);
		assertEquals("rnbqkbnr/pp1ppppp/8/2p5/4P3/5N2/PPPP1PPP/RNBQKB1R", b.board.toFEN().split(" ")[0]);

		// Italian Game from line 1: Next goes to line 2, Back hands it to the setup screen
		Activity a2 = training("1", "white", 1, 2);
		((Button) a2.findViewById(R.id.btnNext)).performClick();
		TextView linia = (TextView) a2.findViewById(R.id.textLineNumber);
		until(() -> linia.getText().toString().equals("Line no: 2"));
		assertEquals("Line no: 2", linia.getText().toString());
		a2.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(a2).getResultCode());
		// The line reached comes back as a string extra, although training() passed the range as
		// ints.
		assertEquals("2", shadowOf(a2).getResultIntent().getStringExtra("LineNumberMin"));
	}

	@Test
	public void aHelpThatFailsIsToldAndHelpWorksAgain() throws Exception {
		Activity a = training("2", "black", 1, 1);
		ChessBoardView b = (ChessBoardView) a.findViewById(R.id.chessBoard);
		until(() -> b.board.toMove == -1);
		// Offline, Help gives an error toast; once the server is back the same button reaches the
		// same position as in the test above.
		Host.offline();
		try {
			((Button) a.findViewById(R.id.btnHelp)).performClick();
			Host.settle(1000);
			assertEquals("Error! Please retry!", ShadowToast.getTextOfLatestToast());
		} finally {
			Host.server();
		}
		((Button) a.findViewById(R.id.btnHelp)).performClick();
		until(() -> b.board.fullMoves == 2 && b.board.toMove == -1);
		assertEquals("rnbqkbnr/pp1ppppp/8/2p5/4P3/5N2/PPPP1PPP/RNBQKB1R", b.board.toFEN().split(" ")[0]);
	}

	/** The position of the adapter item showing t, or -1. */
	static int pozitie(AdapterView<?> v, String t) {
		// The null-adapter check lets this be polled before a spinner has data; items are matched
		// by toString and the first match wins.
		for (int i = 0; v.getAdapter() != null && i < v.getAdapter().getCount(); i++)
			if (t.equals(v.getAdapter().getItem(i).toString()))
				return i;
		return -1;
	}

	/** What TrainingActivitySetup started: screen, opening, variant, lines, colour, line range and from-line. */
	static String pornit(Activity a) {
		// Takes the next started intent, so a second call sees the one after it; a missing string
		// extra shows as "null" and a missing int as 0.
		Intent i = shadowOf(a).getNextStartedActivity();
		return i.getComponent().getShortClassName() + "|" + i.getStringExtra("IdDeschidere") + "|" + i.getStringExtra("IdVarianta")
				+ "|" + i.getStringExtra("Lines") + "|" + i.getStringExtra("Culoare") + "|" + i.getIntExtra("LineNumberMin", 0)
				+ "-" + i.getIntExtra("LineNumberMax", 0) + "|" + i.getIntExtra("FromLine", 0);
	}

	/** TrainingActivitySetup with the Italian Game chosen and its variants loaded. */
	static Activity italian() throws Exception {
		Activity a = Host.start(new Intent(RuntimeEnvironment.getApplication(), TrainingActivitySetup.class));
		Spinner deschideri = (Spinner) a.findViewById(R.id.spinnerCustom);
		Spinner variante = (Spinner) a.findViewById(R.id.spinnerCustom2);
		// The openings list loads asynchronously; Italian Game is selected only once it is in the
		// list.
		until(() -> pozitie(deschideri, "Italian Game") > 0);
		deschideri.setSelection(pozitie(deschideri, "Italian Game"));
		// the variants load two or three times over; the last load's list is the one to use
		until(() -> pozitie(variante, "Two Knights") > 0);
		// The extra settle lets the repeated variant loads finish, so the adapter is not replaced
		// after the test reads it.
		Host.settle(1500);
		return a;
	}

	@Test
	public void setupStartsTheChosenTrainingAndOpensTheStats() throws Exception {
		Activity a = italian();
		Spinner deschideri = (Spinner) a.findViewById(R.id.spinnerCustom);
		Spinner variante = (Spinner) a.findViewById(R.id.spinnerCustom2);
		((TextView) a.findViewById(R.id.editFromLine)).setText("2");
		a.findViewById(R.id.btnStart).performClick();
		assertEquals(".TrainingActivity|1|0|all|white|1-2|2", pornit(a));
		variante.setSelection(pozitie(variante, "Two Knights"));
		Host.settle(300);
		a.findViewById(R.id.btnStart).performClick();
		assertEquals(".TrainingActivity|1|2|all|white|2-2|0", pornit(a));

		// all openings: the colour comes from the radio buttons and the lines are random
		deschideri.setSelection(0);
		// Item 0 of the openings means all openings; the variants then shrink to one entry, and
		// the start intent has opening 0, random lines and range 1-9999.
		until(() -> variante.getAdapter().getCount() == 1);
		((RadioButton) a.findViewById(R.id.radioBlack)).setChecked(true);
		a.findViewById(R.id.btnStart).performClick();
		assertEquals(".TrainingActivity|0|0|random|black|1-9999|0", pornit(a));

		a.findViewById(R.id.btnStats).performClick();
		assertEquals(TrainingStatsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void statsShowFailedLinesAndDeleteOneOpeningThenAll() throws Exception {
		// The stats are cleared first, so only the two results posted next are listed.
		Host.post("demo", "app/java_delete_training_stats.php");
		// a wrong move in Italian Game line 2, the end of Sicilian Defence line 1
		Host.post("demo", "includes/mutarea_urmatoare_mobile.php", "tip", "all", "IdDeschidere", "1", "IdLinie", "2", "IdVarianta", "0",
				"Culoare", "white", "ultimulFen", "", "fenString", "rnbqkbnr/pppppppp/8/8/3P4/8/PPP1PPPP/RNBQKBNR b KQkq - 0 0");
		// Both posts call the endpoint the training screen uses, each with the position after the
		// user's move; the list then shows one group per opening.
		Host.post("demo", "includes/mutarea_urmatoare_mobile.php", "tip", "all", "IdDeschidere", "2", "IdLinie", "1", "IdVarianta", "0",
				"Culoare", "black", "ultimulFen", "", "fenString", "rnbqkb1r/1p2pppp/p2p1n2/8/3NP3/2N5/PPP2PPP/R1BQKB1R w KQkq - 0 6");
		Activity a = Host.start(new Intent(RuntimeEnvironment.getApplication(), TrainingStatsActivity.class));
		ExpandableListView lista = (ExpandableListView) a.findViewById(R.id.lvExp);
		// The adapter is set only after the load, so the wait checks for null before counting
		// groups.
		until(() -> lista.getExpandableListAdapter() != null && lista.getExpandableListAdapter().getGroupCount() == 2);
		// Only an expanded group's children are laid out, so group 0 is expanded before its texts
		// are read.
		lista.expandGroup(0);
		Host.settle(200);
		assertTrue(Host.texts(lista).toString(), Host.texts(lista).containsAll(Arrays.asList("Italian Game", "Failed: 1 / 1",
				"Line 2\n1. e4 e5 2. Nf3 Nc6 3. Bc4 Nf6 4. Ng5 d5 5. exd5 Na5", "Sicilian Defence", "1 / 1")));

		// the failed line opens in ViewSingleLineActivity
		lista.performItemClick(lista.getChildAt(1), 1, lista.getItemIdAtPosition(1));
		// Flat position 1 is the first child of the expanded group 0; its intent carries the line
		// id, colour, move count "9" and the line's PGN as strings.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ViewSingleLineActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("2|white|9|1. e4 e5 2. Nf3 Nc6 3. Bc4 Nf6 4. Ng5 d5 5. exd5 Na5", i.getStringExtra("IdLinie") + "|"
				+ i.getStringExtra("culoare") + "|" + i.getStringExtra("NumarMutari") + "|" + i.getStringExtra("pgn"));

		// a long press on an opening deletes its stats, Clear all the rest, and then the info dialog shows
		lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, ExpandableListView.getPackedPositionForGroup(0));
		// Confirming deletes Italian Game's stats, leaving Sicilian Defence as the only group.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> lista.getExpandableListAdapter().getGroupCount() == 1);
		assertEquals("Sicilian Defence", lista.getExpandableListAdapter().getGroup(0));
		a.findViewById(R.id.btnClear).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> lista.getExpandableListAdapter().getGroupCount() == 0);
		Host.settle(200);
		// The last window shown after clearing everything is the info dialog, found by its OK
		// text.
		assertTrue(Host.texts(Host.windows().get(Host.windows().size() - 1)).contains("OK"));
		a.onBackPressed();
		// Back after a clear that succeeded returns StatsCleared "DA"; the next test gets "NU"
		// after one that failed.
		assertEquals("DA", shadowOf(a).getResultIntent().getStringExtra("StatsCleared"));
	}

	@Test
	public void statsThatFailToLoadOrClearAreTold() throws Exception {
		Activity a = Host.start(new Intent(RuntimeEnvironment.getApplication(), TrainingStatsActivity.class));
		ExpandableListView lista = (ExpandableListView) a.findViewById(R.id.lvExp);
		until(() -> lista.getExpandableListAdapter() != null);
		Host.offline();
		try {
			// Offline, the confirmed clear fails: an error toast shows, the progress bar is hidden
			// again, and Back returns "NU".
			a.findViewById(R.id.btnClear).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.settle(1000);
			assertEquals("Error! Please retry!", ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, a.findViewById(R.id.progressBar1).getVisibility());
			a.onBackPressed();
			assertEquals("NU", shadowOf(a).getResultIntent().getStringExtra("StatsCleared"));

			// Toasts are reset so the next check sees only the toast from the new screen's failed
			// load.
			ShadowToast.reset();
			Activity b = Host.start(new Intent(RuntimeEnvironment.getApplication(), TrainingStatsActivity.class));
			Host.settle(1000);
			assertEquals("Error! Please retry!", ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, b.findViewById(R.id.progressBar1).getVisibility());
		} finally {
			Host.server();
		}
	}

	@Test
	public void anEmptyFromLineIsRefusedWithAMessage() throws Exception {
		Activity a = italian();
		((TextView) a.findViewById(R.id.editFromLine)).setText("");
		// An empty from-line field stops the start with a toast, and no activity is started.
		a.findViewById(R.id.btnStart).performClick();
		assertEquals("Please enter the line to start from!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void anInvalidLineInMode9999GoesOnToTheNextLineTheServerGives() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TrainingActivity.class);
		i.putExtra("IdDeschidere", "1");
		i.putExtra("Lines", "all");
		i.putExtra("Culoare", "white");
		i.putExtra("IdVarianta", "9999");
		i.putExtra("LineNumberMin", 1);
		i.putExtra("LineNumberMax", 9999);
		TrainingActivity a = (TrainingActivity) Host.start(i);
		Host.settle(1500);
		// the server's answers (the stand-in has no "9999" lines): line 1 is not one to train, 2 is next;
		// Next then sends line 2 and counts on to 3
		a.jsonVerif = new JSONArray("[{\"IdLinie\":\"1\",\"valid\":\"0\",\"nextIdLinie\":\"2\"}]");
		// Calling onPostExecute on the inner task with jsonVerif filled in runs its answer
		// handling without any request; the result is then read from the LineNumberMin field.
		a.new VerificaLiniaPtValid().onPostExecute(null);
		assertEquals(3, a.LineNumberMin);
		Host.settle(500);
		// then line 3 is not one either, 5 is next
		a.jsonVerif = new JSONArray("[{\"IdLinie\":\"3\",\"valid\":\"0\",\"nextIdLinie\":\"5\"}]");
		TrainingActivity.NextLine t = a.new NextLine();
		t.LineNumberMinActual = "3";
		t.onPostExecute(null);
		assertEquals(6, a.LineNumberMin);
	}

	@Test
	public void statsLeftWhileClearingShowNothingAfterwards() throws Exception {
		// A controller lets the test pause, stop and destroy the screen at a chosen point.
		ActivityController<? extends Activity> c = Host.controller(new Intent(RuntimeEnvironment.getApplication(), TrainingStatsActivity.class));
		ExpandableListView lista = (ExpandableListView) c.get().findViewById(R.id.lvExp);
		until(() -> lista.getExpandableListAdapter() != null);
		// the clear request waits until the screen is gone
		PausedExecutorService fundal = new PausedExecutorService();
		// Tasks queued on this executor run only when runAll is called.
		ShadowPausedAsyncTask.overrideExecutor(fundal);
		try {
			c.get().findViewById(R.id.btnClear).performClick();
			AlertDialog confirmare = ShadowAlertDialog.getLatestAlertDialog();
			confirmare.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Idling the main looper lets the confirmed click queue its background work before the
			// screen goes.
			shadowOf(Looper.getMainLooper()).idle();
			c.pause().stop().destroy();
			fundal.runAll();
			Host.settle(500);
			// The latest dialog is still the confirmation, so the clear that finished after
			// destruction showed no new dialog.
			assertSame(confirmare, ShadowDialog.getLatestDialog());
		} finally {
			// The executor override is reset in finally so later tests get the default async
			// behaviour.
			ShadowPausedAsyncTask.reset();
		}
	}
}
