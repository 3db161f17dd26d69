/*
 * Shows the ten move sounds in a ListView through an adapter over two parallel static arrays, and
 * ends the screen on the first tap. onCreate reads the DarkTheme preference, picks the matching
 * screen layout, then wires the list. The adapter reads the same field again when it inflates
 * rows. A tap starts playback of the chosen raw sound, puts its id and label into the result
 * Intent, and closes the activity.
 */
package cde.com.chess4ever;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Move-sound picker: plays the sound tapped and returns it as "BoardSound" (raw id) and
 * "BoardSoundNume" (its label).
 */
public class BoardSoundsActivity extends Activity {

	SharedPreferences pref;
	/**
	 * Holds "DA" for the dark theme; it must be set in onCreate before the list shows any rows,
	 * since getView reads it.
	 */
	String DarkTheme = "";
	MediaPlayer player;

	/**
	 * Index i of NumeSunete labels the sound at index i of Sunete, and list position i selects
	 * both. getCount uses NumeSunete.length, so the two arrays must stay the same length.
	 */
	static String[] NumeSunete = { "Move 1", "Move 2", "Move 3", "Move 4", "Move 5",
			"Move 6", "Move 7", "Move 8", "Move 9", "Move 10" };
	static int[] Sunete = { R.raw.move1, R.raw.move2, R.raw.move3, R.raw.move4,
			R.raw.move5, R.raw.move6, R.raw.move7, R.raw.move8, R.raw.move9,
			R.raw.move10 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to run before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		pref = getApplicationContext().getSharedPreferences("Chess4everPref",
				MODE_PRIVATE);
		DarkTheme = pref.getString("DarkTheme", "");
		if (DarkTheme.equals("DA"))
			setContentView(R.layout.activity_board_sounds_dark);
		else
			setContentView(R.layout.activity_board_sounds);

		ListView lista = (ListView) findViewById(R.id.lista);
		lista.setAdapter(new EfficientAdapter(this));
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				// MediaPlayer.create gives null when the sound cannot be played.
				player = MediaPlayer.create(getApplicationContext(), Sunete[i]);
				if (player != null) {
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							// Releasing on completion frees each player once its sound ends; the
							// activity finishes right after start, so nothing else releases it.
							mp.release();
						}
					});
					player.start();
				}
				Intent intent = new Intent();
				intent.putExtra("BoardSound", Sunete[i]);
				intent.putExtra("BoardSoundNume", NumeSunete[i]);
				// The result is set before finish so the caller receives RESULT_OK with both
				// extras.
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	public void goBack(View v) {
		// No result is set, so the caller gets RESULT_CANCELED.
		finish();
	}

	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return NumeSunete.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps the layout it was first inflated with, so only its text is
			// reset.
			if (convertView == null) {
				if (DarkTheme.equals("DA"))
					convertView = mInflater.inflate(R.layout.item_sound_dark, null);
				else
					convertView = mInflater.inflate(R.layout.item_sound, null);
			}
			((TextView) convertView.findViewById(R.id.textSound)).setText(NumeSunete[position]);
			return convertView;
		}
	}

}
