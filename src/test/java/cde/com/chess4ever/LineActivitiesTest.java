/*
 * Drives the opening-repertoire screens: DeschidereActivity lists an opening's lines and starts
 * NewLineActivity, and EditLineActivity loads a saved line so it can be changed. Each test makes a
 * fresh opening whose name carries System.nanoTime, so that no two runs share one on the server.
 * The tests play moves on the board, press a save button, wait with until for the screen to finish
 * or for the server's data to change, then read the stored line back with line. The last test
 * calls the SendLivePgnFromTo socket listeners by hand to show both screens still accept moves
 * after that event.
 */
package cde.com.chess4ever;

import static cde.com.chess4ever.Host.*;
import static cde.com.chess4ever.Repertoriu.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import io.socket.emitter.Emitter;

/** NewLineActivity and EditLineActivity, and the opening screen that starts them. */
@RunWith(RobolectricTestRunner.class)
public class LineActivitiesTest {

	@Before
	public void setUp() throws Exception {
		Host.server();
		Host.user();
	}

	/** The row the opening screen's list makes at a position. */
	static View row(Activity de, int i) {
		ListView l = de.findViewById(R.id.listView1);
		// Builds the row at position i from the adapter, whether or not the list has laid it out.
		return l.getAdapter().getView(i, null, l);
	}

	@Test
	public void aLineEnteredInNewLineIsListedAndShownByEditLine() throws Exception {
		String id = opening("Lines " + System.nanoTime(), "white");
		String main = variant(id, "Main");
		Intent i = new Intent().putExtra("IdDeschidere", id).putExtra("NumeDeschidere", "Lines").putExtra("Culoare", "white");
		// The controller is kept so that the test can pause and resume the opening screen around
		// the child screen, as a device would.
		ActivityController<DeschidereActivity> c = Robolectric.buildActivity(DeschidereActivity.class, i).setup();
		DeschidereActivity de = c.get();
		// The New line button is enabled only once the opening's data has loaded.
		until(() -> de.findViewById(R.id.btnNewLine).isEnabled());
		de.findViewById(R.id.btnNewLine).performClick();
		c.pause();
		Intent started = shadowOf(de).getNextStartedActivity();
		// NrLinii is 0 because the fresh opening has no lines yet.
		assertEquals("0", started.getStringExtra("NrLinii"));

		NewLineActivity nl = (NewLineActivity) Host.start(started);
		// The spinner is filled by a load; with two entries, index 1 is the Main variant, which
		// EditLine later shows selected.
		until(() -> ((Spinner) nl.findViewById(R.id.spinnerCustom)).getCount() == 2);
		assertEquals("Line no: 1", text(nl, R.id.textLineNumber));
		play(nl, "e2e4 e7e5 g1f3");
		assertEquals("1. e4 e5 2. Nf3", text(nl, R.id.textMutari));
		((Spinner) nl.findViewById(R.id.spinnerCustom)).setSelection(1);
		((EditText) nl.findViewById(R.id.editLineComment)).setText("King's knight");
		// Lets the spinner's selection reach the screen before the line is inserted.
		Host.settle(200);
		nl.findViewById(R.id.btnInsertLine).performClick();
		until(() -> nl.isFinishing());
		// result reads the Reload extra; "DA" tells the opening screen to reload.
		assertEquals("DA", result(nl));

		// the opening reloads when it comes back with Reload = "DA"
		shadowOf(de).receiveResult(started, Activity.RESULT_OK, shadowOf(nl).getResultIntent());
		// Resuming after the result has been delivered makes the opening reload; it then lists the
		// variant header and the new line, two rows.
		c.resume();
		until(() -> ((ListView) de.findViewById(R.id.listView1)).getCount() == 2);
		TextView header = row(de, 0).findViewById(R.id.textLinie);
		assertEquals("Main", header.getText().toString());
		// A variant's header row is bold, which sets it apart from the line rows under it.
		assertEquals(Typeface.BOLD, header.getTypeface().getStyle());
		assertEquals("1. e4 e5 2. Nf3", ((TextView) row(de, 1).findViewById(R.id.textLinie)).getText().toString());

		row(de, 1).findViewById(R.id.imgEdit).performClick();
		EditLineActivity el = (EditLineActivity) Host.start(shadowOf(de).getNextStartedActivity());
		until(() -> el.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		assertEquals("1. e4 e5 2. Nf3", text(el, R.id.textMutari));
		assertEquals("1", text(el, R.id.editIdLinie));
		assertEquals("King's knight", text(el, R.id.editLineComment));
		assertEquals("Main", ((Spinner) el.findViewById(R.id.spinnerCustom)).getSelectedItem());
		// The screen must keep the id of the variant the line belongs to, the one variant()
		// returned.
		assertEquals(main, el.IdVariantaSelectata);
	}

	@Test
	public void aBlackLinePromotesToTheChosenPiece() throws Exception {
		String id = opening("Promotion " + System.nanoTime(), "black");
		NewLineActivity nl = newLine(id, "black", "");
		ChessBoardView board = nl.findViewById(R.id.chessBoard);
		// A black repertoire shows the board from black's side.
		assertTrue(board.getFlipped());
		play(nl, "h2h4 g7g5 h4g5 h7h6 g5h6 f8g7 h6g7 g8f6");
		// Dragging the g7 pawn onto h8 captures and promotes; item 2 of the dialog is expected to
		// give gxh8=N.
		drag(board, "g7", "h8");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		until(() -> text(nl, R.id.textMutari).endsWith("gxh8=N"));
		assertEquals(2, board.board.board[square("h8")]);
		assertEquals(-1, board.board.toMove);
		play(nl, "d7d6");
		nl.findViewById(R.id.btnInsertLine).performClick();
		until(() -> nl.isFinishing());
		// The saved line must include the promotion written as gxh8=N.
		assertEquals("1. h4 g5 2. hxg5 h6 3. gxh6 Bg7 4. hxg7 Nf6 5. gxh8=N d6", line(id, "1").getString("Linie"));
	}

	EditLineActivity editLine(String id, String nr) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EditLineActivity.class).putExtra("IdDeschidere", id)
				.putExtra("NumeDeschidere", "Test").putExtra("Culoare", "white").putExtra("IdLinie", nr)
				.putExtra("Linie", line(id, nr).getString("Linie"));
		EditLineActivity el = (EditLineActivity) Host.start(i);
		until(() -> el.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		// Another 300 ms after the progress bar goes, so that the screen has finished handling the
		// loaded line before the test plays on it.
		Host.settle(300);
		return el;
	}

	@Test
	public void editLinePlaysTheLineAgainAndSavesIt() throws Exception {
		String id = opening("Edit " + System.nanoTime(), "white");
		enterLine(id, "0", "e2e4 c7c5");
		EditLineActivity el = editLine(id, "1");
		play(el, "d2d4 d7d5 c2c4");
		((EditText) el.findViewById(R.id.editLineComment)).setText("Queen's gambit");
		el.findViewById(R.id.btnSaveLine).performClick();
		until(() -> el.isFinishing());
		assertEquals("DA", result(el));
		// The saved line holds only the moves just played, not the e4 c5 stored before.
		assertEquals("1. d4 d5 2. c4", line(id, "1").getString("Linie"));
		assertEquals("Queen's gambit", line(id, "1").getString("Comentariu"));
	}

	@Test
	public void editLineRenumbersAndSavesOnlyTheCommentOrTheVariant() throws Exception {
		String id = opening("Renumber " + System.nanoTime(), "white");
		String v = variant(id, "Sidelines");
		enterLine(id, "0", "e2e4");
		enterLine(id, "1", "d2d4");
		EditLineActivity el = editLine(id, "2");
		((EditText) el.findViewById(R.id.editIdLinie)).setText("1");
		// Changing the number from 2 to 1 moves the line ahead: the lines at 1 and 2 swap.
		el.findViewById(R.id.btnChangeLine).performClick();
		// Polls the server, as the screen does not finish after renumbering.
		until(() -> line(id, "1").getString("Linie").equals("1. d4"));
		assertEquals("1. e4", line(id, "2").getString("Linie"));

		el = editLine(id, "2");
		((EditText) el.findViewById(R.id.editLineComment)).setText("Only a comment");
		el.findViewById(R.id.btnSaveComment).performClick();
		((Spinner) el.findViewById(R.id.spinnerCustom)).setSelection(1);
		Host.settle(200);
		// Each button saves only its own field, so after saving the comment and then the variant
		// the line's moves are still "1. e4".
		el.findViewById(R.id.btnSaveVarianta).performClick();
		until(() -> line(id, "2").getString("IdVarianta").equals(v));
		assertEquals("Only a comment", line(id, "2").getString("Comentariu"));
		assertEquals("1. e4", line(id, "2").getString("Linie"));
	}

	@Test
	public void bothScreensGoOnAfterTheLivePgnEvent() throws Exception {
		String id = opening("Live " + System.nanoTime(), "white");
		NewLineActivity nl = newLine(id, "white", "0");
		// Calls the listeners directly, as if the socket had delivered the event, and then the
		// screen must still accept the move played next.
		for (Emitter.Listener l : nl.socket.listeners("SendLivePgnFromTo"))
			l.call("e2e4");
		play(nl, "e2e4");
		nl.findViewById(R.id.btnInsertLine).performClick();
		until(() -> nl.isFinishing());
		EditLineActivity el = editLine(id, "1");
		for (Emitter.Listener l : el.socket.listeners("SendLivePgnFromTo"))
			l.call("d2d4");
		play(el, "d2d4");
		// The edit screen shows only the move played since opening it.
		assertEquals("1. d4", text(el, R.id.textMutari));
	}
}
