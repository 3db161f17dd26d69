package cde.com.chess4ever;

/**
 * A move on the 0x88 board, with what is needed to take it back from its fields alone.
 */
public class Move {

	public int from;
	public int to;
	/** The moving piece, signed 1..6 (the pawn for a promotion). */
	public int piece;
	/** The captured piece (the pawn for en passant), 0 for none. */
	public int capture;
	/** The board's e.p. square before the move; 0 or -1 for none. */
	public int enPassant;
	/** Castling rights before the move: white O-O, white O-O-O, black O-O, black O-O-O. */
	public boolean[] castlingRights;
	/** Promotion code "1".."4" = knight, bishop, rook, queen; null for none. */
	public String info;
	/** Halfmove clock before the move, -1 if unknown. */
	public int halfMoves = -1;

	// SAN without promotion and check mark; null for moves not read from a board
	private String san;
	// check mark after the move; for a promotion one per piece (knight, bishop, rook, queen)
	private String[] checks;

	/** Reads the move from the position before it is played. */
	public Move(Board b, int from, int to) {
		this.from = from;
		this.to = to;
		piece = b.board[from];
		capture = b.board[to];
		int side = piece > 0 ? 1 : -1;
		if (Math.abs(piece) == 1 && (from & 15) != (to & 15) && capture == 0 && to >> 4 == (side > 0 ? 5 : 2)
				&& b.board[to - 16 * side] == -side)
			capture = -side;
		enPassant = b.enPassant;
		castlingRights = b.castlingRights.clone();
		halfMoves = b.halfMoves;
		if (piece != 0)
			computeSan(b);
	}

	public Move(int from, int to, int piece, int capture, int enPassant, boolean[] castlingRights, String info) {
		this.from = from;
		this.to = to;
		this.piece = piece;
		this.capture = capture;
		this.enPassant = enPassant;
		this.castlingRights = castlingRights != null ? castlingRights.clone() : new boolean[] {true, true, true, true};
		this.info = info;
	}

	private boolean isPromotion() {
		return Math.abs(piece) == 1 && to >> 4 == (piece > 0 ? 7 : 0);
	}

	private void computeSan(Board b) {
		int type = Math.abs(piece);
		String dest = Board.squareName(to);
		if (type == 6 && Math.abs(to - from) == 2) {
			san = to > from ? "O-O" : "O-O-O";
		} else if (type == 1) {
			san = (capture != 0 ? Board.squareName(from).charAt(0) + "x" : "") + dest;
		} else {
			// other pieces of the same kind that can also go to the target square
			boolean ambiguous = false, sameFile = false, sameRank = false;
			for (int sq = 0; sq < 120; sq++) {
				if (sq != from && (sq & 0x88) == 0 && b.board[sq] == piece && b.canMove(sq, to)) {
					ambiguous = true;
					sameFile |= (sq & 15) == (from & 15);
					sameRank |= sq >> 4 == from >> 4;
				}
			}
			String s = Board.squareName(from);
			String d = !ambiguous ? "" : !sameFile ? s.substring(0, 1) : !sameRank ? s.substring(1) : s;
			san = "NBRQK".charAt(type - 2) + d + (capture != 0 ? "x" : "") + dest;
		}
		// play the move on copies to see whether it gives check or mate
		checks = new String[isPromotion() ? 4 : 1];
		String keep = info;
		for (int i = 0; i < checks.length; i++) {
			info = checks.length > 1 ? String.valueOf(i + 1) : null;
			Board a = b.copy();
			a.doMove(this);
			checks[i] = a.isInCheck() ? (a.isEndgame() ? "#" : "+") : "";
		}
		info = keep;
	}

	/** SAN (e.g. Nbd7, exd5, O-O, e8=Q+); the promotion piece is read from info now. */
	@Override
	public String toString() {
		int promoted = Board.promotionPiece(info);
		String promo = isPromotion() ? "=" + "NBRQ".charAt(promoted - 2) : "";
		if (san == null)
			return Board.squareName(from) + "-" + Board.squareName(to) + promo;
		return san + promo + checks[checks.length > 1 ? promoted - 2 : 0];
	}
}
