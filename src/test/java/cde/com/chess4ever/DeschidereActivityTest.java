/*
 * Exercises the screen for a single opening: the variants dialog, the list of lines with its valid
 * tick and delete, and how a failed tick or delete is reported and reverted. Each test first
 * creates its own opening under a unique name with opening(), then fills it with variant() or
 * enterLine(), so no two tests share data. start() then opens the screen for that id and waits
 * until the screen can be used.
 */
package cde.com.chess4ever;

import static cde.com.chess4ever.Host.*;
import static cde.com.chess4ever.Repertoriu.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeschidereActivityTest {

	@Before
	public void setUp() throws Exception {
		Host.server();
		Host.user();
	}

	static DeschidereActivity start(String id) throws Exception {
		Intent i = new Intent().putExtra("IdDeschidere", id).putExtra("NumeDeschidere", "Test").putExtra("Culoare", "white");
		DeschidereActivity de = Robolectric.buildActivity(DeschidereActivity.class, i).setup().get();
		// The enabled btnNewLine button is taken as the sign that loading is done, so tests act on
		// a filled list.
		until(() -> de.findViewById(R.id.btnNewLine).isEnabled());
		return de;
	}

	static void confirm() throws Exception {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(1000);
	}

	@Test
	public void managesTheVariantsInTheDialog() throws Exception {
		String id = opening("Variants " + System.nanoTime(), "white");
		variant(id, "Najdorf");
		DeschidereActivity de = start(id);
		de.findViewById(R.id.btnVariante).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = d.findViewById(R.id.list);
		assertEquals(1, list.getCount());
		((EditText) d.findViewById(R.id.editVarianta)).setText(" Dragon ");
		d.findViewById(R.id.btnAdd).performClick();
		// The test polls until a second row appears, rather than waiting a fixed time, before
		// reading the new row.
		until(() -> list.getCount() == 2);
		View dragon = list.getAdapter().getView(1, null, list);
		assertEquals("Dragon", ((TextView) dragon.findViewById(R.id.textVarianta)).getText().toString());
		assertEquals("", ((EditText) d.findViewById(R.id.editVarianta)).getText().toString());

		// Position 0 is Najdorf, the variant created before start. After the delete, only Dragon
		// remains, both on screen and on the server.
		list.getAdapter().getView(0, null, list).findViewById(R.id.imgDelete).performClick();
		confirm();
		assertEquals(1, list.getCount());
		JSONArray stored = Host.post("demo", "app/java_get_variante_deschidere.php", "IdDeschidere", id);
		assertEquals(1, stored.length());
		assertEquals("Dragon", stored.getJSONObject(0).getString("NumeVarianta"));
	}

	@Test
	public void marksALineInvalidAndDeletesOne() throws Exception {
		String id = opening("Lines " + System.nanoTime(), "white");
		enterLine(id, "0", "e2e4");
		enterLine(id, "1", "d2d4");
		DeschidereActivity de = start(id);
		ListView list = de.findViewById(R.id.listView1);
		View first = list.getAdapter().getView(0, null, list);
		first.findViewById(R.id.checkValid).performClick();
		Host.settle(1000);
		// first was built before the click, so its grey text shows that the displayed row is
		// updated in place. The stored line also reads valid "0".
		assertEquals(Color.parseColor("#BBBBBB"), ((TextView) first.findViewById(R.id.textLinie)).getCurrentTextColor());
		assertEquals("0", Host.post("demo", "app/java_get_linii_repertoire.php", "IdDeschidere", id).getJSONObject(0).getString("valid"));

		first.findViewById(R.id.imgDelete).performClick();
		confirm();
		assertEquals(1, list.getCount());
		View left = list.getAdapter().getView(0, null, list);
		// The remaining line is renumbered from 1, and its moves are shown as SAN text.
		assertEquals("1.", ((TextView) left.findViewById(R.id.textIdLinie)).getText().toString());
		assertEquals("1. d4", ((TextView) left.findViewById(R.id.textLinie)).getText().toString());
	}

	/** A request that failed: the user is told and the spinner goes. */
	static void failed(DeschidereActivity de) {
		assertEquals("Error! Please retry!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, de.findViewById(R.id.progressBar1).getVisibility());
	}

	@Test
	public void aTickOrDeleteThatFailsIsToldAndUndone() throws Exception {
		String id = opening("Lines " + System.nanoTime(), "white");
		enterLine(id, "0", "e2e4");
		DeschidereActivity de = start(id);
		ListView list = de.findViewById(R.id.listView1);
		try {
			Host.offline();
			// getChildAt reads the row actually on screen, unlike getView, so the revert is
			// checked on what the user sees: the row is still ticked and the text still black.
			list.getChildAt(0).findViewById(R.id.checkValid).performClick();
			Host.settle(1000);
			failed(de);
			assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.checkValid)).isChecked());
			assertEquals(Color.parseColor("#000000"), ((TextView) list.getChildAt(0).findViewById(R.id.textLinie)).getCurrentTextColor());
			// The toasts are cleared so that the delete's failure is checked against its own
			// toast.
			ShadowToast.reset();
			list.getChildAt(0).findViewById(R.id.imgDelete).performClick();
			confirm();
			failed(de);
			assertEquals(1, list.getCount());
		} finally {
			Host.server();
		}
	}
}
