/*
 * Drives the tactics screens through Robolectric, with Host setting up the server and user before
 * each test: free solving on TacticsFreeActivity, the paged history list on
 * TacticsCommentsActivity and the one-problem view on TacticsDetalii. Each test starts a screen,
 * waits with until for an asynchronous load to show, then acts through views or through listeners
 * read from private fields by reflection. It checks board squares, row texts, result drawables or
 * the intent a screen starts. A square is read as board.board.board at the index
 * TacticsDetalii.Camp gives for its name.
 */
package cde.com.chess4ever;

import static cde.com.chess4ever.Host.start;
import static cde.com.chess4ever.Host.text;
import static cde.com.chess4ever.Host.drag;
import static cde.com.chess4ever.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Tactics: solving problems, the user's history, one problem's details. */
@RunWith(RobolectricTestRunner.class)
public class TacticsTest {

	/**
	 * Host.server and Host.user run before every test; tests that go offline call Host.server
	 * again in a finally block, so their later steps see the same setup.
	 */
	@Before
	public void setUp() throws Exception {
		Host.server();
		Host.user();
	}

	/**
	 * Returns the resource id that the view's background drawable was created from, read through
	 * its Robolectric shadow, so a result icon can be compared with R.drawable ids; the view must
	 * have a background loaded from a resource.
	 */
	static int shown(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void solvesOneProblemAndFailsAnotherThenRetriesWithHelp() throws Exception {
		Activity a = start(TacticsFreeActivity.class);
		ChessBoardView board = (ChessBoardView) a.findViewById(R.id.chessBoard);
		View rezultat = a.findViewById(R.id.textRezultat);
		// The board is read only after the problem number changes, since that text shows the first
		// problem has loaded.
		until(() -> text(a, R.id.textProblemNumber).equals("Problem no: 1"));
		assertEquals(-2, board.board.board[TacticsDetalii.Camp("f6")]); // the lead-in ...Nf6 played

		// h5 to f7 solves this problem, and the success drawable is already set when drag returns,
		// with no wait.
		drag(board, "h5", "f7");
		assertEquals(R.drawable.success, shown(rezultat));

		a.findViewById(R.id.btnNext).performClick();
		until(() -> text(a, R.id.textProblemNumber).equals("Problem no: 2"));
		assertTrue(board.getFlipped()); // black solves this one
		drag(board, "g7", "g6");
		// A move other than the solution turns the result icon to wrong.
		assertEquals(R.drawable.wrong, shown(rezultat));

		a.findViewById(R.id.btnTryAgain).performClick();
		// Try again rewinds the position; the wait ends when g7 holds -1 again, the value it lost
		// when g7g6 was played.
		until(() -> board.board.board[TacticsDetalii.Camp("g7")] == -1);
		assertEquals(R.drawable.masca, shown(rezultat));
		a.findViewById(R.id.btnHelp).performClick(); // ...Re1+ and the reply Rxe1
		// After Help, e1 holds 4 from the reply; the solving capture e8e1 then leaves -4 there.
		assertEquals(4, board.board.board[TacticsDetalii.Camp("e1")]);
		drag(board, "e8", "e1");
		assertEquals(R.drawable.success, shown(rezultat));
		assertEquals(-4, board.board.board[TacticsDetalii.Camp("e1")]);
	}

	@Test
	public void historyPagesRefreshesAndOpensAProblem() throws Exception {
		Activity a = start(TacticsCommentsActivity.class);
		ListView list = (ListView) a.findViewById(R.id.listView1);
		// The first history page holds ten rows; more rows come only through the scroll listener
		// below.
		until(() -> list.getCount() == 10);
		// Builds row 1 straight from the adapter: its number is shown counted from one, so
		// position 1 shows "2.".
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("2.", ((TextView) row.findViewById(R.id.textId)).getText().toString());
		assertEquals("Rating: 1500, time: 25s", ((TextView) row.findViewById(R.id.textDetalii)).getText().toString());
		assertEquals("1 comment", ((TextView) row.findViewById(R.id.textNrComentarii)).getText().toString());
		assertEquals("+5", ((TextView) row.findViewById(R.id.textDelta)).getText().toString());

		// scrolled to the end: the next page, which is the last
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		// The ListView's private listener is called as the system would: onScroll reports 10 rows
		// visible out of 10, then the idle state asks for the next page, which adds three rows.
		scroll.onScroll(list, 0, 10, 10);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		until(() -> list.getCount() == 13);
		// At the end of 13 rows the idle state asks again, but that page was the last, so after
		// settling the count stays at 13.
		scroll.onScroll(list, 0, 13, 13);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Host.settle(1000);
		assertEquals(13, list.getCount());

		SwipeRefreshLayout pull = (SwipeRefreshLayout) a.findViewById(R.id.pullToRefresh);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
		// Calling the refresh listener directly reloads from the first page, dropping the three
		// appended rows, and the refresh spinner is off once it finishes.
		until(() -> list.getCount() == 10);
		assertFalse(pull.isRefreshing());

		// Tapping row 1 starts TacticsDetalii with that row's problem id, result, time and
		// evolution id, all as string extras.
		list.performItemClick(null, 1, 1);
		Intent detalii = shadowOf(a).getNextStartedActivity();
		assertEquals(TacticsDetalii.class.getName(), detalii.getComponent().getClassName());
		assertEquals("3", detalii.getStringExtra("IdProblema"));
		assertEquals("1", detalii.getStringExtra("Result"));
		assertEquals("25", detalii.getStringExtra("timp"));
		assertEquals("12", detalii.getStringExtra("idevolutie"));
	}

	@Test
	public void aPageThatFailsToLoadIsToldAndARefreshLoadsAgain() throws Exception {
		Activity a = start(TacticsCommentsActivity.class);
		ListView list = (ListView) a.findViewById(R.id.listView1);
		until(() -> list.getCount() == 10);
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScroll(list, 0, 10, 10);
		// Offline, the idle scroll fails to fetch the page, and Host.told expects the error
		// message on screen.
		Host.offline();
		try {
			scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			Host.told(a, "Error loading tactics history. Please retry!");
		} finally {
			Host.server();
		}
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // the end reached again
		until(() -> list.getCount() == 13);
		// A failed page load does not stop later ones: the retried load adds the same three rows.
		assertEquals(13, list.getCount());
		SwipeRefreshLayout pull = (SwipeRefreshLayout) a.findViewById(R.id.pullToRefresh);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
		until(() -> list.getCount() == 10);
		// After the refresh the textVerif status text is empty.
		assertEquals("", text(a, R.id.textVerif));
	}

	@Test
	public void aRowTappedWhileTheHistoryRefreshesOpensNothingStale() throws Exception {
		Activity a = start(TacticsCommentsActivity.class);
		ListView list = (ListView) a.findViewById(R.id.listView1);
		until(() -> list.getCount() == 10);
		SwipeRefreshLayout pull = (SwipeRefreshLayout) a.findViewById(R.id.pullToRefresh);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
		for (int p = 0; p < list.getCount(); p++) // the rows shown before the new page arrives
			list.performItemClick(null, p, p);
		// None of the taps made during the reload starts a screen; the wait after it keeps the
		// reload from running into the next test.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		until(() -> list.getCount() == 10);
	}

	@Test
	public void historyNeedsTheLogin() throws Exception {
		// A wrong login flag in the preferences leaves the history without rows and shows a
		// message in textVerif instead.
		Host.prefs("trecereLogat", "wrong");
		Activity a = start(TacticsCommentsActivity.class);
		until(() -> text(a, R.id.textVerif).length() > 0);
		assertEquals("No rated problems solved.", text(a, R.id.textVerif));
	}

	@Test
	public void detailShowsTheProblemsPositionResultAndTime() throws Exception {
		// All four values go in as string extras; Result "0" is shown as Failed and timp "70" as
		// "Time: 70s".
		Activity a = start(TacticsDetalii.class, "IdProblema", "2", "Result", "0", "timp", "70", "idevolutie", "10");
		ChessBoardView board = (ChessBoardView) a.findViewById(R.id.chessBoard);
		until(() -> text(a, R.id.textInfoProblema).length() > 0);
		assertEquals("Black to play. Mate in 2", text(a, R.id.textInfoProblema));
		assertEquals(5, board.board.board[TacticsDetalii.Camp("b7")]); // after the lead-in Qxb7
		assertTrue(board.getFlipped());
		assertEquals("Problem no: 2", text(a, R.id.textProblemNumber));
		assertEquals("Failed", text(a, R.id.textRezultat));
		assertEquals("Time: 70s", text(a, R.id.textTimp));
	}
}
