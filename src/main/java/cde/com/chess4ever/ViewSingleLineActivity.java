/*
 * Shows one stored opening line as a replayable board with engine analysis. onCreate wraps each
 * move of the intent's PGN text in a clickable span, and ConnectToNodeJS asks a Socket.IO server
 * for the line's move objects (pgnX) and per-move FENs (fenX). Span clicks and the prev/next
 * buttons rebuild the board and the shared history fields (sirMutari, NrMutare, Turn and the
 * history lists), then send the engine a UCI "position startpos moves … / go infinite" command.
 * The inner StockfishEngine posts each output line to the main thread, where depth, score and
 * principal variation are parsed for display. Hand-made moves start a side line, and the buttons
 * restore its saved entry state.
 */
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
import android.util.DisplayMetrics;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MoveListener so the board view reports drags to pieceMoved, and OnClickListener so
 * the previous and next buttons share the onClick below; the start, copy and PGN-span controls use
 * their own anonymous listeners.
 */
public class ViewSingleLineActivity extends Activity implements Listeners.MoveListener, View.OnClickListener{
    /**
     * Action of the Intent built in initEngineService; setPackage on that Intent limits resolution
     * to this app's own package.
     */
    private static final String ENGINE_STOCKFISH = "cde.com.chess4ever.IChessEngineService";
    /**
     * Created in ConnectToNodeJS and disconnected in onDestroy; its listeners run off the main
     * thread and hand their results to hmain.
     */
    Socket socket = null;
    /**
     * Index of the half-move the board currently shows: -1 is the starting position, 0 White's
     * first move, 1 Black's first, and so on. The next stored move is pgnX at NrMutare + 1, and
     * the current one is token NrMutare of pgnFromTo.
     */
    int NrMutare = -1;

    /**
     * Null until the Start button creates it; engineActive is set to "DA" only right after
     * creation, and most later sendCommand calls check that flag first.
     */
    StockfishEngine stockfish;

    /**
     * Set by the SoundPool load callback; every play call checks it, so moves made before the
     * sample finishes loading stay silent.
     */
    boolean loaded = false;
    /**
     * A value of 1 enables the move sound; read from the "Sound" preference with default 1.
     */
    Integer SoundPornit = 1;
    private SoundPool soundPool;

    SharedPreferences pref; // 0 - for private mode
    SharedPreferences.Editor editor;
    /**
     * Raw resource id of the move sound, taken from the "BoardSound" preference.
     */
    Integer BoardSound = R.raw.move10;
    private int soundID;

    /**
     * Maps a square name to the board's integer index, rank times 16 plus file, both counted from
     * 0: "a1" is 0x00, "e4" is 0x34 (3*16+4 = 52), "h8" is 0x77. pieceMoved depends on this layout
     * when it divides an index by 16 to get the rank.
     */
    HashMap <String, Integer> Campuri = new HashMap<String, Integer>();
    /**
     * Reverse of Campuri, used to turn a Move's from and to indices back into names such as "e2e4"
     * for sirMutari.
     */
    HashMap <Integer, String> CampuriInvers = new HashMap<Integer, String>();
    /**
     * Maps a square name to two digits, rank then file, which callers split with substring(0,1)
     * and substring(1): "f3" gives "25", so rank 2 and file 5, passed to the view file first.
     */
    HashMap <String, String> Squares = new HashMap<String, String>();

    /**
     * Stored-line moves currently applied to the board; Next appends and Prev pops the last one,
     * and its size picks the fenX entry when a side line is left.
     */
    private ArrayList<Move> moveHistory = new ArrayList<Move>();
    /**
     * Receives the same moves as moveHistory and is cleared on a span click, but Prev does not
     * remove entries from it.
     */
    private ArrayList<Move> moveHistoryVali = new ArrayList<Move>();
    /**
     * Seeded with the start FEN; each later entry is a FEN whose last field was reduced by one,
     * and Prev pops the last entry.
     */
    private ArrayList<String> fenHistory = new ArrayList<>();
    /**
     * Coordinate moves of the line from the start, such as "e2e4" or "e7e8q"; sirMutari is rebuilt
     * from this list after every span click, Prev and Next.
     */
    private ArrayList<String> mutariHistory = new ArrayList<String>();
    ChessBoardView chessBoard;
    /**
     * Filled by the server's ReceivePgnFromTo event: pgnX is read as one object per half-move with
     * from, to, flags, piece, color and optional captured and promotion keys, fenX as one object
     * per half-move with a fen key. Both stay null until that event arrives, which is why the span
     * click and Next return early.
     */
    JSONArray pgnX, fenX;
    /**
     * Holds 1 or -1 and is negated on every applied or undone move; the span click copies it from
     * board.toMove. A negative value means Black is to move, which the highlight code uses to pick
     * White's token.
     */
    int Turn = 1;
    /**
     * Last non-empty depth and score, kept between engine lines so a line carrying only one of
     * them still shows both.
     */
    String depthDisplay = "";
    String evalDisplay = "";
    /**
     * Four-character best move last highlighted from engine output; the highlight is redrawn only
     * when a line reports a different move.
     */
    String mutareLive = "";
    /**
     * "DA" while analysis runs, "NU" otherwise; it gates engine commands, board highlights and the
     * textEngine header.
     */
    String engineActive = "NU";
    /**
     * Space-separated coordinate moves from the start, the exact list sent after "position
     * startpos moves"; its word count also decides whose point of view a score is shown from.
     */
    String sirMutari = "";
    final String TAG = "StartChessEngine";
    final String APP_EMAIL = "support@mail.example";
    Intent engineIntent;
    private static final int PREFERENCES_REQUEST_CODE = 1;
    static final int HOMEPAGE_REQUEST_CODE = 10;
    private static final String GUI_PROCESS_NAME = "START_STOCKFISH";
    public Handler hmain;
    static final int SOURCECODE_REQUEST_CODE = 20;
    public SharedPreferences enginePrefs;
    /**
     * Both Handlers are created on the main thread while the activity is constructed, so their
     * runnables run there; the counters limit how many times each runnable reschedules itself.
     */
    public Handler handlerEngineIsready = new Handler();
    public Handler handlerEngineUciOptions = new Handler();
    int handlerEngineIsreadyCnt = 0;
    int handlerEngineUciOptionsCnt = 0;
    IChessEngineService engineService;
    EngineServiceConnection engineServiceConnection;
    /**
     * Collects engine lines that are not otherwise used, each followed by a blank line; reset by
     * TrimiteComanda and by StockfishEngine.startEngine.
     */
    StringBuffer infoText;
    boolean isAboutApp = true;
    boolean stopService = true;
    String currentProcess = "";
    boolean processAlive;
    boolean isReady = false;
    String pgn = "";
    String IdLinie = "";
    String culoare = "white";
    String NumarMutari = "";
    String userLogat = "";
    TextView textLine;
    TextView textEngine, textMutariEngine, textDepth, textEval, textPGN;
    ProgressBar progressBar1;
    int startFirst = 0;
    Board board;
    private long mLastClickTime = 0;
    Handler handlerVali = null;
    String evalFlag = "GO";
    String enginePornit = "NU";
    String pgnFromTo = "";
    String linieMutari = "";
    /**
     * First move of the last parsed principal variation, in Move.toString form, shown in red after
     * depth and score.
     */
    String MutareCurentaDisplay = "";
    String PrimaConectare = "DA";
    /**
     * Set to 1 by the promotion branch of SendMutare and cleared right after it negates
     * board.toMove; UrmeazaPromovare is 1 while a promotion dialog is pending.
     */
    int Promovare = 0;
    int UrmeazaPromovare = 0;

    /**
     * "DA" after the first hand-made move since the last return to the stored line; the three
     * fields below hold sirMutari, Turn and NrMutare as they were before that move, and Prev or
     * Next copies them back.
     */
    String InteractiuneUser = "NU";
    String sirMutariInteractiuneUser = "";
    int TurnInteractiuneUser = 1;
    int NrMutareInteractiuneUser = -1;

    Button btnPrev, btnNext;
    /**
     * Both start with the same clickable spans over the PGN text; once a click or button press
     * assigns ss = ss_orig they are one object, so span changes land on both.
     */
    SpannableString ss,ss_orig;
    /**
     * Green span from the last move click, removed before the next highlight so only one move
     * appears marked.
     */
    BackgroundColorSpan greenBackOld;
    String DarkTheme = "", TemaPiese = "";

    ScrollView scrollView1;
    int lineNumber;
    /**
     * Highlight span added by the last Prev or Next press, removed before a new one is set.
     */
    ClickableSpan clickableSpanOld;
    private TextView textLineNumber;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView or the platform throws; the action bar is
        // requested and then hidden at once.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();

        // Mode 0 is Context.MODE_PRIVATE; this file holds the theme, piece set, login and sound
        // settings read below.
        pref = getApplicationContext().getSharedPreferences("Chess4everPref", 0); // 0 - for private mode
        editor = pref.edit();
        DarkTheme = pref.getString("DarkTheme", "");
        TemaPiese = pref.getString("TemaPiese", "");

        // "DA" in the DarkTheme preference selects the dark layout; both layouts have to define
        // every view id looked up below.
        if (DarkTheme.equals("DA")) {
            setContentView(R.layout.activity_view_single_line_dark);
        } else {
            setContentView(R.layout.activity_view_single_line); // Initiate The Board layout
        }

        userLogat = pref.getString("userLogat", "");
        SoundPornit = pref.getInt("Sound", 1);
        BoardSound = pref.getInt("BoardSound", R.raw.move10);

        // One simultaneous stream on the music stream; the third argument, 0, is the default
        // quality.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                loaded = true;
            }
        });
        // Loading is asynchronous: soundID is valid at once, but playback works only after the
        // callback above sets loaded.
        soundID = soundPool.load(this, BoardSound, 1);

        Bundle b = getIntent().getExtras();

        // Without extras the defaults stay: empty pgn, white orientation, empty NumarMutari.
        // NumarMutari is parsed below as the last half-move index that gets a span.
        if (b != null) {
            pgn = b.getString("pgn"); // get pgn
            IdLinie = b.getString("IdLinie"); // get IdLinie
            culoare = b.getString("culoare"); // get culoare
            NumarMutari = b.getString("NumarMutari").trim(); // get NumarMutari
        }

        // getEnginePrefs reads enginePrefs, so it must be assigned first. clearData defaults to
        // true, so the first run wipes the data directory, and clearApplicationData then stores
        // false.
        enginePrefs = getSharedPreferences("engine", Activity.MODE_PRIVATE);
        getEnginePrefs();
        boolean clearData = enginePrefs.getBoolean("clearData", true);

        if (clearData) {
            clearApplicationData();
        }

        textLineNumber = (TextView) findViewById(R.id.textLineNumber);
        textLineNumber.setText("Line no: " + IdLinie);

        scrollView1 = (ScrollView)findViewById(R.id.scrollView1);

        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        // Despite the name this is in pixels; the board is a square as wide as the screen.
        float dpWidth = displayMetrics.widthPixels;

        chessBoard = (ChessBoardView) findViewById(R.id.chessBoard);

        RelativeLayout.LayoutParams relativeParams;
        // Piece sets whose name contains " 3D" get an extra eighth of the width in height, one
        // square row: on a 1080-pixel screen the view is 1080 x 1215 (ceil(1080/8) = 135). On
        // non-tablets it is placed below rl_sus with a negative top margin of that size,
        // overlapping the view above by one row.
        if (TemaPiese.contains(" 3D")) {
            relativeParams = new RelativeLayout.LayoutParams(Math.round(dpWidth), Math.round(dpWidth) + (int) Math.ceil(dpWidth / 8f));

            if (!getResources().getBoolean(R.bool.isTablet)) {
                relativeParams.topMargin = (int) Math.ceil(dpWidth / 8f) * -1;
                relativeParams.addRule(RelativeLayout.BELOW, R.id.rl_sus);
            }
        } else {
            relativeParams = new RelativeLayout.LayoutParams(Math.round(dpWidth), Math.round(dpWidth));
            relativeParams.addRule(RelativeLayout.BELOW, R.id.rl_sus);
        }

        chessBoard.setLayoutParams(relativeParams);


        // initialize the brain of the board
        board = new Board();
        // The model starts at the standard initial position; move clicks later replace it with a
        // FEN from fenX.
        board.fromFEN("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"); // Create the Board and Pieces Position
        chessBoard.setBoard(board); // Set the Board UI Position
        chessBoard.setMoveListener(this); // Enabling Chess Engine
        chessBoard.setWhiteEnabled(true);
        chessBoard.setBlackEnabled(true); // Set Both Piece to be movable
        chessBoard.setZOrderOnTop(true);
        chessBoard.getHolder().setFormat(PixelFormat.TRANSPARENT);

        // For a black line the view is flipped and given its own board again.
        if(culoare.equals("black")) {
            chessBoard.setFlipped(true);
            chessBoard.setBoard(chessBoard.board);
        }

        // fenHistory starts with the initial FEN so that it holds one entry more than the moves
        // applied.
        fenHistory.add("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");

        textEngine = (TextView) findViewById(R.id.textEngine);
        textMutariEngine = (TextView) findViewById(R.id.textMutariEngine);
        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);

        // The socket and hmain are set up before the spans exist; span clicks and Next return
        // early until pgnX arrives.
        ConnectToNodeJS();
        textPGN = (TextView) findViewById(R.id.textPGN);
        textPGN.setText(pgn);

        ss = new SpannableString(pgn);
        ss_orig = new SpannableString(pgn);
        int indexFrom,indexTo;
        // Wraps half-moves 0 through NumarMutari inclusive. An even i is White's move number
        // i/2+1, an odd i Black's move number (i+1)/2, so i = 0 and 1 give move 1 and i = 2 and 3
        // give move 2. For "1. e4 e5 2. Nf3", i = 0 finds "1. " at 0 and spans [3,5) "e4"; i = 1
        // skips past the next space and spans [6,8) "e5".
        for (int i = 0; i <= Integer.valueOf(NumarMutari).intValue(); i++) {
            Double linie = null;

            if (Integer.valueOf(i%2).equals(0)) {
                linie = Double.valueOf(i/2 + 1);
            }
            if(Integer.valueOf(i%2).equals(1)) {
                linie = Double.valueOf(i/2.0 + 0.5);
            }
            int linieNr = linie.intValue();
            if(Integer.valueOf(i%2).equals(0)) {
                indexFrom = pgn.indexOf(linieNr + ". ") + (linieNr + ". ").length();
                indexTo = pgn.indexOf(" ",indexFrom+1);
                // A move at the end of the text has no following space, so the range runs to the
                // text length.
                if(indexTo<0){
                    indexTo = pgn.length();
                }
            }else{
                indexFrom = pgn.indexOf(linieNr + ". ") + (linieNr + ". ").length();
                int indexSpace = pgn.indexOf(" ",indexFrom+1);
                if(indexSpace<0){
                    indexSpace = pgn.length();
                }
                indexFrom = indexSpace+1;
                indexTo   = pgn.indexOf(" ",indexSpace+2);
                if(indexTo<0){
                    indexTo = pgn.length();
                }
            }

            // Copies captured by the span: the half-move index and its character range in the PGN
            // text.
            final int iFinal = i;
            final int indexFromFinal = indexFrom;
            final int indexToFinal = indexTo;
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (pgnX == null) return; // the line has not come from the server yet
                    // Clicking a move returns to the stored line and drops any side-line state.
                    InteractiuneUser = "NU";
                    String fen = "";
                    if(DarkTheme.equals("DA")){
                        textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color));
                    }else {
                        textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.alb));
                    }
                    // The four histories are rebuilt from scratch for the clicked half-move.
                    moveHistory.clear();
                    moveHistoryVali.clear();
                    fenHistory.clear();
                    mutariHistory.clear();
                    // The pgnX entry read in each pass is iJ + 1, which equals the loop's i; after
                    // a full replay iJ equals iFinal and selects the move to highlight.
                    int iJ = -1;
                    try {
                        try {
                            // The board jumps straight to the FEN after the clicked move; the loop
                            // below only rebuilds the histories and does not apply moves to it.
                            fen = fenX.getJSONObject(iFinal).getString("fen");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        board = new Board();
                        board.fromFEN(fen);

                        chessBoard.setBoard(board); // Set the Board UI Position
                        chessBoard.setWhiteEnabled(true);
                        chessBoard.setBlackEnabled(true); // Set Both Piece to be movable

                        NrMutare = iFinal;

                        // replay every move up to and including the clicked one; any failure stops the replay
                        for (int i = 0; i <= iFinal; i++) {
                            String piece = "";
                            String color = "";
                            String capture = "";
                            String promotion = "";
                            String flags = "";
                            String from = "";
                            String to = "";

                            try {
                                from = pgnX.getJSONObject(iJ + 1).getString("from");
                                to = pgnX.getJSONObject(iJ + 1).getString("to");
                                flags = pgnX.getJSONObject(iJ + 1).getString("flags");
                                piece = pgnX.getJSONObject(iJ + 1).getString("piece");
                                color = pgnX.getJSONObject(iJ + 1).getString("color");
                                capture = "";
                                if (pgnX.getJSONObject(iJ + 1).has("captured"))
                                    capture = pgnX.getJSONObject(iJ + 1).getString("captured");
                                promotion = "";
                                if (pgnX.getJSONObject(iJ + 1).has("promotion"))
                                    promotion = pgnX.getJSONObject(iJ + 1).getString("promotion");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Integer from_cord = Campuri.get(from);
                            Integer to_cord = Campuri.get(to);

                            // Promotion letters map to the Move.info codes used across this class:
                            // n = 1, b = 2, r = 3, q = 4, the mapping SendMutare reverses.
                            String promotionPiece = "";
                            if (!promotion.equals("")) {
                                if (promotion.equals("n")) {
                                    promotionPiece = "1";
                                }
                                if (promotion.equals("b")) {
                                    promotionPiece = "2";
                                }
                                if (promotion.equals("r")) {
                                    promotionPiece = "3";
                                }
                                if (promotion.equals("q")) {
                                    promotionPiece = "4";
                                }
                            }

                            int enPassantSquare = 0;
                            int captured = 0;
                            if (flags.equals("e")) { // en-passant
                                enPassantSquare = to_cord;
                                captured = 1;
                            }

                            if (flags.equals("c")) { // castling
                                captured = 1;
                            }

                            // Piece code of the mover: pawn 1, knight 2, bishop 3, rook 4, queen
                            // 5, king 6, negative for Black; for example piece "n" with color "b"
                            // gives -2.
                            int value = 0;
                            if (piece.equals("p") && color.equals("w")) {
                                value = 1;
                            }
                            if (piece.equals("n") && color.equals("w")) {
                                value = 2;
                            }
                            if (piece.equals("b") && color.equals("w")) {
                                value = 3;
                            }
                            if (piece.equals("r") && color.equals("w")) {
                                value = 4;
                            }
                            if (piece.equals("q") && color.equals("w")) {
                                value = 5;
                            }
                            if (piece.equals("k") && color.equals("w")) {
                                value = 6;
                            }

                            if (piece.equals("p") && color.equals("b")) {
                                value = -1;
                            }
                            if (piece.equals("n") && color.equals("b")) {
                                value = -2;
                            }
                            if (piece.equals("b") && color.equals("b")) {
                                value = -3;
                            }
                            if (piece.equals("r") && color.equals("b")) {
                                value = -4;
                            }
                            if (piece.equals("q") && color.equals("b")) {
                                value = -5;
                            }
                            if (piece.equals("k") && color.equals("b")) {
                                value = -6;
                            }

                            //captured
                            if (capture.equals("p") && color.equals("w")) {
                                captured = -1;
                            }
                            if (capture.equals("n") && color.equals("w")) {
                                captured = -2;
                            }
                            if (capture.equals("b") && color.equals("w")) {
                                captured = -3;
                            }
                            if (capture.equals("r") && color.equals("w")) {
                                captured = -4;
                            }
                            if (capture.equals("q") && color.equals("w")) {
                                captured = -5;
                            }
                            if (capture.equals("k") && color.equals("w")) {
                                captured = -6;
                            }

                            if (capture.equals("p") && color.equals("b")) {
                                captured = 1;
                            }
                            if (capture.equals("n") && color.equals("b")) {
                                captured = 2;
                            }
                            if (capture.equals("b") && color.equals("b")) {
                                captured = 3;
                            }
                            if (capture.equals("r") && color.equals("b")) {
                                captured = 4;
                            }
                            if (capture.equals("q") && color.equals("b")) {
                                captured = 5;
                            }
                            if (capture.equals("k") && color.equals("b")) {
                                captured = 6;
                            }

                            // Every rebuilt Move carries all four castling rights set to true.
                            Move move = new Move(from_cord, to_cord, value, captured, enPassantSquare,
                                    new boolean[]{true, true, true, true}, promotionPiece);

                            moveHistory.add(move);
                            moveHistoryVali.add(move);
                            // fenMutare is the board's FEN with its last field, the full-move
                            // number, reduced by one: "… b KQkq e3 0 1" becomes "… b KQkq e3 0 0".
                            // The board does not change inside this loop, so each entry is built
                            // from the clicked position.
                            String fenMutareTemp = board.toFEN().substring(board.toFEN().lastIndexOf(" ") + 1);
                            String fenMutare = board.toFEN().substring(0, board.toFEN().lastIndexOf(" ")) + " " +
                                    String.valueOf(Integer.valueOf(fenMutareTemp) - 1);
                            fenHistory.add(fenMutare);
                            mutariHistory.add(from + to + promotion);

                            sirMutari = "";
                            // sirMutari is rebuilt with a space after every move, e.g. "e2e4 e7e5
                            // "; Java's split drops the trailing empty token when the score code
                            // counts moves.
                            for (int i1 = 0; i1 < mutariHistory.size(); i1++) sirMutari += mutariHistory.get(i1) + " ";
                            iJ++;
                        }
                    } catch (Exception e) {
                        Log.e("ERR AICI", ": " + e.toString());
                    }

                    // Turn follows the side to move in the loaded FEN, 1 or -1.
                    Turn = board.toMove;

                    // The engine restarts only when more than 1000 ms have passed since the last
                    // click or move; clicks 600 ms apart leave it analysing the earlier position.
                    // mLastClickTime is updated either way.
                    if ((SystemClock.elapsedRealtime() - mLastClickTime < 1000)) {
                        // Do nothing
                    } else {
                        if(engineActive.equals("DA")) {
                            if (mutariHistory.size() > 0) {
                                // stop ends the running search, Contempt is reset to 0, the
                                // position is rebuilt from the start plus sirMutari, and go
                                // infinite searches until the next stop.
                                stockfish.sendCommand("stop\nsetoption name Contempt value 0\nposition startpos moves " + sirMutari + "\ngo infinite");
                            } else {
                                stockfish.sendCommand("stop\nsetoption name Contempt value 0\nposition startpos\ngo infinite");
                            }
                        }
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    Log.e("sirMutari span click", ": " + sirMutari);
                    // The green highlight moves to this span's range; the previous green span and
                    // any span the buttons added are removed first.
                    ss = ss_orig;
                    ss.removeSpan(clickableSpanOld);
                    ss.removeSpan(greenBackOld);
                    BackgroundColorSpan greenBack = new BackgroundColorSpan(getApplicationContext().getResources().getColor(R.color.verde));
                    ss.setSpan(greenBack, indexFromFinal, indexToFinal, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    greenBackOld=greenBack;
                    textPGN.setText(ss);
                    if(DarkTheme.equals("DA")){
                        textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color));
                    }else {
                        textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.alb));
                    }

                    //selectez pe tabla
                    String Mutare = pgnFromTo.split(" ")[iJ];
                    String from = Mutare.substring(0,2);
                    String to = Mutare.substring(2,4);
                    int fromR = Integer.valueOf(Squares.get(from).substring(0,1));
                    int fromF = Integer.valueOf(Squares.get(from).substring(1));
                    int toR = Integer.valueOf(Squares.get(to).substring(0,1));
                    int toF = Integer.valueOf(Squares.get(to).substring(1));

                    chessBoard.selectSquareAlbastru(fromF, fromR, toF, toR, System.currentTimeMillis());
                    // Sends the synthetic touch release built in ValiMagicFix after the squares
                    // are marked.
                    ValiMagicFix(chessBoard);
                }
                
                @Override
                public void updateDrawState(TextPaint ds) {// override updateDrawState
                    super.updateDrawState(ds);
                    if(DarkTheme.equals("DA")){
                        ds.setColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color_cccccc));
                        ds.setUnderlineText(false); // set to false to remove underline
                        ds.bgColor = getApplicationContext().getResources().getColor(R.color.dark_theme_color);
                    }else {
                        ds.setColor(getApplicationContext().getResources().getColor(R.color.negru));
                        ds.setUnderlineText(false); // set to false to remove underline
                        ds.bgColor = getApplicationContext().getResources().getColor(R.color.alb);
                    }
                }
            };

            // A span is attached only to a non-empty range; a move number missing from the text
            // can produce an empty or reversed one.
            if (indexTo > indexFrom) {
                ss.setSpan(clickableSpan, indexFrom, indexTo, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss_orig.setSpan(clickableSpan, indexFrom, indexTo, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // LinkMovementMethod is what lets ClickableSpans inside a TextView receive taps.
        textPGN.setText(ss);
        textPGN.setMovementMethod(LinkMovementMethod.getInstance());

        Button btnPGN = (Button) findViewById(R.id.btnPGN);
        btnPGN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The clipboard gets the view's current text with any "PGN: " prefix removed.
                ClipData clip = ClipData.newPlainText("", textPGN.getText().toString().replace("PGN: ", ""));
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getApplicationContext(), "PGN copied to clipboard!", Toast.LENGTH_SHORT).show();
            }
        });








        final Button btnStart = (Button) findViewById(R.id.btnStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button button = (Button) v;
                // The button toggles on its own label, so the label text records whether analysis
                // was started here.
                if(button.getText().equals("Stop engine")) {
                    // stopEngine also resets engineActive, isReady and processAlive before the
                    // button's own fields are set below.
                    stockfish.stopEngine();

                    engineActive = "NU";
                    mutareLive = "";
                    button.setText("Start engine");
                    chessBoard.selectSquareEngine(99, 99, 99, 99, System.currentTimeMillis());
                    // Clearing is posted with a 100 ms delay, so it runs after runnables the
                    // engine's reader thread already queued on the main looper; those runnables
                    // write textMutariEngine without checking engineActive.
                    textEngine.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            textEngine.setText("");
                        }
                    }, 100);
                    textMutariEngine.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            textMutariEngine.setText("");
                        }
                    }, 100);
                } else if (((Button) v).getText().equals("Start engine")) {
                    Log.e("sirMutari START", ": " + sirMutari +
                            ", startFirst:" + startFirst +
                            ", Comanda: position startpos" + (sirMutari.equals("") ? "" : (" moves " + sirMutari)) +
                            "\ngo infinite");
                    engineActive = "NU";
                    enginePornit = "DA";
                    mutareLive = "";

                    // startFirst is set to 1 right before the check, so every press of Start
                    // creates a new StockfishEngine.
                    startFirst = 1;
                    //daca e primul start stare aplicatei schimba valoarea pe 1
                    if (Integer.valueOf(startFirst).equals(1)) {
                        stockfish = new StockfishEngine(getApplicationContext());

                        engineActive = "DA";
                        mutareLive = "";
                        // The first command turns NNUE off and sends the current position: with
                        // sirMutari "e2e4 e7e5 " the line is "position startpos moves e2e4 e7e5 ",
                        // and with an empty sirMutari just "position startpos".
                        stockfish.sendCommand("setoption name Use NNUE value false\n" +
                                "setoption name Contempt value 0\n" +
                                "position startpos" + (sirMutari.equals("") ? "" : (" moves " + sirMutari)) +
                                "\ngo infinite");
                    }
                    button.setText("Stop engine");
                    Toast.makeText(getBaseContext(), "Stockfish 16", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Both move buttons go to this class's onClick, which tells them apart by reference.
        btnPrev = (Button)findViewById(R.id.prevMove);
        btnPrev.setOnClickListener(this);

        btnNext = (Button)findViewById(R.id.nextMove);
        btnNext.setOnClickListener(this);








        // Initiating HashMap
        Campuri.put("a1", 0x00);
        Campuri.put("b1", 0x01);
        Campuri.put("c1", 0x02);
        Campuri.put("d1", 0x03);
        Campuri.put("e1", 0x04);
        Campuri.put("f1", 0x05);
        Campuri.put("g1", 0x06);
        Campuri.put("h1", 0x07);
        Campuri.put("a2", 0x10);
        Campuri.put("b2", 0x11);
        Campuri.put("c2", 0x12);
        Campuri.put("d2", 0x13);
        Campuri.put("e2", 0x14);
        Campuri.put("f2", 0x15);
        Campuri.put("g2", 0x16);
        Campuri.put("h2", 0x17);
        Campuri.put("a3", 0x20);
        Campuri.put("b3", 0x21);
        Campuri.put("c3", 0x22);
        Campuri.put("d3", 0x23);
        Campuri.put("e3", 0x24);
        Campuri.put("f3", 0x25);
        Campuri.put("g3", 0x26);
        Campuri.put("h3", 0x27);
        Campuri.put("a4", 0x30);
        Campuri.put("b4", 0x31);
        Campuri.put("c4", 0x32);
        Campuri.put("d4", 0x33);
        Campuri.put("e4", 0x34);
        Campuri.put("f4", 0x35);
        Campuri.put("g4", 0x36);
        Campuri.put("h4", 0x37);
        Campuri.put("a5", 0x40);
        Campuri.put("b5", 0x41);
        Campuri.put("c5", 0x42);
        Campuri.put("d5", 0x43);
        Campuri.put("e5", 0x44);
        Campuri.put("f5", 0x45);
        Campuri.put("g5", 0x46);
        Campuri.put("h5", 0x47);
        Campuri.put("a6", 0x50);
        Campuri.put("b6", 0x51);
        Campuri.put("c6", 0x52);
        Campuri.put("d6", 0x53);
        Campuri.put("e6", 0x54);
        Campuri.put("f6", 0x55);
        Campuri.put("g6", 0x56);
        Campuri.put("h6", 0x57);
        Campuri.put("a7", 0x60);
        Campuri.put("b7", 0x61);
        Campuri.put("c7", 0x62);
        Campuri.put("d7", 0x63);
        Campuri.put("e7", 0x64);
        Campuri.put("f7", 0x65);
        Campuri.put("g7", 0x66);
        Campuri.put("h7", 0x67);
        Campuri.put("a8", 0x70);
        Campuri.put("b8", 0x71);
        Campuri.put("c8", 0x72);
        Campuri.put("d8", 0x73);
        Campuri.put("e8", 0x74);
        Campuri.put("f8", 0x75);
        Campuri.put("g8", 0x76);
        Campuri.put("h8", 0x77);

        // Initiating HashMap
        CampuriInvers.put(0x00, "a1");
        CampuriInvers.put(0x01, "b1");
        CampuriInvers.put(0x02, "c1");
        CampuriInvers.put(0x03, "d1");
        CampuriInvers.put(0x04, "e1");
        CampuriInvers.put(0x05, "f1");
        CampuriInvers.put(0x06, "g1");
        CampuriInvers.put(0x07, "h1");
        CampuriInvers.put(0x10, "a2");
        CampuriInvers.put(0x11, "b2");
        CampuriInvers.put(0x12, "c2");
        CampuriInvers.put(0x13, "d2");
        CampuriInvers.put(0x14, "e2");
        CampuriInvers.put(0x15, "f2");
        CampuriInvers.put(0x16, "g2");
        CampuriInvers.put(0x17, "h2");
        CampuriInvers.put(0x20, "a3");
        CampuriInvers.put(0x21, "b3");
        CampuriInvers.put(0x22, "c3");
        CampuriInvers.put(0x23, "d3");
        CampuriInvers.put(0x24, "e3");
        CampuriInvers.put(0x25, "f3");
        CampuriInvers.put(0x26, "g3");
        CampuriInvers.put(0x27, "h3");
        CampuriInvers.put(0x30, "a4");
        CampuriInvers.put(0x31, "b4");
        CampuriInvers.put(0x32, "c4");
        CampuriInvers.put(0x33, "d4");
        CampuriInvers.put(0x34, "e4");
        CampuriInvers.put(0x35, "f4");
        CampuriInvers.put(0x36, "g4");
        CampuriInvers.put(0x37, "h4");
        CampuriInvers.put(0x40, "a5");
        CampuriInvers.put(0x41, "b5");
        CampuriInvers.put(0x42, "c5");
        CampuriInvers.put(0x43, "d5");
        CampuriInvers.put(0x44, "e5");
        CampuriInvers.put(0x45, "f5");
        CampuriInvers.put(0x46, "g5");
        CampuriInvers.put(0x47, "h5");
        CampuriInvers.put(0x50, "a6");
        CampuriInvers.put(0x51, "b6");
        CampuriInvers.put(0x52, "c6");
        CampuriInvers.put(0x53, "d6");
        CampuriInvers.put(0x54, "e6");
        CampuriInvers.put(0x55, "f6");
        CampuriInvers.put(0x56, "g6");
        CampuriInvers.put(0x57, "h6");
        CampuriInvers.put(0x60, "a7");
        CampuriInvers.put(0x61, "b7");
        CampuriInvers.put(0x62, "c7");
        CampuriInvers.put(0x63, "d7");
        CampuriInvers.put(0x64, "e7");
        CampuriInvers.put(0x65, "f7");
        CampuriInvers.put(0x66, "g7");
        CampuriInvers.put(0x67, "h7");
        CampuriInvers.put(0x70, "a8");
        CampuriInvers.put(0x71, "b8");
        CampuriInvers.put(0x72, "c8");
        CampuriInvers.put(0x73, "d8");
        CampuriInvers.put(0x74, "e8");
        CampuriInvers.put(0x75, "f8");
        CampuriInvers.put(0x76, "g8");
        CampuriInvers.put(0x77, "h8");

        // Initiating HashMap
        Squares.put("a1", "00");
        Squares.put("b1", "01");
        Squares.put("c1", "02");
        Squares.put("d1", "03");
        Squares.put("e1", "04");
        Squares.put("f1", "05");
        Squares.put("g1", "06");
        Squares.put("h1", "07");
        Squares.put("a2", "10");
        Squares.put("b2", "11");
        Squares.put("c2", "12");
        Squares.put("d2", "13");
        Squares.put("e2", "14");
        Squares.put("f2", "15");
        Squares.put("g2", "16");
        Squares.put("h2", "17");
        Squares.put("a3", "20");
        Squares.put("b3", "21");
        Squares.put("c3", "22");
        Squares.put("d3", "23");
        Squares.put("e3", "24");
        Squares.put("f3", "25");
        Squares.put("g3", "26");
        Squares.put("h3", "27");
        Squares.put("a4", "30");
        Squares.put("b4", "31");
        Squares.put("c4", "32");
        Squares.put("d4", "33");
        Squares.put("e4", "34");
        Squares.put("f4", "35");
        Squares.put("g4", "36");
        Squares.put("h4", "37");
        Squares.put("a5", "40");
        Squares.put("b5", "41");
        Squares.put("c5", "42");
        Squares.put("d5", "43");
        Squares.put("e5", "44");
        Squares.put("f5", "45");
        Squares.put("g5", "46");
        Squares.put("h5", "47");
        Squares.put("a6", "50");
        Squares.put("b6", "51");
        Squares.put("c6", "52");
        Squares.put("d6", "53");
        Squares.put("e6", "54");
        Squares.put("f6", "55");
        Squares.put("g6", "56");
        Squares.put("h6", "57");
        Squares.put("a7", "60");
        Squares.put("b7", "61");
        Squares.put("c7", "62");
        Squares.put("d7", "63");
        Squares.put("e7", "64");
        Squares.put("f7", "65");
        Squares.put("g7", "66");
        Squares.put("h7", "67");
        Squares.put("a8", "70");
        Squares.put("b8", "71");
        Squares.put("c8", "72");
        Squares.put("d8", "73");
        Squares.put("e8", "74");
        Squares.put("f8", "75");
        Squares.put("g8", "76");
        Squares.put("h8", "77");
    }

    /**
     * Opens a Socket.IO connection to the server_url string resource. On each connect it sends the
     * PGN text as "SendPgnFromTo"; the "ReceivePgnFromTo" reply stores pgnX and fenX and notifies
     * hmain, which builds pgnFromTo and hides the progress bar. Socket listeners run on the
     * library's own threads, so views are touched only from hmain.
     */
    public void ConnectToNodeJS() {

        try {
            socket = IO.socket(getString(R.string.server_url));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Runs on every connect, reconnects included, so the PGN is sent again each time.
                PrimaConectare = "NU";
                socket.emit("SendPgnFromTo", pgn);
            }
        }).on("ReceivePgnFromTo", new Emitter.Listener() {
            @Override
            public void call(Object... args1) {
                // args1[0] is the move array and args1[1] the FEN array; both fields are replaced
                // on every reply.
                pgnX = (JSONArray) args1[0];
                fenX = (JSONArray) args1[1];
                // A new Message has what = 0, so it reaches the default branch, which looks for
                // the "ReceivePgnFromTo:" prefix; any other text, such as a LoginError payload, is
                // shown as a toast.
                Message msg = new Message();
                msg.obj = "ReceivePgnFromTo:";
                hmain.sendMessage(msg);
            }
        }).on("LoginError", new Emitter.Listener() {
            @Override
            public void call(Object... args1) {
                Message msg = new Message();
                msg.obj = args1[0].toString();
                hmain.sendMessage(msg);
            }
        }).on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args1) {
                Log.e("disconnect", "disconnect");
            }
        });

        socket.connect();


        // Created on the main thread during onCreate, so messages are handled there; it is
        // assigned after socket.connect() within the same call.
        hmain = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        break;
                    case 2:
                        break;
                    default:
                        // Builds pgnFromTo as space-separated from+to+promotion tokens: moves
                        // e2-e4 and e7-e5 give "e2e4 e7e5", and a promotion adds its letter,
                        // "a7a8q". It appends to the existing value, so a second reply extends the
                        // string.
                        if(msg.obj.toString().startsWith("ReceivePgnFromTo:")) {
                            for (int i = 0; i < pgnX.length(); i++) {
                                try {
                                    JSONObject jsonObject = pgnX.getJSONObject(i);
                                    String from = jsonObject.get("from").toString();
                                    String to = jsonObject.get("to").toString();
                                    jsonObject.get("flags").toString();

                                    String promotion = "";
                                    if(jsonObject.has("promotion")) promotion = jsonObject.get("promotion").toString();
                                    pgnFromTo += from + to + promotion + " ";

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            pgnFromTo = pgnFromTo.trim();

                            progressBar1.setVisibility(View.GONE);
                        } else {
                            String str = (String) msg.obj;
                            Toast.makeText(getBaseContext(), str, Toast.LENGTH_SHORT).show();
                        }
                }
            }
        };
    }

    /**
     * Disconnects the socket, cancels both polling runnables, sends quit to and unbinds any
     * service process, stops the in-process engine and frees the sound pool.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        socket.disconnect();
        handlerEngineIsready.removeCallbacks(mUpdateEngineIsready);
        handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
        releaseEngineService(true);
        if (stockfish != null) stockfish.stopEngine();
        soundPool.release();
    }

    /**
     * Cancels the pollers, releases the service and the sound pool, then finishes without calling
     * the superclass; the in-process engine is stopped later in onDestroy.
     */
    @Override
    public void onBackPressed () {
        handlerEngineIsready.removeCallbacks(mUpdateEngineIsready);
        handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
        releaseEngineService(true);

        soundPool.stop(soundID);
        soundPool.release();

        this.finish();
    }

    /**
     * Whatever the request or result, the engine preferences are read again and the log setting is
     * resent to the service.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        getEnginePrefs();
    }

    /**
     * Sends SET_LOGFILE_ON or SET_LOGFILE_OFF according to the "logOn" engine preference; with no
     * bound service getInfoFromEngineService returns "" and nothing is sent.
     */
    private void getEnginePrefs() {
        boolean logOn = enginePrefs.getBoolean("logOn", false);
        if (logOn) {
            getInfoFromEngineService("SET_LOGFILE_ON");
        } else {
            getInfoFromEngineService("SET_LOGFILE_OFF");
        }
    }

    /**
     * startService keeps the service running apart from the binding, and bindService with
     * BIND_AUTO_CREATE delivers the binder to EngineServiceConnection.onServiceConnected, which
     * starts the process.
     */
    private void initEngineService() {
        engineServiceConnection = new EngineServiceConnection();
        engineIntent = new Intent(ENGINE_STOCKFISH);
        engineIntent.setPackage("cde.com.chess4ever");
        startService(engineIntent);
        bindService(engineIntent, engineServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Starts the service's process and, if it is alive, sends "isready" and begins polling with
     * mUpdateEngineIsready after 100 ms with a fresh counter; otherwise it only queries
     * CURRENT_PROCESS.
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
     * Sends "quit" to a live service process and clears the ready flags; with quit true it also
     * unbinds, and the exception unbindService raises when nothing is bound is only logged.
     */
    private void releaseEngineService(boolean quit) {
        if (processAlive) {
            writeLineToProcess("quit");
            isReady = false;
            processAlive = false;
        }

        if (quit) {
            try {
                unbindService(engineServiceConnection);
                engineServiceConnection = null;
            } catch (Exception ex) {
                Log.e("ex", ": " + ex);
            }
        }
    }

    /**
     * Receives the binder once bindService succeeds, and clears engineService if the service's
     * process goes away.
     */
    class EngineServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(
                ComponentName name,
                IBinder service
        ) {
            // asInterface wraps the binder in the AIDL proxy that startProcess, writeLineToProcess
            // and readLineFromProcess call.
            engineService = IChessEngineService.Stub.asInterface(service);

            try {
                // Waits 100 ms on the main thread before starting the process; an interrupt only
                // ends the wait early.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            startEngine();
            Log.e("CONNECTED 0", "CONNECTED 0");
            // The engine counts as started, but engineActive stays "NU", so output read on this
            // path does not mark board squares or write the textEngine header until Start sets it.
            engineActive = "NU";
            enginePornit = "DA";
            mutareLive = "";

            startFirst = 1;
        }

        @Override
        public void onServiceDisconnected(
                ComponentName arg0
        ) {
            engineService = null;
            Log.e("DISCONNECTED", "DISCONNECTED");
        }
    }

    /**
     * Reads one line from the service process with a 1000 ms timeout, renders it if it is analysis
     * output, and reposts itself every 30 ms until "readyok" arrives. It gives up after 15000
     * polls (at least 450 s of 30 ms delays) or on a line containing "bestxmove" or "depth 36",
     * then sends quit through releaseEngineService(false) without unbinding.
     */
    public Runnable mUpdateEngineIsready = new Runnable() {
        public void run() {
            String fromProcess = readLineFromProcess(1000);
            Log.e("sssssss mUpdateEngineIsready 1", ": " + fromProcess);

            // Empty reads, the exact "info depth 0 score mate 0" line and positions the model
            // reports through isEndgame are not rendered; the ready check below still runs for
            // them.
            if(fromProcess != null && !fromProcess.equals("") && !fromProcess.equals("info depth 0 score mate 0") && !board.isEndgame()) {

                // "readyok" and the engine's identification line carry no analysis.
                if(!fromProcess.equals("readyok") && !fromProcess.contains("Stockfish")) {

                    Log.e("AM INTRAT", "AM INTRAT !!!!!!!!!!!!!");
                    String depthMsg = "", evalMsg = "";
                    if (fromProcess.indexOf("seldepth") >= 0)
                        depthMsg = fromProcess.substring(10, fromProcess.indexOf(" ", 11));
                    if (fromProcess.indexOf(" pv ") >= 0) {
                        // The first four characters after " pv " are the best move's from and to
                        // squares, e.g. "e2e4"; a promotion letter is left off here.
                        String bestMoveFromEngine = fromProcess.substring(fromProcess.indexOf(" pv ") + 4).substring(0, 4);
                        String from = bestMoveFromEngine.substring(0, 2);
                        String to = bestMoveFromEngine.substring(2);

                        int fromR = Integer.valueOf(Squares.get(from).substring(0, 1));
                        int fromF = Integer.valueOf(Squares.get(from).substring(1));
                        int toR = Integer.valueOf(Squares.get(to).substring(0, 1));
                        int toF = Integer.valueOf(Squares.get(to).substring(1));

                        if(!mutareLive.equals(bestMoveFromEngine) && engineActive.equals("DA")) {
                            chessBoard.selectSquareEngine(fromF, fromR, toF, toR, System.currentTimeMillis());
                            mutareLive = bestMoveFromEngine;
                        }
                    }
                    if (fromProcess.indexOf("score") >= 0) {
                        // Removing " cp " joins the number to "score": "score cp 35 nodes" becomes
                        // "score35 nodes", and the substring below takes "35". A mate line keeps
                        // its spaces, so the same substring yields " mate".
                        String substr = fromProcess.replace(" cp ", "");
                        // The move count tells who is to move; an odd count means Black. UCI
                        // scores are given for the side to move, so they are flipped to White's
                        // view: 35 after one move shows -0.35.
                        int mutari = sirMutari.split(" ").length;
                        if (sirMutari.equals("")) mutari = 0;
                        evalMsg = "0";

                        try {//5cp!!!!
                            evalMsg = substr.substring(substr.indexOf("score") + 5, substr.indexOf(" ", substr.indexOf("score") + 6));
                        } catch (Exception e) {
                        }

                        // Mate in 0 means the side to move is mated, so with Black to move (odd
                        // count) "#" is shown, otherwise "-#".
                        if (substr.indexOf("score mate 0") >= 0) {
                            if (mutari % 2 != 0) {
                                evalMsg = "#";
                            } else {
                                evalMsg = "-#";
                            }
                        } else if (evalMsg.indexOf("mate") >= 0) { // VERIFICA SA VAD LUI 6mate !!!!!
                                // For "score mate -3 nodes …" substr9 is "mate -3" and numerotare
                                // is "3"; the minus picks "-#3" over "#3", and an odd move count
                                // swaps the sign, so Black mating in 3 with Black to move shows
                                // "-#3".
                                String substr9 = substr.substring(substr.indexOf("score") + 6, substr.indexOf(" ", substr.indexOf("score") + 11));
                                String replacedEvalMsg = fromProcess.replace(" cp ", "");
                                String numerotare = replacedEvalMsg.substring(fromProcess.indexOf("mate ") + 5);
                                if (!numerotare.equals("0"))
                                    numerotare = numerotare.substring(0, numerotare.indexOf(" ")).replace("-", "");
                                if (substr9.indexOf("-") >= 0) {
                                    evalMsg = "-#" + numerotare;
                                } else {
                                    evalMsg = "#" + numerotare;
                                }

                                if (mutari % 2 != 0) {
                                    if (evalMsg.indexOf("-") >= 0) {
                                        evalMsg = "#" + numerotare;
                                    } else {
                                        evalMsg = "-#" + numerotare;
                                    }
                                }
                        } else {
                            // Centipawns to pawns: "35" becomes 0.35 and "-120" becomes -1.2.
                            evalMsg = String.valueOf(Double.valueOf(evalMsg) / 100);
                            if (mutari % 2 != 0) {
                                evalMsg = String.valueOf(Double.valueOf(evalMsg) * -1);
                            }
                        }
                    }
                    // Empty parts keep the previous values, so a line with a score but no seldepth
                    // still shows the last depth.
                    if (!depthMsg.equals("")) {
                        depthDisplay = depthMsg.trim();
                    }
                    if (!evalMsg.equals("")) {
                        evalDisplay = evalMsg.trim();
                    }
                    if (engineActive.equals("DA")) {
                        textEngine.setText(Html.fromHtml("Depth: " + depthDisplay + " eval: " + evalDisplay + " - <font color=#FF0000>" + MutareCurentaDisplay + "</font>"));
                    }

                    try {
                        if (fromProcess.indexOf(" pv ") >= 0) {
                            // linieMutari is the whole principal variation, e.g. "e2e4 e7e5 g1f3".
                            linieMutari = fromProcess.substring(fromProcess.indexOf(" pv ") + 4).trim();

                            // A scratch board copied from the view's FEN replays the variation so
                            // each Move is built against the position before it and printed with
                            // Move.toString.
                            Board brain = new Board();
                            brain.fromFEN(chessBoard.board.toFEN());
                            String linieMutariTipla = "";
                            for (int i = 0; i < linieMutari.split(" ").length; i++) {
                                String MutareSimpla = linieMutari.split(" ")[i];
                                String from = MutareSimpla.substring(0, 2);
                                String to = MutareSimpla.substring(2, 4);
                                String promotionPiece = "";
                                int from_cord = Campuri.get(from);
                                int to_cord = Campuri.get(to);
                                String promotion = "";
                                // Five-character moves carry a promotion letter, e.g. "a7a8q",
                                // mapped to the same 1–4 codes used elsewhere.
                                if (Integer.valueOf(MutareSimpla.length()).equals(5)) {
                                    promotion = MutareSimpla.substring(4, 5);
                                }
                                if (!promotion.equals("")) {
                                    //Promoting
                                    if (promotion.equals("n")) promotionPiece = "1"; //N = KNIGHT
                                    if (promotion.equals("b")) promotionPiece = "2"; //B = BISHOP
                                    if (promotion.equals("r")) promotionPiece = "3"; //R = ROOK
                                    if (promotion.equals("q")) promotionPiece = "4"; //Q = QUEEN
                                }

                                Move mx = new Move(brain, from_cord, to_cord);
                                if (!promotionPiece.equals("")) {
                                    mx.info = promotionPiece;
                                }
                                brain.doMove(mx);

                                linieMutariTipla += mx.toString() + " ";
                            }
                            textMutariEngine.setText(linieMutariTipla.trim());

                            try {
                                if (linieMutariTipla.trim().split(" ").length > 0) {
                                    // The first printed move becomes MutareCurentaDisplay and the
                                    // header is redrawn with it.
                                    MutareCurentaDisplay = linieMutariTipla.trim().split(" ")[0];
                                    textEngine.setText(Html.fromHtml("Depth: " + depthDisplay + " eval: " + evalDisplay + " - <font color=#FF0000>" + MutareCurentaDisplay + "</font>"));
                                }
                            } catch (Exception e) {
                                Log.e("linieMutariTipla.trim().split(' ')[0]", "linieMutariTipla.trim().split(' ')[0]");
                            }
                        }
                    } catch (Exception e) {
                        Log.e("ERR linieMutari", ": ceva nu a mers da e ok !!!!!!!!!!!!!!!!!!!!!");
                    }
                }
            }

            // readLineFromProcess returns "" rather than null when nothing could be read.
            if(fromProcess == null) fromProcess = "";
            // Readiness ends this polling and sets isReady.
            if (fromProcess.equals("readyok") | fromProcess.endsWith("readyok")) {
                isReady = true;
                handlerEngineIsready.removeCallbacks(mUpdateEngineIsready);

                Log.e("board.toFEN() readyok", ": " + board.toFEN());
            } else {
                handlerEngineIsreadyCnt += 1;
                // 15000 polls at 30 ms apart add up to at least 450 seconds of polling.
                if (handlerEngineIsreadyCnt < 15000 && fromProcess.indexOf("bestxmove") < 0 && fromProcess.indexOf("depth 36") < 0) {
                    handlerEngineIsready.postDelayed(mUpdateEngineIsready, 30);
                } else {
                    releaseEngineService(false);
                    handlerEngineIsready.removeCallbacks(mUpdateEngineIsready);
                }
            }
        }
    };


    /**
     * Renders lines containing "info" the same way as mUpdateEngineIsready, but waits for "uciok",
     * then sends Contempt 0 and the current position with go infinite through the in-process
     * engine. Other lines are appended to infoText while polling continues every 30 ms, up to
     * 15000 polls or a "bestxmove" line, after which the service process is told to quit.
     */
    public Runnable mUpdateEngineUciOptions = new Runnable() {
        public void run() {
            String t = readLineFromProcess(1000);
            Log.e("s", ": " + t);
            t = t.trim();

            // contains("info") also matches any line that merely holds that text.
            if (t.contains("info")) {
                Log.e("AM INTRAAAAAAAAAAAAT", "AM INTRAAAAAAAAAAAAT");

                String depthMsg = "", evalMsg = "";
                if (t.indexOf("seldepth") >= 0)
                    depthMsg = t.substring(10, t.indexOf(" ", 11));
                if (t.indexOf(" pv ") >= 0) {
                    String bestMoveFromEngine = t.substring(t.indexOf(" pv ") + 4).substring(0, 4);
                    String from = bestMoveFromEngine.substring(0, 2);
                    String to = bestMoveFromEngine.substring(2);

                    int fromR = Integer.valueOf(Squares.get(from).substring(0, 1));
                    int fromF = Integer.valueOf(Squares.get(from).substring(1));
                    int toR = Integer.valueOf(Squares.get(to).substring(0, 1));
                    int toF = Integer.valueOf(Squares.get(to).substring(1));

                    if(engineActive.equals("DA")) {
                        if (!mutareLive.equals(bestMoveFromEngine)) {
                            chessBoard.selectSquareEngine(fromF, fromR, toF, toR, System.currentTimeMillis());
                            mutareLive = bestMoveFromEngine;
                        }
                    }
                }
                if (t.indexOf("score") >= 0) {
                    String substr = t.replace(" cp ", "");
                    int mutari = sirMutari.split(" ").length;
                    if(sirMutari.equals("")) mutari = 0;
                    evalMsg = "0";

                    try {//5cp!!!!
                        evalMsg = substr.substring(substr.indexOf("score") + 5, substr.indexOf(" ", substr.indexOf("score") + 6));
                    } catch (Exception e) {}

                    if (substr.indexOf("score mate 0") >= 0) {
                        if(mutari%2!=0){
                            evalMsg = "#";
                        }else{
                            evalMsg = "-#";
                        }
                    }else if (evalMsg.indexOf("mate") >= 0) { // VERIFICA SA VAD LUI 6mate !!!!!
                        String substr9 = substr.substring(substr.indexOf("score") + 6, substr.indexOf(" ", substr.indexOf("score") + 11));
                        String replacedEvalMsg = t.replace(" cp ", "");
                        String numerotare = replacedEvalMsg.substring(t.indexOf("mate ") + 5);
                        if (!numerotare.equals("0")) numerotare = numerotare.substring(0, numerotare.indexOf(" ")).replace("-", "");
                        if (substr9.indexOf("-") >= 0){
                            evalMsg = "-#" + numerotare;
                        }else{
                            evalMsg = "#" + numerotare;
                        }

                        if(mutari%2!=0){
                            if(evalMsg.indexOf("-") >= 0){
                                evalMsg = "#" + numerotare;
                            }else{
                                evalMsg = "-#" + numerotare;
                            }
                        }
                    }else{
                        evalMsg = String.valueOf(Double.valueOf(evalMsg) / 100);
                        if(mutari%2!=0){
                            evalMsg = String.valueOf(Double.valueOf(evalMsg) * -1);
                        }
                    }
                }
                    if (!depthMsg.equals("")) {
                        depthDisplay = depthMsg.trim();
                    }
                    if (!evalMsg.equals("")) {
                        evalDisplay = evalMsg.trim();
                    }
                    if (engineActive.equals("DA")) {
                        textEngine.setText(Html.fromHtml("Depth: " + depthDisplay + " eval: " + evalDisplay + " - <font color=#FF0000>" + MutareCurentaDisplay + "</font>"));
                    }

                try {
                    if (t.indexOf(" pv ") >= 0) {
                        linieMutari = t.substring(t.indexOf(" pv ") + 4).trim();

                        Board brain = new Board();
                        brain.fromFEN(chessBoard.board.toFEN());
                        String linieMutariTipla = "";
                        for (int i = 0; i < linieMutari.split(" ").length; i++) {
                            String MutareSimpla = linieMutari.split(" ")[i];
                            String from = MutareSimpla.substring(0, 2);
                            String to = MutareSimpla.substring(2, 4);
                            String promotionPiece = "";
                            int from_cord = Campuri.get(from);
                            int to_cord = Campuri.get(to);
                            String promotion = "";
                            if (Integer.valueOf(MutareSimpla.length()).equals(5)) {
                                promotion = MutareSimpla.substring(4, 5);
                            }
                            if (!promotion.equals("")) {
                                //Promoting
                                //N = KNIGHT
                                //B = BISHOP
                                //R = ROOK
                                //Q = QUEEN
                                if (promotion.equals("n")) {
                                    // The else clears promotionPiece before the b, r and q checks,
                                    // which gives the same result as the single-line mapping in
                                    // the other copies.
                                    promotionPiece = "1";
                                }else{
                                    promotionPiece = "";
                                }
                                if (promotion.equals("b")) promotionPiece = "2";
                                if (promotion.equals("r")) promotionPiece = "3";
                                if (promotion.equals("q")) promotionPiece = "4";
                            }

                            Move mx = new Move(brain, from_cord, to_cord);
                            if (!promotionPiece.equals("")) {
                                mx.info = promotionPiece;
                            }
                            brain.doMove(mx);

                            linieMutariTipla += mx.toString() + " ";
                        }
                        textMutariEngine.setText(linieMutariTipla.trim());


                        try {
                            if (linieMutariTipla.trim().split(" ").length > 0) {
                                MutareCurentaDisplay = linieMutariTipla.trim().split(" ")[0];
                                textEngine.setText(Html.fromHtml("Depth: " + depthDisplay + " eval: " + evalDisplay + " - <font color=#FF0000>" + MutareCurentaDisplay + "</font>"));
                            }
                        } catch (Exception e) {
                            Log.e("linieMutariTipla.trim().split(' ')[0]", "linieMutariTipla.trim().split(' ')[0]");
                        }
                    }
                } catch (Exception e) {
                    Log.e("ERR linieMutari", ": ceva nu a mers da e ok !!!!!!!!!!!!!!!!!!!!!");
                }
            }

            if (t == null) t = "";
            if (t.equals("uciok") | t.endsWith("uciok")) {
                handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);

                Log.e("sirMutari UCIOK", ": " + sirMutari);
                // The position is built from the latest sirMutari when "uciok" arrives.
                stockfish.sendCommand("setoption name Contempt value 0\nposition startpos" + (sirMutari.equals("") ? "" : (" moves " + sirMutari)) + "\ngo infinite");
            } else {
                handlerEngineUciOptionsCnt += 1;
                if (handlerEngineUciOptionsCnt < 15000 && t.indexOf("bestxmove") < 0) {
                    if (t.length() > 0) {
                        // Each collected line is followed by a blank line.
                        infoText.append(t);
                        infoText.append("\n");
                        infoText.append("\n");
                    }

                    handlerEngineUciOptions.postDelayed(mUpdateEngineUciOptions, 30);
                } else {
                    releaseEngineService(false);
                    handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
                }
            }
        }
    };


    /**
     * Writes one command to the service process and resets infoText. "stop" only cancels the
     * options poller; anything else restarts it after 100 ms with its counter reset to 0.
     */
    private void TrimiteComanda(String cmd) {
        writeLineToProcess(cmd);
        infoText = new StringBuffer(2000);
        if(cmd.equals("stop")) {
            handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
        } else {
            handlerEngineUciOptionsCnt = 0;
            handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
            handlerEngineUciOptions.postDelayed(mUpdateEngineUciOptions, 100);
        }
    }





    /**
     * Reads the stream to its end in 4096-byte chunks and decodes the bytes as UTF-8. A read error
     * returns a fixed message instead of text; the stream is closed in finally, and a failing
     * close returns its own message, replacing even a successful result.
     */
    public String readFromStream(InputStream is) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] bu = new byte[4096];
            int len = 0;
            // read returns -1 at end of stream; the > 0 test also stops on a zero-length read.
            while ((len = is.read(bu)) > 0) {
                out.write(bu, 0, len);
            }
            String buffer = new String(out.toByteArray(), "UTF8");
            return buffer;
        } catch (IOException ex) {
            return "Couldn't load file" + ": manual";
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                return "Couldn't close file" + ": manual";
            }
        }
    }

    /**
     * Splits on runs of whitespace after trimming: "  e2e4   e7e5 " gives ["e2e4", "e7e5"], while
     * an all-blank string gives one empty token.
     */
    public String[] tokenize(String s) {
        String ss = s.trim();
        return ss.split("\\s+");
    }

    /**
     * Asks the bound service to start the process named GUI_PROCESS_NAME and records the answer in
     * processAlive. A RemoteException marks the process dead and drops the service, which later
     * calls check for.
     */
    public final void startProcess() {
        try {
            if (engineService != null) {
                processAlive = engineService.startNewProcess(GUI_PROCESS_NAME);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            processAlive = false;
            engineService = null;
        }
    }

    /**
     * Synchronized on the activity, so two callers can't interleave a restart with a write. A line
     * containing "startpos" first sends "quit" (that recursive call holds no "startpos", so it
     * goes one level deep) and starts a fresh process; the line is then written only if the
     * process is alive, and a RemoteException drops the service.
     */
    public final synchronized void writeLineToProcess(String line) {
        if (engineService != null) {
            try {
                if(line.contains("startpos")) {
                    this.writeLineToProcess("quit");
                    processAlive = engineService.startNewProcess(GUI_PROCESS_NAME);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (processAlive) {
                try {
                    engineService.writeLineToProcess(line);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    processAlive = false;
                    engineService = null;
                }
            }
        }
    }

    /**
     * Returns one line from the service process, passing timeout on to the service, or "" when
     * there is no service, the process is dead or the call failed.
     */
    public final String readLineFromProcess(int timeout) {
        String s = "";
        if (engineService != null) {
            if (processAlive) {
                try {
                    s = engineService.readLineFromProcess(timeout);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    processAlive = false;
                    engineService = null;
                }
            }
        }
        return s;
    }

    /**
     * Returns the service's answer to an info query such as CURRENT_PROCESS or SET_LOGFILE_ON, or
     * "" when unbound or when the call throws.
     */
    public String getInfoFromEngineService(String info) {
        String infoS = "";

        if (engineService != null) {
            try {
                infoS = engineService.getInfoFromEngineService(info);
            } catch (RemoteException e) {

            } catch (NullPointerException npe) {

            }
        }

        return infoS;
    }

    /**
     * Wipes the app data directory except lib and shared_prefs, then writes strength,
     * aggressiveness and logOn back (defaults 100, 50 and false) together with clearData false.
     * commit writes synchronously, so the next onCreate sees clearData false and skips the wipe.
     */
    public void clearApplicationData() {

        // These three values are read first and written back below.
        int progressStrength = enginePrefs.getInt("strength", 100);
        int progressAggressiveness = enginePrefs.getInt("aggressiveness", 50);
        boolean logOn = enginePrefs.getBoolean("logOn", false);
        Log.i("TAG", "progressStrength, progressAggressiveness, logOn: " + progressStrength + ", "
                + progressAggressiveness + ", " + logOn);

        File cacheDir = getCacheDir();
        // The parent of the cache directory is the app's data directory; every entry except "lib"
        // and "shared_prefs" is deleted.
        File appDir = new File(cacheDir.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib") && !s.equals("shared_prefs")) {
                    deleteDir(new File(appDir, s));
                    Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + s +
                            " DELETED *******************");
                }
            }
        }
        SharedPreferences.Editor editor = enginePrefs.edit();
        editor.putInt("strength", progressStrength);
        editor.putInt("aggressiveness", progressAggressiveness);
        editor.putBoolean("logOn", logOn);
        editor.putBoolean("clearData", false);
        editor.commit();
        getEnginePrefs();
    }

    /**
     * Deletes a file, or a directory depth-first after all its contents; it returns false as soon
     * as one child fails, leaving the remaining entries in place.
     */
    public static boolean deleteDir(File file) {
        if (file != null && file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(file, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return file.delete();
    }








    // Set the tile (from) and tile (to)
    // of the last move made
    private void postDoMove(Move m) {
        chessBoard.setLastMoveFrom(m.from);
        chessBoard.setLastMoveTo(m.to);
    }

    @Override
    // To make a move on board
    public void pieceMoved(Move m) {
        if (InteractiuneUser.equals("NU")) {
            InteractiuneUser = "DA";
            sirMutariInteractiuneUser = sirMutari;
            TurnInteractiuneUser = Turn;
            NrMutareInteractiuneUser = NrMutare;
        }

        chessBoard.setWhiteEnabled(true);
        chessBoard.setBlackEnabled(true);

        UrmeazaPromovare = 0;
        // Dividing the index by 16 gives the rank: a white pawn (1) landing on e8 = 0x74 = 116
        // gives 7, a black pawn (-1) landing on e1 = 0x04 gives 0.
        if ((m.piece == 1 && m.to / 16 == 7) || (m.piece == -1 && m.to / 16 == 0)) {
            UrmeazaPromovare = 1;
            chessBoard.undoMove(m);
            promotion(m);
        } else {
            // The outer trim handles the empty start: "" plus " e2e4" trims to "e2e4".
            sirMutari = (sirMutari.trim() + " " + CampuriInvers.get(m.from) + CampuriInvers.get(m.to)).trim();
            String fen = board.toFEN();
            String fenMutareTemp = board.toFEN().substring(board.toFEN().lastIndexOf(" ") + 1);
            String fenMutare = board.toFEN().substring(0, board.toFEN().lastIndexOf(" ")) + " " +
                    String.valueOf(Integer.valueOf(fenMutareTemp) - 1);

            if (culoare.equals("black")) {
                fen = board.toFEN();
            }

            Turn = Turn * -1;
            NrMutare += 1;

            //daca e ON trimite SUNETUL
            if (Integer.valueOf(SoundPornit).equals(1)) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Plays at the music stream's current level as a fraction: 7 of 15 gives about
                // 0.47 on both channels.
                float volume = actualVolume / maxVolume;

                if (loaded) {
                    soundPool.play(soundID, volume, volume, 1, 0, 1f);
                }
            }
            SendMutare(m);
        }
    }


    /**
     * Shows a dialog that a touch outside, the cancel call or any key can't close. List positions
     * 0–3 (Queen, Rook, Knight, Bishop) map to Move.info codes 4, 3, 1, 2; the choice goes to
     * SendMutare and the dialog is dismissed.
     */
    private void promotion(Move m) {

        final CharSequence[] items = {"\u265B Queen", "\u265C Rook", "\u265E Knight", "\u265D Bishop"};
        final Move move = m;
        AlertDialog.Builder alt_bld;
        if(DarkTheme.equals("DA")) {
            alt_bld = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        }else {
            alt_bld = new AlertDialog.Builder(this);
        }
        alt_bld.setTitle("Promote to:");

        alt_bld.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Stays 4, the queen code, if item falls outside 0–3.
                Integer promotionPiece = 4;

                if (Integer.valueOf(item).equals(0)) {
                    promotionPiece = 4;
                }
                if (Integer.valueOf(item).equals(1)) {
                    promotionPiece = 3;
                }
                if (Integer.valueOf(item).equals(2)) {
                    promotionPiece = 1;
                }
                if (Integer.valueOf(item).equals(3)) {
                    promotionPiece = 2;
                }

                move.info = String.valueOf(promotionPiece);
                SendMutare(move);

                dialog.dismiss();// dismiss the alertbox after chose option
            }
        });

        AlertDialog promotion = alt_bld.create();
        promotion.setCanceledOnTouchOutside(false);
        promotion.setCancelable(false);
        // consume every key so the choice cannot be skipped
        promotion.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                // Returning true marks every key, back included, as handled.
                return true;
            }
        });
        promotion.show();
    }

    /**
     * Completes a move for analysis. When m.info is set, as the promotion dialog does, it turns
     * the code back into a letter, appends the move to sirMutari, applies it to the view and the
     * model, flips Turn, advances NrMutare and plays the sound. In every case an active engine
     * restarts on the updated sirMutari and the click debounce time is reset.
     */
    private void SendMutare(Move m){
        String fen;

        if (m.info != null) {
            // Codes 1–4 map back to n, b, r, q, and any other code stays "q"; e7 to e8 as a knight
            // appends "e7e8n".
            String promotionChar = "q";
            if (m.info.equals("1")) promotionChar = "n";
            if (m.info.equals("2")) promotionChar = "b";
            if (m.info.equals("3")) promotionChar = "r";
            if (m.info.equals("4")) promotionChar = "q";

            sirMutari = sirMutari.trim() + " " + CampuriInvers.get(m.from) + CampuriInvers.get(m.to) + promotionChar;
            fen = board.toFEN();
            String fenMutareTemp = board.toFEN().substring(board.toFEN().lastIndexOf(" ") + 1);
            String fenMutare = board.toFEN().substring(0, board.toFEN().lastIndexOf(" ")) + " " +
                    String.valueOf(Integer.valueOf(fenMutareTemp) - 1);

            if (culoare.equals("black")) {
                fen = board.toFEN();
            }

            // move the piece on the board view
            chessBoard.movePiece(m.from, m.to, m.info);

            // apply the move to the background board
            board.doMove(m);

            Turn = Turn * -1;
            NrMutare += 1;

            //daca e ON trimite SUNETUL
            if (Integer.valueOf(SoundPornit).equals(1)) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                float volume = actualVolume / maxVolume;

                if (loaded) {
                    soundPool.play(soundID, volume, volume, 1, 0, 1f);
                }
            }

            Promovare = 1;
            UrmeazaPromovare = 0;
            chessBoard.setWhiteEnabled(true);
            chessBoard.setBlackEnabled(true);
        }

        String mutareCurenta = "";

        Log.e("LUCIACA", "LUCIACA" + m.from);
        mutareCurenta = m.toString();

        if (mutareCurenta.indexOf("=") >= 0)
            mutareCurenta = mutareCurenta.substring(mutareCurenta.indexOf("=") + 1).replace("+", "");

        // After the promotion branch the model's side to move is negated once more and the flag
        // cleared.
        if (Integer.valueOf(Promovare).equals(1)) {
            board.toMove = board.toMove * -1;
            Promovare = 0;
        }

        if (engineActive.equals("DA")) {
            evalFlag = "GO";

            if (sirMutari.length() > 0) {
                stockfish.sendCommand("stop\nsetoption name Contempt value 0\nposition startpos moves " + sirMutari + "\ngo infinite");
            } else {
                stockfish.sendCommand("stop\nsetoption name Contempt value 0\nposition startpos\ngo infinite");
            }
        }

        mLastClickTime = SystemClock.elapsedRealtime();
    }





    /**
     * Handles both move buttons; a press within 130 ms of the last click, move or engine restart
     * is ignored. Each side disables the other button while it works and enables it again at the
     * end, and the pressed button itself is disabled and handed to undoMoveVali or movePieceVali.
     */
    @Override
    public void onClick(View v) {
        if(SystemClock.elapsedRealtime() - mLastClickTime < 130) return;
        mLastClickTime = SystemClock.elapsedRealtime();

        String fen;

        if(v==btnPrev){
            btnNext.setEnabled(false);

            if(DarkTheme.equals("DA")){
                textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color));
            }else {
                textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.alb));
            }

            if (moveHistory.size() > 0) {

                // Leaving a side line: the saved stored-line state comes back and the model is
                // reloaded from fenX at moveHistory.size() - 1, the FEN after the last stored move
                // still applied.
                if (InteractiuneUser.equals("DA")) {
                    InteractiuneUser = "NU";
                    sirMutari = sirMutariInteractiuneUser;
                    Turn = TurnInteractiuneUser;
                    NrMutare = NrMutareInteractiuneUser;
                    if(DarkTheme.equals("DA")){
                        textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color));
                    }else {
                        textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.alb));
                    }

                    String fen1 = "";
                    try {
                        fen1 = fenX.getJSONObject(moveHistory.size()-1).getString("fen");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    board = new Board();
                    board.fromFEN(fen1);
                    chessBoard.setBoard(board); // Set the Board UI Position
                    chessBoard.setWhiteEnabled(true);
                    chessBoard.setBlackEnabled(true); // Set Both Piece to be movable
                }

                btnPrev.setEnabled(false);

                // Takes back the last stored move on the view; btnPrev, disabled just before, is
                // passed along.
                chessBoard.undoMoveVali(moveHistory.get(moveHistory.size() - 1), btnPrev);

                postDoMove(moveHistory.get(moveHistory.size() - 1));

                chessBoard.setWhiteEnabled(true);
                chessBoard.setBlackEnabled(true);

                // The move that becomes current after the undo is token NrMutare-1 of pgnFromTo
                // and is marked with selectSquareAlbastru. When NrMutare is 0 the start position
                // returns and no squares are marked.
                if (NrMutare > 0) {
                    //selectez pe tabla
                    String Mutare = pgnFromTo.split(" ")[NrMutare-1];
                    String from = Mutare.substring(0,2);
                    String to = Mutare.substring(2,4);
                    int fromR = Integer.valueOf(Squares.get(from).substring(0,1));
                    int fromF = Integer.valueOf(Squares.get(from).substring(1));
                    int toR = Integer.valueOf(Squares.get(to).substring(0,1));
                    int toF = Integer.valueOf(Squares.get(to).substring(1));

                    chessBoard.selectSquareAlbastru(fromF, fromR, toF, toR, System.currentTimeMillis());
                }

                moveHistory.remove(moveHistory.size() - 1);

                //daca e ON trimite SUNETUL
                if (Integer.valueOf(SoundPornit).equals(1)) {
                    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    float volume = actualVolume / maxVolume;

                    if (loaded) {
                        soundPool.play(soundID, volume, volume, 1, 0, 1f);
                    }
                }

                fen = fenHistory.get(fenHistory.size() - 1);
                fenHistory.remove(fenHistory.size() - 1);

                Turn = Turn * -1;
                NrMutare -= 1;

                // sirMutari is rebuilt from the shortened list, so the engine restarts from the
                // position before the undone move.
                mutariHistory.remove(mutariHistory.size()-1);
                sirMutari = "";
                for(int i =0; i<mutariHistory.size(); i++) sirMutari += mutariHistory.get(i)+" ";

                if(engineActive.equals("DA")) {
                    evalFlag = "GO";

                    if (mutariHistory.size() > 0) {
                        stockfish.sendCommand("stop\nsetoption name Contempt value 0\nposition startpos moves " + sirMutari + "\ngo infinite");
                    } else {
                        stockfish.sendCommand("stop\nsetoption name Contempt value 0\nposition startpos\ngo infinite");
                    }
                }

                mLastClickTime = SystemClock.elapsedRealtime();

                // Locates the new current move in the PGN text. With NrMutare 2 after the undo
                // (White's second move), 2 % 2 = 0 gives move 2 and Turn -1 picks the token after
                // "2. ". With NrMutare 1, 1/2.0 + 0.5 = 1 and Turn 1 picks Black's token of move
                // 1. At -1, Java's -1 % 2 is -1, so linie stays null and only the old span is
                // removed.
                String text = textPGN.getText().toString();
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Log.e("gigi", "gigi");
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {// override updateDrawState
                        super.updateDrawState(ds);
                        if (DarkTheme.equals("DA")) {
                            ds.setColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color_cccccc));
                        } else {
                            ds.setColor(getApplicationContext().getResources().getColor(R.color.negru));
                        }
                        ds.setUnderlineText(false); // set to false to remove underline
                        // These spans paint the green background themselves, so the current move
                        // stays marked until the span is removed.
                        ds.bgColor = getApplicationContext().getResources().getColor(R.color.verde);
                    }
                };
                Double linie = null;

                if (Integer.valueOf(NrMutare%2).equals(0)) {
                    linie = Double.valueOf(NrMutare/2 + 1);
                }
                if(Integer.valueOf(NrMutare%2).equals(1)) {
                    linie = Double.valueOf(NrMutare/2.0 + 0.5);
                }

                if(linie!=null){
                    int linieNr = linie.intValue();
                    int indexFrom,indexTo;

                    if(Turn<0){
                        indexFrom = text.indexOf(linieNr + ". ") + (linieNr + ". ").length();
                        indexTo = text.indexOf(" ",indexFrom+1);
                        if(indexTo<0){
                            indexTo = text.length();
                        }
                    }else{
                        indexFrom = text.indexOf(linieNr + ". ") + (linieNr + ". ").length();
                        int indexSpace = text.indexOf(" ",indexFrom+1);
                        if(indexSpace<0){
                            indexSpace = text.length();
                        }
                        indexFrom = indexSpace+1;
                        indexTo   = text.indexOf(" ",indexSpace+2);
                        if(indexTo<0){
                            indexTo = text.length();
                        }
                    }

                    ss = ss_orig;

                    ss.setSpan(clickableSpan, indexFrom, indexTo, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ss.removeSpan(clickableSpanOld);
                    ss.removeSpan(greenBackOld);
                    clickableSpanOld=clickableSpan;
                    try {
                        lineNumber=textPGN.getLayout().getLineForOffset(indexFrom);
                        if(lineNumber < 1) lineNumber = 1;
                        scrollView1.post(new Runnable() {
                            public void run() {
                                try {
                                    int scrollPosition = textPGN.getLayout().getLineTop(lineNumber - 1);
                                    scrollView1.scrollTo(0, scrollPosition);
                                }catch (Exception e){
                                    Log.e("ERR getLayout().getLineTop", ": " + e.toString());
                                }
                            }
                        });
                        // ss and ss_orig are one object here; setting it again makes the TextView
                        // take the new spans.
                        textPGN.setText(ss_orig);
                        textPGN.setText(ss);
                        textPGN.setMovementMethod(LinkMovementMethod.getInstance());
                    }catch (Exception e){
                        Log.e("ERR getLayout().getLineForOffset", ": " + e.toString());
                    }
                }else{
                    ss.removeSpan(clickableSpanOld);
                    textPGN.setText(ss);
                    textPGN.setMovementMethod(LinkMovementMethod.getInstance());
                }

            }else{
                // With no stored moves applied there is nothing to undo, so only the old highlight
                // is removed.
                ss.removeSpan(clickableSpanOld);
                textPGN.setText(ss);
                textPGN.setMovementMethod(LinkMovementMethod.getInstance());
            }

            btnNext.setEnabled(true);
        }else if(v==btnNext){
            if (pgnX == null) return; // the line has not come from the server yet
            btnPrev.setEnabled(false);

            if(DarkTheme.equals("DA")){
                textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color));
            }else {
                textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.alb));
            }

            try {
                if (engineActive.equals("DA")) {
                    chessBoard.selectSquareEngine(99, 99, 99, 99, System.currentTimeMillis());
                }
            } catch (Exception ex) {
                Log.e("ex", ": " + ex);
            }

                // Steps forward only while pgnX has an entry after the line's half-move (the one
                // saved before a side line).
                if((InteractiuneUser.equals("DA") ? NrMutareInteractiuneUser : NrMutare) < pgnX.length()-1) {
                    String fen1 = "";
                    // Leaving a side line restores the saved stored-line state before stepping
                    // forward from it.
                    if (InteractiuneUser.equals("DA")) {
                        InteractiuneUser = "NU";
                        sirMutari = sirMutariInteractiuneUser;
                        Turn = TurnInteractiuneUser;
                        NrMutare = NrMutareInteractiuneUser;
                        if(DarkTheme.equals("DA")){
                            textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color));
                        }else {
                            textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.alb));
                        }

                        try {
                            // On a JSON failure the board falls back to the initial position.
                            fen1 = fenX.getJSONObject(moveHistory.size()-1).getString("fen");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            fen1 = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
                        }
                        try {
                            board = new Board();
                            board.fromFEN(fen1);
                            chessBoard.setBoard(board); // Set the Board UI Position
                            chessBoard.setWhiteEnabled(true);
                            chessBoard.setBlackEnabled(true); // Set Both Piece to be movable
                        }catch (Exception e){
                            Log.e("ERR 1 board.fromFEN(fenMutare)", ": " + e.toString());
                        }
                    }

                    String from = "";
                    String to = "";
                    String promotion = "";

                    try {
                        // The next stored move is pgnX at NrMutare + 1; with NrMutare -1 that is
                        // the first move.
                        from = pgnX.getJSONObject(NrMutare+1).getString("from");
                        to   = pgnX.getJSONObject(NrMutare+1).getString("to");
                        pgnX.getJSONObject(NrMutare+1).getString("flags");
                        if(pgnX.getJSONObject(NrMutare+1).has("promotion"))
                            promotion = pgnX.getJSONObject(NrMutare+1).get("promotion").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    int from_cord= Campuri.get(from);
                    int to_cord  = Campuri.get(to);

                    String promotionPiece = "";
                    if(!promotion.equals("")) {
                        if (promotion.equals("n")) promotionPiece = "1";
                        if (promotion.equals("b")) promotionPiece = "2";
                        if (promotion.equals("r")) promotionPiece = "3";
                        if (promotion.equals("q")) promotionPiece = "4";
                    }

                    // The Move is built against the view's board before it moves, and all four
                    // castling rights are forced to true.
                    Move move = new Move(chessBoard.board, from_cord, to_cord);
                    move.castlingRights[0] = true;
                    move.castlingRights[1] = true;
                    move.castlingRights[2] = true;
                    move.castlingRights[3] = true;
                    btnNext.setEnabled(false);
                    // btnNext, disabled just before, is handed to the view together with the move
                    // and its promotion code.
                    chessBoard.movePieceVali(move.from, move.to, promotionPiece, btnNext);
                    moveHistory.add(move);
                    moveHistoryVali.add(move);
                    Turn = Turn * -1;

                    ValiMagicFix(chessBoard);


                    //daca e ON trimite SUNETUL
                    if (Integer.valueOf(SoundPornit).equals(1)) {
                        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        float volume = actualVolume / maxVolume;

                        if (loaded) {
                            soundPool.play(soundID, volume, volume, 1, 0, 1f);
                        }
                    }

                    // Same trimming as in the span click: the FEN's last field drops by one before
                    // it is stored.
                    String fenMutareTemp = board.toFEN().substring(board.toFEN().lastIndexOf(" ") + 1);
                    String fenMutare = board.toFEN().substring(0, board.toFEN().lastIndexOf(" ")) + " " +
                            String.valueOf(Integer.valueOf(fenMutareTemp) - 1);
                    fenHistory.add(fenMutare);
                    mutariHistory.add(from + to + promotion);

                    sirMutari = "";
                    for (int i = 0; i < mutariHistory.size(); i++) sirMutari += mutariHistory.get(i) + " ";

                    if (engineActive.equals("DA")) {
                        if (mutariHistory.size() > 0) {
                            stockfish.sendCommand("stop\nsetoption name Contempt value 0\nposition startpos moves " + sirMutari + "\ngo infinite");
                        } else {
                            stockfish.sendCommand("stop\nsetoption name Contempt value 0\nposition startpos\ngo infinite");
                        }
                    }

                    mLastClickTime = SystemClock.elapsedRealtime();

                    // NrMutare advances after the engine command so the highlight below finds the
                    // move just made.
                    NrMutare += 1;

                    String text = textPGN.getText().toString();
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Log.e("gigi", "gigi");
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {// override updateDrawState
                            super.updateDrawState(ds);
                            if (DarkTheme.equals("DA")) {
                                ds.setColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color_cccccc));
                            } else {
                                ds.setColor(getApplicationContext().getResources().getColor(R.color.negru));
                            }
                            ds.setUnderlineText(false); // set to false to remove underline
                            ds.bgColor = getApplicationContext().getResources().getColor(R.color.verde);
                        }
                    };
                    Double linie = null;

                    // Same half-move to move-number mapping as Prev; Turn was flipped above, so
                    // Turn -1 means White just moved and the token right after "N. " is
                    // highlighted.
                    if (Integer.valueOf(NrMutare % 2).equals(0)) {
                        linie = Double.valueOf(NrMutare / 2 + 1);
                    }
                    if (Integer.valueOf(NrMutare % 2).equals(1)) {
                        linie = Double.valueOf(NrMutare / 2.0 + 0.5);
                    }
                    int linieNr = linie.intValue();


                    int indexFrom, indexTo;

                    if (Turn < 0) {
                        indexFrom = text.indexOf(linieNr + ". ") + (linieNr + ". ").length();
                        indexTo = text.indexOf(" ", indexFrom + 1);
                        if (indexTo < 0) {
                            indexTo = text.length();
                        }
                    } else {
                        indexFrom = text.indexOf(linieNr + ". ") + (linieNr + ". ").length();
                        int indexSpace = text.indexOf(" ", indexFrom + 1);
                        if (indexSpace < 0) {
                            indexSpace = text.length();
                        }
                        indexFrom = indexSpace + 1;
                        indexTo = text.indexOf(" ", indexSpace + 2);
                        if (indexTo < 0) {
                            indexTo = text.length();
                        }
                    }

                    ss = ss_orig;

                    ss.setSpan(clickableSpan, indexFrom, indexTo, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ss.removeSpan(clickableSpanOld);
                    ss.removeSpan(greenBackOld);
                    clickableSpanOld = clickableSpan;
                    try {
                        lineNumber=textPGN.getLayout().getLineForOffset(indexFrom);
                        if(lineNumber-1 < 1) lineNumber = 1;
                        scrollView1.post(new Runnable() {
                            public void run() {
                                try {
                                    int scrollPosition = textPGN.getLayout().getLineTop(lineNumber - 1);
                                    scrollView1.scrollTo(0, scrollPosition);
                                }catch (Exception e){
                                    Log.e("ERR getLayout().getLineTop", ": " + e.toString());
                                }
                            }
                        });
                        textPGN.setText(ss_orig);
                        textPGN.setText(ss);
                        textPGN.setMovementMethod(LinkMovementMethod.getInstance());
                    }catch (Exception e){
                        Log.e("ERR getLayout().getLineForOffset", ": " + e.toString());
                    }

                }

            btnPrev.setEnabled(true);
        }
    }

    /**
     * Matches the signature Android uses for an android:onClick handler declared in a layout.
     * While analysis is active it stops both pollers and sends quit to the service process before
     * unbinding; the sound pool is freed and the activity finished in every case, leaving the
     * in-process engine to onDestroy.
     */
    public void goBack(View view)
    {
        if(engineActive.equals("DA")) {
            handlerEngineIsready.removeCallbacks(mUpdateEngineIsready);
            handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
            writeLineToProcess("quit");
            isReady = false;
            processAlive = false;
            releaseEngineService(true);
        }

        soundPool.stop(soundID);
        soundPool.release();

        this.finish();
    }

    /**
     * Builds a synthetic ACTION_UP at (0,0), with the down time now and the event time one
     * millisecond later, and dispatches it to the board view so its finger-lift handling runs
     * once.
     */
    private void ValiMagicFix(ChessBoardView chessBoard) {
        MotionEvent eve2 = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis()+1, MotionEvent.ACTION_UP, 0, 0, 0);
        chessBoard.dispatchTouchEvent(eve2);
    }

    /**
     * Runs the engine binary bundled as lib_stockfish.so in the app's native library directory as
     * a child process. Commands go to its standard input; a background thread reads standard
     * output line by line and posts each line to the main looper, where it is parsed like the
     * service lines and written to the activity's fields and views. As an inner class it shares
     * the activity's state.
     */
    public class StockfishEngine {
        private Process process;
        private BufferedReader outputReader;
        private BufferedWriter inputWriter;
        private Thread outputThread;
        private boolean isRunning = false;
        /**
         * Bound to the main looper, so the posted runnables may touch views.
         */
        Handler mainHandler = new Handler(Looper.getMainLooper());

        public StockfishEngine(Context context) {
            startEngine(context);
        }

        private void startEngine(Context context) {
            String stockfishPath = context.getApplicationInfo().nativeLibraryDir + "/lib_stockfish.so";

            // infoText is reset for each new engine before any of its output is collected.
            infoText = new StringBuffer(2000);

            try {
                // A missing or non-executable file throws IOException, which is only logged;
                // process then stays null and sendCommand does nothing.
                process = Runtime.getRuntime().exec(stockfishPath);
                outputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                inputWriter = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));

                isRunning = true;

                // Start a thread to listen for engine output
                outputThread = new Thread(() -> {
                    try {
                        // Ends at end of output or once isRunning turns false; stopEngine clears
                        // isRunning before closing the reader, so the resulting IOException is not
                        // logged.
                        while (isRunning) {
                            String line = outputReader.readLine();
                            if (line == null) break;
                            Log.e("Stockfish Output", line);

                            // Copied to a final local so the main-thread lambda can use it.
                            final String l = line;
                            mainHandler.post(() -> {
                                String fromProcess = l.trim();

                                if (fromProcess.contains("info")) {
                                    Log.e("AM INTRAAAAAAAAAAAAT", "AM INTRAAAAAAAAAAAAT");

                                    String depthMsg = "", evalMsg = "";
                                    if (fromProcess.indexOf("seldepth") >= 0)
                                        depthMsg = fromProcess.substring(10, fromProcess.indexOf(" ", 11));
                                    if (fromProcess.indexOf(" pv ") >= 0) {
                                        String bestMoveFromEngine = fromProcess.substring(fromProcess.indexOf(" pv ") + 4).substring(0, 4);
                                        String from = bestMoveFromEngine.substring(0, 2);
                                        String to = bestMoveFromEngine.substring(2);

                                        int fromR = Integer.valueOf(Squares.get(from).substring(0, 1));
                                        int fromF = Integer.valueOf(Squares.get(from).substring(1));
                                        int toR = Integer.valueOf(Squares.get(to).substring(0, 1));
                                        int toF = Integer.valueOf(Squares.get(to).substring(1));

                                        if (!mutareLive.equals(bestMoveFromEngine) && engineActive.equals("DA")) {
                                            chessBoard.selectSquareEngine(fromF, fromR, toF, toR, System.currentTimeMillis());
                                            mutareLive = bestMoveFromEngine;
                                        }
                                    }
                                    if (fromProcess.indexOf("score") >= 0) {
                                        String substr = fromProcess.replace(" cp ", "");
                                        int mutari = sirMutari.split(" ").length;
                                        if (sirMutari.equals("")) mutari = 0;
                                        evalMsg = "0";

                                        try {//5cp!!!!
                                            evalMsg = substr.substring(substr.indexOf("score") + 5, substr.indexOf(" ", substr.indexOf("score") + 6));
                                        } catch (Exception e) {
                                        }

                                        if (substr.indexOf("score mate 0") >= 0) {
                                            if (mutari % 2 != 0) {
                                                evalMsg = "#";
                                            } else {
                                                evalMsg = "-#";
                                            }
                                        } else if (evalMsg.indexOf("mate") >= 0) { // VERIFICA SA VAD LUI 6mate !!!!!
                                            String substr9 = substr.substring(substr.indexOf("score") + 6, substr.indexOf(" ", substr.indexOf("score") + 11));
                                            String replacedEvalMsg = fromProcess.replace(" cp ", "");
                                            String numerotare = replacedEvalMsg.substring(fromProcess.indexOf("mate ") + 5);
                                            if (!numerotare.equals("0"))
                                                numerotare = numerotare.substring(0, numerotare.indexOf(" ")).replace("-", "");
                                            if (substr9.indexOf("-") >= 0) {
                                                evalMsg = "-#" + numerotare;
                                            } else {
                                                evalMsg = "#" + numerotare;
                                            }

                                            if (mutari % 2 != 0) {
                                                if (evalMsg.indexOf("-") >= 0) {
                                                    evalMsg = "#" + numerotare;
                                                } else {
                                                    evalMsg = "-#" + numerotare;
                                                }
                                            }
                                        } else {
                                            evalMsg = String.valueOf(Double.valueOf(evalMsg) / 100);
                                            if (mutari % 2 != 0) {
                                                evalMsg = String.valueOf(Double.valueOf(evalMsg) * -1);
                                            }
                                        }
                                    }

                                    if (!depthMsg.equals("")) {
                                        depthDisplay = depthMsg.trim();
                                    }
                                    if (!evalMsg.equals("")) {
                                        evalDisplay = evalMsg.trim();
                                    }
                                    if (engineActive.equals("DA")) {
                                        textEngine.setText(Html.fromHtml("Depth: " + depthDisplay + " eval: " + evalDisplay + " - <font color=#FF0000>" + MutareCurentaDisplay + "</font>"));
                                    }

                                    try {
                                        if (fromProcess.indexOf(" pv ") >= 0) {
                                            linieMutari = fromProcess.substring(fromProcess.indexOf(" pv ") + 4).trim();

                                            Board brain = new Board();
                                            brain.fromFEN(chessBoard.board.toFEN());
                                            String linieMutariTipla = "";
                                            for (int i = 0; i < linieMutari.split(" ").length; i++) {
                                                String MutareSimpla = linieMutari.split(" ")[i];
                                                String from = MutareSimpla.substring(0, 2);
                                                String to = MutareSimpla.substring(2, 4);
                                                String promotionPiece = "";
                                                int from_cord = Campuri.get(from);
                                                int to_cord = Campuri.get(to);
                                                String promotion = "";
                                                if (Integer.valueOf(MutareSimpla.length()).equals(5)) {
                                                    promotion = MutareSimpla.substring(4, 5);
                                                }
                                                if (!promotion.equals("")) {
                                                    //Promoting
                                                    //N = KNIGHT
                                                    //B = BISHOP
                                                    //R = ROOK
                                                    //Q = QUEEN
                                                    if (promotion.equals("n")) {
                                                        promotionPiece = "1";
                                                    } else {
                                                        promotionPiece = "";
                                                    }
                                                    if (promotion.equals("b")) promotionPiece = "2";
                                                    if (promotion.equals("r")) promotionPiece = "3";
                                                    if (promotion.equals("q")) promotionPiece = "4";
                                                }

                                                Move mx = new Move(brain, from_cord, to_cord);
                                                if (!promotionPiece.equals("")) {
                                                    mx.info = promotionPiece;
                                                }
                                                brain.doMove(mx);

                                                linieMutariTipla += mx.toString() + " ";
                                            }
                                            textMutariEngine.setText(linieMutariTipla.trim());


                                            try {
                                                if (linieMutariTipla.trim().split(" ").length > 0) {
                                                    MutareCurentaDisplay = linieMutariTipla.trim().split(" ")[0];
                                                    textEngine.setText(Html.fromHtml("Depth: " + depthDisplay + " eval: " + evalDisplay + " - <font color=#FF0000>" + MutareCurentaDisplay + "</font>"));
                                                }
                                            } catch (Exception e) {
                                                Log.e("linieMutariTipla.trim().split(' ')[0]", "linieMutariTipla.trim().split(' ')[0]");
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e("ERR linieMutari", ": ceva nu a mers da e ok !!!!!!!!!!!!!!!!!!!!!");
                                    }
                                }

                                //uciok
                                if (fromProcess == null)
                                    fromProcess = "";
                                // "uciok" resends Contempt 0 and the current position with go
                                // infinite, built from the latest sirMutari.
                                if (fromProcess.equals("uciok") | fromProcess.endsWith("uciok")) {
                                    Log.e("sirMutari UCIOK", ": " + sirMutari);
                                    stockfish.sendCommand("setoption name Contempt value 0\nposition startpos" + (sirMutari.equals("") ? "" : (" moves " + sirMutari)) + "\ngo infinite");
                                } else {
                                    // Every line other than "uciok" and lines containing
                                    // "bestxmove" goes to infoText, info lines included.
                                    if (fromProcess.indexOf("bestxmove") < 0) {
                                        if (fromProcess.length() > 0) {
                                            infoText.append(fromProcess);
                                            infoText.append("\n");
                                            infoText.append("\n");
                                        }
                                    }
                                }
                            });
                        }
                    } catch (IOException e) {
                        if (isRunning) {
                            Log.e("StockfishEngine", "Error reading output", e);
                        }
                    }
                });
                outputThread.start();
            } catch (IOException e) {
                Log.e("StockfishEngine", "Failed to start Stockfish", e);
            }
        }

        /**
         * Appends a newline and flushes at once, so a multi-line string sends several UCI commands
         * in one write; after stopEngine process is null and nothing is sent.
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
         * Clears isRunning first, sends "quit", closes both streams, destroys the process and
         * resets the activity's readiness flags and engineActive; a second call finds process null
         * and does nothing.
         */
        public void stopEngine() {
            isRunning = false;
            try {
                if (process != null) {
                    sendCommand("quit"); // Send quit command to Stockfish
                    if (outputReader != null) outputReader.close();
                    if (inputWriter != null) inputWriter.close();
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
}
