/*
 * Exercises the repertoire list screen through Robolectric, with Host.server() and Host.user() set
 * before each test. It covers listing and opening an entry, creating, renaming and recolouring,
 * ticking an opening invalid, deleting after a confirm, and how each failure is reported. Each
 * test calls start() to build the activity into the field a, then acts through row views and the
 * latest dialog, while stored() reads back what the server holds. Tests that go offline call
 * Host.server() again in a finally block, so a failing assertion cannot leave later tests offline.
 */
package cde.com.chess4ever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateRepertoireActivityTest {

	CreateRepertoireActivity a;

	@Before
	public void setUp() throws Exception {
		Host.server();
		Host.user();
	}

	void start() throws Exception {
		// setup() takes the activity through create, start and resume. The settle call follows so
		// that the list loaded at startup is in place before any row is read.
		a = Robolectric.buildActivity(CreateRepertoireActivity.class).setup().get();
		Host.settle(1500);
	}

	/** A row of the list as the adapter makes it, by the opening's name; null if none. */
	View row(String name) {
		ListView l = a.findViewById(R.id.listView1);
		for (int i = 0; i < l.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each position, so rows
			// that are off screen are found too.
			View r = l.getAdapter().getView(i, null, l);
			if (((TextView) r.findViewById(R.id.textDeschidere)).getText().toString().equals(name))
				return r;
		}
		return null;
	}

	/** The user's opening of that name as the stand-in has it, or null. */
	static JSONObject stored(String name) throws Exception {
		// Reads the whole list back as user demo and matches the name exactly; if several openings
		// match, the first one wins.
		JSONArray all = Host.post("demo", "app/java_get_deschideri_repertoire.php");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("NumeDeschidere").equals(name))
				return all.getJSONObject(i);
		return null;
	}

	/** Fills in the name/colour dialog and presses its button. */
	static void fill(String name, int colour, int button) throws Exception {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editNumeDeschidere)).setText(name);
		((RadioGroup) d.findViewById(R.id.radioGroupCuloare)).check(colour);
		// The click is what submits the dialog. Settling afterwards lets the resulting request
		// finish before the caller asserts anything.
		d.findViewById(button).performClick();
		Host.settle(1500);
	}

	String create() throws Exception {
		// nanoTime makes each name unique, so repeated runs against the same stored data never
		// collide with an opening left by an earlier run.
		String name = "Test " + System.nanoTime();
		a.findViewById(R.id.btnNewOpening).performClick();
		fill(name, R.id.radioBlack, R.id.btnCreate);
		return name;
	}

	@Test
	public void listsTheOpeningsAndOpensOne() throws Exception {
		start();
		View r = row("Italian Game");
		assertEquals("1.", ((TextView) r.findViewById(R.id.textIdDeschidere)).getText().toString());
		assertTrue(((CheckBox) r.findViewById(R.id.checkValid)).isChecked());
		r.findViewById(R.id.main).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(DeschidereActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("1", i.getStringExtra("IdDeschidere"));
		assertEquals("Italian Game", i.getStringExtra("NumeDeschidere"));
		assertEquals("white", i.getStringExtra("Culoare"));
	}

	@Test
	public void anEmptyRepertoireShowsTheInfoPopup() throws Exception {
		// The preference is set before start(), so the load at startup already sees it. With this
		// value the test expects an empty list and the info dialog.
		Host.prefs("trecereLogat", "wrong");
		start();
		assertTrue(((TextView) a.findViewById(R.id.textVerif)).getText().toString().startsWith("You don't have a repertoire"));
		Dialog info = ShadowDialog.getLatestDialog();
		info.findViewById(R.id.btnOk).performClick();
		assertFalse(info.isShowing());
	}

	@Test
	public void createsThenRenamesAndRecoloursAnOpening() throws Exception {
		start();
		String name = create();
		assertNotNull(row(name));
		assertEquals("black", stored(name).getString("Culoare"));
		row(name).findViewById(R.id.imgEdit).performClick();
		assertEquals(name, ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editNumeDeschidere)).getText().toString());
		fill(name + " 2", R.id.radioWhite, R.id.btnSave);
		// The old name must be gone, which shows the row was renamed rather than a second opening
		// added.
		assertNull(row(name));
		assertNotNull(row(name + " 2"));
		assertEquals("white", stored(name + " 2").getString("Culoare"));
	}

	@Test
	public void marksAnOpeningInvalid() throws Exception {
		start();
		String name = create();
		View r = row(name);
		r.findViewById(R.id.checkValid).performClick();
		Host.settle(1000);
		assertEquals("0", stored(name).getString("valid"));
		// r was built before the click, so its grey text shows the displayed view itself is
		// updated. The row rebuilt by row(name) reads unchecked, which shows the adapter's data
		// changed as well.
		assertEquals(Color.parseColor("#BBBBBB"), ((TextView) r.findViewById(R.id.textDeschidere)).getCurrentTextColor());
		assertFalse(((CheckBox) row(name).findViewById(R.id.checkValid)).isChecked());
	}

	@Test
	public void deletesAnOpeningAfterTheConfirm() throws Exception {
		start();
		String name = create();
		row(name).findViewById(R.id.imgDelete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(1500);
		assertNull(row(name));
		assertNull(stored(name));
	}

	/** A request that failed: the user is told, the spinner goes and the list stays as it was. */
	void failed() {
		assertEquals("Error! Please retry!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, a.findViewById(R.id.progressBar1).getVisibility());
		// Italian Game comes from the initial load, so its presence shows that a failed request
		// did not clear the list.
		assertNotNull(row("Italian Game"));
	}

	@Test
	public void aCreateSaveOrDeleteThatFailsIsToldAndTheListStays() throws Exception {
		start();
		try {
			// From here on, every request is expected to fail until Host.server() runs in the
			// finally block.
			Host.offline();
			a.findViewById(R.id.btnNewOpening).performClick();
			fill("Offline", R.id.radioBlack, R.id.btnCreate);
			failed();
			assertNull(row("Offline"));
			row("Italian Game").findViewById(R.id.imgEdit).performClick();
			fill("Renamed", R.id.radioBlack, R.id.btnSave);
			failed();
			assertNull(row("Renamed"));
			// Clearing the toasts makes the next failed() check see the toast from the delete, not
			// the one left by the rename.
			ShadowToast.reset();
			row("Italian Game").findViewById(R.id.imgDelete).performClick();
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.settle(1500);
			failed();
		} finally {
			Host.server();
		}
	}

	@Test
	public void aListThatFailsToLoadIsTold() throws Exception {
		try {
			// Going offline before start() makes the very first load the request that fails.
			Host.offline();
			start();
			Host.told(a, "Error loading repertoire. Please retry!");
		} finally {
			Host.server();
		}
	}

	@Test
	public void aTickThatFailsIsToldAndUndone() throws Exception {
		start();
		try {
			Host.offline();
			row("Italian Game").findViewById(R.id.checkValid).performClick();
			Host.settle(1000);
			failed();
			// A row rebuilt after the failure still reads checked, so the tick was rolled back in
			// the adapter's data, not only on screen.
			assertTrue(((CheckBox) row("Italian Game").findViewById(R.id.checkValid)).isChecked());
		} finally {
			Host.server();
		}
	}

	@Test
	public void deletesTheOpeningItsConfirmNamesAfterAReload() throws Exception {
		String gone = "Gone " + System.nanoTime(), named = gone + " B", next = gone + " C";
		Repertoriu.opening(gone, "white");
		Repertoriu.opening(named, "white");
		Repertoriu.opening(next, "white");
		start();
		row(named).findViewById(R.id.imgDelete).performClick();
		// This confirm is kept open while another opening is deleted and the list reloaded, so
		// entries below the deleted one can shift position.
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		row(gone).findViewById(R.id.imgDelete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(1500);
		// Confirming now must delete named, the opening this dialog was opened for, and leave next
		// alone, even though next may now sit where named used to be.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(1500);
		assertNull(stored(named));
		assertNotNull(stored(next));
		assertNotNull(row(next));
	}
}
