/*
 * Robolectric tests for both analysis screens: AnalyseGameActivity, which gets the game from the
 * server, and AnalyseOfflineGameActivity, which rebuilds it from extras. Host.server and
 * Host.engine run before each test. Helpers build the launch intents, tap views, tap moves in the
 * PGN text and drag pieces. Each step then waits long enough for the screen to act. The checks
 * compare the shown piece placement, the PGN and engine texts, the clipboard, and the engine child
 * processes started and stopped.
 */
package cde.com.chess4ever;

import static cde.com.chess4ever.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Game analysis, online (the game from the stand-in) and offline (the game in the extras), with the engine. */
@RunWith(RobolectricTestRunner.class)
public class AnalyseScreensTest {

	/**
	 * Six half-moves. After 3...Nf6, White mates with Qxf7, which the engine tests expect to find.
	 */
	static final String SCHOLAR = "1. e4 e5 2. Bc4 Nc6 3. Qh5 Nf6";

	@Before
	public void setUp() throws Exception {
		Host.server();
		Host.engine();
	}

	/** The extras GamesActivity gives a game. */
	static Intent game(Class<?> c, String pgn, int halfMoves, String rezultat) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		// Alternating key and value pairs; the loop below steps by two to put each pair as an
		// extra.
		String[] kv = { "pgn", pgn, "autor", "demo", "ratingAutor", "1500", "adversar", "alex", "ratingAdversar", "1540",
				"rezultat", rezultat, "culoare", "white", "data", "2026-02-03T18:20:00.000Z", "NumarMutari",
				String.valueOf(halfMoves), "caller", "GamesActivity", "BoardFlipped", "NU" };
		for (int k = 0; k < kv.length; k += 2)
			i.putExtra(kv[k], kv[k + 1]);
		return i;
	}

	/** The offline extras for moves given as "e2e4 e7e5 ...": pgn, pgnFromTo, pgnX and fenX. */
	static Intent offline(String uci, String rezultat) throws Exception {
		Board b = new Board();
		JSONArray pgnX = new JSONArray(), fenX = new JSONArray();
		StringBuilder pgn = new StringBuilder();
		String[] moves = uci.split(" ");
		for (int n = 0; n < moves.length; n++) {
			// The Move is read from the board before doMove plays it, so it holds the moving
			// piece, the capture and its SAN.
			Move m = new Move(b, Host.square(moves[n].substring(0, 2)), Host.square(moves[n].substring(2, 4)));
			// An even n starts a numbered move with a space before it unless it is the first. For
			// example, n=0 gives "1. e4", n=1 gives " e5" and n=2 gives " 2. Bc4".
			pgn.append(n % 2 == 0 ? (n > 0 ? " " : "") + (n / 2 + 1) + ". " : " ").append(m);
			// Each field is a string; enPassant and CodPiesa are always "0" here.
			pgnX.put(new JSONObject().put("from", "" + m.from).put("to", "" + m.to).put("piece", "" + m.piece)
					.put("capture", "" + m.capture).put("enPassant", "0").put("CodPiesa", "0"));
			b.doMove(m);
			// fenX gets the position after each move, in the same order as pgnX.
			fenX.put(new JSONObject().put("fen", b.toFEN()));
		}
		Intent i = game(AnalyseOfflineGameActivity.class, pgn.toString(), moves.length, rezultat);
		i.putExtra("pgnFromTo", uci);
		i.putExtra("pgnX", pgnX.toString());
		i.putExtra("fenX", fenX.toString());
		return i;
	}

	/** The scholar's mate game on both analysis screens. */
	static Intent[] scholar() throws Exception {
		// The same game twice: from the SCHOLAR text for the online screen, and from UCI moves for
		// the offline one. The helper builds the offline PGN, and it equals SCHOLAR.
		return new Intent[] { game(AnalyseGameActivity.class, SCHOLAR, 6, "1-0"), offline("e2e4 e7e5 f1c4 b8c6 d1h5 g8f6", "1-0") };
	}

	static ChessBoardView board(Activity a) {
		return a.findViewById(R.id.chessBoard);
	}

	/** The piece placement shown on the board. */
	static String position(Activity a) {
		// Only the FEN's first field, so side to move, castling and clocks do not affect the
		// comparisons.
		return board(a).board.toFEN().split(" ")[0];
	}

	/** Taps a view and lets the screen settle past its 130 ms guard between steps. */
	static void tap(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		// 300 ms is longer than the 130 ms guard, so the next tap is not swallowed.
		Host.settle(300);
	}

	/** Taps the PGN move whose text is san. */
	static void tapMove(Activity a, String san) throws Exception {
		Spanned pgn = (Spanned) ((TextView) a.findViewById(R.id.textPGN)).getText();
		// Finds the clickable span whose covered text equals san and clicks it as the PGN view
		// would.
		for (ClickableSpan s : pgn.getSpans(0, pgn.length(), ClickableSpan.class))
			if (pgn.subSequence(pgn.getSpanStart(s), pgn.getSpanEnd(s)).toString().equals(san)) {
				s.onClick(a.findViewById(R.id.textPGN));
				Host.settle(300);
				return;
			}
		throw new AssertionError("no move " + san);
	}

	/** Drags a piece on the board, then lets the screen settle. */
	static void drag(Activity a, String from, String to) throws Exception {
		Host.drag(board(a), from, to);
		Host.settle(300);
	}

	@Test
	public void theServersGameStepsTapsFlipsAndCopies() throws Exception {
		// The game here has a seventh half-move, 4. Qxf7#.
		Activity a = Host.start(game(AnalyseGameActivity.class, SCHOLAR + " 4. Qxf7#", 7, "1-0"));
		Host.settle(2500);
		assertEquals(View.GONE, a.findViewById(R.id.progressBar1).getVisibility());
		assertTrue(text(a, R.id.textPGN).startsWith(SCHOLAR + " 4. Qxf7#"));
		// Three steps from the start land after 2. Bc4; one step back gives the position after
		// 1...e5.
		tap(a, R.id.nextMove);
		tap(a, R.id.nextMove);
		tap(a, R.id.nextMove);
		assertEquals("rnbqkbnr/pppp1ppp/8/4p3/2B1P3/8/PPPP1PPP/RNBQK1NR", position(a));
		tap(a, R.id.prevMove);
		assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR", position(a));
		// Tapping the last move jumps straight to the final mate position.
		tapMove(a, "Qxf7#");
		assertEquals("r1bqkb1r/pppp1Qpp/2n2n2/4p3/2B1P3/8/PPPP1PPP/RNB1K1NR", position(a));

		tap(a, R.id.imgFlipBoard);
		assertTrue(board(a).getFlipped());
		tap(a, R.id.btnPGN);
		ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		// The PGN button puts exactly the shown PGN text on the clipboard.
		assertEquals(text(a, R.id.textPGN), clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void ownMovesPromoteThroughTheDialogAndNextReturnsToTheGame() throws Exception {
		Activity a = Host.start(game(AnalyseGameActivity.class,
				"1. e4 d5 2. exd5 c6 3. dxc6 Nf6 4. cxb7 Nbd7 5. Nf3 e6 6. d4 Qc7", 12, "1-0"));
		Host.settle(2500);
		// After 4...Nbd7 a white pawn stands on b7, so capturing on a8 with it is a promotion.
		tapMove(a, "Nbd7");
		drag(a, "b7", "a8");
		ShadowAlertDialog promote = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Promote to:", promote.getTitle().toString());
		// In the dialog, item 2 is the knight, as the expected "N" on a8 shows.
		promote.clickOnItem(2); // knight
		Host.settle(300);
		assertEquals("N1bqkb1r/p2npppp/5n2/8/8/8/PPPP1PPP/RNBQKBNR", position(a));
		// -1 means Black is to move after the promotion.
		assertEquals(-1, board(a).board.toMove);
		drag(a, "e7", "e5");
		assertEquals("N1bqkb1r/p2n1ppp/5n2/4p3/8/8/PPPP1PPP/RNBQKBNR", position(a));

		// From a line of one's own moves, Next returns to the game and plays its next move.
		tap(a, R.id.nextMove); // back to the game: 5. Nf3
		assertEquals("r1bqkb1r/pP1npppp/5n2/8/8/5N2/PPPP1PPP/RNBQKB1R", position(a));
	}

	@Test
	public void theEngineFindsTheMateInOne() throws Exception {
		Activity a = Host.start(game(AnalyseGameActivity.class, SCHOLAR, 6, "1-0"));
		Host.settle(2500);
		tapMove(a, "Nf6");
		tap(a, R.id.btnStart);
		assertEquals("Stop engine", text(a, R.id.btnStart));
		// Polls up to 50 times at 200 ms, about ten seconds, for a mate score.
		for (int i = 0; i < 50 && !text(a, R.id.textEngine).contains("#1"); i++)
			Host.settle(200);
		assertTrue(text(a, R.id.textEngine), text(a, R.id.textEngine).matches("Depth: \\d+ eval: #1 - Qxf7#"));
		tap(a, R.id.btnStart);
		assertEquals("Start engine", text(a, R.id.btnStart));
		// Stopping the engine clears its text.
		assertEquals("", text(a, R.id.textEngine));
	}

	@Test
	public void theOfflineGameComesFromTheExtrasAlone() throws Exception {
		Activity a = Host.start(offline("e2e4 e7e5 f1c4 b8c6 d1h5 g8f6", "&frac12;-&frac12;"));
		Host.settle(500);
		// The HTML entity in the extra is shown as the ½ character.
		assertEquals("\u00bd-\u00bd", text(a, R.id.textRezultat));
		assertEquals(SCHOLAR, text(a, R.id.textPGN));
		tapMove(a, "Bc4");
		assertEquals("rnbqkbnr/pppp1ppp/8/4p3/2B1P3/8/PPPP1PPP/RNBQK1NR", position(a));
		tap(a, R.id.nextMove);
		assertEquals("r1bqkbnr/pppp1ppp/2n5/4p3/2B1P3/8/PPPP1PPP/RNBQK1NR", position(a));
		tap(a, R.id.prevMove);
		tap(a, R.id.prevMove);
		assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR", position(a));
		drag(a, "g1", "f3");
		assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R", position(a));
		tap(a, R.id.nextMove); // back to the game: 2. Bc4
		assertEquals("rnbqkbnr/pppp1ppp/8/4p3/2B1P3/8/PPPP1PPP/RNBQK1NR", position(a));
	}

	/** The engine processes running now. */
	static List<ProcessHandle> engines() {
		// Child processes of the test JVM whose command ends in the engine library's name.
		return ProcessHandle.current().children()
				.filter(p -> p.info().command().orElse("").endsWith("lib_stockfish.so")).collect(Collectors.toList());
	}

	/** Waits until the shown evaluation is at depth 12 or more, then gives it. */
	static double eval(Activity a) throws Exception {
		// The first group matches depths 12–19 and the second 20–99; mate scores such as "#1" do
		// not match. For example, "Depth: 14 eval: 0.35" splits on spaces into four words, and
		// word 3 is "0.35".
		Host.until(() -> text(a, R.id.textEngine).matches("Depth: (1[2-9]|[2-9]\\d) eval: -?\\d+\\.\\d+.*"));
		String t = text(a, R.id.textEngine);
		assertTrue(t, t.matches("Depth: \\d+ eval: .*"));
		return Double.parseDouble(t.split(" ")[3]);
	}

	@Test
	public void leavingTheScreenStopsTheEngine() throws Exception {
		for (Intent i : scholar()) {
			// Processes that already ran are removed, so "started" holds only what this tap
			// launched.
			List<ProcessHandle> before = engines();
			ActivityController<? extends Activity> c = Host.controller(i);
			Host.settle(1000);
			tap(c.get(), R.id.btnStart);
			List<ProcessHandle> started = engines();
			started.removeAll(before);
			assertEquals(1, started.size());
			c.pause().stop().destroy();
			// Destroying the activity must end that process.
			Host.until(() -> !started.get(0).isAlive());
			assertFalse(started.get(0).isAlive());
		}
	}

	@Test
	public void theFirstOpenKeepsTheUsersPreferences() throws Exception {
		Host.user();
		// The shared_prefs folder sits beside the cache folder in the app's data folder.
		File prefs = new File(RuntimeEnvironment.getApplication().getCacheDir().getParent(), "shared_prefs/Chess4everPref.xml");
		Host.start(game(AnalyseGameActivity.class, SCHOLAR, 6, "1-0"));
		assertTrue(prefs.exists());
		// Sets the engine's clearData flag before the second screen opens; the file must survive
		// that.
		RuntimeEnvironment.getApplication().getSharedPreferences("engine", 0).edit().putBoolean("clearData", true).commit();
		Host.start(offline("e2e4 e7e5", "1-0"));
		assertTrue(prefs.exists());
	}

	@Test
	public void aTapRightAfterAStepIsAnalysed() throws Exception {
		for (Intent i : scholar()) {
			ActivityController<? extends Activity> c = Host.controller(i);
			Activity a = c.get();
			Host.settle(2500);
			tap(a, R.id.btnStart);
			// Next and then an immediate tap on Nf6: the analysis must follow the tapped position,
			// where mate in one exists.
			tap(a, R.id.nextMove);
			tapMove(a, "Nf6");
			Host.until(() -> text(a, R.id.textEngine).contains("#1"));
			assertTrue(text(a, R.id.textEngine), text(a, R.id.textEngine).matches("Depth: \\d+ eval: #1 - Qxf7#"));
			c.pause().stop().destroy();
		}
	}

	@Test
	public void aFirstOwnMoveIsEvaluatedFromWhitesSide() throws Exception {
		for (Intent i : scholar()) {
			ActivityController<? extends Activity> c = Host.controller(i);
			Activity a = c.get();
			Host.settle(2500);
			// An own move from the start before any step. A positive value means the score is
			// given from White's side.
			drag(a, "e2", "e4");
			tap(a, R.id.btnStart);
			assertTrue(eval(a) > 0);
			c.pause().stop().destroy();
		}
	}

	@Test
	public void nextAfterAnOwnMoveAtTheStartPlaysTheFirstGameMove() throws Exception {
		Activity a = Host.start(offline("e2e4 e7e5 f1c4 b8c6 d1h5 g8f6", "1-0"));
		Host.settle(500);
		drag(a, "g1", "f3");
		// The board shows only the own move Nf3.
		assertEquals("rnbqkbnr/pppppppp/8/8/8/5N2/PPPPPPPP/RNBQKB1R", position(a));
		tap(a, R.id.nextMove);
		// Next drops the own move and plays the game's first move, 1. e4, from the start.
		assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR", position(a));
	}
}
