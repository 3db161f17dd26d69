/*
 * Shows a list of chess piece themes, each row pairing a preview drawable with a name, and returns
 * the tapped name to the calling activity as the "TemaPiese" result extra. onCreate reads the
 * "Chess4everPref" preferences, replaces the two static arrays with a 15-entry list or a 19-entry
 * list that adds the 3D sets, picks a dark or light layout, then attaches the adapter and click
 * listener. Both the adapter and the listener index those same static arrays by row position, so
 * the arrays must stay equal in length and in matching order.
 */
package cde.com.chess4ever;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class TemaPieseActivity extends Activity {

	SharedPreferences pref;
	SharedPreferences.Editor editor;
	String TemaPiese = "";
	String DarkTheme = "";
	String CuPiese3D = "1";
	/**
	 * Parallel to Teme: entry i here names drawable i there. Being static, both arrays are shared
	 * by every instance, and onCreate reassigns them before the list is built.
	 */
	static String[] NumeTeme = { "Alpha", "Leipzig", "Chess24", "USCF",
			"Wikipedia", "Dilena", "Symbol", "Metro", "Crystals", "Old style",
			"Cartoon", "Cartoon 2", "Cartoon 3", "Merida", "Fancy",
			"Staunton 3D", "Fancy 3D", "Marble 3D", "Modern 3D" };
	static int[] Teme = { R.drawable.xset_alpha, R.drawable.xset_leipzig,
			R.drawable.xset_chess24, R.drawable.xset_uscf,
			R.drawable.xset_wikipedia, R.drawable.xset_dilena,
			R.drawable.xset_symbol, R.drawable.xset_metro,
			R.drawable.xset_crystals, R.drawable.xset_oldstyle,
			R.drawable.xset_cartoon, R.drawable.xset_cartoon2,
			R.drawable.xset_cartoon3, R.drawable.xset_merida,
			R.drawable.xset_fancy, R.drawable.xset_staunton_3d,
			R.drawable.xset_fancy_3d, R.drawable.xset_marble_3d,
			R.drawable.xset_modern_3d, };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		pref = getApplicationContext().getSharedPreferences("Chess4everPref",
				MODE_PRIVATE);
		editor = pref.edit();
		DarkTheme = pref.getString("DarkTheme", "");
		// With the default "1", a missing key counts as 3D enabled, so the 3D sets appear whenever
		// Internet is "DA".
		CuPiese3D = pref.getString("CuPiese3D", "1");

		String inet = pref.getString("Internet", "");
		Log.e("Internet", ": " + inet);
		// The inner if/else is one statement, so the else further down pairs with this check on
		// Internet. Example: Internet "DA" with CuPiese3D "1" gives 19 entries, while Internet ""
		// gives 15 whatever CuPiese3D holds.
		if (inet.equals("DA"))
			if (CuPiese3D.equals("0")) {
				NumeTeme = new String[] { "Alpha", "Leipzig", "Chess24", "USCF",
						"Wikipedia", "Dilena", "Symbol", "Metro", "Crystals",
						"Old style", "Cartoon", "Cartoon 2", "Cartoon 3",
						"Merida", "Fancy" };
				Teme = new int[] { R.drawable.xset_alpha, R.drawable.xset_leipzig,
						R.drawable.xset_chess24, R.drawable.xset_uscf,
						R.drawable.xset_wikipedia, R.drawable.xset_dilena,
						R.drawable.xset_symbol, R.drawable.xset_metro,
						R.drawable.xset_crystals, R.drawable.xset_oldstyle,
						R.drawable.xset_cartoon, R.drawable.xset_cartoon2,
						R.drawable.xset_cartoon3, R.drawable.xset_merida,
						R.drawable.xset_fancy};

			}
			else{
				NumeTeme = new String[] { "Alpha", "Leipzig", "Chess24", "USCF",
						"Wikipedia", "Dilena", "Symbol", "Metro", "Crystals",
						"Old style", "Cartoon", "Cartoon 2", "Cartoon 3",
						"Merida", "Fancy", "Staunton 3D", "Fancy 3D", "Marble 3D", "Modern 3D" };
				Teme = new int[] { R.drawable.xset_alpha, R.drawable.xset_leipzig,
						R.drawable.xset_chess24, R.drawable.xset_uscf,
						R.drawable.xset_wikipedia, R.drawable.xset_dilena,
						R.drawable.xset_symbol, R.drawable.xset_metro,
						R.drawable.xset_crystals, R.drawable.xset_oldstyle,
						R.drawable.xset_cartoon, R.drawable.xset_cartoon2,
						R.drawable.xset_cartoon3, R.drawable.xset_merida,
						R.drawable.xset_fancy, R.drawable.xset_staunton_3d,
				        R.drawable.xset_fancy_3d, R.drawable.xset_marble_3d, R.drawable.xset_modern_3d};
			}
		else {
			NumeTeme = new String[] { "Alpha", "Leipzig", "Chess24", "USCF",
					"Wikipedia", "Dilena", "Symbol", "Metro", "Crystals",
					"Old style", "Cartoon", "Cartoon 2", "Cartoon 3", "Merida",
					"Fancy"};

			Teme = new int[] { R.drawable.xset_alpha, R.drawable.xset_leipzig,
					R.drawable.xset_chess24, R.drawable.xset_uscf,
					R.drawable.xset_wikipedia, R.drawable.xset_dilena,
					R.drawable.xset_symbol, R.drawable.xset_metro,
					R.drawable.xset_crystals, R.drawable.xset_oldstyle,
					R.drawable.xset_cartoon, R.drawable.xset_cartoon2,
					R.drawable.xset_cartoon3, R.drawable.xset_merida,
					R.drawable.xset_fancy};

		}

		if (DarkTheme.equals("DA"))
			setContentView(R.layout.activity_tema_piese_dark);
		else
			setContentView(R.layout.activity_tema_piese);
		ListView listaTeme = (ListView) findViewById(R.id.listaTeme);

		listaTeme.setAdapter(null);

		listaTeme.setAdapter(new EfficientAdapter(this));
		listaTeme.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				// The position i indexes the array currently in the static field, which is the
				// same array getCount measured.
				TemaPiese = NumeTeme[i];
				Intent intent = new Intent();
				intent.putExtra("TemaPiese", TemaPiese);
				// The extra carries the display name, not an index; tapping row 15 of the 19-entry
				// list returns "Staunton 3D".
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	/**
	 * Finishing without setResult leaves the caller with RESULT_CANCELED and no "TemaPiese" extra.
	 */
	public void goBack(View v) {

		finish();

	}

	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// The row count comes from the names alone, but getView also reads Teme[position], so
			// Teme must be at least as long as NumeTeme.
			return NumeTeme.length;
		}

		/**
		 * This returns the boxed position, not the theme name or drawable.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are inflated only when no recycled view is offered; the ViewHolder kept in the tag
		 * means the two lookups by id run once per inflated row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// The dark row layout is chosen only at inflation, which is consistent because
				// DarkTheme is read once in onCreate.
				if (DarkTheme.equals("DA"))
					convertView = mInflater
							.inflate(R.layout.row_tema_piese_dark, null);
				else
					convertView = mInflater
							.inflate(R.layout.row_tema_piese, null);

				holder = new ViewHolder();

				holder.imgTema = (ImageView) convertView
						.findViewById(R.id.imgTema);
				holder.textTema = (TextView) convertView
						.findViewById(R.id.textTema);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.imgTema.setImageResource(Teme[position]);
			holder.textTema.setText(NumeTeme[position]);

			return convertView;
		}

		class ViewHolder {
			ImageView imgTema;
			TextView textTema;
		}
	}

}
