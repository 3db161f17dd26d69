/*
 * Replays a finished game move by move and analyses any position with a chess engine. onCreate
 * reads the game details from the launching intent, sizes the board view, fills the square lookup
 * tables and opens a Socket.IO connection. The server's reply gives per-move JSON and per-position
 * FENs, which hmain turns into tappable move spans in the PGN text. Span taps, the Prev and Next
 * buttons and drags on the board all change one shared state (board, NrMutare, Turn, the history
 * lists and the UCI string sirMutari). While the engine runs, each change resends that string to a
 * locally spawned engine process, whose output is parsed on the main thread.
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
import android.text.Spannable;
import android.text.SpannableString;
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
import android.widget.ImageView;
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
 * Registered as the board view's move listener, so drags on the board arrive in pieceMoved. It is
 * also the click listener of the Prev and Next buttons, whose presses arrive in onClick(View). The
 * other widgets use their own anonymous listeners.
 */
public class AnalyseGameActivity extends Activity implements Listeners.MoveListener, View.OnClickListener {
    ChessBoardView chessBoard;
    Board board;
    /**
     * Process name handed to engineService.startNewProcess, both by startProcess and by
     * writeLineToProcess when it restarts the process for a command containing startpos.
     */
    private static final String GUI_PROCESS_NAME = "START_STOCKFISH";
    /**
     * Intent action for the bound engine service; initEngineService also pins the intent to this
     * app's package with setPackage, so only a service in that package can match it.
     */
    private static final String ENGINE_STOCKFISH = "cde.com.chess4ever.IChessEngineService";

    /**
     * Created in ConnectToNodeJS from the server_url string resource and disconnected in
     * onDestroy.
     */
    Socket socket = null;
    /**
     * Collects engine output text: each engine start and each TrimiteComanda call replace it with
     * a fresh buffer, and non-empty lines other than uciok are appended, each followed by a blank
     * line.
     */
    StringBuffer infoText;

    EngineServiceConnection engineServiceConnection;
    Intent engineIntent;
    IChessEngineService engineService;
    /**
     * Index into pgnX of the last game move shown on the board, with -1 for the starting position.
     * Next reads entry NrMutare + 1 and then increments it, Prev decrements it, and a span tap
     * sets it to the tapped index. Free moves made by dragging also increment it, and the value
     * from before the first drag is kept in NrMutareInteractiuneUser.
     */
    int NrMutare = -1;
    final String TAG = "StartChessEngine";
    /**
     * Set by the SoundPool load listener; every play call is skipped until the sample has finished
     * loading.
     */
    boolean loaded = false;
    private int soundID;
    private SoundPool soundPool;

    private static final int PREFERENCES_REQUEST_CODE = 1;
    public SharedPreferences enginePrefs;
    /**
     * Created in ConnectToNodeJS on the UI thread; the socket listeners post messages to it, so
     * all view changes caused by server events happen on the UI thread.
     */
    public Handler hmain;
    /**
     * Both handlers schedule the polling runnables of the bound-service engine path; the two
     * counters count polls, and a poll loop ends once its counter reaches 15000.
     */
    public Handler handlerEngineIsready = new Handler();
    public Handler handlerEngineUciOptions = new Handler();
    int handlerEngineIsreadyCnt = 0;
    int handlerEngineUciOptionsCnt = 0;
    static final int HOMEPAGE_REQUEST_CODE = 10;
    static final int SOURCECODE_REQUEST_CODE = 20;
    boolean isAboutApp = true;
    boolean stopService = true;
    /**
     * Filled from the engine service with its CURRENT_PROCESS value when startEngine finds that no
     * process could be started.
     */
    String currentProcess = "";
    /**
     * Set true once a service reply ends in readyok; set false whenever the engine process is told
     * to quit or the local engine is stopped.
     */
    boolean isReady = false;

    /**
     * 1 turns move sounds on; read from the Sound preference, where a missing value means on.
     */
    Integer SoundPornit = 1;
    /**
     * Raw resource id of the move sound, taken from the BoardSound preference and loaded into the
     * sound pool once in onCreate.
     */
    Integer BoardSound = R.raw.move10;

    TextView textPGN, textAutor, textOponent, textRatingAutor, textRatingOponent, textRezultat;
    TextView textMutariEngine;
    TextView textLine;
    ScrollView scrollView1;
    /**
     * Clickable span most recently added by Prev or Next; each new one is set before this one is
     * removed, so only the newest stays on the text.
     */
    ClickableSpan clickableSpanOld;
    /**
     * ss and ss_orig start as two separate spannables of the PGN, each carrying every move span.
     * From the first ss = ss_orig assignment on, both fields name one object, so spans added or
     * removed through either field change both.
     */
    SpannableString ss;
    SpannableString ss_orig;
    /**
     * Green background span marking the tapped move; removed by the next tap and by each Prev or
     * Next highlight.
     */
    BackgroundColorSpan greenBackOld;
    /**
     * Game details from the launching intent; pgn is later replaced by the PGN text the server
     * sends back.
     */
    String pgn = "", autor = "", adversar = "", ratingAutor = "", ratingAdversar = "";
    /**
     * culoare decides which king icon stands next to the author; NumarMutari bounds the number of
     * move spans built in hmain and must parse as an integer.
     */
    String rezultat = "", culoare = "white", data = "", NumarMutari = "";
    /**
     * UCI moves of the whole game joined by single spaces, for example "e2e4 e7e5 e7e8q". Entry k
     * is the move at pgnX index k, and its first four characters give the squares marked in blue
     * as the last move.
     */
    String pgnFromTo = "";
    String userLogat = "";
    /**
     * Line of textPGN holding the highlighted move; kept in a field because the posted scroll
     * runnables read it after onClick has returned.
     */
    int lineNumber;

    /**
     * Campuri and CampuriInvers translate between algebraic squares and the board's integer square
     * indices; Squares gives a two-digit rank-then-file string for the highlight calls. All three
     * are filled at the end of onCreate.
     */
    HashMap<String, Integer> Campuri = new HashMap<String, Integer>();
    HashMap<Integer, String> CampuriInvers = new HashMap<Integer, String>();
    HashMap<String, String> Squares = new HashMap<String, String>();

    /**
     * Side to move: 1 for white, -1 for black. Every applied or undone move multiplies it by -1,
     * and a span tap reloads it from board.toMove.
     */
    int Turn = 1;
    /**
     * Moves replayed from the game, most recent last; Prev pops from its end, and its size picks
     * the fenX entry reloaded when leaving free play.
     */
    private ArrayList<Move> moveHistory = new ArrayList<Move>();
    private ArrayList<Move> moveHistoryVali = new ArrayList<Move>();
    /**
     * FEN strings whose full-move counter has been lowered by one; one is pushed with each
     * replayed move and popped by Prev, and a span tap clears the list.
     */
    private ArrayList<String> fenHistory = new ArrayList<String>();
    /**
     * UCI text of each replayed move in order, such as "g1f3"; sirMutari is rebuilt from this list
     * after each Next, Prev or tap.
     */
    private ArrayList<String> mutariHistory = new ArrayList<String>();

    /**
     * Prev and Next share onClick(View); each disables the other while its own step runs and
     * enables it again at the end.
     */
    Button btnNext, btnPrev;
    TextView textEngine;
    /**
     * Shown while the server's move data loads; hidden once hmain has built the move spans.
     */
    ProgressBar progressBar1;
    /**
     * True while the bound engine service reports a running process; set by startProcess and
     * writeLineToProcess, cleared on quit or on a failed remote call, and checked before every
     * service read or write.
     */
    boolean processAlive;
    /**
     * Null until the Start engine button is pressed; each press of Start creates a new wrapper and
     * a new process.
     */
    StockfishEngine stockfish;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * Last non-empty depth and evaluation parsed from engine output; a line that lacks one of them
     * keeps the earlier value on screen.
     */
    String depthDisplay = "";
    String evalDisplay = "";
    /**
     * First four characters of the principal variation last marked on the board; a new mark is
     * drawn only when the best move differs from it.
     */
    String mutareLive = "";
    /**
     * "DA" while the locally spawned engine analyses. Position changes send commands only when it
     * is "DA", and output parsing updates the status text and the best-move marks only then.
     */
    String engineActive = "NU";
    /**
     * UCI moves from the start position, space separated, exactly as sent after "position startpos
     * moves"; empty means the starting position. Replay steps rebuild it with a trailing space,
     * while free moves append to its trimmed form.
     */
    String sirMutari = "";

    /**
     * Server reply: pgnX holds one JSON object per half-move (from, to, flags, piece, color and
     * the optional captured and promotion), and fenX is indexed the same way with a fen field in
     * each object.
     */
    JSONArray pgnX;
    JSONArray fenX;

    /**
     * Time of the last accepted move action; onClick ignores Prev and Next presses made less than
     * 130 ms after it, and span taps and free moves also set it.
     */
    private long mLastClickTime = 0;
    Handler handlerVali = null;
    int startFirst;

    String evalFlag = "GO";
    String enginePornit = "NU";
    String linieMutari = "";
    String ComandaRunning = "";
    String ComandaNoua = "";
    String caller = "";
    /**
     * Promovare is set to 1 by a promotion in SendMutare and cleared there after board.toMove is
     * flipped; UrmeazaPromovare is 1 from the moment the promotion dialog opens until SendMutare
     * handles the choice.
     */
    int Promovare = 0;
    int UrmeazaPromovare = 0;
    /**
     * "DA" after the user has dragged a piece away from the replayed line. The first drag copies
     * sirMutari, Turn and NrMutare into the three fields below. Prev and Next restore them and
     * reload the replay position before taking their own step.
     */
    String InteractiuneUser = "NU";
    String sirMutariInteractiuneUser = "";
    int TurnInteractiuneUser = 1;
    int NrMutareInteractiuneUser = -1;
    /**
     * Readable first move of the latest principal line, shown in red after the evaluation in the
     * status text.
     */
    String MutareCurentaDisplay = "";
    /**
     * BoardFlipped comes from the intent and starts the board flipped when "DA"; PrimaConectare
     * turns to "NU" on the first socket connect.
     */
    String BoardFlipped = "NU", PrimaConectare = "DA";
    /**
     * DarkTheme picks the dark layout and colours when "DA"; a TemaPiese value containing " 3D"
     * makes the board view one cell taller than it is wide.
     */
    String DarkTheme = "", TemaPiese = "";

    /**
     * Builds the whole screen: window features, theme layout, sound, intent extras, board sizing,
     * buttons and lookup tables. Loading starts through ConnectToNodeJS, and pgnX, fenX and the
     * move spans exist only after the server answers, so Next and the flip highlight have no game
     * data before that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView, which the theme branch below calls.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();

        // Mode 0 is Context.MODE_PRIVATE; the same preference file holds the theme, the user name
        // and the sound settings read next.
        pref = getApplicationContext().getSharedPreferences("Chess4everPref", 0);
        editor = pref.edit();

        DarkTheme = pref.getString("DarkTheme", "");
        TemaPiese = pref.getString("TemaPiese", "");
        if (DarkTheme.equals("DA")) {
            setContentView(R.layout.activity_analyse_game_dark);
        } else setContentView(R.layout.activity_analyse_game);
        userLogat = pref.getString("userLogat", "");

        SoundPornit = pref.getInt("Sound", 1);
        BoardSound = pref.getInt("BoardSound", R.raw.move10);

        Integer maxStreams = 1;
        // A single stream is enough for the one move sound; STREAM_MUSIC matches the stream whose
        // volume is read before every play.
        soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                loaded = true;
            }
        });
        // Loading is asynchronous: soundID can be stored at once, but the play calls wait for the
        // loaded flag set by the listener above.
        soundID = soundPool.load(this, BoardSound, 1);

        // Every extra is read without a fallback, so the launching activity has to supply all of
        // them; NumarMutari, caller and BoardFlipped are trimmed at once and would throw if
        // absent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pgn = extras.getString("pgn");
            autor = extras.getString("autor");
            ratingAutor = extras.getString("ratingAutor");
            adversar = extras.getString("adversar");
            ratingAdversar = extras.getString("ratingAdversar");
            rezultat = extras.getString("rezultat");
            // Any result text containing "frac" is shown as the draw result ½-½.
            if (rezultat.indexOf("frac") >= 0)
                rezultat = "½-½";
            culoare = extras.getString("culoare");
            data = extras.getString("data");
            NumarMutari = extras.getString("NumarMutari").trim();

            caller = extras.getString("caller").trim();
            BoardFlipped = extras.getString("BoardFlipped").trim();
        }
        textAutor = (TextView) findViewById(R.id.textAutor);
        textOponent = (TextView) findViewById(R.id.textOponent);
        textRatingAutor = (TextView) findViewById(R.id.textRatingAutor);
        textRatingOponent = (TextView) findViewById(R.id.textRatingOponent);
        textRezultat = (TextView) findViewById(R.id.textRezultat);
        ImageView imgCuloareAutor = (ImageView) findViewById(R.id.imgCuloareAutor);
        ImageView imgCuloareOponent = (ImageView) findViewById(R.id.imgCuloareOponent);

        // The flip button toggles the view's orientation, sets its board again and then marks the
        // current replay move in blue once more.
        final ImageView imgFlipBoard = (ImageView) findViewById(R.id.imgFlipBoard);

        imgFlipBoard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    //Flip the board
                    chessBoard.setFlipped(!chessBoard.getFlipped());
                    chessBoard.setBoard(chessBoard.board);

                    try {
                        // Only the replayed move is marked again; during free play the marks are
                        // left as they are. At the start position NrMutare is -1, the array access
                        // throws, and the inner catch only logs it.
                        if (InteractiuneUser.equals("NU")) {
                            String From_i_To = pgnFromTo.split(" ")[NrMutare];
                            String UlterimaSquareFrom = From_i_To.substring(0, 2);
                            String UlteriorSquareTo = From_i_To.substring(2, 4);
                            // Squares gives rank then file: for e4 it is "34", so rank 3 and file
                            // 4; the highlight call takes file before rank.
                            int fromRank = Integer.valueOf(Squares.get(UlterimaSquareFrom).substring(0, 1));
                            int fromFile = Integer.valueOf(Squares.get(UlterimaSquareFrom).substring(1, 2));
                            int toRank = Integer.valueOf(Squares.get(UlteriorSquareTo).substring(0, 1));
                            int toFile = Integer.valueOf(Squares.get(UlteriorSquareTo).substring(1, 2));
                            chessBoard.selectSquareAlbastru(fromFile, fromRank, toFile, toRank, System.currentTimeMillis());
                        }
                    } catch (Exception e) {
                        Log.e("ERR HIGHLIGHT ULTIMA MUTARE 3", ": " + e.toString());
                    }
                } catch (Exception e) {

                }

            }
        });

        // Both branches show the same names and ratings; only the king icons swap, so any culoare
        // other than "white" shows the author as black.
        if (culoare.equals("white")) {
            textAutor.setText(autor);
            textOponent.setText(adversar);
            textRatingAutor.setText("(" + ratingAutor + ")");
            textRatingOponent.setText("(" + ratingAdversar + ")");
            imgCuloareAutor.setImageResource(R.drawable.wking);
            imgCuloareOponent.setImageResource(R.drawable.bking);
        } else {
            textAutor.setText(autor);
            textOponent.setText(adversar);
            textRatingAutor.setText("(" + ratingAutor + ")");
            textRatingOponent.setText("(" + ratingAdversar + ")");
            imgCuloareAutor.setImageResource(R.drawable.bking);
            imgCuloareOponent.setImageResource(R.drawable.wking);
        }
        textRezultat.setText(rezultat);

        scrollView1 = (ScrollView) findViewById(R.id.scrollView1);

        // Engine preferences live in their own file; getEnginePrefs forwards the log switch to the
        // engine service, which has no effect while no service is bound.
        enginePrefs = getSharedPreferences("engine", Context.MODE_PRIVATE);
        getEnginePrefs();
        // clearData defaults to true, so the first launch wipes the app data directory;
        // clearApplicationData then stores false, so later launches skip the wipe.
        boolean clearData = enginePrefs.getBoolean("clearData", true);
        if (clearData) {
            clearApplicationData();
        }

        // The board is sized from the full screen width in pixels.
        int width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        chessBoard = (ChessBoardView) findViewById(R.id.chessBoard);
        RelativeLayout.LayoutParams lp = null;

        // 3D piece themes get one extra cell of height: a width of 1080 gives cells of 135, a 1080
        // × 1215 view and, on phones, a top margin of -135 that pulls the view up by one cell
        // against rl_sus. Tablets skip both the margin and the BELOW rule.
        if (TemaPiese.contains(" 3D")) {
            float rapoarte = 8;
            float marimeCelula = width / rapoarte;

            lp = new RelativeLayout.LayoutParams(
                    Math.round(width),
                    Math.round(width) + (int) Math.ceil(marimeCelula));

            if (!getResources().getBoolean(R.bool.isTablet)) {
                lp.topMargin =(int) Math.ceil(marimeCelula) * -1;
                lp.addRule(RelativeLayout.BELOW, R.id.rl_sus);
            }
        } else {
            lp = new RelativeLayout.LayoutParams(
                    Math.round(width),
                    Math.round(width));
            lp.addRule(RelativeLayout.BELOW, R.id.rl_sus);
        }
        chessBoard.setLayoutParams(lp);

        // The model always starts at the initial position; span taps replace it and Prev and Next
        // step it.
        board = new Board();
        board.fromFEN("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");

        chessBoard.setBoard(board);
        chessBoard.setMoveListener(this);
        chessBoard.setWhiteEnabled(true);
        chessBoard.setBlackEnabled(true);

        // Starts flipped when the caller asked for it; setBoard is repeated after setFlipped, as
        // the flip button also does.
        if (BoardFlipped.equals("DA")) {
            chessBoard.setFlipped(true);
            chessBoard.setBoard(chessBoard.board);
        }

        // setZOrderOnTop and getHolder belong to SurfaceView; the board surface is put above the
        // window with a transparent pixel format, so its empty areas show the layout behind it.
        chessBoard.setZOrderOnTop(true);
        chessBoard.getHolder().setFormat(PixelFormat.TRANSPARENT);
        // fenHistory starts with the initial FEN, which Prev can pop; a span tap clears the list.
        fenHistory.add("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");

        textEngine = (TextView) findViewById(R.id.textEngine);
        textMutariEngine = (TextView) findViewById(R.id.textMutariEngine);
        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);

        textPGN = (TextView) findViewById(R.id.textPGN);
        textPGN.setText(pgn);
        // Connects and also creates hmain, which handles the server's move data.
        ConnectToNodeJS();

        Button btnPGN = (Button) findViewById(R.id.btnPGN);
        // Copies the PGN text to the clipboard without its "PGN: " prefix, if it has one.
        btnPGN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("", textPGN.getText().toString().replace("PGN: ", ""));
                clipboard.setPrimaryClip(clip);

                Toast.makeText(getApplicationContext(), "PGN copied to clipboard!", Toast.LENGTH_SHORT).show();
            }
        });

        Button btnStart = (Button) findViewById(R.id.btnStart);
        // The button's label is the engine state: "Stop engine" means running and "Start engine"
        // means stopped; any other label does nothing.
        btnStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Button btnStart = (Button) v;

                if (btnStart.getText().equals("Stop engine")) {
                    // Stopping ends the process, so the next Start spawns a fresh one.
                    stockfish.stopEngine();
                    engineActive = "NU";
                    mutareLive = "";

                    btnStart.setText("Start engine");

                    // Coordinates of 99 lie outside the 0–7 range that Squares yields; Next passes
                    // the same values while the engine is active.
                    chessBoard.selectSquareEngine(99, 99, 99, 99, System.currentTimeMillis());
                    textEngine.postDelayed(new Runnable() {
                        public void run() {
                            textEngine.setText("");
                        }
                    }, 100);

                    textMutariEngine.postDelayed(new Runnable() {
                        public void run() {
                            textMutariEngine.setText("");
                        }
                    }, 100);

                } else if (btnStart.getText().equals("Start engine")) {
                    Log.e("sirMutari START", ": " + sirMutari + ", startFirst:" + startFirst + ", Comanda: " + "position startpos" + (sirMutari.equals("") ? "" : " moves " + sirMutari) + "\ngo infinite");
                    engineActive = "NU";
                    enginePornit = "DA";
                    mutareLive = "";
                    startFirst = 1;
                    if (Integer.valueOf(startFirst).equals(1)) {
                        // Each start launches a new engine process. The command block turns NNUE
                        // off, sets Contempt to 0, loads the current replay or free-play moves and
                        // starts a search that runs until a later stop.
                        stockfish = new StockfishEngine(getApplicationContext());
                        engineActive = "DA";
                        mutareLive = "";
                        stockfish.sendCommand("setoption name Use NNUE value false" + "\n" + "setoption name Contempt value 0" + "\n" + "position startpos" + (sirMutari.equals("") ? "" : " moves " + sirMutari) + "\n" + "go infinite");
                    }
                    btnStart.setText("Stop engine");
                    Toast.makeText(AnalyseGameActivity.this.getBaseContext(), "Stockfish 16", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnPrev = (Button) findViewById(R.id.prevMove);
        btnPrev.setOnClickListener(this);
        btnNext = (Button) findViewById(R.id.nextMove);
        btnNext.setOnClickListener(this);

        // Campuri uses 16 slots per rank: index = rank × 16 + file, counting both from 0. e4 is
        // rank 3, file 4, so 3 × 16 + 4 = 52, and index / 16 gives the rank back, which pieceMoved
        // uses to spot promotions.
        Campuri.put("a1", 0);
        Campuri.put("b1", 1);
        Campuri.put("c1", 2);
        Campuri.put("d1", 3);
        Campuri.put("e1", 4);
        Campuri.put("f1", 5);
        Campuri.put("g1", 6);
        Campuri.put("h1", 7);
        Campuri.put("a2", 16);
        Campuri.put("b2", 17);
        Campuri.put("c2", 18);
        Campuri.put("d2", 19);
        Campuri.put("e2", 20);
        Campuri.put("f2", 21);
        Campuri.put("g2", 22);
        Campuri.put("h2", 23);
        Campuri.put("a3", 32);
        Campuri.put("b3", 33);
        Campuri.put("c3", 34);
        Campuri.put("d3", 35);
        Campuri.put("e3", 36);
        Campuri.put("f3", 37);
        Campuri.put("g3", 38);
        Campuri.put("h3", 39);
        Campuri.put("a4", 48);
        Campuri.put("b4", 49);
        Campuri.put("c4", 50);
        Campuri.put("d4", 51);
        Campuri.put("e4", 52);
        Campuri.put("f4", 53);
        Campuri.put("g4", 54);
        Campuri.put("h4", 55);
        Campuri.put("a5", 64);
        Campuri.put("b5", 65);
        Campuri.put("c5", 66);
        Campuri.put("d5", 67);
        Campuri.put("e5", 68);
        Campuri.put("f5", 69);
        Campuri.put("g5", 70);
        Campuri.put("h5", 71);
        Campuri.put("a6", 80);
        Campuri.put("b6", 81);
        Campuri.put("c6", 82);
        Campuri.put("d6", 83);
        Campuri.put("e6", 84);
        Campuri.put("f6", 85);
        Campuri.put("g6", 86);
        Campuri.put("h6", 87);
        Campuri.put("a7", 96);
        Campuri.put("b7", 97);
        Campuri.put("c7", 98);
        Campuri.put("d7", 99);
        Campuri.put("e7", 100);
        Campuri.put("f7", 101);
        Campuri.put("g7", 102);
        Campuri.put("h7", 103);
        Campuri.put("a8", 112);
        Campuri.put("b8", 113);
        Campuri.put("c8", 114);
        Campuri.put("d8", 115);
        Campuri.put("e8", 116);
        Campuri.put("f8", 117);
        Campuri.put("g8", 118);
        Campuri.put("h8", 119);

        // Exact inverse of Campuri, used to turn a Move's from and to indices back into UCI
        // squares such as "e2e4".
        CampuriInvers.put(0, "a1");
        CampuriInvers.put(1, "b1");
        CampuriInvers.put(2, "c1");
        CampuriInvers.put(3, "d1");
        CampuriInvers.put(4, "e1");
        CampuriInvers.put(5, "f1");
        CampuriInvers.put(6, "g1");
        CampuriInvers.put(7, "h1");
        CampuriInvers.put(16, "a2");
        CampuriInvers.put(17, "b2");
        CampuriInvers.put(18, "c2");
        CampuriInvers.put(19, "d2");
        CampuriInvers.put(20, "e2");
        CampuriInvers.put(21, "f2");
        CampuriInvers.put(22, "g2");
        CampuriInvers.put(23, "h2");
        CampuriInvers.put(32, "a3");
        CampuriInvers.put(33, "b3");
        CampuriInvers.put(34, "c3");
        CampuriInvers.put(35, "d3");
        CampuriInvers.put(36, "e3");
        CampuriInvers.put(37, "f3");
        CampuriInvers.put(38, "g3");
        CampuriInvers.put(39, "h3");
        CampuriInvers.put(48, "a4");
        CampuriInvers.put(49, "b4");
        CampuriInvers.put(50, "c4");
        CampuriInvers.put(51, "d4");
        CampuriInvers.put(52, "e4");
        CampuriInvers.put(53, "f4");
        CampuriInvers.put(54, "g4");
        CampuriInvers.put(55, "h4");
        CampuriInvers.put(64, "a5");
        CampuriInvers.put(65, "b5");
        CampuriInvers.put(66, "c5");
        CampuriInvers.put(67, "d5");
        CampuriInvers.put(68, "e5");
        CampuriInvers.put(69, "f5");
        CampuriInvers.put(70, "g5");
        CampuriInvers.put(71, "h5");
        CampuriInvers.put(80, "a6");
        CampuriInvers.put(81, "b6");
        CampuriInvers.put(82, "c6");
        CampuriInvers.put(83, "d6");
        CampuriInvers.put(84, "e6");
        CampuriInvers.put(85, "f6");
        CampuriInvers.put(86, "g6");
        CampuriInvers.put(87, "h6");
        CampuriInvers.put(96, "a7");
        CampuriInvers.put(97, "b7");
        CampuriInvers.put(98, "c7");
        CampuriInvers.put(99, "d7");
        CampuriInvers.put(100, "e7");
        CampuriInvers.put(101, "f7");
        CampuriInvers.put(102, "g7");
        CampuriInvers.put(103, "h7");
        CampuriInvers.put(112, "a8");
        CampuriInvers.put(113, "b8");
        CampuriInvers.put(114, "c8");
        CampuriInvers.put(115, "d8");
        CampuriInvers.put(116, "e8");
        CampuriInvers.put(117, "f8");
        CampuriInvers.put(118, "g8");
        CampuriInvers.put(119, "h8");

        // Rank digit, then file digit, both counted from 0: a1 is "00" and h8 is "77". Callers
        // split the string into rank and file for the highlight methods.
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
     * Opens the Socket.IO connection, asks for the game's move data on connect, and builds hmain,
     * which turns the reply into pgnFromTo and tappable move spans. The listener callbacks only
     * store data and post a message; all view work happens in hmain on the UI thread.
     */
    public void ConnectToNodeJS() {
        try {
            // The server address comes from the server_url string resource.
            socket = IO.socket(getString(R.string.server_url));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // All listeners are registered before connect is called.
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                PrimaConectare = "NU";
                // The PGN from the intent is the request; the reply is expected as the
                // ReceivePgnFromTo event handled below.
                socket.emit("SendPgnFromTo", pgn);
            }
        }).on("ReceivePgnFromTo", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Argument order of the reply: the moves array, the FEN array, then the PGN text
                // that replaces the one from the intent.
                pgnX = (JSONArray) args[0];
                fenX = (JSONArray) args[1];
                pgn = args[2].toString();

                // A new Message has what 0, so hmain does not skip it; the text prefix marks it as
                // move data.
                Message message = new Message();
                String msg = "ReceivePgnFromTo:";
                message.obj = msg;
                hmain.sendMessage(message);
            }
        }).on("LoginError", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Message message = new Message();
                String msg = args[0].toString();
                message.obj = msg;
                hmain.sendMessage(message);
            }
        }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.e("disconnect", "disconnect");
            }
        });
        socket.connect();

        // Created on the thread running ConnectToNodeJS, which is the UI thread when called from
        // onCreate, so its messages are handled there.
        hmain = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Messages with what 1 or 2 are ignored; the socket listeners always send what 0.
                if (msg.what == 1 || msg.what == 2) {
                    return;
                }

                // Move data: build pgnFromTo first, then one clickable span per half-move in the
                // PGN text.
                if (msg.obj.toString().startsWith("ReceivePgnFromTo:")) {
                    // Each entry becomes from + to + optional promotion and a space, then is
                    // appended to pgnFromTo; from e7, to e8 and promotion q give "e7e8q ". An
                    // entry that fails to parse is logged and adds nothing.
                    for (int i = 0; i < pgnX.length(); i++) {
                        try {
                            JSONObject entery = pgnX.getJSONObject(i);

                            String from = entery.get("from").toString();
                            String to = entery.get("to").toString();
                            entery.get("flags").toString();
                            String promotion = "";
                            if (entery.has("promotion")) {
                                promotion = entery.get("promotion").toString();
                            }

                            pgnFromTo = pgnFromTo + from + to + promotion + " ";
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    pgnFromTo = pgnFromTo.trim();

                    textPGN.setText(pgn);
                    // Two spannables of the new PGN are made, and each receives the same move
                    // spans below.
                    ss = new SpannableString(pgn);
                    ss_orig = new SpannableString(pgn);
                    // cnt is a half-move index running from 0 through NumarMutari inclusive; even
                    // values are white moves and odd values are black moves, both of move number
                    // cnt / 2 + 1.
                    for (Integer cnt = 0; cnt <= Integer.valueOf(NumarMutari); cnt++) {
                        // Both branches give the same move number for a pair: cnt 2 gives 2 / 2 +
                        // 1 = 2.0, and cnt 3 gives 3 / 2.0 + 0.5 = 2.0.
                        Integer doar0sau1 = cnt % 2;
                        Double moveNumber = null;
                        if (Integer.valueOf(doar0sau1).equals(Integer.valueOf(0)))
                            moveNumber = Double.valueOf(cnt / 2 + 1);
                        if (Integer.valueOf(doar0sau1).equals(Integer.valueOf(1)))
                            moveNumber = cnt / 2.0 + 0.5;

                        int start2, end; //New span between these positions
                        // White's move is the token right after "N. ". In "1. e4 e5 2. Nf3", "1. "
                        // ends at index 3 and the next space after 4 is at 5, so cnt 0 spans "e4".
                        if (Integer.valueOf(doar0sau1).equals(0)) {
                            start2 = (pgn.indexOf(moveNumber.intValue() + ". ") + (moveNumber.intValue() + ". ").length());
                            end = pgn.indexOf(" ", start2 + 1);
                            if (end < 0)
                                end = pgn.length();
                        } else {
                            // Black's move is the token after white's: start at the space that
                            // ends "e4" (index 5), step past it to 6, and end at the next space
                            // (8), giving "e5". Without a following space the span runs to the end
                            // of the text.
                            start2 = (pgn.indexOf(moveNumber.intValue() + ". ") + (moveNumber.intValue() + ". ").length());
                            start2 = pgn.indexOf(" ", start2 + 1);
                            if (start2 < 0)
                                start2 = pgn.length();

                            start2 = start2 + 1;
                            end = pgn.indexOf(" ", start2 + 1);
                            if (end < 0)
                                end = pgn.length();
                        }
                        // Final copies for the click handler, so each span keeps its own half-move
                        // index and text range.
                        final int mutareCurenta = cnt;
                        final int UlterimaMutareStart = start2;
                        final int UlterimaMutareFinish = end;

                        // Tapping a move rebuilds the replay state up to and including that
                        // half-move. The board comes straight from fenX, and the history lists and
                        // sirMutari from pgnX entries 0 to the tapped index. Then the engine gets
                        // the position, the text gets the green mark and the board the blue one.
                        ClickableSpan myClickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                // A tap leaves free play; the saved pre-drag state is not
                                // restored, because everything is rebuilt from the server data.
                                InteractiuneUser = "NU";
                                if (DarkTheme.equals("DA")) {
                                    textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color));
                                } else {
                                    textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.alb));
                                }

                                // All four history lists are emptied and refilled, so a later Prev
                                // steps back from the tapped move.
                                moveHistory.clear();
                                moveHistoryVali.clear();
                                fenHistory.clear();
                                mutariHistory.clear();
                                String fen_i = "";
                                int i = -1;
                                try {
                                    try {
                                        // The board is set from the tapped entry's FEN instead of
                                        // replaying the moves; if that entry cannot be read, fen_i
                                        // stays empty.
                                        fen_i = fenX.getJSONObject(mutareCurenta).getString("fen");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    board = new Board();
                                    board.fromFEN(fen_i);
                                    chessBoard.setBoard(board);
                                    chessBoard.setWhiteEnabled(true);
                                    chessBoard.setBlackEnabled(true);
                                    NrMutare = mutareCurenta;
                                    // i starts at -1 and the loop reads entry i + 1, so a tap on
                                    // half-move 2 rebuilds entries 0, 1 and 2. After the loop i
                                    // equals the tapped index, which the blue highlight below
                                    // reads.
                                    for (i = -1; i <= mutareCurenta - 1; i++) {
                                        String from = "";
                                        String to = "";
                                        String flags = "";
                                        String piece = "";
                                        String color = "";
                                        String captured = "";
                                        String promotion = "";
                                        // fields after the first missing one stay empty
                                        try {
                                            from = pgnX.getJSONObject(i + 1).getString("from");
                                            to = pgnX.getJSONObject(i + 1).getString("to");
                                            flags = pgnX.getJSONObject(i + 1).getString("flags");
                                            piece = pgnX.getJSONObject(i + 1).getString("piece");
                                            color = pgnX.getJSONObject(i + 1).getString("color");
                                            if (pgnX.getJSONObject(i + 1).has("captured")) {
                                                captured = pgnX.getJSONObject(i + 1).getString("captured");
                                            }
                                            if (pgnX.getJSONObject(i + 1).has("promotion")) {
                                                promotion = pgnX.getJSONObject(i + 1).getString("promotion");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // Square names become Campuri indices; an empty or unknown
                                        // name gives null.
                                        Integer fromInt = Campuri.get(from);
                                        Integer toInt = Campuri.get(to);

                                        // Promotion letters map to the codes Move and the board
                                        // view use: n 1, b 2, r 3, q 4, the same codes the
                                        // promotion dialog produces.
                                        String promovareDaNuSi_Ce_piesa = "";
                                        if (!promotion.equals("")) {
                                            if (promotion.equals("n"))
                                                promovareDaNuSi_Ce_piesa = "1";
                                            if (promotion.equals("b"))
                                                promovareDaNuSi_Ce_piesa = "2";
                                            if (promotion.equals("r"))
                                                promovareDaNuSi_Ce_piesa = "3";
                                            if (promotion.equals("q"))
                                                promovareDaNuSi_Ce_piesa = "4";
                                        }

                                        // Only flags equal to exactly "e" or "c" mark a capture;
                                        // for "e" the Move also receives the destination index as
                                        // its extra position argument.
                                        int captuta = 0;
                                        int pozitiaDePrinz = 0;
                                        if (flags.equals("e")) {
                                            captuta = 1;
                                            pozitiaDePrinz = toInt;
                                        }

                                        if (flags.equals("c"))
                                            captuta = 1;

                                        // Piece codes: pawn 1, knight 2, bishop 3, rook 4, queen
                                        // 5, king 6, positive for white and negative for black, so
                                        // a black knight is -2.
                                        int piesa = 0;
                                        if (piece.equals("p") && color.equals("w"))
                                            piesa = 1;
                                        if (piece.equals("n") && color.equals("w"))
                                            piesa = 2;
                                        if (piece.equals("b") && color.equals("w"))
                                            piesa = 3;
                                        if (piece.equals("r") && color.equals("w"))
                                            piesa = 4;
                                        if (piece.equals("q") && color.equals("w"))
                                            piesa = 5;
                                        if (piece.equals("k") && color.equals("w"))
                                            piesa = 6;
                                        if (piece.equals("p") && color.equals("b"))
                                            piesa = -1;
                                        if (piece.equals("n") && color.equals("b"))
                                            piesa = -2;
                                        if (piece.equals("b") && color.equals("b"))
                                            piesa = -3;
                                        if (piece.equals("r") && color.equals("b"))
                                            piesa = -4;
                                        if (piece.equals("q") && color.equals("b"))
                                            piesa = -5;
                                        if (piece.equals("k") && color.equals("b"))
                                            piesa = -6;

                                        // without a known captured piece the capture flag is passed on
                                        int capturat = captuta;
                                        // The captured piece belongs to the other side, so its
                                        // sign is the opposite of the mover's: white taking a
                                        // black rook gives -4.
                                        if (captured.equals("p") && color.equals("w"))
                                            capturat = -1;
                                        if (captured.equals("n") && color.equals("w"))
                                            capturat = -2;
                                        if (captured.equals("b") && color.equals("w"))
                                            capturat = -3;
                                        if (captured.equals("r") && color.equals("w"))
                                            capturat = -4;
                                        if (captured.equals("q") && color.equals("w"))
                                            capturat = -5;
                                        if (captured.equals("k") && color.equals("w"))
                                            capturat = -6;
                                        if (captured.equals("p") && color.equals("b"))
                                            capturat = 1;
                                        if (captured.equals("n") && color.equals("b"))
                                            capturat = 2;
                                        if (captured.equals("b") && color.equals("b"))
                                            capturat = 3;
                                        if (captured.equals("r") && color.equals("b"))
                                            capturat = 4;
                                        if (captured.equals("q") && color.equals("b"))
                                            capturat = 5;
                                        if (captured.equals("k") && color.equals("b"))
                                            capturat = 6;
                                        // Castling rights are passed as all four true, and the
                                        // same Move object is added to both move lists.
                                        Move move = new Move(fromInt, toInt, piesa, capturat, pozitiaDePrinz, new boolean[]{true, true, true, true}, promovareDaNuSi_Ce_piesa);
                                        Log.e("move", ": " + move.toString());
                                        moveHistory.add(move);
                                        moveHistoryVali.add(move);

                                        // The FEN's last field, the full-move number, is lowered
                                        // by one before storing: "... w KQkq - 0 5" becomes "... w
                                        // KQkq - 0 4". board does not change inside this loop, so
                                        // each stored entry comes from the tapped position.
                                        String fullMoveNumber = board.toFEN().substring(board.toFEN().lastIndexOf(" ") + 1);
                                        String fenOrig = board.toFEN().substring(0, board.toFEN().lastIndexOf(" ")) + " " + String.valueOf(Integer.valueOf(fullMoveNumber) - 1);
                                        fenHistory.add(fenOrig);

                                        // UCI form of the move, such as "e2e4" or, with a
                                        // promotion, "e7e8q".
                                        mutariHistory.add(from + to + promotion);
                                        Log.e("from+to+PiesaDePromovat", ": " + from + to + promotion);

                                        // Rebuilt on each pass with a trailing space; "e2e4 e7e5 "
                                        // still counts as two moves in the engine parsers, because
                                        // split drops trailing empty strings.
                                        sirMutari = "";
                                        for (int j = 0; j < mutariHistory.size(); j++) {
                                            sirMutari = sirMutari + mutariHistory.get(j) + " ";
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("ERR Blocare ANR 1 Analyse", ": " + e.toString());
                                }
                                // Turn follows the side to move of the loaded FEN rather than
                                // being flipped, since the board came straight from fenX.
                                Turn = board.toMove;

                                // The engine is told the tapped position whenever it runs.
                                if (engineActive.equals("DA")) {
                                    if (mutariHistory.size() > 0) {
                                        stockfish.sendCommand("stop" + "\n" + "setoption name Contempt value 0" + "\n" + "position startpos moves " + sirMutari + "\n" + "go infinite");
                                    } else {
                                        stockfish.sendCommand("stop" + "\n" + "setoption name Contempt value 0" + "\n" + "position startpos" + "\n" + "go infinite");
                                    }
                                }
                                // Counts the tap for the 130 ms Prev and Next debounce.
                                mLastClickTime = SystemClock.elapsedRealtime();

                                Log.e("sirMutari span click", ": " + sirMutari);

                                // After this assignment ss and ss_orig are one object, so the
                                // previous green mark and the last Prev or Next span are removed
                                // from both.
                                ss = ss_orig;
                                ss.removeSpan(clickableSpanOld);
                                ss.removeSpan(greenBackOld);
                                // The tapped move's text range gets a green background, remembered
                                // so that the next tap or Prev/Next step can remove it.
                                BackgroundColorSpan greenBack = new BackgroundColorSpan(getApplicationContext().getResources().getColor(R.color.verde));
                                ss.setSpan(greenBack, UlterimaMutareStart, UlterimaMutareFinish, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                greenBackOld = greenBack;
                                textPGN.setText(ss);

                                if (DarkTheme.equals("DA")) {
                                    textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color));
                                } else {
                                    textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.alb));
                                }

                                //Highlight mutare de culoare ALBASTRU
                                try {
                                    // i holds the tapped index, and entry i of pgnFromTo is that
                                    // move; "g1f3" gives from g1 ("06") and to f3 ("25").
                                    String From_i_To = pgnFromTo.split(" ")[i];
                                    String UlterimaSquareFrom = From_i_To.substring(0, 2);
                                    String UlteriorSquareTo = From_i_To.substring(2, 4);
                                    int fromRank = Integer.valueOf(Squares.get(UlterimaSquareFrom).substring(0, 1));
                                    int fromFile = Integer.valueOf(Squares.get(UlterimaSquareFrom).substring(1, 2));
                                    int toRank = Integer.valueOf(Squares.get(UlteriorSquareTo).substring(0, 1));
                                    int toFile = Integer.valueOf(Squares.get(UlteriorSquareTo).substring(1, 2));
                                    chessBoard.selectSquareAlbastru(fromFile, fromRank, toFile, toRank, System.currentTimeMillis());
                                } catch (Exception e) {
                                    Log.e("ERR HIGHLIGHT ULTIMA MUTARE 4", ": " + e.toString());
                                }

                                //HARD FIX
                                ValiMagicFix(chessBoard);
                            }

                            @Override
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
                        // A span is set only on a non-empty range; empty or reversed ranges found
                        // for some cnt values are skipped.
                        if (end > start2) {
                            ss.setSpan(myClickableSpan, start2, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ss_orig.setSpan(myClickableSpan, start2, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    // LinkMovementMethod is what routes taps on the text to each ClickableSpan's
                    // onClick.
                    textPGN.setText(ss);
                    textPGN.setMovementMethod(LinkMovementMethod.getInstance());

                    // Hiding the progress bar marks the end of loading.
                    progressBar1.setVisibility(View.GONE);
                } else {
                    /* receiving error message */
                    String str = (String) msg.obj;
                    // Any other message text, such as a LoginError payload, is shown as a short
                    // toast.
                    Toast.makeText(AnalyseGameActivity.this.getBaseContext(), str, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Tears down everything the screen owns: the socket, both polling runnables, the engine
     * service binding, the spawned engine and the sound pool.
     */
    protected void onDestroy() {
        super.onDestroy();
        socket.disconnect();

        // Pending polls are removed before the service is released, so no queued poll runs
        // afterwards.
        handlerEngineIsready.removeCallbacks(mUpdateEngineIsready);
        handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
        releaseEngineService(true);
        // A running engine is stopped as the Stop button does, and the sound pool is released
        // (SoundPool.release may run again after onBackPressed).
        if (stockfish != null) {
            stockfish.stopEngine();
        }
        soundPool.release();
    }

    /**
     * Leaves the screen without calling super: polls stop, the service is released, the sound pool
     * is stopped and released, and finish closes the activity, after which onDestroy runs its own
     * cleanup.
     */
    public void onBackPressed() {
        handlerEngineIsready.removeCallbacks(mUpdateEngineIsready);
        handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);

        releaseEngineService(true);
        soundPool.stop(soundID);
        soundPool.release();
        finish();

        // When opened from LobbyActivity, passing 0 and 0 turns off the closing animation.
        if (caller.equals("LobbyActivity")) {
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Any returning activity, whatever its request or result code, makes the engine preferences be
     * sent to the service again.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        getEnginePrefs();
    }

    /**
     * Forwards the logOn preference, off by default, to the engine service as SET_LOGFILE_ON or
     * SET_LOGFILE_OFF; the call returns an empty string and has no effect while no service is
     * bound.
     */
    private void getEnginePrefs() {
        if (enginePrefs.getBoolean("logOn", false)) {
            getInfoFromEngineService("SET_LOGFILE_ON");
        } else {
            getInfoFromEngineService("SET_LOGFILE_OFF");
        }
    }

    /**
     * Binding is asynchronous: engine start-up continues in
     * EngineServiceConnection.onServiceConnected, and until then engineService is null and every
     * service helper returns without effect.
     */
    private void initEngineService() {
        engineServiceConnection = new EngineServiceConnection();
        // An implicit intent on the service action, limited to this app's package by setPackage.
        engineIntent = new Intent(ENGINE_STOCKFISH);
        engineIntent.setPackage("cde.com.chess4ever");
        // in order to keep it running
        this.startService(engineIntent);

        /* bind to Service */
        this.bindService(engineIntent, engineServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Receives the binder of the engine service and starts its process; on disconnect the
     * interface is dropped, which turns the service helpers into no-ops.
     */
    class EngineServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Turns the raw binder into the AIDL interface that every service helper calls.
            engineService = IChessEngineService.Stub.asInterface(service);
            /* Let the EngineService startup first */
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }

            // Starts the process, sends isready and begins polling for readyok.
            startEngine();

            Log.e("CONNECTED 0", "CONNECTED 0");
            engineActive = "NU";
            enginePornit = "DA";
            mutareLive = "";
            startFirst = 1;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            engineService = null;
            Log.e("DISCONNECTED", "DISCONNECTED");
        }
    }

    /**
     * Asks the service for a process. On success it sends isready and schedules the readiness poll
     * after 100 ms; otherwise it records the service's current process name.
     */
    private void startEngine() {
        startProcess();
        if (processAlive) {
            writeLineToProcess("isready");

            handlerEngineIsreadyCnt = 0;
            handlerEngineIsready.removeCallbacks(mUpdateEngineIsready);
            handlerEngineIsready.postDelayed(mUpdateEngineIsready, 100);

            Log.e("CONNECTED 1", "CONNECTED 1");
        } else {
            currentProcess = getInfoFromEngineService("CURRENT_PROCESS");
            Log.e("NU PROCESS", "NU PROCESS");
        }
    }

    /**
     * Clean up
     */
    private void releaseEngineService(boolean unbind) {
        // Sends quit only to a live process and clears both flags, so a second call skips this
        // part.
        if (processAlive) {
            writeLineToProcess("quit");
            isReady = false;
            processAlive = false;
        }

        if (unbind) {
            // unbindService throws for a connection that is not bound, so any exception is logged
            // and teardown continues.
            try {
                this.unbindService(engineServiceConnection);
                engineServiceConnection = null;
            } catch (Exception ex) {
                Log.e("ex", ": " + ex);
            }
        }
    }

    /**
     * Polls the service process one line at a time, waiting up to 1000 ms per read and
     * rescheduling itself after 30 ms. Info lines are parsed like the local engine's output.
     * Polling ends on readyok, on a line containing "depth 36" or bestxmove, or after 15000 polls;
     * the last three also tell the process to quit.
     */
    public Runnable mUpdateEngineIsready = new Runnable() {
        public void run() {
            String line = "";
            // readLineFromProcess returns "" when no service or process is available, so this poll
            // keeps running on empty lines until one of the stop conditions below.
            line = readLineFromProcess(1000);
            Log.e("sssssss mUpdateEngineIsready 1", ": " + line);
            if (line != null) {
                // Skips empty lines, the readyok reply, the banner line containing the engine's
                // name, the exact line reporting depth 0 with mate 0, and every line while
                // board.isEndgame() is true.
                if (!line.equals("") && !line.equals("info depth 0 score mate 0") && !board.isEndgame() && !line.equals("readyok") && !line.contains("Stockfish")) {
                    Log.e("AM INTRAT", "AM INTRAT !!!!!!!!!!!!!");

                    String depth = "";
                    if (line.indexOf("seldepth") >= 0) {
                        // For "info depth 12 seldepth 18", index 10 is the space before 12 and the
                        // next space from index 11 ends it, giving " 12", trimmed later. Depth is
                        // read only from lines that contain seldepth.
                        depth = line.substring(10, line.indexOf(" ", 11));
                    }

                    String bestMove = "";
                    if (line.indexOf(" pv ") >= 0) {
                        bestMove = line.substring(line.indexOf(" pv ") + 4);
                        // Only the first four characters are kept: "pv e7e8q d1d8" gives "e7e8",
                        // which is enough for the from and to marks.
                        bestMove = bestMove.substring(0, 4);

                        String UlterimaSquareFrom = bestMove.substring(0, 2);
                        String UlteriorSquareTo = bestMove.substring(2);
                        int fromRank = Integer.valueOf(Squares.get(UlterimaSquareFrom).substring(0, 1));
                        int fromFile = Integer.valueOf(Squares.get(UlterimaSquareFrom).substring(1, 2));
                        int toRank = Integer.valueOf(Squares.get(UlteriorSquareTo).substring(0, 1));
                        int toFile = Integer.valueOf(Squares.get(UlteriorSquareTo).substring(1, 2));

                        // Marks are redrawn only when the best move changes and the engine is
                        // active, so repeated info lines with the same move do not redraw.
                        if (!mutareLive.equals(bestMove) && engineActive.equals("DA")) {
                            chessBoard.selectSquareEngine(fromFile, fromRank, toFile, toRank, System.currentTimeMillis());
                            mutareLive = bestMove;
                        }
                    }

                    String eval = "";
                    if (line.indexOf("score") >= 0) {
                        String scoreLine = line.replace(" cp ", "");
                        // split drops trailing empty strings, so "e2e4 e7e5 " counts 2; an empty
                        // string splits into one empty element, hence the explicit 0.
                        int nrMutariPePartida = sirMutari.split(" ").length;
                        if (sirMutari.equals("")) {
                            nrMutariPePartida = 0;
                        }
                        String a = "0";
                        try {
                            // With " cp " removed, "score cp -34 nodes" becomes "score-34 nodes"
                            // and a is "-34"; on a mate line a becomes " mate". If the substring
                            // fails, a stays "0".
                            a = scoreLine.substring(scoreLine.indexOf("score") + 5, scoreLine.indexOf(" ", scoreLine.indexOf("score") + 6));
                        } catch (Exception e) {
                        }

                        eval = "-#";
                        // UCI scores are from the side to move, and an odd move count means black
                        // is to move, so signs are flipped to white's view. Mate 0 shows "-#" with
                        // white to move and "#" with black to move.
                        if (scoreLine.indexOf("score mate 0") >= 0) {
                            if (nrMutariPePartida % 2 != 0) {
                                eval = "#";
                            }
                        } else if (a.indexOf("mate") >= 0) {

                            // For "score mate -3 nodes", d is "mate -3" and mate is "3"; the minus
                            // in d makes eval "-#3", which the side-to-move flip below turns into
                            // "#3" after an odd number of moves.
                            String d = scoreLine.substring(scoreLine.indexOf("score") + 6, scoreLine.indexOf(" ", scoreLine.indexOf("score") + 11));
                            String mate = line.replace(" cp ", "").substring(line.indexOf("mate ") + 5);
                            if (!mate.equals("0"))
                                mate = mate.substring(0, mate.indexOf(" ")).replace("-", "");
                            if (d.indexOf("-") >= 0) {
                                eval = "-#" + mate;
                            } else {
                                eval = "#" + mate;
                            }
                            if (nrMutariPePartida % 2 != 0) {
                                if (eval.indexOf("-") >= 0) {
                                    eval = "#" + mate;
                                } else eval = "-#" + mate;
                            }
                        } else {
                            // Centipawns become pawns: 34 gives "0.34", and after one move, with
                            // black to move, it shows "-0.34".
                            eval = String.valueOf(Double.valueOf(a) / 100);
                            if (nrMutariPePartida % 2 != 0) {
                                eval = String.valueOf(Double.valueOf(eval) * -1);
                            }
                        }
                    }

                    if (!depth.equals(""))
                        depthDisplay = depth.trim();
                    if (!eval.equals(""))
                        evalDisplay = eval.trim();
                    Log.e("sssssssssssssssssss", ": " + line);
                    if (engineActive.equals("DA"))
                        textEngine.setText(Html.fromHtml("Depth: " + depthDisplay + " eval: " + evalDisplay + " - <font color=#FF0000>" + MutareCurentaDisplay + "</font>"));
                }
            }

            if (line == null)
                line = "";
            // A line ending in readyok marks the engine ready and ends this poll loop without
            // sending further commands.
            if (line.equals("readyok") | line.endsWith("readyok")) {
                isReady = true;
                handlerEngineIsready.removeCallbacks(mUpdateEngineIsready);

                Log.e("board.toFEN() readyok", ": " + board.toFEN());
            } else {
                handlerEngineIsreadyCnt++;
                // 15000 polls spaced 30 ms apart take at least 7.5 minutes, plus up to 1000 ms of
                // waiting per read.
                if (handlerEngineIsreadyCnt < 15000 && line.indexOf("bestxmove") < 0 && line.indexOf("depth 36") < 0) {
                    handlerEngineIsready.postDelayed(mUpdateEngineIsready, 30);
                } else {
                    releaseEngineService(false);
                    handlerEngineIsready.removeCallbacks(mUpdateEngineIsready);
                }
            }
        }
    };

    /**
     * Writes one command to the service process and restarts the output poll for it, while "stop"
     * only cancels the poll. infoText and the poll counter are reset, so each command collects
     * only its own output.
     */
    private void TrimiteComanda(String Comanda) {
        ComandaRunning = Comanda;

        writeLineToProcess(Comanda);
        infoText = new StringBuffer(2000);

        if (Comanda.equals("stop")) {
            handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
        } else {
            handlerEngineUciOptionsCnt = 0;
            handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
            handlerEngineUciOptions.postDelayed(mUpdateEngineUciOptions, 100);
        }
    }

    /**
     * Polls command output from the service process the same way: info lines update the status
     * text, the best-move marks and a readable principal line. On uciok it sends the current moves
     * and an unlimited search to the locally spawned engine.
     */
    public Runnable mUpdateEngineUciOptions = new Runnable() {
        public void run() {
            String line = readLineFromProcess(1000).trim();

            if (line.contains("info")) {
                String depth = "";
                if (line.indexOf("seldepth") >= 0) {
                    depth = line.substring(10, line.indexOf(" ", 11));
                }

                String bestMove = "";
                if (line.indexOf(" pv ") >= 0) {
                    bestMove = line.substring(line.indexOf(" pv ") + 4);
                    bestMove = bestMove.substring(0, 4);

                    String UlterimaSquareFrom = bestMove.substring(0, 2);
                    String UlteriorSquareTo = bestMove.substring(2);
                    int fromRank = Integer.valueOf(Squares.get(UlterimaSquareFrom).substring(0, 1));
                    int fromFile = Integer.valueOf(Squares.get(UlterimaSquareFrom).substring(1, 2));
                    int toRank = Integer.valueOf(Squares.get(UlteriorSquareTo).substring(0, 1));
                    int toFile = Integer.valueOf(Squares.get(UlteriorSquareTo).substring(1, 2));

                    if (!mutareLive.equals(bestMove) && engineActive.equals("DA")) {
                        chessBoard.selectSquareEngine(fromFile, fromRank, toFile, toRank, System.currentTimeMillis());
                        mutareLive = bestMove;
                    }
                }

                String eval = "";
                if (line.indexOf("score") >= 0) {
                    String scoreLine = line.replace(" cp ", "");
                    int nrMutariPePartida = sirMutari.split(" ").length;
                    if (sirMutari.equals("")) {
                        nrMutariPePartida = 0;
                    }
                    String a = "0";
                    try {
                        a = scoreLine.substring(scoreLine.indexOf("score") + 5, scoreLine.indexOf(" ", scoreLine.indexOf("score") + 6));
                    } catch (Exception e) {
                    }

                    eval = "-#";
                    if (scoreLine.indexOf("score mate 0") >= 0) {
                        if (nrMutariPePartida % 2 != 0) {
                            eval = "#";
                        }
                    } else if (a.indexOf("mate") >= 0) {

                        String d = scoreLine.substring(scoreLine.indexOf("score") + 6, scoreLine.indexOf(" ", scoreLine.indexOf("score") + 11));
                        String mate = line.replace(" cp ", "").substring(line.indexOf("mate ") + 5);
                        if (!mate.equals("0"))
                            mate = mate.substring(0, mate.indexOf(" ")).replace("-", "");
                        if (d.indexOf("-") >= 0) {
                            eval = "-#" + mate;
                        } else {
                            eval = "#" + mate;
                        }
                        if (nrMutariPePartida % 2 != 0) {
                            if (eval.indexOf("-") >= 0) {
                                eval = "#" + mate;
                            } else eval = "-#" + mate;
                        }
                    } else {
                        eval = String.valueOf(Double.valueOf(a) / 100);
                        if (nrMutariPePartida % 2 != 0) {
                            eval = String.valueOf(Double.valueOf(eval) * -1);
                        }
                    }
                }

                if (!depth.equals(""))
                    depthDisplay = depth.trim();
                if (!eval.equals(""))
                    evalDisplay = eval.trim();

                if (engineActive.equals("DA"))
                    textEngine.setText(Html.fromHtml("Depth: " + depthDisplay + " eval: " + evalDisplay + " - <font color=#FF0000>" + MutareCurentaDisplay + "</font>"));

                // The principal line is replayed on a copy of the displayed board, so each move's
                // text comes from Move.toString in the right position; any failure is caught and
                // logged, and the shown line is not changed.
                String linieMutariTipla = "";

                try {
                    if (line.indexOf(" pv ") >= 0) {
                        linieMutari = line.substring(line.indexOf(" pv ") + 4);

                        linieMutari = linieMutari.trim();

                        // board1 is copied through FEN, so the displayed board itself is never
                        // moved by this replay.
                        Board board1 = new Board();
                        board1.fromFEN(chessBoard.board.toFEN());

                        for (int i = 0; i < linieMutari.split(" ").length; i++) {
                            String move = linieMutari.split(" ")[i];

                            // The first four characters give the squares; Campuri turns them into
                            // board indices.
                            Integer fromInt = Campuri.get(move.substring(0, 2));
                            Integer toInt = Campuri.get(move.substring(2, 4));

                            String promovareDaNuSi_Ce_piesa_Temp = "";
                            if (Integer.valueOf(move.length()).equals(5)) {
                                promovareDaNuSi_Ce_piesa_Temp = move.substring(4, 5);
                            }

                            String promovareDaNuSi_Ce_piesa = "";
                            if (!promovareDaNuSi_Ce_piesa_Temp.equals("")) {
                                if (promovareDaNuSi_Ce_piesa_Temp.equals("n"))
                                    promovareDaNuSi_Ce_piesa = "1";
                                if (promovareDaNuSi_Ce_piesa_Temp.equals("b"))
                                    promovareDaNuSi_Ce_piesa = "2";
                                if (promovareDaNuSi_Ce_piesa_Temp.equals("r"))
                                    promovareDaNuSi_Ce_piesa = "3";
                                if (promovareDaNuSi_Ce_piesa_Temp.equals("q"))
                                    promovareDaNuSi_Ce_piesa = "4";
                            }

                            // Each Move is built from board1 as it stands after the earlier PV
                            // moves, and its promotion code is set on info before doMove.
                            Move newMove = new Move(board1, fromInt, toInt);
                            if (!promovareDaNuSi_Ce_piesa.equals(""))
                                newMove.info = promovareDaNuSi_Ce_piesa;
                            board1.doMove(newMove);

                            linieMutariTipla += newMove.toString() + " ";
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

            if (line == null)
                line = "";
            if (line.equals("uciok") | line.endsWith("uciok")) {
                handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
                Log.e("sirMutari UCIOK", ": " + sirMutari);

                stockfish.sendCommand("setoption name Contempt value 0" + "\n" + "position startpos" + (sirMutari.equals("") ? "" : " moves " + sirMutari) + "\n" + "go infinite");
            } else {
                handlerEngineUciOptionsCnt++;
                // Non-empty lines other than uciok are collected in infoText while polling
                // continues, up to 15000 polls.
                if (handlerEngineUciOptionsCnt < 15000 && line.indexOf("bestxmove") < 0) {
                    if (line.length() > 0) {
                        infoText.append(line);
                        infoText.append("\n\n");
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
     * Reads the whole stream in 4 KB chunks and decodes it as UTF-8. A read failure returns the
     * "Couldn't load" text, and a failure to close replaces even a successful result with the
     * "Couldn't close" text.
     */
    public String readFromStream(InputStream stream) {
        String result = "Couldn't load file: manual";
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int read = 0;
            byte[] buf = new byte[1024 * 4];
            while ((read = stream.read(buf)) > 0) {
                bos.write(buf, 0, read);
            }
            result = new String(bos.toByteArray(), "UTF8");
        } catch (IOException e) {
            result = "Couldn't load file: manual";
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException ex) {
                result = "Couldn't close file: manual";
            }
        }
        return result;
    }

    /**
     * Splits on runs of whitespace after trimming: "  go  depth 5 " gives [go, depth, 5], and an
     * empty or blank line gives one empty token.
     */
    public String[] tokenize(String line) {
        String delims = "\\s+";
        line = line.trim();
        return line.split(delims);
    }

    /**
     * Runs the engine binary shipped in the app's native library directory as a child process and
     * talks UCI over its standard streams. A background thread reads output lines and posts each
     * to the main looper, where they update the board marks and engine texts. Commands go through
     * sendCommand, and stopEngine ends the process.
     */
    public class StockfishEngine {
        private Process process;
        private BufferedReader outputReader;
        private BufferedWriter inputWriter;
        private Thread outputThread;
        private boolean isRunning = false;
        /**
         * Output handling touches views, so it is posted to the main looper.
         */
        Handler mainHandler = new Handler(Looper.getMainLooper());

        public StockfishEngine(Context context) {
            startEngine(context);
        }

        private void startEngine(Context context) {
            // Executable path inside the app's native library directory.
            String enginePath = context.getApplicationInfo().nativeLibraryDir + "/lib_stockfish.so";
            // Each start replaces infoText, so text from an earlier engine run is dropped.
            infoText = new StringBuffer(2000);
            try {
                // If the process cannot be started, the exception is logged and process stays
                // null, so sendCommand and stopEngine then do nothing.
                process = Runtime.getRuntime().exec(enginePath);
                outputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                inputWriter = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
                isRunning = true;

                // Reads until the process closes its output or isRunning is cleared; an
                // IOException raised after stopEngine has cleared isRunning is not logged.
                outputThread = new Thread(() -> {
                    try {
                        String line;
                        while (isRunning && (line = outputReader.readLine()) != null) {
                            final String outputLine = line;
                            // Each line is copied into a final variable and handled on the main
                            // thread; posts on one Handler run in output order.
                            mainHandler.post(() -> {

                                // MUTAREA LIVE
                                String line1 = outputLine.trim();
                                // Info lines get the same depth, best-move and score parsing as
                                // the service poll, with the same index arithmetic and sign rules.
                                if (line1.contains("info")) {
                                    String depth = "";
                                    if (line1.indexOf("seldepth") >= 0) {
                                        depth = line1.substring(10, line1.indexOf(" ", 11));
                                    }

                                    String bestMove = "";
                                    if (line1.indexOf(" pv ") >= 0) {
                                        bestMove = line1.substring(line1.indexOf(" pv ") + 4);
                                        bestMove = bestMove.substring(0, 4);

                                        String UlterimaSquareFrom = bestMove.substring(0, 2);
                                        String UlteriorSquareTo = bestMove.substring(2);
                                        int fromRank = Integer.valueOf(Squares.get(UlterimaSquareFrom).substring(0, 1));
                                        int fromFile = Integer.valueOf(Squares.get(UlterimaSquareFrom).substring(1, 2));
                                        int toRank = Integer.valueOf(Squares.get(UlteriorSquareTo).substring(0, 1));
                                        int toFile = Integer.valueOf(Squares.get(UlteriorSquareTo).substring(1, 2));

                                        // The board mark changes only when the engine is active
                                        // and the best move differs from mutareLive.
                                        if (!mutareLive.equals(bestMove) && engineActive.equals("DA")) {
                                            chessBoard.selectSquareEngine(fromFile, fromRank, toFile, toRank, System.currentTimeMillis());
                                            mutareLive = bestMove;
                                        }
                                    }

                                    String eval = "";
                                    if (line1.indexOf("score") >= 0) {
                                        String scoreLine = line1.replace(" cp ", "");
                                        int nrMutariPePartida = sirMutari.split(" ").length;
                                        if (sirMutari.equals("")) {
                                            nrMutariPePartida = 0;
                                        }
                                        String a = "0";
                                        try {
                                            // a is the score field after " cp " is removed: "-34"
                                            // for a centipawn line and " mate" for a mate line; a
                                            // failure leaves "0".
                                            a = scoreLine.substring(scoreLine.indexOf("score") + 5, scoreLine.indexOf(" ", scoreLine.indexOf("score") + 6));
                                        } catch (Exception e) {
                                        }

                                        eval = "-#";
                                        if (scoreLine.indexOf("score mate 0") >= 0) {
                                            if (nrMutariPePartida % 2 != 0) {
                                                eval = "#";
                                            }
                                        } else if (a.indexOf("mate") >= 0) {

                                            String d = scoreLine.substring(scoreLine.indexOf("score") + 6, scoreLine.indexOf(" ", scoreLine.indexOf("score") + 11));
                                            String mate = line1.replace(" cp ", "").substring(line1.indexOf("mate ") + 5);
                                            if (!mate.equals("0"))
                                                mate = mate.substring(0, mate.indexOf(" ")).replace("-", "");
                                            if (d.indexOf("-") >= 0) {
                                                eval = "-#" + mate;
                                            } else {
                                                eval = "#" + mate;
                                            }
                                            if (nrMutariPePartida % 2 != 0) {
                                                if (eval.indexOf("-") >= 0) {
                                                    eval = "#" + mate;
                                                } else eval = "-#" + mate;
                                            }
                                        } else {
                                            // Centipawns are divided by 100 and flipped after an
                                            // odd number of moves, so 34 after "e2e4" shows
                                            // "-0.34".
                                            eval = String.valueOf(Double.valueOf(a) / 100);
                                            if (nrMutariPePartida % 2 != 0) {
                                                eval = String.valueOf(Double.valueOf(eval) * -1);
                                            }
                                        }
                                    }

                                    if (!depth.equals(""))
                                        depthDisplay = depth.trim();
                                    if (!eval.equals(""))
                                        evalDisplay = eval.trim();

                                    if (engineActive.equals("DA"))
                                        textEngine.setText(Html.fromHtml("Depth: " + depthDisplay + " eval: " + evalDisplay + " - <font color=#FF0000>" + MutareCurentaDisplay + "</font>"));

                                    String linieMutariTipla = "";

                                    try {
                                        if (line1.indexOf(" pv ") >= 0) {
                                            linieMutari = line1.substring(line1.indexOf(" pv ") + 4);

                                            linieMutari = linieMutari.trim();

                                            // The PV is replayed on a board copied through FEN
                                            // from the displayed board, so the board on screen is
                                            // not moved.
                                            Board board1 = new Board();
                                            board1.fromFEN(chessBoard.board.toFEN());

                                            for (int i = 0; i < linieMutari.split(" ").length; i++) {
                                                String move = linieMutari.split(" ")[i];

                                                Integer fromInt = Campuri.get(move.substring(0, 2));
                                                Integer toInt = Campuri.get(move.substring(2, 4));

                                                String promovareDaNuSi_Ce_piesa_Temp = "";
                                                // A five-character UCI move carries a promotion
                                                // letter: "a7a8q" gives q and then code 4.
                                                if (Integer.valueOf(move.length()).equals(5)) {
                                                    promovareDaNuSi_Ce_piesa_Temp = move.substring(4, 5);
                                                }

                                                String promovareDaNuSi_Ce_piesa = "";
                                                if (!promovareDaNuSi_Ce_piesa_Temp.equals("")) {
                                                    if (promovareDaNuSi_Ce_piesa_Temp.equals("n"))
                                                        promovareDaNuSi_Ce_piesa = "1";
                                                    if (promovareDaNuSi_Ce_piesa_Temp.equals("b"))
                                                        promovareDaNuSi_Ce_piesa = "2";
                                                    if (promovareDaNuSi_Ce_piesa_Temp.equals("r"))
                                                        promovareDaNuSi_Ce_piesa = "3";
                                                    if (promovareDaNuSi_Ce_piesa_Temp.equals("q"))
                                                        promovareDaNuSi_Ce_piesa = "4";
                                                }

                                                // The Move is built from board1 at that point in the
                                                // line, and the promotion code is set on info before
                                                // doMove.
                                                Move newMove = new Move(board1, fromInt, toInt);
                                                if (!promovareDaNuSi_Ce_piesa.equals(""))
                                                    newMove.info = promovareDaNuSi_Ce_piesa;
                                                board1.doMove(newMove);

                                                linieMutariTipla += newMove.toString() + " ";
                                            }

                                            textMutariEngine.setText(linieMutariTipla.trim());

                                            try {
                                                if (linieMutariTipla.trim().split(" ").length > 0) {
                                                    // The first PV move in readable form becomes the red
                                                    // part of the status line.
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

                                String lineOut = outputLine.trim();

                                if (lineOut == null)
                                    lineOut = "";
                                // On uciok the current moves and an unlimited search are sent at
                                // once.
                                if (lineOut.equals("uciok") | lineOut.endsWith("uciok")) {
                                    Log.e("sirMutari UCIOK", ": " + sirMutari);
                                    stockfish.sendCommand("setoption name Contempt value 0" + "\n" + "position startpos" + (sirMutari.equals("") ? "" : " moves " + sirMutari) + "\n" + "go infinite");

                                } else {
                                    // Every other non-empty line without bestxmove in it is
                                    // appended to infoText with a blank line after it.
                                    if (lineOut.indexOf("bestxmove") < 0) {
                                        if (lineOut.length() > 0) {
                                            infoText.append(lineOut);
                                            infoText.append("\n\n");
                                        }
                                    }
                                }
                            });
                        }
                    } catch (IOException e) {
                        // A read error is logged only while the engine is meant to be running.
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
         * Writes the text plus a newline and flushes at once, so several UCI commands joined with
         * \n go out in one call. Does nothing before the process has started or after stopEngine.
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
         * Clears isRunning first so the reader thread ends without logging, then sends quit,
         * closes both streams and destroys the process. The process != null check means that a
         * second call, as when Stop is followed by onDestroy, does nothing.
         */
        public void stopEngine() {
            isRunning = false;
            try {
                if (process != null) {
                    sendCommand("quit");
                    if (outputReader != null) {
                        outputReader.close();
                    }
                    if (inputWriter != null) {
                        inputWriter.close();
                    }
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
     * Asks the bound service for a named value; with no service, or on a remote or null-pointer
     * failure, it returns an empty string.
     */
    public String getInfoFromEngineService(String infoToGet) {
        String infoString = "";
        if (engineService != null) {
            try {
                infoString = engineService.getInfoFromEngineService(infoToGet);
            } catch (RemoteException e) {
            } catch (NullPointerException ne) {
            }
        }

        return infoString;
    }

    /**
     * Must be called to start engine
     */
    public final void startProcess() {
        // A remote failure clears processAlive and drops engineService, so the later helpers do
        // nothing until a new connection sets it again.
        try {
            if (engineService != null) {
                processAlive = engineService.startNewProcess(GUI_PROCESS_NAME);
                Log.e("CONNECTED 2", "CONNECTED 2");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            processAlive = false;
            engineService = null;
        }
    }

    /**
     * send a command to a running engine process
     */
    public final synchronized void writeLineToProcess(String line) {

        if (engineService != null) {
            try {
                // A command containing startpos first quits the running process and starts a new
                // one; the inner call writes "quit", which has no startpos, so it recurses only
                // once.
                if (line.contains("startpos")) {
                    writeLineToProcess("quit");

                    processAlive = engineService.startNewProcess(GUI_PROCESS_NAME);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // A failed write marks the process dead and drops the service.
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
     * Read a line from process
     *
     * @param wait Amount of time to wait in ms
     * @return the line read, or an empty string when no process is available
     */
    public final String readLineFromProcess(int wait) {

        // A remote failure also marks the process dead and drops the service, so callers get ""
        // rather than an exception.
        if (engineService != null) {
            if (processAlive) {
                try {
                    return engineService.readLineFromProcess(wait);
                } catch (RemoteException e) {
                    e.printStackTrace();

                    processAlive = false;
                    engineService = null;
                }
            }
        }
        return "";
    }

    /**
     * Clears /data/data/APP_PACKAGE data except the lib and shared_prefs folders, then restores the engine preferences
     */
    public void clearApplicationData() {
        // These three values are read before the deletion, which covers every entry in the app
        // data directory except "lib" and "shared_prefs". They are committed again afterwards.
        int progressStrength = enginePrefs.getInt("strength", 100);
        int progressAggressiveness = enginePrefs.getInt("aggressiveness", 50);
        boolean logOn = enginePrefs.getBoolean("logOn", false);
        Log.i("TAG", "progressStrength, progressAggressiveness, logOn: " + progressStrength + ", " + progressAggressiveness + ", " + logOn);

        // The app data directory is taken as the parent of the cache directory.
        File cache = getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib") && !s.equals("shared_prefs")) {
                    deleteDir(new File(appDir, s));
                    Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + s + " DELETED *******************");
                }
            }
        }

        // The three saved values are written back together with clearData false, so onCreate skips
        // this wipe on later launches.
        SharedPreferences.Editor editor = enginePrefs.edit();
        editor.putInt("strength", progressStrength);
        editor.putInt("aggressiveness", progressAggressiveness);
        editor.putBoolean("logOn", logOn);
        editor.putBoolean("clearData", false);
        editor.commit();
        getEnginePrefs();
    }

    /**
     * Deletes depth first, children before their directory; a plain file is deleted directly. It
     * returns false at the first child that cannot be deleted, leaving the rest of that directory
     * in place.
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
        return dir.delete();
    }

    /**
     * Stores the move's from and to indices on the board view as its last move.
     */
    private void postDoMove(Move move) {
        chessBoard.setLastMoveFrom(move.from);
        chessBoard.setLastMoveTo(move.to);
    }

    /**
     * Called by the board view after the user drags a piece. The first drag away from the replay
     * saves the replay state. Then either the promotion dialog opens, or the move is added to
     * sirMutari, counted and passed on to SendMutare.
     */
    @Override
    public void pieceMoved(Move move) {

        // Only the first drag saves state, so after a chain of free moves a single Prev or Next
        // returns to the replay position.
        if (InteractiuneUser.equals("NU")) {
            InteractiuneUser = "DA";
            sirMutariInteractiuneUser = sirMutari;
            TurnInteractiuneUser = Turn;
            NrMutareInteractiuneUser = NrMutare;
        }

        chessBoard.setWhiteEnabled(true);
        chessBoard.setBlackEnabled(true);

        UrmeazaPromovare = 0;
        // pawn reaching the last rank
        if ((move.piece == 1 && move.to / 16 == 7) || (move.piece == -1 && move.to / 16 == 0)) {
            // A pawn reaching the last rank: e7 (100) to e8 (116) gives 116 / 16 = 7. The view's
            // move is undone, and the dialog makes it again with the chosen piece.
            UrmeazaPromovare = 1;
            chessBoard.undoMove(move);
            promotion(move);
        } else {
            // Non-promotion moves are appended here in UCI form, e.g. "e2e4". SendMutare then
            // only refreshes the engine, because it applies a move itself only when move.info is
            // set.
            sirMutari = (sirMutari.trim() + " " + CampuriInvers.get(move.from) + CampuriInvers.get(move.to)).trim();

            String fullMoveNumber = board.toFEN().substring(board.toFEN().lastIndexOf(" ") + 1);
            String fenOrig = board.toFEN().substring(0, board.toFEN().lastIndexOf(" ")) + " " + String.valueOf(Integer.valueOf(fullMoveNumber) - 1);


            Turn = Turn * -1;
            NrMutare++;

            // Volume is the music stream's current level as a fraction of its maximum, so a level
            // of 6 out of 15 plays at 0.4.
            if (Integer.valueOf(SoundPornit).equals(1)) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                float volume = actualVolume / maxVolume;

                if (loaded) {
                    // Left and right volume are equal; priority 1, no loop and normal playback
                    // rate.
                    soundPool.play(soundID, volume, volume, 1, 0, 1f);
                }
            }

            SendMutare(move);
        }
    }

    /**
     * Modal piece choice: the dialog cannot be dismissed by touching outside it, by back or by any
     * key, so a choice has to be made. The chosen index is turned into a promotion code, and
     * SendMutare performs the move.
     */
    private void promotion(Move move) {
        final CharSequence[] items = {"♛ Queen", "♜ Rook", "♞ Knight", "♝ Bishop"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Promote to:");
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int item) {
                // The dialog order differs from the code order: Queen 4, Rook 3, Knight 1, Bishop
                // 2, and 4 is also the starting value.
                Integer promoteTo = 4;
                if (Integer.valueOf(item).equals(0))
                    promoteTo = 4;
                if (Integer.valueOf(item).equals(1))
                    promoteTo = 3;
                if (Integer.valueOf(item).equals(2))
                    promoteTo = 1;
                if (Integer.valueOf(item).equals(3))
                    promoteTo = 2;

                move.info = String.valueOf(promoteTo);
                SendMutare(move);
                di.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                // swallow all keys so the choice cannot be skipped
                return true;
            }
        });
        alert.show();
    }

    /**
     * Completes a free move. With move.info set it is a promotion: the UCI move with its piece
     * letter is added, the move is made on the view and the model, and Turn and NrMutare advance.
     * In both cases a running engine is restarted on sirMutari and the debounce time is set.
     */
    private void SendMutare(Move move) {
        if (move.info != null) {
            String piesa = "q";
            String fenOrig = "";
            if (move.info.equals("1"))
                piesa = "n";
            if (move.info.equals("2"))
                piesa = "b";
            if (move.info.equals("3"))
                piesa = "r";
            if (move.info.equals("4"))
                piesa = "q";

            // Codes go back to letters: 1 n, 2 b, 3 r, 4 q, with q for any other value, so a7 to
            // a8 with code 3 appends "a7a8r".
            sirMutari = sirMutari.trim() + " " + CampuriInvers.get(move.from) + CampuriInvers.get(move.to) + piesa;

            String fullMoveNumber = board.toFEN().substring(board.toFEN().lastIndexOf(" ") + 1);
            fenOrig = board.toFEN().substring(0, board.toFEN().lastIndexOf(" ")) + " " + String.valueOf(Integer.valueOf(fullMoveNumber) - 1);


            // The view moves the piece with the promotion code, then the model applies the same
            // Move.
            chessBoard.movePiece(move.from, move.to, move.info);
            board.doMove(move);

            Turn = Turn * -1;
            NrMutare++;

            if (Integer.valueOf(SoundPornit).equals(1)) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                float volume = actualVolume / maxVolume;

                if (loaded) {
                    soundPool.play(soundID, volume, volume, 1, 0, 1f);
                }
            }

            // Promotion bookkeeping ends here, and both colours stay draggable.
            Promovare = 1;
            UrmeazaPromovare = 0;
            chessBoard.setWhiteEnabled(true);
            chessBoard.setBlackEnabled(true);
        }
        Log.e("LUCIACA", "LUCIACA" + move.from);
        String text = move.toString();
        if (text.indexOf("=") >= 0)
            text = text.substring(text.indexOf("=") + 1).replace("+", "");

        if (Integer.valueOf(Promovare).equals(1)) {
            board.toMove = board.toMove * -1;
            Promovare = 0;
        }

        // The engine is stopped and given the full move string again rather than just the new
        // move, so its position always matches sirMutari.
        if (engineActive.equals("DA")) {
            evalFlag = "GO";
            if (sirMutari.length() > 0) {
                stockfish.sendCommand("stop" + "\n" + "setoption name Contempt value 0" + "\n" + "position startpos" + (sirMutari.equals("") ? "" : " moves " + sirMutari) + "\n" + "go infinite");
            } else {
                stockfish.sendCommand("stop" + "\n" + "setoption name Contempt value 0" + "\n" + "position startpos" + "\n" + "go infinite");
            }
        }
        mLastClickTime = SystemClock.elapsedRealtime();
    }

    // Next or Previous button listener
    public void onClick(View v) {
        // Presses within 130 ms of the last accepted action are dropped.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 130) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        // Prev undoes the last replayed move; Next stays disabled meanwhile and is enabled again
        // at the end.
        if (v == btnPrev) {
            btnNext.setEnabled(false);
            if (DarkTheme.equals("DA")) {
                textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color));
            } else {
                textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.alb));
            }
            if (moveHistory.size() > 0) {
                // Coming back from free play first restores the saved replay state and reloads the
                // board from the FEN of the last replayed move; the undo below then steps back
                // from there.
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

                    String fen_i = "";

                    try {
                        // moveHistory.size() - 1 is the index of the last replayed half-move,
                        // which matches the saved NrMutare.
                        fen_i = fenX.getJSONObject(moveHistory.size() - 1).getString("fen");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    board = new Board();
                    board.fromFEN(fen_i);
                    chessBoard.setBoard(board);
                    chessBoard.setWhiteEnabled(true);
                    chessBoard.setBlackEnabled(true);
                }

                btnPrev.setEnabled(false);
                // btnPrev is disabled here and handed to the view's undo call together with the
                // move.
                chessBoard.undoMoveVali(moveHistory.get(moveHistory.size() - 1), btnPrev);
                postDoMove(moveHistory.get(moveHistory.size() - 1));

                chessBoard.setWhiteEnabled(true);
                chessBoard.setBlackEnabled(true);

                //Highlight mutare de culoare ALBASTRU
                if (NrMutare > 0) {
                    // Before NrMutare is lowered, entry NrMutare - 1 is the move that will be last
                    // after the undo; undoing the third half-move marks entry 1.
                    String From_i_To = pgnFromTo.split(" ")[NrMutare - 1];
                    String UlterimaSquareFrom = From_i_To.substring(0, 2);
                    String UlteriorSquareTo = From_i_To.substring(2, 4);
                    int fromRank = Integer.valueOf(Squares.get(UlterimaSquareFrom).substring(0, 1));
                    int fromFile = Integer.valueOf(Squares.get(UlterimaSquareFrom).substring(1, 2));
                    int toRank = Integer.valueOf(Squares.get(UlteriorSquareTo).substring(0, 1));
                    int toFile = Integer.valueOf(Squares.get(UlteriorSquareTo).substring(1, 2));
                    chessBoard.selectSquareAlbastru(fromFile, fromRank, toFile, toRank, System.currentTimeMillis());
                }

                // The history structures shrink in step: moveHistory, fenHistory and mutariHistory
                // each lose their last entry, and sirMutari is rebuilt from what remains.
                moveHistory.remove(moveHistory.size() - 1);

                if (Integer.valueOf(SoundPornit).equals(1)) {
                    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    float volume = actualVolume / maxVolume;

                    if (loaded) {
                        soundPool.play(soundID, volume, volume, 1, 0, 1f);
                    }
                }

                String fen = fenHistory.get(fenHistory.size() - 1);
                fenHistory.remove(fenHistory.size() - 1);

                // Turn flips back and NrMutare drops by one, so they describe the position now on
                // the board.
                Turn = Turn * -1;
                NrMutare--;

                mutariHistory.remove(mutariHistory.size() - 1);
                sirMutari = "";
                for (int k = 0; k < mutariHistory.size(); k++) {
                    sirMutari = sirMutari + mutariHistory.get(k) + " ";
                }

                // A running engine restarts on the shorter move string, or on the start position
                // when no moves remain.
                if (engineActive.equals("DA")) {
                    evalFlag = "GO";
                    if (mutariHistory.size() > 0) {
                        stockfish.sendCommand("stop" + "\n" + "setoption name Contempt value 0" + "\n" + "position startpos moves " + sirMutari + "\n" + "go infinite");
                    } else {
                        stockfish.sendCommand("stop" + "\n" + "setoption name Contempt value 0" + "\n" + "position startpos" + "\n" + "go infinite");
                    }
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // The plain PGN text is searched for offsets, which match those of the spannable.
                String pgnx = textPGN.getText().toString();

                // Highlight span for the move now last on the board: updateDrawState paints a
                // green background, and its click only logs.
                ClickableSpan myClickableSpan = new ClickableSpan() {

                    @Override
                    public void onClick(View widget) {

                        Log.e("gigi", "gigi");
                    }

                    @Override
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
                // Java's % keeps the sign, so at NrMutare == -1 the remainder is -1. Neither
                // branch matches, and moveNumber stays null at the starting position.
                Double moveNumber = null;
                if (Integer.valueOf(NrMutare % 2).equals(Integer.valueOf(0)))
                    moveNumber = Double.valueOf(NrMutare / 2 + 1);
                if (Integer.valueOf(NrMutare % 2).equals(Integer.valueOf(1)))
                    moveNumber = NrMutare / 2.0 + 0.5;

                if (moveNumber != null) {
                    int start2 = 0, end; //New span between these positions
                    // Turn < 0 means the last shown move was white's: after undoing to NrMutare 2
                    // (2. Nf3 on the board), moveNumber 2 marks the token after "2. ".
                    if (Turn < 0) { //Adica e BLACK
                        int a = moveNumber.intValue();
                        start2 = ((pgnx.indexOf(a + ". ") + (a + ". ").length()));

                        end = pgnx.indexOf(" ", start2 + 1);
                        if (end < 0) {
                            end = pgnx.length();
                        }
                    } else { // e WHITE
                        // Otherwise it is black's reply: the space after white's token, plus one,
                        // starts the span, so NrMutare 1 marks "e5" in "1. e4 e5".
                        start2 = (pgnx.indexOf(" ", (pgnx.indexOf(moveNumber.intValue() + ". ") + (moveNumber.intValue() + ". ").length()) + 1));

                        if (start2 < 0)
                            start2 = pgnx.length();

                        start2 = start2 + 1;
                        end = pgnx.indexOf(" ", start2 + 1);
                        if (end < 0)
                            end = pgnx.length();
                    }

                    // The new span is set before the previous span and the tap mark are removed,
                    // so only this span is left.
                    ss = ss_orig;
                    ss.setSpan(myClickableSpan, start2, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ss.removeSpan(clickableSpanOld);
                    ss.removeSpan(greenBackOld);

                    clickableSpanOld = myClickableSpan;
                    try {
                        lineNumber = textPGN.getLayout().getLineForOffset(start2); //Index to LINE
                        if (lineNumber < 1)
                            lineNumber = 1;

                        scrollView1.post(new Runnable() {
                            public void run() {
                                try {
                                    int position = textPGN.getLayout().getLineTop(lineNumber - 1);
                                    scrollView1.scrollTo(0, position);
                                } catch (Exception e) {
                                    Log.e("ERR getLayout().getLineTop", ": " + e.toString());
                                }
                            }
                        });

                        textPGN.setText(ss_orig);
                        textPGN.setText(ss);
                        textPGN.setMovementMethod(LinkMovementMethod.getInstance());
                    } catch (Exception e) {
                        Log.e("ERR getLayout().getLineForOffset", ": " + e.toString());
                    }
                } else {
                    // At the start position moveNumber is null, so only the old span is removed.
                    try {
                        ss.removeSpan(clickableSpanOld);

                        textPGN.setText(ss);
                        textPGN.setMovementMethod(LinkMovementMethod.getInstance());
                    } catch (Exception e) {
                        Log.e("ERR ss.removeSpan(clickableSpanOld) 1", ": " + e.toString());
                    }
                }
            } else {
                // With nothing to undo, only the old span is removed and the text is set again.
                try {
                    ss.removeSpan(clickableSpanOld);

                    textPGN.setText(ss);
                    textPGN.setMovementMethod(LinkMovementMethod.getInstance());
                } catch (Exception e) {
                    Log.e("ERR ss.removeSpan(clickableSpanOld) 2", ": " + e.toString());
                }
            }

            btnNext.setEnabled(true);
        } else if (v == btnNext) {
            // Next replays pgnX entry NrMutare + 1; Prev stays disabled meanwhile and is enabled
            // again at the end, even when no move is left.
            btnPrev.setEnabled(false);

            chessBoard.clearBoardVali(1);
            if (DarkTheme.equals("DA")) {
                textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color));
            } else {
                textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.alb));
            }

            //************* AICI SE STERG MARCAJELE PT ENGINE
            try {
                if (engineActive.equals("DA")) {
                    chessBoard.selectSquareEngine(99, 99, 99, 99, System.currentTimeMillis());
                }
            } catch (Exception e) {
                Log.e("ex", ": " + e);
            }

            //Daca pana acum am incercat o miscare care era invalida, atunci o sa suprascriem modul in care se face mutarea
            try {
                // Past the last pgnX entry nothing happens; before the server replies pgnX is
                // null, and the outer catch logs the exception.
                if (NrMutare < pgnX.length() - 1) {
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
                        // The start FEN is the fallback: with no replayed moves the index is -1,
                        // getJSONObject throws, and the position returns to the initial one.
                        String fen_i = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
                        try {
                            fen_i = fenX.getJSONObject(moveHistory.size() - 1).getString("fen");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            board = new Board();
                            board.fromFEN(fen_i);
                            chessBoard.setBoard(board);
                            chessBoard.setWhiteEnabled(true);
                            chessBoard.setBlackEnabled(true);
                        } catch (Exception e) {
                            Log.e("ERR 1 board.fromFEN(fenMutare)", ": " + e.toString());
                        }
                    }

                    String from = "";
                    String to = "";
                    String promotion = "";
                    // fields after the first missing one stay empty
                    try {
                        // NrMutare + 1 is the next game move; after leaving free play it continues
                        // from the saved replay point.
                        from = pgnX.getJSONObject(NrMutare + 1).getString("from");
                        to = pgnX.getJSONObject(NrMutare + 1).getString("to");
                        pgnX.getJSONObject(NrMutare + 1).getString("flags");

                        if (pgnX.getJSONObject(NrMutare + 1).has("promotion")) {
                            promotion = pgnX.getJSONObject(NrMutare + 1).get("promotion").toString();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Integer fromInt = Campuri.get(from);
                    Integer toInt = Campuri.get(to);

                    String promovareDaNuSi_Ce_piesa = "";
                    if (!promotion.equals("")) {
                        if (promotion.equals("n"))
                            promovareDaNuSi_Ce_piesa = "1";
                        if (promotion.equals("b"))
                            promovareDaNuSi_Ce_piesa = "2";
                        if (promotion.equals("r"))
                            promovareDaNuSi_Ce_piesa = "3";
                        if (promotion.equals("q"))
                            promovareDaNuSi_Ce_piesa = "4";
                    }

                    // Built against the view's current board and given all four castling rights
                    // before the view plays it.
                    Move move = new Move(chessBoard.board, fromInt, toInt);
                    move.castlingRights[0] = true;
                    move.castlingRights[1] = true;
                    move.castlingRights[2] = true;
                    move.castlingRights[3] = true;

                    btnNext.setEnabled(false);
                    // The promotion code from pgnX goes to the view; btnNext is disabled and
                    // handed over with the move.
                    chessBoard.movePieceVali(move.from, move.to, promovareDaNuSi_Ce_piesa, btnNext);
                    moveHistory.add(move);
                    moveHistoryVali.add(move);

                    // Turn flips here, while NrMutare is raised only after the engine update.
                    Turn = Turn * -1;

                    //HARD FIX
                    ValiMagicFix(chessBoard);

                    if (Integer.valueOf(SoundPornit).equals(1)) {
                        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        float volume = actualVolume / maxVolume;

                        if (loaded) {
                            soundPool.play(soundID, volume, volume, 1, 0, 1f);
                        }
                    }

                    String fullMoveNumber = board.toFEN().substring(board.toFEN().lastIndexOf(" ") + 1);
                    String fenOrig = board.toFEN().substring(0, board.toFEN().lastIndexOf(" ")) + " " + String.valueOf(Integer.valueOf(fullMoveNumber) - 1);
                    fenHistory.add(fenOrig);
                    // The same UCI text as in pgnFromTo, so sirMutari ends with the move just
                    // played.
                    mutariHistory.add(from + to + promotion);

                    sirMutari = "";
                    for (int k = 0; k < mutariHistory.size(); k++) {
                        sirMutari = sirMutari + mutariHistory.get(k) + " ";
                    }

                    // A running engine is stopped and restarted on the longer move string.
                    if (engineActive.equals("DA")) {
                        if (mutariHistory.size() > 0) {
                            stockfish.sendCommand("stop" + "\n" + "setoption name Contempt value 0" + "\n" + "position startpos moves " + sirMutari + "\n" + "go infinite");
                        } else {
                            stockfish.sendCommand("stop" + "\n" + "setoption name Contempt value 0" + "\n" + "position startpos" + "\n" + "go infinite");
                        }
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    // Raised after the engine update and before the span search, so the span below
                    // marks the move just played.
                    NrMutare++;

                    String pgnx = textPGN.getText().toString();

                    ClickableSpan myClickableSpan = new ClickableSpan() {

                        @Override
                        public void onClick(View widget) {

                            Log.e("gigi", "gigi");
                        }

                        @Override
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
                    // NrMutare is at least 0 here, so moveNumber is set: NrMutare 0 gives move 1,
                    // and NrMutare 3 gives 3 / 2.0 + 0.5 = 2.0.
                    Double moveNumber = null;
                    if (Integer.valueOf(NrMutare % 2).equals(Integer.valueOf(0)))
                        moveNumber = Double.valueOf(NrMutare / 2 + 1);
                    if (Integer.valueOf(NrMutare % 2).equals(Integer.valueOf(1)))
                        moveNumber = NrMutare / 2.0 + 0.5;

                    int start2 = 0, end; //New span between these positions
                    // Turn has just flipped, so Turn < 0 means white moved: NrMutare 0 marks "e4"
                    // after "1. ".
                    if (Turn < 0) { //Adica e BLACK
                        int a = moveNumber.intValue();
                        start2 = ((pgnx.indexOf(a + ". ") + (a + ". ").length()));

                        end = pgnx.indexOf(" ", start2 + 1);
                        if (end < 0) {
                            end = pgnx.length();
                        }
                    } else { // e WHITE
                        start2 = (pgnx.indexOf(" ", (pgnx.indexOf(moveNumber.intValue() + ". ") + (moveNumber.intValue() + ". ").length()) + 1));

                        if (start2 < 0)
                            start2 = pgnx.length();

                        start2 = start2 + 1;
                        end = pgnx.indexOf(" ", start2 + 1);
                        if (end < 0)
                            end = pgnx.length();
                    }

                    // As in Prev, the new span goes on before the old span and the tap mark are
                    // removed.
                    ss = ss_orig;
                    ss.setSpan(myClickableSpan, start2, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ss.removeSpan(clickableSpanOld);
                    ss.removeSpan(greenBackOld);

                    clickableSpanOld = myClickableSpan;
                    try {
                        lineNumber = textPGN.getLayout().getLineForOffset(start2); //Index to LINE
                        if (lineNumber - 1 < 1)
                            lineNumber = 1;

                        scrollView1.post(new Runnable() {
                            public void run() {
                                try {
                                    int position = textPGN.getLayout().getLineTop(lineNumber - 1);
                                    scrollView1.scrollTo(0, position);
                                } catch (Exception e) {
                                    Log.e("ERR getLayout().getLineTop", ": " + e.toString());
                                }
                            }
                        });

                        textPGN.setText(ss_orig);
                        textPGN.setText(ss);
                        textPGN.setMovementMethod(LinkMovementMethod.getInstance());
                    } catch (Exception e) {
                        Log.e("ERR getLayout().getLineForOffset", ": " + e.toString());
                    }
                }
            } catch (Exception e) {
                Log.e("ex btnNext", ": " + e);
            }

            // Prev is enabled again even when there was no next move or an exception was logged.
            btnPrev.setEnabled(true);
        }
    }

    // dispatches a synthetic ACTION_UP to the board
    private void ValiMagicFix(ChessBoardView ChesssBoard) {
        // Down time and event time are now and now plus 1 ms, at (0, 0) with no meta state; only
        // the up action is sent, without a preceding down.
        MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 1, MotionEvent.ACTION_UP, 0f, 0f, 0);
        ChesssBoard.dispatchTouchEvent(motionEvent);
    }
}
