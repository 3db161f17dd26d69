/*
 * Checks that LeadersActivity keeps its five action-bar tabs and its ViewPager pages in step, and
 * that each page's list loads its leaders from the server. page finds a page's fragment by its
 * pager tag and polls until the list has rows. A second test builds the activity under a material
 * theme to see it start when the action bar's title view has no platform id. The last test reads
 * the rounds and total of a team on TournamentEvolutionTeamActivity.
 */
package cde.com.chess4ever;

import static cde.com.chess4ever.Host.text;
import static org.junit.Assert.assertEquals;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Leader boards in tabs, and a team's evolution in a team tournament. */
@RunWith(RobolectricTestRunner.class)
public class LeadersTest {

	@Before
	public void setUp() throws Exception {
		// Must run before the activities start so that their loads reach the server.
		Host.server();
		Host.user();
	}

	/** The list of page i, once loaded. */
	static ListView page(LeadersActivity a, int i) throws Exception {
		// Finds the fragment by the tag "android:switcher:<pager id>:<index>". A page outside the
		// pager's offscreen range may have no fragment yet, so page 4 is read only after
		// setCurrentItem(4).
		ListView list = (ListView) a.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView().findViewById(R.id.listView1);
		// Polls at most 100 times at 100 ms; on a timeout the empty list is returned and the
		// caller's assertions fail.
		for (int k = 0; k < 100 && list.getCount() == 0; k++)
			Host.settle(100);
		return list;
	}

	@Test
	public void tabsAndPagesStayInStepAndEachListsItsLeaders() throws Exception {
		LeadersActivity a = (LeadersActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), LeadersActivity.class));
		ActionBar bar = a.getActionBar();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		assertEquals(5, bar.getTabCount());
		assertEquals("Tactics", text(bar.getTabAt(4).getCustomView(), R.id.custom_tab_textview));

		ListView bullet = page(a, 0);
		// getView builds row 0 straight from the adapter, whatever the list has laid out.
		View first = bullet.getAdapter().getView(0, null, bullet);
		assertEquals("1.", text(first, R.id.textPlace));
		assertEquals("demo", text(first, R.id.textName));
		assertEquals("1523", text(first, R.id.textRating));

		pager.setCurrentItem(4); // a swipe to the last page selects its tab
		// Moving the pager must move the tab selection with it.
		assertEquals(4, bar.getSelectedNavigationIndex());
		// The selected tab's text must take R.color.verde and an unselected one R.color.negru.
		int verde = a.getResources().getColor(R.color.verde);
		assertEquals(verde, ((TextView) bar.getTabAt(4).getCustomView().findViewById(R.id.custom_tab_textview)).getCurrentTextColor());
		assertEquals(a.getResources().getColor(R.color.negru),
				((TextView) bar.getTabAt(0).getCustomView().findViewById(R.id.custom_tab_textview)).getCurrentTextColor());
		ListView tactics = page(a, 4);
		assertEquals("maria", text(tactics.getAdapter().getView(0, null, tactics), R.id.textName));
		assertEquals(3, tactics.getCount());

		bar.selectTab(bar.getTabAt(2)); // a tab shows its page
		// The reverse direction: choosing a tab must move the pager to its page.
		assertEquals(2, pager.getCurrentItem());
	}

	@Test
	public void opensWithAnActionBarTitleWithoutThePlatformId() throws Exception {
		// Built without setup so that the theme can be set before onCreate runs.
		ActivityController<LeadersActivity> c = Robolectric.buildActivity(LeadersActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LeadersActivity.class));
		c.get().setTheme(android.R.style.Theme_Material_Light); // a toolbar action bar: its title view has no id
		// setup runs onCreate, onStart and onResume under that theme; the tabs must still be made.
		LeadersActivity a = c.setup().get();
		assertEquals(5, a.getActionBar().getTabCount());
		assertEquals("Bullet", text(a.getActionBar().getTabAt(0).getCustomView(), R.id.custom_tab_textview));
	}

	@Test
	public void teamEvolutionListsRoundsAndTotal() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TournamentEvolutionTeamActivity.class);
		// The screen is chosen by the tournament name and the team name passed as extras.
		i.putExtra("Turneu_String", "Spring Team Cup");
		i.putExtra("Team", "Knights");
		Activity a = Host.start(i);
		LinearLayout rows = (LinearLayout) a.findViewById(R.id.rl_evolutie);
		for (int k = 0; k < 100 && rows.getChildCount() == 0; k++)
			Host.settle(100);
		// The layout is filled only after the load, hence the poll before this count of four rows.
		assertEquals(4, rows.getChildCount());
		View round2 = rows.getChildAt(1);
		assertEquals("2. ", text(round2, R.id.textRound));
		// Each row names the opponent rather than the team itself.
		assertEquals("Rooks", text(round2, R.id.textPlayer)); // the opponent, Knights being black
		assertEquals("½", text(round2, R.id.textRezultat));
		assertEquals("Bishops", text(rows.getChildAt(0), R.id.textPlayer));
		// textTotalPoints shows the team's total over all rounds.
		assertEquals("2.5", text(a.getWindow().getDecorView(), R.id.textTotalPoints));
		assertEquals("Knights", text(a.getWindow().getDecorView(), R.id.textNume));
	}
}
