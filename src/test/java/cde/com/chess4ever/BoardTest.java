package cde.com.chess4ever;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/**
 * The chess rules the screens rest on. Expected FENs and SAN were produced by chess.js 1.4.0.
 */
public class BoardTest {

	private static final String CASTLE = "r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1";

	private static int sq(String s) {
		return (s.charAt(1) - '1') * 16 + s.charAt(0) - 'a';
	}

	private static Board fen(String f) {
		Board b = new Board();
		b.fromFEN(f);
		return b;
	}

	/** Plays a move given as "e2e4" (legal or not) and returns it. */
	private static Move play(Board b, String uci, String info) {
		Move m = new Move(b, sq(uci.substring(0, 2)), sq(uci.substring(2, 4)));
		m.info = info;
		b.doMove(m);
		return m;
	}

	/** Finds the legal move whose text is san. */
	private static Move bySan(Board b, String san) {
		for (int from = 0; from < 120; from++)
			if ((from & 0x88) == 0 && b.board[from] * b.toMove > 0)
				for (int to : b.legalTargets(from)) {
					Move m = new Move(b, from, to);
					if (m.toString().equals(san))
						return m;
				}
		fail("no move " + san + " in " + b.toFEN());
		return null;
	}

	@Test
	public void castlingBothWaysAndLossOfRights() {
		Board b = fen(CASTLE);
		Move m = play(b, "e1g1", null);
		assertEquals("O-O", m.toString());
		assertEquals("r3k2r/8/8/8/8/8/8/R4RK1 b kq - 1 1", b.toFEN());
		m = play(b, "e8c8", null);
		assertEquals("O-O-O", m.toString());
		assertEquals("2kr3r/8/8/8/8/8/8/R4RK1 w - - 2 2", b.toFEN());

		b = fen(CASTLE);
		play(b, "a1a8", null);
		assertEquals("R3k2r/8/8/8/8/8/8/4K2R b Kk - 0 1", b.toFEN());
		b = fen(CASTLE);
		play(b, "e1e2", null);
		assertEquals("r3k2r/8/8/8/8/8/4K3/R6R b kq - 1 1", b.toFEN());

		// f1 attacked: no O-O, O-O-O still allowed
		b = fen("r3k2r/8/8/8/8/8/5r2/R3K2R w KQkq - 0 1");
		assertFalse(b.isLegal(sq("e1"), sq("g1")));
		assertTrue(b.isLegal(sq("e1"), sq("c1")));
	}

	@Test
	public void enPassant() {
		Board b = new Board();
		play(b, "e2e4", null);
		// no pawn can take on e3, so no e.p. square in the FEN
		assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq - 0 1", b.toFEN());
		play(b, "a7a6", null);
		play(b, "e4e5", null);
		play(b, "d7d5", null);
		assertEquals("rnbqkbnr/1pp1pppp/p7/3pP3/8/8/PPPP1PPP/RNBQKBNR w KQkq d6 0 3", b.toFEN());
		assertTrue(b.isLegal(sq("e5"), sq("d6")));
		Move m = play(b, "e5d6", null);
		assertEquals("exd6", m.toString());
		assertEquals(-1, m.capture);
		assertEquals(sq("d6"), m.enPassant);
		assertEquals("rnbqkbnr/1pp1pppp/p2P4/8/8/8/PPPP1PPP/RNBQKBNR b KQkq - 0 3", b.toFEN());

		// the capture would expose the king: not legal, not written
		b = fen("8/8/8/K2pP2q/8/8/8/7k w - d6 0 1");
		assertFalse(b.isLegal(sq("e5"), sq("d6")));
		assertEquals("8/8/8/K2pP2q/8/8/8/7k w - - 0 1", b.toFEN());
	}

	@Test
	public void promotion() {
		String start = "4k3/1P6/8/8/8/8/8/4K3 w - - 0 1";
		Board b = fen(start);
		Move m = new Move(b, sq("b7"), sq("b8"));
		assertEquals("b8=Q+", m.toString());
		m.info = "1";
		assertEquals("b8=N", m.toString());
		b.doMove(m);
		assertEquals("1N2k3/8/8/8/8/8/8/4K3 b - - 0 1", b.toFEN());
		// no code (server move "b7-b8"): queen
		b = fen(start);
		play(b, "b7b8", "");
		assertEquals("1Q2k3/8/8/8/8/8/8/4K3 b - - 0 1", b.toFEN());

		// promotion path: the view applies the move, then doMove(same move), then the screen flips toMove
		String[][] cases = {
			{start, "b7b8", "1", "1N2k3/8/8/8/8/8/8/4K3 b - - 0 1"},
			{"4k3/8/8/8/8/8/1p6/4K3 b - - 0 5", "b2b1", "3", "4k3/8/8/8/8/8/8/1r2K3 w - - 0 6"},
		};
		for (String[] c : cases) {
			b = fen(c[0]);
			m = play(b, c[1], c[2]);
			b.doMove(m);
			b.toMove *= -1;
			assertEquals(c[3], b.toFEN());
		}
		assertEquals("b1=R+", m.toString());
	}

	@Test
	public void checkAndEndOfGame() {
		// the bishop is pinned, the king may not step onto the e-file
		Board b = fen("4k3/4r3/8/8/8/8/4B3/4K3 w - - 0 1");
		assertFalse(b.isLegal(sq("e2"), sq("d3")));
		assertEquals(0, b.legalTargets(sq("e2")).length);
		int[] king = b.legalTargets(sq("e1"));
		Arrays.sort(king);
		assertArrayEquals(new int[] {sq("d1"), sq("f1"), sq("d2"), sq("f2")}, king);
		assertFalse(b.isInCheck());
		assertFalse(b.isEndgame());
		// black pieces are not white's to move
		assertFalse(b.isLegal(sq("e7"), sq("e6")));

		b = fen("rnb1kbnr/pppp1ppp/8/4p3/6Pq/5P2/PPPPP2P/RNBQKBNR w KQkq - 1 3");
		assertTrue(b.isInCheck());
		assertTrue(b.isEndgame());
		b = fen("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1");
		assertFalse(b.isInCheck());
		assertTrue(b.isEndgame());
		assertFalse(new Board().isEndgame());
	}

	@Test
	public void fenInAndOut() {
		String[] same = {
			Board.START_FEN,
			"r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq - 0 1",
			"rnbqkbnr/ppp1p1pp/8/8/3pPp2/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 3",
			"8/2p5/3p4/KP5r/1R3p1k/8/4P1P1/8 w - - 12 40",
		};
		for (String f : same)
			assertEquals(f, fen(f).toFEN());
		// tolerated input, written as chess.js would
		String[][] fixed = {
			{"rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR", "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w - - 0 1"},
			{"4k3/8/8/8/8/8/8/4K3 w KQkq - 0 1", "4k3/8/8/8/8/8/8/4K3 w - - 0 1"},
			{"rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq - 0 1"},
			{" 4k3/8/8/8/8/8/8/4K3  b  -  x9 junk ", "4k3/8/8/8/8/8/8/4K3 b - - 0 1"},
		};
		for (String[] f : fixed)
			assertEquals(f[1], fen(f[0]).toFEN());
	}

	@Test
	public void sanDisambiguationAndCheck() {
		String[][] cases = {
			{"4k3/8/8/R7/8/8/8/R3K3 w - - 0 1", "a1a3", "R1a3"},
			{"4k3/8/8/8/8/5N2/8/1N2K3 w - - 0 1", "b1d2", "Nbd2"},
			{"2k5/8/8/8/4Q2Q/8/8/K6Q w - - 0 1", "h4e1", "Qh4e1"},
			{"2k5/8/8/8/4Q2Q/8/8/K6Q w - - 0 1", "e4e1", "Qee1"},
			{"4k3/8/8/8/8/8/8/R3K3 w - - 0 1", "a1a8", "Ra8+"},
			{"6k1/5ppp/8/8/8/8/8/R3K3 w - - 0 1", "a1a8", "Ra8#"},
		};
		for (String[] c : cases) {
			Board b = fen(c[0]);
			assertEquals(c[2], play(b, c[1], null).toString());
			// the text does not change once the move is on the board
			assertEquals(c[2], new Move(fen(c[0]), sq(c[1].substring(0, 2)), sq(c[1].substring(2))).toString());
		}
	}

	@Test
	public void undoOnReloadedBoard() {
		// built as the analysis screens build it from chess.js moves: rights all true, e.p. = to
		String before = "rnbqkbnr/1pp1pppp/p7/3pP3/8/8/PPPP1PPP/RNBQKBNR w KQkq d6 0 3";
		Move ep = new Move(sq("e5"), sq("d6"), 1, -1, sq("d6"), new boolean[] {true, true, true, true}, "");
		Board b = fen("rnbqkbnr/1pp1pppp/p2P4/8/8/8/PPPP1PPP/RNBQKBNR b KQkq - 0 3");
		b.undoMove(ep);
		assertEquals(before, b.toFEN());

		String[][] cases = {
			{"r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 3 10", "e1c1", null},
			{"4k3/8/8/8/8/8/1p6/R3K3 b Q - 3 5", "b2a1", "4"},
		};
		for (String[] c : cases) {
			Board a = fen(c[0]);
			Move m = play(a, c[1], c[2]);
			b = fen(a.toFEN());
			b.undoMove(m);
			assertEquals(c[0], b.toFEN());
		}
	}

	@Test
	public void replayOperaGame() {
		// Morphy - Duke Karl / Count Isouard, Paris 1858
		String game = "e4 e5 Nf3 d6 d4 Bg4 dxe5 Bxf3 Qxf3 dxe5 Bc4 Nf6 Qb3 Qe7 Nc3 c6 Bg5 b5 Nxb5 cxb5 "
				+ "Bxb5+ Nbd7 O-O-O Rd8 Rxd7 Rxd7 Rd1 Qe6 Bxd7+ Nxd7 Qb8+ Nxb8 Rd8#";
		Board b = new Board();
		for (String san : game.split(" ")) {
			Move m = bySan(b, san);
			b.doMove(m);
			assertEquals(san, m.toString());
		}
		assertEquals("1n1Rkb1r/p4ppp/4q3/4p1B1/4P3/8/PPP2PPP/2K5 b k - 1 17", b.toFEN());
		assertTrue(b.isEndgame());
	}
}
