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

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return false;
	}
}
