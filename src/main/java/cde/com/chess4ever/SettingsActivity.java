/*
 * Shows and edits the app's user settings, keeping each one in the shared preferences file
 * "Chess4everPref" and writing it back as soon as the user changes it. onCreate picks the light or
 * dark layout from the stored DarkTheme value and then calls InitializeazaVariabile, which reads
 * every setting, fills the views and attaches their listeners. A theme switch swaps the layout and
 * runs that method again. Board theme, pieces and sounds are edited in child activities whose
 * results come back through onActivityResult by request code 1, 2 or 3, while colours are picked
 * in place with ColorPickerDialog2. The push notification switch goes through the UpdateSetari
 * task, which posts the new value to the server and stores it locally only after the request
 * succeeds.
 */
package cde.com.chess4ever;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SettingsActivity extends Activity {
    /**
     * Preferences handle and editor shared by every listener here; most handlers take a fresh
     * pref.edit() into this field before writing, and each write is committed at once.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    ProgressBar progressBar1;

    /**
     * Login data read from preferences in InitializeazaVariabile; userLogat and trecereLogat are
     * sent as the client and trecere fields of the push update, and Logat equal to "DA" keeps the
     * Training and ViewLines start rows visible.
     */
    String userLogat = "";
    String Logat = "NU";
    String trecereLogat = "";
    /**
     * Push setting as "1" or "0"; UpdateSetari sets it before posting and, on failure, reloads it
     * from preferences.
     */
    String push_notif = "";
    /**
     * Stored start page: "Live", "Training", "ViewLines", "Tactics", or empty when none is chosen.
     */
    String startPage = "";
    int FirstTime = 1;

    private long mLastClickTime = 0;
    /**
     * Spinner position stored under "undoMoves"; the spinner listener writes only the values 0 to
     * 3.
     */
    int undoMoves = 0;
    /**
     * "DA" selects the dark layout; any other value, including the empty default, selects the
     * light one. It is handed back to the caller as "NewTheme".
     */
    String DarkTheme = "";
    /**
     * Value and swatch views for each setting; the colour swatches carry their colour as
     * background, which the picker handlers read back when opened.
     */
    private TextView textTemaTabla;
    private TextView textTemaPiese;
    private RelativeLayout textTemaAntet;
    private RelativeLayout textTemaAntetText;
    private RelativeLayout textTemaChart;
    private RelativeLayout textTemaLastMove;
    private RelativeLayout textTemaEngineMove;
    private RelativeLayout textTemaLegalMovesColor;
    private RelativeLayout textTemaSelectedPiece;

    /**
     * Clickable rows that open either a child activity or a colour picker.
     */
    private RelativeLayout rlTemaTabla;
    private RelativeLayout rlTemaPiese;
    private RelativeLayout rlTemaAntet;
    private RelativeLayout rlTemaAntetText;
    private RelativeLayout rlTemaChart;
    private RelativeLayout rlTemaLastMove;
    private RelativeLayout rlTemaEngineMove;
    private RelativeLayout rlTemaLegalMovesColor;
    private RelativeLayout rlTemaSelectedPiece;

    private TextView textLimba;

    private TextView textBoardSound;

    private RelativeLayout rlLimba;
    private RelativeLayout rlBoardSounds;

    /**
     * switch1 holds the push setting; switchTheme is checked for the light theme and unchecked for
     * the dark one.
     */
    Switch switch1;
    Switch switchTheme;
    Spinner spinnerUndo;

    /**
     * Four start-page checkboxes that behave as one choice: checking one unchecks the other three,
     * and at most one page name is stored.
     */
    private CheckBox checkStart;
    private CheckBox checkStartTraining;
    private CheckBox checkStartViewLines;
    private CheckBox checkStartTactics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this has to come before the
        // layout is chosen below; the action bar is then hidden straight away.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();
        // Mode 0 is the private mode, so the file belongs to this app alone.
        pref = getApplicationContext().getSharedPreferences("Chess4everPref", 0);
        editor = pref.edit();
        DarkTheme = pref.getString("DarkTheme", "");
        if(DarkTheme.equals("DA")) {

            setContentView(R.layout.activity_settings_dark);
        } else {
            setContentView(R.layout.activity_settings);
        }
        // Must run after setContentView, because every findViewById in it looks up the layout just
        // set.
        InitializeazaVariabile();
    }
    
    /**
     * Reads every setting from pref, applies defaults, shows them in the current layout's views
     * and attaches all listeners. It runs again after each theme switch, because setContentView
     * replaces all views, and every field and listener has to be bound to the new layout.
     */
    public void InitializeazaVariabile() {
        progressBar1 = findViewById(R.id.progressBar1);
        progressBar1.setVisibility(View.GONE);
        userLogat = pref.getString("userLogat", "");
        Logat = pref.getString("Logat", "");
        trecereLogat = pref.getString("trecereLogat", "");
        push_notif = pref.getString("push_notif", "");
        startPage = pref.getString("startPage", "");
        // Defaults to 0 when no undo setting has been stored.
        undoMoves = pref.getInt("undoMoves", 0);

        switchTheme = findViewById(R.id.switchTheme);

        // Get a reference to the Switch in the layout
        switch1 = findViewById(R.id.switch1);

        // Add a listener to see if the state has changed
        switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        // Inverse of the theme: checked means light. Example: DarkTheme "DA" leaves the switch
        // off, and the empty default turns it on.
        if(DarkTheme.equals("DA")) {
            switchTheme.setChecked(false);
        } else {
            switchTheme.setChecked(true);
        }
        // Only "1" turns the switch on; "0", empty or any other value leaves it off.
        if (push_notif.equals("1")) {
            switch1.setChecked(true);
        } else {
            switch1.setChecked(false);
        }

        spinnerUndo = findViewById(R.id.spinnerUndo);
        // Restores the stored position before the listener is attached.
        spinnerUndo.setSelection(undoMoves);
        spinnerUndo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each of positions 0 to 3 stores the same number; for example choosing the third
                // entry (position 2) commits undoMoves = 2. A position above 3 changes nothing.
                if (Integer.valueOf(position).equals(0)) {
                    undoMoves = 0;
                    editor = pref.edit();
                    editor.putInt("undoMoves", undoMoves);
                    editor.commit();
                } else if (Integer.valueOf(position).equals(1)) {
                    undoMoves = 1;
                    editor = pref.edit();
                    editor.putInt("undoMoves", undoMoves);
                    editor.commit();
                } else if (Integer.valueOf(position).equals(2)) {
                    undoMoves = 2;
                    editor = pref.edit();
                    editor.putInt("undoMoves", undoMoves);
                    editor.commit();
                } else if (Integer.valueOf(position).equals(3)) {
                    undoMoves = 3;
                    editor = pref.edit();
                    editor.putInt("undoMoves", undoMoves);
                    editor.commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        checkStart = findViewById(R.id.checkStart);
        checkStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox c = (CheckBox) v;
                // Checking stores this page's name and clears the other boxes; setChecked does not
                // fire their OnClickListeners, so no other handler overwrites startPage.
                // Unchecking stores the empty string, meaning no start page.
                if (c.isChecked()) {
                    editor = pref.edit();
                    editor.putString("startPage", "Live");
                    editor.commit();
                    // These checkbox fields are assigned further down this method, which finishes
                    // before any click can reach this handler.
                    checkStartTraining.setChecked(false);
                    checkStartViewLines.setChecked(false);
                    checkStartTactics.setChecked(false);
                } else {
                    editor = pref.edit();
                    editor.putString("startPage", "");
                    editor.commit();
                }
            }
        });
        checkStartTraining = findViewById(R.id.checkStartTraining);
        checkStartTraining.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox c = (CheckBox) v;
                // Same pattern as the Live box, with "Training" as the stored value.
                if (c.isChecked()) {
                    editor = pref.edit();
                    editor.putString("startPage", "Training");
                    editor.commit();
                    checkStart.setChecked(false);
                    checkStartViewLines.setChecked(false);
                    checkStartTactics.setChecked(false);
                } else {
                    editor = pref.edit();
                    editor.putString("startPage", "");
                    editor.commit();
                }
            }
        });
        checkStartViewLines = findViewById(R.id.checkStartViewLines);
        checkStartViewLines.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox c = (CheckBox) v;
                // Same pattern, storing "ViewLines".
                if (c.isChecked()) {
                    editor = pref.edit();
                    editor.putString("startPage", "ViewLines");
                    editor.commit();
                    checkStart.setChecked(false);
                    checkStartTraining.setChecked(false);
                    checkStartTactics.setChecked(false);
                } else {
                    editor = pref.edit();
                    editor.putString("startPage", "");
                    editor.commit();
                }
            }
        });
        checkStartTactics = findViewById(R.id.checkStartTactics);
        checkStartTactics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox c = (CheckBox) v;
                // Same pattern, storing "Tactics".
                if (c.isChecked()) {
                    editor = pref.edit();
                    editor.putString("startPage", "Tactics");
                    editor.commit();
                    checkStart.setChecked(false);
                    checkStartViewLines.setChecked(false);
                    checkStartTraining.setChecked(false);
                } else {
                    editor = pref.edit();
                    editor.putString("startPage", "");
                    editor.commit();
                }
            }
        });
        // Restores the stored choice; the empty string or any unknown value leaves all four boxes
        // unchecked.
        if (startPage.equals("Live")) {
            checkStart.setChecked(true);
            checkStartTraining.setChecked(false);
            checkStartViewLines.setChecked(false);
            checkStartTactics.setChecked(false);
        } else if (startPage.equals("Training")) {
            checkStart.setChecked(false);
            checkStartTraining.setChecked(true);
            checkStartViewLines.setChecked(false);
            checkStartTactics.setChecked(false);
        } else if (startPage.equals("ViewLines")) {
            checkStart.setChecked(false);
            checkStartTraining.setChecked(false);
            checkStartViewLines.setChecked(true);
            checkStartTactics.setChecked(false);
        } else if (startPage.equals("Tactics")) {
            checkStart.setChecked(false);
            checkStartTraining.setChecked(false);
            checkStartViewLines.setChecked(false);
            checkStartTactics.setChecked(true);
        } else if (startPage.equals("")) {
            checkStart.setChecked(false);
            checkStartTraining.setChecked(false);
            checkStartViewLines.setChecked(false);
            checkStartTactics.setChecked(false);
        } else {
            checkStart.setChecked(false);
            checkStartTraining.setChecked(false);
            checkStartViewLines.setChecked(false);
            checkStartTactics.setChecked(false);
        }

        RelativeLayout rlStartTraining=(RelativeLayout)findViewById(R.id.rlStartTraining);
        // When Logat is anything but "DA", the Training and ViewLines rows are hidden; their
        // checkboxes are still set from startPage above.
        if (!Logat.equals("DA")) {
            rlStartTraining.setVisibility(View.GONE);
        }

        RelativeLayout rlStartViewLines=(RelativeLayout)findViewById(R.id.rlStartViewLines);
        if (!Logat.equals("DA")) {
            rlStartViewLines.setVisibility(View.GONE);
        }

        // Each theme value falls back to a default when nothing is stored. Colours are kept as the
        // decimal string of a packed ARGB int, so they may be negative: Color.WHITE is -1, stored
        // as "-1" and read back by Integer.parseInt below.
        String TemaTabla=pref.getString("TemaTabla","");
        if(TemaTabla.equals("")) {
            TemaTabla="Classic";
        }
        String TemaPiese=pref.getString("TemaPiese","");
        if(TemaPiese.equals("")) {
            TemaPiese="Alpha";
        }
        String TemaAntet=pref.getString("TemaAntet","");
        if(TemaAntet.equals("")) {
            TemaAntet=-16744448+"";
        }
        String TemaAntetText=pref.getString("TemaAntetText","");
        if(TemaAntetText.equals("")) {
            TemaAntetText=Color.WHITE+"";
        }
        String TemaChart=pref.getString("TemaChart","");
        if(TemaChart.equals("")) {
            TemaChart=Color.YELLOW+"";
        }
        String TemaLastMove=pref.getString("TemaLastMove","");
        if(TemaLastMove.equals("")) {
            // Color.parseColor gives full alpha for a six-digit string, so the int is negative and
            // its string starts with "-".
            TemaLastMove=Color.parseColor("#0000CC")+"";//blue
        }

        String TemaLegalMovesColor=pref.getString("TemaLegalMovesColor","");
        if(TemaLegalMovesColor.equals("")) {
            TemaLegalMovesColor=Color.parseColor("#009800")+"";//green
        }
        String TemaSelectedPiece=pref.getString("TemaSelectedPiece","");
        if(TemaSelectedPiece.equals("")) {
            TemaSelectedPiece=Color.parseColor("#0000CC")+"";//blue
        }
        String TemaEngineMove=pref.getString("TemaEngineMove","");
        if(TemaEngineMove.equals("")) {
            TemaEngineMove=Color.parseColor("#FF0000")+"";//red
        }

        // Display name of the sound; the sound resource id itself is stored under "BoardSound" in
        // onActivityResult.
        String BoardSound=pref.getString("BoardSoundNume","");
        if(BoardSound.equals("")) {
            BoardSound="Move 10";
        }

        String checkCustomBifat=pref.getString("checkCustomBifat","");
        if(checkCustomBifat.equals("")) {
            checkCustomBifat="NU";
        }

        String checkPredefinedBifat=pref.getString("checkPredefinedBifat","");
        if(checkPredefinedBifat.equals("")) {
            checkPredefinedBifat="NU";
        }

        // When neither flag is stored, or both are "NU", the board counts as predefined. Example:
        // checkCustomBifat "DA" with no predefined flag gives "NU" for it, so the label below
        // shows "Custom".
        if(checkCustomBifat.equals("NU") && checkPredefinedBifat.equals("NU")) {
            checkPredefinedBifat="DA";
        }

        textTemaTabla =  findViewById(R.id.textTemaTabla);
        if(checkPredefinedBifat.equals("DA")) {
            textTemaTabla.setText(TemaTabla);
        } else {
            textTemaTabla.setText("Custom");
        }

        textTemaPiese =  findViewById(R.id.textTemaPiese);
        textTemaPiese.setText(TemaPiese);

        textTemaAntet =  findViewById(R.id.textTemaAntet);
        // Integer.parseInt throws on anything that is not a decimal int, so the stored colours
        // must keep that format; String.valueOf in the picker callbacks writes them that way.
        textTemaAntet.setBackgroundColor(Integer.parseInt(TemaAntet));

        textTemaAntetText =  findViewById(R.id.textTemaAntetText);
        textTemaAntetText.setBackgroundColor(Integer.parseInt(TemaAntetText));

        textTemaChart =  findViewById(R.id.textTemaChart);
        textTemaChart.setBackgroundColor(Integer.parseInt(TemaChart));

        textTemaLastMove =  findViewById(R.id.textTemaLastMove);
        textTemaLastMove.setBackgroundColor(Integer.parseInt(TemaLastMove));

        textTemaLegalMovesColor =  findViewById(R.id.textTemaLegalMovesColor);
        textTemaLegalMovesColor.setBackgroundColor(Integer.parseInt(TemaLegalMovesColor));

        textTemaSelectedPiece =  findViewById(R.id.textTemaSelectedPiece);
        textTemaSelectedPiece.setBackgroundColor(Integer.parseInt(TemaSelectedPiece));

        textTemaEngineMove =  findViewById(R.id.textTemaEngineMove);
        textTemaEngineMove.setBackgroundColor(Integer.parseInt(TemaEngineMove));

        textBoardSound =  findViewById(R.id.textBoardSound);
        textBoardSound.setText(BoardSound);


        rlTemaTabla=(RelativeLayout)findViewById(R.id.rlTemaTabla);
        rlTemaTabla.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Request codes 1 for board theme, 2 for pieces and 3 for sounds are matched in
                // onActivityResult.
                Intent openTemaTabla = new Intent(SettingsActivity.this, TemaTablaActivity.class);
                startActivityForResult(openTemaTabla, 1);

            }
        });

        rlTemaPiese=(RelativeLayout)findViewById(R.id.rlTemaPiese);
        rlTemaPiese.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent openTemaPiese = new Intent(SettingsActivity.this, TemaPieseActivity.class);
                startActivityForResult(openTemaPiese, 2);

            }
        });


        // Each picker opens on the colour its swatch shows.
        final String TemaAntetFinal=TemaAntet;
        final RelativeLayout rlMain=(RelativeLayout)findViewById(R.id.rl);
        rlTemaAntet=(RelativeLayout)findViewById(R.id.rlTemaAntet);
        rlTemaAntet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // setBackgroundColor above gives the swatch a ColorDrawable background, which
                // makes this cast hold; a picked colour then goes straight to the swatch and to
                // preferences.
                int TemaAntetColor = ((ColorDrawable) textTemaAntet.getBackground()).getColor();
                ColorPickerDialog2 colorPickerDialog = new ColorPickerDialog2(SettingsActivity.this, TemaAntetColor,  new ColorPickerDialog2.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        textTemaAntet.setBackgroundColor(color);
                        // Uses whichever editor the field holds at this moment; the commit writes
                        // at once, so the colour is kept even if the screen is left without
                        // another action.
                        editor.putString("TemaAntet", String.valueOf(color));
                        editor.commit();
                    }
                });
                colorPickerDialog.show();

            }
        });


        final String TemaAntetTextFinal=TemaAntetText;
        rlTemaAntetText=(RelativeLayout)findViewById(R.id.rlTemaAntetText);
        rlTemaAntetText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same pattern as the header colour, stored under "TemaAntetText".
                int TemaAntetTextColor = ((ColorDrawable) textTemaAntetText.getBackground()).getColor();
                ColorPickerDialog2 colorPickerDialog = new ColorPickerDialog2(SettingsActivity.this, TemaAntetTextColor,  new ColorPickerDialog2.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        textTemaAntetText.setBackgroundColor(color);
                        editor.putString("TemaAntetText", String.valueOf(color));
                        editor.commit();
                    }
                });
                colorPickerDialog.show();

            }
        });


        final String TemaChartFinal=TemaChart;
        rlTemaChart=(RelativeLayout)findViewById(R.id.rlTemaChart);
        rlTemaChart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same pattern, stored under "TemaChart".
                int TemaChartColor = ((ColorDrawable) textTemaChart.getBackground()).getColor();
                ColorPickerDialog2 colorPickerDialog = new ColorPickerDialog2(SettingsActivity.this, TemaChartColor,  new ColorPickerDialog2.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        textTemaChart.setBackgroundColor(color);
                        editor.putString("TemaChart", String.valueOf(color));
                        editor.commit();
                    }
                });
                colorPickerDialog.show();

            }
        });

        final String TemaLastMoveFinal=TemaLastMove;
        rlTemaLastMove=(RelativeLayout)findViewById(R.id.rlTemaLastMove);
        rlTemaLastMove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same pattern, stored under "TemaLastMove".
                int TemaLastMoveColor = ((ColorDrawable) textTemaLastMove.getBackground()).getColor();
                ColorPickerDialog2 colorPickerDialog = new ColorPickerDialog2(SettingsActivity.this, TemaLastMoveColor,  new ColorPickerDialog2.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        textTemaLastMove.setBackgroundColor(color);
                        editor.putString("TemaLastMove", String.valueOf(color));
                        editor.commit();
                    }
                });
                colorPickerDialog.show();

            }
        });

        final String TemaLegalMovesColorFinal=TemaLegalMovesColor;
        rlTemaLegalMovesColor=(RelativeLayout)findViewById(R.id.rlTemaLegalMovesColor);
        rlTemaLegalMovesColor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same pattern, stored under "TemaLegalMovesColor".
                int TemaLegalMovesColorColor = ((ColorDrawable) textTemaLegalMovesColor.getBackground()).getColor();
                ColorPickerDialog2 colorPickerDialog = new ColorPickerDialog2(SettingsActivity.this, TemaLegalMovesColorColor,  new ColorPickerDialog2.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        textTemaLegalMovesColor.setBackgroundColor(color);
                        editor.putString("TemaLegalMovesColor", String.valueOf(color));
                        editor.commit();
                    }
                });
                colorPickerDialog.show();

            }
        });

        final String TemaSelectedPieceFinal=TemaSelectedPiece;
        rlTemaSelectedPiece=(RelativeLayout)findViewById(R.id.rlTemaSelectedPiece);
        rlTemaSelectedPiece.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same pattern, stored under "TemaSelectedPiece".
                int TemaSelectedPieceColor = ((ColorDrawable) textTemaSelectedPiece.getBackground()).getColor();
                ColorPickerDialog2 colorPickerDialog = new ColorPickerDialog2(SettingsActivity.this, TemaSelectedPieceColor,  new ColorPickerDialog2.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        textTemaSelectedPiece.setBackgroundColor(color);
                        editor.putString("TemaSelectedPiece", String.valueOf(color));
                        editor.commit();
                    }
                });
                colorPickerDialog.show();

            }
        });

        final String TemaEngineMoveFinal=TemaEngineMove;
        rlTemaEngineMove=(RelativeLayout)findViewById(R.id.rlTemaEngineMove);
        rlTemaEngineMove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same pattern, stored under "TemaEngineMove".
                int TemaEngineMoveColor = ((ColorDrawable) textTemaEngineMove.getBackground()).getColor();
                ColorPickerDialog2 colorPickerDialog = new ColorPickerDialog2(SettingsActivity.this, TemaEngineMoveColor,  new ColorPickerDialog2.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        textTemaEngineMove.setBackgroundColor(color);
                        editor.putString("TemaEngineMove", String.valueOf(color));
                        editor.commit();
                    }
                });
                colorPickerDialog.show();

            }
        });

        rlBoardSounds=(RelativeLayout)findViewById(R.id.rlBoardSounds);
        rlBoardSounds.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent openBoardSounds = new Intent(SettingsActivity.this, BoardSoundsActivity.class);
                startActivityForResult(openBoardSounds, 3);

            }
        });

    }

    /**
     * Sends the new push setting to the server. The switch stays unclickable until the request has
     * succeeded and a further 2000 ms have passed, or until it has failed, so a second request
     * cannot start while one is running.
     */
    public void onSwitchClicked(View view) {
        // The view passed in must be the Switch itself, since it is cast and its new state read.
        Switch s = (Switch) view;
        // Is the view now checked?
        boolean checked = s.isChecked();
        progressBar1.setVisibility(View.VISIBLE);
        s.setClickable(false);
        // The state goes in as "true" or "false" and is turned into "1" or "0" in doInBackground.
        new UpdateSetari().execute(String.valueOf(checked));

    }

    /**
     * Swaps between the layouts: unchecked leads to dark, checked to light. A zero-duration
     * fade-out runs first and its end callback does the swap, stores the theme and rebinds
     * everything through InitializeazaVariabile, because setContentView discards the old views and
     * their listeners.
     */
    public void onThemeSwitchClicked(View view) {
        boolean checked = ((Switch) view).isChecked();
            if(!checked) {
                final RelativeLayout rlMain=(RelativeLayout)findViewById(R.id.rl);
                Animation animFadeOut = AnimationUtils.loadAnimation(SettingsActivity.this, android.R.anim.fade_out);
                animFadeOut.setDuration(0);
                animFadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Replacing the layout leaves every view field pointing at discarded
                        // views, so they are all looked up again by InitializeazaVariabile below.
                        SettingsActivity.this.setContentView(R.layout.activity_settings_dark);
                        RelativeLayout rlMain=(RelativeLayout)findViewById(R.id.rl);
                        Animation animFadeIn = AnimationUtils.loadAnimation(SettingsActivity.this, android.R.anim.fade_in);
                        animFadeIn.setDuration(0);
                        rlMain.startAnimation(animFadeIn);
                        DarkTheme="DA";
                        editor = pref.edit();
                        editor.putString("DarkTheme", DarkTheme );
                        editor.commit();
                        // The rebind also sets the new switchTheme from DarkTheme, so it shows the
                        // state the user just picked.
                        InitializeazaVariabile();

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                rlMain.startAnimation(animFadeOut);
            } else {
                final RelativeLayout rlMain=(RelativeLayout)findViewById(R.id.rl);
                Animation animFadeOut = AnimationUtils.loadAnimation(SettingsActivity.this, android.R.anim.fade_out);
                animFadeOut.setDuration(0);
                animFadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Light branch: same steps as the dark one, storing an empty DarkTheme.
                        SettingsActivity.this.setContentView(R.layout.activity_settings);
                        RelativeLayout rlMain=(RelativeLayout)findViewById(R.id.rl);
                        Animation animFadeIn = AnimationUtils.loadAnimation(SettingsActivity.this, android.R.anim.fade_in);
                        animFadeIn.setDuration(0);
                        rlMain.startAnimation(animFadeIn);
                        DarkTheme="";
                        editor = pref.edit();
                        editor.putString("DarkTheme", DarkTheme );
                        editor.commit();
                        InitializeazaVariabile();

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                rlMain.startAnimation(animFadeOut);
            }

    }

    /**
     * Ends the screen with RESULT_OK and the current theme value ("DA" or empty) as "NewTheme", so
     * the caller can tell whether the theme changed.
     */
    public void goBack(View v) {
        Intent i = new Intent();
        // Add extras to the bundle
        try
        {
            i.putExtra("NewTheme", DarkTheme);
        }
        catch (Exception ex)
        {
            Log.e("ERR goBack: ",ex.toString());
        }
        setResult(RESULT_OK, i);
        //dismiss this Activity
        finish();
    }

    @Override
    public void onBackPressed() {
        // Same result as goBack, so leaving by the system back key also reports the theme.
        Intent i = new Intent();
        // Add extras to the bundle
        try
        {
            i.putExtra("NewTheme", DarkTheme);
        }
        catch (Exception ex)
        {
            Log.e("ERR goBack: ",ex.toString());
        }
        setResult(RESULT_OK, i);
        //dismiss this Activity
        finish();
    }

    /**
     * Updates the label and preferences for each child activity that ends with RESULT_OK; any
     * other result changes nothing. The returned data must carry the extras read for its request
     * code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // See which child activity is calling us back.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {

                // Takes the preferences and a fresh editor again before writing.
                pref = getApplicationContext().getSharedPreferences("Chess4everPref", 0);
                editor = pref.edit();
                String TemaTablaNume = data.getStringExtra("TemaTabla");
                String checkPredefinedBifat = data.getStringExtra("checkPredefinedBifat");
                // The flag only picks the label; only the board name is stored here.
                if(checkPredefinedBifat.equals("DA")) {
                    textTemaTabla.setText(TemaTablaNume);
                } else {
                    textTemaTabla.setText("Custom");
                }
                editor.putString("TemaTabla", TemaTablaNume);
                editor.commit();
            }
        }
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {

                pref = getApplicationContext().getSharedPreferences("Chess4everPref", 0);
                editor = pref.edit();
                String TemaPieseNume = data.getStringExtra("TemaPiese");
                textTemaPiese.setText(TemaPieseNume);
                editor.putString("TemaPiese", TemaPieseNume);
                // Writes an empty TemaPiese3D alongside the chosen piece set.
                editor.putString("TemaPiese3D", "");
                editor.commit();
            }
        }

        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {

                pref = getApplicationContext().getSharedPreferences("Chess4everPref", 0);
                editor = pref.edit();
                // Falls back to R.raw.move10 when the child sent no sound id.
                Integer BoardSound = data.getIntExtra("BoardSound", R.raw.move10);
                String BoardSoundNume = data.getStringExtra("BoardSoundNume");
                textBoardSound.setText(BoardSoundNume);
                editor.putInt("BoardSound", BoardSound);
                editor.commit();
                // The name is what InitializeazaVariabile shows on the next visit, with "Move 10"
                // as its default.
                editor.putString("BoardSoundNume", BoardSoundNume);
                editor.commit();
            }
        }
    }

    /**
     * Width and height in pixels of the default display, read through the window manager.
     */
    private Point getScreenSize() {
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0
        // when it is not found, which leaves the result at 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    // Asynctask - - - - - - - - - - - - - - - - - - - - - - - ---- - ---- -- -- - - -- - - - - - --- ------
    public class UpdateSetari extends AsyncTask<String, Void, String> {
        /**
         * Set when the request throws an IOException; onPostExecute reads it on the UI thread to
         * choose between saving and rolling back.
         */
        boolean err = false;
        String paramPush;

        @Override
        protected String doInBackground(String... params) {
            // params[0] is "true" or "false" from onSwitchClicked, mapped to "1" or "0" here.
            paramPush = params[0];
            if(paramPush.equals("true")) {
                push_notif="1";
            } else {
                push_notif="0";
            }
            HttpClient httpclient = new DefaultHttpClient();
            Log.d("Update settings", "sending to server");
            // The base address comes from the server_url string resource.
            HttpPost httppost = new HttpPost(getString(R.string.server_url) + "app/java_update_settings.php");
            try {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<>(1);
                // Form fields: client and trecere identify the user from the stored login, push
                // carries "1" or "0".
                nameValuePairs.add(new BasicNameValuePair("client", userLogat));
                nameValuePairs.add(new BasicNameValuePair("trecere", trecereLogat));
                nameValuePairs.add(new BasicNameValuePair("push", push_notif));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);

                // The response body is opened and closed without being read; only whether execute
                // threw decides the outcome.
                new BufferedReader(new InputStreamReader(response.getEntity().getContent())).close();

                Log.d("Edit", "sent to server");

            } catch (IOException e) {
                // Only an IOException marks failure. On failure onPostExecute skips the save, puts
                // the switch back to the stored setting and says so.
                err = true;
            }
            // Runs after both success and failure, releasing the client's connections.
            httpclient.getConnectionManager().shutdown();
            return null;
        }

        @Override
        protected void onPostExecute(String result1) {
            // Runs on the UI thread, so it may change the views directly.
            if (!err) {
                editor = pref.edit();
                editor.putString("push_notif", push_notif);
                editor.commit();
                progressBar1.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(),"Done!",Toast.LENGTH_SHORT).show();
                // A plain thread does the 2000 ms wait so the UI thread is not blocked, then hands
                // the re-enable back through runOnUiThread, since views may be changed only there.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(2000);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    switch1.setClickable(true);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                thread.start();
            } else {
                // Rolls back by reading the last saved value and matching the switch to it; for
                // example a stored "1" turns the switch back on after a failed attempt to turn it
                // off.
                push_notif = pref.getString("push_notif", "");
                switch1.setChecked(push_notif.equals("1"));
                progressBar1.setVisibility(View.GONE);
                switch1.setClickable(true);
                Toast.makeText(getApplicationContext(), "Error! Please retry!", Toast.LENGTH_SHORT).show();
            }
        }
    }
    // end Asynctask - - - - ---- - - -- --- - - - - --- -- -- - -- -- -

}
