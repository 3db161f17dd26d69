/*
 * Robolectric tests that drive the opening-lines screens with the Host helpers. Before each test,
 * setUp calls Host.server, user and engine, then posts as user demo to app/java_get_variante.php.
 * The static helpers start a screen from an Intent, wait with until for its line to arrive, tap
 * buttons after moving the main looper's clock on, and read the board through its FEN. Screens are
 * chained by starting the Intent the previous activity started, so the setup list leads to the
 * lines viewer and on to the next line. Tests that call Host.offline restore Host.server in a
 * finally block, so later tests get answers again.
 */
package cde.com.chess4ever;

import static cde.com.chess4ever.TrainingTest.muta;
import static cde.com.chess4ever.TrainingTest.pozitie;
import static cde.com.chess4ever.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** ViewLinesSetupActivity, ViewLinesActivity and ViewSingleLineActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LinesTest {

	static final String LINIA1 = "1. e4 e5 2. Nf3 Nc6 3. Bc4 Bc5 4. c3 Nf6 5. d4 exd4 6. cxd4 Bb4+  {Quiet main line}";

	@Before
	public void setUp() throws Exception {
		Host.server();
		Host.user();
		Host.engine();
		Host.post("demo", "app/java_get_variante.php");
	}

	/** The Italian Game's lines in ViewLinesSetupActivity, the last one studied being line 2. */
	static Activity setup() throws Exception {
		Host.prefs("HashDeschideriLinie", "{\"1\":2}");
		Activity a = Host.start(new Intent(RuntimeEnvironment.getApplication(), ViewLinesSetupActivity.class));
		Spinner deschideri = (Spinner) a.findViewById(R.id.spinnerCustom);
		// The openings arrive asynchronously, so the code waits for Italian Game to be listed
		// before selecting it.
		until(() -> pozitie(deschideri, "Italian Game") >= 0);
		deschideri.setSelection(pozitie(deschideri, "Italian Game"));
		ListView linii = (ListView) a.findViewById(R.id.listView1);
		until(() -> linii.getAdapter() != null && linii.getAdapter().getCount() == 4);
		return a;
	}

	/** The screen an activity started, started. */
	static Activity next(Activity a) throws Exception {
		// getNextStartedActivity removes the Intent it returns, so a second call for the same
		// start gives null.
		return Host.start(shadowOf(a).getNextStartedActivity());
	}

	static Board tabla(Activity a) {
		return ((ChessBoardView) a.findViewById(R.id.chessBoard)).board;
	}

	/** A tap on a button, past the screens' guard against taps within 130 ms. */
	static void apasa(Activity a, int id) throws Exception {
		// Moves the looper clock 150 ms so this tap is not within 130 ms of the last one; without
		// it, back-to-back taps would be dropped. The settle afterwards lets the work the click
		// posted run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		a.findViewById(id).performClick();
		Host.settle(100);
	}

	/** The single-line viewer on the two knights line. */
	static Intent linie() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ViewSingleLineActivity.class);
		i.putExtra("IdLinie", "2");
		i.putExtra("pgn", "1. e4 e5 2. Nf3 Nc6 3. Bc4 Nf6 4. Ng5 d5 5. exd5 Na5");
		i.putExtra("culoare", "white");
		i.putExtra("NumarMutari", "9");
		return i;
	}

	/** The lines viewer on a line of pawn moves to h8. */
	static Intent linii() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ViewLinesActivity.class);
		// Four full moves, 8 plies, ending with the pawn on h7, so a further move h7h8 is a
		// promotion.
		String linia = "1. h4 g5 2. hxg5 h6 3. gxh6 Nf6 4. h7 Rg8  ";
		i.putExtra("IdLinie", "7");
		i.putExtra("pgn", linia);
		i.putExtra("culoare", "white");
		i.putExtra("NumarMutari", "7");
		i.putExtra("Linii", new ArrayList<>(Arrays.asList(linia)));
		i.putExtra("NrMaxMutare", new ArrayList<>(Arrays.asList("4")));
		i.putExtra("NrLinii", new ArrayList<>(Arrays.asList("7")));
		i.putExtra("IdDeschidere", "9");
		return i;
	}

	/** A tap on a move of the line's text. */
	static void tapMutare(Activity a, String mutare) {
		TextView pgn = (TextView) a.findViewById(R.id.textPGN);
		Spannable text = (Spannable) pgn.getText();
		int at = text.toString().indexOf(mutare);
		// Takes the clickable span at the first character of the move's first occurrence; if the
		// text or span is absent, indexOf or the [0] lookup throws and the test fails.
		text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(pgn);
	}

	/** A viewer once its line has come from the server. */
	static Activity gata(Activity a) throws Exception {
		// The progress bar goes to GONE once the line has loaded, so tests use this wait before
		// reading the board or tapping moves.
		until(() -> a.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		return a;
	}

	@Test
	public void setupSaysWhenTheOpeningsOrTheirLinesFailToLoad() throws Exception {
		Activity a = setup();
		// Goes offline only after the Italian lines have loaded, so only the Sicilian request
		// fails.
		Host.offline();
		try {
			Spinner deschideri = (Spinner) a.findViewById(R.id.spinnerCustom);
			deschideri.setSelection(pozitie(deschideri, "Sicilian Defence"));
			Host.told(a, "Error loading opening lines. Please retry!");
			assertEquals(0, ((ListView) a.findViewById(R.id.listView1)).getCount()); // the Italian lines go

			// A fresh setup screen started while offline shows the same message, because its list
			// of openings fails to load as well.
			Activity b = Host.start(new Intent(RuntimeEnvironment.getApplication(), ViewLinesSetupActivity.class));
			Host.told(b, "Error loading opening lines. Please retry!");
		} finally {
			Host.server();
		}
	}

	@Test
	public void setupListsAnOpeningsLinesAndOpensOne() throws Exception {
		Activity a = setup();
		ListView linii = (ListView) a.findViewById(R.id.listView1);
		// getChildAt returns only rows that have been laid out, so the list is given time to lay
		// them out first.
		Host.settle(200);
		TextView titlu = (TextView) linii.getChildAt(0).findViewById(R.id.textLinie);
		assertEquals("Giuoco Piano", titlu.getText().toString());
		assertEquals(Typeface.BOLD, titlu.getTypeface().getStyle());
		TextView numar2 = (TextView) linii.getChildAt(3).findViewById(R.id.textIdLinie);
		assertEquals("2.", numar2.getText().toString());
		assertEquals(a.getResources().getColor(R.color.verde), numar2.getCurrentTextColor());

		linii.performItemClick(linii.getChildAt(1), 1, 1);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ViewLinesActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("1|" + LINIA1 + "|white|11|1|DA|1", i.getStringExtra("IdLinie") + "|" + i.getStringExtra("pgn") + "|"
				+ i.getStringExtra("culoare") + "|" + i.getStringExtra("NumarMutari") + "|" + i.getStringExtra("Pozitie") + "|"
				+ i.getStringExtra("AreTitluri") + "|" + i.getStringExtra("IdDeschidere"));
	}

	@Test
	public void viewerStepsThroughTheLineJumpsToAMoveAndGoesOnToTheNextLine() throws Exception {
		Activity setup = setup();
		ListView linii = (ListView) setup.findViewById(R.id.listView1);
		linii.performItemClick(linii.getChildAt(1), 1, 1);
		Activity a = gata(next(setup));
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("Chess4everPref", 0)
				.getString("HashDeschideriLinie", "").contains("\"1\":1"));
		Button prev = (Button) a.findViewById(R.id.prevMove), urm = (Button) a.findViewById(R.id.nextMove);
		assertEquals("Start", prev.getText().toString());
		apasa(a, R.id.nextMove);
		apasa(a, R.id.nextMove);
		assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR", tabla(a).toFEN().split(" ")[0]);

		// a tap on "Bc5" shows the position after it, and Prev goes one move back
		TextView pgn = (TextView) a.findViewById(R.id.textPGN);
		Spannable text = (Spannable) pgn.getText();
		int at = text.toString().indexOf("Bc5");
		text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(pgn);
		// The tap jumps to the position after 3...Bc5 (ply 6); Prev then shows the position after
		// 3. Bc4 (ply 5).
		assertEquals("r1bqk1nr/pppp1ppp/2n5/2b1p3/2B1P3/5N2/PPPP1PPP/RNBQK2R", tabla(a).toFEN().split(" ")[0]);
		apasa(a, R.id.prevMove);
		assertEquals("r1bqkbnr/pppp1ppp/2n5/4p3/2B1P3/5N2/PPPP1PPP/RNBQK2R", tabla(a).toFEN().split(" ")[0]);

		apasa(a, R.id.btnPGN);
		ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(LINIA1, clip.getPrimaryClip().getItemAt(0).getText().toString());

		// From ply 5, seven presses reach ply 12, 6...Bb4+, the last move, where the next button
		// turns into "Next line".
		for (int i = 0; i < 7; i++)
			apasa(a, R.id.nextMove);
		assertEquals("Next line", urm.getText().toString());
		apasa(a, R.id.nextMove);
		Activity a2 = gata(next(a));
		assertEquals("Line no: 2", ((TextView) a2.findViewById(R.id.textLineNumber)).getText().toString());
		assertEquals("Prev line", ((Button) a2.findViewById(R.id.prevMove)).getText().toString());
	}

	@Test
	public void viewerPlaysFreelyWithPromotionAndComesBackToTheLine() throws Exception {
		Activity a = gata(Host.start(linii()));
		// Eight presses play all 8 plies, so the button reads "End" and the board is free for the
		// promotion.
		for (int k = 0; k < 8; k++)
			apasa(a, R.id.nextMove);
		assertEquals("End", ((Button) a.findViewById(R.id.nextMove)).getText().toString());
		muta((ChessBoardView) a.findViewById(R.id.chessBoard), "h7h8");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Knight
		assertEquals(2, tabla(a).board[0x77]);

		// Prev goes back to the line, one move before its end
		apasa(a, R.id.prevMove);
		// The FEN shows the pawn still on h7 with the rook on h8, which is the position after 4.
		// h7 (ply 7).
		assertEquals("rnbqkb1r/pppppp1P/5n2/8/8/8/PPPPPPP1/RNBQKBNR", tabla(a).toFEN().split(" ")[0]);
	}

	@Test
	public void singleLineStepsToItsEndAndTheEngineAnalysesUntilStopped() throws Exception {
		Activity a = gata(Host.start(linie()));
		// The line has 10 plies; the two extra presses stay on the last position, and unlike the
		// lines viewer this screen starts nothing after it.
		for (int k = 0; k < 12; k++)
			apasa(a, R.id.nextMove);
		assertEquals("r1bqkb1r/ppp2ppp/5n2/n2Pp1N1/2B5/8/PPPP1PPP/RNBQK2R", tabla(a).toFEN().split(" ")[0]);
		assertEquals(null, shadowOf(a).getNextStartedActivity());

		Button start = (Button) a.findViewById(R.id.btnStart);
		TextView eval = (TextView) a.findViewById(R.id.textEngine), pv = (TextView) a.findViewById(R.id.textMutariEngine);
		start.performClick();
		String analiza = "Depth: \\d+ eval: -?[\\d.]+ - \\S+";
		// The evaluation and the engine's moves are written separately, so the wait needs both to
		// be set.
		until(() -> eval.getText().toString().matches(analiza) && pv.getText().length() > 0);
		assertTrue(eval.getText() + " " + pv.getText(), eval.getText().toString().matches(analiza) && pv.getText().length() > 0);
		// The second click stops the engine; its button then reads "Start engine" and the
		// evaluation is empty.
		start.performClick();
		Host.settle(300);
		assertEquals("Start engine|", start.getText() + "|" + eval.getText());
	}

	@Test
	public void viewersKeepThePreferencesOnTheirFirstStart() throws Exception {
		// The cache dir's parent is the app's data dir, which holds
		// shared_prefs/Chess4everPref.xml.
		File prefs = new File(RuntimeEnvironment.getApplication().getCacheDir().getParent(), "shared_prefs/Chess4everPref.xml");
		Host.start(linii());
		assertTrue(prefs.exists());

		// Sets clearData in the engine preferences before the second start; the preferences file
		// must still exist after it.
		RuntimeEnvironment.getApplication().getSharedPreferences("engine", 0).edit().putBoolean("clearData", true).commit();
		Host.user();
		Host.start(linie());
		assertTrue(prefs.exists());
	}

	@Test
	public void theFirstMoveOnTheBoardGoesToTheEngineAlone() throws Exception {
		ViewLinesActivity a = (ViewLinesActivity) gata(Host.start(linii()));
		muta((ChessBoardView) a.findViewById(R.id.chessBoard), "e2e4");
		// sirMutari holds only the move played on the board, not the line's moves.
		assertEquals("e2e4", a.sirMutari);

		ViewSingleLineActivity b = (ViewSingleLineActivity) gata(Host.start(linie()));
		muta((ChessBoardView) b.findViewById(R.id.chessBoard), "e2e4");
		assertEquals("e2e4", b.sirMutari);
	}

	@Test
	public void movesTappedBeforeTheLineArrivesDoNothing() throws Exception {
		// Offline from the start, so the line never arrives and a tapped move must leave the board
		// at the initial position.
		Host.offline();
		try {
			Activity a = Host.start(linii());
			tapMutare(a, "hxg5");
			assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR", tabla(a).toFEN().split(" ")[0]);

			Activity b = Host.start(linie());
			apasa(b, R.id.nextMove);
			tapMutare(b, "Nf3");
			assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR", tabla(b).toFEN().split(" ")[0]);
		} finally {
			Host.server();
		}
	}
}
