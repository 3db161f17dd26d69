/*
 * Lists board themes from ChessBoardView.Teme and NumeTeme, one row per index. A tap returns that
 * theme's name with RESULT_OK.
 */
package cde.com.chess4ever;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Board-theme picker: lists the themes the board view draws (ChessBoardView's table) and returns
 * the one tapped as "TemaTabla", a predefined theme. The two flags are stored here too, because
 * the settings screens read them back from the preferences.
 */
public class TemaTablaActivity extends Activity {

	SharedPreferences pref;
	SharedPreferences.Editor editor;
	String DarkTheme = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		// MODE_PRIVATE is the same mode value the other screens pass as 0, so they all read this
		// one preferences file.
		pref = getApplicationContext().getSharedPreferences("Chess4everPref",
				MODE_PRIVATE);
		editor = pref.edit();
		DarkTheme = pref.getString("DarkTheme", "");
		if (DarkTheme.equals("DA"))
			setContentView(R.layout.activity_tema_tabla_dark);
		else
			setContentView(R.layout.activity_tema_tabla);

		ListView listaTeme = (ListView) findViewById(R.id.listaTeme);
		listaTeme.setAdapter(new EfficientAdapter(this));
		// Position i indexes NumeTeme, the same array the adapter draws from.
		listaTeme.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				editor.putString("checkPredefinedBifat", "DA");
				editor.putString("checkCustomBifat", "NU");
				// commit writes the two flags before finish, so a settings screen reading the
				// preferences sees the predefined theme chosen.
				editor.commit();
				Intent intent = new Intent();
				intent.putExtra("TemaTabla", ChessBoardView.NumeTeme[i]);
				// The same flags are also sent in the result for a caller that reads the intent.
				intent.putExtra("checkPredefinedBifat", "DA");
				intent.putExtra("checkCustomBifat", "NU");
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
			return ChessBoardView.NumeTeme.length;
		}

		public Object getItem(int position) {
			// The position itself serves as both item and id; the rows are built from the static
			// arrays.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The dark text colour is set only here when a row is first inflated. Recycled
				// rows keep it, since the theme does not change while the list is shown.
				convertView = mInflater.inflate(R.layout.row_tema, null);
				// row_tema serves both themes; only its text colour differs.
				if (DarkTheme.equals("DA"))
					((TextView) convertView.findViewById(R.id.textTema)).setTextColor(
							getResources().getColor(R.color.dark_theme_color_cccccc));
			}
			((ImageView) convertView.findViewById(R.id.imgTema)).setImageResource(ChessBoardView.Teme[position]);
			((TextView) convertView.findViewById(R.id.textTema)).setText(ChessBoardView.NumeTeme[position]);
			return convertView;
		}
	}

}
