/*
 * Checks that MainActivity lists one row per entry of MainActivity.Ecrane and that tapping row i
 * starts Ecrane[i]. Each started Intent is then started with Host.start, so a screen that fails to
 * come up fails the test too.
 */
package cde.com.chess4ever;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void eachListedScreenStartsWhenTapped() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.getListView();
		assertEquals(MainActivity.Ecrane.length, list.getCount());
		for (int i = 0; i < list.getCount(); i++) {
			list.performItemClick(null, i, i);
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(MainActivity.Ecrane[i].getName(), started.getComponent().getClassName());
			Host.start(started);
		}
	}
}
