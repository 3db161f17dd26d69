package cde.com.chess4ever;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MoveListener so the board view reports dragged moves through pieceMoved, and
 * OnClickListener so the Prev and Next buttons share one onClick that tells them apart by
 * identity.
 */
public class ViewLinesActivity extends Activity implements Listeners.MoveListener, android.view.View.OnClickListener {
    private TextView textLineNumber;
    ChessBoardView chessBoard;
    TextView textPGN;
    /**
     * Collects engine output lines other than uciok, each followed by a blank line; it is replaced
     * by a fresh 2000-character buffer each time a StockfishEngine starts or TrimiteComanda sends
     * a command.
     */
    StringBuffer infoText;
    StockfishEngine stockfish;
    final String TAG = "StartChessEngine";
    final String APP_EMAIL = "contact@mail.example";
    Button btnPrev, btnNext;
    /**
     * Socket.IO client created in ConnectToNodeJS; stays null if the server URL cannot be parsed,
     * and is disconnected in onDestroy.
     */
    Socket socket = null;
    /**
     * ss and ss_orig are built from the same PGN with the same clickable spans; once the highlight
     * code runs ss = ss_orig, both fields refer to one SpannableString, so a span added or removed
     * through either is seen through both.
     */
    SpannableString ss;
    SpannableString ss_orig;
    /**
     * The highlight span and green background span last placed on ss; they are kept so the next
     * highlight can remove them before adding its own.
     */
    ClickableSpan clickableSpanOld;
    BackgroundColorSpan greenBackOld;
    /**
     * Handler created at the end of ConnectToNodeJS on the thread running onCreate; the socket
     * listeners send it messages so the view updates in handleMessage run on that thread.
     */
    public  Handler hmain;
    /**
     * Position model shared with chessBoard; it is replaced by a new Board built from a fenX
     * snapshot when a ply is clicked or when free play is left through Prev or Next.
     */
    Board board;
    TextView textEngine;
    TextView textMutariEngine;
    /**
     * Index into pgnX of the last ply shown, with -1 for the starting position; Next plays
     * pgnX[NrMutare + 1], Prev lowers it by one, and a span click sets it to the clicked ply.
     */
    int NrMutare = -1;
    /**
     * Filled by the ReceivePgnFromTo event: pgnX holds one object per ply with from, to, flags,
     * piece and color plus optional captured and promotion keys, and fenX holds objects with a fen
     * key at the same ply index. Both stay null until the reply arrives.
     */
    JSONArray pgnX,fenX;
    /**
     * Set by the SoundPool load listener; every place that plays the move sound skips it while
     * this is still false.
     */
    boolean loaded = false;
    /**
     * Value 1 turns move sounds on; read from the "Sound" preference in onCreate.
     */
    Integer SoundPornit = 1;
    /**
     * Raw resource id of the move sound, read from the "BoardSound" preference and loaded into
     * soundPool.
     */
    Integer BoardSound = R.raw.move10;
    /**
     * Maps a square name to rank * 16 + file, the index Move and the board use; for example e4 is
     * 3 * 16 + 4 = 52, and pieceMoved gets the rank back with index / 16.
     */
    HashMap<String, Integer> Campuri = new HashMap<String, Integer>();
    /**
     * Map from IdDeschidere to the IdLinie last opened for it; loaded from and written back to the
     * Chess4everPref preferences as a JSON string on each onCreate.
     */
    HashMap<String, Integer> HashDeschideriLinie = new HashMap<String, Integer>();
    /**
     * Exact inverse of Campuri, used to turn Move.from and Move.to back into square names when
     * building sirMutari.
     */
    HashMap<Integer, String> CampuriInvers = new HashMap<Integer, String>();
    /**
     * Maps a square name to a two-digit string of rank digit then file digit, each 0 to 7; e4
     * gives "34". Callers read the first digit as x and the second as y and pass (y, x) pairs to
     * the board's selection methods.
     */
    HashMap<String, String> Squares = new HashMap<String,String>();
    private ArrayList<Move> moveHistory = new ArrayList<>();  // il tin ca sa fac undoMove(move); apoi il sterg cu: moveHistory.remove(moveHistory.size()-1);
    private ArrayList<Move> moveHistoryVali = new ArrayList<>();  // nu il sterg la Prev move; se goleste doar la click pe PGN
    /**
     * Starts with the start FEN in onCreate; Next appends one entry per ply and Prev removes the
     * last one.
     */
    private ArrayList<String> fenHistory = new ArrayList<>(); //Pentru FEN
    /**
     * Coordinate moves (from, to and promotion letter, e.g. "e2e4" or "e7e8q") of the plies now
     * shown; sirMutari is rebuilt from it after every step.
     */
    private ArrayList<String> mutariHistory = new ArrayList<>();
    /**
     * Flipped on each step forward or back and reset from board.toMove on a span click; the PGN
     * highlight code uses its sign to pick the first or second move after a move number.
     */
    int Turn = 1; //1 sau -1
    private SoundPool soundPool;
    private int soundID;
    /**
     * Last depth and evaluation shown; an engine line that lacks one of them keeps the earlier
     * value in the display.
     */
    String depthDisplay = "";
    String evalDisplay = "";
    /**
     * First principal-variation move now drawn on the board; the engine parsers redraw the
     * selection only when a new line starts with a different move.
     */
    String mutareLive = "";
    /**
     * "DA" while the StockfishEngine started by Start engine is running; each navigation path
     * checks it before sending a new position, and stopEngine sets it back to "NU".
     */
    String engineActive = "NU";
    /**
     * Space-separated coordinate moves from the start position to the shown one, passed after
     * "position startpos moves"; its word count gives the ply parity that the parsers use to flip
     * evaluations.
     */
    String sirMutari = "";
    ProgressBar progressBar1;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    ScrollView scrollView1;



    /**
     * Builds the screen, reads the line to show from the intent, starts the server request and
     * turns the PGN text into one clickable span per ply; the square tables are filled at the end,
     * before any click or server reply can use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar feature has to be requested before setContentView, which comes a few
        // lines later.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide(); //hide the title bar

        Context context = getApplicationContext();
        // The Chess4everPref file holds theme, piece set, sound settings, the logged-in user and
        // the HashDeschideriLinie map.
        pref = context.getSharedPreferences("Chess4everPref", Context.MODE_PRIVATE); // 0 - for private mode
        editor = pref.edit();

        // DarkTheme "DA" picks the dark layout here and the dark colours in every span and
        // background update below.
        DarkTheme = pref.getString("DarkTheme", "");
        TemaPiese = pref.getString("TemaPiese", "");
        if (DarkTheme.equals("DA")) {
            setContentView(R.layout.activity_view_lines_dark);
        } else {
            setContentView(R.layout.activity_view_lines);
        }

        userLogat = pref.getString("userLogat", "");
        SoundPornit = pref.getInt("Sound",1);
        BoardSound = pref.getInt("BoardSound", R.raw.move10);

        // A pool of one stream; load is asynchronous, so the completion listener sets loaded and
        // plays are skipped until then.
        soundPool = new SoundPool(1,AudioManager.STREAM_MUSIC,0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool arg0, int arg1, int arg2) {
                loaded = true;
            }
        });
        soundID = soundPool.load(this,BoardSound,1);

        // loadMap returns an empty map when nothing is stored or the stored JSON cannot be read.
        HashDeschideriLinie = loadMap(); // load
        if (null == HashDeschideriLinie) {
            HashDeschideriLinie = new HashMap<String, Integer>();
        }

        // NumarMutari is the highest ply index that gets a clickable span; Linii, NrMaxMutare and
        // NrLinii describe every line of the opening and are indexed by Pozitie.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pgn = extras.getString("pgn");
            IdLinie = extras.getString("IdLinie");
            culoare = extras.getString("culoare");
            NumarMutari = extras.getString("NumarMutari").trim();
            Linii = extras.getStringArrayList("Linii");
            NrMaxMutare = extras.getStringArrayList("NrMaxMutare");
            NrLinii = extras.getStringArrayList("NrLinii");
            IdDeschidere = extras.getString("IdDeschidere");
        }
        Log.e("IdDeschidere", ": " + IdDeschidere);
        // Remembers this line as the one last opened for the opening; Integer.parseInt throws if
        // IdLinie is not a decimal number.
        HashDeschideriLinie.put(IdDeschidere,Integer.parseInt(IdLinie)); // save the IdLinie to preferences
        saveMap(HashDeschideriLinie); // save

        // Pozitie is the index of this line within Linii and NrLinii; an empty value becomes "0",
        // and with AreTitluri "DA" the value "1" is also turned into "0".
        if (extras.containsKey("Pozitie")) {
            Pozitie = extras.getString("Pozitie");
        }
        if (extras.containsKey("AreTitluri")) {
            AreTitluri = extras.getString("AreTitluri");
        }
        if ((Pozitie.equals("")) || (Pozitie.equals("0"))) {
            Pozitie = "0";
        }
        if ((AreTitluri.equals("DA")) && (Pozitie.equals("1"))) {
            Pozitie = "0";
        }
        Log.e("Pozitie", ": " + Pozitie);
        Log.e("IdLinie", ": " + IdLinie);

        // engine preferences
        enginePrefs = getSharedPreferences("engine",
                MODE_PRIVATE);
        // getInfoFromEngineService returns "" while engineService is null, which it still is at
        // this point, so the log setting has no effect here.
        getEnginePrefs();
        // clearData defaults to true and clearApplicationData stores false, so the data directory
        // is cleared on the first run only, until something sets the flag again.
        if (enginePrefs.getBoolean("clearData", true))
            clearApplicationData();

        // The title shows the raw IdLinie extra.
        textLineNumber = (TextView)findViewById(R.id.textLineNumber);
        textLineNumber.setText("Line no: " + IdLinie);

        scrollView1 = (ScrollView)findViewById(R.id.scrollView1);

        // The board is sized from the screen width so it fills the width and stays square, or
        // taller for 3D pieces.
        float screenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        RelativeLayout.LayoutParams chessBoardLayoutParams;

        chessBoard = (ChessBoardView) findViewById(R.id.chessBoard);
        // For 3D piece sets the height is the width plus one eighth rounded up: a 1080 px wide
        // screen gives 1080 by 1080 + 135 = 1215.
        if (TemaPiese.contains(" 3D")) {
            //height trebuie sa fie exact 1/8 mai mare decat width-ul
            double chessBoardLayoutParamsHeight = (screenWidth / 8);
            chessBoardLayoutParams = new RelativeLayout.LayoutParams(
                    Math.round(screenWidth),
                    Math.round(screenWidth) + (int) Math.ceil(chessBoardLayoutParamsHeight)
            );

            // On phones the extra eighth is taken back with a negative top margin (-135 px in the
            // 1080 px example) while the board is placed below rl_sus; tablets keep the taller
            // view without that margin or rule.
            if (!getResources().getBoolean(R.bool.isTablet)){
                //pe telefon, fac asta (cand e 3D)
                chessBoardLayoutParams.topMargin = ((int) Math.ceil(chessBoardLayoutParamsHeight) * -1);
                chessBoardLayoutParams.addRule(RelativeLayout.BELOW, R.id.rl_sus); //Pozitioneaza chessboard sub linia rl_sus
            }

        } else {
            //cand NU e 3D
            chessBoardLayoutParams = new RelativeLayout.LayoutParams(
                    Math.round(screenWidth),
                    Math.round(screenWidth)
            );
            chessBoardLayoutParams.addRule(RelativeLayout.BELOW, R.id.rl_sus); //Pozitioneaza chessboard sub linia rl_sus
        }
        chessBoard.setLayoutParams(chessBoardLayoutParams);

        // Every line is replayed from the standard start position, so the first fenHistory entry
        // is that FEN.
        board = new Board();
        String startFEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
        board.fromFEN(startFEN);

        chessBoard.setBoard(board);
        chessBoard.setMoveListener(this);
        chessBoard.setWhiteEnabled(true);
        chessBoard.setBlackEnabled(true);
        // For black the board is flipped and the same board set again.
        if (culoare.equals("black")) {
            chessBoard.setFlipped(true); // flip the chess board upside-down
            chessBoard.setBoard(chessBoard.board);
        }
        // The surface is drawn on top of the window with a transparent pixel format.
        chessBoard.setZOrderOnTop(true);
        chessBoard.getHolder().setFormat(PixelFormat.TRANSPARENT);
        fenHistory.add(startFEN);

        textEngine = (TextView) findViewById(R.id.textEngine);
        textMutariEngine = (TextView) findViewById(R.id.textMutariEngine);
        progressBar1 = (ProgressBar)findViewById(R.id.progressBar1);
        // Starts the asynchronous request for the line's moves; the Prev and Next buttons are
        // enabled only when the reply is handled.
        ConnectToNodeJS();

        textPGN = (TextView) findViewById(R.id.textPGN);
        textPGN.setText(pgn);
        // ss gets the spans that are shown and later highlighted, ss_orig the same spans as the
        // copy that each highlight starts from.
        ss = new SpannableString(pgn);
        ss_orig = new SpannableString(pgn);
        // One span per ply from 0 to NumarMutari inclusive. h is the PGN move number of ply i: i /
        // 2 + 1 for even i and i / 2.0 + 0.5 for odd i, so i = 4 and i = 5 both give 3.
        for (int i = 0; i <= Integer.valueOf(NumarMutari); i++) {
            int j = i % 2;
            Double h = null;
            if (Integer.valueOf(j).equals(0)) {
                h = i / 2 + 1.0;
            } else if (Integer.valueOf(j).equals(1)) {
                h = i / 2.0 + 0.5;
            }

            final int finalI = i;
            int g, k;
            // For White's ply the span runs from just after "h. " to the next space; with pgn "1.
            // e4 e5 2. Nf3" and i = 0, "1. " is at 0, g = 3 and k = 5, covering "e4". A missing
            // space means the ply ends the text.
            if (Integer.valueOf(j).equals(0)) {
                g = pgn.indexOf(h.intValue() + ". ") + (h.intValue() + ". ").length();
                k = pgn.indexOf(" ", g + 1);
                if (k < 0) {
                    //ma aflu la finalul textului
                    k = pgn.length();
                }
            } else {
                // For Black's ply the White move is found the same way and the span starts one
                // character after it: for i = 1 in the same text g becomes 6 and k becomes 8,
                // covering "e5".
                g = pgn.indexOf(h.intValue() + ". ") + (h.intValue() + ". ").length();
                k = pgn.indexOf(" ", g + 1);
                if (k < 0) {
                    //ma aflu la finalul textului
                    k = pgn.length();
                }
                g = k + 1;
                k = pgn.indexOf(" ", k + 2);
                if (k < 0) {
                    //ma aflu la finalul textului
                    k = pgn.length();
                }
            }
            // Copies made final so the span's click handler can use this ply's text range.
            final int g_final = g;
            final int k_final = k;

            // Clicking a ply sets the board to that ply's fenX snapshot, rebuilds the history
            // lists from pgnX, restarts engine analysis, moves the green highlight to this span
            // and updates the button labels.
            ClickableSpan clickableSpan = new ClickableSpan() {

                public void onClick(View view) {
                    // Until the server has sent the line there is no ply to show.
                    if (pgnX == null) return;
                    // A click on the PGN leaves free play without restoring the saved state,
                    // because the position is rebuilt from the line itself.
                    InteractiuneUser = "NU";
                    if (DarkTheme.equals("DA")) {
                        textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color));
                    } else {
                        textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.alb));
                    }
                    // All four lists are emptied so they can be rebuilt from pgnX to end exactly
                    // at the clicked ply.
                    moveHistory.clear();
                    moveHistoryVali.clear();
                    fenHistory.clear();
                    mutariHistory.clear();
                    String getFEN;
                    int k = -1;
                    try {
                        getFEN = "";
                        try {
                            // fenX[finalI] gives the position with the clicked ply shown; if it
                            // cannot be read getFEN stays empty and is still passed to fromFEN.
                            getFEN = fenX.getJSONObject(finalI).getString("fen");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        board = new Board();
                        board.fromFEN(getFEN);
                        chessBoard.setBoard(board);
                        chessBoard.setWhiteEnabled(true);
                        chessBoard.setBlackEnabled(true);
                        // The board already shows the clicked position, so the loop below only
                        // rebuilds the history lists and moves no pieces.
                        NrMutare = finalI;
                        Board newBoard = new Board();
                        // reface istoricul mutarilor pana la mutarea aleasa
                        for (int i = -1; i <= finalI-1; i++) {
                            String Color2 = "";
                            String From2 = "";
                            String To2 = "";
                            String flags2 = "";
                            String piece2 = "";
                            String promotion2 = "";
                            String capturePiece2 = "";
                            try {
                                // A missing key leaves the field empty; missing from or to then
                                // makes Campuri.get return null, unboxing throws, and the outer
                                // catch keeps only the plies added so far.
                                From2 = pgnX.getJSONObject(k + 1).getString("from");
                                To2 = pgnX.getJSONObject(k + 1).getString("to");
                                flags2 = pgnX.getJSONObject(k + 1).getString("flags");
                                piece2 = pgnX.getJSONObject(k + 1).getString("piece");
                                Color2 = pgnX.getJSONObject(k + 1).getString("color");
                                if (pgnX.getJSONObject(k + 1).has("captured")) {
                                    capturePiece2 = pgnX.getJSONObject(k + 1).getString("captured");
                                }
                                if (pgnX.getJSONObject(k + 1).has("promotion")) {
                                    promotion2 = pgnX.getJSONObject(k + 1).getString("promotion");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            int From2_ = Campuri.get(From2);
                            int To2_ = Campuri.get(To2);
                            String promotion2_ = "";
                            // Promotion letters become the Move info codes used across this class:
                            // n 1, b 2, r 3, q 4.
                            if (!promotion2.equals("")) {
                                if (promotion2.equals("n")) {
                                    promotion2_ = "1";
                                }
                                if (promotion2.equals("b")) {
                                    promotion2_ = "2";
                                }
                                if (promotion2.equals("r")) {
                                    promotion2_ = "3";
                                }
                                if (promotion2.equals("q")) {
                                    promotion2_ = "4";
                                }
                            }
                            // Flags "e" (en passant, which also records the destination index in
                            // ExPassant) and "c" mark a capture; the captured-piece checks further
                            // down replace val2 with a signed piece code when a captured key was
                            // present.
                            int val2 = 0;
                            int ExPassant = 0;
                            if (flags2.equals("e")) {
                                val2 = 1; //captura en-passant
                                ExPassant = To2_;
                            }
                            if (flags2.equals("c")) {
                                val2 = 1;
                            }
                            // Moving piece as a signed code: White 1 to 6 for p, n, b, r, q, k and
                            // Black the negatives; the captured piece takes the opposite sign, so
                            // White taking a pawn gives val2 = -1.
                            int val = 0;
                            if ((piece2.equals("p")) && (Color2.equals("w"))) {
                                val = 1;
                            }
                            if ((piece2.equals("n")) && (Color2.equals("w"))) {
                                val = 2;
                            }
                            if ((piece2.equals("b")) && (Color2.equals("w"))) {
                                val = 3;
                            }
                            if ((piece2.equals("r")) && (Color2.equals("w"))) {
                                val = 4;
                            }
                            if ((piece2.equals("q")) && (Color2.equals("w"))) {
                                val = 5;
                            }
                            if ((piece2.equals("k")) && (Color2.equals("w"))) {
                                val = 6;
                            }

                            if ((piece2.equals("p")) && (Color2.equals("b"))) {
                                val = -1;
                            }
                            if ((piece2.equals("n")) && (Color2.equals("b"))) {
                                val = -2;
                            }
                            if ((piece2.equals("b")) && (Color2.equals("b"))) {
                                val = -3;
                            }
                            if ((piece2.equals("r")) && (Color2.equals("b"))) {
                                val = -4;
                            }
                            if ((piece2.equals("q")) && (Color2.equals("b"))) {
                                val = -5;
                            }
                            if ((piece2.equals("k")) && (Color2.equals("b"))) {
                                val = -6;
                            }

                            if ((capturePiece2.equals("p")) && (Color2.equals("w"))) {
                                val2 = -1;
                            }
                            if ((capturePiece2.equals("n")) && (Color2.equals("w"))) {
                                val2 = -2;
                            }
                            if ((capturePiece2.equals("b")) && (Color2.equals("w"))) {
                                val2 = -3;
                            }
                            if ((capturePiece2.equals("r")) && (Color2.equals("w"))) {
                                val2 = -4;
                            }
                            if ((capturePiece2.equals("q")) && (Color2.equals("w"))) {
                                val2 = -5;
                            }
                            if ((capturePiece2.equals("k")) && (Color2.equals("w"))) {
                                val2 = -6;
                            }

                            if ((capturePiece2.equals("p")) && (Color2.equals("b"))) {
                                val2 = 1;
                            }
                            if ((capturePiece2.equals("n")) && (Color2.equals("b"))) {
                                val2 = 2;
                            }
                            if ((capturePiece2.equals("b")) && (Color2.equals("b"))) {
                                val2 = 3;
                            }
                            if ((capturePiece2.equals("r")) && (Color2.equals("b"))) {
                                val2 = 4;
                            }
                            if ((capturePiece2.equals("q")) && (Color2.equals("b"))) {
                                val2 = 5;
                            }
                            if ((capturePiece2.equals("k")) && (Color2.equals("b"))) {
                                val2 = 6;
                            }
                            // Each rebuilt move is given all four castling flags set to true.
                            Move move4 = new Move(From2_, To2_, val, val2, ExPassant, new boolean[]{true, true, true, true}, promotion2_);
                            moveHistory.add(move4);
                            moveHistoryVali.add(move4);
                            // Takes the last FEN field, parses it and writes it back one lower:
                            // "... w KQkq - 0 3" becomes "... w KQkq - 0 2". The board read here
                            // is the clicked position.
                            String clock = board.toFEN().substring(board.toFEN().lastIndexOf(" ") + 1);
                            String toFEN_S = board.toFEN().substring(0, board.toFEN().lastIndexOf(" ")) + " " + String.valueOf(Integer.valueOf(clock) - 1);
                            fenHistory.add(toFEN_S);
                            // Stored as from + to + promotion letter, matching the UCI move text
                            // the engine expects, e.g. "e7e8q".
                            mutariHistory.add(From2.concat(To2).concat(promotion2));
                            // sirMutari is rebuilt from the whole list on each pass and ends with
                            // a trailing space.
                            sirMutari = "";
                            for (int m = 0; m< mutariHistory.size(); m++) {
                                sirMutari = sirMutari + mutariHistory.get(m) + " ";
                            }
                            k++;

                        }


                    } catch (Exception e) {
                        //toate erorile din try !
                        Log.e("ERR AICI",": " + e.toString());
                    }
                    // The side to move is taken from the FEN that was loaded rather than counted
                    // from the replayed plies.
                    Turn = board.toMove;


                    // The engine is sent the new position only if at least 1000 ms have passed
                    // since mLastClickTime; the timestamp is refreshed either way, so quick
                    // repeated clicks do not restart the search.
                    if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                        if (engineActive.equals("DA")) {
                            if (mutariHistory.size() > 0) {
                                // "stop" ends the running search before the new position and "go
                                // infinite" are written in the same block, one command per line.
                                stockfish.sendCommand("stop\nsetoption name Contempt value 0\nposition startpos moves " + sirMutari + "\ngo infinite");
                            } else {
                                stockfish.sendCommand("stop\nsetoption name Contempt value 0\nposition startpos\ngo infinite");
                            }
                        }
                    }

                    mLastClickTime = SystemClock.elapsedRealtime();


                    Log.e("sirMutari span click",": " + sirMutari);
                    // ss is pointed back at ss_orig and the previous spans are removed, so only
                    // one green background shows at a time.
                    ss = ss_orig; //reset text
                    ss.removeSpan(clickableSpanOld);
                    ss.removeSpan(greenBackOld);

                    // The green background covers the clicked ply's text from g_final to k_final.
                    BackgroundColorSpan cs = new BackgroundColorSpan(getApplicationContext().getResources().getColor(R.color.verde));
                    ss.setSpan(cs,g_final,k_final, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    greenBackOld = cs;
                    textPGN.setText(ss);
                    if (DarkTheme.equals("DA")) {
                        textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color));
                    } else {
                        textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.alb));
                    }

                    // arata ultima mutare facuta
                    try {
                        // After the loop k equals finalI when every ply was rebuilt, so this picks
                        // the clicked ply's coordinate move from pgnFromTo.
                        String move = pgnFromTo.split(" ")[k];
                        String From2 = move.substring(0,2); //from
                        String To2 = move.substring(2,4); //to

                        // Squares gives rank then file, so e2e4 yields x1 = 1, y1 = 4, x2 = 3, y2
                        // = 4 and the call receives (4, 1, 4, 3).
                        int x1 = Integer.valueOf(Squares.get(From2).substring(0,1));
                        int y1 = Integer.valueOf(Squares.get(From2).substring(1));
                        int x2 = Integer.valueOf(Squares.get(To2).substring(0,1));
                        int y2 = Integer.valueOf(Squares.get(To2).substring(1));

                        chessBoard.selectSquareAlbastru(y1,x1,y2,x2,System.currentTimeMillis());
                        // Sends the board a synthetic ACTION_UP touch event, as Next does after
                        // each move.
                        ValiMagicFix(chessBoard);
                    } catch (Exception e) {
                        Log.e("ERR AICI 2",": " + e.toString());
                    }

                    // The labels are chosen from NrMutare, the ply count and Pozitie; onClick
                    // compares these exact strings to decide between stepping a move and switching
                    // lines, so the texts must stay in sync with it.
                    if (Integer.valueOf(NrMutare).equals(-1)) {
                        btnPrev.setText("Prev line");
                        btnNext.setText("Next move");
                    } else {
                        btnPrev.setText("Prev move");
                        btnNext.setText("Next move");
                    }
                    if ((Integer.valueOf(NrMutare).equals(-1)) && (Integer.parseInt(Pozitie) - 1 < 0)) {
                        btnPrev.setText("Start");
                        btnNext.setText("Next move");
                    }

                    if (Integer.valueOf(NrMutare).equals(pgnX.length() - 1)) {
                        btnNext.setText("Next line");
                        btnPrev.setText("Prev move");
                    } else {
                        btnNext.setText("Next move");
                        btnPrev.setText("Prev move");
                    }
                    // "End" replaces "Next line" when the last ply is shown and no line follows
                    // Pozitie in NrLinii.
                    if ((Integer.valueOf(NrMutare).equals(pgnX.length() - 1)) && (Integer.parseInt(Pozitie) + 1 >= NrLinii.size())) {
                        btnNext.setText("End");
                        btnPrev.setText("Prev move");
                    }

                }

                // Spans are drawn without underline, in the theme's text colour and background, so
                // the PGN does not look like links.
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    if (DarkTheme.equals("DA")) {
                        ds.setColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color_cccccc));
                        ds.setUnderlineText(false);
                        ds.bgColor = getApplicationContext().getResources().getColor(R.color.dark_theme_color);
                    } else {
                        ds.setColor(getApplicationContext().getResources().getColor(R.color.negru));
                        ds.setUnderlineText(false);
                        ds.bgColor = getApplicationContext().getResources().getColor(R.color.alb);
                    }

                }
            };
            // A span is added only when the range is non-empty, so a move number that cannot be
            // found leaves its ply unclickable.
            if (k > g) {
                ss.setSpan(clickableSpan, g, k, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss_orig.setSpan(clickableSpan, g, k, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        }
        textPGN.setText(ss);
        // LinkMovementMethod is what delivers taps to the ClickableSpan onClick handlers.
        textPGN.setMovementMethod(LinkMovementMethod.getInstance());

        // Copies the PGN text as plain text with any "PGN: " prefix removed.
        Button btnPGN = (Button) findViewById(R.id.btnPGN);
        btnPGN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("", textPGN.getText().toString().replace("PGN: ", ""));
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getApplicationContext(), "PGN copied to clipboard!", Toast.LENGTH_SHORT).show();
            }
        });

        // One button toggles the engine; its current label ("Stop engine" or "Start engine")
        // decides which action runs.
        Button btnStart = (Button) findViewById(R.id.btnStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((Button) v).getText().equals("Stop engine")){
                    //Stop engine
                    stockfish.stopEngine();
                    engineActive = "NU";
                    mutareLive = "";

                    ((Button) v).setText("Start engine");

                    // Called with 99 for every coordinate, the same call Next makes when the
                    // engine is active, after the engine has been stopped.
                    chessBoard.selectSquareEngine(99,99,99,99,System.currentTimeMillis());
                    // Delayed by 100 ms, these clears run after any engine lines the output thread
                    // had already posted without delay, so those lines cannot write the texts
                    // back.
                    textEngine.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            textEngine.setText("");
                        }
                    }, 100);
                    textMutariEngine.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            textMutariEngine.setText("");
                        }
                    }, 100);

                }  else if (((Button) v).getText().equals("Start engine")){
                    //Start engine
                    Log.e("sirMutari START",": " + sirMutari + ", startFirst:" + startFirst + ", Comanda: position startpos" + (sirMutari.equals("") ? "" : " moves " + sirMutari) + "\ngo infinite");

                    // A new StockfishEngine process is started on each press; its first command
                    // turns off NNUE, sets Contempt 0, loads the shown position and searches with
                    // no limit.
                    engineActive = "NU";
                    enginePornit = "DA";
                    mutareLive = "";
                    startFirst = 1;
                    if (Integer.valueOf(startFirst).equals(1)) {
                        stockfish = new StockfishEngine(getApplicationContext());
                        engineActive = "DA";
                        mutareLive = "";
                        // With sirMutari "e2e4 e7e5 " this sends "position startpos moves e2e4
                        // e7e5 " and then "go infinite"; an empty sirMutari sends plain "position
                        // startpos".
                        stockfish.sendCommand("setoption name Use NNUE value false\nsetoption name Contempt value 0\nposition startpos" + (sirMutari.equals("") ? "" : " moves " + sirMutari) + "\ngo infinite");
                    }
                    ((Button) v).setText("Stop engine");

                    Toast toast = Toast.makeText(getBaseContext(), "Stockfish 16", Toast.LENGTH_SHORT);
                    toast.show();


                }
            }
        });

        // Both buttons start disabled and are enabled by hmain once pgnX and fenX have arrived.
        btnPrev = (Button) findViewById(R.id.prevMove);
        btnPrev.setOnClickListener(this);
        btnNext = (Button) findViewById(R.id.nextMove);
        btnNext.setOnClickListener(this);

        // With Pozitie 0 there is no earlier line, so the Prev button is labelled "Start".
        btnPrev.setText("Prev line");
        if (Integer.parseInt(Pozitie) - 1 < 0) {
            btnPrev.setText("Start");
        }
        btnPrev.setEnabled(false);
        btnNext.setEnabled(false);

        // Squares are indexed rank * 16 + file; the rows run 0 to 7, 16 to 23, and so on up to 112
        // to 119.
        Campuri.put("a1",0);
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

        // Same pairs as Campuri with key and value swapped.
        CampuriInvers.put(0,"a1");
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

        // Two-digit strings of rank digit then file digit; rank 1 is 0 and file a is 0.
        Squares.put("a1","00");
        Squares.put("b1","01");
        Squares.put("c1","02");
        Squares.put("d1","03");
        Squares.put("e1","04");
        Squares.put("f1","05");
        Squares.put("g1","06");
        Squares.put("h1","07");

        Squares.put("a2","10");
        Squares.put("b2","11");
        Squares.put("c2","12");
        Squares.put("d2","13");
        Squares.put("e2","14");
        Squares.put("f2","15");
        Squares.put("g2","16");
        Squares.put("h2","17");

        Squares.put("a3","20");
        Squares.put("b3","21");
        Squares.put("c3","22");
        Squares.put("d3","23");
        Squares.put("e3","24");
        Squares.put("f3","25");
        Squares.put("g3","26");
        Squares.put("h3","27");

        Squares.put("a4","30");
        Squares.put("b4","31");
        Squares.put("c4","32");
        Squares.put("d4","33");
        Squares.put("e4","34");
        Squares.put("f4","35");
        Squares.put("g4","36");
        Squares.put("h4","37");

        Squares.put("a5","40");
        Squares.put("b5","41");
        Squares.put("c5","42");
        Squares.put("d5","43");
        Squares.put("e5","44");
        Squares.put("f5","45");
        Squares.put("g5","46");
        Squares.put("h5","47");

        Squares.put("a6","50");
        Squares.put("b6","51");
        Squares.put("c6","52");
        Squares.put("d6","53");
        Squares.put("e6","54");
        Squares.put("f6","55");
        Squares.put("g6","56");
        Squares.put("h6","57");

        Squares.put("a7","60");
        Squares.put("b7","61");
        Squares.put("c7","62");
        Squares.put("d7","63");
        Squares.put("e7","64");
        Squares.put("f7","65");
        Squares.put("g7","66");
        Squares.put("h7","67");

        Squares.put("a8","70");
        Squares.put("b8","71");
        Squares.put("c8","72");
        Squares.put("d8","73");
        Squares.put("e8","74");
        Squares.put("f8","75");
        Squares.put("g8","76");
        Squares.put("h8","77");

    }

    /**
     * Opens the Socket.IO connection, sends the PGN once connected, and turns the reply into
     * pgnFromTo before enabling navigation; it also creates hmain, which the listeners use to
     * reach the UI.
     */
    public void ConnectToNodeJS() {
        try {
            // The server address comes from the server_url string resource; a URISyntaxException
            // is only printed and leaves socket null.
            socket = IO.socket(getString(R.string.server_url));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        socket.on("connect", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                PrimaConectare = "NU";

                // Once connected the raw PGN is sent; the server is expected to answer with a
                // ReceivePgnFromTo event carrying two arrays.
                socket.emit("SendPgnFromTo", pgn);

            }
        }).on("ReceivePgnFromTo", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                // The arrays are stored on the socket's thread; the message sent to hmain makes
                // the main thread read them afterwards.
                pgnX = (JSONArray) args[0];
                fenX = (JSONArray) args[1];
                // A new Message has what 0, so handleMessage does not skip it.
                Message msg = new Message();
                msg.obj = "ReceivePgnFromTo:";
                hmain.sendMessage(msg);
            }
        }).on("LoginError", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                Message msg = new Message();
                msg.obj = args[0].toString();
                hmain.sendMessage(msg);
            }
        }).on("disconnect", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                Log.e("disconnect","disconnect");
            }
        });
        socket.connect();


        // The no-argument Handler binds to the looper of the calling thread, here the one running
        // onCreate.
        hmain = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Messages with what 1 or 2 are skipped; other messages are either the
                // ReceivePgnFromTo marker or error text to show as a toast.
                if ((msg.what != 1) && (msg.what != 2)) {
                    if (msg.obj.toString().startsWith("ReceivePgnFromTo:")) {

                        // Builds pgnFromTo as one coordinate move per ply, e.g. "e2e4 e7e5 g1f3",
                        // so the last-move highlight can look a ply up by its index.
                        for (int i = 0; i < pgnX.length(); i++) {
                            JSONObject jObj = null;
                            try {
                                jObj = pgnX.getJSONObject(i);

                                String From = jObj.get("from").toString();
                                String To = jObj.get("to").toString();
                                String flags = jObj.get("flags").toString();
                                String promotion = "";
                                if (jObj.has("promotion")) {
                                    promotion = jObj.get("promotion").toString();
                                }
                                pgnFromTo += From + To + promotion + " ";
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Drops the trailing space left by the loop.
                        pgnFromTo = pgnFromTo.trim();

                        // Navigation is enabled only here, after pgnX and fenX exist, and the
                        // progress bar is hidden.
                        btnPrev.setEnabled(true);
                        btnNext.setEnabled(true);
                        progressBar1.setVisibility(View.GONE);
                    } else {
                        String txt;
                        txt = (String) msg.obj;
                        Toast.makeText(getBaseContext(), txt, Toast.LENGTH_SHORT).show();
                    }
                }


            }
        };


    }

    /**
     * Closes the socket, stops both polling runnables, unbinds the engine service, stops the engine
     * and releases the sound pool.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        socket.disconnect();
        handlerEngineIsready.removeCallbacks(mUpdateEngineIsready);
        handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
        releaseEngineService(true);
        // stockfish is null if Start engine was never pressed.
        if (stockfish != null) stockfish.stopEngine();
        soundPool.release();
    }


    /**
     * Stops the polling runnables, the service process and the sound; finish() then leads to
     * onDestroy, which disconnects the socket and stops the StockfishEngine.
     */
    @Override
    public void onBackPressed() {
        handlerEngineIsready.removeCallbacks(mUpdateEngineIsready);
        handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
        releaseEngineService(true);
        soundPool.stop(soundID);
        soundPool.release();
        finish();
    }

    /**
     * Name passed to engineService.startNewProcess when a process is started.
     */
    private static final String GUI_PROCESS_NAME = "START_STOCKFISH";

    /**
     * Action of the Intent used to start and bind the engine service inside this package.
     */
    private static final String ENGINE_STOCKFISH = "cde.com.chess4ever.IChessEngineService";
    private static final int PREFERENCES_REQUEST_CODE = 1;
    static final int HOMEPAGE_REQUEST_CODE = 10;
    static final int SOURCECODE_REQUEST_CODE = 20;
    /**
     * The "engine" preference file, holding strength, aggressiveness, logOn and clearData.
     */
    public  SharedPreferences enginePrefs;

    Intent engineIntent;
    /**
     * Set in onServiceConnected and cleared on disconnect or on a RemoteException; the read, write
     * and info helpers do nothing while it is null.
     */
    IChessEngineService engineService;
    EngineServiceConnection engineServiceConnection;
    /**
     * True after startNewProcess succeeds; writes and reads go to the service process only while
     * it is set.
     */
    boolean processAlive;
    /**
     * Poll counters that stop the two polling runnables after 15000 runs; with the 30 ms delays
     * that is at least 450 s of waiting.
     */
    int handlerEngineIsreadyCnt = 0;
    int handlerEngineUciOptionsCnt = 0;
    boolean isAboutApp = true;
    boolean stopService = true;
    String currentProcess = "";
    /**
     * Set when the service process answers readyok; cleared when the process is quit or the
     * StockfishEngine is stopped.
     */
    boolean isReady = false;
    String pgn = "";
    String IdLinie = "";
    String culoare = "white";
    String NumarMutari = "";
    String userLogat = "";
    int startFirst = 0;
    /**
     * Shared timestamp of the last navigation action: onClick ignores presses within 130 ms of it,
     * and span clicks resend the engine position only after 1000 ms.
     */
    private long mLastClickTime = 0;
    Handler handlerVali = null;
    String evalFlag = "GO";
    String enginePornit = "NU"; //devine "DA" cand porneste engine-ul
    /**
     * PGN text line to scroll to, read later by the runnable posted to scrollView1.
     */
    int lineNumber = 1;
    /**
     * Coordinate moves of the whole line, one per ply and separated by spaces; filled once in
     * hmain.
     */
    String pgnFromTo = "";
    /**
     * Last principal variation text taken from an engine line by the parsers.
     */
    String linieMutari = "";
    /**
     * Linii holds each line's PGN, NrMaxMutare its move count and NrLinii its id; all three are
     * indexed by Pozitie and passed on unchanged when another line is opened.
     */
    ArrayList<String> Linii = new ArrayList<String>();
    ArrayList<String> NrMaxMutare = new ArrayList<String>();
    ArrayList<String> NrLinii = new ArrayList<String>();
    /**
     * Index of this line in the three lists, kept as a string and parsed on each use.
     */
    String Pozitie = "0";
    String AreTitluri = "NU";
    /**
     * Promovare is set after a promotion is applied so SendMutare flips board.toMove once;
     * UrmeazaPromovare is 1 while the promotion dialog is waiting.
     */
    int Promovare = 0;
    int UrmeazaPromovare = 0;
    /**
     * InteractiuneUser is "DA" during free play; the next three fields hold sirMutari, Turn and
     * NrMutare as they were before the first user move, so Prev and Next can return to the line.
     */
    String InteractiuneUser = "NU";
    String sirMutariInteractiuneUser = "";
    int TurnInteractiuneUser = 1;
    int NrMutareInteractiuneUser = -1;
    /**
     * First move of the engine's line in SAN, shown in red after depth and eval.
     */
    String MutareCurentaDisplay = "";
    String PrimaConectare = "DA";
    String DarkTheme = "";
    String TemaPiese = "";
    String IdDeschidere = "0";

    /**
     * Created with the activity and bound to the main looper, so the polled reads run on the UI
     * thread.
     */
    public Handler handlerEngineIsready = new Handler();

    /**
     * Polls the service process for lines after startEngine sends isready: each run reads one
     * line, updates the engine display from info lines, and posts itself again after 30 ms until
     * readyok arrives or a stop condition is met.
     */
    public Runnable mUpdateEngineIsready = new Runnable() {
        public void run() {
            // readLineFromProcess returns "" when no service or process is available; the timeout
            // is passed to the service as given.
            String s = readLineFromProcess(1000);
            Log.e("sssssss mUpdateEngineIsready 1",": " + s);
            int idx;
            // Empty lines, the "info depth 0 score mate 0" line, readyok, lines containing
            // "Stockfish" and positions where board.isEndgame() is true are not shown.
            if ((s != null) && (!s.equals("")) && (!s.equals("info depth 0 score mate 0")) && (!board.isEndgame()) && (!s.equals("readyok")) && (!s.contains("Stockfish"))) {
                Log.e("AM INTRAT", "AM INTRAT !!!!!!!!!!!!!");
                String depth = "";
                // Assumes the line starts with "info depth "; for "info depth 12 seldepth 18 ..."
                // the substring from 10 to the space at 13 is " 12", trimmed when displayed.
                if (s.indexOf("seldepth") >= 0) {
                    depth = s.substring(10,s.indexOf(" ",11));
                }

                if (s.indexOf(" pv ") >= 0) {
                    idx = s.indexOf(" pv ");
                    String linieMutari = s.substring(idx+4); //linia de mutari.
                    linieMutari = linieMutari.substring(0,4); //doar prima mutare din linie
                    String MutareFinal = linieMutari.substring(0,2);
                    String MutareFinal_ = linieMutari.substring(2);
                    // The first move of the variation, e.g. "e2e4", becomes Squares values "14"
                    // and "34" and the selection call (4, 1, 4, 3); a square name missing from
                    // Squares throws here.
                    String XMutareFinal = Squares.get(MutareFinal).substring(0,1);
                    String YMutareFinal = Squares.get(MutareFinal).substring(1);
                    String XMutareFinal_ = Squares.get(MutareFinal_).substring(0,1);
                    String YMutareFinal_ = Squares.get(MutareFinal_).substring(1);
                    int x1mutareFinal = Integer.valueOf(XMutareFinal);
                    int y1mutareFinal = Integer.valueOf(YMutareFinal);
                    int x2mutareFinal = Integer.valueOf(XMutareFinal_);
                    int y2mutareFinal = Integer.valueOf(YMutareFinal_);
                    // The board selection is redrawn only when the first move changes and the
                    // engine is on.
                    if (!mutareLive.equals(linieMutari) && engineActive.equals("DA")) {
                        chessBoard.selectSquareEngine(y1mutareFinal,x1mutareFinal,y2mutareFinal,x2mutareFinal,System.currentTimeMillis());
                        mutareLive = linieMutari;
                    }
                }

                String eval = "";
                // Removing " cp " joins the number to "score": "score cp -20 nodes" becomes
                // "score-20 nodes" and value becomes "-20". For "score mate 3 ..." value becomes "
                // mate", which picks the mate branch.
                if (s.indexOf("score") >= 0) {
                    String s_ = s.replace(" cp ","");

                    // Ply count of the shown position; "e2e4 " splits into one word, so MoveNumber
                    // 1 (odd) means Black is to move.
                    int MoveNumber = sirMutari.split(" ").length;
                    if (sirMutari.equals("")) {
                        MoveNumber = 0;
                    }

                    String value = "0";
                    try {
                        // If no space follows the score the substring throws and value stays "0".
                        value = s_.substring(s_.indexOf("score")+5,s_.indexOf(" ",s_.indexOf("score")+6)); // negative number or positive number
                    } catch (Exception ex) {

                    }

                    // Mate already on the board: "-#" when White is to move, "#" when Black is.
                    if (s_.indexOf("score mate 0") >= 0) {// score mate 0, adica mat !
                        eval = "-#";
                        if (MoveNumber % 2 != 0) {
                            eval = "#";
                        }
                    } else if (value.indexOf("mate") >= 0) {
                        // negOrPos starts at "mate", so "score mate -3 nodes" gives "mate -3" and
                        // the minus marks a mate against the side to move.
                        String negOrPos = s_.substring(s_.indexOf("score")+6,s_.indexOf(" ",s_.indexOf("score")+11));  //cp or mate
                        // mateNumber takes the text after "mate " up to the next space and drops
                        // the sign: "-3 nodes ..." becomes "3".
                        String mateNumber = s.replace(" cp ","");
                        mateNumber = mateNumber.substring(s.indexOf("mate ")+5);
                        if (!mateNumber.equals("0")) {
                            mateNumber = mateNumber.substring(0, mateNumber.indexOf(" "));
                            mateNumber = mateNumber.replace("-", "");
                        }

                        // The sign is first set from the engine's side to move, then swapped when
                        // Black is to move so the text is from White's side: "score mate -3" with
                        // Black to move shows "#3".
                        if (negOrPos.indexOf("-") >= 0) { // valoare negativa
                            eval = "-#" + mateNumber;
                        } else {
                            eval = "#" + mateNumber;
                        }
                        if (MoveNumber % 2 != 0) {
                            // la mutarea negrului, inverseaza valoarea
                            if (eval.indexOf("-") >= 0) {
                                eval = "#" + mateNumber;
                            } else {
                                eval = "-#" + mateNumber;
                            }
                        }
                    } else {
                        // Centipawns become pawns: "35" gives "0.35", and with Black to move
                        // "-0.35", so the value is from White's side.
                        eval = String.valueOf(Double.valueOf(value) / 100);
                        if (MoveNumber % 2 != 0) {
                            eval = String.valueOf(Double.valueOf(eval) * -1);
                        }
                    }
                }
                // Values missing from this line keep their previous display.
                if (!depth.equals("")) {
                    depthDisplay = depth.trim();
                }
                if (!eval.equals("")) {
                    evalDisplay = eval.trim();
                }

                if (engineActive.equals("DA")) {
                    textEngine.setText(Html.fromHtml("Depth: " + depthDisplay + " eval: " + evalDisplay + " - <font color=#FF0000>" + MutareCurentaDisplay + "</font>"));
                }

                // Replays the whole variation on a copy of the shown position to turn coordinate
                // moves into Move.toString() notation; a move the board cannot build throws and
                // the catch below leaves the old text.
                try {
                    if (s.indexOf(" pv ") >= 0) {
                        idx = s.indexOf(" pv ");
                        linieMutari = s.substring(idx+4).trim();

                        Board newBoard = new Board();
                        newBoard.fromFEN(chessBoard.board.toFEN());

                        String linieMutariTipla = "";
                        for (int i = 0; i< linieMutari.trim().split(" ").length; i++) {
                            String mutare = linieMutari.trim().split(" ")[i];
                            Integer sFrom = Campuri.get(mutare.substring(0,2));
                            Integer sTo = Campuri.get(mutare.substring(2,4));
                            String piesaProm = "";
                            // A five-character move carries a promotion letter, mapped below to
                            // the same info codes as elsewhere (n 1, b 2, r 3, q 4).
                            if (Integer.valueOf(mutare.length()).equals(5)) {
                                // mutare cu promovare (ex. e7e8q)
                                piesaProm = mutare.substring(4,5);
                            }
                            String Promo_ = "";
                            if (!piesaProm.equals("")) {
                                Promo_ = (piesaProm.equals("n") ? "1" : "");
                                Promo_ = (piesaProm.equals("b") ? "2" : Promo_);
                                Promo_ = (piesaProm.equals("r") ? "3" : Promo_);
                                Promo_ = (piesaProm.equals("q") ? "4" : Promo_);
                            }
                            // The move is built on newBoard, which has every earlier move of the
                            // variation applied, so its notation matches that position.
                            Move mutareEngine = new Move(newBoard,sFrom,sTo);
                            if (!Promo_.equals("")) {
                                mutareEngine.info = Promo_; // pt q, r, b, n la promo, altfel info = null
                            }

                            newBoard.doMove(mutareEngine);
                            linieMutariTipla += mutareEngine.toString() + " ";
                        }
                        // The whole converted line goes to textMutariEngine and its first move
                        // becomes MutareCurentaDisplay in the engine summary.
                        textMutariEngine.setText(linieMutariTipla.trim());
                        try {
                            if (linieMutariTipla.trim().split(" ").length > 0) {
                                MutareCurentaDisplay = linieMutariTipla.trim().split(" ")[0];
                                textEngine.setText(Html.fromHtml("Depth: " + depthDisplay + " eval: " + evalDisplay + " - <font color=#FF0000>" + MutareCurentaDisplay + "</font>"));

                            }
                        } catch (Exception ex) {
                            Log.e("linieMutariTipla.trim().split(' ')[0]", "linieMutariTipla.trim().split(' ')[0]");
                        }

                    }

                } catch (Exception ex) {
                    Log.e("ERR linieMutari", ": ceva nu a mers da e ok !!!!!!!!!!!!!!!!!!!!!");
                }

            }

            // A null read becomes "" so the string tests below can run.
            if (s == null) {
                s = "";
            }

            // readyok ends this polling; any other line posts the runnable again after 30 ms while
            // fewer than 15000 runs have passed and the line contains neither "bestxmove" nor
            // "depth 36".
            if (s.equals("readyok") | s.endsWith("readyok")) {
                isReady = true;
                handlerEngineIsready.removeCallbacks(mUpdateEngineIsready);
                Log.e("board.toFEN() readyok",": " + board.toFEN());

            } else {
                // delay here
                ++handlerEngineIsreadyCnt;
                if ((handlerEngineIsreadyCnt<15000) && (s.indexOf("bestxmove") < 0) && (s.indexOf("depth 36") < 0)) {
                    handlerEngineIsready.postDelayed(mUpdateEngineIsready, 30);
                } else {
                    //stop
                    releaseEngineService(false);
                    // When the limit or a stop text is reached the service process is quit but the
                    // service binding is kept.
                    handlerEngineIsready.removeCallbacks(mUpdateEngineIsready);
                }
            }
        }
    };


    // UCIOK
    public  Handler handlerEngineUciOptions = new Handler();
    /**
     * Same line parser as mUpdateEngineIsready, started by TrimiteComanda; it stops at uciok,
     * where it sends the current position to the StockfishEngine, and otherwise keeps other lines
     * in infoText.
     */
    public Runnable mUpdateEngineUciOptions = new Runnable() {
        public void run() {

            // readLineFromProcess returns "" when there is no process, so the trim below has a
            // string to work on.
            String s = readLineFromProcess(1000);
            Log.e("s",": " + s);
            s = s.trim();
            int idx;
            if ((s.contains("info"))) {
                Log.e("AM INTRAAAAAAAAAAAAT", "AM INTRAAAAAAAAAAAAT");
                String depth = "";
                if (s.indexOf("seldepth") >= 0) {
                    depth = s.substring(10,s.indexOf(" ",11));
                }

                if (s.indexOf(" pv ") >= 0) {
                    idx = s.indexOf(" pv ");
                    String linieMutari = s.substring(idx+4); //linia de mutari.
                    linieMutari = linieMutari.substring(0,4); //doar prima mutare din linie
                    String MutareFinal = linieMutari.substring(0,2);
                    String MutareFinal_ = linieMutari.substring(2);
                    String XMutareFinal = Squares.get(MutareFinal).substring(0,1);
                    String YMutareFinal = Squares.get(MutareFinal).substring(1);
                    String XMutareFinal_ = Squares.get(MutareFinal_).substring(0,1);
                    String YMutareFinal_ = Squares.get(MutareFinal_).substring(1);
                    int x1mutareFinal = Integer.valueOf(XMutareFinal);
                    int y1mutareFinal = Integer.valueOf(YMutareFinal);
                    int x2mutareFinal = Integer.valueOf(XMutareFinal_);
                    int y2mutareFinal = Integer.valueOf(YMutareFinal_);
                    if (!mutareLive.equals(linieMutari) && engineActive.equals("DA")) {
                        chessBoard.selectSquareEngine(y1mutareFinal,x1mutareFinal,y2mutareFinal,x2mutareFinal,System.currentTimeMillis());
                        mutareLive = linieMutari;
                    }
                }

                String eval = "";
                if (s.indexOf("score") >= 0) {
                    String s_ = s.replace(" cp ","");

                    int MoveNumber = sirMutari.split(" ").length;
                    if (sirMutari.equals("")) {
                        MoveNumber = 0;
                    }

                    String value = "0";
                    try {
                        value = s_.substring(s_.indexOf("score")+5,s_.indexOf(" ",s_.indexOf("score")+6)); // negative number or positive number
                    } catch (Exception ex) {

                    }

                    if (s_.indexOf("score mate 0") >= 0) {// score mate 0, adica mat !
                        eval = "-#";
                        if (MoveNumber % 2 != 0) {
                            eval = "#";
                        }
                    } else if (value.indexOf("mate") >= 0) {
                        String negOrPos = s_.substring(s_.indexOf("score")+6,s_.indexOf(" ",s_.indexOf("score")+11));  //cp or mate
                        String mateNumber = s.replace(" cp ","");
                        mateNumber = mateNumber.substring(s.indexOf("mate ")+5);
                        if (!mateNumber.equals("0")) {
                            mateNumber = mateNumber.substring(0, mateNumber.indexOf(" "));
                            mateNumber = mateNumber.replace("-", "");
                        }

                        if (negOrPos.indexOf("-") >= 0) { // valoare negativa
                            eval = "-#" + mateNumber;
                        } else {
                            eval = "#" + mateNumber;
                        }
                        if (MoveNumber % 2 != 0) {
                            // la mutarea negrului, inverseaza valoarea
                            if (eval.indexOf("-") >= 0) {
                                eval = "#" + mateNumber;
                            } else {
                                eval = "-#" + mateNumber;
                            }
                        }
                    } else {
                        eval = String.valueOf(Double.valueOf(value) / 100);
                        if (MoveNumber % 2 != 0) {
                            eval = String.valueOf(Double.valueOf(eval) * -1);
                        }
                    }
                }
                if (!depth.equals("")) {
                    depthDisplay = depth.trim();
                }
                if (!eval.equals("")) {
                    evalDisplay = eval.trim();
                }

                if (engineActive.equals("DA")) {
                    textEngine.setText(Html.fromHtml("Depth: " + depthDisplay + " eval: " + evalDisplay + " - <font color=#FF0000>" + MutareCurentaDisplay + "</font>"));
                }

                try {
                    if (s.indexOf(" pv ") >= 0) {

                        idx = s.indexOf(" pv ");
                        linieMutari = s.substring(idx+4).trim();

                        Board newBoard = new Board();
                        newBoard.fromFEN(chessBoard.board.toFEN());

                        String linieMutariTipla = "";
                        for (int i = 0; i< linieMutari.trim().split(" ").length; i++) {
                            String mutare = linieMutari.trim().split(" ")[i];
                            Integer sFrom = Campuri.get(mutare.substring(0,2));
                            Integer sTo = Campuri.get(mutare.substring(2,4));
                            String piesaProm = "";
                            if (Integer.valueOf(mutare.length()).equals(5)) {
                                // mutare cu promovare (ex. e7e8q)
                                piesaProm = mutare.substring(4,5);
                            }
                            String Promo_ = "";
                            if (!piesaProm.equals("")) {
                                Promo_ = (piesaProm.equals("n") ? "1" : "");
                                Promo_ = (piesaProm.equals("b") ? "2" : Promo_);
                                Promo_ = (piesaProm.equals("r") ? "3" : Promo_);
                                Promo_ = (piesaProm.equals("q") ? "4" : Promo_);
                            }
                            Move mutareEngine = new Move(newBoard,sFrom,sTo);
                            if (!Promo_.equals("")) {
                                mutareEngine.info = Promo_; // pt q, r, b, n la promo, altfel info = null
                            }

                            newBoard.doMove(mutareEngine);
                            linieMutariTipla += mutareEngine.toString() + " ";
                        }
                        textMutariEngine.setText(linieMutariTipla.trim());
                        try {
                            if (linieMutariTipla.trim().split(" ").length > 0) {
                                MutareCurentaDisplay = linieMutariTipla.trim().split(" ")[0];
                                textEngine.setText(Html.fromHtml("Depth: " + depthDisplay + " eval: " + evalDisplay + " - <font color=#FF0000>" + MutareCurentaDisplay + "</font>"));

                            }
                        } catch (Exception ex) {
                            Log.e("linieMutariTipla.trim().split(' ')[0]", "linieMutariTipla.trim().split(' ')[0]");
                        }
                    }

                } catch (Exception ex) {
                    Log.e("ERR linieMutari", ": ceva nu a mers da e ok !!!!!!!!!!!!!!!!!!!!!");
                }

            }


            // On uciok polling stops and the shown position is sent to the StockfishEngine with an
            // unlimited search.
            if ((s == null ? "" : s).equals("uciok") | s.endsWith("uciok")) {
                handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
                Log.e("sirMutari UCIOK",": " + sirMutari);

                // la uciok trimitem pozitia curenta
                stockfish.sendCommand("setoption name Contempt value 0\n" + "position startpos" + (sirMutari.equals("") ? "" : " moves " + sirMutari) + "\ngo infinite");

            } else {
                // delay here
                ++handlerEngineUciOptionsCnt;

                // Every other non-empty line is appended to infoText while polling goes on every
                // 30 ms, up to 15000 runs or a line with "bestxmove".
                if ((handlerEngineUciOptionsCnt<15000) && (s.indexOf("bestxmove") < 0)) {
                    if (s.length() > 0) {
                        infoText.append(s);
                        infoText.append("\n\n");
                    }
                    handlerEngineUciOptions.postDelayed(mUpdateEngineUciOptions, 30);

                } else {
                    //stop
                    releaseEngineService(false);
                    handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
                }
            }
        }
    };



    /**
     * Any returning activity re-applies the engine log setting, whatever the request or result
     * code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        getEnginePrefs();
    }

    /**
     * Passes the logOn preference to the engine service as SET_LOGFILE_ON or SET_LOGFILE_OFF.
     */
    private void getEnginePrefs() {
        if (enginePrefs.getBoolean("logOn", false))
            getInfoFromEngineService("SET_LOGFILE_ON");
        else
            getInfoFromEngineService("SET_LOGFILE_OFF");
    }

    /**
     * Starts and binds the engine service inside this package; onServiceConnected then starts its
     * process.
     */
    private void initEngineService() {
        engineServiceConnection = new EngineServiceConnection();
        engineIntent = new Intent(ENGINE_STOCKFISH);
        engineIntent.setPackage("cde.com.chess4ever");
        // startService keeps the service running apart from the binding; BIND_AUTO_CREATE creates
        // it if needed.
        startService(engineIntent);
        bindService(engineIntent, engineServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Starts a service process; on success it sends isready and begins polling after 100 ms with
     * the counter reset, otherwise it only asks the service for CURRENT_PROCESS.
     */
    private void startEngine() {
        startProcess();
        if (processAlive) {
            writeLineToProcess("isready");
            handlerEngineIsreadyCnt = 0;
            handlerEngineIsready.removeCallbacks(mUpdateEngineIsready);
            handlerEngineIsready.postDelayed(mUpdateEngineIsready, 100);
        } else {
            currentProcess = getInfoFromEngineService("CURRENT_PROCESS");
            Log.e("NU PROCESS", "NU PROCESS");
        }

    }


    /**
     * Quits the service process if one is alive and, when unbind is true, unbinds the service;
     * unbinding a connection that is not bound throws and is only logged.
     */
    private void releaseEngineService(boolean unbind) {
        if (processAlive) {
            writeLineToProcess("quit");
            isReady = false;
            processAlive = false;
        }
        if (unbind) {
            try {
                unbindService(engineServiceConnection);
                engineServiceConnection = null;
            } catch (Exception ex) {
                Log.e("ex", ": " + ex);
            }
        }
    }


    /**
     * Writes a command to the service process and restarts the uciok poll with a fresh infoText
     * and counter; "stop" instead cancels the poll.
     */
    private void TrimiteComanda (String comanda) {
        writeLineToProcess(comanda);
        infoText = new StringBuffer(2000);

        if (comanda.equals("stop")) {
            handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
        } else {
            handlerEngineUciOptionsCnt = 0;
            handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
            handlerEngineUciOptions.postDelayed(mUpdateEngineUciOptions, 100);
        }
    }

    /**
     * Reads the stream in 4096-byte chunks until read returns 0 or less, decodes the bytes as
     * UTF-8 and closes the stream; read or close errors return fixed messages instead.
     */
    public String readFromStream(InputStream inputStream) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read = inputStream.read(buffer);
            while (read > 0) {
                bo.write(buffer, 0, read);
                read = inputStream.read(buffer);
            }
            return bo.toString("UTF8");

        } catch (IOException e) {

            return "Couldn't load file: manual";

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    return "Couldn't close file: manual";
                }
            }
        }
    }



    /**
     * Splits on runs of whitespace after trimming; an empty or blank string gives a single empty
     * token.
     */
    public String[] tokenize(String string) {
        return string.trim().split("\\s+");
    }

    /**
     * Asks the bound service for a new process named GUI_PROCESS_NAME; a RemoteException marks the
     * process dead and drops the service reference.
     */
    public final void startProcess() {

        try {
            if (engineService != null)
                processAlive = engineService.startNewProcess(GUI_PROCESS_NAME);

        } catch (RemoteException e) {
            e.printStackTrace();
            processAlive = false;
            engineService = null;
        }
    }

    /**
     * Any command containing "startpos" first sends quit and starts a new service process; the
     * nested call sends "quit", which does not contain "startpos", so it goes no deeper.
     */
    public final synchronized void writeLineToProcess(String command) {
        if (engineService != null) {

            try {
                if (command.contains("startpos")) {
                    writeLineToProcess("quit");
                    processAlive = engineService.startNewProcess(GUI_PROCESS_NAME);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // The command is written only if the process is alive; a RemoteException drops the
            // service so later writes and reads do nothing.
            if (processAlive) {
                try {
                    engineService.writeLineToProcess(command);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    processAlive = false;
                    engineService = null;
                }
            }
        }
    }


    /**
     * Returns one line from the service process, or "" when there is no service or process or the
     * call fails.
     */
    public final String readLineFromProcess(int timeout) {
        if (engineService != null && processAlive) {
            try {
                return engineService.readLineFromProcess(timeout);
            } catch (RemoteException e) {
                e.printStackTrace();
                processAlive = false;
                engineService = null;
            }
        }
        return "";  // if processAlive is false or there is an exception

    }

    /**************************************************************
     * Read info from the engine service
     *
     * @return String with info
     **************************************************************/
    public String getInfoFromEngineService(String infoRequestChoice) {
        // RemoteException and NullPointerException are swallowed, so callers get "" both when the
        // service is missing and when the call fails.
        String ret = "";
        if (engineService != null) {
            try {
                ret = engineService.getInfoFromEngineService(infoRequestChoice);
            } catch (RemoteException e) {
            } catch (NullPointerException e) {
            }
        }
        return ret;
    }


    /**
     * Clear Application Data
     */
    public void clearApplicationData() {
        // The three engine settings are read before the directory is cleared and written back
        // afterwards with clearData false, so this runs once until clearData is set true again.
        int strength = enginePrefs.getInt("strength", 100);
        int aggressiveness = enginePrefs.getInt("aggressiveness", 50);
        boolean logOn = enginePrefs.getBoolean("logOn", false);
        Log.i("TAG", "progressStrength, progressAggressiveness, logOn: " + strength + ", " + aggressiveness + ", " + logOn);
        // The app data directory is taken as the parent of the cache directory.
        File cache = getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                // Everything in the app data directory except the lib and shared_prefs entries is deleted.
                if (!s.equals("lib") && !s.equals("shared_prefs")) {
                    deleteDir(new File(appDir, s));
                    Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + s + " DELETED *******************");
                }
            }
        }
        // restore preferences after data is cleared
        SharedPreferences.Editor editor = enginePrefs.edit();
        editor.putInt("strength", strength);
        editor.putInt("aggressiveness", aggressiveness);
        editor.putBoolean("logOn", logOn);
        editor.putBoolean("clearData", false);
        editor.commit();

        // send the info to the engine after clearing data
        getEnginePrefs();
    }

    /**
     * Deletes depth-first: each child is removed before its directory, and the first failure
     * returns false and leaves the rest in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // Plain files skip the loop and are deleted here.
        return dir.delete();
    }



    /**
     * Marks the move's from and to squares as the board's last move.
     */
    private void postDoMove(Move move) {
        chessBoard.setLastMoveFrom(move.from);
        chessBoard.setLastMoveTo(move.to);
    }

    /**
     * Called by the board view after the user drags a piece: it enters free play, asks for a piece
     * on promotion, and otherwise records the move, plays the sound and hands the move to
     * SendMutare.
     */
    @Override
    public void pieceMoved(Move move) {

        // Only the first user move saves the line's state; later free-play moves leave the saved
        // values alone.
        if (InteractiuneUser.equals("NU")) {
            InteractiuneUser = "DA";
            sirMutariInteractiuneUser = sirMutari;
            TurnInteractiuneUser = Turn;
            NrMutareInteractiuneUser = NrMutare;
        }
        chessBoard.setWhiteEnabled(true);
        chessBoard.setBlackEnabled(true);

        //Promovare piese
        UrmeazaPromovare = 0;
        // A white pawn (code 1) reaching rank 7 or a black pawn (-1) reaching rank 0 promotes: for
        // e7 to e8 the target is 116 and 116 / 16 = 7. The move is undone and applied by the
        // dialog once a piece is chosen.
        if ((move.piece == 1 && move.to / 16 == 7) || (move.piece == -1 && move.to / 16 == 0)) {
            UrmeazaPromovare = 1;
            chessBoard.undoMove(move);
            promotion(move);
        } else {
            // Adds the move in coordinate form with one separating space: "e2e4 " plus e7 to e5
            // gives "e2e4 e7e5".
            sirMutari = (sirMutari.trim() + " " + CampuriInvers.get(move.from) + CampuriInvers.get(move.to)).trim();
            // Same FEN rewrite as in the span click; the result is not stored here.
            String clock = board.toFEN().substring(board.toFEN().lastIndexOf(" ") + 1);
            String toFEN_S = board.toFEN().substring(0, board.toFEN().lastIndexOf(" ")) + " " + String.valueOf(Integer.valueOf(clock) - 1);

            // Turn and NrMutare move forward one ply so later highlight and engine code count the
            // user's move.
            Turn=Turn*-1;
            NrMutare+=1;

            // Volume is the music stream's current level divided by its maximum, e.g. 6 of 15
            // gives 0.4 for both channels.
            if (Integer.valueOf(SoundPornit).equals(1)) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                float volume = actualVolume / maxVolume;
                if (loaded) {
                    soundPool.play(soundID, volume, volume, 1, 0, 1.0f);
                }
            }
            // A non-promotion move reaches SendMutare with no info set, so only the engine update
            // there applies.
            SendMutare(move);
        }

    }

    /**
     * Shows a dialog that cannot be dismissed until a promotion piece is chosen, then applies the
     * move with that piece through SendMutare.
     */
    private void promotion(final Move move) {
        // Item order is Queen, Rook, Knight, Bishop; the click handler maps indices 0 to 3 to info
        // codes 4, 3, 1 and 2.
        final CharSequence[] Par = {"\u265B Queen","\u265C Rook","\u265E Knight","\u265D Bishop"};

        AlertDialog.Builder myAlertDialog;
        if (DarkTheme.equals("DA")) {
            myAlertDialog = new AlertDialog.Builder(ViewLinesActivity.this, android.app.AlertDialog.THEME_HOLO_DARK);
        } else {
            myAlertDialog = new AlertDialog.Builder(ViewLinesActivity.this);
        }

        myAlertDialog.setTitle("Promote to:");
        myAlertDialog.setSingleChoiceItems(Par, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0, and any index not handled below, gives 4; so which = 2 (Knight) gives
                // 1.
                Integer val = 4;
                val = (Integer.valueOf(which).equals(1) ? 3 : val);
                val = (Integer.valueOf(which).equals(2) ? 1 : val);
                val = (Integer.valueOf(which).equals(3) ? 2 : val);

                move.info = String.valueOf(val);
                SendMutare(move);
                dialog.dismiss();
            }
        });
        AlertDialog alert = myAlertDialog.create();
        // Not cancelable and closed only from the item handler, so a choice is needed to continue.
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        // Returning true consumes every key event, Back included.
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // consuma toate tastele (inclusiv Back)
                int action = event.getAction();
                switch (action) {
                    case KeyEvent.ACTION_DOWN:
                        break;
                    case KeyEvent.ACTION_UP:
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        alert.show();

    }

    /**
     * Finishes a move for the engine: for a promotion (info set) it applies the move to the view
     * and board and advances Turn and NrMutare, then restarts the engine search from sirMutari.
     */
    private void SendMutare(Move move) {
        if (move.info != null) {
            //Promovare rezolvata !
            String Promo = (move.info.equals("1") ? "n" : "q");
            // Info codes map back to letters 1 n, 2 b, 3 r, 4 q, and any other value gives q.
            Promo = (move.info.equals("2") ? "b" : Promo);
            Promo = (move.info.equals("3") ? "r" : Promo);
            Promo = (move.info.equals("4") ? "q" : Promo);
            // Coordinate move plus promotion letter, e.g. "e7e8q"; pieceMoved skipped adding this
            // move because it was undone for the dialog.
            sirMutari = sirMutari.trim() + " " + CampuriInvers.get(move.from) + CampuriInvers.get(move.to) + Promo;
            String clock = board.toFEN().substring(board.toFEN().lastIndexOf(" ") + 1);
            String toFEN_S = board.toFEN().substring(0, board.toFEN().lastIndexOf(" ")) + " " + String.valueOf(Integer.valueOf(clock) - 1);
            // The piece is moved on the view with the chosen code and the move applied to board.
            chessBoard.movePiece(move.from, move.to, move.info);
            board.doMove(move);
            Turn = Turn*-1;
            NrMutare += 1;


            if (Integer.valueOf(SoundPornit).equals(1)) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                float volume = actualVolume / maxVolume;
                if (loaded) {
                    soundPool.play(soundID, volume, volume, 1, 0, 1.0f);
                }
            }
            // Promovare makes the block below flip board.toMove once for this promotion.
            Promovare = 1;
            UrmeazaPromovare = 0;
            chessBoard.setWhiteEnabled(true);
            chessBoard.setBlackEnabled(true);
        }
        Log.e("LUCIACA", "LUCIACA" + move.from);
        // For notation such as "e8=Q+" morphology becomes "Q": the text after "=" with "+"
        // removed.
        String moveNotation = move.toString();
        String morphology = "";
        if (moveNotation.indexOf("=") >= 0) {
            morphology = moveNotation.substring(moveNotation.indexOf("=")+1);
            morphology = morphology.replace("+","");
        }

        if (Integer.valueOf(Promovare).equals(1)) {
            board.toMove = board.toMove * -1;
            Promovare = 0;
        }
        // While the engine runs, the search is stopped and restarted from the start position plus
        // sirMutari.
        if (engineActive.equals("DA")) {
            evalFlag = "GO";
            if (sirMutari.length() > 0) {
                stockfish.sendCommand("stop\nsetoption name Contempt value 0\nposition startpos moves " + sirMutari + "\ngo infinite");
            } else {
                stockfish.sendCommand("stop\nsetoption name Contempt value 0\nposition startpos" + "\ngo infinite");
            }
        }


        // Refreshes the shared timestamp, so a Prev or Next press within 130 ms after a move is
        // ignored.
        mLastClickTime = SystemClock.elapsedRealtime();


    }


    /**
     * Handles Prev and Next: each steps one ply through moveHistory and pgnX, or, at either end,
     * restarts this activity with the neighbouring line when the button shows the matching label.
     */
    @Override
    public void onClick(View view) {
        // Presses within 130 ms of the last navigation action are dropped.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 130){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        if (view == btnPrev) {
            // Next is disabled while Prev runs and enabled again at the end of this branch.
            btnNext.setEnabled(false);
            if (DarkTheme.equals("DA")) {
                textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color));
            } else {
                textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.alb));
            }

            // With plies in history Prev steps back one ply; with none it may switch to the
            // previous line.
            if (moveHistory.size() > 0){

                // Leaving free play restores the saved line state and rebuilds the board from the
                // snapshot of the last ply kept in moveHistory.
                if (InteractiuneUser.equals("DA")) {
                    InteractiuneUser = "NU";
                    sirMutari = sirMutariInteractiuneUser;
                    Turn = TurnInteractiuneUser;
                    NrMutare = NrMutareInteractiuneUser;

                    if (DarkTheme.equals("DA")) {
                        textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color));
                    } else {
                        textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.alb));
                    }

                    String getFEN = "";

                    try {
                        // moveHistory.size() - 1 is the index of the last line ply in history, the
                        // position the user's free play started from.
                        getFEN = fenX.getJSONObject(moveHistory.size()-1).getString("fen");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    board = new Board();
                    board.fromFEN(getFEN);
                    chessBoard.setBoard(board);
                    chessBoard.setWhiteEnabled(true);
                    chessBoard.setBlackEnabled(true);

                }

                // The undo below is animated by the board view, which receives btnPrev.
                btnPrev.setEnabled(false);

                chessBoard.undoMoveVali(moveHistory.get(moveHistory.size() - 1),btnPrev);
                postDoMove(moveHistory.get(moveHistory.size() - 1));
                chessBoard.setWhiteEnabled(true);
                chessBoard.setBlackEnabled(true);

                // Before NrMutare is lowered, ply NrMutare - 1 is the one left on the board, so
                // its squares get the blue highlight; at NrMutare 0 nothing is highlighted.
                if (NrMutare > 0) {
                    String move = pgnFromTo.split(" ")[NrMutare-1];
                    String From2 = move.substring(0,2); //from
                    String To2 = move.substring(2,4); //to

                    int x1 = Integer.valueOf(Squares.get(From2).substring(0,1));
                    int y1 = Integer.valueOf(Squares.get(From2).substring(1));
                    int x2 = Integer.valueOf(Squares.get(To2).substring(0,1));
                    int y2 = Integer.valueOf(Squares.get(To2).substring(1));

                    chessBoard.selectSquareAlbastru(y1,x1,y2,x2,System.currentTimeMillis());
                }

                // moveHistory, fenHistory and mutariHistory each lose their last entry so they
                // stay the same length.
                moveHistory.remove(moveHistory.size() - 1);


                if (Integer.valueOf(SoundPornit).equals(1)) {
                    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    float volume = actualVolume / maxVolume;
                    if (loaded) {
                        soundPool.play(soundID, volume, volume, 1, 0, 1.0f);
                    }
                }


                String fenHistory_ = fenHistory.get(fenHistory.size()-1);
                fenHistory.remove(fenHistory.size()-1);

                // Turn and NrMutare step back one ply to match the undone move.
                Turn=Turn*-1;
                NrMutare-=1;

                mutariHistory.remove(mutariHistory.size()-1); //scot ultima miscare (ca sa pun prev move)
                // sirMutari is rebuilt from the shortened list before the engine gets the new
                // position.
                sirMutari = "";
                for (int h = 0; h< mutariHistory.size(); h++) {
                    sirMutari = sirMutari + mutariHistory.get(h) + " ";
                }

                if (engineActive.equals("DA")) {
                    evalFlag = "GO";
                    if (mutariHistory.size() > 0) {
                        stockfish.sendCommand("stop\nsetoption name Contempt value 0\nposition startpos moves " + sirMutari + "\ngo infinite");
                    } else {
                        stockfish.sendCommand("stop\nsetoption name Contempt value 0\nposition startpos" + "\ngo infinite");
                    }
                }


                mLastClickTime = SystemClock.elapsedRealtime();

                // The visible PGN text is searched for the move number of the ply now shown.
                String s = textPGN.getText().toString();

                // Its onClick only logs; the span's role is to draw the green background in
                // updateDrawState.
                ClickableSpan clickableSpan = new ClickableSpan() {
                    public void onClick(View view) {
                        Log.e("gigi","gigi");

                    }
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);

                        if (DarkTheme.equals("DA")) {
                            ds.setColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color_cccccc));
                        } else {
                            ds.setColor(getApplicationContext().getResources().getColor(R.color.negru));
                        }

                        ds.setUnderlineText(false);
                        ds.bgColor = getApplicationContext().getResources().getColor(R.color.verde);
                    }
                };

                // h is the move number of ply NrMutare; 2 and 3 both give 2. Java's -1 % 2 is -1,
                // so at NrMutare -1 neither case matches and h stays null.
                Double h = null;
                int stop = 0;
                if (Integer.valueOf(NrMutare % 2).equals(0)) {
                    h = (double) (NrMutare/2 + 1);
                } else if (Integer.valueOf(NrMutare % 2).equals(1)) {
                    h = NrMutare / 2.0 + 0.5;
                }

                int g = 0, k = 0;
                if (h != null) {
                    // After the step, Turn < 0 means Black is to move, so the shown ply is
                    // White's: the first move after "h. ". Otherwise the range is the second move
                    // after it.
                    if (Turn < 0) {
                        g = s.indexOf(h.intValue() + ". ") + (h.intValue() + ". ").length();
                        k = s.indexOf(" ", g+1);
                        if (k < 0) {
                            //ma aflu la finalul textului
                            k = s.length();
                        }
                    } else {
                        k = s.indexOf(" ", s.indexOf(h.intValue() + ". ") + (h.intValue() + ". ").length()+1);
                        if (k < 0) {
                            //ma aflu la finalul textului
                            k = s.length();
                        }
                        g = k+1;
                        k = s.indexOf(" ", k+2);
                        if (k < 0) {
                            //ma aflu la finalul textului
                            k = s.length();
                        }
                    }
                    // The new span is placed on the shared text and the previous highlight spans
                    // are removed.
                    ss = ss_orig;

                    ss.setSpan(clickableSpan, g, k, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ss.removeSpan(clickableSpanOld);
                    ss.removeSpan(greenBackOld);

                    clickableSpanOld = clickableSpan;


                    try {
                        stop = textPGN.getLayout().getLineForOffset(g);
                        if (stop < 1) {
                            stop = 1;
                        }

                        lineNumber = stop;
                        // Posted so the scroll runs after this click handler, once the new text is
                        // set.
                        scrollView1.post(new Runnable() {
                            public void run() {
                                try {
                                    int y = textPGN.getLayout().getLineTop(lineNumber - 1);
                                    scrollView1.scrollTo(0, y);
                                } catch (Exception ex) {
                                    Log.e("ERR getLayout().getLineTop",": " + ex.toString());
                                }
                            }
                        });
                        textPGN.setText(ss_orig);
                        textPGN.setText(ss);
                        textPGN.setMovementMethod(LinkMovementMethod.getInstance());

                    } catch (Exception ex) {
                        Log.e("ERR getLayout().getLineForOffset",": " + ex.toString());
                    }


                } else {
                    // At the starting position (h null) only the old highlight is removed.
                    ss.removeSpan(clickableSpanOld);
                    textPGN.setText(ss);
                    textPGN.setMovementMethod(LinkMovementMethod.getInstance());
                }

                // Labels are set from the new NrMutare and Pozitie; at the start of the first line
                // Prev reads "Start".
                if (Integer.valueOf(NrMutare).equals(-1)) {
                    btnPrev.setText("Prev line");
                    btnNext.setText("Next move");
                } else {
                    btnPrev.setText("Prev move");
                    btnNext.setText("Next move");
                }
                if ((Integer.valueOf(NrMutare).equals(-1)) && (Integer.parseInt(Pozitie) - 1 < 0)) {
                    btnPrev.setText("Start");
                    btnNext.setText("Next move");
                }

            } else {
                // No plies are left to undo: the highlight is removed and the label decides
                // whether the previous line opens.
                ss.removeSpan(clickableSpanOld);
                textPGN.setText(ss);
                textPGN.setMovementMethod(LinkMovementMethod.getInstance());

                // linia anterioara
                if (btnPrev.getText().toString().equals("Prev line")) {
                    btnPrev.setEnabled(false);

                    // Pozitie_ becomes the Pozitie of the activity being opened; an NrLinii entry
                    // containing "xc4ex" is stepped over by going back two.
                    String Pozitie_ = String.valueOf(Integer.parseInt(Pozitie) - 1);
                    if (String.valueOf(NrLinii.get(Integer.parseInt(Pozitie) - 1)).contains("xc4ex")) {
                        Pozitie_ = String.valueOf(Integer.parseInt(Pozitie) - 2);
                    }
                    // With AreTitluri "DA" and Pozitie "0", Pozitie is taken as 1 and the next
                    // activity gets 2.
                    if ((AreTitluri.equals("DA")) && (Pozitie.equals("0"))) {
                        Pozitie = "1";
                        Pozitie_ = String.valueOf(Integer.parseInt(Pozitie) + 1);
                    }
                    if (String.valueOf(NrLinii.get(Integer.parseInt(Pozitie) - 1)).contains("xc4ex")) {
                        Pozitie = String.valueOf(Integer.parseInt(Pozitie) - 1);
                    }

                    // The span count for the next line is twice NrMaxMutare for black and one less
                    // for white: NrMaxMutare 6 gives 12 or 11.
                    int NumarMutari_ = 0;
                    if (culoare.equals("black")) {
                        NumarMutari_ = Integer.valueOf(NrMaxMutare.get(Integer.parseInt(Pozitie) - 1)) * 2;
                    } else {
                        NumarMutari_ = Integer.valueOf(NrMaxMutare.get(Integer.parseInt(Pozitie) - 1)) * 2 - 1;
                    }

                    // getIntent() is reused, so extras not overwritten here, such as AreTitluri
                    // and IdDeschidere, reach the next activity unchanged.
                    Intent intent = getIntent();
                    intent.putExtra("IdLinie", String.valueOf(NrLinii.get(Integer.parseInt(Pozitie) - 1)));
                    intent.putExtra("pgn", Linii.get(Integer.parseInt(Pozitie) - 1));
                    intent.putExtra("culoare", culoare);
                    intent.putExtra("NumarMutari", String.valueOf(NumarMutari_));
                    intent.putExtra("Linii", Linii);
                    intent.putExtra("NrMaxMutare", NrMaxMutare);
                    intent.putExtra("NrLinii", NrLinii);
                    intent.putExtra("Pozitie", Pozitie_);
                    // The polls, service and sound pool are released before the restart; finish()
                    // then leads to onDestroy, which stops any StockfishEngine.
                    handlerEngineIsready.removeCallbacks(mUpdateEngineIsready);
                    handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
                    releaseEngineService(true);
                    soundPool.stop(soundID);
                    soundPool.release();
                    startActivity(intent);
                    finish();
                } else if (btnPrev.getText().toString().equals("Start")) {
                    Toast.makeText(getApplicationContext(), "Start of opening!", Toast.LENGTH_SHORT).show();
                }

            }

            // Next is enabled again whichever Prev path ran.
            btnNext.setEnabled(true);

        } else if (view == btnNext) {
            // Prev is disabled while Next runs and enabled again at the end of this branch.
            btnPrev.setEnabled(false);
            // Board highlights are cleared before the next move is shown.
            chessBoard.clearBoardVali(1);
            if (DarkTheme.equals("DA")) {
                textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color));
            } else {
                textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.alb));
            }

            try {
                if (engineActive.equals("DA")) {
                    chessBoard.selectSquareEngine(99, 99, 99, 99, System.currentTimeMillis());
                }
            } catch (Exception ex) {
                Log.e("ex",": " + ex);
            }

            // More plies remain in pgnX after the line's ply (the one saved before free play).
            if ((InteractiuneUser.equals("DA") ? NrMutareInteractiuneUser : NrMutare) <  pgnX.length() - 1) {
                // Leaving free play restores the saved line state before the next line ply is
                // played.
                if (InteractiuneUser.equals("DA")) {
                    InteractiuneUser = "NU";
                    sirMutari = sirMutariInteractiuneUser;
                    Turn = TurnInteractiuneUser;
                    NrMutare = NrMutareInteractiuneUser;

                    if (DarkTheme.equals("DA")) {
                        textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color));
                    } else {
                        textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.alb));
                    }

                    // If the snapshot cannot be read the start FEN is used; with an empty
                    // moveHistory the index is -1 and getJSONObject throws, so the start position
                    // is loaded.
                    String getFEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

                    try {
                        getFEN = fenX.getJSONObject(moveHistory.size()-1).getString("fen");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        board = new Board();
                        board.fromFEN(getFEN);
                        chessBoard.setBoard(board);
                        chessBoard.setWhiteEnabled(true);
                        chessBoard.setBlackEnabled(true);
                    } catch (Exception ex) {
                        Log.e("ERR board.fromFEN 1", ": " + ex.toString());
                    }

                }

                // The next ply to play is pgnX[NrMutare + 1]; fields missing from it stay empty.
                String From = "";
                String To = "";
                String flags = "";
                String promotion = "";

                try {
                    From = pgnX.getJSONObject(NrMutare + 1).getString("from");
                    To = pgnX.getJSONObject(NrMutare + 1).getString("to");
                    flags = pgnX.getJSONObject(NrMutare + 1).getString("flags");
                    if (pgnX.getJSONObject(NrMutare + 1).has("promotion")) {
                        promotion = pgnX.getJSONObject(NrMutare + 1).get("promotion").toString();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A square name missing from Campuri makes the unboxing throw here.
                int From_ = Campuri.get(From);
                int To_ = Campuri.get(To);
                String promotion_ = "";
                if (!promotion.equals("")) {
                    promotion_ = (promotion.equals("n") ? "1" : "");
                    promotion_ = (promotion.equals("b") ? "2" : promotion_);
                    promotion_ = (promotion.equals("r") ? "3" : promotion_);
                    promotion_ = (promotion.equals("q") ? "4" : promotion_);
                }

                // The move is built against the position the board view shows and given all four
                // castling flags set to true.
                Move move = new Move(chessBoard.board, From_, To_);

                move.castlingRights[0] = true;
                move.castlingRights[1] = true;
                move.castlingRights[2] = true;
                move.castlingRights[3] = true;

                // The move is animated by the board view, which receives btnNext and the promotion
                // code.
                btnNext.setEnabled(false);
                chessBoard.movePieceVali(move.from, move.to, promotion_, btnNext);
                moveHistory.add(move);
                moveHistoryVali.add(move);
                Turn = Turn * -1;
                // Sends the board a synthetic ACTION_UP touch event at (0, 0) right after the
                // move.
                ValiMagicFix(chessBoard);

                if (Integer.valueOf(SoundPornit).equals(1)) {
                    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    float volume = actualVolume / maxVolume;
                    if (loaded) {
                        soundPool.play(soundID, volume, volume, 1, 0, 1.0f);
                    }
                }
                // Same FEN rewrite as elsewhere: the last field is lowered by one before the entry
                // goes into fenHistory.
                String clock = board.toFEN().substring(board.toFEN().lastIndexOf(" ") + 1);
                String toFEN_S = board.toFEN().substring(0, board.toFEN().lastIndexOf(" ")) + " " + String.valueOf(Integer.valueOf(clock) - 1);

                fenHistory.add(toFEN_S);
                // Coordinate form with any promotion letter, e.g. "e7e8q", matching what the
                // engine is sent.
                mutariHistory.add(From.concat(To).concat(promotion));

                // sirMutari is rebuilt from the lengthened list before the engine gets the new
                // position.
                sirMutari = "";
                for (int i = 0; i< mutariHistory.size(); i++) {
                    sirMutari = sirMutari + mutariHistory.get(i) + " ";
                }

                if (engineActive.equals("DA")) {
                    if (mutariHistory.size() > 0) {
                        stockfish.sendCommand("stop\nsetoption name Contempt value 0\nposition startpos moves " + sirMutari + "\ngo infinite");
                    } else {
                        stockfish.sendCommand("stop\nsetoption name Contempt value 0\nposition startpos" + "\ngo infinite");
                    }
                }


                mLastClickTime = SystemClock.elapsedRealtime();

                // NrMutare moves to the ply just played, after the engine command and before the
                // highlight.
                NrMutare++;
                String s = textPGN.getText().toString();
                ClickableSpan clickableSpan = new ClickableSpan() {
                    public void onClick(View view) {
                        Log.e("gigi","gigi");
                    }
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        if (DarkTheme.equals("DA")) {
                            ds.setColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color_cccccc));
                        } else {
                            ds.setColor(getApplicationContext().getResources().getColor(R.color.negru));
                        }

                        ds.setUnderlineText(false);
                        ds.bgColor = getApplicationContext().getResources().getColor(R.color.verde);
                    }
                };
                // Move number of the new ply: NrMutare 4 gives 3 and 5 gives 3.0; a negative
                // NrMutare would give null.
                Double intigoi = (Integer.valueOf(NrMutare % 2).equals(0) ? Double.valueOf(NrMutare / 2 + 1) : (Integer.valueOf(NrMutare % 2).equals(1) ? Double.valueOf(NrMutare / 2.0 + 0.5) : null));

                int g = 0, k = 0;
                // Turn < 0 means Black is now to move, so the ply just played is White's and the
                // highlight covers the first move after "N. ". Otherwise it covers the second.
                if (Turn < 0) {
                    g = s.indexOf(intigoi.intValue() + ". ") + (intigoi.intValue() + ". ").length();
                    k = s.indexOf(" ", g+1);
                    if (k < 0) {
                        //ma aflu la finalul textului
                        k = s.length();
                    }
                } else {
                    k = s.indexOf(" ", s.indexOf(intigoi.intValue() + ". ") + (intigoi.intValue() + ". ").length()+1);
                    if (k < 0) {
                        //ma aflu la finalul textului
                        k = s.length();
                    }

                    g = k+1;
                    k = s.indexOf(" ", k+2);
                    if (k < 0) {
                        //ma aflu la finalul textului
                        k = s.length();
                    }
                }
                // The new span replaces the previous highlight spans on the shared text.
                ss = ss_orig;

                ss.setSpan(clickableSpan, g, k, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.removeSpan(clickableSpanOld);
                ss.removeSpan(greenBackOld);
                clickableSpanOld = clickableSpan;
                int stop = 0;
                try {
                    stop = textPGN.getLayout().getLineForOffset(g);
                    if (stop - 1 < 1) {
                        stop = 1;
                    }

                    lineNumber = stop;
                    scrollView1.post(new Runnable() {
                        public void run() {
                            try {
                                int y = textPGN.getLayout().getLineTop(lineNumber - 1);
                                scrollView1.scrollTo(0, y);
                            } catch (Exception ex) {
                                Log.e("ERR getLayout().getLineTop",": " + ex.toString());
                            }
                        }
                    });

                    textPGN.setText(ss_orig);
                    textPGN.setText(ss);
                    textPGN.setMovementMethod(LinkMovementMethod.getInstance());
                } catch (Exception ex) {
                    Log.e("ERR getLayout().getLineForOffset",": " + ex.toString());
                }



                // At the last ply Next reads "Next line", or "End" when no line follows Pozitie in
                // NrLinii.
                if (Integer.valueOf(NrMutare).equals(pgnX.length() - 1)) {
                    btnNext.setText("Next line");
                    btnPrev.setText("Prev move");
                } else {
                    btnNext.setText("Next move");
                    btnPrev.setText("Prev move");
                }
                if ((Integer.valueOf(NrMutare).equals(pgnX.length() - 1)) && (Integer.parseInt(Pozitie) + 1 >= NrLinii.size())) {
                    btnNext.setText("End");
                    btnPrev.setText("Prev move");
                }

            } else {

                // After the last ply only the "Next line" label opens the next line; the try logs
                // an index past the end of the lists instead of crashing.
                if (btnNext.getText().toString().equals("Next line")) {
                    try {
                        btnNext.setEnabled(false);
                        // Pozitie_ goes forward one, or two when the next NrLinii entry contains
                        // "xc4ex".
                        String Pozitie_ = String.valueOf(Integer.parseInt(Pozitie) + 1);
                        if (String.valueOf(NrLinii.get(Integer.parseInt(Pozitie) + 1)).contains("xc4ex")) {
                            Pozitie_ = String.valueOf(Integer.parseInt(Pozitie) + 2);
                        }
                        // With AreTitluri "DA" and Pozitie "0", Pozitie is taken as 1 and the next
                        // activity gets 2.
                        if ((AreTitluri.equals("DA")) && (Pozitie.equals("0"))) {
                            Pozitie = "1";
                            Pozitie_ = String.valueOf(Integer.parseInt(Pozitie) + 1);
                        }

                        if (String.valueOf(NrLinii.get(Integer.parseInt(Pozitie) + 1)).contains("xc4ex")) {
                            Pozitie = String.valueOf(Integer.parseInt(Pozitie) + 1);
                        }

                        // Same span count as for Prev: twice NrMaxMutare for black, one less for
                        // white.
                        int NumarMutari_ = 0;
                        if (culoare.equals("black")) {
                            NumarMutari_ = Integer.valueOf(NrMaxMutare.get(Integer.parseInt(Pozitie) + 1)) * 2;
                        } else {
                            NumarMutari_ = Integer.valueOf(NrMaxMutare.get(Integer.parseInt(Pozitie) + 1)) * 2 - 1;
                        }

                        // Reuses the current intent, keeping the extras that are not overwritten
                        // here, then restarts the activity with the following line.
                        Intent intent = getIntent();
                        intent.putExtra("IdLinie", String.valueOf(NrLinii.get(Integer.parseInt(Pozitie) + 1)));
                        intent.putExtra("pgn", Linii.get(Integer.parseInt(Pozitie) + 1));
                        intent.putExtra("culoare", culoare);
                        intent.putExtra("NumarMutari", String.valueOf(NumarMutari_));
                        intent.putExtra("Linii", Linii);
                        intent.putExtra("NrMaxMutare", NrMaxMutare);
                        intent.putExtra("NrLinii", NrLinii);
                        intent.putExtra("Pozitie", Pozitie_);
                        handlerEngineIsready.removeCallbacks(mUpdateEngineIsready);
                        handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
                        releaseEngineService(true);
                        soundPool.stop(soundID);
                        soundPool.release();
                        startActivity(intent);
                        finish();
                    } catch (Exception ex) {
                        Log.e("ERR AICISA",":" + ex.toString());
                    }
                } else if(btnNext.getText().toString().equals("End")) {
                    // "End" marks the last line of the opening.
                    Toast.makeText(getApplicationContext(), "End of opening!", Toast.LENGTH_SHORT).show();
                }

            }
            // Prev is enabled again whichever Next path ran.
            btnPrev.setEnabled(true);
        }
    }

    /**
     * Leaves the screen; while the engine is on it first stops the polls, quits the service
     * process and unbinds. The StockfishEngine is stopped later by onDestroy.
     */
    public void goBack(View v) {

        if (engineActive.equals("DA")) {
            handlerEngineIsready.removeCallbacks(mUpdateEngineIsready);
            handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);

            writeLineToProcess("quit");
            isReady = false;
            processAlive = false;
            releaseEngineService(true);
        }
        // The sound pool is freed here; onDestroy releases it again.
        soundPool.stop(soundID);
        soundPool.release();
        finish();

    }

    /**
     * Dispatches a synthetic ACTION_UP touch event at (0, 0), with the down and event times 1 ms
     * apart, to the given board view.
     */
    private void ValiMagicFix(ChessBoardView boardView) {
        boardView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis()+1, MotionEvent.ACTION_UP, 0, 0, 0));
    }


    /**
     * Runs Stockfish as a child process: a background thread reads its output line by line and
     * posts each line to the main looper, where the same parser as the polling runnables updates
     * the views; sendCommand writes to its input and stopEngine ends it.
     */
    public class StockfishEngine {
        /**
         * Set while the process runs and cleared in stopEngine; sendCommand does nothing while it
         * is null.
         */
        private Process process;
        private BufferedReader outputReader;
        private BufferedWriter inputWriter;
        private boolean isRunning = false;
        private Thread outputThread;
        /**
         * Bound to the main looper so the posted output handling can update views.
         */
        Handler mainHandler = new Handler(android.os.Looper.getMainLooper());

        /**
         * Construction starts the process right away, so each new StockfishEngine is a new
         * Stockfish process.
         */
        public StockfishEngine(Context context) {
            startEngine(context);
        }

        private void startEngine(Context context) {
            // The executable is looked up as lib_stockfish.so in the app's native library
            // directory.
            String enginePath = context.getApplicationInfo().nativeLibraryDir + "/lib_stockfish.so";
            // Engine output collects in a fresh buffer for each new process.
            infoText = new StringBuffer(2000);
            try {
                // If the binary cannot be run the IOException is logged and process stays null.
                process = Runtime.getRuntime().exec(enginePath);
                outputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                inputWriter = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
                isRunning = true;

                // Start a separate thread to asynchronously read the output stream
                outputThread = new Thread(() -> {
                    try {
                        String line;
                        // Reading ends at end of stream or once isRunning is false; closing the
                        // reader in stopEngine can also end a blocked read with an IOException.
                        while (isRunning && (line = outputReader.readLine()) != null) {
                            final String ln = line.trim();
                            Log.e("Stockfish Output", line);

                            // Update UI on the main thread
                            mainHandler.post(() -> {
                                // Runs on the main thread with the same parsing as
                                // mUpdateEngineUciOptions, using the trimmed line ln.
                                int idx;
                                if ((ln.contains("info"))) {
                                    Log.e("AM INTRAAAAAAAAAAAAT", "AM INTRAAAAAAAAAAAAT");
                                    String depth = "";
                                    if (ln.indexOf("seldepth") >= 0) {
                                        depth = ln.substring(10,ln.indexOf(" ",11));
                                    }

                                    if (ln.indexOf(" pv ") >= 0) {
                                        idx = ln.indexOf(" pv ");
                                        String linieMutari = ln.substring(idx+4); //linia de mutari.
                                        linieMutari = linieMutari.substring(0,4); //doar prima mutare din linie
                                        String MutareFinal = linieMutari.substring(0,2);
                                        String MutareFinal_ = linieMutari.substring(2);
                                        String XMutareFinal = Squares.get(MutareFinal).substring(0,1);
                                        String YMutareFinal = Squares.get(MutareFinal).substring(1);
                                        String XMutareFinal_ = Squares.get(MutareFinal_).substring(0,1);
                                        String YMutareFinal_ = Squares.get(MutareFinal_).substring(1);
                                        int x1mutareFinal = Integer.valueOf(XMutareFinal);
                                        int y1mutareFinal = Integer.valueOf(YMutareFinal);
                                        int x2mutareFinal = Integer.valueOf(XMutareFinal_);
                                        int y2mutareFinal = Integer.valueOf(YMutareFinal_);
                                        if (!mutareLive.equals(linieMutari) && engineActive.equals("DA")) {
                                            chessBoard.selectSquareEngine(y1mutareFinal,x1mutareFinal,y2mutareFinal,x2mutareFinal,System.currentTimeMillis());
                                            mutareLive = linieMutari;
                                        }
                                    }

                                    String eval = "";
                                    if (ln.indexOf("score") >= 0) {
                                        String s_ = ln.replace(" cp ","");

                                        // Parity of the shown position decides whether the
                                        // engine's score is negated to White's view.
                                        int MoveNumber = sirMutari.split(" ").length;
                                        if (sirMutari.equals("")) {
                                            MoveNumber = 0;
                                        }

                                        String value = "0";
                                        try {
                                            value = s_.substring(s_.indexOf("score")+5,s_.indexOf(" ",s_.indexOf("score")+6)); // negative number or positive number
                                        } catch (Exception ex) {

                                        }

                                        if (s_.indexOf("score mate 0") >= 0) {// score mate 0, adica mat !
                                            eval = "-#";
                                            if (MoveNumber % 2 != 0) {
                                                eval = "#";
                                            }
                                        } else if (value.indexOf("mate") >= 0) {
                                            String negOrPos = s_.substring(s_.indexOf("score")+6,s_.indexOf(" ",s_.indexOf("score")+11));  //cp or mate
                                            String mateNumber = ln.replace(" cp ","");
                                            mateNumber = mateNumber.substring(ln.indexOf("mate ")+5);
                                            if (!mateNumber.equals("0")) {
                                                mateNumber = mateNumber.substring(0, mateNumber.indexOf(" "));
                                                mateNumber = mateNumber.replace("-", "");
                                            }

                                            if (negOrPos.indexOf("-") >= 0) { // valoare negativa
                                                eval = "-#" + mateNumber;
                                            } else {
                                                eval = "#" + mateNumber;
                                            }
                                            if (MoveNumber % 2 != 0) {
                                                // la mutarea negrului, inverseaza valoarea
                                                if (eval.indexOf("-") >= 0) {
                                                    eval = "#" + mateNumber;
                                                } else {
                                                    eval = "-#" + mateNumber;
                                                }
                                            }
                                        } else {
                                            eval = String.valueOf(Double.valueOf(value) / 100);
                                            if (MoveNumber % 2 != 0) {
                                                eval = String.valueOf(Double.valueOf(eval) * -1);
                                            }
                                        }
                                    }
                                    if (!depth.equals("")) {
                                        depthDisplay = depth.trim();
                                    }
                                    if (!eval.equals("")) {
                                        evalDisplay = eval.trim();
                                    }

                                    if (engineActive.equals("DA")) {
                                        textEngine.setText(Html.fromHtml("Depth: " + depthDisplay + " eval: " + evalDisplay + " - <font color=#FF0000>" + MutareCurentaDisplay + "</font>"));
                                    }

                                    try {
                                        if (ln.indexOf(" pv ") >= 0) {
                                            idx = ln.indexOf(" pv ");
                                            linieMutari = ln.substring(idx+4).trim();

                                            Board newBoard = new Board();
                                            newBoard.fromFEN(chessBoard.board.toFEN());

                                            String linieMutariTipla = "";
                                            for (int i = 0; i< linieMutari.trim().split(" ").length; i++) {
                                                String mutare = linieMutari.trim().split(" ")[i];
                                                Integer sFrom = Campuri.get(mutare.substring(0,2));
                                                Integer sTo = Campuri.get(mutare.substring(2,4));
                                                String piesaProm = "";
                                                if (Integer.valueOf(mutare.length()).equals(5)) {
                                                    // mutare cu promovare (ex. e7e8q)
                                                    piesaProm = mutare.substring(4,5);
                                                }
                                                String Promo_ = "";
                                                if (!piesaProm.equals("")) {
                                                    Promo_ = (piesaProm.equals("n") ? "1" : "");
                                                    Promo_ = (piesaProm.equals("b") ? "2" : Promo_);
                                                    Promo_ = (piesaProm.equals("r") ? "3" : Promo_);
                                                    Promo_ = (piesaProm.equals("q") ? "4" : Promo_);
                                                }
                                                Move mutareEngine = new Move(newBoard,sFrom,sTo);
                                                if (!Promo_.equals("")) {
                                                    mutareEngine.info = Promo_; // pt q, r, b, n la promo, altfel info = null
                                                }

                                                newBoard.doMove(mutareEngine);
                                                linieMutariTipla += mutareEngine.toString() + " ";
                                            }
                                            textMutariEngine.setText(linieMutariTipla.trim());
                                            try {
                                                if (linieMutariTipla.trim().split(" ").length > 0) {
                                                    MutareCurentaDisplay = linieMutariTipla.trim().split(" ")[0];
                                                    textEngine.setText(Html.fromHtml("Depth: " + depthDisplay + " eval: " + evalDisplay + " - <font color=#FF0000>" + MutareCurentaDisplay + "</font>"));

                                                }
                                            } catch (Exception ex) {
                                                Log.e("linieMutariTipla.trim().split(' ')[0]", "linieMutariTipla.trim().split(' ')[0]");
                                            }
                                        }

                                    } catch (Exception ex) {
                                        Log.e("ERR linieMutari", ": ceva nu a mers da e ok !!!!!!!!!!!!!!!!!!!!!");
                                    }

                                }


                                // On uciok the current position is sent again with an unlimited
                                // search.
                                if ((ln == null ? "" : ln).equals("uciok") | ln.endsWith("uciok")) {
                                    Log.e("sirMutari UCIOK",": " + sirMutari);

                                    stockfish.sendCommand("setoption name Contempt value 0\n" + "position startpos" + (sirMutari.equals("") ? "" : " moves " + sirMutari) + "\ngo infinite");


                                } else if ((ln.indexOf("bestxmove") < 0) && (ln.length() > 0)) {
                                    // Other non-empty lines without "bestxmove" are collected in
                                    // infoText.
                                    infoText.append(ln);
                                    infoText.append("\n\n");
                                }
                            });
                        }
                    } catch (IOException e) {
                        // Read errors are logged only while the engine should be running, which
                        // hides the one caused by stopEngine closing the reader.
                        if (isRunning) {
                            Log.e("StockfishEngine", "Error reading output", e);
                        }
                    }
                });
                outputThread.start();

            } catch (IOException e) {
                // Output is read only when the process started; otherwise nothing is reading.
                Log.e("StockfishEngine", "Failed to start Stockfish", e);
            }
        }

        /**
         * Writes the command with a trailing newline and flushes at once; multi-line commands such
         * as "stop\nposition ...\ngo infinite" reach the engine as several UCI lines in one write.
         */
        public void sendCommand(String command) {
            try {
                if (process != null && inputWriter != null) {
                    inputWriter.write(command + "\n");
                    inputWriter.flush();
                }
            } catch (IOException e) {
                Log.e("StockfishEngine", "Error sending command", e);
            }
        }

        /**
         * Stops the process and resets the activity's engine flags; isRunning is cleared first so
         * the reader loop ends and does not log the error from the closed reader.
         */
        public void stopEngine() {
            isRunning = false;
            try {
                if (process != null) {
                    // quit is written before the streams are closed and the process is destroyed.
                    sendCommand("quit");  // Send quit command to Stockfish
                    if (outputReader != null) {
                        outputReader.close();
                    }
                    if (inputWriter != null) {
                        inputWriter.close();
                    }
                    // destroy ends the process if quit has not; the outer isReady, processAlive
                    // and engineActive are then reset so no more positions are sent.
                    process.destroy();
                    process = null;
                    isReady = false;
                    processAlive = false;
                    engineActive = "NU";
                }
            } catch (IOException e) {
                Log.e("StockfishEngine", "Error stopping Stockfish", e);
            }
        }
    }

    /**
     * Stores the map as one JSON string under HashDeschideriLinie in Chess4everPref, e.g.
     * {"12":3}.
     */
    private void saveMap(HashMap<String,Integer> map){
        Context context = getApplicationContext();
        SharedPreferences pSharedPref = context.getSharedPreferences("Chess4everPref", Context.MODE_PRIVATE); // 0 - for private mode
        if (pSharedPref != null){
            JSONObject jsonObject = new JSONObject(map);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = pSharedPref.edit();
            // The old value is removed and committed, then the new one is put and committed, so
            // two synchronous writes happen.
            editor.remove("HashDeschideriLinie").commit();
            editor.putString("HashDeschideriLinie", jsonString);
            editor.commit();
        }
    }

    /**
     * Reads the JSON string back into a map; with nothing stored the default "{}" gives an empty
     * map.
     */
    private HashMap<String,Integer> loadMap(){
        HashMap<String,Integer> outputMap = new HashMap<String,Integer>();
        Context context = getApplicationContext();
        SharedPreferences pSharedPref = context.getSharedPreferences("Chess4everPref", Context.MODE_PRIVATE);


        if (pSharedPref != null){
            try {
                // A stored value that is not valid JSON throws and the empty map is returned.
                String jsonString = pSharedPref.getString("HashDeschideriLinie", (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    // Whole numbers parsed from the JSON come back as Integer here; any other
                    // value type throws and the catch returns the entries read so far.
                    Integer value = (Integer) jsonObject.get(key);
                    outputMap.put(key, value);
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        return outputMap;
    }



    /**
     * Receives the binding of the engine service: on connect it keeps the service interface and
     * starts a process, on disconnect it drops the reference so the process helpers stop calling
     * it.
     */
    class EngineServiceConnection implements ServiceConnection {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            engineService = IChessEngineService.Stub.asInterface(service);
            try {
                // Waits 100 ms before startEngine; the callback runs on the main thread, so the UI
                // waits too.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            // startEngine starts a service process, sends isready and begins the readyok poll.
            startEngine();
            Log.e("CONNECTED 0", "CONNECTED 0");

            // Leaves engineActive "NU", so the service engine alone does not make navigation send
            // positions; that needs the Start engine button.
            engineActive = "NU";
            enginePornit = "DA";
            mutareLive = "";
            startFirst = 1;

        }

        /**
         * With engineService null, writeLineToProcess and readLineFromProcess do nothing and
         * return "".
         */
        public void onServiceDisconnected(ComponentName className) {
            engineService = null;
            Log.e("DISCONNECTED", "DISCONNECTED");
        }
    }


}
