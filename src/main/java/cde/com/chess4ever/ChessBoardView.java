package cde.com.chess4ever;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.Button;

/**
 * The chess board the screens show. It draws and moves on the very Board it is given (setBoard), so the
 * screens read the position right after a move. Drawing is done in onDraw (the surface itself stays empty
 * and transparent); the theme comes from the Chess4everPref preferences.
 */
public class ChessBoardView extends SurfaceView {

	/** Board themes: name (preference TemaTabla) and board image. "Classic" is the default. */
	static final String[] NumeTeme = { "Classic", "Wood", "Green", "Blue", "Gray", "Marble", "Metro", "Pink" };
	static final int[] Teme = { R.drawable.chessboard_classic, R.drawable.chessboard_wood,
			R.drawable.chessboard_green, R.drawable.chessboard_bleu, R.drawable.chessboard_gray,
			R.drawable.chessboard_marble, R.drawable.chessboard_metro, R.drawable.chessboard_pink };

	/** Piece sets: name (preference TemaPiese, as TemaPieseActivity lists them) and image suffix. */
	static final String[] NumePiese = { "Alpha", "Leipzig", "Chess24", "USCF", "Wikipedia", "Dilena", "Symbol",
			"Metro", "Crystals", "Old style", "Cartoon", "Cartoon 2", "Cartoon 3", "Merida", "Fancy",
			"Staunton 3D", "Fancy 3D", "Marble 3D", "Modern 3D" };
	static final String[] SufixPiese = { "", "_leipzig", "_chess24", "_uscf", "_wikipedia", "_dilena", "_symbol",
			"_metro", "_crystals", "_oldstyle", "_cartoon", "_cartoon2", "_cartoon3", "_merida", "_fancy",
			"_staunton_3d", "_fancy_3d", "_marble_3d", "_modern_3d" };
	private static final String[] PIESE = { "pawn", "knight", "bishop", "rook", "queen", "king" };

	public Board board;

	private Listeners.MoveListener listener;
	private boolean whiteEnabled, blackEnabled, freeMoves, flipped;
	private int timpTouch;
	// highlights, 0x88 squares (-1 = none)
	private int lastFrom = -1, lastTo = -1;
	private int[] albastru = { -1, -1 }, engine = { -1, -1 };
	// the piece picked up, its legal targets and the finger while dragging
	private int selected = -1;
	private int[] targets = new int[0];
	private boolean dragging;
	private float dragX, dragY;
	// background behind tall 3D pieces (ConfirmChangeBackgroundVali)
	private int fundal = Color.TRANSPARENT;

	// the loaded theme
	private String temaTabla, temaPiese;
	private Bitmap tabla;
	private Bitmap[] piese = new Bitmap[13]; // index piece + 6
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private final SharedPreferences pref;

	public ChessBoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pref = context.getSharedPreferences("Chess4everPref", Context.MODE_PRIVATE);
		// the content is drawn by onDraw, under the transparent surface
		setWillNotDraw(false);
	}

	/** Drops the piece picked up, if any, and redraws. */
	private void deselect() {
		selected = -1;
		dragging = false;
		targets = new int[0];
		invalidate();
	}

	public void setBoard(Board b) {
		board = b;
		deselect();
	}

	public void setMoveListener(Listeners.MoveListener l) {
		listener = l;
	}

	public void setWhiteEnabled(boolean e) {
		whiteEnabled = e;
	}

	public void setBlackEnabled(boolean e) {
		blackEnabled = e;
	}

	/** Any piece of an enabled colour may go anywhere, whoever is to move. */
	public void setFreeMoves(boolean f) {
		freeMoves = f;
	}

	/** True = black at the bottom. */
	public void setFlipped(boolean f) {
		flipped = f;
		invalidate();
	}

	public boolean getFlipped() {
		return flipped;
	}

	/** Animation time in ms; moves are not animated, so it is only kept. */
	public void setTimpTouch(int t) {
		timpTouch = t;
	}

	public void setLastMoveFrom(int sq) {
		lastFrom = sq;
		invalidate();
	}

	public void setLastMoveTo(int sq) {
		lastTo = sq;
		invalidate();
	}

	/** Blue highlight of the current game move (file, rank, file, rank; 0..7); other values clear it. */
	public void selectSquareAlbastru(int fromFile, int fromRank, int toFile, int toRank, long millis) {
		albastru = squares(fromFile, fromRank, toFile, toRank);
		invalidate();
	}

	/** Highlight of the engine's move; (99, 99, 99, 99) clears it. */
	public void selectSquareEngine(int fromFile, int fromRank, int toFile, int toRank, long millis) {
		engine = squares(fromFile, fromRank, toFile, toRank);
		invalidate();
	}

	/** Clears the highlights and the selection. */
	public void clearBoardVali(long x) {
		lastFrom = lastTo = -1;
		albastru = new int[] { -1, -1 };
		engine = new int[] { -1, -1 };
		deselect();
	}

	/** "NEGRU" (dark theme) or "GRI": the background behind tall 3D pieces. */
	public void ConfirmChangeBackgroundVali(String culoare) {
		fundal = "NEGRU".equals(culoare) ? Color.BLACK : "GRI".equals(culoare) ? Color.LTGRAY : Color.TRANSPARENT;
		invalidate();
	}

	/** Plays a move (server, engine, Next) on the board at once; info = promotion code, "" or null = queen. */
	public void movePiece(int from, int to, String info) {
		if (board == null || ((from | to) & ~0x77) != 0 || board.board[from] == 0)
			return;
		Move m = new Move(board, from, to);
		m.info = info == null || info.equals("") ? null : info;
		board.doMove(m);
		lastFrom = from;
		lastTo = to;
		deselect();
	}

	/** movePiece, then re-enables the button on the UI thread. */
	public void movePieceVali(int from, int to, String info, Button b) {
		movePiece(from, to, info);
		reEnable(b);
	}

	/** Takes a move back from the Move's own fields. */
	public void undoMove(Move m) {
		if (board == null || m == null)
			return;
		board.undoMove(m);
		deselect();
	}

	/** undoMove, then re-enables the button on the UI thread. */
	public void undoMoveVali(Move m, Button b) {
		undoMove(m);
		reEnable(b);
	}

	private static void reEnable(final Button b) {
		if (b != null)
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					b.setEnabled(true);
				}
			});
	}

	private static int[] squares(int f1, int r1, int f2, int r2) {
		if (f1 < 0 || f1 > 7 || r1 < 0 || r1 > 7 || f2 < 0 || f2 > 7 || r2 < 0 || r2 > 7)
			return new int[] { -1, -1 };
		return new int[] { r1 * 16 + f1, r2 * 16 + f2 };
	}

	// ---- size and geometry

	private boolean is3D() {
		return pref.getString("TemaPiese", "").contains(" 3D");
	}

	/** Square, or one eighth taller for 3D pieces. */
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w = getDefaultSize(getSuggestedMinimumWidth(), widthSpec);
		int h = w + (is3D() ? (int) Math.ceil(w / 8f) : 0);
		setMeasuredDimension(w, resolveSize(h, heightSpec));
	}

	private float cell() {
		return Math.min(getWidth() / 8f, getHeight() / (is3D() ? 9f : 8f));
	}

	/** The board's top left corner: centred across, at the bottom for 3D pieces. */
	private float left() {
		return (getWidth() - 8 * cell()) / 2;
	}

	private float top() {
		return is3D() ? getHeight() - 8 * cell() : (getHeight() - 8 * cell()) / 2;
	}

	/** Where a square is drawn. */
	RectF rectOf(int sq) {
		float c = cell(), x = left(), y = top();
		int col = flipped ? 7 - (sq & 15) : sq & 15, row = flipped ? sq >> 4 : 7 - (sq >> 4);
		return new RectF(x + col * c, y + row * c, x + (col + 1) * c, y + (row + 1) * c);
	}

	/** The square under a point, -1 off the board. */
	private int squareAt(float x, float y) {
		float c = cell();
		if (c <= 0)
			return -1;
		int col = (int) Math.floor((x - left()) / c), row = (int) Math.floor((y - top()) / c);
		if (col < 0 || col > 7 || row < 0 || row > 7)
			return -1;
		return flipped ? row * 16 + 7 - col : (7 - row) * 16 + col;
	}

	// ---- touch

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float x = e.getX(), y = e.getY();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			int sq = squareAt(x, y);
			// tap-tap: a second touch on a target plays the move
			if (selected >= 0 && sq >= 0 && sq != selected && tryMove(selected, sq))
				return true;
			if (canPick(sq)) {
				selected = sq;
				targets = freeMoves ? new int[0] : board.legalTargets(sq);
				dragging = true;
				dragX = x;
				dragY = y;
			} else {
				selected = -1;
				targets = new int[0];
			}
			break;
		}
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				dragX = x;
				dragY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			// an UP with no DOWN (the screens send one) only redraws
			if (dragging) {
				dragging = false;
				int sq = squareAt(x, y);
				if (sq != selected && !tryMove(selected, sq)) {
					// illegal drop: the piece goes back
					selected = -1;
					targets = new int[0];
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			selected = -1;
			targets = new int[0];
			break;
		}
		invalidate();
		return true;
	}

	/** A piece of an enabled colour and (unless free moves) of the side to move. */
	private boolean canPick(int sq) {
		if (board == null || sq < 0)
			return false;
		int p = board.board[sq];
		if (p == 0 || !(p > 0 ? whiteEnabled : blackEnabled))
			return false;
		return freeMoves || p * board.toMove > 0;
	}

	/** Plays from -> to on the board if allowed and tells the listener; false if not allowed. */
	private boolean tryMove(int from, int to) {
		if (to < 0 || !canPick(from))
			return false;
		int p = board.board[from];
		if (freeMoves ? board.board[to] * p > 0 : !board.isLegal(from, to))
			return false;
		Move m = new Move(board, from, to);
		if (!freeMoves || board.canMove(from, to)) {
			board.doMove(m);
		} else {
			// free move: the piece is just put there
			board.board[to] = p;
			board.board[from] = 0;
			board.toMove = p > 0 ? -1 : 1;
		}
		lastFrom = from;
		lastTo = to;
		deselect();
		if (listener != null)
			listener.pieceMoved(m);
		return true;
	}

	// ---- drawing

	/** (Re)loads the board and piece images when the preferences name other ones. */
	private void loadTheme() {
		String t = pref.getString("TemaTabla", ""), p = pref.getString("TemaPiese", "");
		if (!t.equals(temaTabla)) {
			temaTabla = t;
			int id = Teme[0];
			for (int i = 0; i < NumeTeme.length; i++)
				if (NumeTeme[i].equals(t))
					id = Teme[i];
			tabla = BitmapFactory.decodeResource(getResources(), id);
		}
		if (!p.equals(temaPiese)) {
			temaPiese = p;
			String suf = SufixPiese[0];
			for (int i = 0; i < NumePiese.length; i++)
				if (NumePiese[i].equals(p))
					suf = SufixPiese[i];
			for (int i = 0; i < 6; i++) {
				piese[7 + i] = image("w" + PIESE[i] + suf);
				piese[5 - i] = image("b" + PIESE[i] + suf);
			}
		}
	}

	private Bitmap image(String name) {
		int id = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
		return id == 0 ? null : BitmapFactory.decodeResource(getResources(), id);
	}

	/** A colour preference (decimal ARGB int), or the default. */
	private int culoare(String key, String implicit) {
		try {
			return Integer.parseInt(pref.getString(key, ""));
		} catch (NumberFormatException e) {
			return Color.parseColor(implicit);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getWidth() == 0 || getHeight() == 0)
			return;
		loadTheme();
		float c = cell();
		paint.setStyle(Paint.Style.FILL);
		if (fundal != Color.TRANSPARENT)
			canvas.drawColor(fundal);
		if (tabla != null)
			canvas.drawBitmap(tabla, null, new RectF(left(), top(), left() + 8 * c, top() + 8 * c), paint);

		int last = culoare("TemaLastMove", "#0000CC");
		fill(canvas, lastFrom, last);
		fill(canvas, lastTo, last);
		fill(canvas, albastru[0], last);
		fill(canvas, albastru[1], last);
		frame(canvas, engine[0], culoare("TemaEngineMove", "#FF0000"), c);
		frame(canvas, engine[1], culoare("TemaEngineMove", "#FF0000"), c);
		frame(canvas, selected, culoare("TemaSelectedPiece", "#0000CC"), c);

		// pieces, back rows first so that tall pieces overlap correctly
		if (board != null)
			for (int row = 0; row < 8; row++)
				for (int col = 0; col < 8; col++) {
					int sq = flipped ? row * 16 + 7 - col : (7 - row) * 16 + col;
					if (board.board[sq] != 0 && !(dragging && sq == selected))
						piece(canvas, board.board[sq], rectOf(sq));
				}

		// legal targets: small squares in the middle
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(culoare("TemaLegalMovesColor", "#009800"));
		for (int t : targets) {
			RectF r = rectOf(t);
			r.inset(c * 0.38f, c * 0.38f);
			canvas.drawRect(r, paint);
		}
		if (dragging && selected >= 0 && board != null && board.board[selected] != 0)
			piece(canvas, board.board[selected], new RectF(dragX - c / 2, dragY - c / 2, dragX + c / 2, dragY + c / 2));
	}

	private void fill(Canvas canvas, int sq, int color) {
		if (sq < 0 || (sq & 0x88) != 0)
			return;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		paint.setAlpha(110);
		canvas.drawRect(rectOf(sq), paint);
		paint.setAlpha(255);
	}

	private void frame(Canvas canvas, int sq, int color, float c) {
		if (sq < 0 || (sq & 0x88) != 0)
			return;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Math.max(2, c / 12));
		paint.setColor(color);
		RectF r = rectOf(sq);
		r.inset(c / 24, c / 24);
		canvas.drawRect(r, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	/** A piece image in a square; a tall (3D) image keeps its bottom on the square's and overhangs upwards. */
	private void piece(Canvas canvas, int p, RectF r) {
		Bitmap b = piese[p + 6];
		if (b == null || b.getWidth() == 0)
			return;
		float h = r.width() * b.getHeight() / b.getWidth();
		canvas.drawBitmap(b, null, new RectF(r.left, r.bottom - h, r.right, r.bottom), paint);
	}
}
