/*
 * Checks the user's games list, another player's games list and a player's profile against the
 * games the server seeds. Tests start screens with Host.start and wait a fixed real time with
 * Host.settle for loads, then read rows with rows, the game count with total and a row's analysis
 * intent with open. Deleting games changes the server's data, so the test that deletes down to one
 * page stops and restarts the server in finally to get the seeded games back. The profile test
 * also follows the result round trip: PlayerGamesActivity returns NrGames, and the profile shows
 * it on its games button.
 */
package cde.com.chess4ever;

import static cde.com.chess4ever.Host.intent;
import static cde.com.chess4ever.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The user's games, another player's games and a player's profile, against the stand-in's seeded data. */
@RunWith(RobolectricTestRunner.class)
public class GamesScreensTest {

	@Before
	public void setUp() throws Exception {
		Host.server();
		// Stores demo as the logged-in user, the one whose games GamesActivity lists.
		Host.user();
	}

	/** The game rows of a list page (each row is followed by a divider). */
	static List<View> rows(Activity a) {
		LinearLayout list = a.findViewById(R.id.list);
		List<View> rows = new ArrayList<>();
		// Takes children 0, 2, 4, ... and skips the divider that follows each row.
		for (int i = 0; i < list.getChildCount(); i += 2)
			rows.add(list.getChildAt(i));
		return rows;
	}

	static int total(Activity a) {
		// Drops every non-digit from the title, so a title such as "alex's games (7)" gives 7; the
		// title must hold no digits besides the count.
		return Integer.parseInt(text(a.getWindow().getDecorView(), R.id.textTitluMyGames).replaceAll("\\D", ""));
	}

	static Intent open(Activity a, View row) {
		// imgMasca is the row's clickable overlay. getNextStartedActivity removes the intent it
		// returns, so each call sees only the screen started by this click.
		row.findViewById(R.id.imgMasca).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void myGamesShowTenAPageAndOpenInTheAnalysisTheRightWayUp() throws Exception {
		Activity a = Host.start(intent(GamesActivity.class));
		// A fixed 2.5 s wait rather than polling: the load has to finish within it.
		Host.settle(2500);
		int total = total(a);
		assertTrue(total > 10);
		// Ten games a page: with more than 10 games the title reads "Page 1 of 2", which holds
		// only while the total is at most 20.
		assertEquals("Page 1 of 2", text(a.getWindow().getDecorView(), R.id.title));
		assertEquals(10, rows(a).size());
		View first = rows(a).get(0); // newest: demo (white) beat alex
		assertEquals("demo", text(first, R.id.textAutor));
		assertEquals("+11", text(first, R.id.textAutorGain));
		assertEquals("10 + 5", text(first, R.id.textTimp));
		assertTrue(Host.texts(a.findViewById(R.id.list)).contains("\u00bd-\u00bd"));

		Intent game = open(a, first);
		assertEquals("1. e4 e5 2. Nf3 Nc6 3. Bc4 Bc5 4. c3 Nf6 5. d4 exd4 6. cxd4 Bb4+ 7. Bd2 Bxd2+ 8. Nbxd2 d5",
				game.getStringExtra("pgn"));
		// NumarMutari counts half-moves: the PGN has 8 numbered moves, giving 16.
		assertEquals("16", game.getStringExtra("NumarMutari"));
		// NU is expected when demo had white; a row where demo had black gives DA, as the player's
		// games test shows.
		assertEquals("NU", game.getStringExtra("BoardFlipped"));
		View black = null; // a game demo played with black opens flipped
		for (View r : rows(a))
			black = black == null && !text(r, R.id.textAutor).equals("demo") ? r : black;
		Activity analyse = Host.start(open(a, black));
		Host.settle(2500);
		// The analysis screen itself has to show the board flipped for that game, not just receive
		// the extra.
		assertTrue(((ChessBoardView) analyse.findViewById(R.id.chessBoard)).getFlipped());
		assertTrue(text(analyse.getWindow().getDecorView(), R.id.textPGN).startsWith("1. e4"));

		// Host.find returns the first shown view whose text is "2", here the second page button.
		Host.find(a.getWindow().getDecorView(), "2").performClick();
		assertEquals("Page 2 of 2", text(a.getWindow().getDecorView(), R.id.title));
		assertEquals(total - 10, rows(a).size());
	}

	@Test
	public void anEngineGameIsDeletedAfterTheConfirmation() throws Exception {
		Activity a = Host.start(intent(GamesActivity.class));
		Host.settle(2500);
		int total = total(a);
		View row = null;
		for (View r : rows(a))
			row = row == null && r.findViewById(R.id.imgDelete).getVisibility() == View.VISIBLE ? r : row;
		// Whichever side is not demo must be Computer.
		assertEquals("Computer", text(row, R.id.textOponent).equals("demo") ? text(row, R.id.textAutor) : text(row, R.id.textOponent));
		// The row's texts are kept so that, after the reload, no remaining row may show exactly
		// the same texts.
		List<String> shown = Host.texts(row);
		row.findViewById(R.id.imgDelete).performClick();
		// The delete only happens after the dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(2000);
		assertEquals(total - 1, total(a));
		for (View r : rows(a))
			assertNotEquals(shown, Host.texts(r));
	}

	@Test
	public void deletingDownToOnePageLeavesOnePageButton() throws Exception {
		Activity a = Host.start(intent(GamesActivity.class));
		Host.settle(2500);
		try {
			// Each pass deletes one engine game and waits 2 s for the list and title to reload,
			// ending at 10 games or fewer.
			while (total(a) > 10) {
				View row = null;
				for (View r : rows(a))
					row = row == null && r.findViewById(R.id.imgDelete).getVisibility() == View.VISIBLE ? r : row;
				row.findViewById(R.id.imgDelete).performClick();
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				Host.settle(2000);
			}
			assertEquals("Page 1 of 1", text(a.getWindow().getDecorView(), R.id.title));
			// btnLay holds one button per page, so a single child means one page.
			assertEquals(1, ((LinearLayout) a.findViewById(R.id.btnLay)).getChildCount());
		} finally {
			Host.offline(); // the stand-in starts again with its seeded games
			Host.server();
		}
	}

	@Test
	public void leavingPlayerGamesBeforeTheyLoadKeepsTheProfileCount() throws Exception {
		Activity a = Host.start(intent(PlayerProfileActivity.class, "user", "alex", "poza", ""));
		Host.settle(3000);
		View v = a.getWindow().getDecorView();
		v.findViewById(R.id.btnGames).performClick();
		// The profile starts the games list for a result; its intent is kept to start that list by
		// hand and to hand its result back.
		IntentForResult games = shadowOf(a).getNextStartedActivityForResult();
		Host.offline(); // no reply comes
		try {
			// The list starts while the server is down, so its load never completes.
			Activity list = Host.start(games.intent);
			list.onBackPressed();
			assertTrue(list.isFinishing());
			// Handing back the result of a list that never loaded must leave the count the profile
			// had already shown.
			shadowOf(a).receiveResult(games.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
			assertEquals("Games played (7)", text(v, R.id.btnGames));
		} finally {
			Host.server();
		}
	}

	@Test
	public void playerGamesOpenEachGameItsOwnWayUpAndReturnTheCount() throws Exception {
		Activity a = Host.start(intent(PlayerGamesActivity.class, "user", "alex"));
		Host.settle(2500);
		assertEquals("alex's games (7)", text(a.getWindow().getDecorView(), R.id.textTitluMyGames));
		assertEquals("Page 1 of 1", text(a.getWindow().getDecorView(), R.id.title));
		assertEquals(7, rows(a).size());
		// A row's author is the white player and its opponent the black one, so alex in
		// textOponent means he had black.
		assertEquals("alex", text(rows(a).get(0), R.id.textOponent)); // alex had black: flipped
		assertEquals("DA", open(a, rows(a).get(0)).getStringExtra("BoardFlipped"));
		assertEquals("alex", text(rows(a).get(1), R.id.textAutor)); // alex had white
		assertEquals("NU", open(a, rows(a).get(1)).getStringExtra("BoardFlipped"));

		a.onBackPressed();
		// The back press must finish with RESULT_OK and NrGames holding the count the list loaded.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("7", shadowOf(a).getResultIntent().getStringExtra("NrGames"));
	}

	@Test
	public void profileShowsRatingsRankingsAndChartsAndOpensTheGames() throws Exception {
		// Set before the screen starts so that both charts use the ALL interval.
		Host.prefs("IntervalChart", "ALL");
		Activity a = Host.start(intent(PlayerProfileActivity.class, "user", "alex", "poza", "alex.png"));
		Host.settle(3000);
		View v = a.getWindow().getDecorView();
		assertEquals("Alex Ionescu", text(v, R.id.textName));
		assertEquals("France", text(v, R.id.textCountry));
		assertEquals("1477", text(v, R.id.textRatingBullet)); // 1500 - 9 - 14
		assertEquals("1505", text(v, R.id.textRatingBlitz));
		// getCreatedFromResId tells which drawable the background was made from: no3 for the
		// bullet ranking, no1 for blitz.
		assertEquals(R.drawable.no3, shadowOf(v.findViewById(R.id.textRankingBullet).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.no1, shadowOf(v.findViewById(R.id.textRankingBlitz).getBackground()).getCreatedFromResId());
		assertNotNull(((BitmapDrawable) ((ImageView) v.findViewById(R.id.imgTara)).getDrawable()).getBitmap());
		assertEquals(View.VISIBLE, v.findViewById(R.id.chart).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.chartTactics).getVisibility());

		v.findViewById(R.id.btnToday).performClick(); // no tactics today
		// The interval button also stores its choice in Chess4everPref.
		assertEquals("TODAY", a.getSharedPreferences("Chess4everPref", 0).getString("IntervalChart", ""));
		assertEquals(View.GONE, v.findViewById(R.id.chartTactics).getVisibility());
		// With no tactics in the interval, textVerifChartTactics is shown in place of the chart.
		assertEquals(View.VISIBLE, v.findViewById(R.id.textVerifChartTactics).getVisibility());
		v.findViewById(R.id.btnWeek).performClick(); // one, three days ago
		assertEquals(View.VISIBLE, v.findViewById(R.id.chartTactics).getVisibility());

		v.findViewById(R.id.imgProfile).performClick();
		Host.settle(1500);
		// Clicking the picture opens a dialog whose imgZoom must hold a loaded bitmap.
		ImageView zoom = ShadowDialog.getLatestDialog().findViewById(R.id.imgZoom);
		assertNotNull(((BitmapDrawable) zoom.getDrawable()).getBitmap());

		assertEquals("Games played (7)", text(v, R.id.btnGames));
		v.findViewById(R.id.btnGames).performClick();
		IntentForResult games = shadowOf(a).getNextStartedActivityForResult();
		// The profile asks for the games list with request code 1.
		assertEquals(1, games.requestCode);
		Activity list = Host.start(games.intent);
		Host.settle(2500);
		list.onBackPressed();
		Intent back = shadowOf(list).getResultIntent();
		assertEquals("7", back.getStringExtra("NrGames"));
		back.putExtra("NrGames", "8"); // as if a game had been played meanwhile
		shadowOf(a).receiveResult(games.intent, shadowOf(list).getResultCode(), back);
		// The label follows the NrGames of the returned intent, 8 here, with no new load.
		assertEquals("Games played (8)", text(v, R.id.btnGames));
	}
}
