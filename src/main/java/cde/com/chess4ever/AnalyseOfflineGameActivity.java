/*
 * Shows a finished game for offline review: a board, the game's PGN text with one tappable span
 * per half-move, Previous/Next buttons and an optional engine analysis readout. The game arrives
 * in the launching Intent: fenX holds a position per half-move, pgnX the numeric from/to squares
 * and piece codes, and pgnFromTo each move as a four-character square pair used for blue
 * highlights. Tapping a span, stepping with the buttons or moving a piece by hand each rebuilds
 * sirMutari, the space-separated coordinate move list, and while engineActive is "DA" sends it to
 * the StockfishEngine child process. That process's output lines are parsed on the main thread
 * into a depth, an evaluation from White's side, a best-move marker and a replayed principal
 * variation. Methods for a bound engine service, with Handler-polled readers, parse output the
 * same way.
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

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives hand-made board moves through pieceMoved and Previous/Next taps through onClick; both
 * paths, and the PGN span taps, must keep NrMutare, Turn, sirMutari and the history lists in step,
 * because each one reads the values the others left behind.
 */
public class AnalyseOfflineGameActivity extends Activity implements Listeners.MoveListener, View.OnClickListener {
    Intent engineIntent;
    EngineServiceConnection engineServiceConnection;
    public SharedPreferences enginePrefs;
    /**
     * Binder proxy for the engine service; set in onServiceConnected, cleared on disconnect or
     * after any RemoteException, and each wrapper method below checks it for null before calling
     * through it.
     */
    IChessEngineService engineService;

    private static final int PREFERENCES_REQUEST_CODE = 1;
    static final int HOMEPAGE_REQUEST_CODE = 10;
    static final int SOURCECODE_REQUEST_CODE = 20;

    private static final String GUI_PROCESS_NAME = "START_STOCKFISH";
    /**
     * Action string for the service Intent built in initEngineService; the Intent is also pinned
     * to this app's package so the action resolves only inside it.
     */
    private static final String ENGINE_STOCKFISH = "cde.com.chess4ever.IChessEngineService";

    ChessBoardView chessBoard;
    /**
     * fenX holds one object with a "fen" key per half-move; pgnX holds one object per half-move
     * whose string fields from and to are square numbers in the Campuri scheme, plus piece,
     * capture, enPassant and CodPiesa (1-4 for a promotion piece).
     */
    JSONArray fenX, pgnX;
    ScrollView scrollView1;
    private SoundPool soundPool;
    private int soundID;
    Board board;
    TextView textEngine, textMutariEngine, textPGN, textDepth, textEval, textLine;
    ProgressBar progressBar1;
    Button btnPrev, btnNext;
    StockfishEngine stockfish;
    /**
     * Once a highlight step runs ss = ss_orig, both fields name the same SpannableString, so spans
     * set or removed through either name change the one text object that textPGN shows.
     */
    SpannableString ss;
    SpannableString ss_orig;

    /**
     * The highlight spans applied most recently, kept so the next highlight step can remove them
     * before adding its own; without them older green backgrounds would pile up in the PGN text.
     */
    BackgroundColorSpan greenBackOld;
    ClickableSpan clickableSpanOld;
    /**
     * Layout line of the highlighted move; kept as a field so the Runnable posted to the scroll
     * view can read it after the text has been laid out.
     */
    int lineNumber;

    /**
     * Game moves replayed up to the shown position; Previous undoes and pops the last one, so
     * while no hand-made move is pending its size is NrMutare + 1 (empty at the start, when
     * NrMutare is -1).
     */
    private ArrayList<Move> moveHistory = new ArrayList<Move>();
    private ArrayList<Move> moveHistoryVali = new ArrayList<Move>();
    /**
     * fenHistory and mutariHistory grow and shrink together with moveHistory; each mutariHistory
     * entry is from-square + to-square + optional promotion letter, and sirMutari is rebuilt from
     * this list whenever a game move is stepped or tapped.
     */
    private ArrayList<String> fenHistory = new ArrayList<String>();
    private ArrayList<String> mutariHistory = new ArrayList<String>();

    /**
     * NrMutare is the zero-based pgnX index of the last game half-move shown (-1 for the start
     * position); Turn is 1 or -1 and is negated on every half-move step in either direction.
     */
    int NrMutare = -1, Turn = 1;

    /**
     * Set by the load callback once the SoundPool has decoded the move sound; every play call
     * checks it, so no sound is attempted before then.
     */
    boolean loaded = false;
    Integer SoundPornit = 1;
    Integer BoardSound = R.raw.move10;

    /**
     * Square tables filled at the end of onCreate. Campuri maps a coordinate to rank*16+file (e2 =
     * 1*16+4 = 20), CampuriInvers maps back, and Squares maps it to a rank-digit-then-file-digit
     * string ("e2" → "14") that is split into the numbers the board view's highlight calls take.
     */
    HashMap<String, Integer> Campuri = new HashMap<String, Integer>();
    HashMap<Integer, String> CampuriInvers = new HashMap<Integer, String>();
    HashMap<String, String> Squares = new HashMap<String, String>();

    /**
     * State shared by all output parsers: the last depth and evaluation shown, mutareLive (the
     * four-character best move currently marked, so it is redrawn only when it changes),
     * engineActive ("DA" while StockfishEngine receives positions) and sirMutari, the moves from
     * the start position in coordinate form.
     */
    String depthDisplay = "", evalDisplay = "", mutareLive = "", engineActive = "NU", sirMutari = "";
    /**
     * Debounce stamp read by onClick; span taps, sent moves and steps all refresh it, so a button
     * tap right after any of them is ignored too.
     */
    private long mLastClickTime;
    final String TAG = "StartChessEngine";
    /**
     * These two handlers drive the service-output polls: each run reads a line and reposts itself
     * after 30 ms, and the counters cap a poll at 15000 runs before it gives up and releases the
     * process.
     */
    public Handler handlerEngineIsready = new Handler(),
            handlerEngineUciOptions = new Handler();
    int handlerEngineIsreadyCnt = 0,
            handlerEngineUciOptionsCnt = 0;

    /**
     * processAlive mirrors whether the service reported a running engine process; writes and reads
     * through the service are skipped while it is false.
     */
    boolean processAlive, isAboutApp = true, stopService = true;
    String currentProcess = "";

    boolean isReady = false;
    String pgn = "", autor = "", adversar = "", ratingAutor = "", ratingAdversar = "", rezultat = "", culoare = "white", data = "", NumarMutari = "", pgnFromTo = "";
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    String userLogat = "";
    int startFirst = 0;

    /**
     * Promovare is set to 1 by a completed promotion in SendMutare and cleared there after
     * board.toMove is negated once more; UrmeazaPromovare is 1 from the moment pieceMoved detects
     * a promotion until the chosen piece is sent.
     */
    Handler handlerVali = null;
    String evalFlag = "GO", enginePornit = "NU", linieMutari = "", ComandaRunning = "", ComandaNoua = "", caller = "";
    int Promovare = 0, UrmeazaPromovare = 0;

    /**
     * InteractiuneUser is "DA" while the board shows hand-made moves; the first such move saves
     * sirMutari, Turn and NrMutare here so Previous or Next can return to the game line.
     */
    String InteractiuneUser = "NU", sirMutariInteractiuneUser = "";
    int TurnInteractiuneUser = 1, NrMutareInteractiuneUser = -1;
    /**
     * First move of the replayed engine line, shown in red after depth and evaluation in
     * textEngine.
     */
    String MutareCurentaDisplay = "", BoardFlipped = "NU";
    String DarkTheme = "";
    String TemaPiese = "";

    /**
     * Builds the screen in a fixed order: theme and layout, sound, game extras, board sizing, PGN
     * spans, buttons and finally the square tables, which span taps and parsers read only after
     * onCreate has returned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar feature has to be requested before setContentView below; it is hidden
        // straight away so only the feature request remains.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();

        pref = getApplicationContext().getSharedPreferences("Chess4everPref", 0);
        editor = pref.edit();

        DarkTheme = pref.getString("DarkTheme", "");
        TemaPiese = pref.getString("TemaPiese", "");

        // A stored "DA" selects the dark layout; the same flag picks text and background colours
        // for every span and button handler below.
        if (DarkTheme.equals("DA")) {
            setContentView(R.layout.activity_analyse_offline_game_dark);
        } else {
            setContentView(R.layout.activity_analyse_offline_game);
        }

        userLogat = pref.getString("userLogat", "");
        SoundPornit = pref.getInt("Sound", 1);
        BoardSound = pref.getInt("BoardSound", R.raw.move10);

        // At most one stream plays at a time, so a new move sound replaces one still playing
        // rather than overlapping it.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                loaded = true;
            }
        });

        // soundID is the handle every later play call uses; loading finishes asynchronously, which
        // is why play is gated by the loaded flag.
        soundID = soundPool.load(this, BoardSound, 1);

        // When extras exist, NumarMutari, caller, pgnFromTo and BoardFlipped must all be present
        // since each is trimmed, and fenX and pgnX keep null if their JSON fails to parse; later
        // code reads all of them without further checks.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pgn = extras.getString("pgn");
            autor = extras.getString("autor");
            ratingAutor = extras.getString("ratingAutor");
            adversar = extras.getString("adversar");
            ratingAdversar = extras.getString("ratingAdversar");
            rezultat = extras.getString("rezultat");
            // Any result string containing "frac" is replaced by the ½-½ draw string before it is
            // shown.
            if (rezultat.indexOf("frac") >= 0) {
                rezultat = "\u00bd-\u00bd";
            }
            culoare = extras.getString("culoare");
            data = extras.getString("data");
            NumarMutari = extras.getString("NumarMutari").trim();
            caller = extras.getString("caller").trim();
            pgnFromTo = extras.getString("pgnFromTo").trim();

            try {
                fenX = new JSONArray(extras.getString("fenX"));
                pgnX = new JSONArray(extras.getString("pgnX"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            BoardFlipped = extras.getString("BoardFlipped").trim();
        }

        Log.e("fenX.toString()", ": " + fenX.toString());
        Log.e("pgnX.toString()", ": " + pgnX.toString());

        TextView txtAutor = (TextView) findViewById(R.id.textAutor);
        TextView txtOponent = (TextView) findViewById(R.id.textOponent);
        TextView txtRatingAutor = (TextView) findViewById(R.id.textRatingAutor);
        TextView txtRatingOponent = (TextView) findViewById(R.id.textRatingOponent);
        TextView txtRezultat = (TextView) findViewById(R.id.textRezultat);

        txtAutor.setText(autor);
        txtOponent.setText(adversar);
        txtRatingAutor.setText("(" + ratingAutor + ")");
        txtRatingOponent.setText("(" + ratingAdversar + ")");
        txtRezultat.setText(rezultat);

        ImageView imgFlipBoard = (ImageView) findViewById(R.id.imgFlipBoard);
        // Flipping redraws the same board reversed, then re-marks the last game move in blue; the
        // re-mark is skipped while hand-made moves are shown, and a failed lookup (NrMutare -1
        // makes the split index invalid) is only logged.
        imgFlipBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    chessBoard.setFlipped(!chessBoard.getFlipped());
                    chessBoard.setBoard(chessBoard.board);

                    try {
                        if (InteractiuneUser.equals("NU")) {
                            // For pgnFromTo token "e2e4" the squares are "e2" and "e4"; Squares
                            // gives "14" and "34", rank digit first, and the view call takes file
                            // before rank, so it receives (4, 1, 4, 3).
                            String MutariFromTo = pgnFromTo.split(" ")[NrMutare];
                            String sqFrom = MutariFromTo.substring(0, 2);
                            String sqTo = MutariFromTo.substring(2, 4);

                            int from1 = Integer.valueOf(Squares.get(sqFrom).substring(0, 1));
                            int from2 = Integer.valueOf(Squares.get(sqFrom).substring(1));
                            int to1 = Integer.valueOf(Squares.get(sqTo).substring(0, 1));
                            int to2 = Integer.valueOf(Squares.get(sqTo).substring(1));

                            chessBoard.selectSquareAlbastru(from2, from1, to2, to1, System.currentTimeMillis());
                        }
                    } catch (Exception e2) {
                        Log.e("ERR HIGHLIGHT ULTIMA MUTARE 3", ": " + e2.toString());
                    }
                } catch (Exception e) {

                }
            }
        });

        scrollView1 = (ScrollView) findViewById(R.id.scrollView1);
        enginePrefs = getSharedPreferences("engine", 0);
        getEnginePrefs();
        if (enginePrefs.getBoolean("clearData", true)) {
            clearApplicationData();
        }

        float wi = this.getApplicationContext().getResources().getDisplayMetrics().widthPixels;

        chessBoard = (ChessBoardView) findViewById(R.id.chessBoard);

        RelativeLayout.LayoutParams params = null;
        // Pieces drawn in 3D need one extra square of height: on a 1080-pixel-wide screen a square
        // is 135, the view becomes 1080x1215, and on phones a -135 top margin below rl_sus lifts
        // the extra strip over the header. Tablets keep the taller view with neither rule nor
        // margin.
        if (TemaPiese.contains(" 3D")) {
            double intreg = (double) wi / 8;
            int latime = Math.round(wi);
            int inaltime = Math.round(wi) + (int) Math.ceil(intreg);

            params = new RelativeLayout.LayoutParams(latime, inaltime);
            if (!getResources().getBoolean(R.bool.isTablet)) {
                params.topMargin = ((int) Math.ceil(intreg)) * -1;
                params.addRule(RelativeLayout.BELOW, R.id.rl_sus);
            }
        } else {
            // Flat pieces get a square view exactly as wide as the screen, placed directly below
            // rl_sus.
            int latime = Math.round(wi);
            int inaltime = Math.round(wi);
            params = new RelativeLayout.LayoutParams(latime, inaltime);
            params.addRule(RelativeLayout.BELOW, R.id.rl_sus);

        }
        chessBoard.setLayoutParams(params); // causes layout update
        // The view always starts from the initial position; a game position only appears after a
        // span tap or Next.
        board = new Board();

        board.fromFEN("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");

        chessBoard.setBoard(board);
        chessBoard.setMoveListener(this);
        chessBoard.setWhiteEnabled(true);
        chessBoard.setBlackEnabled(true);
        // The board surface is placed above the window and given a transparent pixel format so the
        // layout behind shows through wherever the view draws nothing.
        chessBoard.setZOrderOnTop(true);
        chessBoard.getHolder().setFormat(PixelFormat.TRANSPARENT);

        // A stored "DA" opens the board reversed; setBoard is called again so the flipped
        // orientation is drawn at once.
        if (BoardFlipped.equals("DA")) {
            chessBoard.setFlipped(true);
            chessBoard.setBoard(chessBoard.board);
        }

        // fenHistory starts with the initial position, one entry ahead of moveHistory.
        fenHistory.add("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");

        textEngine = (TextView) findViewById(R.id.textEngine);
        textMutariEngine = (TextView) findViewById(R.id.textMutariEngine);
        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar1.setVisibility(View.GONE);

        textPGN = (TextView) findViewById(R.id.textPGN);
        textPGN.setText(pgn);

        // Two strings are built from the same text, and the loop below attaches each move span to
        // both, so either can be shown with all links intact.
        ss = new SpannableString(pgn);
        ss_orig = new SpannableString(pgn);

        // pune linkuri
        for (int index = 0; index <= Integer.valueOf(NumarMutari); index++) {
            // One span per index 0..NumarMutari. The move number is 1 + index/2 for an even index
            // and 0.5 + index/2.0 truncated for an odd one, so indexes 0 and 1 both give 1, and 2
            // and 3 both give 2.
            ClickableSpan moveB = null;

            int indexUnu = index % 2;
            int startHalfUnu = 0, endHalfUnu = 0, startHalf = 0, endHalf = 0, nrMutare = 0;
            Double nrMutareX = null;
            if (Integer.valueOf(indexUnu).equals(0)) {
                nrMutareX = Double.valueOf(1 + index / 2);
            } else if (Integer.valueOf(indexUnu).equals(1)) {
                nrMutareX = Double.valueOf(0.5 + index / 2.0);
            }
            nrMutare = nrMutareX.intValue();

            // An even index takes the token right after "n. ", an odd index the token after that.
            // With pgn "1. e4 e5 2. Nf3", index 0 gives 3..5 ("e4"); index 1 first finds 3..5,
            // then 6..8 ("e5"). A missing following space ends the range at the text end.
            if (Integer.valueOf(indexUnu).equals(0)) {
                startHalfUnu = pgn.indexOf(nrMutare + ". ") + (nrMutare + ". ").length();
                endHalfUnu = pgn.indexOf(" ", startHalfUnu + 1);
                if (endHalfUnu < 0) {
                    endHalfUnu = pgn.length();
                }
                startHalf = startHalfUnu;
                endHalf = endHalfUnu;
            } else {
                startHalf = pgn.indexOf(nrMutare + ". ") + (nrMutare + ". ").length();
                endHalf = pgn.indexOf(" ", startHalf + 1);
                if (endHalf < 0) {
                    endHalf = pgn.length();
                }

                startHalf = endHalf + 1;
                endHalf = pgn.indexOf(" ", startHalf + 1);
                if (endHalf < 0) {
                    endHalf = pgn.length();
                }
            }

            // Copies captured for the anonymous span; idx decides which fenX position and how many
            // pgnX entries a tap uses, the two offsets where the green highlight goes.
            final int idx = index;
            final int startFinal = startHalf;
            final int endFinal = endHalf;
            moveB = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // A tap jumps to the position after half-move idx: it loads that position from
                    // fenX, replays pgnX entries 0..idx into fresh histories, restarts analysis,
                    // then highlights the tapped text and the move's squares.
                    InteractiuneUser = "NU";

                    if (DarkTheme.equals("DA")) {
                        textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color));
                    } else {
                        textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.alb));
                    }

                    // All four lists are rebuilt from scratch, so a tap also discards any
                    // hand-made moves; InteractiuneUser is reset to "NU" above for the same
                    // reason.
                    moveHistory.clear();
                    moveHistoryVali.clear();
                    fenHistory.clear();
                    mutariHistory.clear();

                    int NrMutareJ = -1;
                    try {
                        String fen_piece_capture = "";
                        try {
                            JSONObject fenEntry = fenX.getJSONObject(idx);
                            fen_piece_capture = fenEntry.getString("fen");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // A new Board replaces the shared one, so the parsers, which read
                        // chessBoard.board, replay engine lines from the tapped position.
                        board = new Board();
                        board.fromFEN(fen_piece_capture);
                        chessBoard.setBoard(board);
                        chessBoard.setWhiteEnabled(true);
                        chessBoard.setBlackEnabled(true);
                        NrMutare = idx;

                        Board b = new Board();

                        NrMutareJ = -1;

                        // NrMutareJ runs from -1 to idx-1 and reads pgnX[NrMutareJ + 1], so
                        // entries 0..idx are added and NrMutareJ ends equal to idx, the pgnFromTo
                        // index used after the loop. Any exception stops the replay and is only
                        // logged.
                        while (NrMutareJ <= idx - 1) {
                            // Each replayed move is given all four castling rights set, whatever
                            // the game position allowed.
                            boolean[] castlingRights = new boolean[] { true, true, true, true };

                            String source = "", target = "", piece = "", capture = "", enPassant = "", CodPiesa = "";

                            try {
                                source = pgnX.getJSONObject(NrMutareJ + 1).getString("from");
                                target = pgnX.getJSONObject(NrMutareJ + 1).getString("to");
                                piece = pgnX.getJSONObject(NrMutareJ + 1).getString("piece");
                                capture = pgnX.getJSONObject(NrMutareJ + 1).getString("capture");
                                enPassant = pgnX.getJSONObject(NrMutareJ + 1).getString("enPassant");
                                CodPiesa = pgnX.getJSONObject(NrMutareJ + 1).getString("CodPiesa");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            String uciPiesa = "";
                            // Promotion codes 1 to 4 become the coordinate suffix n, b, r or q;
                            // any other code leaves the suffix empty.
                            if (CodPiesa.equals("1")) {
                                uciPiesa = "n";
                            }
                            if (CodPiesa.equals("2")) {
                                uciPiesa = "b";
                            }
                            if (CodPiesa.equals("3")) {
                                uciPiesa = "r";
                            }
                            if (CodPiesa.equals("4")) {
                                uciPiesa = "q";
                            }

                            Integer sourceInt = Integer.parseInt(source);
                            Integer targetInt = Integer.parseInt(target);

                            Log.e("sourceInt", ": " + sourceInt);
                            Log.e("targetInt", ": " + targetInt);
                            Log.e("piece", ": " + piece);
                            Log.e("capture", ": " + capture);
                            Log.e("enPassant", ": " + enPassant);
                            Log.e("castlingRights", ": " + castlingRights);
                            Log.e("CodPiesa", ": " + CodPiesa);

                            // The Move is assembled from the stored numeric fields instead of
                            // being derived from a board, so the replay does not depend on the
                            // loaded position.
                            Move m = new Move(sourceInt, targetInt, Integer.parseInt(piece), Integer.parseInt(capture),
                                    Integer.parseInt(enPassant), castlingRights, CodPiesa);

                            Log.e("move", ": " + m.toString());

                            moveHistory.add(m);
                            moveHistoryVali.add(m);

                            // fenOrig is the loaded board's FEN with its last field, the full-move
                            // number, lowered by one: "... w KQkq - 0 1" becomes "... w KQkq - 0
                            // 0". It is taken from board on every iteration.
                            String fullMoveNumber = board.toFEN().substring(board.toFEN().lastIndexOf(" ") + 1);

                            String fenOrig = board.toFEN().substring(0, board.toFEN().lastIndexOf(" ")) + " "
                                    + String.valueOf(Integer.valueOf(fullMoveNumber) - 1);

                            fenHistory.add(fenOrig);

                            String PiesaDePromovat = "";
                            if (!uciPiesa.equals("")) {
                                PiesaDePromovat = uciPiesa;
                            } else {
                                PiesaDePromovat = "";
                            }
                            // Squares 20 and 52 give "e2e4"; squares 100 and 116 with code 4 give
                            // "e7e8q", the form the engine's position command expects.
                            mutariHistory.add(CampuriInvers.get(Integer.parseInt(source))
                                    + CampuriInvers.get(Integer.parseInt(target)) + PiesaDePromovat);

                            Log.e("from+to+PiesaDePromovat", ": " + CampuriInvers.get(Integer.parseInt(source))
                                    + CampuriInvers.get(Integer.parseInt(target)) + PiesaDePromovat);
                            // sirMutari is rebuilt from the whole list on each pass, each move
                            // followed by a space; the trailing space is dropped by split when
                            // parsers count the moves.
                            sirMutari = "";
                            for (int x = 0; x < mutariHistory.size(); x++) {
                                sirMutari = sirMutari + mutariHistory.get(x) + " ";
                            }

                            NrMutareJ++;
                        }
                    } catch (Exception e) {
                        Log.e("ERR Blocare ANR 1", ": " + e.toString());
                    }

                    // Turn is taken from the loaded position, not counted from idx, so later
                    // negations start from the side really to move.
                    Turn = board.toMove;

                    // The engine is told the tapped position whenever it runs.
                    if (engineActive.equals("DA")) {
                        if (mutariHistory.size() > 0) {
                            // Sent as one write; sendCommand appends the final newline, so the
                            // engine reads stop, the option, the position and go as separate
                            // lines. An empty list sends the bare start position.
                            stockfish.sendCommand("stop\nsetoption name Contempt value 0\nposition startpos moves "
                                    + sirMutari + "\ngo infinite");
                        } else {
                            stockfish.sendCommand("stop\nsetoption name Contempt value 0\nposition startpos\ngo infinite");
                        }
                    }

                    mLastClickTime = SystemClock.elapsedRealtime();

                    Log.e("sirMutari span click", ": " + sirMutari);

                    // The previous green span is removed before the new one is added; because ss
                    // and ss_orig are one object after this assignment, the shown text is edited
                    // in place.
                    ss = ss_orig;
                    ss.removeSpan(clickableSpanOld);
                    ss.removeSpan(greenBackOld);

                    BackgroundColorSpan greenBack = null;
                    greenBack = new BackgroundColorSpan(getApplicationContext().getResources().getColor(R.color.verde));

                    // Exclusive-exclusive means text typed at either edge would not extend the
                    // highlight; here it just marks exactly the tapped move's characters.
                    ss.setSpan(greenBack, startFinal, endFinal, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    greenBackOld = greenBack;

                    textPGN.setText(ss);

                    if (DarkTheme.equals("DA")) {
                        textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color));
                    } else {
                        textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.alb));
                    }

                    // NrMutareJ equals idx after a full replay, so the blue squares mark the
                    // tapped move; if the replay stopped early they mark an earlier one.
                    String MutariFromTo = pgnFromTo.split(" ")[NrMutareJ];
                    String sqFrom = MutariFromTo.substring(0, 2);
                    String sqTo = MutariFromTo.substring(2, 4);

                    int from1 = Integer.valueOf(Squares.get(sqFrom).substring(0, 1));
                    int from2 = Integer.valueOf(Squares.get(sqFrom).substring(1));
                    int to1 = Integer.valueOf(Squares.get(sqTo).substring(0, 1));
                    int to2 = Integer.valueOf(Squares.get(sqTo).substring(1));

                    chessBoard.selectSquareAlbastru(from2, from1, to2, to1, System.currentTimeMillis());
                    // Sent after the board was replaced and highlighted so the view processes a
                    // touch release and refreshes.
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

            // Only a non-empty range gets a span; the same span object goes into both strings so
            // either one stays fully clickable.
            if (endHalf > startHalf) {
                ss.setSpan(moveB, startHalf, endHalf, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss_orig.setSpan(moveB, startHalf, endHalf, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        textPGN.setText(ss);
        // ClickableSpan taps are only delivered when the TextView uses LinkMovementMethod.
        textPGN.setMovementMethod(LinkMovementMethod.getInstance());

        Button btnPGN = (Button) findViewById(R.id.btnPGN);
        btnPGN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the shown PGN text with any "PGN: " prefix removed, as plain text.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("", textPGN.getText().toString().replace("PGN: ", ""));
                clipboard.setPrimaryClip(clip);
                Toast toast = Toast.makeText(getApplicationContext(), "PGN copied to clipboard!", Toast.LENGTH_SHORT);
                toast.show();
            }
        });

        Button btnStart = (Button) findViewById(R.id.btnStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button btn = (Button) v;

                // The button's own label holds the state: "Stop engine" means a StockfishEngine
                // process is running.
                if (btn.getText().equals("Stop engine")) {
                    // Stopping sends 99 for all four coordinates to selectSquareEngine, the same
                    // call Next makes while the engine runs, and empties both engine text views
                    // 100 ms later.
                    stockfish.stopEngine();
                    engineActive = "NU";
                    mutareLive = "";
                    btn.setText("Start engine");

                    chessBoard.selectSquareEngine(99, 99, 99, 99, System.currentTimeMillis());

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

                } else if (btn.getText().equals("Start engine")) {

                    Log.e("sirMutari START", ": " + sirMutari + ", startFirst:" + startFirst + ", Comanda: "
                            + "position startpos" + (sirMutari.equals("") ? "" : " moves " + sirMutari) + "\ngo infinite");

                    // Each start creates a new StockfishEngine process, switches its NNUE option
                    // off and Contempt to 0, and sends the current sirMutari (or the bare start
                    // position when it is empty) with an unlimited search.
                    engineActive = "NU";
                    enginePornit = "DA";
                    mutareLive = "";
                    startFirst = 1;

                    if (Integer.valueOf(startFirst).equals(1)) {
                        stockfish = new StockfishEngine(getApplicationContext());
                        engineActive = "DA";
                        mutareLive = "";
                        stockfish.sendCommand("setoption name Use NNUE value false\n" + "setoption name Contempt value 0\n"
                                + "position startpos" + (sirMutari.equals("") ? "" : " moves " + sirMutari) + "\ngo infinite");
                    }

                    btn.setText("Stop engine");

                    Toast.makeText(getBaseContext(), "Stockfish 16", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Previous and Next are handled by this activity's own onClick, which tells them apart by
        // reference.
        btnPrev = (Button) findViewById(R.id.prevMove);
        btnPrev.setOnClickListener(this);

        btnNext = (Button) findViewById(R.id.nextMove);
        btnNext.setOnClickListener(this);

        // Each rank begins at a multiple of 16: a1 = 0, a2 = 16, ..., a8 = 112, and the keys use
        // only files 0 to 7 of each block of sixteen.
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

        // Exact inverse of Campuri; a number outside those 64 keys returns null, which would print
        // as "null" in a move string.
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

        // Two digits, rank index then file index, both 0 to 7: "a1" is "00" and "h8" is "77".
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending polls are removed first so none reads from the service process that is released
        // right after.
        handlerEngineIsready.removeCallbacks(mUpdateEngineIsready);
        handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
        releaseEngineService(true);
        // A running engine is stopped as the Stop button does, and the sound pool is released
        // (SoundPool.release may run again after onBackPressed).
        if (stockfish != null) {
            // A process already stopped by the Stop button has process null, so this second
            // stopEngine call does nothing.
            stockfish.stopEngine();
        }
        soundPool.release();
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity itself after releasing the service and the sound pool; when
        // the caller was LobbyOfflineActivity the exit animation is suppressed.
        handlerEngineIsready.removeCallbacks(mUpdateEngineIsready);
        handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
        releaseEngineService(true);
        soundPool.stop(soundID);
        soundPool.release();
        finish();
        if (caller.equals("LobbyOfflineActivity")) {
            overridePendingTransition(0, 0); // fara animatie
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Get log file preferences
        getEnginePrefs();
    }

    /**
     * Maps the stored logOn flag to one of two service requests; while no service is bound,
     * getInfoFromEngineService skips the call and nothing happens.
     */
    private void getEnginePrefs() {
        if (enginePrefs.getBoolean("logOn", false)) {
            getInfoFromEngineService("SET_LOGFILE_ON");
        } else {
            getInfoFromEngineService("SET_LOGFILE_OFF");
        }
    }

    // *****************************************************************************

    private void initEngineService() {

        // startService keeps the service running beyond the binding, and BIND_AUTO_CREATE creates
        // it if needed; onServiceConnected then calls startEngine.
        engineServiceConnection = new EngineServiceConnection();
        engineIntent = new Intent(ENGINE_STOCKFISH);
        engineIntent.setPackage("cde.com.chess4ever");
        this.startService(engineIntent);
        this.bindService(engineIntent, engineServiceConnection, BIND_AUTO_CREATE);

    }

    /**
     * Needs engineService set first; if startProcess leaves processAlive false, only the service's
     * current process name is fetched.
     */
    private void startEngine() {
        startProcess();

        if (processAlive) {
            // Initialize the engine (it may take a while, so don't call
            // readLineFromProcess() just yet)
            writeLineToProcess("isready");

            // Engine is ready to go into analysis mode. Start asynchronous
            // update to check
            // for engine output (readyok message)
            handlerEngineIsreadyCnt = 0;
            handlerEngineIsready.removeCallbacks(mUpdateEngineIsready);
            // The first readiness poll runs after 100 ms and then reposts itself every 30 ms.
            handlerEngineIsready.postDelayed(mUpdateEngineIsready, 100);
            Log.e("CONNECTED 1", "CONNECTED 1");
        } else {
            // Error starting process
            currentProcess = getInfoFromEngineService("CURRENT_PROCESS");
            Log.e("NU PROCESS", "NU PROCESS");
        }
    }

    private void releaseEngineService(boolean unbind) {
        // Quitting only when processAlive is true keeps a write from reaching a process that was
        // never started.
        if (processAlive) {
            writeLineToProcess("quit");
            isReady = false;
            processAlive = false;
        }

        // Unbind engine service
        if (unbind) {
            try {
                // Errors from unbinding, as when no binding exists, are logged and otherwise
                // ignored.
                unbindService(engineServiceConnection);
                engineServiceConnection = null;
            } catch (Exception ex) {
                Log.e("ex", ": " + ex);
            }
        }
    }

    // *****************************************************************************

    private void TrimiteComanda(String str) {

        // Records the running command, writes it, starts a fresh infoText buffer and restarts the
        // output poll from a zero count; "stop" instead only cancels the poll.
        ComandaRunning = str;
        writeLineToProcess(str);

        infoText = new StringBuffer(2000);
        if (str.equals("stop")) {
            handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
        } else {
            handlerEngineUciOptionsCnt = 0;
            handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
            handlerEngineUciOptions.postDelayed(mUpdateEngineUciOptions, 100);
        }
    }

    /**
     * Reads in 4096-byte chunks until read returns 0 or -1, decodes the bytes as UTF-8 and closes
     * the stream; an IOException while reading yields a fixed message string instead of an
     * exception.
     */
    public String readFromStream(InputStream stream) {
        String result;
        try {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = stream.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                result = new String(out.toByteArray(), "UTF8");
            } catch (IOException e) {
                result = "Couldn't load file: manual";
            }
        } catch (Throwable t) {
            // Any other Throwable still closes the stream before being rethrown.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
            throw t;
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                return "Couldn't close file: manual";
            }
        }
        return result;
    }

    /**
     * Trims first so outer blanks leave no empty tokens: "  go  depth 5 " gives [go, depth, 5]; an
     * empty string gives one empty token.
     */
    public String[] tokenize(String str) {
        return str.trim().split("\\s+");
    }

    /**
     * Asks the service for a new engine process; a RemoteException marks the binding unusable by
     * clearing engineService.
     */
    public final void startProcess() {
        try {
            IChessEngineService service = this.engineService;
            if (service != null) {
                processAlive = service.startNewProcess("START_STOCKFISH");
                Log.e("CONNECTED 2", "CONNECTED 2");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            processAlive = false;
            this.engineService = null;
        }
    }

    /**
     * A line containing "startpos" first sends quit through this same method (quit contains no
     * "startpos", so it recurses one level) and starts a new process, so each position goes to a
     * fresh process. Java monitors are reentrant, so the inner call does not block.
     */
    public final synchronized void writeLineToProcess(String line) {
        if (engineService != null) {
            try {
                // A new position restarts the engine process
                if (line.contains("startpos")) {
                    writeLineToProcess("quit");
                    processAlive = engineService.startNewProcess("START_STOCKFISH");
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

    public final String readLineFromProcess(int timeoutMillis) {
        IChessEngineService service = this.engineService;
        // Returns "" when unbound, when no process runs or after a RemoteException, so callers
        // never see null from this path.
        if (service != null && processAlive) {
            try {
                return service.readLineFromProcess(timeoutMillis);
            } catch (RemoteException e) {
                e.printStackTrace();
                processAlive = false;
                this.engineService = null;
            }
        }
        return "";
    }

    /**
     * RemoteException and NullPointerException are swallowed; any failure, or no binding, returns
     * "".
     */
    public String getInfoFromEngineService(String request) {
        IChessEngineService service = this.engineService;
        String info = "";
        if (service != null) {
            try {
                info = service.getInfoFromEngineService(request);
            } catch (RemoteException | NullPointerException e) {
            }
        }
        return info;
    }

    // *****************************************************************************
    public Runnable mUpdateEngineIsready = new Runnable() {
        @Override
        public void run() {
            // Each run reads at most one line, waiting up to 1000 ms, then updates the display and
            // decides whether to run again.
            String lineStr = readLineFromProcess(1000);
            Log.e("sssssss mUpdateEngineIsready 1", ": " + lineStr);

            // Skipped for empty lines, the engine's name banner, readyok, the exact line "info
            // depth 0 score mate 0", and whenever board.isEndgame() is true; every other line is
            // parsed, with or without "info".
            if (!(lineStr == null || lineStr.equals("") || lineStr.equals("info depth 0 score mate 0")
                    || board.isEndgame() || lineStr.equals("readyok") || lineStr.contains("Stockfish"))) {
                Log.e("AM INTRAT", "AM INTRAT !!!!!!!!!!!!!");
                String seldepth = "";
                String scorecpstr = "";
                String mateVal2 = "";
                if (lineStr.indexOf("seldepth") >= 0) {
                    // Offset 10 is just past "info depth", so for "info depth 20 seldepth 28 ..."
                    // this takes " 20" up to the next space, trimmed later to "20"; it is only
                    // read when the line contains "seldepth".
                    seldepth = lineStr.substring(10, lineStr.indexOf(" ", 11));
                }

                if (lineStr.indexOf(" pv ") >= 0) {
                    String linieMutari = lineStr.substring(lineStr.indexOf(" pv ") + 4);

                    // The first four characters after " pv " are the best move, e.g. "e2e4" splits
                    // into "e2" and "e4", which Squares turns into the file and rank numbers for
                    // the engine marker.
                    String mutareFrom = linieMutari.substring(0, 4).substring(0, 2),
                            mutareTo = linieMutari.substring(0, 4).substring(2);

                    int from1 = Integer.valueOf(Squares.get(mutareFrom).substring(0, 1));
                    int from2 = Integer.valueOf(Squares.get(mutareFrom).substring(1));
                    int to1 = Integer.valueOf(Squares.get(mutareTo).substring(0, 1));
                    int to2 = Integer.valueOf(Squares.get(mutareTo).substring(1));

                    // Redrawn only when the best move changes and only while the engine is active,
                    // so repeated lines with the same move leave the marker alone.
                    if (!mutareLive.equals(linieMutari.substring(0, 4))
                            && engineActive.equals("DA")) {
                        chessBoard.selectSquareEngine(from2, from1, to2, to1, System.currentTimeMillis());
                        mutareLive = linieMutari.substring(0, 4);
                    }
                }

                if (lineStr.indexOf("score") >= 0) {
                    // Removing " cp " joins the number to "score": "score cp 35 nodes" becomes
                    // "score35 nodes", so scoreValue below is "35". For a mate line nothing is
                    // removed and scoreValue is " mate".
                    scorecpstr = lineStr.replace(" cp ", "");
                    boolean eBlack = false;

                    // An odd count of moves in sirMutari means Black is to move: "e2e4 " splits
                    // into one token, so eBlack is true and the score is turned to White's view.
                    int mutariAlbe = sirMutari.split(" ").length;
                    if (sirMutari.equals("")) {
                        mutariAlbe = 0;
                    }
                    if (mutariAlbe % 2 == 0) {
                        eBlack = false;
                    } else {
                        eBlack = true;
                    }

                    int pozz = scorecpstr.indexOf("score");
                    // "-#" is the default evaluation; it remains for "score mate 0" when White is
                    // to move.
                    mateVal2 = "-#";
                    String scoreValue = "0";
                    try {
                        scoreValue = scorecpstr.substring(pozz + 5,
                                scorecpstr.indexOf(" ", pozz + 5 + 1));
                    } catch (Exception ex) {

                    }

                    // Engine scores are for the side to move; show them from White's side
                    if (scorecpstr.indexOf("score mate 0") >= 0) {
                        if (eBlack) {
                            mateVal2 = "#";
                        }
                    } else if (scoreValue.toString().indexOf("mate") >= 0) {
                        // For "score mate -3 nodes" this takes from "mate" to the space after the
                        // number: "mate -3". str becomes "3" with the sign removed, giving "-#3";
                        // with Black to move the sign is flipped to "#3".
                        String mateValX = scorecpstr.substring(pozz + 6,
                                scorecpstr.indexOf(" ", pozz + 6 + 5));

                        // The index comes from lineStr but is applied to the replaced string; they
                        // match because a mate line has no " cp " to remove.
                        String str = lineStr.replace(" cp ", "").substring(
                                lineStr.indexOf("mate ") + 5);
                        if (!str.equals("0")) {
                            str = str.substring(0, str.indexOf(" ")).replace("-", "");
                        }

                        if (mateValX.indexOf("-") >= 0) {
                            mateVal2 = "-#" + str;
                        } else {
                            mateVal2 = "#" + str;
                        }

                        if (eBlack) {
                            if (mateVal2.indexOf("-") >= 0) {
                                mateVal2 = "#" + str;
                            } else {
                                mateVal2 = "-#" + str;
                            }
                        }
                    } else {
                        // Centipawns become pawns: 35 gives 0.35, and with Black to move -0.35 so
                        // positive values always favour White.
                        double scored = 0;

                        scored = (double) (Double.valueOf(scoreValue)) / 100;
                        mateVal2 = String.valueOf(scored);
                        if (eBlack) {
                            scored *= -1;
                            mateVal2 = String.valueOf(scored);
                        }
                    }
                }

                // A line without a depth or score keeps the previous display values rather than
                // blanking them.
                if (!seldepth.equals("")) {
                    depthDisplay = seldepth.trim();
                }

                if (!mateVal2.equals("")) {
                    evalDisplay = mateVal2.trim();
                }

                Log.e("sssssssssssssssssss", ": " + lineStr);

                if (engineActive.equals("DA")) {
                    textEngine.setText(Html.fromHtml("Depth: " + depthDisplay + " eval: " + evalDisplay
                            + " - <font color=#FF0000>" + MutareCurentaDisplay + "</font>"));
                }
            }

            if (lineStr == null) {
                lineStr = "";
            }
            // readyok ends the poll and sets isReady; nothing reposts it, so later output needs
            // another poll to be started.
            if (lineStr.equals("readyok") | lineStr.endsWith("readyok")) {
                // Engine is ready to analyse the current position
                isReady = true;

                handlerEngineIsready.removeCallbacks(mUpdateEngineIsready);
                Log.e("board.toFEN() readyok", ": " + board.toFEN());
            } else {
                handlerEngineIsreadyCnt++;
                // A line containing "bestxmove" or "depth 36", or reaching 15000 runs, ends the
                // poll and quits the process without unbinding.
                if (handlerEngineIsreadyCnt < 15000) {
                    if (lineStr.indexOf("bestxmove") < 0 && lineStr.indexOf("depth 36") < 0) {
                        // Call the updater again
                        handlerEngineIsready.postDelayed(mUpdateEngineIsready, 30);
                    } else {
                        releaseEngineService(false); // Release engine process
                        handlerEngineIsready.removeCallbacks(mUpdateEngineIsready);
                    }
                } else {
                    releaseEngineService(false); // Release engine process
                    handlerEngineIsready.removeCallbacks(mUpdateEngineIsready);
                }
            }
        }
    };

    // *****************************************************************************
    // Reads engine output lines and updates the analysis display

    StringBuffer infoText;
    /**
     * Polls one trimmed line per run; lines containing "info" update depth, evaluation, best-move
     * marker and the replayed engine line, and uciok hands the current position to the
     * StockfishEngine process.
     */
    public Runnable mUpdateEngineUciOptions = new Runnable() {
        @Override
        public void run() {

            // Read a line from the engine
            String lineStr = readLineFromProcess(1000).trim();

            // Any line containing "info" is parsed; other lines only reach the uciok and
            // rescheduling checks below.
            if (lineStr.contains("info")) {
                String seldepth = "";
                String scorecpstr = "";
                String mateVal2 = "";

                if (lineStr.indexOf("seldepth") >= 0) {
                    seldepth = lineStr.substring(10, lineStr.indexOf(" ", 11));
                }

                if (lineStr.indexOf(" pv ") >= 0) {
                    String linieMutari = lineStr.substring(lineStr.indexOf(" pv ") + 4);

                    String mutareFrom = linieMutari.substring(0, 4).substring(0, 2),
                            mutareTo = linieMutari.substring(0, 4).substring(2);

                    int from1 = Integer.valueOf(Squares.get(mutareFrom).substring(0, 1));
                    int from2 = Integer.valueOf(Squares.get(mutareFrom).substring(1));
                    int to1 = Integer.valueOf(Squares.get(mutareTo).substring(0, 1));
                    int to2 = Integer.valueOf(Squares.get(mutareTo).substring(1));

                    if (!mutareLive.equals(linieMutari.substring(0, 4))
                            && engineActive.equals("DA")) {
                        chessBoard.selectSquareEngine(from2, from1, to2, to1, System.currentTimeMillis());
                        mutareLive = linieMutari.substring(0, 4);
                    }
                }

                if (lineStr.indexOf("score") >= 0) {
                    scorecpstr = lineStr.replace(" cp ", "");
                    boolean eBlack = false;

                    int mutariAlbe = sirMutari.split(" ").length;
                    if (sirMutari.equals("")) {
                        mutariAlbe = 0;
                    }
                    if (mutariAlbe % 2 == 0) {
                        eBlack = false;
                    } else {
                        eBlack = true;
                    }

                    int pozz = scorecpstr.indexOf("score");
                    mateVal2 = "-#";

                    String scoreValue = "0";
                    try {
                        scoreValue = scorecpstr.substring(pozz + 5,
                                scorecpstr.indexOf(" ", pozz + 5 + 1));
                    } catch (Exception ex) {

                    }

                    if (scorecpstr.indexOf("score mate 0") >= 0) {
                        if (eBlack) {
                            mateVal2 = "#";
                        }
                    } else if (scoreValue.toString().indexOf("mate") >= 0) {
                        String mateValX = scorecpstr.substring(pozz + 6,
                                scorecpstr.indexOf(" ", pozz + 6 + 5));

                        String str = lineStr.replace(" cp ", "").substring(
                                lineStr.indexOf("mate ") + 5);
                        if (!str.equals("0")) {
                            str = str.substring(0, str.indexOf(" ")).replace("-", "");
                        }

                        if (mateValX.indexOf("-") >= 0) {
                            mateVal2 = "-#" + str;
                        } else {
                            mateVal2 = "#" + str;
                        }

                        if (eBlack) {
                            if (mateVal2.indexOf("-") >= 0) {
                                mateVal2 = "#" + str;
                            } else {
                                mateVal2 = "-#" + str;
                            }
                        }
                    } else {
                        double scored = 0;

                        scored = (double) (Double.valueOf(scoreValue)) / 100;
                        mateVal2 = String.valueOf(scored);
                        if (eBlack) {
                            scored *= -1;
                            mateVal2 = String.valueOf(scored);
                        }
                    }
                }

                if (!seldepth.equals("")) {
                    depthDisplay = seldepth.trim();
                }

                if (!mateVal2.equals("")) {
                    evalDisplay = mateVal2.trim();
                }

                if (engineActive.equals("DA")) {
                    textEngine.setText(Html.fromHtml("Depth: " + depthDisplay + " eval: " + evalDisplay
                            + " - <font color=#FF0000>" + MutareCurentaDisplay + "</font>"));
                }

                // Each move of the principal variation is replayed on a copy of the displayed
                // board, so every Move is built in the position it is played from; their toString
                // forms fill textMutariEngine. For "e7e8q", source is 100, target 116, and q
                // becomes info "4". A failed step drops the rest and is logged.
                try {
                    if (lineStr.indexOf(" pv ") >= 0) {
                        linieMutari = lineStr.substring(lineStr.indexOf(" pv ") + 4).trim();

                        Board bX = new Board();
                        bX.fromFEN(chessBoard.board.toFEN());
                        String linieMutariGen = "";

                        for (int z = 0; z < linieMutari.split(" ").length; z++) {
                            String moveEngine = linieMutari.split(" ")[z];
                            Integer source = Campuri.get(moveEngine.substring(0, 2));
                            Integer target = Campuri.get(moveEngine.substring(2, 4));

                            String piesa = "";
                            if (Integer.valueOf(moveEngine.length()).equals(5)) {
                                piesa = moveEngine.substring(4, 5);
                            } else {
                                piesa = "";
                            }

                            String morphFigure = "";
                            if (!piesa.equals("")) {
                                if (piesa.equals("n")) {
                                    morphFigure = "1";
                                }
                                if (piesa.equals("b")) {
                                    morphFigure = "2";
                                }
                                if (piesa.equals("r")) {
                                    morphFigure = "3";
                                }
                                if (piesa.equals("q")) {
                                    morphFigure = "4";
                                }
                            }

                            Move mX = new Move(bX, source, target);
                            if (!morphFigure.equals("")) {
                                mX.info = morphFigure;
                            }

                            bX.doMove(mX);

                            linieMutariGen = linieMutariGen + mX.toString() + " ";
                        } // for

                        textMutariEngine.setText(linieMutariGen.trim());
                        // The line's first move becomes MutareCurentaDisplay, and the header is
                        // redrawn at once so the red move matches the new line.
                        try {
                            if (linieMutariGen.trim().split(" ").length > 0) {
                                MutareCurentaDisplay = linieMutariGen.trim().split(" ")[0];

                                textEngine.setText(Html.fromHtml("Depth: " + depthDisplay + " eval: " + evalDisplay
                                        + " - <font color=#FF0000>" + MutareCurentaDisplay + "</font>"));
                            }
                        } catch (Exception ex) {
                            Log.e("linieMutariTipla.trim().split(' ')[0]", "linieMutariTipla.trim().split(' ')[0]");
                        }
                    }
                } catch (Exception ex) {
                    Log.e("ERR linieMutari", ": ceva nu a mers da e ok !!!!!!!!!!!!!!!!!!!!!");
                }
            }

            if (lineStr == null) {
                lineStr = "";
            }
            // On uciok the poll stops and the current position with an unlimited search goes to
            // the StockfishEngine process; the stockfish field must already exist by then.
            if (lineStr.equals("uciok") | lineStr.endsWith("uciok")) {
                // Done - stop the async update
                handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);

                Log.e("sirMutari UCIOK", ": " + sirMutari);
                stockfish.sendCommand("setoption name Contempt value 0\n" + "position startpos"
                        + (sirMutari.equals("") ? "" : " moves " + sirMutari) + "\ngo infinite");

            } else {
                handlerEngineUciOptionsCnt++;

                // Until 15000 runs, non-empty lines are appended to infoText separated by a blank
                // line, and the poll repeats every 30 ms.
                if (handlerEngineUciOptionsCnt < 15000) {
                    // Engine is not done processing yet - check if bestmove is
                    // reached
                    if (lineStr.indexOf("bestxmove") < 0) {
                        // bestmove was not reached yet - add the output text to
                        // infoText variable
                        if (lineStr.length() > 0) {
                            infoText.append(lineStr);
                            infoText.append("\n\n");
                        }

                        // Call the updater again
                        handlerEngineUciOptions.postDelayed(mUpdateEngineUciOptions, 30);
                    } else {
                        // bestmove has been reached - release the engine process
                        releaseEngineService(false);
                        handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
                    }
                } else {
                    releaseEngineService(false); // Release engine process
                    handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
                }
            }
        }
    };

    class EngineServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            // Turns the binder into the service interface; every later service call goes through
            // this proxy.
            engineService = IChessEngineService.Stub.asInterface(boundService);

            // Wait a bit before starting engine
            try {
                // The platform delivers ServiceConnection callbacks on the main thread, so this
                // 100 ms pause holds it before startEngine runs.
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                // Nothing to do
            }

            // Service has just been connected - start engine
            startEngine();
            Log.e("CONNECTED 0", "CONNECTED 0");

            // Leaves engineActive "NU", so parsed output updates no display until the Start button
            // switches it on.
            engineActive = "NU";
            enginePornit = "DA";
            mutareLive = "";
            startFirst = 1;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Engine service is disconnected and should not be used any more
            engineService = null;
            Log.e("DISCONNECTED", "DISCONNECTED");
        }

    }

    // *****************************************************************************

    /**
     * Deletes the app's data directories except "lib" and "shared_prefs", keeping the engine
     * preferences.
     */
    public void clearApplicationData() {
        // get preferences before deleting them
        final int progressStrength = enginePrefs.getInt("strength", 100);
        // The defaults 100, 50 and false apply when a key is missing; all three are written back
        // after the directory entries are gone.
        final int progressAggressiveness = enginePrefs.getInt("aggressiveness", 50);
        final boolean logOn = enginePrefs.getBoolean("logOn", false);
        Log.i("TAG", "progressStrength, progressAggressiveness, logOn: " + progressStrength + ", "
                + progressAggressiveness + ", " + logOn);

        // Get cache directory from cache
        File cacheDir = getCacheDir();

        // The app data directory is the parent of the cache directory. Every entry in it except
        // "lib" and "shared_prefs" is deleted recursively.
        File appDir = new File(cacheDir.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib") && !s.equals("shared_prefs")) {
                    deleteDir(new File(appDir, s));
                    Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + s + " DELETED *******************");
                }
            }
        }
        // reset prefences to old values
        SharedPreferences.Editor editor = enginePrefs.edit();
        editor.putInt("strength", progressStrength);
        editor.putInt("aggressiveness", progressAggressiveness);
        editor.putBoolean("logOn", logOn);
        // clearData false keeps onCreate from clearing again on the next launch; commit writes
        // synchronously, so the values exist before getEnginePrefs reads them.
        editor.putBoolean("clearData", false);
        editor.commit(); // Apply the changes

        // Set the logFile activation and logLevel
        getEnginePrefs();
    }

    /**
     * Depth-first: children go before their directory, and the first failure returns false at
     * once, leaving later siblings in place. A plain file skips the loop and is deleted directly;
     * dir must be non-null, since dir.delete() is reached in that case too.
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

    // Other callbacks not using process

    private void postDoMove(Move m) {
        // Gives the view the move's from and to numbers as its last-move squares; Previous calls
        // this with the move it has just undone.
        chessBoard.setLastMoveFrom(m.from);
        chessBoard.setLastMoveTo(m.to);

    }

    @Override
    public void pieceMoved(Move m) {
        // Only the first hand-made move saves the game-line state, so several hand-made moves in a
        // row still return to the same game position.
        if (InteractiuneUser.equals("NU")) {
            InteractiuneUser = "DA";

            sirMutariInteractiuneUser = sirMutari;

            TurnInteractiuneUser = Turn;
            NrMutareInteractiuneUser = NrMutare;
        }
        chessBoard.setWhiteEnabled(true);
        chessBoard.setBlackEnabled(true);

        UrmeazaPromovare = 0;
        // Piece code 1 reaching rank index 7, or -1 reaching rank index 0, is treated as a
        // promotion: m.to = 116 (e8) gives 116 / 16 = 7.
        if ((m.piece == 1 && (m.to / 16) == 7) // promotion
                || (m.piece == -1 && (m.to / 16) == 0)) {

            UrmeazaPromovare = 1;
            // The piece goes back before the dialog opens; SendMutare replays it on the view once
            // a piece is chosen.
            chessBoard.undoMove(m);
            promotion(m);
        } else {
            // Non-promotion moves add only the from and to squares to sirMutari; trimming both
            // ends keeps a single space between moves.
            sirMutari = (sirMutari.trim() + " " + CampuriInvers.get(m.from)
                    + CampuriInvers.get(m.to)).trim();

            String fullMoveNumber = board.toFEN().substring(board.toFEN().lastIndexOf(" ") + 1);

            String fenOrig = board.toFEN().substring(0, board.toFEN().lastIndexOf(" ")) + " "
                    + String.valueOf(Integer.valueOf(fullMoveNumber) - 1);


            // NrMutare rises here without moveHistory growing, so hand-made moves move it past the
            // game index until Previous or Next restores the saved value.
            Turn = -1 * Turn;
            NrMutare++;

            if (Integer.valueOf(SoundPornit).equals(1)) {
                AudioManager mgrcheck = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Volume is the music stream's current level over its maximum: 6 of 15 plays at
                // 0.4 on both channels.
                float volume = ((float) mgrcheck.getStreamVolume(AudioManager.STREAM_MUSIC))
                        / ((float) mgrcheck.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                if (loaded) {
                    soundPool.play(soundID, volume, volume, 1, 0, 1);
                }
            }

            SendMutare(m);
        }
    } // end of pieceMoved

    // *****************************************************************************

    private void promotion(final Move m) {
        // Choices map to the piece codes used by CodPiesa: Queen 4, Rook 3, Knight 1, Bishop 2;
        // the number becomes the move's info before SendMutare.
        CharSequence[] items = { "\u265b Queen", "\u265c Rook", "\u265e Knight", "\u265d Bishop" };

        AlertDialog.Builder builder;
        if (DarkTheme.equals("DA")) {
            builder = new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_DARK);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle("Promote to:");
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                Integer mutBoard = 4;
                if (Integer.valueOf(item).equals(0)) {
                    mutBoard = 4;
                }
                if (Integer.valueOf(item).equals(1)) {
                    mutBoard = 3;
                }
                if (Integer.valueOf(item).equals(2)) {
                    mutBoard = 1;
                }
                if (Integer.valueOf(item).equals(3)) {
                    mutBoard = 2;
                }

                m.info = String.valueOf(mutBoard);
                SendMutare(m);

                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        // Neither outside taps nor back dismiss it, and the key listener consumes every key, so
        // picking a piece is the only way out.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Consume every key so the dialog can't be dismissed
                return true;
            }
        });
        dialog.show();

    }

    /**
     * Finishes a move and restarts analysis. Only a move whose info is set, as the promotion
     * dialog always does, takes the first branch, which adds the promotion letter to sirMutari,
     * plays the move on view and board, flips Turn and counts it.
     */
    private void SendMutare(Move m) {
        if (m.info != null) {
            String piesa = "";

            // Info "1" gives n and anything else starts as q; "2" and "3" then override to b and
            // r, so an unknown code sends q.
            if (m.info.equals("1")) {
                piesa = "n";
            } else {
                piesa = "q";
            }

            if (m.info.equals("2")) {
                piesa = "b";
            }

            if (m.info.equals("3")) {
                piesa = "r";
            }

            if (m.info.equals("4")) {
                piesa = "q";
            }

            sirMutari = sirMutari.trim() + " " + CampuriInvers.get(m.from)
                    + CampuriInvers.get(m.to) + piesa;

            String fullMoveNumber = board.toFEN().substring(board.toFEN().lastIndexOf(" ") + 1);

            String fenOrig = board.toFEN().substring(0, board.toFEN().lastIndexOf(" ")) + " "
                    + String.valueOf(Integer.valueOf(fullMoveNumber) - 1);


            // The view and the board model are both moved here, since pieceMoved undid the view's
            // move before the dialog.
            chessBoard.movePiece(m.from, m.to, m.info);
            board.doMove(m);

            Turn = -1 * Turn;
            NrMutare++;

            if (Integer.valueOf(SoundPornit).equals(1)) {
                AudioManager mgrcheck = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                float volume = ((float) mgrcheck.getStreamVolume(AudioManager.STREAM_MUSIC))
                        / ((float) mgrcheck.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                if (loaded) {
                    soundPool.play(soundID, volume, volume, 1, 0, 1);
                }
            }

            Promovare = 1;
            UrmeazaPromovare = 0;

            chessBoard.setWhiteEnabled(true);
            chessBoard.setBlackEnabled(true);
        }

        Log.e("LUCIACA", "LUCIACA" + m.from);
        String strSend = m.toString();

        String morphFigure = "";
        // Text after "=" in the move string, with "+" removed: a string like "e8=Q+" gives "Q".
        if (strSend.indexOf("=") >= 0) {
            morphFigure = strSend.substring(strSend.indexOf("=") + 1).replace("+", "");
        }

        // After a promotion board.toMove is negated once more and Promovare reset, so this happens
        // once per promotion.
        if (Integer.valueOf(Promovare).equals(1)) {
            board.toMove = -1 * board.toMove;
            Promovare = 0;
        }

        // With the engine on, the whole sirMutari list is re-sent after a stop; the engine always
        // starts from the initial position and replays every move.
        if (engineActive.equals("DA")) {
            evalFlag = "GO";
            if (sirMutari.length() > 0) {
                stockfish.sendCommand("stop\nsetoption name Contempt value 0\nposition startpos moves " + sirMutari
                        + "\ngo infinite");
            } else {
                stockfish.sendCommand("stop\nsetoption name Contempt value 0\nposition startpos\ngo infinite");
            }
        }

        mLastClickTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onClick(View v) {
        // Taps within 130 ms of the last stamp are ignored: a Next tap 100 ms after a board move
        // or a span tap does nothing.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 130) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        if (v == btnPrev) {
            // Next stays disabled while Previous runs and is re-enabled at the end of this branch.
            btnNext.setEnabled(false);
            if (DarkTheme.equals("DA")) {
                textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.dark_theme_color));
            } else {
                textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.alb));
            }

            if (moveHistory.size() > 0) {
                // Leaving hand-made moves restores the saved game-line state and reloads the game
                // position before the undo below.
                if (InteractiuneUser.equals("DA")) {
                    InteractiuneUser = "NU";

                    sirMutari = sirMutariInteractiuneUser;

                    Turn = TurnInteractiuneUser;
                    NrMutare = NrMutareInteractiuneUser;

                    if (DarkTheme.equals("DA")) {
                        textPGN.setBackgroundColor(getApplicationContext().getResources()
                                .getColor(R.color.dark_theme_color));
                    } else {
                        textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.alb));
                    }

                    String fen_piece_capture = "";
                    try {
                        // moveHistory still holds the game moves up to the saved NrMutare, so its
                        // last index picks the matching fenX position, and that move is then
                        // undone on the view.
                        JSONObject fenEntry = fenX.getJSONObject(moveHistory.size() - 1);
                        fen_piece_capture = fenEntry.getString("fen");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    board = new Board();
                    board.fromFEN(fen_piece_capture);
                    chessBoard.setBoard(board);
                    chessBoard.setWhiteEnabled(true);
                    chessBoard.setBlackEnabled(true);
                }

                // Previous is disabled here and handed to undoMoveVali together with the move.
                btnPrev.setEnabled(false);

                // undo the last move
                chessBoard.undoMoveVali(moveHistory.get(moveHistory.size() - 1), btnPrev);

                postDoMove(moveHistory.get(moveHistory.size() - 1));
                chessBoard.setWhiteEnabled(true);
                chessBoard.setBlackEnabled(true);

                // NrMutare is not yet decremented, so token NrMutare-1 is the move that stays last
                // after this undo; at NrMutare 0 the start position is reached and nothing is
                // marked.
                if (NrMutare > 0) {
                    Log.e("pgnFromTo", ": " + pgnFromTo);
                    String MutariFromTo = pgnFromTo.split(" ")[NrMutare - 1];
                    String sqFrom = MutariFromTo.substring(0, 2);
                    String sqTo = MutariFromTo.substring(2, 4);

                    int from1 = Integer.valueOf(Squares.get(sqFrom).substring(0, 1));
                    int from2 = Integer.valueOf(Squares.get(sqFrom).substring(1));
                    int to1 = Integer.valueOf(Squares.get(sqTo).substring(0, 1));
                    int to2 = Integer.valueOf(Squares.get(sqTo).substring(1));

                    chessBoard.selectSquareAlbastru(from2, from1, to2, to1, System.currentTimeMillis());
                } // NrMutare > 0

                // update the moveHistory
                moveHistory.remove(moveHistory.size() - 1);

                if (Integer.valueOf(SoundPornit).equals(1)) {
                    AudioManager mgrcheck = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    float volume = ((float) mgrcheck.getStreamVolume(AudioManager.STREAM_MUSIC))
                            / ((float) mgrcheck.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                    if (loaded) {
                        soundPool.play(soundID, volume, volume, 1, 0, 1);
                    }
                }

                String fenDeLegat = fenHistory.get(fenHistory.size() - 1);

                fenHistory.remove(fenHistory.size() - 1);

                // Turn, NrMutare and mutariHistory step back together, and sirMutari is rebuilt so
                // the engine receives the shortened list.
                Turn = -1 * Turn;
                NrMutare--;

                mutariHistory.remove(mutariHistory.size() - 1);

                sirMutari = "";
                for (int x = 0; x < mutariHistory.size(); x++) {
                    sirMutari = sirMutari + mutariHistory.get(x) + " ";
                }

                if (engineActive.equals("DA")) {
                    evalFlag = "GO";
                    if (mutariHistory.size() > 0) {
                        stockfish.sendCommand("stop\nsetoption name Contempt value 0\n" + "position startpos moves "
                                + sirMutari + "\ngo infinite");
                    } else {
                        stockfish.sendCommand("stop\nsetoption name Contempt value 0\nposition startpos" + "\ngo infinite");
                    }
                }

                mLastClickTime = SystemClock.elapsedRealtime();

                String s = textPGN.getText().toString();

                ClickableSpan click = null;
                click = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Log.e("gigi", "gigi");
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        if (DarkTheme.equals("DA")) {
                            ds.setColor(getApplicationContext().getResources()
                                    .getColor(R.color.dark_theme_color_cccccc));
                        } else {
                            ds.setColor(getApplicationContext().getResources().getColor(R.color.negru));
                        }
                        ds.setUnderlineText(false);
                        ds.bgColor = getApplicationContext().getResources().getColor(R.color.verde);
                    }
                };

                int startHalf = 0, endHalf = 0, nrMutare = 0;
                Double nrMutareX = null;
                // Same numbering as the span loop, on the decremented NrMutare: 0 and 1 give move
                // 1, 2 and 3 give move 2. At -1 the remainder is -1, neither branch runs and the
                // else below only removes the old span.
                if (Integer.valueOf(NrMutare % 2).equals(0)) {
                    nrMutareX = Double.valueOf(1 + NrMutare / 2);
                } else if (Integer.valueOf(NrMutare % 2).equals(1)) {
                    nrMutareX = Double.valueOf(0.5 + NrMutare / 2.0);
                }

                if (nrMutareX != null) {
                    nrMutare = nrMutareX.intValue();
                    // Turn < 0 after the step means the last half-move shown is the first after
                    // "n. "; otherwise the token after that one is highlighted.
                    if (Turn < 0) {
                        startHalf = s.indexOf(nrMutare + ". ") + (nrMutare + ". ").length();
                        endHalf = s.indexOf(" ", startHalf + 1);
                        if (endHalf < 0) {
                            endHalf = s.length();
                        }
                    } else {
                        startHalf = s.indexOf(" ",
                                s.indexOf(nrMutare + ". ") + (nrMutare + ". ").length() + 1);
                        if (startHalf < 0) {
                            startHalf = s.length();
                        }

                        startHalf = startHalf + 1;
                        endHalf = s.indexOf(" ", startHalf + 1);
                        if (endHalf < 0) {
                            endHalf = s.length();
                        }
                    }

                    // The new span is set before the old ones are removed, then recorded as
                    // clickableSpanOld for the next step.
                    ss = ss_orig;
                    ss.setSpan(click, startHalf, endHalf, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ss.removeSpan(clickableSpanOld);
                    ss.removeSpan(greenBackOld);
                    clickableSpanOld = click;

                    try {
                        lineNumber = textPGN.getLayout().getLineForOffset(startHalf);

                        if (lineNumber < 1) {
                            lineNumber = 1;
                        }
                        scrollView1.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    int y = textPGN.getLayout().getLineTop(lineNumber - 1);
                                    scrollView1.scrollTo(0, y);
                                } catch (Exception ex) {
                                    Log.e("ERR getLayout().getLineTop", ": " + ex.toString());
                                }
                            }
                        });

                        // Setting the text twice with the same object forces the TextView to take
                        // the changed spans.
                        textPGN.setText(ss_orig);
                        textPGN.setText(ss);

                        textPGN.setMovementMethod(LinkMovementMethod.getInstance());
                    } catch (Exception ex) {
                        Log.e("ERR getLayout().getLineForOffset", ": " + ex.toString());
                    }
                } else {
                    // With no move number there is nothing to highlight; only the previous span is
                    // removed.
                    ss.removeSpan(clickableSpanOld);
                    textPGN.setText(ss);
                    textPGN.setMovementMethod(LinkMovementMethod.getInstance());
                } // !=null
            } else { // moveHistory.size()
                ss.removeSpan(clickableSpanOld);
                textPGN.setText(ss);
                textPGN.setMovementMethod(LinkMovementMethod.getInstance());
            } // moveHistory.size()
            btnNext.setEnabled(true);
        } else if (v == btnNext) {
            // Previous stays disabled for the whole step and is re-enabled at the end.
            btnPrev.setEnabled(false);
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
                Log.e("ex", ": " + ex);
            }

            // Stops at the last pgnX entry: with 40 entries NrMutare 39 is the final half-move and
            // further Next taps do nothing.
            if (NrMutare < pgnX.length() - 1) {
                // Leaving hand-made moves restores the saved game state and reloads the game
                // position before the next game move is played.
                if (InteractiuneUser.equals("DA")) {
                    InteractiuneUser = "NU";

                    sirMutari = sirMutariInteractiuneUser;

                    Turn = TurnInteractiuneUser;
                    NrMutare = NrMutareInteractiuneUser;

                    if (DarkTheme.equals("DA")) {
                        textPGN.setBackgroundColor(getApplicationContext().getResources()
                                .getColor(R.color.dark_theme_color));
                    } else {
                        textPGN.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.alb));
                    }

                    // With no game move shown yet, the starting position is used.
                    String fen_piece_capture = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
                    try {
                        JSONObject fenEntry = fenX.getJSONObject(moveHistory.size() - 1);
                        fen_piece_capture = fenEntry.getString("fen");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        board = new Board();
                        board.fromFEN(fen_piece_capture);
                        chessBoard.setBoard(board);
                        chessBoard.setWhiteEnabled(true);
                        chessBoard.setBlackEnabled(true);
                    } catch (Exception e) {
                        Log.e("ERR board.fromFEN 1", ": " + e.toString());
                    }
                }

                String source = "", target = "", CodPiesa = "";
                try {
                    // Entry NrMutare+1 is the game's next half-move; only its squares and
                    // promotion code are read.
                    source = pgnX.getJSONObject(NrMutare + 1).getString("from");
                    target = pgnX.getJSONObject(NrMutare + 1).getString("to");

                    CodPiesa = pgnX.getJSONObject(NrMutare + 1).getString("CodPiesa");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String uciPiesa = "";
                if (CodPiesa.equals("1")) {
                    uciPiesa = "n";
                }
                if (CodPiesa.equals("2")) {
                    uciPiesa = "b";
                }
                if (CodPiesa.equals("3")) {
                    uciPiesa = "r";
                }
                if (CodPiesa.equals("4")) {
                    uciPiesa = "q";
                }

                Integer sourceInt = Integer.parseInt(source);
                Integer targetInt = Integer.parseInt(target);

                // The Move is built from the view's current board and then given all four castling
                // rights.
                Move m = new Move(chessBoard.board, sourceInt, targetInt);
                m.castlingRights[0] = true;
                m.castlingRights[1] = true;
                m.castlingRights[2] = true;
                m.castlingRights[3] = true;

                // Previous stays disabled for the whole step. btnNext is handed to the view
                // together with the move.
                btnNext.setEnabled(false);

                // Facem mutarea propriu-zisa triggeruita de btnNext
                chessBoard.movePieceVali(m.from, m.to, CodPiesa, btnNext);

                moveHistory.add(m);
                moveHistoryVali.add(m);

                // Turn flips here; NrMutare only rises after the engine command, and the highlight
                // below reads the new value.
                Turn = -1 * Turn;

                // Vali Magic Fix
                ValiMagicFix(chessBoard);

                if (Integer.valueOf(SoundPornit).equals(1)) {
                    AudioManager mgrcheck = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    float volume = ((float) mgrcheck.getStreamVolume(AudioManager.STREAM_MUSIC))
                            / ((float) mgrcheck.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                    if (loaded) {
                        soundPool.play(soundID, volume, volume, 1, 0, 1);
                    }
                }

                // fenOrig drops the full-move number by one, as in the span replay, before
                // entering fenHistory.
                String fullMoveNumber = board.toFEN().substring(board.toFEN().lastIndexOf(" ") + 1);

                String fenOrig = board.toFEN().substring(0, board.toFEN().lastIndexOf(" ")) + " "
                        + String.valueOf(Integer.valueOf(fullMoveNumber) - 1);

                fenHistory.add(fenOrig);

                String PiesaDePromovat = "";
                if (!uciPiesa.equals("")) {
                    PiesaDePromovat = uciPiesa;
                } else {
                    PiesaDePromovat = "";
                }
                mutariHistory.add(CampuriInvers.get(Integer.parseInt(source))
                        + CampuriInvers.get(Integer.parseInt(target)) + PiesaDePromovat);

                sirMutari = "";
                for (int x = 0; x < mutariHistory.size(); x++) {
                    sirMutari = sirMutari + mutariHistory.get(x) + " ";
                }

                if (engineActive.equals("DA")) {
                    if (mutariHistory.size() > 0) {
                        stockfish.sendCommand("stop\nsetoption name Contempt value 0\n" + "position startpos moves "
                                + sirMutari + "\ngo infinite");
                    } else {
                        stockfish.sendCommand("stop\nsetoption name Contempt value 0\nposition startpos\ngo infinite");
                    }
                }

                mLastClickTime = SystemClock.elapsedRealtime();

                // From here NrMutare indexes the move just played, which the span calculation
                // below needs.
                NrMutare++;

                String s = textPGN.getText().toString();

                ClickableSpan click = null;
                click = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Log.e("gigi", "gigi");
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        if (DarkTheme.equals("DA")) {
                            ds.setColor(getApplicationContext().getResources()
                                    .getColor(R.color.dark_theme_color_cccccc));
                        } else {
                            ds.setColor(getApplicationContext().getResources().getColor(R.color.negru));
                        }
                        ds.setUnderlineText(false);
                        ds.bgColor = getApplicationContext().getResources().getColor(R.color.verde);
                    }
                };

                int startHalf = 0, endHalf = 0, nrMutare = 0;
                Double nrMutareX = null;
                // With NrMutare 0 after the first Next the number is 1 and Turn is -1, so the
                // token after "1. " is highlighted; NrMutare 1 gives move 1 again with Turn 1, so
                // the second token is highlighted.
                if (Integer.valueOf(NrMutare % 2).equals(0)) {
                    nrMutareX = Double.valueOf(1 + NrMutare / 2);
                } else if (Integer.valueOf(NrMutare % 2).equals(1)) {
                    nrMutareX = Double.valueOf(0.5 + NrMutare / 2.0);
                }
                nrMutare = nrMutareX.intValue();
                if (Turn < 0) {
                    startHalf = s.indexOf(nrMutare + ". ") + (nrMutare + ". ").length();
                    endHalf = s.indexOf(" ", startHalf + 1);
                    if (endHalf < 0) {
                        endHalf = s.length();
                    }
                } else {
                    startHalf = s.indexOf(" ",
                            s.indexOf(nrMutare + ". ") + (nrMutare + ". ").length() + 1);
                    if (startHalf < 0) {
                        startHalf = s.length();
                    }

                    startHalf = startHalf + 1;
                    endHalf = s.indexOf(" ", startHalf + 1);
                    if (endHalf < 0) {
                        endHalf = s.length();
                    }
                }

                ss = ss_orig;
                ss.setSpan(click, startHalf, endHalf, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ss.removeSpan(clickableSpanOld);
                ss.removeSpan(greenBackOld);
                clickableSpanOld = click;

                try {
                    lineNumber = textPGN.getLayout().getLineForOffset(startHalf);
                    if (lineNumber - 1 < 1) {
                        lineNumber = 1;
                    }
                    scrollView1.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int y = textPGN.getLayout().getLineTop(lineNumber - 1);
                                scrollView1.scrollTo(0, y);
                            } catch (Exception ex) {
                                Log.e("ERR getLayout().getLineTop", ": " + ex.toString());
                            }
                        }
                    });

                    textPGN.setText(ss_orig);
                    textPGN.setText(ss);

                    textPGN.setMovementMethod(LinkMovementMethod.getInstance());
                } catch (Exception ex) {
                    Log.e("ERR getLayout().getLineForOffset", ": " + ex.toString());
                }
            } // NrMutare < pgnX.length() - 1

            // Previous is re-enabled even when the end of the game stopped the step.
            btnPrev.setEnabled(true);
        } // btnNext
    } // onClick

    // Sends a synthetic touch-up event so the board view refreshes
    private void ValiMagicFix(ChessBoardView chessBoard) {
        // Runs after a tap jump and after Next moves a piece; the event is an ACTION_UP at the
        // view's (0,0) corner lasting 1 ms.
        chessBoard.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis() + 1, MotionEvent.ACTION_UP, 0, 0, 0));

    }

    /**
     * Runs the bundled engine binary as a child process: commands go through a buffered writer,
     * and a background thread reads output lines and posts each to the main thread for the same
     * parsing the polling runnables do.
     */
    public class StockfishEngine {
        private Process process;
        private BufferedReader outputReader;
        private BufferedWriter inputWriter;
        private Thread outputThread;
        private boolean isRunning = false;

        // Handler pentru a rula pe UI thread
        Handler mainHandler = new Handler(Looper.getMainLooper());

        public StockfishEngine(Context context) {
            startEngine(context);
        }

        private void startEngine(Context context) {
            // The binary is packaged as a native library, so it is run from the app's native
            // library directory.
            String binaryPath = context.getApplicationInfo().nativeLibraryDir + "/lib_stockfish.so";
            // A fresh infoText buffer per process, so the output lines appended below belong to
            // this run.
            infoText = new StringBuffer(2000);

            try {
                process = Runtime.getRuntime().exec(binaryPath);

                outputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                inputWriter = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));

                isRunning = true;
                // The thread stops when isRunning is false before the next read, when the stream
                // ends (readLine returns null), or on an IOException; stopEngine closes the
                // streams and destroys the process, which ends a blocked read either way.
                outputThread = new Thread(() -> {
                    try {
                        while (isRunning) {
                            String rawLine = outputReader.readLine();
                            if (rawLine == null) {
                                return;
                            }
                            // Rulează logica UI pe main thread
                            mainHandler.post(() -> {
                                // rawLine is a new effectively-final variable on each pass, so
                                // each posted task parses its own line.
                                String lineStr = rawLine.trim();
                                if (lineStr.contains("info")) {
                                    String seldepth = "";
                                    String scorecpstr = "";
                                    String mateVal2 = "";

                                    if (lineStr.indexOf("seldepth") >= 0) {
                                        seldepth = lineStr.substring(10, lineStr.indexOf(" ", 11));
                                    }

                                    if (lineStr.indexOf(" pv ") >= 0) {
                                        String linieMutari = lineStr.substring(lineStr.indexOf(" pv ") + 4);
                                        String mutareFrom = linieMutari.substring(0, 4).substring(0, 2),
                                                mutareTo = linieMutari.substring(0, 4).substring(2);

                                        int from1 = Integer.valueOf(Squares.get(mutareFrom).substring(0, 1));
                                        int from2 = Integer.valueOf(Squares.get(mutareFrom).substring(1));
                                        int to1 = Integer.valueOf(Squares.get(mutareTo).substring(0, 1));
                                        int to2 = Integer.valueOf(Squares.get(mutareTo).substring(1));

                                        if (!mutareLive.equals(linieMutari.substring(0, 4)) && engineActive.equals("DA")) {
                                            chessBoard.selectSquareEngine(from2, from1, to2, to1, System.currentTimeMillis());
                                            mutareLive = linieMutari.substring(0, 4);
                                        }
                                    }

                                    if (lineStr.indexOf("score") >= 0) {
                                        scorecpstr = lineStr.replace(" cp ", "");
                                        boolean eBlack = false;

                                        int mutariAlbe = sirMutari.split(" ").length;
                                        if (sirMutari.equals("")) {
                                            mutariAlbe = 0;
                                        }
                                        if (mutariAlbe % 2 == 0) {
                                            eBlack = false;
                                        } else {
                                            eBlack = true;
                                        }

                                        int pozz = scorecpstr.indexOf("score");
                                        mateVal2 = "-#";
                                        String scoreValue = "0";
                                        try {
                                            scoreValue = scorecpstr.substring(pozz + 5, scorecpstr.indexOf(" ", pozz + 5 + 1));
                                        } catch (Exception ex) {
                                        }

                                        if (scorecpstr.indexOf("score mate 0") >= 0) {
                                            if (eBlack) {
                                                mateVal2 = "#";
                                            }
                                        } else if (scoreValue.toString().indexOf("mate") >= 0) {
                                            String mateValX = scorecpstr.substring(pozz + 6, scorecpstr.indexOf(" ", pozz + 6 + 5));

                                            String str = lineStr.replace(" cp ", "").substring(lineStr.indexOf("mate ") + 5);
                                            if (!str.equals("0")) {
                                                str = str.substring(0, str.indexOf(" ")).replace("-", "");
                                            }

                                            if (mateValX.indexOf("-") >= 0) {
                                                mateVal2 = "-#" + str;
                                            } else {
                                                mateVal2 = "#" + str;
                                            }

                                            if (eBlack) {
                                                if (mateVal2.indexOf("-") >= 0) {
                                                    mateVal2 = "#" + str;
                                                } else {
                                                    mateVal2 = "-#" + str;
                                                }
                                            }
                                        } else {
                                            double scored = 0;
                                            scored = (double) (Double.valueOf(scoreValue)) / 100;
                                            mateVal2 = String.valueOf(scored);
                                            if (eBlack) {
                                                scored *= -1;
                                                mateVal2 = String.valueOf(scored);
                                            }
                                        }
                                    }

                                    if (!seldepth.equals("")) {
                                        depthDisplay = seldepth.trim();
                                    }

                                    if (!mateVal2.equals("")) {
                                        evalDisplay = mateVal2.trim();
                                    }

                                    if (engineActive.equals("DA")) {
                                        textEngine.setText(Html.fromHtml("Depth: " + depthDisplay + " eval: " + evalDisplay
                                                + " - <font color=#FF0000>" + MutareCurentaDisplay + "</font>"));
                                    }

                                    try {
                                        if (lineStr.indexOf(" pv ") >= 0) {
                                            linieMutari = lineStr.substring(lineStr.indexOf(" pv ") + 4).trim();

                                            Board bX = new Board();
                                            bX.fromFEN(chessBoard.board.toFEN());
                                            String linieMutariGen = "";

                                            for (int z = 0; z < linieMutari.split(" ").length; z++) {
                                                String moveEngine = linieMutari.split(" ")[z];
                                                Integer source = Campuri.get(moveEngine.substring(0, 2));
                                                Integer target = Campuri.get(moveEngine.substring(2, 4));

                                                String piesa = "";
                                                if (Integer.valueOf(moveEngine.length()).equals(5)) {
                                                    piesa = moveEngine.substring(4, 5);
                                                }

                                                String morphFigure = "";
                                                if (!piesa.equals("")) {
                                                    if (piesa.equals("n")) {
                                                        morphFigure = "1";
                                                    }
                                                    if (piesa.equals("b")) {
                                                        morphFigure = "2";
                                                    }
                                                    if (piesa.equals("r")) {
                                                        morphFigure = "3";
                                                    }
                                                    if (piesa.equals("q")) {
                                                        morphFigure = "4";
                                                    }
                                                }

                                                Move mX = new Move(bX, source, target);
                                                if (!morphFigure.equals("")) {
                                                    mX.info = morphFigure;
                                                }

                                                bX.doMove(mX);

                                                linieMutariGen = linieMutariGen + mX.toString() + " ";
                                            }

                                            textMutariEngine.setText(linieMutariGen.trim());
                                            try {
                                                if (linieMutariGen.trim().split(" ").length > 0) {
                                                    MutareCurentaDisplay = linieMutariGen.trim().split(" ")[0];

                                                    textEngine.setText(Html.fromHtml("Depth: " + depthDisplay + " eval: " + evalDisplay
                                                            + " - <font color=#FF0000>" + MutareCurentaDisplay + "</font>"));
                                                }
                                            } catch (Exception ex) {
                                                Log.e("linieMutariTipla.trim().split(' ')[0]", "linieMutariTipla.trim().split(' ')[0]");
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Log.e("ERR linieMutari", ": ceva nu a mers da e ok !!!!!!!!!!!!!!!!!!!!!");
                                    }
                                }

                                if (lineStr == null) {
                                    lineStr = "";
                                }
                                // On uciok the current position with an unlimited search is sent
                                // again through the outer stockfish field; other non-empty lines
                                // without "bestxmove" are collected in infoText.
                                if (lineStr.equals("uciok") | lineStr.endsWith("uciok")) {
                                    handlerEngineUciOptions.removeCallbacks(mUpdateEngineUciOptions);
                                    Log.e("sirMutari UCIOK", ": " + sirMutari);

                                    stockfish.sendCommand("setoption name Contempt value 0\n" + "position startpos"
                                            + (sirMutari.equals("") ? "" : " moves " + sirMutari) + "\ngo infinite");
                                } else if (lineStr.indexOf("bestxmove") < 0 && lineStr.length() > 0) {
                                    infoText.append(lineStr);
                                    infoText.append("\n\n");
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

        // Metodă pentru trimiterea comenzilor către motor
        public void sendCommand(String command) {
            // Appends one newline and flushes at once, so newlines inside a batch become separate
            // engine lines; nothing is written once process is null after stopEngine.
            try {
                if (process != null && inputWriter != null) {
                    inputWriter.write(command + "\n");
                    inputWriter.flush();
                }
            } catch (IOException e) {
                Log.e("StockfishEngine", "Error sending command", e);
            }
        }

        // Metodă pentru oprirea motorului
        public void stopEngine() {
            // isRunning is cleared first so the reader's exit when the streams close is not logged
            // as an error; the outer activity's isReady, processAlive and engineActive are reset
            // too.
            isRunning = false;
            try {
                if (process != null) {
                    sendCommand("quit");
                    if (outputReader != null)
                        outputReader.close();
                    if (inputWriter != null)
                        inputWriter.close();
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
