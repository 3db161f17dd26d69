/*
 * Shows and edits the board appearance and sound settings for offline play, all kept in the
 * "Chess4everPref" shared preferences. InitializeazaVariabile reads each stored value, fills in a
 * default where the key is missing, and shows the results in the current layout. It also wires up
 * the rows: the board theme, piece theme and sound rows start child activities for result codes 1
 * to 3, which onActivityResult handles. The four colour rows open a colour dialog that saves its
 * choice at once. The theme switch swaps between the light and dark layouts and rebinds
 * everything. Leaving the screen returns the chosen theme to the caller as the "NewTheme" extra.
 */
package cde.com.chess4ever;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

public class SettingsOfflineActivity extends Activity {

    ProgressBar progressBar1;
    private RelativeLayout rlTemaTabla, rlTemaPiese, rlTemaLastMove, rlTemaLegalMovesColor, rlTemaSelectedPiece, rlTemaEngineMove, rlBoardSounds, rlLimba;
    private TextView textTemaTabla, textTemaPiese;
    private RelativeLayout textTemaLastMove, textTemaLegalMovesColor, textTemaSelectedPiece, textTemaEngineMove;
    private TextView textBoardSound;
    private TextView textLimba;

    /**
     * One preferences handle and editor are shared by every listener and callback here;
     * onActivityResult and onThemeSwitchClicked replace them with fresh ones before writing.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    String userLogat = "";
    String trecereLogat = "";
    String push_notif = "";
    int FirstTime = 1;
    private int mPickedColor = Color.WHITE;
    Switch switchTheme;
    /**
     * "DA" selects the dark layout; any other value, including the empty string stored for light,
     * selects the light layout.
     */
    String DarkTheme = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must run before any content view is set, or the framework throws, so it
        // comes ahead of setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();

        pref = this.getApplicationContext().getSharedPreferences("Chess4everPref", MODE_PRIVATE);
        editor = pref.edit();

        // The theme is read before setContentView because it decides which of the two layouts gets
        // inflated.
        DarkTheme = pref.getString("DarkTheme", "");
        if (DarkTheme.equals("DA")) {
            setContentView(R.layout.activity_settings_offline_dark);
        } else {
            setContentView(R.layout.activity_settings_offline);
        }

        // Must follow setContentView, since every findViewById inside it looks in the layout just
        // inflated.
        InitializeazaVariabile();
    }

    /**
     * Binds every view field from whichever layout is current, shows stored or default values, and
     * attaches the click listeners. It is called again after each layout swap because
     * setContentView creates new view objects, and the old fields and listeners would point at
     * views no longer on screen.
     */
    public void InitializeazaVariabile() {
        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar1.setVisibility(View.GONE);

        switchTheme = (Switch) findViewById(R.id.switchTheme);
        // The switch is inverted: unchecked means dark, so it starts checked whenever the stored
        // theme is not "DA".
        if (DarkTheme.equals("DA")) {
            switchTheme.setChecked(false);
        } else {
            switchTheme.setChecked(true);
        }

        userLogat = pref.getString("userLogat", "");
        trecereLogat = pref.getString("trecereLogat", "");

        String TemaTabla = "";
        String TemaPiese = "";
        String TemaLastMove = "";
        String TemaLegalMovesColor = "";
        String TemaSelectedPiece = "";
        String TemaEngineMove = "";
        String BoardSoundNume = "";
        String checkCustomBifat = "";
        String checkPredefinedBifat = "";

        // Each setting falls back to a built-in default when its key was never saved, which also
        // happens on first launch.
        TemaTabla = pref.getString("TemaTabla", "");
        if (TemaTabla.equals("")) {
            TemaTabla = "Classic";
        }
        TemaPiese = pref.getString("TemaPiese", "");
        if (TemaPiese.equals("")) {
            TemaPiese = "Alpha";
        }
        TemaLastMove = pref.getString("TemaLastMove", "");
        if (TemaLastMove.equals("")) {
            // Colours are stored as the decimal string of the ARGB int; "#0000CC" becomes
            // 0xFF0000CC, stored as "-16777012", and Integer.parseInt below turns it back into the
            // same int.
            TemaLastMove = String.valueOf(Color.parseColor("#0000CC"));
        }
        TemaLegalMovesColor = pref.getString("TemaLegalMovesColor", "");
        if (TemaLegalMovesColor.equals("")) {
            TemaLegalMovesColor = String.valueOf(Color.parseColor("#009800"));
        }
        TemaSelectedPiece = pref.getString("TemaSelectedPiece", "");
        if (TemaSelectedPiece.equals("")) {
            TemaSelectedPiece = String.valueOf(Color.parseColor("#0000CC"));
        }
        TemaEngineMove = pref.getString("TemaEngineMove", "");
        if (TemaEngineMove.equals("")) {
            TemaEngineMove = String.valueOf(Color.parseColor("#FF0000"));
        }
        BoardSoundNume = pref.getString("BoardSoundNume", "");
        if (BoardSoundNume.equals("")) {
            BoardSoundNume = "Move 10";
        }

        // Missing flags become "NU" so that the both-"NU" check below can switch on the predefined
        // theme.
        checkCustomBifat = pref.getString("checkCustomBifat", "");
        if (checkCustomBifat.equals("")) {
            checkCustomBifat = "NU";
        }
        checkPredefinedBifat = pref.getString("checkPredefinedBifat", "");
        if (checkPredefinedBifat.equals("")) {
            checkPredefinedBifat = "NU";
        }
        // With neither option stored, fall back to the predefined board theme
        if (checkCustomBifat.equals("NU") && checkPredefinedBifat.equals("NU")) {
            checkPredefinedBifat = "DA";
        }
        textTemaTabla = (TextView) findViewById(R.id.textTemaTabla);
        // The label shows the theme name only for a predefined board; a custom board is just
        // labelled "Custom".
        if (checkPredefinedBifat.equals("DA")) {
            textTemaTabla.setText(TemaTabla);
        } else {
            textTemaTabla.setText("Custom");
        }

        textTemaPiese = (TextView) findViewById(R.id.textTemaPiese);
        textTemaPiese.setText(TemaPiese);

        textTemaLastMove = (RelativeLayout) findViewById(R.id.textTemaLastMove);
        // parseInt needs a plain integer string; every writer in this class stores String.valueOf
        // of an int colour, so values saved here always parse.
        textTemaLastMove.setBackgroundColor(Integer.parseInt(TemaLastMove));

        textTemaLegalMovesColor = (RelativeLayout) findViewById(R.id.textTemaLegalMovesColor);
        textTemaLegalMovesColor.setBackgroundColor(Integer.parseInt(TemaLegalMovesColor));

        textTemaSelectedPiece = (RelativeLayout) findViewById(R.id.textTemaSelectedPiece);
        textTemaSelectedPiece.setBackgroundColor(Integer.parseInt(TemaSelectedPiece));

        textTemaEngineMove = (RelativeLayout) findViewById(R.id.textTemaEngineMove);
        textTemaEngineMove.setBackgroundColor(Integer.parseInt(TemaEngineMove));

        textBoardSound = (TextView) findViewById(R.id.textBoardSound);
        textBoardSound.setText(BoardSoundNume);

        rlTemaTabla = (RelativeLayout) findViewById(R.id.rlTemaTabla);
        rlTemaTabla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent SettingsIntent = new Intent(SettingsOfflineActivity.this, TemaTablaActivity.class);
                // Request codes 1, 2 and 3 match the board theme, piece theme and sound branches
                // of onActivityResult.
                startActivityForResult(SettingsIntent, 1);
            }
        });

        rlTemaPiese = (RelativeLayout) findViewById(R.id.rlTemaPiese);
        rlTemaPiese.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent SettingsIntent = new Intent(SettingsOfflineActivity.this, TemaPieseActivity.class);
                startActivityForResult(SettingsIntent, 2);
            }
        });

        // Each picker opens on the colour its swatch shows.
        final String TemaLastMoveFinal = TemaLastMove;
        rlTemaLastMove = (RelativeLayout) findViewById(R.id.rlTemaLastMove);
        rlTemaLastMove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The cast holds because setBackgroundColor above leaves a ColorDrawable as the
                // background, so the dialog starts from the swatch's current colour, including any
                // earlier pick.
                int mInitialColor = ((ColorDrawable) textTemaLastMove.getBackground()).getColor();
                ColorPickerDialog2 dialog = new ColorPickerDialog2(SettingsOfflineActivity.this, mInitialColor, new ColorPickerDialog2.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        textTemaLastMove.setBackgroundColor(color);
                        // Saved right away with a synchronous commit, in the same decimal-string
                        // format that InitializeazaVariabile parses on the next load.
                        editor.putString("TemaLastMove", String.valueOf(color));
                        editor.commit();
                    }
                });
                dialog.show();
            }
        });

        final String TemaLegalMovesColorFinal = TemaLegalMovesColor;
        rlTemaLegalMovesColor = (RelativeLayout) findViewById(R.id.rlTemaLegalMovesColor);
        rlTemaLegalMovesColor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int mInitialColor = ((ColorDrawable) textTemaLegalMovesColor.getBackground()).getColor();
                ColorPickerDialog2 dialog = new ColorPickerDialog2(SettingsOfflineActivity.this, mInitialColor, new ColorPickerDialog2.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        textTemaLegalMovesColor.setBackgroundColor(color);
                        editor.putString("TemaLegalMovesColor", String.valueOf(color));
                        editor.commit();
                    }
                });
                dialog.show();
            }
        });

        final String TemaSelectedPieceFinal = TemaSelectedPiece;
        rlTemaSelectedPiece = (RelativeLayout) findViewById(R.id.rlTemaSelectedPiece);
        rlTemaSelectedPiece.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int mInitialColor = ((ColorDrawable) textTemaSelectedPiece.getBackground()).getColor();
                ColorPickerDialog2 dialog = new ColorPickerDialog2(SettingsOfflineActivity.this, mInitialColor, new ColorPickerDialog2.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        textTemaSelectedPiece.setBackgroundColor(color);
                        editor.putString("TemaSelectedPiece", String.valueOf(color));
                        editor.commit();
                    }
                });
                dialog.show();
            }
        });

        final String TemaEngineMoveFinal = TemaEngineMove;
        rlTemaEngineMove = (RelativeLayout) findViewById(R.id.rlTemaEngineMove);
        rlTemaEngineMove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int mInitialColor = ((ColorDrawable) textTemaEngineMove.getBackground()).getColor();
                ColorPickerDialog2 dialog = new ColorPickerDialog2(SettingsOfflineActivity.this, mInitialColor, new ColorPickerDialog2.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        textTemaEngineMove.setBackgroundColor(color);
                        editor.putString("TemaEngineMove", String.valueOf(color));
                        editor.commit();
                    }
                });
                dialog.show();
            }
        });

        rlBoardSounds = (RelativeLayout) findViewById(R.id.rlBoardSounds);
        rlBoardSounds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent SettingsIntent = new Intent(SettingsOfflineActivity.this, BoardSoundsActivity.class);
                startActivityForResult(SettingsIntent, 3);
            }
        });
    }

    /**
     * Finishes with RESULT_OK and passes DarkTheme ("DA" or empty) as "NewTheme", exactly as
     * onBackPressed does, so either way out tells the caller which theme to apply.
     */
    public void goBack(View view) {
        Intent returnIntent = new Intent();
        try {
            returnIntent.putExtra("NewTheme", DarkTheme);
        } catch (Exception e) {
            // Any failure while adding the extra is only logged; the result is still set and the
            // activity still finishes.
            Log.e("ERR goBack: ", e.toString());
        }
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        try {
            returnIntent.putExtra("NewTheme", DarkTheme);
        } catch (Exception e) {
            Log.e("ERR goBack: ", e.toString());
        }
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // A fresh editor is taken before writing so this branch does not depend on the
                // shared field's earlier state.
                pref = this.getApplicationContext().getSharedPreferences("Chess4everPref", MODE_PRIVATE);
                editor = pref.edit();
                String TemaTabla = data.getStringExtra("TemaTabla");
                String checkCustomBifat = data.getStringExtra("checkCustomBifat");
                String checkPredefinedBifat = data.getStringExtra("checkPredefinedBifat");
                // The label follows the same predefined-versus-custom rule as
                // InitializeazaVariabile.
                if (checkPredefinedBifat.equals("DA")) {
                    textTemaTabla.setText(TemaTabla);
                } else {
                    textTemaTabla.setText("Custom");
                }
                // Only the theme name is persisted in this branch; the custom and predefined flags
                // are not written here.
                editor.putString("TemaTabla", TemaTabla);
                editor.commit();
            }
        }
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                pref = this.getApplicationContext().getSharedPreferences("Chess4everPref", MODE_PRIVATE);
                editor = pref.edit();
                String TemaPiese = data.getStringExtra("TemaPiese");
                textTemaPiese.setText(TemaPiese);
                // Choosing a piece theme here blanks TemaPiese3D in the same commit that stores
                // TemaPiese.
                editor.putString("TemaPiese3D", "");
                editor.putString("TemaPiese", TemaPiese);
                editor.commit();
            }
        }
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                pref = this.getApplicationContext().getSharedPreferences("Chess4everPref", MODE_PRIVATE);
                editor = pref.edit();
                // If the extra is missing, R.raw.move10 is used, which matches the "Move 10" label
                // default; the int resource id and the display name are stored under separate
                // keys.
                Integer BoardSound = data.getIntExtra("BoardSound", R.raw.move10);
                String BoardSoundNume = data.getStringExtra("BoardSoundNume");
                textBoardSound.setText(BoardSoundNume);
                editor.putInt("BoardSound", BoardSound);
                editor.commit();
                // The name is committed separately so the label shows the right sound the next
                // time the screen is built.
                editor.putString("BoardSoundNume", BoardSoundNume);
                editor.commit();
            }
        }
    }

    /**
     * Handles clicks on the theme switch, whose checked state has already flipped when this runs.
     * Unchecked stores "DA" and inflates the dark layout; checked stores an empty string and
     * inflates the light one.
     */
    public void onThemeSwitchClicked(View view) {

        // The switch is checked for the light theme; unchecked selects the dark one
        boolean on = ((Switch) view).isChecked();
        if (!on) {
            setContentView(R.layout.activity_settings_offline_dark);
            // DarkTheme must be set before InitializeazaVariabile runs, because that method reads
            // the field to set the new switch's checked state.
            DarkTheme = "DA";
            editor = pref.edit();
            editor.putString("DarkTheme", DarkTheme);
            editor.commit();
            InitializeazaVariabile();
        } else {
            setContentView(R.layout.activity_settings_offline);
            // Light is stored as an empty string, the same value onCreate treats as light when the
            // key is missing.
            DarkTheme = "";
            editor = pref.edit();
            editor.putString("DarkTheme", DarkTheme);
            editor.commit();
            // Rebinding restores the current preference values and listeners on the freshly
            // inflated views.
            InitializeazaVariabile();
        }
    }

    /**
     * Returns the default display's size in pixels by filling a Point through the window manager.
     */
    private Point getScreenSize() {
        Display display = ((WindowManager)this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Looks up the platform's "status_bar_height" dimension. getIdentifier gives 0 when no such
     * resource exists, and in that case the height returned is 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
