package cde.com.chess4ever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Forum: a topic's posts. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

	@Before
	public void setUp() throws Exception {
		Host.server();
		Host.user();
	}

	static Activity start(Class<?> c, String... extras) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		for (int k = 0; k < extras.length; k += 2)
			i.putExtra(extras[k], extras[k + 1]);
		return Host.start(i);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void topicShowsItsPostsInOrder() throws Exception {
		Activity a = start(ForumCommentsActivity.class, "IdThread", "2", "Thread", "Endgame study of the week");
		LinearLayout posts = (LinearLayout) a.findViewById(R.id.llComments);
		for (int k = 0; k < 100 && posts.getChildCount() == 0; k++)
			Host.settle(100);
		assertEquals("Endgame study of the week", text(a.getWindow().getDecorView(), R.id.textThread));
		assertEquals(2, posts.getChildCount());
		View first = posts.getChildAt(0);
		assertEquals("alex", text(first, R.id.textUser));
		assertEquals("Posts: 2", text(first, R.id.textPosturi));
		String body = ((TextView) ((LinearLayout) first.findViewById(R.id.llComment)).getChildAt(0)).getText().toString();
		assertTrue(body, body.startsWith("White to play and win:"));
		assertTrue(body, body.contains("8/8/8/4k3/8/8/4PK2/8 w - - 0 1") && !body.contains("[fen"));
		assertEquals("demo", text(posts.getChildAt(1), R.id.textUser));
	}
}
