/*
 * Robolectric tests, with native graphics so drawn pixels can be compared, that drive
 * SettingsActivity, SettingsOfflineActivity and the pickers they open, then check both what is
 * shown and what is stored in Chess4everPref. A picker runs as its own activity. open taps a row
 * and starts the Intent the screen asked a result for. pick taps a row in the picker, checks that
 * the picker finishes and hands its result code and Intent back through receiveResult, as the
 * system would. The colour pickers are dialogs, driven through their buttons' text.
 */
package cde.com.chess4ever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The settings screens and the pickers they start, each job through the screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	/**
	 * Read after each step to check what the screen stored.
	 */
	SharedPreferences pref;

	@Before
	public void setUp() throws Exception {
		Host.server();
		Host.user();
		pref = RuntimeEnvironment.getApplication().getSharedPreferences("Chess4everPref", 0);
	}

	Activity start(Class<? extends Activity> c) throws Exception {
		Activity a = Robolectric.buildActivity(c).setup().get();
		// Lets work posted during activity setup run before the test looks at the screen.
		Host.settle(100);
		return a;
	}

	/** Taps a row that starts a picker, and starts the picker. */
	Activity open(Activity a, int row) throws Exception {
		a.findViewById(row).performClick();
		// peek leaves the request queued, so pick can later take it with
		// getNextStartedActivityForResult and pass the result back against the Intent that asked
		// for it.
		return Host.start(shadowOf(a).peekNextStartedActivityForResult().intent);
	}

	/** Taps a picker's list row, then gives its result to the screen that started it. */
	void pick(Activity a, Activity picker, int list, int position) throws Exception {
		ListView l = picker.findViewById(list);
		// Builds the row view for the position directly instead of relying on the list's laid-out
		// children.
		l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
		assertTrue(picker.isFinishing());
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
				shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	int swatch(Activity a, int id) {
		// Swatches are ColorDrawable backgrounds; any other background makes the cast throw.
		return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void themeSwitchRebuildsTheScreenInTheOtherThemeAndBackReturnsIt() throws Exception {
		Activity a = start(SettingsActivity.class);
		// The switch starts checked; after the click DarkTheme is "DA", the background is
		// 0xFF303030 and the switch reads unchecked.
		assertTrue(((Switch) a.findViewById(R.id.switchTheme)).isChecked());
		a.findViewById(R.id.switchTheme).performClick();
		Host.settle(200);
		assertEquals("DA", pref.getString("DarkTheme", ""));
		assertEquals(0xFF303030, swatch(a, R.id.rl));
		assertFalse(((Switch) a.findViewById(R.id.switchTheme)).isChecked());
		a.onBackPressed();
		assertEquals("DA", shadowOf(a).getResultIntent().getStringExtra("NewTheme"));
	}

	@Test
	public void pushIsKeptOnlyOnceTheServerTookIt() throws Exception {
		Activity a = start(SettingsActivity.class);
		Switch s = a.findViewById(R.id.switch1);
		// Nothing is stored yet and the switch is not clickable while the request is pending; "1"
		// is stored only after the reply arrives within the 3000 ms settle.
		s.performClick();
		assertEquals("", pref.getString("push_notif", ""));
		assertFalse(s.isClickable());
		Host.settle(3000);
		assertEquals("1", pref.getString("push_notif", ""));
		assertEquals("Done!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, a.findViewById(R.id.progressBar1).getVisibility());
	}

	@Test
	public void pushSwitchGoesBackAndSaysSoWhenTheServerCannotBeReached() throws Exception {
		Activity a = start(SettingsActivity.class);
		Switch s = a.findViewById(R.id.switch1);
		// Going offline after start makes only the push request fail, so the switch must come back
		// unchecked and clickable, with nothing stored.
		Host.offline();
		try {
			s.performClick();
			Host.until(() -> a.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		} finally {
			Host.server();
		}
		assertEquals(View.GONE, a.findViewById(R.id.progressBar1).getVisibility());
		assertEquals("Error! Please retry!", ShadowToast.getTextOfLatestToast());
		assertFalse(s.isChecked());
		assertTrue(s.isClickable());
		assertEquals("", pref.getString("push_notif", ""));
	}

	@Test
	public void undoMovesAndTheStartPageAreStored() throws Exception {
		Activity a = start(SettingsActivity.class);
		Spinner undo = a.findViewById(R.id.spinnerUndo);
		assertEquals(4, undo.getCount());
		// The fourth of the four choices is stored as the int 3.
		undo.setSelection(3);
		Host.settle(100);
		assertEquals(3, pref.getInt("undoMoves", 0));
		CheckBox live = a.findViewById(R.id.checkStart), tactics = a.findViewById(R.id.checkStartTactics);
		tactics.performClick();
		assertEquals("Tactics", pref.getString("startPage", ""));
		// Tapping Live replaces Tactics and unchecks it; a second tap clears startPage, and the
		// "x" default shows that the key holds an empty string.
		live.performClick();
		assertEquals("Live", pref.getString("startPage", ""));
		assertFalse(tactics.isChecked());
		live.performClick();
		assertEquals("", pref.getString("startPage", "x"));
	}

	@Test
	public void boardThemeChosenIsShownStoredAndDrawnByTheBoardView() throws Exception {
		Activity a = start(SettingsActivity.class);
		Activity picker = open(a, R.id.rlTemaTabla);
		ListView l = picker.findViewById(R.id.listaTeme);
		assertEquals(ChessBoardView.NumeTeme.length, l.getCount());
		// Row 1 is Wood; choosing a predefined theme also sets checkPredefinedBifat to "DA" and
		// checkCustomBifat to "NU".
		pick(a, picker, R.id.listaTeme, 1);
		assertEquals("Wood", text(a, R.id.textTemaTabla));
		assertEquals("Wood", pref.getString("TemaTabla", ""));
		assertEquals("DA", pref.getString("checkPredefinedBifat", ""));
		assertEquals("NU", pref.getString("checkCustomBifat", ""));

		// A board view built after the pick reads the stored theme, so at (30,10) its drawn pixel
		// must equal the wood drawable's pixel.
		ChessBoardView board = new ChessBoardView(a, null);
		board.layout(0, 0, 160, 160);
		Bitmap drawn = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
		board.draw(new Canvas(drawn));
		Bitmap wood = BitmapFactory.decodeResource(a.getResources(), R.drawable.chessboard_wood);
		assertEquals(wood.getPixel(30, 10), drawn.getPixel(30, 10));
	}

	@Test
	public void pieceSetsListThe3DOnesOnlyOnlineAndTheOneTappedComesBack() throws Exception {
		Activity a = start(SettingsActivity.class);
		assertEquals(15, ((ListView) open(a, R.id.rlTemaPiese).findViewById(R.id.listaTeme)).getCount());
		// Drains the first request so the next open peeks the second one.
		shadowOf(a).getNextStartedActivityForResult();
		// With Internet set to "DA" the list grows from 15 to 19 rows; row 15, the first extra
		// one, is Staunton 3D, and the pick clears TemaPiese3D from "x" to "".
		Host.prefs("Internet", "DA", "TemaPiese3D", "x");
		Activity picker = open(a, R.id.rlTemaPiese);
		assertEquals(19, ((ListView) picker.findViewById(R.id.listaTeme)).getCount());
		pick(a, picker, R.id.listaTeme, 15);
		assertEquals("Staunton 3D", text(a, R.id.textTemaPiese));
		assertEquals("Staunton 3D", pref.getString("TemaPiese", ""));
		assertEquals("", pref.getString("TemaPiese3D", ""));
	}

	@Test
	public void moveSoundTappedIsPlayedShownAndStored() throws Exception {
		// Gives every media source a 100 ms duration so the Robolectric media player can prepare
		// and start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		Activity a = start(SettingsActivity.class);
		assertEquals("Move 10", text(a, R.id.textBoardSound));
		BoardSoundsActivity sounds = (BoardSoundsActivity) open(a, R.id.rlBoardSounds);
		ListView l = sounds.findViewById(R.id.lista);
		assertEquals(10, l.getCount());
		// Row 2 is Move 3; the pick plays it, shows its name and stores both R.raw.move3 and the
		// name.
		pick(a, sounds, R.id.lista, 2);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sounds.player).getState());
		assertEquals("Move 3", text(a, R.id.textBoardSound));
		assertEquals(R.raw.move3, pref.getInt("BoardSound", 0));
		assertEquals("Move 3", pref.getString("BoardSoundNume", ""));
	}

	/** Picks a colour in the colour picker that the row opens. */
	void colour(Activity a, int row, String name) {
		a.findViewById(row).performClick();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// With a null name only OK is pressed, so the colour the picker reopens on is kept; the
		// Purple check below relies on this.
		if (name != null)
			Host.find(dialog, name).performClick();
		Host.find(dialog, "OK").performClick();
	}

	@Test
	public void colourPickedIsShownStoredAndThePickerReopensOnIt() throws Exception {
		Activity a = start(SettingsActivity.class);
		// Default header colour before any pick.
		assertEquals(0xFF008000, swatch(a, R.id.textTemaAntet));
		colour(a, R.id.rlTemaAntet, "Purple");
		assertEquals(0xFF800080, swatch(a, R.id.textTemaAntet));
		assertEquals(String.valueOf(0xFF800080), pref.getString("TemaAntet", ""));
		colour(a, R.id.rlTemaAntet, null);
		assertEquals(String.valueOf(0xFF800080), pref.getString("TemaAntet", ""));
	}

	@Test
	public void offlineSettingsSwitchThemeAndTakeThePickersResults() throws Exception {
		Activity a = start(SettingsOfflineActivity.class);
		// Unlike the online screen, this check reads the preference right after the click, with no
		// settle.
		a.findViewById(R.id.switchTheme).performClick();
		assertEquals("DA", pref.getString("DarkTheme", ""));
		assertEquals(0xFF303030, swatch(a, R.id.rl));
		// Row 2 is Green for boards and Chess24 for pieces; sounds row 0 is Move 1.
		pick(a, open(a, R.id.rlTemaTabla), R.id.listaTeme, 2);
		assertEquals("Green", text(a, R.id.textTemaTabla));
		assertEquals("Green", pref.getString("TemaTabla", ""));
		pick(a, open(a, R.id.rlTemaPiese), R.id.listaTeme, 2);
		assertEquals("Chess24", pref.getString("TemaPiese", ""));
		pick(a, open(a, R.id.rlBoardSounds), R.id.lista, 0);
		assertEquals("Move 1", text(a, R.id.textBoardSound));
		assertEquals(R.raw.move1, pref.getInt("BoardSound", 0));
		colour(a, R.id.rlTemaEngineMove, "Yellow");
		assertEquals(Color.YELLOW, swatch(a, R.id.textTemaEngineMove));
		assertEquals(String.valueOf(Color.YELLOW), pref.getString("TemaEngineMove", ""));
		// Back returns NewTheme "DA" to the screen that started this one.
		a.onBackPressed();
		assertEquals("DA", shadowOf(a).getResultIntent().getStringExtra("NewTheme"));
	}
}
