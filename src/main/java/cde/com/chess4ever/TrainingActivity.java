/*
 * Runs an opening-training session on an Android chess board: the player moves one colour while a
 * server supplies the replies and judges each line. Intent extras choose the opening, the colour
 * (or a random one), and either a range of numbered lines or random lines. onCreate builds the
 * board and starts either a line check or, for a black player, the first server move. Player moves
 * reach SendMutare through pieceMoved, or through the promotion dialog for pawns reaching the last
 * rank, and MutareaUrmatoare then plays the server's reply or shows the GOOD or WRONG result.
 * Next, Replay and Help reset or advance shared fields such as LineNumberMin, NrMutare, PGN and
 * ultimulFen, which the requests read, and the line number reached is returned to the caller on
 * exit.
 */
package cde.com.chess4ever;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the board view's move listener in onCreate, so player moves arrive through
 * pieceMoved.
 */
public class TrainingActivity extends Activity implements Listeners.MoveListener
{
    /**
     * Game model built from the start position in onCreate and rebuilt by Next and Replay; every
     * request derives the FEN it sends from it, and SendMutare applies promotion moves to it with
     * doMove.
     */
    Board board;
    private ChessBoardView chessBoard;

    private TextView textRezultat, textRezultatImg, textLineNumber;
    private Button btnHelp;
    private Button btnNext;
    private Button btnReplay;

    // sound variables
    private SoundPool soundPool;
    /**
     * Id returned by load; play and stop use it.
     */
    private int soundID;

    /**
     * Side the player trains. After onCreate it is only "white" or "black", and Next draws it
     * again for each line when CuloareJocRandom is "random".
     */
    String CuloareJoc = "white";

    /**
     * Player moves as from-to square names with any promotion suffix, each followed by a space,
     * e.g. "e2-e4 g1-f3 ". Only SendMutare appends to it, so server replies are not included. Next
     * and Replay clear it.
     */
    String PGN = ""; // PGN-ul mutarilor
    /**
     * Login values read from preferences in onCreate and sent with every request.
     */
    String userLogat = "";
    String trecereLogat = "";
    String iduser = "";
    /**
     * Opening id from the intent, sent with every request.
     */
    String IdDeschidere = "0";
    /**
     * Sent with all requests except HelpMutare's; the value "9999" switches Next and the line
     * checks to their second numbering mode.
     */
    String IdVarianta = "0";
    /**
     * Position the last exchange ended on. It is sent with each MutareaUrmatoare request and set
     * again in MutareaUrmatoare's and HelpMutare's onPostExecute.
     */
    String ultimulFen = "";
    String fenString = ""; // pozitia curenta
    String flipped = "0";
    String urmatoareaMutare = "";
    /**
     * Guard for Help: 0 lets a click start HelpMutare, 1 while one runs; HelpMutare's
     * onPostExecute sets it back to 0.
     */
    int TaskInProgress = 0;

    /**
     * Flips between 1 and -1 on each half-move, whether the player or the server made it.
     */
    int Turn = 1;
    /**
     * Half-move counter in steps of 0.5: 0 at the start, 0.5 after the first ply, 1.0 after the
     * second. MutareaUrmatoare and HelpMutare turn it into the move number they send.
     */
    double NrMutare = 0;

    /**
     * Set by the SoundPool load listener; move sounds only play once it is true, so moves made
     * before loading finishes are silent.
     */
    boolean loaded = false;

    /**
     * 1 means play the move sound; onCreate reads it from the "Sound" preference.
     */
    Integer SoundPornit = 1;  // by default sound is enabled ..
    /**
     * Raw resource id of the move sound; onCreate replaces it with the "BoardSound" preference
     * before the pool loads it.
     */
    Integer BoardSound = R.raw.move10; // default board sound

    // raspunsurile serverului
    JSONArray json, jsonVerif;

    // Simple Android shared preference
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    // numele campurilor -> index 0x88 si invers
    HashMap<String,Integer> Campuri=new HashMap<String,Integer>();
    /**
     * Campuri turns a square name into its board index and this map turns an index back into a
     * name. onCreate fills both at its end. Server moves are parsed through Campuri, and
     * SendMutare writes PGN through this one.
     */
    HashMap<Integer,String> CampuriInvers=new HashMap<Integer,String>();

    String Deschidere = "";
    String Lines = "";
    /**
     * Current line number. It is shown in textLineNumber, sent as IdLinie, advanced by Next, moved
     * by the line checks and returned to the caller on exit.
     */
    int LineNumberMin = 1;
    int LineNumberMax = 9999; // by default pun max 9999 ...
    /**
     * Set only when the FromLine extra is present, to the line that extra gives.
     */
    int FromLine = 1;
    /**
     * "random" when the player asked for a random colour; Next then draws the colour again for
     * each new line.
     */
    String CuloareJocRandom = "";
    /**
     * Compared with "DA" to choose the dark layout and the dark result-text colour.
     */
    String DarkTheme = "";
    /**
     * Piece theme name; a name containing " 3D" makes the board view one square taller.
     */
    String TemaPiese = "";

    /**
     * Reads theme and sound preferences, resolves the intent extras, sizes and wires the board and
     * the three buttons, and schedules the first server call for one second later. The square maps
     * are filled last, but the first call is posted with a delay, so the maps are in place before
     * any response is parsed.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The action-bar feature must be requested before setContentView; the bar is then hidden
        // at once.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();

        // Shared Preferences can be used with different contexts
        Context context;
        context = getApplicationContext();

        // Mode 0 is Context.MODE_PRIVATE.
        pref = context.getSharedPreferences("Chess4everPref", 0);
        editor = pref.edit();

        DarkTheme = pref.getString("DarkTheme","");
        TemaPiese = pref.getString("TemaPiese","");

        if(DarkTheme.equals("DA"))
        {
            setContentView(R.layout.activity_training_dark);
        }
        else
        {
            setContentView(R.layout.activity_training);
        }

        // GET VALUES FROM INTENT !!!
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            IdDeschidere = extras.getString("IdDeschidere");
            IdVarianta = extras.getString("IdVarianta");
            Lines = extras.getString("Lines");
            CuloareJoc = extras.getString("Culoare");
            LineNumberMin = extras.getInt("LineNumberMin");
            LineNumberMax = extras.getInt("LineNumberMax");
            if(extras.containsKey("FromLine") == true) { LineNumberMin = extras.getInt("FromLine"); FromLine = LineNumberMin; }
        }

        Log.e("IdDeschidere", ": " + IdDeschidere);
        Log.e("Lines", ": " + Lines);
        Log.e("CuloareJoc", ": " + CuloareJoc);
        Log.e("LineNumberMin", ": " + LineNumberMin);
        Log.e("LineNumberMax", ": " + LineNumberMax);

        // Get Culoare
        if(CuloareJoc.equals("random"))
        {
            // Math.random is in [0, 1), so each colour has even odds; CuloareJocRandom keeps the
            // request so Next can draw again.
            double MathDig = Math.random();

            if(MathDig < 0.5)
            {
                CuloareJoc = "white";
            }
            else
            {
                CuloareJoc = "black";
            }

            CuloareJocRandom = "random";
        }

        Log.e("CuloareJoc", ": " + CuloareJoc);

        // Verificare LineNumberMin > LineNumberMax
        if(LineNumberMin > LineNumberMax)
        {
            LineNumberMin = LineNumberMax;
        }

        Log.e("LineNumberMax", ": " + LineNumberMax);

        userLogat = pref.getString("userLogat", "");
        trecereLogat = pref.getString("trecereLogat", "");
        iduser = pref.getString("iduser", "");

        // sound effect
        SoundPornit = pref.getInt("Sound", 1);
        BoardSound = pref.getInt("BoardSound", R.raw.move10);

        // sound pool load
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        // With at most one stream, a new play can stop a sound that is still playing. The listener
        // below runs once loading ends.
        soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                loaded = true;
            }
        });

        // Load the sound
        soundID = soundPool.load(this, BoardSound, 1);

        // calculam display-ul
        DisplayMetrics display = getApplicationContext().getResources().getDisplayMetrics();
        // The board side in pixels is the screen width, which gives a square board for flat
        // themes.
        float w = display.widthPixels;

        // WIDTH - HEIGHT
        chessBoard = (ChessBoardView) this.findViewById(R.id.chessBoard);

        // 3D => trebuie ridicata tabla cu cate un patrat deoarece jos sta tabla si trebuie sa dau o dimensiune maxima tabla de sus=> un patrat in plus de nevoie !
        LayoutParams params;


        // Worked example for a 1080-pixel-wide screen: doublew is 135 and the view is 1080 by
        // 1215. On a phone the top margin is -135, so the extra square rises above the bottom edge
        // of rl_sus. On a tablet neither the margin nor the BELOW rule is set.
        if(TemaPiese.contains(" 3D") == true)
        {
            double doublew = w / 8;
            params= new LayoutParams(Math.round(w), Math.round(w) + (int)Math.ceil(doublew) );
            // daca telefonul nu este tableta => ma deplasez sus cu un patrat ...
            if (getResources().getBoolean(R.bool.isTablet) == false)
            {
                params.topMargin= (int)Math.ceil(doublew) * -1;

                params.addRule(RelativeLayout.BELOW, R.id.rl_sus);
            }
        }
        else
        {
            params= new LayoutParams(Math.round(w), Math.round(w));
            params.addRule(RelativeLayout.BELOW, R.id.rl_sus);
        }

        chessBoard.setLayoutParams(params);
        chessBoard.setMoveListener(this);
        // Z-order on top with a transparent surface format lets the layout behind show through the
        // surface's transparent pixels.
        chessBoard.setZOrderOnTop(true);
        chessBoard.getHolder().setFormat(PixelFormat.TRANSPARENT);

        // Initial chessboard position ...
        board = new Board();
        // Standard start position; Next and Replay load the same FEN to restart a line.
        board.fromFEN("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
        chessBoard.setBoard(board);

        // Ultimul FEN
        ultimulFen = board.toFEN();

        textRezultat = (TextView)findViewById(R.id.textRezultat);
        textRezultatImg = (TextView)findViewById(R.id.textRezultatImg);

        textLineNumber = (TextView)findViewById(R.id.textLineNumber);

        // Tapping the result text copies it to the clipboard without any "PGN: " prefix.
        textRezultat.setOnClickListener (new View.OnClickListener()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v)
            {
                // Gets a handle to the clipboard service.
                ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                // Creates a new text clip to put on the clipboard
                String textToReplace = textRezultat.getText().toString();
                ClipData clip = ClipData.newPlainText("",textToReplace.replace("PGN: ",""));
                //Set the clipboard's primary clip.
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getApplicationContext(), "PGN copied to clipboard!", Toast.LENGTH_SHORT).show();
            }
        });

        // Setam nr Linie
        if(Lines.equals("random"))
        {
            textLineNumber.setText("Random line");
        }
        else
        {
            textLineNumber.setText("Line no: " + LineNumberMin);
        }

        // AFTER SELECTION OF DESCHIDERE, PIESA...
        // VERIFY IF IT IS WHITE OR BLACK !
        if(Lines.equals("random"))
        {
            // Random lines need no check. For a black player the server plays white's first move
            // after one second; a white player moves first.
            if (CuloareJoc.equals("black")) // BLACK SELECTION
            {
                chessBoard.setFlipped(true);
                chessBoard.setBoard(chessBoard.board);
                chessBoard.setWhiteEnabled(false);
                chessBoard.setBlackEnabled(true);

                // Mutarea urmatoare alb, pentru alb sigur !
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new MutareaUrmatoare().execute();
                    }
                }, 1000);
            }
            else // WHITE
            {
                chessBoard.setWhiteEnabled(true);
                chessBoard.setBlackEnabled(false);
            }
        }
        else
        {
            // .. OTHER LINES
            if (CuloareJoc.equals("black")) // BLACK SELECTION
            {
                // Numbered lines keep both colours locked until VerificaLiniaPtValid reports on
                // the line; it then unlocks the player's colour or skips ahead.
                chessBoard.setFlipped(true);
                chessBoard.setBoard(chessBoard.board);
                chessBoard.setWhiteEnabled(false);
                chessBoard.setBlackEnabled(false);
            }
            else // WHITE
            {
                chessBoard.setWhiteEnabled(false);
                chessBoard.setBlackEnabled(false);
            }

            // MAGIC FIX => Verific daca linia curenta =>
            // 1. Daca nu este valida, trec la urmatoarea linie
            // 2. Daca este valida, fac mutarea alba daca e pe tabla neagra, altfel astept mutarea jucatorului !

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new VerificaLiniaPtValid().execute();
                }
            }, 1000);
        }

        btnHelp = (Button) findViewById(R.id.btnHelp);
        // Starts disabled. It is enabled after each server reply is placed on the board and
        // disabled again when a line ends or Help is pressed.
        btnHelp.setEnabled(false);
        btnHelp.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                chessBoard.clearBoardVali(1);

                textRezultat.setText("");
                textRezultatImg.setBackgroundResource(R.drawable.masca);

                v.setEnabled(false); // nu mai pot apasa de mai multe ori pe acelasi buton !
                // The button disables itself, and TaskInProgress blocks a second HelpMutare if a
                // click still arrives while one is running.
                if(Integer.valueOf(TaskInProgress).equals(0))
                {
                    TaskInProgress = 1;
                    new HelpMutare().execute(); // Trebuie sa trec la urmatoarea mutare !!!
                }
            }
        });

        btnNext = (Button) findViewById(R.id.btnNext);

        btnNext.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Re-enabled 500 ms later at the end of this handler, so rapid clicks cannot start
                // overlapping line loads.
                btnNext.setEnabled(false); // butonul sa nu mai poata fi apasat de mai multe ori !!!

                // next line minim
                if(IdVarianta.equals("9999") == false)
                {
                    LineNumberMin = LineNumberMin + 1;
                }

                // daca depasesc maximul
                if(LineNumberMin > LineNumberMax)
                {
                    LineNumberMin = LineNumberMax;
                }

                String LineNumberMinActual = String.valueOf(LineNumberMin);

                if(IdVarianta.equals("9999") == true)
                {
                    LineNumberMin = LineNumberMin + 1;
                }

                textRezultat.setText("");
                textRezultatImg.setBackgroundResource(R.drawable.masca);

                // Resets the model and the per-line state, so the next requests start again from
                // move 1.
                board = new Board();
                board.fromFEN("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
                chessBoard.setBoard(board);

                ultimulFen = board.toFEN();

                if(Lines.equals("random"))
                {
                    // Setam nr Linie
                    textLineNumber.setText("Random line");
                }

                PGN = "";
                // ultimulFen ends up empty, not the start FEN set just above, so the first request
                // of the new line sends an empty ultimulFen.
                ultimulFen = "";
                fenString = "";
                urmatoareaMutare = "";
                Turn = 1;
                NrMutare = 0;

                // Get Culoare
                if(CuloareJocRandom.equals("random"))
                {
                    // Draws the colour again only when the player chose a random colour at the
                    // start.
                    double MathDig = Math.random();
                    if(MathDig < 0.5)
                    {
                        CuloareJoc = "white";
                    }
                    else
                    {
                        CuloareJoc = "black";
                    }
                }

                // Numbered lines go through NextLine, which checks the chosen number with the
                // server and may press Next again to skip invalid lines.
                if(Lines.equals("all") && IdVarianta.equals("9999"))
                {
                    Log.e("LineNumberMinActualLineNumberMinActual", ": " + LineNumberMinActual);

                    new NextLine().execute(LineNumberMinActual);
                }
                else if(Lines.equals("all") && IdVarianta.equals("9999") == false)
                {
                    new NextLine().execute(String.valueOf(LineNumberMin));
                }
                else if(Lines.equals("random"))
                {
                    // The board is reoriented for the drawn colour. For black, the server's first
                    // white move is requested after one second.
                    if (CuloareJoc.equals("black")) // BLACK SELECTION
                    {
                        chessBoard.setFlipped(true);
                        chessBoard.setBoard(chessBoard.board);
                        chessBoard.setWhiteEnabled(false);
                        chessBoard.setBlackEnabled(true);

                        // ValiMagicFix sends the view a synthetic touch-up after the board has
                        // been reset.
                        ValiMagicFix(chessBoard);

                        // Mutarea urmatoare alb, pentru alb sigur !
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new MutareaUrmatoare().execute();
                            }
                        }, 1000);
                    }
                    else // WHITE
                    {
                        chessBoard.setFlipped(false);
                        chessBoard.setBoard(chessBoard.board);
                        chessBoard.setWhiteEnabled(true);
                        chessBoard.setBlackEnabled(false);

                        ValiMagicFix(chessBoard);
                    }
                }

                // Saptar un interval mai lung pentru a se genera totul !
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnNext.setEnabled(true); // dupa 0.5 secunde pot apasa pe BUTON-ul next line !!!
                    }
                }, 500);
            }

        });

        btnReplay = (Button) findViewById(R.id.btnReplay);
        // Replay is made visible only for numbered lines.
        if(Lines.equals("all"))
        {
            btnReplay.setVisibility(View.VISIBLE);
        }

        // Restarts the current line from the start position without changing LineNumberMin or the
        // colour.
        btnReplay.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                textRezultat.setText("");
                textRezultatImg.setBackgroundResource(R.drawable.masca);

                board = new Board();
                board.fromFEN("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
                chessBoard.setBoard(board);

                ultimulFen = board.toFEN();

                if(Lines.equals("random"))
                {
                    // Setam nr Linie
                    textLineNumber.setText("Random line");
                }
                else
                {
                    textLineNumber.setText("Line no: " + LineNumberMin);
                }

                PGN = "";
                ultimulFen = "";
                fenString = "";
                urmatoareaMutare = "";
                Turn = 1;
                NrMutare = 0;

                // For black the view is flipped, and white's first server move is requested after
                // a 500 ms pause.
                if(CuloareJoc.equals("black")) // BLACK SELECTION
                {
                    chessBoard.setFlipped(true);
                    chessBoard.setBoard(chessBoard.board);
                    chessBoard.setWhiteEnabled(false);
                    chessBoard.setBlackEnabled(true);

                    // Wait to see if it works !
                    try { Thread.sleep(500);
                    } catch (InterruptedException e) { e.printStackTrace(); }

                    // Mutarea urmatoare alb, pentru alb sigur !
                    new MutareaUrmatoare().execute();
                }
                else // WHITE
                {
                    chessBoard.setWhiteEnabled(true);
                    chessBoard.setBlackEnabled(false);
                }
            }

        });

        // campurile
        Campuri.put("a1",0);
        // Indices are rank times 16 plus file, both counted from 0: e4 is 3*16 + 4 = 52 and h8 is
        // 7*16 + 7 = 119. Index / 16 therefore gives the rank, which pieceMoved uses.
        Campuri.put("b1",1);
        Campuri.put("c1",2);
        Campuri.put("d1",3);
        Campuri.put("e1",4);
        Campuri.put("f1",5);
        Campuri.put("g1",6);
        Campuri.put("h1",7);

        Campuri.put("a2",16);
        Campuri.put("b2",17);
        Campuri.put("c2",18);
        Campuri.put("d2",19);
        Campuri.put("e2",20);
        Campuri.put("f2",21);
        Campuri.put("g2",22);
        Campuri.put("h2",23);

        Campuri.put("a3",32);
        Campuri.put("b3",33);
        Campuri.put("c3",34);
        Campuri.put("d3",35);
        Campuri.put("e3",36);
        Campuri.put("f3",37);
        Campuri.put("g3",38);
        Campuri.put("h3",39);

        Campuri.put("a4",48);
        Campuri.put("b4",49);
        Campuri.put("c4",50);
        Campuri.put("d4",51);
        Campuri.put("e4",52);
        Campuri.put("f4",53);
        Campuri.put("g4",54);
        Campuri.put("h4",55);

        Campuri.put("a5",64);
        Campuri.put("b5",65);
        Campuri.put("c5",66);
        Campuri.put("d5",67);
        Campuri.put("e5",68);
        Campuri.put("f5",69);
        Campuri.put("g5",70);
        Campuri.put("h5",71);

        Campuri.put("a6",80);
        Campuri.put("b6",81);
        Campuri.put("c6",82);
        Campuri.put("d6",83);
        Campuri.put("e6",84);
        Campuri.put("f6",85);
        Campuri.put("g6",86);
        Campuri.put("h6",87);

        Campuri.put("a7",96);
        Campuri.put("b7",97);
        Campuri.put("c7",98);
        Campuri.put("d7",99);
        Campuri.put("e7",100);
        Campuri.put("f7",101);
        Campuri.put("g7",102);
        Campuri.put("h7",103);

        Campuri.put("a8",112);
        Campuri.put("b8",113);
        Campuri.put("c8",114);
        Campuri.put("d8",115);
        Campuri.put("e8",116);
        Campuri.put("f8",117);
        Campuri.put("g8",118);
        Campuri.put("h8",119);

        // Campuri invers
        CampuriInvers.put(0,"a1");
        // Holds the same 64 entries with key and value swapped; get returns null for an index
        // outside them.
        CampuriInvers.put(1,"b1");
        CampuriInvers.put(2,"c1");
        CampuriInvers.put(3,"d1");
        CampuriInvers.put(4,"e1");
        CampuriInvers.put(5,"f1");
        CampuriInvers.put(6,"g1");
        CampuriInvers.put(7,"h1");

        CampuriInvers.put(16,"a2");
        CampuriInvers.put(17,"b2");
        CampuriInvers.put(18,"c2");
        CampuriInvers.put(19,"d2");
        CampuriInvers.put(20,"e2");
        CampuriInvers.put(21,"f2");
        CampuriInvers.put(22,"g2");
        CampuriInvers.put(23,"h2");

        CampuriInvers.put(32,"a3");
        CampuriInvers.put(33,"b3");
        CampuriInvers.put(34,"c3");
        CampuriInvers.put(35,"d3");
        CampuriInvers.put(36,"e3");
        CampuriInvers.put(37,"f3");
        CampuriInvers.put(38,"g3");
        CampuriInvers.put(39,"h3");

        CampuriInvers.put(48,"a4");
        CampuriInvers.put(49,"b4");
        CampuriInvers.put(50,"c4");
        CampuriInvers.put(51,"d4");
        CampuriInvers.put(52,"e4");
        CampuriInvers.put(53,"f4");
        CampuriInvers.put(54,"g4");
        CampuriInvers.put(55,"h4");

        CampuriInvers.put(64,"a5");
        CampuriInvers.put(65,"b5");
        CampuriInvers.put(66,"c5");
        CampuriInvers.put(67,"d5");
        CampuriInvers.put(68,"e5");
        CampuriInvers.put(69,"f5");
        CampuriInvers.put(70,"g5");
        CampuriInvers.put(71,"h5");

        CampuriInvers.put(80,"a6");
        CampuriInvers.put(81,"b6");
        CampuriInvers.put(82,"c6");
        CampuriInvers.put(83,"d6");
        CampuriInvers.put(84,"e6");
        CampuriInvers.put(85,"f6");
        CampuriInvers.put(86,"g6");
        CampuriInvers.put(87,"h6");

        CampuriInvers.put(96,"a7");
        CampuriInvers.put(97,"b7");
        CampuriInvers.put(98,"c7");
        CampuriInvers.put(99,"d7");
        CampuriInvers.put(100,"e7");
        CampuriInvers.put(101,"f7");
        CampuriInvers.put(102,"g7");
        CampuriInvers.put(103,"h7");

        CampuriInvers.put(112,"a8");
        CampuriInvers.put(113,"b8");
        CampuriInvers.put(114,"c8");
        CampuriInvers.put(115,"d8");
        CampuriInvers.put(116,"e8");
        CampuriInvers.put(117,"f8");
        CampuriInvers.put(118,"g8");
        CampuriInvers.put(119,"h8");
    }

    //   Promotion Dialog Box
    private void promotion(final Move move) {
        // Strings to Show In Dialog with Radio Buttons
        final CharSequence[] pieces = {"\u265B Queen", "\u265C Rook", "\u265E Knight", "\u265D Bishop"};

        // Creating and Building the Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Shows a single-choice dialog that cannot be cancelled. Picking an entry stores a piece
        // code in move.info and passes the move to SendMutare.
        builder.setTitle("Promote to:");

        builder.setSingleChoiceItems(pieces, -1, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                Integer item2 = 4;
                // Maps the list position to the piece code stored in move.info: Queen 4, Rook 3,
                // Knight 1, Bishop 2. Any other index keeps the default 4.
                if(Integer.valueOf(item).equals(0)){ item2 = 4; } // Queen
                if(Integer.valueOf(item).equals(1)){ item2 = 3; } // Castle
                if(Integer.valueOf(item).equals(2)){ item2 = 1; } // Knight
                if(Integer.valueOf(item).equals(3)){ item2 = 2; } // Bishop

                move.info = String.valueOf(item2);
                SendMutare(move);
                dialog.dismiss();
            }

        });

        final AlertDialog dialog = builder.create();
        // Neither a touch outside nor the back key closes it, so a promotion move always gets a
        // piece.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                int action = event.getAction();
                if (action == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                            break;
                        case KeyEvent.KEYCODE_VOLUME_UP:
                            break;
                        case KeyEvent.KEYCODE_BACK:
                            // Don't dismiss the dialog, do nothing
                            break;
                        case KeyEvent.KEYCODE_HOME:
                            break;
                    }
                }
                // Returning true consumes every key while the dialog is shown, volume keys
                // included.
                return true;
            }
        });
        dialog.show();
    }

    /**
     * Applies and records a player move, then asks the server for the reply 500 ms later. The
     * model update, turn flip and sound run only when move.info is set, which the promotion dialog
     * always does. For other moves, pieceMoved has already flipped the turn and played the sound.
     */
    private void SendMutare(final Move move)
    {
        if(move.info != null)
        {
            chessBoard.movePiece(move.from, move.to, move.info);
            board.doMove(move);

            Turn = Turn * -1;
            NrMutare = NrMutare + 0.5;

            // sound if enabled
            if(Integer.valueOf(SoundPornit).equals(1))
            {
                AudioManager audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
                float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                float volume = actualVolume / maxVolume;

                // Is the sound loaded yet?
                if (loaded) {
                    soundPool.play(soundID, volume, volume, 1, 0, 1f);
                }
            }
        }

        // CONVERT MOVE TO PGN
        String movestr = move.toString();
        movestr = movestr.toString();

        String mutare = movestr;
        String promovare = "";
        // The promotion suffix is the text after "=" with any "+" removed: if the move text
        // contains "=Q+", "Q" is appended, giving for example "e7-e8Q ".
        if(mutare.indexOf("=") >= 0 )
        {
            promovare = movestr.substring(movestr.indexOf("=")+1);
            promovare = promovare.replace("+","");
        }

        PGN += CampuriInvers.get(move.from) + "-" + CampuriInvers.get(move.to) + promovare + " ";

        // wait before the opponent moves !!!
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new MutareaUrmatoare().execute();
            }
        }, 500);
    }

    /**
     * Passes the squares of the last move to the view; called after each server move is placed.
     */
    private void postDoMove(Move move)
    {
        chessBoard.setLastMoveFrom(move.from);
        chessBoard.setLastMoveTo(move.to);
    }

    /**
     * Callback from the board view for each player move. A pawn reaching the last rank is taken
     * back on the view and finished through the promotion dialog. Any other move flips Turn, adds
     * half a move, plays the sound and goes on to SendMutare.
     */
    public void pieceMoved(final Move move)
    {
        // PAWN: 1 => WHITE PAWN AND BLACK IS -1 !!!
        if(move.piece == 1 && move.to / 16 == 7 || move.piece == -1 && move.to / 16 == 0) //// Handle promotion
        {
            chessBoard.undoMove(move);
            promotion(move);
        }
        else
        {
            // mutarea noastra ...

            Turn = Turn * -1;
            NrMutare = NrMutare + 0.5;

            // sound if enabled
            if(Integer.valueOf(SoundPornit).equals(1))
            {
                AudioManager audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
                float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                float volume = actualVolume / maxVolume;

                // Is the sound loaded yet?
                if (loaded)
                {
                    soundPool.play(soundID, volume, volume, 1, 0, 1f);
                }
            }

            SendMutare(move);
        }
    }


    // MAGIC FIX
    private void ValiMagicFix(ChessBoardView ChessboardV)
    {
        long downTime;
        long eventTime;
        // Builds one ACTION_UP MotionEvent at (0, 0) in view coordinates, with an event time 1 ms
        // after the down time, and dispatches it to the view. Any exception thrown while
        // dispatching is logged and ignored.
        downTime = SystemClock.uptimeMillis();
        eventTime = SystemClock.uptimeMillis() + 1;
        int x = 0;
        int y = 0;
        int metaState = 0;

        int action = MotionEvent.ACTION_UP;

        // create the touch event
        MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, action, x, y, metaState);

        // dispatch the event
        try
        {
            ChessboardV.dispatchTouchEvent(motionEvent);
        }
        catch (Exception ex)
        {
            Log.e("ERRRR DISPATCH TOUCH EVENT",": " + ex.toString());
        }
    }



    /**
     * Asks the server for the line's next move after the player's move, or for the result if the
     * line is over. doInBackground builds and posts the request into the shared json field.
     * onPostExecute, on the UI thread, plays each returned move or shows the result, then stores
     * ultimulFen for the next request.
     */
    public class MutareaUrmatoare extends AsyncTask<String, Void, String>
    {
        /**
         * FEN sent in the request; onPostExecute reuses the field for the ultimulFen it stores.
         */
        String fen = "";
        /**
         * Set when building or sending the request throws; onPostExecute then only shows a retry
         * toast.
         */
        boolean err=false;
        @Override
        protected String doInBackground(String... arg0)
        {
            String nrmutare = "";
            JSONParser jParser = new JSONParser();
            try
            {
                // Both branches give the whole part of NrMutare plus one: 0 gives 1, 0.5 gives 1,
                // 1.5 gives 2 and 2.0 gives 3. String.valueOf of a double always has a decimal
                // part, so 2.0 reads "2.0" and takes the second branch.
                if(String.valueOf(NrMutare).indexOf(".5") >= 0)
                {
                    nrmutare = String.valueOf( (int)(NrMutare - 0.5) + 1);
                }
                else
                {
                    // Urmatoarea mutare
                    nrmutare = String.valueOf( (int)NrMutare + 1);
                }

                // The trimmed FEN keeps every field but the last and lowers that one by one: "...
                // w KQkq - 0 1" becomes "... w KQkq - 0 0". A black player sends the full FEN
                // instead.
                String lastval = board.toFEN().substring(board.toFEN().lastIndexOf(" ") + 1);
                fen = board.toFEN().substring(0, board.toFEN().lastIndexOf(" "));
                fen += " " + String.valueOf(Integer.valueOf(lastval) - 1);

                if (CuloareJoc.equals("black"))
                {
                    fen = board.toFEN();
                }

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("client", userLogat));
                params.add(new BasicNameValuePair("trecere", trecereLogat));
                params.add(new BasicNameValuePair("nrmutare", nrmutare));
                params.add(new BasicNameValuePair("fenString", fen));
                params.add(new BasicNameValuePair("Culoare", CuloareJoc));
                params.add(new BasicNameValuePair("ultimulFen", ultimulFen));
                params.add(new BasicNameValuePair("IdDeschidere", IdDeschidere));
                params.add(new BasicNameValuePair("IdVarianta", IdVarianta));
                params.add(new BasicNameValuePair("iduser", iduser));
                params.add(new BasicNameValuePair("tip", Lines));
                // Only numbered lines send the current line number.
                if(Lines.equals("all")) { params.add(new BasicNameValuePair("IdLinie", String.valueOf(LineNumberMin))); }

                json = new JSONArray(new ArrayList<HashMap<String, String>>());
                String URL = "";
                // A random t value makes each request URL distinct.
                URL = getString(R.string.server_url) + "includes/mutarea_urmatoare_mobile.php?t=" + Math.random();
                json = jParser.makeHttpRequest(URL, "POST", params);

            }
            catch(Exception ex)
            {
                err=true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if(err==false)
            {
                // Each row's "mutare" is either a result containing GOOD or WRONG, or a move whose
                // first two characters name the from-square and characters 3 and 4 the to-square.
                // For example, "e7-e5" gives e7 (100) and e5 (68).
                for(int a = 0; a < json.length(); a++)
                {
                    JSONObject jo;
                    try
                    {
                        jo = json.getJSONObject(a);
                        String mutare = jo.get("mutare").toString();

                        // A result ends the line: both colours and Help are locked. The text is
                        // shown without its "GOOD !!! " or "WRONG !!! " prefix, in the theme
                        // colour for GOOD and in red for WRONG.
                        if (mutare.indexOf("GOOD") >= 0 || mutare.indexOf("WRONG") >= 0)
                        {
                            // Enable textRezultat
                            btnHelp.setEnabled(false);
                            chessBoard.setWhiteEnabled(false);
                            chessBoard.setBlackEnabled(false);

                            if (mutare.indexOf("GOOD") >= 0)
                            {
                                textRezultat.setText(mutare.replace("GOOD !!! ", ""));
                                if(DarkTheme.equals("DA"))
                                {
                                    textRezultat.setTextColor(getResources().getColor(R.color.dark_theme_color_alb));
                                }
                                else
                                {
                                    textRezultat.setTextColor(getResources().getColor(R.color.negru));
                                }
                                textRezultat.setTextSize(10);
                                textRezultat.setPadding(10, 3, 10, 3);
                                textRezultatImg.setBackgroundResource(R.drawable.success);
                            }
                            else if (mutare.indexOf("WRONG") >= 0)
                            {
                                textRezultat.setTextColor(getResources().getColor(R.color.rosu));
                                textRezultatImg.setBackgroundResource(R.drawable.wrong);
                                textRezultat.setText(mutare.replace("WRONG !!! ",""));
                                textRezultat.setTextSize(12);
                                textRezultat.setPadding(10, 3, 10, 3);
                            }
                        }
                        else
                        {
                            // Update table CHESS
                            String movefrom = mutare.substring(0, 2);
                            String moveto = mutare.substring(3, 5);

                            // Move from A to B
                            Integer fromPiece = Campuri.get(movefrom);
                            Integer toPiece = Campuri.get(moveto);

                            // The Move is built from the current model and handed to the view. The
                            // player's colour is then unlocked and Help enabled.
                            Move move = new Move(board, fromPiece, toPiece);
                            chessBoard.movePiece(move.from, move.to, "");
                            postDoMove(move);

                            Turn = Turn * -1;
                            NrMutare = NrMutare + 0.5;

                            if (CuloareJoc.equals("black")) // BLACK SELECTION
                            {
                                chessBoard.setWhiteEnabled(false);
                                chessBoard.setBlackEnabled(true);
                            }
                            else // WHITE
                            {
                                chessBoard.setWhiteEnabled(true);
                                chessBoard.setBlackEnabled(false);
                            }

                            // sound if enabled
                            if(Integer.valueOf(SoundPornit).equals(1))
                            {
                                AudioManager audioManager = (AudioManager) TrainingActivity.this.getSystemService(AUDIO_SERVICE);
                                float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                float volume = actualVolume / maxVolume;

                                // Is the sound loaded yet?
                                if (loaded) {
                                    soundPool.play(soundID, volume, volume, 1, 0, 1f);
                                }
                            }

                            btnHelp.setEnabled(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Stored as ultimulFen: the trimmed FEN (last field minus one) for black, the full
                // FEN for white.
                String lastval = board.toFEN().substring(board.toFEN().lastIndexOf(" ") + 1);
                fen = board.toFEN().substring(0, board.toFEN().lastIndexOf(" "));
                fen += " " + String.valueOf(Integer.valueOf(lastval) - 1);

                if (CuloareJoc.equals("black") )
                {
                    ultimulFen = fen;
                }
                else
                {
                    ultimulFen = board.toFEN();
                }



                // Sent after every successful response, including one that ended the line.
                ValiMagicFix(chessBoard);

            }
            else
            {
                Toast.makeText(getApplicationContext(), "Error! Please retry!", Toast.LENGTH_SHORT).show();
            }
        }

    }




    // MAGIC LINE
    public class VerificaLiniaPtValid extends AsyncTask<String, Void, String>
    {
        /**
         * err is set if building or sending the request throws. onPostExecute then only says so.
         */
        boolean err=false;
        @Override
        protected String doInBackground(String... arg0)
        {
            // Posts the opening, the user and the current LineNumberMin to the line-check script
            // and stores the rows in jsonVerif, a field shared with NextLine.
            JSONParser jParser = new JSONParser();
            try
            {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("client", userLogat));
                params.add(new BasicNameValuePair("trecere", trecereLogat));
                params.add(new BasicNameValuePair("IdDeschidere", IdDeschidere));
                params.add(new BasicNameValuePair("iduser", iduser));
                params.add(new BasicNameValuePair("IdLinie", String.valueOf(LineNumberMin)));
                params.add(new BasicNameValuePair("IdVarianta", IdVarianta));

                Log.e("IdVarianta",": " + IdVarianta);

                jsonVerif = new JSONArray(new ArrayList<HashMap<String, String>>());
                String URL = "";
                URL = getString(R.string.server_url) + "app/java_verif_linie_curenta.php?t=" + Math.random();
                jsonVerif = jParser.makeHttpRequest(URL, "POST", params);

            }
            catch(Exception ex)
            {
                err=true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if(err==false)
            {
                // Rows are read one by one. A JSONException leaves that row's fields empty, and an
                // empty IdLinie never matches the line number, so such a row is skipped.
                for(int a2 = 0; a2 < jsonVerif.length(); a2++)
                {
                    JSONObject jo;
                    String IdLinie = "";
                    String valid = "";
                    String nextIdLinie = "";

                    try
                    {
                        jo = jsonVerif.getJSONObject(a2);
                        IdLinie = jo.get("IdLinie").toString();
                        valid = jo.get("valid").toString();
                        nextIdLinie = jo.get("nextIdLinie").toString(); // pt ca vreau numarul liniei urmatoare
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    // Verific daca este linie valida sau nu !
                    if(IdLinie.equals(String.valueOf(LineNumberMin)))
                    {
                        // Invalid line: LineNumberMin is set one below the next line the server
                        // reports, and Next then adds one. For example, nextIdLinie 7 gives 6 here
                        // and 7 after the click, unless it is clamped to LineNumberMax. In "9999"
                        // mode Next sends the number before adding one, so it is set to 7 here.
                        if(valid.equals("0"))
                        {
                            // Modific LineNumberMin cu urmatoarea linie disponibila ..
                            LineNumberMin = Integer.parseInt(nextIdLinie);
                            if(IdVarianta.equals("9999") == false) { LineNumberMin = LineNumberMin - 1; }

                            // Set White or Black Pieces
                            if (CuloareJoc.equals("black"))
                            {
                                chessBoard.setWhiteEnabled(false);
                                chessBoard.setBlackEnabled(true);
                            }
                            else // WHITE
                            {
                                chessBoard.setWhiteEnabled(true);
                                chessBoard.setBlackEnabled(false);
                            }

                            // Trec la urmatoarea linie
                            btnNext.performClick();
                        }
                        else if(valid.equals("1"))
                        {
                            // For a valid line, a black player waits for the server's white move,
                            // and a white player's pieces are unlocked at once.
                            if(CuloareJoc.equals("black"))
                            {
                                chessBoard.setWhiteEnabled(false);
                                chessBoard.setBlackEnabled(true);

                                // Mutarea urmatoare alb, pentru alb sigur !
                                new MutareaUrmatoare().execute();
                            }
                            else
                            {
                                chessBoard.setWhiteEnabled(true);
                                chessBoard.setBlackEnabled(false);
                            }
                        }
                    }
                }

                // S-a terminat lista cu DB
                if(LineNumberMin > jsonVerif.length())
                {
                }
            }
            else
            {
                Toast.makeText(getApplicationContext(), "Error! Please retry!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Checks the line number that Next chose, passed as the single argument, with the same script
     * VerificaLiniaPtValid uses. A valid line starts play. An invalid one moves LineNumberMin and
     * presses Next again, so a run of invalid lines is skipped by repeated presses. The label is
     * then updated to LineNumberMin.
     */
    public class NextLine extends AsyncTask<String, Void, String>
    {
        boolean err=false;
        /**
         * Number actually sent. In "9999" mode it is one less than LineNumberMin at the time of
         * the call; otherwise the two are equal.
         */
        String LineNumberMinActual;

        @Override
        protected String doInBackground(String... arg0)
        {
            LineNumberMinActual = arg0[0];
            JSONParser jParser = new JSONParser();
            try
            {
                Log.e("clientXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX", userLogat);
                Log.e("IdDeschidere", IdDeschidere);
                Log.e("iduser", iduser);
                Log.e("IdVarianta", IdVarianta);
                Log.e("IdLinieYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYY", String.valueOf(LineNumberMinActual));

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("client", userLogat));
                params.add(new BasicNameValuePair("trecere", trecereLogat));
                params.add(new BasicNameValuePair("IdDeschidere", IdDeschidere));
                params.add(new BasicNameValuePair("iduser", iduser));
                params.add(new BasicNameValuePair("IdVarianta", IdVarianta));
                params.add(new BasicNameValuePair("IdLinie", String.valueOf(LineNumberMinActual)));

                jsonVerif = new JSONArray(new ArrayList<HashMap<String, String>>());
                String URL = "";
                URL = getString(R.string.server_url) + "app/java_verif_linie_curenta.php?t=" + Math.random();
                jsonVerif = jParser.makeHttpRequest(URL, "POST", params);

            }
            catch(Exception ex)
            {
                err=true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if(err==false)
            {
                Log.e("aiciAICI AICISA","aici" + jsonVerif.length() + ", LineNumberMin: " + LineNumberMin);

                for(int a2 = 0; a2 < jsonVerif.length(); a2++)
                {
                    JSONObject jo;
                    String IdLinie = "";
                    String valid = "";
                    String nextIdLinie = "";

                    try
                    {
                        jo = jsonVerif.getJSONObject(a2);
                        IdLinie = jo.get("IdLinie").toString();
                        valid = jo.get("valid").toString();
                        nextIdLinie = jo.get("nextIdLinie").toString(); // pt ca vreau numarul liniei urmatoare

                        Log.e("IdLinie",": " + IdLinie);
                        Log.e("nextIdLinie",": " + nextIdLinie);
                        Log.e("LineNumberMin",": " + LineNumberMin);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    // Verific daca este linie valida sau nu !
                    if(IdLinie.equals(String.valueOf(LineNumberMinActual)))
                    {
                        // Only the row whose IdLinie matches the number sent is used. When valid
                        // is "1" with IdVarianta "9999", LineNumberMin jumps to nextIdLinie, so
                        // the next press of Next sends that number. When valid is "0",
                        // LineNumberMin becomes nextIdLinie - 1 (nextIdLinie in "9999" mode,
                        // where Next sends it as it is) and Next is pressed again.
                        if(valid.equals("1"))
                        {
                            // Trec la urmatoarea linie
                            if(IdVarianta.equals("9999"))
                            {
                                LineNumberMin = Integer.parseInt(nextIdLinie);
                                Log.e("LineNumberMin xxx",": " + LineNumberMin);
                                Log.e("nextIdLinie xxx",": " + nextIdLinie);

                                // Culoare
                                if(CuloareJoc.equals("black")) // BLACK SELECTION
                                {
                                    chessBoard.setWhiteEnabled(false);
                                    chessBoard.setBlackEnabled(true);
                                }
                                else // WHITE
                                {
                                    chessBoard.setWhiteEnabled(true);
                                    chessBoard.setBlackEnabled(false);
                                }
                            }

                            // Starts play. A black player gets the board flipped and, after a 500
                            // ms pause, white's first server move; a white player has white
                            // unlocked.
                            if(CuloareJoc.equals("black")) // BLACK SELECTION
                            {
                                chessBoard.setFlipped(true);
                                chessBoard.setBoard(chessBoard.board);
                                chessBoard.setWhiteEnabled(false);
                                chessBoard.setBlackEnabled(true);

                                // Wait to see if it works !
                                try { Thread.sleep(500);
                                } catch (InterruptedException e) { e.printStackTrace(); }

                                // Mutarea urmatoare alb, pentru alb sigur !
                                new MutareaUrmatoare().execute();
                            }
                            else // WHITE
                            {
                                chessBoard.setWhiteEnabled(true);
                                chessBoard.setBlackEnabled(false);
                            }
                        }
                        else if(valid.equals("0"))
                        {
                            // Modific LineNumberMin cu urmatoarea linie disponibila ..
                            LineNumberMin = Integer.parseInt(nextIdLinie);
                            if(IdVarianta.equals("9999") == false) { LineNumberMin = LineNumberMin - 1; }

                            // Set White or Black Pieces
                            if (CuloareJoc.equals("black"))
                            {
                                chessBoard.setWhiteEnabled(false);
                                chessBoard.setBlackEnabled(true);
                            }
                            else // WHITE
                            {
                                chessBoard.setWhiteEnabled(true);
                                chessBoard.setBlackEnabled(false);
                            }

                            // Trec la urmatoarea linie
                            btnNext.performClick();
                        }
                    }
                }

                // S-a terminat lista cu DB
                if(Lines.equals("random")) { textLineNumber.setText("Random line"); }
                else { textLineNumber.setText("Line no: " + LineNumberMin); }
            }
            else
            {
                // eroare
                Log.e("ERRRRRR NextLine()", ": " + err);
                Toast.makeText(getApplicationContext(), "Error! Please retry!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // HelpMutare
    public class HelpMutare extends AsyncTask<String, Void, String>
    {
        /**
         * Asks the help script for the player's own next move, plays it on the board, then
         * requests the server's reply. fen holds the FEN that was sent, and it becomes ultimulFen
         * after the response.
         */
        String fen = "";
        boolean err=false;
        @Override
        protected String doInBackground(String... arg0)
        {
            String nrmutare = "";
            JSONParser jParser = new JSONParser();
            try
            {
                // White
                if(CuloareJoc.equals("white"))
                {
                    // The move number for a white player is the whole part of NrMutare, and for
                    // black that value plus one; 0 is raised to 1. White at NrMutare 0 sends 1 and
                    // at 2.5 sends 2; black at 1.5 sends 2.
                    if(String.valueOf(NrMutare).indexOf(".5") >= 0)
                    {
                        nrmutare = String.valueOf((int) (NrMutare - 0.5));
                    }
                    else
                    {
                        nrmutare = String.valueOf((int) NrMutare);
                    }
                }
                // Black
                else
                {
                    if(String.valueOf(NrMutare).indexOf(".5") >= 0)
                    {
                        nrmutare = String.valueOf((int) (NrMutare - 0.5) + 1);
                    }
                    else
                    {
                        nrmutare = String.valueOf((int) NrMutare + 1);
                    }
                }

                if(nrmutare.equals("0")) { nrmutare = "1"; }

                String lastval = board.toFEN().substring(board.toFEN().lastIndexOf(" ") + 1);
                fen = board.toFEN().substring(0, board.toFEN().lastIndexOf(" "));
                fen += " " + String.valueOf(Integer.valueOf(lastval) - 1);

                // Opposite of MutareaUrmatoare: a white player sends the full FEN and a black
                // player the trimmed one.
                if (CuloareJoc.equals("white"))
                {
                    fen = board.toFEN();
                }

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("client", userLogat));
                params.add(new BasicNameValuePair("trecere", trecereLogat));
                params.add(new BasicNameValuePair("nrmutare", nrmutare));
                params.add(new BasicNameValuePair("fenString", fen));
                params.add(new BasicNameValuePair("Culoare", CuloareJoc));
                params.add(new BasicNameValuePair("IdDeschidere", IdDeschidere));
                params.add(new BasicNameValuePair("iduser", iduser));
                params.add(new BasicNameValuePair("tip", Lines));

                json = new JSONArray(new ArrayList<HashMap<String, String>>());
                String URL = "";
                URL = getString(R.string.server_url) + "includes/mutarea_urmatoare_ajutor_mobile.php?t=" + Math.random();
                json = jParser.makeHttpRequest(URL, "POST", params);

            }
            catch(Exception ex)
            {
                err=true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if(err==false)
            {
                for(int a = 0; a < json.length(); a++)
                {
                    JSONObject jo;
                    try
                    {
                        jo = json.getJSONObject(a);
                        String mutare = jo.get("mutare").toString();
                        // Here the result text is shown as returned, prefix included, and both
                        // colours and Help are locked.
                        if (mutare.indexOf("GOOD") >= 0 || mutare.indexOf("WRONG") >= 0)
                        {
                            // Enable textRezultat
                            textRezultat.setText(mutare);

                            // Blockez cele 2 boards
                            chessBoard.setWhiteEnabled(false);
                            chessBoard.setBlackEnabled(false);

                            btnHelp.setEnabled(false);
                        }
                        else // dacă nu e nici wrong nici câștigat
                        {
                            // Update table CHESS
                            String movefrom = mutare.substring(0, 2);
                            String moveto = mutare.substring(3, 5);

                            // Move from A to B
                            Integer fromPiece = Campuri.get(movefrom);
                            Integer toPiece = Campuri.get(moveto);

                            // The hint move is placed and counted the same way as a server reply
                            // in MutareaUrmatoare.
                            Move move = new Move(board, fromPiece, toPiece);
                            chessBoard.movePiece(move.from, move.to, "");
                            postDoMove(move);

                            Turn = Turn * -1;
                            NrMutare = NrMutare + 0.5;

                            if (CuloareJoc.equals("black")) // BLACK SELECTION
                            {
                                chessBoard.setWhiteEnabled(false);
                                chessBoard.setBlackEnabled(true);
                            }
                            else // WHITE
                            {
                                chessBoard.setWhiteEnabled(true);
                                chessBoard.setBlackEnabled(false);
                            }

                            // sound if enabled
                            if(Integer.valueOf(SoundPornit).equals(1))
                            {
                                AudioManager audioManager = (AudioManager) TrainingActivity.this.getSystemService(AUDIO_SERVICE);
                                float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                float volume = actualVolume / maxVolume;

                                // Is the sound loaded yet?
                                if (loaded) {
                                    soundPool.play(soundID, volume, volume, 1, 0, 1f);
                                }
                            }

                            btnHelp.setEnabled(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // ultimulFen takes the FEN sent with this request, not the position after the
                // hint.
                ultimulFen = fen;

                // Mutarea urmatoare
                try { Thread.sleep(500);
                } catch (InterruptedException e) { e.printStackTrace(); }

                // The server's reply is requested after the hint even when the response contained
                // a result.
                new MutareaUrmatoare().execute();
            }
            else
            {
                Toast.makeText(getApplicationContext(), "Error! Please retry!", Toast.LENGTH_SHORT).show();
            }

            // Cleared whether or not the request failed, so a later Help click starts a new task.
            TaskInProgress = 0;
        }
    }

    /**
     * Click handler for a back control. It stops and releases the sound pool and returns
     * LineNumberMin as a string extra under "LineNumberMin" with RESULT_OK, so the caller can read
     * the line reached.
     */
    public void goBack(View v)
    {
        soundPool.stop(soundID);
        soundPool.release();

        Intent intent = new Intent();
        intent.putExtra("LineNumberMin",String.valueOf(LineNumberMin));
        setResult(RESULT_OK,intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // goBack and onBackPressed release it too; releasing a released pool does nothing.
        soundPool.release();
    }

    /**
     * Same as goBack, so the system back key also reports the line reached instead of the default
     * cancelled result.
     */
    @Override
    public void onBackPressed()
    {
        soundPool.stop(soundID);
        soundPool.release();

        Intent intent = new Intent();
        intent.putExtra("LineNumberMin",String.valueOf(LineNumberMin));
        setResult(RESULT_OK,intent);
        finish();
    }
}
