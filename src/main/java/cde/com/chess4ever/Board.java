package cde.com.chess4ever;

import java.util.Arrays;

/**
 * A chess position on a 0x88 board: square = rank * 16 + file (a1 = 0, h1 = 7, a8 = 112, h8 = 119).
 * Pieces: 1..6 = pawn, knight, bishop, rook, queen, king; black is negated; 0 = empty.
 */
public class Board {

	public static final String START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

	private static final String LETTERS = " pnbrqk";
	private static final int[] KNIGHT_DIRS = {33, 31, 18, 14, -14, -18, -31, -33};
	private static final int[] KING_DIRS = {17, 16, 15, 1, -17, -16, -15, -1}; // even index = diagonal

	/** The squares, 128 entries; only squares with (sq & 0x88) == 0 are on the board. */
	public int[] board = new int[128];
	/** 1 = white to move, -1 = black to move. */
	public int toMove = 1;
	/** Castling rights: white O-O, white O-O-O, black O-O, black O-O-O. */
	public boolean[] castlingRights = new boolean[4];
	/** En-passant target square after a double pawn push, -1 for none. */
	public int enPassant = -1;
	public int halfMoves = 0;
	public int fullMoves = 1;

	public Board() {
		fromFEN(START_FEN);
	}

	private Board(Board o) {
		System.arraycopy(o.board, 0, board, 0, 128);
		System.arraycopy(o.castlingRights, 0, castlingRights, 0, 4);
		toMove = o.toMove;
		enPassant = o.enPassant;
		halfMoves = o.halfMoves;
		fullMoves = o.fullMoves;
	}

	/** Reads a FEN. Missing or broken fields get defaults; unknown characters are skipped. */
	public void fromFEN(String fen) {
		Arrays.fill(board, 0);
		Arrays.fill(castlingRights, false);
		toMove = 1;
		enPassant = -1;
		halfMoves = 0;
		fullMoves = 1;
		String[] f = fen.trim().split("\\s+");
		int rank = 7, file = 0;
		for (int i = 0; i < f[0].length(); i++) {
			char c = f[0].charAt(i);
			if (c == '/') {
				rank--;
				file = 0;
			} else if (c >= '1' && c <= '8') {
				file += c - '0';
			} else {
				int t = LETTERS.indexOf(Character.toLowerCase(c));
				if (t > 0 && rank >= 0 && file < 8) {
					board[rank * 16 + file] = Character.isUpperCase(c) ? t : -t;
					file++;
				}
			}
		}
		if (f.length > 1 && f[1].equals("b"))
			toMove = -1;
		if (f.length > 2) {
			castlingRights[0] = f[2].indexOf('K') >= 0;
			castlingRights[1] = f[2].indexOf('Q') >= 0;
			castlingRights[2] = f[2].indexOf('k') >= 0;
			castlingRights[3] = f[2].indexOf('q') >= 0;
		}
		if (f.length > 3 && f[3].length() == 2) {
			int sq = (f[3].charAt(1) - '1') * 16 + (f[3].charAt(0) - 'a');
			if (sq >= 0 && sq < 128 && (sq & 0x88) == 0)
				enPassant = sq;
		}
		try {
			if (f.length > 4)
				halfMoves = Integer.parseInt(f[4]);
			if (f.length > 5)
				fullMoves = Math.max(1, Integer.parseInt(f[5]));
		} catch (NumberFormatException e) {
			// keep the defaults
		}
	}

	/**
	 * Writes the six FEN fields like chess.js 1.x: castling only where king and rook still stand at home,
	 * the e.p. square only when an en-passant capture is legal.
	 */
	public String toFEN() {
		StringBuilder s = new StringBuilder();
		for (int rank = 7; rank >= 0; rank--) {
			int empty = 0;
			for (int file = 0; file < 8; file++) {
				int p = board[rank * 16 + file];
				if (p == 0) {
					empty++;
					continue;
				}
				if (empty > 0)
					s.append(empty);
				empty = 0;
				char c = LETTERS.charAt(Math.abs(p));
				s.append(p > 0 ? Character.toUpperCase(c) : c);
			}
			if (empty > 0)
				s.append(empty);
			if (rank > 0)
				s.append('/');
		}
		s.append(toMove < 0 ? " b " : " w ");
		String c = (canCastle(0) ? "K" : "") + (canCastle(1) ? "Q" : "") + (canCastle(2) ? "k" : "") + (canCastle(3) ? "q" : "");
		s.append(c.length() == 0 ? "-" : c);
		String ep = "-";
		if (validEnPassant()) {
			int[] tmp = new int[128];
			int from = enPassant - 16 * toMove;
			if ((from - 1 & 0x88) == 0 && board[from - 1] == toMove && legalOn(tmp, from - 1, enPassant)
					|| (from + 1 & 0x88) == 0 && board[from + 1] == toMove && legalOn(tmp, from + 1, enPassant))
				ep = squareName(enPassant);
		}
		s.append(' ').append(ep).append(' ').append(halfMoves).append(' ').append(fullMoves);
		return s.toString();
	}

	/**
	 * Applies a move without checking it. The moving piece comes from move.piece, so a move applied a
	 * second time (already on the board) only sets the promoted piece again and switches toMove.
	 */
	public void doMove(Move move) {
		int from = move.from, to = move.to, p = move.piece;
		if (p == 0)
			p = board[from];
		if (p == 0)
			return;
		int side = p > 0 ? 1 : -1, type = Math.abs(p);
		boolean promotion = type == 1 && to >> 4 == (side > 0 ? 7 : 0);
		int promoted = side * promotionPiece(move.info);
		if (board[from] == 0 && board[to] * side > 0) {
			// already applied (by the board view)
			if (promotion)
				board[to] = promoted;
			toMove = -toMove;
			return;
		}
		int captured = board[to];
		if (type == 1 && (from & 15) != (to & 15) && captured == 0 && to >> 4 == (side > 0 ? 5 : 2)
				&& board[to - 16 * side] == -side) {
			captured = -side;
			board[to - 16 * side] = 0;
		}
		if (type == 6 && Math.abs(to - from) == 2) {
			int rookFrom = to > from ? from + 3 : from - 4, rookTo = (from + to) / 2;
			board[rookFrom] = 0;
			board[rookTo] = 4 * side;
		}
		board[from] = 0;
		board[to] = promotion ? promoted : p;
		if (type == 6) {
			castlingRights[side > 0 ? 0 : 2] = false;
			castlingRights[side > 0 ? 1 : 3] = false;
		}
		for (int i = 0; i < 4; i++)
			if (from == rookHome(i) || to == rookHome(i))
				castlingRights[i] = false;
		enPassant = type == 1 && Math.abs(to - from) == 32 ? (from + to) / 2 : -1;
		halfMoves = type == 1 || captured != 0 ? 0 : halfMoves + 1;
		if (side < 0)
			fullMoves++;
		toMove = -side;
	}

	/**
	 * Takes a move back from the Move's fields alone (the board need not have seen the move):
	 * piece back on from, captured piece on to, rook back after castling, rights and e.p. from the Move.
	 */
	public void undoMove(Move move) {
		int from = move.from, to = move.to, p = move.piece;
		if (p == 0)
			p = board[to];
		if (p == 0)
			return;
		int side = p > 0 ? 1 : -1, type = Math.abs(p);
		board[from] = p;
		board[to] = move.capture;
		if (type == 1 && to == move.enPassant && to >> 4 == (side > 0 ? 5 : 2)) {
			board[to] = 0;
			board[to - 16 * side] = -side;
		}
		if (type == 6 && Math.abs(to - from) == 2) {
			board[(from + to) / 2] = 0;
			board[to > from ? from + 3 : from - 4] = 4 * side;
		}
		if (move.castlingRights != null && move.castlingRights.length >= 4)
			System.arraycopy(move.castlingRights, 0, castlingRights, 0, 4);
		enPassant = move.enPassant > 0 ? move.enPassant : -1;
		if (move.halfMoves >= 0)
			halfMoves = move.halfMoves;
		if (side < 0 && fullMoves > 1)
			fullMoves--;
		toMove = side;
	}

	/** True if the side to move may play from -> to. */
	public boolean isLegal(int from, int to) {
		if ((from & ~0x77) != 0 || (to & ~0x77) != 0 || board[from] * toMove <= 0)
			return false;
		return canMove(from, to);
	}

	/** The squares the piece on from may legally go to (empty unless it belongs to the side to move). */
	public int[] legalTargets(int from) {
		if ((from & ~0x77) != 0 || board[from] * toMove <= 0)
			return new int[0];
		int[] t = new int[28], tmp = new int[128];
		int n = pseudoTargets(from, t), k = 0;
		for (int i = 0; i < n; i++)
			if (legalOn(tmp, from, t[i]))
				t[k++] = t[i];
		int[] r = new int[k];
		System.arraycopy(t, 0, r, 0, k);
		return r;
	}

	/** True when the side to move has no legal move (mate or stalemate). */
	public boolean isEndgame() {
		int[] t = new int[28], tmp = new int[128];
		for (int sq = 0; sq < 120; sq++) {
			if ((sq & 0x88) != 0 || board[sq] * toMove <= 0)
				continue;
			int n = pseudoTargets(sq, t);
			for (int i = 0; i < n; i++)
				if (legalOn(tmp, sq, t[i]))
					return false;
		}
		return true;
	}

	/** True when the king of the side to move is attacked. */
	public boolean isInCheck() {
		int k = findKing(board, toMove);
		return k >= 0 && attacked(board, k, -toMove);
	}

	/** Legality of from -> to for the piece's own colour, whoever is to move. */
	boolean canMove(int from, int to) {
		if (board[from] == 0)
			return false;
		int[] t = new int[28];
		int n = pseudoTargets(from, t);
		for (int i = 0; i < n; i++)
			if (t[i] == to)
				return legalOn(new int[128], from, to);
		return false;
	}

	Board copy() {
		return new Board(this);
	}

	/** Promotion code "1".."4" (or a letter n, b, r, q) to a piece type; anything else is a queen. */
	static int promotionPiece(String info) {
		if (info != null && info.length() > 0) {
			int i = "1234".indexOf(info.charAt(0));
			if (i < 0)
				i = "nbrq".indexOf(Character.toLowerCase(info.charAt(0)));
			if (i >= 0)
				return i + 2;
		}
		return 5;
	}

	static String squareName(int sq) {
		return "" + (char) ('a' + (sq & 15)) + (char) ('1' + (sq >> 4));
	}

	private static int rookHome(int i) {
		return i == 0 ? 7 : i == 1 ? 0 : i == 2 ? 119 : 112;
	}

	/** A right counts only while king and rook stand on their home squares. */
	private boolean canCastle(int i) {
		int side = i < 2 ? 1 : -1;
		return castlingRights[i] && board[side > 0 ? 4 : 116] == 6 * side && board[rookHome(i)] == 4 * side;
	}

	/** The e.p. square belongs to the side to move and has the pushed pawn in front of it. */
	private boolean validEnPassant() {
		return enPassant >= 0 && enPassant >> 4 == (toMove > 0 ? 5 : 2) && board[enPassant] == 0
				&& board[enPassant - 16 * toMove] == -toMove;
	}

	/** Writes the pseudo-legal targets of the piece on from into out; returns their number. */
	private int pseudoTargets(int from, int[] out) {
		int p = board[from], side = p > 0 ? 1 : -1, n = 0;
		switch (Math.abs(p)) {
		case 1:
			int fwd = from + 16 * side;
			if ((fwd & 0x88) == 0 && board[fwd] == 0) {
				out[n++] = fwd;
				if (from >> 4 == (side > 0 ? 1 : 6) && board[fwd + 16 * side] == 0)
					out[n++] = fwd + 16 * side;
			}
			for (int t = fwd - 1; t <= fwd + 1; t += 2)
				if ((t & 0x88) == 0 && (board[t] * side < 0 || t == enPassant && validEnPassant()))
					out[n++] = t;
			break;
		case 2:
			for (int d : KNIGHT_DIRS) {
				int t = from + d;
				if ((t & 0x88) == 0 && board[t] * side <= 0)
					out[n++] = t;
			}
			break;
		case 3:
		case 4:
		case 5:
			for (int i = 0; i < 8; i++) {
				int d = KING_DIRS[i];
				boolean diagonal = i % 2 == 0;
				if (p * side == 3 && !diagonal || p * side == 4 && diagonal)
					continue;
				for (int t = from + d; (t & 0x88) == 0; t += d) {
					if (board[t] * side > 0)
						break;
					out[n++] = t;
					if (board[t] != 0)
						break;
				}
			}
			break;
		case 6:
			for (int d : KING_DIRS) {
				int t = from + d;
				if ((t & 0x88) == 0 && board[t] * side <= 0)
					out[n++] = t;
			}
			int home = side > 0 ? 4 : 116, i = side > 0 ? 0 : 2;
			if (from == home && !attacked(board, home, -side)) {
				if (canCastle(i) && board[home + 1] == 0 && board[home + 2] == 0 && !attacked(board, home + 1, -side))
					out[n++] = home + 2;
				if (canCastle(i + 1) && board[home - 1] == 0 && board[home - 2] == 0 && board[home - 3] == 0
						&& !attacked(board, home - 1, -side))
					out[n++] = home - 2;
			}
			break;
		}
		return n;
	}

	/** True if from -> to does not leave the mover's king attacked; tmp is scratch space. */
	private boolean legalOn(int[] tmp, int from, int to) {
		System.arraycopy(board, 0, tmp, 0, 128);
		int p = tmp[from], side = p > 0 ? 1 : -1;
		if (Math.abs(p) == 1 && (from & 15) != (to & 15) && tmp[to] == 0)
			tmp[to - 16 * side] = 0;
		tmp[to] = p;
		tmp[from] = 0;
		int k = findKing(tmp, side);
		return k < 0 || !attacked(tmp, k, -side);
	}

	private static int findKing(int[] b, int side) {
		for (int sq = 0; sq < 120; sq++)
			if ((sq & 0x88) == 0 && b[sq] == 6 * side)
				return sq;
		return -1;
	}

	/** True if a piece of colour by attacks sq. */
	private static boolean attacked(int[] b, int sq, int by) {
		int ps = sq - 16 * by;
		if ((ps - 1 & 0x88) == 0 && b[ps - 1] == by || (ps + 1 & 0x88) == 0 && b[ps + 1] == by)
			return true;
		for (int d : KNIGHT_DIRS)
			if ((sq + d & 0x88) == 0 && b[sq + d] == 2 * by)
				return true;
		for (int i = 0; i < 8; i++) {
			int d = KING_DIRS[i], slider = i % 2 == 0 ? 3 : 4;
			if ((sq + d & 0x88) == 0 && b[sq + d] == 6 * by)
				return true;
			for (int t = sq + d; (t & 0x88) == 0; t += d) {
				if (b[t] == 0)
					continue;
				if (b[t] == slider * by || b[t] == 5 * by)
					return true;
				break;
			}
		}
		return false;
	}
}
