package cde.com.chess4ever;

import static cde.com.chess4ever.Host.start;
import static cde.com.chess4ever.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Forum: searching topics and posts, a topic's posts. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

	@Before
	public void setUp() throws Exception {
		// Starts a server process only when nothing answers on port 3000, so calling it before
		// every test costs a socket probe after the first start.
		Host.server();
		// The screens read the logged-in user from Chess4everPref, so this has to run before any
		// activity is started.
		Host.user();
	}

	@Test
	public void topicShowsItsPostsInOrder() throws Exception {
		// Extras are name/value pairs: IdThread selects topic 2 and Thread is the title the screen
		// shows in textThread.
		Activity a = start(ForumCommentsActivity.class, "IdThread", "2", "Thread", "Endgame study of the week");
		LinearLayout posts = (LinearLayout) a.findViewById(R.id.llComments);
		// Polls at most 100 times at 100 ms, about 10 s, because posts are added only once the
		// background load returns; on a timeout the loop ends and the count assertion fails.
		for (int k = 0; k < 100 && posts.getChildCount() == 0; k++)
			Host.settle(100);
		assertEquals("Endgame study of the week", text(a.getWindow().getDecorView(), R.id.textThread));
		assertEquals(2, posts.getChildCount());
		View first = posts.getChildAt(0);
		assertEquals("alex", text(first, R.id.textUser));
		assertEquals("Posts: 2", text(first, R.id.textPosturi));
		// The first child of llComment is the text that comes before any board in the post.
		String body = ((TextView) ((LinearLayout) first.findViewById(R.id.llComment)).getChildAt(0)).getText().toString();
		assertTrue(body, body.startsWith("White to play and win:"));
		// The post's text must contain this FEN but no literal "[fen" tag.
		assertTrue(body, body.contains("8/8/8/4k3/8/8/4PK2/8 w - - 0 1") && !body.contains("[fen"));
		assertEquals("demo", text(posts.getChildAt(1), R.id.textUser));
	}

	/**
	 * Extra "unde" set to "posts" selects the posts search. The container is returned even if
	 * nothing arrived within 10 s, which leaves the count check to the caller.
	 */
	static LinearLayout posts(String search) throws Exception {
		Activity a = start(ForumSearchActivity.class, "unde", "posts", "search", search);
		LinearLayout posts = (LinearLayout) a.findViewById(R.id.llComments);
		for (int k = 0; k < 100 && posts.getChildCount() == 0; k++)
			Host.settle(100);
		return posts;
	}

	@Test
	public void topicsSearchShowsReadAndUnreadAndOpensATopic() throws Exception {
		// The cast gives access to icons, the image path the screen keeps for each row.
		ForumSearchActivity a = (ForumSearchActivity) start(ForumSearchActivity.class, "unde", "topics", "search", "e");
		ListView list = (ListView) a.findViewById(R.id.listView1);
		for (int k = 0; k < 100 && list.getCount() == 0; k++)
			Host.settle(100);
		assertEquals(3, list.getCount());
		// getView builds row 2 from the adapter directly, so its text is checked even if that row
		// was never laid out.
		assertEquals("Posts: 1, Last post: Mar 8, 2024", text(list.getAdapter().getView(2, null, list), R.id.textInfo));
		assertTrue(a.icons[1].endsWith("forum_icon_off.png")); // read
		assertTrue(a.icons[2].endsWith("forum_icon.png")); // not read yet
		// The click has to change icons[2] to the read icon before it starts the topic screen,
		// which the next assertions check.
		list.performItemClick(null, 2, 2);
		assertTrue(a.icons[2].endsWith("forum_icon_off.png"));
		Intent topic = shadowOf(a).getNextStartedActivity();
		assertEquals(ForumCommentsActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals("3", topic.getStringExtra("IdThread"));
		assertEquals("Tactics rating questions", topic.getStringExtra("Thread"));
	}

	@Test
	public void postsSearchRendersDiagramsAndSpoilersAndOpensProfiles() throws Exception {
		LinearLayout posts = posts("opposition");
		assertEquals(2, posts.getChildCount());
		// llComment splits a post into children: text at 0, a board frame at 1, its caption at 2,
		// the spoiler button at 4 and the hidden spoiler text at 5.
		LinearLayout text = (LinearLayout) posts.getChildAt(0).findViewById(R.id.llComment);
		assertEquals("White to play and win:", ((TextView) text.getChildAt(0)).getText().toString());
		ChessBoardView diagram = (ChessBoardView) ((RelativeLayout) text.getChildAt(1)).getChildAt(1);
		// TacticsDetalii.Camp turns the square name into the index of board's array.
		assertEquals(-6, diagram.board.board[TacticsDetalii.Camp("e5")]);
		assertEquals("White to play", ((TextView) text.getChildAt(2)).getText().toString());
		Button spoiler = (Button) text.getChildAt(4);
		// The spoiler text starts GONE; clicking the button at index 4 must make it VISIBLE.
		assertEquals(View.GONE, text.getChildAt(5).getVisibility());
		spoiler.performClick();
		assertEquals("1. Ke3 keeps the opposition.", ((TextView) text.getChildAt(5)).getText().toString());
		assertEquals(View.VISIBLE, text.getChildAt(5).getVisibility());
		LinearLayout flipped = (LinearLayout) posts.getChildAt(1).findViewById(R.id.llComment);
		assertTrue(((ChessBoardView) ((RelativeLayout) flipped.getChildAt(1)).getChildAt(1)).getFlipped());

		// The author's icon opens the profile, passing the user and the picture name as extras.
		posts.getChildAt(0).findViewById(R.id.imgIcon).performClick();
		// The posts layout's context is the activity that the helper started, which is how its
		// shadow is reached here.
		Intent profile = shadowOf((Activity) posts.getContext()).getNextStartedActivity();
		assertEquals(PlayerProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("alex", profile.getStringExtra("user"));
		assertEquals("alex.png", profile.getStringExtra("poza"));
	}

	@Test
	public void postsSearchQuotesAndOpensAGameAndSaysWhenNothingMatchesOrTheSearchFails() throws Exception {
		LinearLayout posts = posts("Italian");
		LinearLayout text = (LinearLayout) posts.getChildAt(0).findViewById(R.id.llComment);
		assertTrue(((TextView) text.getChildAt(0)).getText().toString().contains("demo wrote"));
		((RelativeLayout) text.getChildAt(1)).getChildAt(1).performClick(); // the [pgn] board's frame
		// Clicking the board frame starts the analysis with the quoted PGN; NumarMutari is 6, one
		// for each of the six moves from e4 to Bc5.
		Intent game = shadowOf((Activity) posts.getContext()).getNextStartedActivity();
		assertEquals(AnalyseGameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("1. e4 e5 2. Nf3 Nc6 3. Bc4 Bc5", game.getStringExtra("pgn"));
		assertEquals("6", game.getStringExtra("NumarMutari"));

		Activity none = start(ForumSearchActivity.class, "unde", "topics", "search", "nothing like this");
		// textVerif stays empty until the search returns, so the loop waits for any text in it.
		for (int k = 0; k < 100 && text(none.getWindow().getDecorView(), R.id.textVerif).isEmpty(); k++)
			Host.settle(100);
		assertEquals("No results.", text(none.getWindow().getDecorView(), R.id.textVerif));

		// Stopping the server makes the next load fail; Host.told waits for the error text and
		// checks that the progress bar is gone.
		Host.offline();
		try {
			Activity failed = start(ForumSearchActivity.class, "unde", "topics", "search", "e");
			Host.told(failed, "Error loading results. Please retry!");
		} finally {
			// Restarted in finally so that the following tests find the server even when an
			// assertion above fails.
			Host.server();
		}
	}
}
