package cde.com.chess4ever;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A forum diagram: shows the position it is given and takes no moves (a tap goes to the view above it).
 */
public class ChessBoardViewPlay extends ChessBoardView {

	public ChessBoardViewPlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The surface would show above the frame the forum puts over it; the board is drawn by the view, so it goes above. */
	@Override
	public void setZOrderOnTop(boolean onTop) {
		super.setZOrderOnTop(onTop);
		setTranslationZ(onTop ? 1 : 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return false;
	}
}
