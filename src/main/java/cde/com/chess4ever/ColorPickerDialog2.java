/*
 * Builds a colour picker entirely in code: a preview label, twelve named swatch buttons three to a
 * row, and an OK button. The current choice lives in the field culoare. A swatch tap replaces it
 * and repaints the preview through arataCuloare, and OK passes it to the listener, then dismisses
 * the dialog. The panel background follows the DarkTheme preference, dark colour for "DA" and
 * white otherwise.
 */
package cde.com.chess4ever;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Colour picker: a few colour swatches, the colour chosen so far (starting from the initial one)
 * and an OK button, which gives the listener that colour, opaque, on the UI thread.
 */
public class ColorPickerDialog2 extends Dialog {

	public interface OnColorSelectedListener {
		void onColorSelected(int color);
	}

	static String[] NumeCulori = { "Black", "White", "Gray", "Red", "Orange", "Yellow",
			"Green", "Dark green", "Cyan", "Blue", "Dark blue", "Purple" };
	static int[] Culori = { 0xFF000000, 0xFFFFFFFF, 0xFF888888, 0xFFFF0000, 0xFFFF8800,
			0xFFFFFF00, 0xFF009800, 0xFF006400, 0xFF00CCCC, 0xFF0000CC, 0xFF000080,
			0xFF800080 };

	int culoare;
	TextView textCuloare;

	public ColorPickerDialog2(Context context, int initialColor, final OnColorSelectedListener listener) {
		super(context);
		// Must come before setContentView at the end of the constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Forcing the alpha byte to 0xFF turns, for example, 0x00FF0000 into 0xFFFF0000; the
		// swatches are opaque too, so culoare stays opaque.
		culoare = initialColor | 0xFF000000;
		String DarkTheme = context.getSharedPreferences("Chess4everPref", Context.MODE_PRIVATE)
				.getString("DarkTheme", "");
		// Density is truncated, so 2.75 gives 2, and every size below is a multiple of it.
		int dp = (int) context.getResources().getDisplayMetrics().density;

		LinearLayout main = new LinearLayout(context);
		main.setOrientation(LinearLayout.VERTICAL);
		main.setPadding(12 * dp, 12 * dp, 12 * dp, 12 * dp);
		if (DarkTheme.equals("DA"))
			main.setBackgroundColor(context.getResources().getColor(R.color.dark_theme_color));
		else
			main.setBackgroundColor(Color.WHITE);

		textCuloare = new TextView(context);
		textCuloare.setText("Chosen color");
		textCuloare.setGravity(Gravity.CENTER);
		textCuloare.setTextSize(16);
		arataCuloare(textCuloare, culoare);
		main.addView(textCuloare, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 48 * dp));

		LinearLayout rand = null;
		for (int i = 0; i < Culori.length; i++) {
			// Rows start at i = 0, 3, 6 and 9, giving four rows of three; i = 0 creates rand
			// before its first use.
			if (i % 3 == 0) {
				rand = new LinearLayout(context);
				main.addView(rand);
			}
			// Each click listener captures its own final copy, so every button keeps its own
			// colour.
			final int c = Culori[i];
			Button b = new Button(context);
			b.setText(NumeCulori[i]);
			b.setTextSize(12);
			b.setAllCaps(false);
			b.setMinWidth(0);
			b.setMinimumWidth(0);
			arataCuloare(b, c);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					culoare = c;
					arataCuloare(textCuloare, culoare);
				}
			});
			// Width 0 with weight 1 splits each row evenly among its three buttons.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 48 * dp, 1);
			lp.setMargins(2 * dp, 2 * dp, 2 * dp, 2 * dp);
			rand.addView(b, lp);
		}

		Button btnOk = new Button(context);
		btnOk.setText("OK");
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If no swatch was tapped, this is still the opaque initial colour.
				listener.onColorSelected(culoare);
				dismiss();
			}
		});
		main.addView(btnOk);
		setContentView(main);
	}

	/** Shows colour c as the view's background, with its text in black or white to stay readable. */
	static void arataCuloare(TextView v, int c) {
		v.setBackgroundColor(c);
		// Weighted brightness from 0 to 255: pure yellow gives (255*299 + 255*587) / 1000 = 225,
		// so black text; 0xFF0000CC gives 204*114 / 1000 = 23, so white text.
		int lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
		v.setTextColor(lum > 128 ? Color.BLACK : Color.WHITE);
	}
}
