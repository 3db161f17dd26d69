/*
 * Declares a callback that receives each Move once a piece has moved.
 */
package cde.com.chess4ever;

/**
 * Listener Interfaces
 *
 */
public class Listeners {


  public interface MoveListener{
		public void pieceMoved(Move move);
	}


}
