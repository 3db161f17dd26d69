/*
 * Drives ChessBoardView with synthetic touches inside a Robolectric activity. The tests check
 * three things: moves reach the shared Board and the listener only when they are legal and the
 * colour is enabled, a flipped board maps pixels to its own squares, and undoMoveVali rebuilds a
 * position from a Move alone. Squares are checked by 0x88 index, rank * 16 + file, so e4 is 3 * 16
 * + 4 = 0x34.
 */
package cde.com.chess4ever;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChessBoardViewTest {

	Activity activity;
	ChessBoardView view;
	Board board = new Board();
	List<Move> moves = new ArrayList<>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new ChessBoardView(activity, null);
		// The 320 by 320 layout gives the 40 px squares that centre() assumes. Idling the main
		// looper lets layout run, so getWidth() is already 320 before any touch.
		activity.setContentView(view, new ViewGroup.LayoutParams(320, 320));
		shadowOf(Looper.getMainLooper()).idle();
		view.setBoard(board);
		// Every move the view reports is appended here, so moves.size() counts only the moves the
		// view accepted.
		view.setMoveListener(moves::add);
		view.setWhiteEnabled(true);
		view.setBlackEnabled(true);
	}

	/** Drags from one square to another ("e2", "e4"); 320 px wide board, 40 px squares. */
	void drag(String from, String to) {
		float[] a = centre(from), b = centre(to);
		touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
		touch(MotionEvent.ACTION_MOVE, (a[0] + b[0]) / 2, (a[1] + b[1]) / 2);
		touch(MotionEvent.ACTION_UP, b[0], b[1]);
	}

	float[] centre(String sq) {
		int file = sq.charAt(0) - 'a', rank = sq.charAt(1) - '1';
		// Unflipped, rank 8 is the top row and file a the left column, so e2 gives col 4, row 6
		// and centre (180, 260).
		int col = view.getFlipped() ? 7 - file : file, row = view.getFlipped() ? rank : 7 - rank;
		return new float[] { col * 40 + 20, row * 40 + 20 };
	}

	void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both the current uptime, and dispatchTouchEvent sends the
		// event through the view's own touch handling.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void touchMovesOnlyLegalMovesOfEnabledColours() {
		assertEquals(320, view.getWidth());
		touch(MotionEvent.ACTION_UP, 0, 0); // an UP with no DOWN only redraws
		drag("e2", "e4");
		assertEquals(1, board.board[0x34]);
		assertEquals(0, board.board[0x14]);
		assertEquals(-1, board.toMove);
		assertEquals(1, moves.size());
		assertEquals(0x14, moves.get(0).from);
		assertEquals(0x34, moves.get(0).to);

		drag("g8", "g6"); // illegal: the knight goes back
		drag("d2", "d4"); // not white's turn
		// g8 is 0x76 and d2 is 0x13, and both pieces are still where they started, so neither drag
		// was applied.
		assertEquals(-2, board.board[0x76]);
		assertEquals(1, board.board[0x13]);
		view.setBlackEnabled(false);
		drag("e7", "e5"); // legal, but black is disabled
		assertEquals(-1, board.board[0x64]);
		assertEquals(1, moves.size());

		view.setBlackEnabled(true);
		drag("e7", "e5");
		assertEquals(-1, board.board[0x44]);
		assertEquals(2, moves.size());
	}

	@Test
	public void flippedBoardMapsTouchesToItsSquares() {
		view.setFlipped(true);
		float[] e2 = centre("e2");
		assertEquals(140f, e2[0], 0); // the e file is fourth from the left
		assertEquals(60f, e2[1], 0); // the second rank is second from the top
		drag("g1", "f3");
		assertEquals(2, board.board[0x25]);
		assertEquals(0, board.board[0x06]);
		assertEquals(1, moves.size());
	}

	@Test
	public void undoMoveValiRestoresTheSquaresFromTheMoveAlone() {
		// white castled short; the board is reloaded from the FEN after the move
		undo("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1", "r3k2r/8/8/8/8/8/8/R4RK1 b kq - 1 1",
				new Move(0x04, 0x06, 6, 0, 0, new boolean[] { true, true, true, true }, ""));
		// white took en passant exd6
		undo("4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 2", "4k3/8/3P4/8/8/8/8/4K3 b - - 0 2",
				new Move(0x44, 0x53, 1, -1, 0x53, new boolean[] { true, true, true, true }, ""));
		// black captured a rook with a promotion on a1
		undo("4k3/8/8/8/8/8/1p6/R3K3 b - - 0 1", "4k3/8/8/8/8/8/8/q3K3 w - - 0 2",
				new Move(0x11, 0x00, -1, 4, 0, new boolean[] { true, true, true, true }, "4"));
	}

	/**
	 * Loads the position after the move, so the board holds no history of it, then undoes through
	 * the view. It compares only the squares and the side to move with the position before;
	 * castling rights and the en passant square are not checked.
	 */
	void undo(String before, String after, Move m) {
		Board b = new Board();
		b.fromFEN(after);
		view.setBoard(b);
		Button button = new Button(activity);
		button.setEnabled(false);
		view.undoMoveVali(m, button);
		Board expected = new Board();
		expected.fromFEN(before);
		// The view must restore the board it was given in place rather than swap in a new one.
		assertSame(b, view.board);
		assertArrayEquals(expected.board, b.board);
		assertEquals(expected.toMove, b.toMove);
		// The button is expected to be enabled only once queued main-thread work has run, which is
		// why it is checked after idling the looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(button.isEnabled());
	}
}
