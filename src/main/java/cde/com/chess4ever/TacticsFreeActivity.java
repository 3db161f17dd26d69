/*
 * Runs a chess tactics-puzzle screen. It connects a socket.io client to the server, asks for a
 * puzzle with the "IncarcaTactics" event, and shows the returned position on a ChessBoardView.
 * Socket callbacks run off the main thread, so they hand their data to the hmain Handler, which
 * rebuilds the Board, plays the puzzle's first move and unlocks the player's colour. Each player
 * move arrives in pieceMoved, passes through the promotion dialog when needed, and is checked in
 * SendMutare against mutari[NrMutare]; a correct move triggers the scripted reply, and running
 * past the list's end shows success. Help plays the expected move through the same path, while
 * Next and Try again request a new puzzle or the same one.
 */
package cde.com.chess4ever;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the player's moves through Listeners.MoveListener, registered on the board view in
 * onCreate.
 */
public class TacticsFreeActivity extends Activity implements Listeners.MoveListener
{
	Board board;
	private ChessBoardView chessBoard;

	Socket socket = null;
	public Handler hmain;
	/**
	 * Colour the player solves for, either "white" or "black" as sent by the server; decides board
	 * orientation and which side's pieces can be dragged.
	 */
	String CuloareJoc = "white";
	String CuloareMica = "w"; //w -> white ; b -> black
	String PGN = "";
	String userLogat = "";
	String trecereLogat = "";
	String iduser = "";
	String IdDeschidere = "0";
	String ultimulFen = "";
	String fenString = "";  
	String flipped = "0";  
	String endPuzzle = "NU"; 
	SharedPreferences pref;	
	SharedPreferences.Editor editor;
	/**
	 * Expected moves of the current puzzle as JSON objects with "from" and "to" square names and
	 * an optional "promotion" letter; index 0 is the move played automatically when the puzzle
	 * loads.
	 */
	JSONArray mutari = null;
	JSONArray json;
	/**
	 * Puzzle id taken from the server's fifth argument; shown in the number label and re-sent by
	 * Try again to reload the same puzzle.
	 */
	String IdProblema = "";
	String urmatoareaMutare = "";
	int TaskInProgress = 0;
	/**
	 * Starts at 1 and flips sign after each move made on the board.
	 */
	int Turn = 1;
	/**
	 * Index into mutari of the next expected move: 0 on load, 1 after the automatic first move,
	 * then two more per correct player move (the player's move plus the reply).
	 */
	int NrMutare = 0;

	private SoundPool soundPool;
	private int soundID;
	/**
	 * Set by SoundPool once the sample finishes loading; until then every play call is skipped.
	 */
	boolean loaded = false;
	/**
	 * 1 means move sounds are on; read from the "Sound" preference.
	 */
	Integer SoundPornit = 1;
	Integer BoardSound = R.raw.move10;

	/**
	 * Maps a square name to an index in 16-wide rows, index = rank * 16 + file, so e4 is 3 * 16 +
	 * 4 = 52; columns 8 to 15 of each row have no entry.
	 */
	HashMap<String, Integer> Campuri = new HashMap<String, Integer>();
	/**
	 * Reverse of Campuri, used to turn board indices back into names such as "e2" for comparison
	 * with the server's moves.
	 */
	HashMap<Integer, String> CampuriInvers = new HashMap<Integer, String>();

	private ProgressBar progressBar1;
	private TextView textRezultat;
	private TextView textProblemNumber;
	private Button btnHelp;
	private Button btnNext;
	private Button btnTryAgain;

	String Deschidere = "";
	String Lines = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		ActionBar actionbar = getActionBar();
		actionbar.hide();


		setContentView(R.layout.activity_tactics);

		// Server replies reach the views only through hmain, whose messages run on the main thread
		// after onCreate returns, so the views and square maps set up below are ready by then.
		ConnectToNodeJS();

		progressBar1 = (ProgressBar)findViewById(R.id.progressBar1);
		progressBar1.setVisibility(View.GONE);
		textRezultat = (TextView) findViewById(R.id.textRezultat);
		textProblemNumber = (TextView) findViewById(R.id.textProblemNumber);
		pref = getApplicationContext().getSharedPreferences("Chess4everPref", 0); 
		editor = pref.edit(); 
		userLogat = pref.getString("userLogat", "");
		trecereLogat = pref.getString("trecereLogat", "");
		iduser = pref.getString("iduser", "");
		SoundPornit = pref.getInt("Sound", 1);
		BoardSound = pref.getInt("BoardSound", R.raw.move10);

		// Allows one stream at a time, so a new move sound cuts off one still playing.
		soundPool = new SoundPool(1,AudioManager.STREAM_MUSIC,0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				loaded = true;
			}
		});
		// The returned id is what play and stop use later.
		soundID = soundPool.load(this, BoardSound, 1);



		float width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;

		chessBoard = (ChessBoardView) findViewById(R.id.chessBoard);

		// Makes the board a square whose side equals the screen width in pixels, placed under
		// rl_sus.
		RelativeLayout.LayoutParams lpParams = new RelativeLayout.LayoutParams(Math.round(width),
				Math.round(width));
		lpParams.addRule(RelativeLayout.BELOW, R.id.rl_sus);
		chessBoard.setLayoutParams(lpParams);

		chessBoard.setMoveListener(this);

		board = new Board();
		// Start position shown only until the first puzzle arrives.
		board.fromFEN("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");

		chessBoard.setBoard(board);

		btnNext = (Button)findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){	
				textRezultat.setText("");
				textRezultat.setBackgroundResource(R.drawable.masca);
				progressBar1.setVisibility(View.VISIBLE);
				// "0" is the same request sent on connect and asks for a new puzzle.
				socket.emit("IncarcaTactics", "0"); 
			}});

		btnHelp = (Button)findViewById(R.id.btnHelp);
		// Enabled by hmain once a puzzle has loaded; disabled again after a solved or a wrong
		// line.
		btnHelp.setEnabled(false);
		btnHelp.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){	
				chessBoard.clearBoardVali(1L);
				Log.e("NrMutare HELP", ": " + NrMutare);
				try {
					// throws when there is no move left at this index
					if (mutari.getJSONObject(NrMutare) != null)
					{
						try {
							Thread.sleep(300);
							} catch (InterruptedException e) {
							e.printStackTrace();
							}
						Log.e("NrMutareeeeeeeeeee", ": " + NrMutare);
						Log.e("mutari.size()", ": " + mutari.length());
						if (NrMutare < mutari.length() ){
							JSONObject move = mutari.getJSONObject(NrMutare);  
							String From = move.get("from").toString();
							String To = move.get("to").toString();
							String Promotion = "";
							String Info="";
							// Maps the promotion letter to the digit code the board uses: n 1, b
							// 2, r 3, q 4, the same codes the promotion dialog produces.
							if (move.has("promotion") == true) {
								Promotion = move.get("promotion").toString();
								Info = "";
								if (Promotion.equals("n") )
									Info="1"; 
								if (Promotion.equals("b") )
									Info="2"; 
								if (Promotion.equals("r") )
									Info="3"; 
								if (Promotion.equals("q") )
									Info="4"; 
							}

							Log.e("From", ": " + From);
							Log.e("To", ": " + To);
							Log.e("Promotion", ": " + Promotion);
							Move m = new Move(board, Campuri.get(From), Campuri.get(To));
							m.info = Info;
							m.enPassant = -1;
							
							chessBoard.movePiece(m.from, m.to, Info);
							postDoMove(m);
							Turn *= -1; 
							// Gives control back to the player's colour after the hinted move.
							if (CuloareJoc.equals("black"))
								{	
								chessBoard.setWhiteEnabled(false);
								chessBoard.setBlackEnabled(true);
								}
							else
								{
								chessBoard.setWhiteEnabled(true);
								chessBoard.setBlackEnabled(false);
								}
							// Volume is the music stream's current level over its maximum, so
							// level 7 of 15 plays at about 0.47.
							if (Integer.valueOf(SoundPornit).equals(1))
							    {
							            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
							            float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
							            float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
							            float volume = actualVolume / maxVolume;
							            if (loaded) {
							            	soundPool.play(soundID, volume, volume, 1, 0, 1f);
							    }}
								
							// Reaching the last row (row 7, e.g. e8 = 116, 116 / 16 = 7) with
							// piece code 1, or row 0 with -1, is treated as a promotion: the drawn
							// move is undone and the dialog finishes it.
							if ((m.piece == 1 && m.to / 16 == 7) || (m.piece == -1 && m.to / 16 == 0)) {
								chessBoard.undoMove(m);
								promotion(m);
							} else {
								try {
									Thread.sleep(300);
									} catch (InterruptedException e) {
									e.printStackTrace();
									}
								// SendMutare checks this move against mutari[NrMutare], which it
								// matches, so the reply is played and NrMutare advances by two, as
								// for a correct player move.
								SendMutare(m);
							}
						}
						else {
							textRezultat.setBackgroundResource(R.drawable.success);
							}
					}
				} catch (JSONException e2) {
					e2.printStackTrace();
				}

			}});


		btnTryAgain = (Button)findViewById(R.id.btnTryAgain);
		btnTryAgain.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){	
				textRezultat.setText("");
				textRezultat.setBackgroundResource(R.drawable.masca);
				progressBar1.setVisibility(View.VISIBLE);
				// Resends the current id, so the server returns the same puzzle and the handler
				// resets the board and NrMutare.
				socket.emit("IncarcaTactics", IdProblema); 
			}});

		Campuri.put("a1",0);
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
	}

	public void ConnectToNodeJS() 
	{
		try {
			socket = IO.socket(getString(R.string.server_url));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}	
		// Each successful connect immediately requests a puzzle.
		socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {

			@Override
			public void call(Object... args) {
				socket.emit("IncarcaTactics", "0");
			}

		}).on("IncarcaTactics", new Emitter.Listener() {

			@Override
			public void call(Object... args) {
				// Arguments arrive as FEN, an extra field, the player's colour, the JSON move
				// array and the puzzle id, in that order.
				Log.e("args[0]",": " + args[0].toString() );
				Log.e("args[1]",": " + args[1].toString() );
				Log.e("args[2]",": " + args[2].toString() );
				Log.e("args[3]",": " + args[3].toString() );
				String fen = args[0].toString();
				String extra = args[1].toString();
				String colour = args[2].toString();
				// mutari and IdProblema are read on the main thread, so they are swapped there,
				// just before hmain shows the new puzzle, never under a move being checked.
				final JSONArray mutariNoi = (JSONArray) args[3]; 
				final String IdProblemaNou = args[4].toString();
				hmain.post(new Runnable() {
					public void run() {
						mutari = mutariNoi;
						IdProblema = IdProblemaNou;
					}
				});
				// Queued after the post above on the same Handler, so by the time this message is
				// handled mutari and IdProblema already hold the new puzzle.
				Message m = new Message();
				// Packs the fields as "IncarcaTactics:<fen>x#x<extra>x#x<colour>", which
				// handleMessage splits apart again.
				m.obj = "IncarcaTactics:" + fen + "x#x" + extra + "x#x" +  colour;  
				hmain.sendMessage(m);	
			}

		}).on("SendCredentials", new Emitter.Listener() {

			@Override
			public void call(Object... args) {
				// Has no branch of its own in hmain, so its text is shown as a toast.
				Message m = new Message();
				m.obj = "SendCredentials:";
				hmain.sendMessage(m);
			}

		}).on("LoginError", new Emitter.Listener() {

			@Override
			public void call(Object... args) {
				Message m = new Message();
				// The server's error text is shown to the user as a toast.
				m.obj = args[0].toString();
				hmain.sendMessage(m);	
			}

		}).on("disconnect", new Emitter.Listener() {

			@Override
			public void call(Object... args) {
				Log.e("disconnect","disconnect" );
			}

		});

		socket.connect();

		// Created without a Looper, so it binds to the thread running this method, the main thread
		// when called from onCreate.
		hmain = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages built with new Message() have what 0, so every message sent from the
				// socket callbacks passes this check.
				if (msg.what != 1 && msg.what != 2) {
					if (msg.obj.toString().startsWith("IncarcaTactics:")) {
						progressBar1.setVisibility(View.GONE);
						textProblemNumber.setText("Problem no: " + IdProblema);  
						// Drops the 15-character "IncarcaTactics:" prefix.
						String mesaj = msg.obj.toString().substring(15);
						String splitChar = "x#x";
						// split takes a regular expression, but "x#x" has no special characters,
						// so it splits literally; none of the fields may contain that sequence.
						String[] Separare = mesaj.split(splitChar);
						String fen = Separare[0];
						String extra = Separare[1];
						String colour = Separare[2];

						CuloareJoc = colour;

						// A fresh Board replaces the old position, and NrMutare restarts at 0 for
						// the new move list.
						board = new Board();
						board.fromFEN(fen);
						chessBoard.setBoard(board);
						NrMutare = 0;
						textRezultat.setText("");

						if (colour.equals("black")) 
						{
							chessBoard.setFlipped(true);
							chessBoard.setBoard(chessBoard.board); 
							chessBoard.setWhiteEnabled(false);
							chessBoard.setBlackEnabled(true);
						}
						else
						{
							chessBoard.setFlipped(false);
							chessBoard.setBoard(chessBoard.board); 
							chessBoard.setWhiteEnabled(true);
							chessBoard.setBlackEnabled(false);
						}	

						// Every entry is parsed, but only the first is played.
						for(int i=0;i<mutari.length();i++){
							try{
								JSONObject move = mutari.getJSONObject(i);  
								String From = move.get("from").toString();
								String To = move.get("to").toString();
								String Promotion = "";
								if (move.has("promotion") == true) {
									Promotion = move.get("promotion").toString();
								}
								// only the opening move of the puzzle is played automatically
								if (Integer.valueOf(i).equals(0))
								{
									try {
										Thread.sleep(300);
										} catch (InterruptedException e) {
										e.printStackTrace();
										}

								Move m = new Move(board, Campuri.get(From), Campuri.get(To));
						    	m.info = Promotion;
								chessBoard.movePiece(m.from, m.to,"");
								postDoMove(m);
								Turn *= -1; 
								// After the automatic first move NrMutare is 1, pointing at the
								// move the player must find.
								NrMutare += 1;

								if (CuloareJoc.equals("black"))
									{	
									chessBoard.setWhiteEnabled(false);
									chessBoard.setBlackEnabled(true);
									}
								else
									{
									chessBoard.setWhiteEnabled(true);
									chessBoard.setBlackEnabled(false);
									}	
								if (Integer.valueOf(SoundPornit).equals(1))
								    {
								            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
								            float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
								            float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
								            float volume = actualVolume / maxVolume;
								            if (loaded) {
								            	soundPool.play(soundID, volume, volume, 1, 0, 1f);
								            }
								    }
								}

								} catch(JSONException e) {
									e.printStackTrace();
								}
						}
						// Help can now play moves from mutari.
						btnHelp.setEnabled(true);


					} 
					else {
						// Anything without the puzzle prefix, such as a login error, is shown as a
						// short toast.
						String mesaj =  msg.obj.toString();
						Toast.makeText(getBaseContext(), mesaj, Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
	}

	private void promotion(final Move m) {
		// The item order fixes the codes below: Queen 4, Rook 3, Knight 1, Bishop 2, so choosing
		// Rook (item 1) gives "3".
		final CharSequence[] items = { "\u265B Queen", "\u265C Rook", "\u265E Knight", "\u265D Bishop" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Promote to:");
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// piece codes: 4 queen, 3 rook, 1 knight, 2 bishop
				Integer info = 4;
                if (Integer.valueOf(item).equals(0))
                	info = 4;
                if (Integer.valueOf(item).equals(1))
                	info = 3;
                if (Integer.valueOf(item).equals(2))
                	info = 1;
                if (Integer.valueOf(item).equals(3))
                	info = 2;
				// A non-empty info makes SendMutare redraw and apply the move with the chosen
				// piece, since the caller has already undone it.
				m.info = String.valueOf(info);
				SendMutare(m);
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		// With no cancel by touch, back or keys, the dialog closes only when a piece is chosen,
		// and that choice calls SendMutare.
		alert.setCanceledOnTouchOutside(false);
		alert.setCancelable(false);
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// consume every key so the dialog cannot be dismissed
				return true;
			}
		});		
		alert.show();
	}

	@Override
	public void pieceMoved(final Move m) {
		if ((m.piece == 1 && m.to / 16 == 7) || (m.piece == -1 && m.to / 16 == 0)) {
			chessBoard.undoMove(m);
			promotion(m);
		} else {
			Turn *= -1;
            if (Integer.valueOf(SoundPornit).equals(1))
            {
                    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    float volume = actualVolume / maxVolume;
                    if (loaded) {
                    	soundPool.play(soundID, volume, volume, 1, 0, 1f);
            }}

			SendMutare(m);
		}
	}

	private void SendMutare(final Move m) {
		String info = m.info;
		// Non-empty only for promotions finished here, where the move must be redrawn with the
		// chosen piece and applied to the Board.
		if ((info != null) && !info.equals("")) {
			chessBoard.movePiece(m.from, m.to, m.info);
			board.doMove(m);
			Turn *= -1;
            if (Integer.valueOf(SoundPornit).equals(1))
            {
                    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    float volume = actualVolume / maxVolume;
                    if (loaded) {
                      soundPool.play(soundID, volume, volume, 1, 0, 1f);
                }}

		}
		// Appends "from-to" plus any promotion suffix to PGN; for move text ending in "=Q+" the
		// part after "=" without "+" gives "Q", so e7 to e8 adds "e7-e8Q ".
		String Notatie = m.toString();

			String PromotieNotatie = "";
			if (Notatie.indexOf("=") >= 0)
				{
				PromotieNotatie = Notatie.substring(Notatie.indexOf("=")+1).replace("+","");
				}
			PGN = PGN + CampuriInvers.get(m.from) + "-" + CampuriInvers.get(m.to) + PromotieNotatie + " ";
		Log.e("NrMutare", ": " + NrMutare);

		try {
			// Throws JSONException when NrMutare is past the end of mutari; the catch below only
			// logs it, so the board is left as it is.
			JSONObject move2 = mutari.getJSONObject(NrMutare);  
			// Only the from and to squares are compared, so the promotion piece chosen does not
			// affect the result.
			String MutareBuna = move2.get("from").toString() + move2.get("to").toString();
			String MutareUser = CampuriInvers.get(m.from) + CampuriInvers.get(m.to);
			if (MutareUser.equals(MutareBuna))
			{
				 //Urmatoarea mutare din problema
				try {
					Thread.sleep(300);
					} catch (InterruptedException e) {
					e.printStackTrace();
					}
				// Steps past the player's correct move to the scripted reply.
				NrMutare += 1;
				Log.e("NrMutareeeeeeeeeee", ": " + NrMutare);
				Log.e("mutari.size()", ": " + mutari.length());
				// A reply exists only while entries remain; otherwise the player's move ended the
				// line and the puzzle is solved.
				if (NrMutare < mutari.length() ){
					JSONObject move = mutari.getJSONObject(NrMutare);  
					String From = move.get("from").toString();
					String To = move.get("to").toString();
					String Promotion = "";
					String Info="";
					if (move.has("promotion") == true) {
						Promotion = move.get("promotion").toString();
						Info = "";
						if (Promotion.equals("n") )
							Info="1"; 
						if (Promotion.equals("b") )
							Info="2"; 
						if (Promotion.equals("r") )
							Info="3"; 
						if (Promotion.equals("q") )
							Info="4"; 
					}

					Log.e("From", ": " + From);
					Log.e("To", ": " + To);
					Log.e("Promotion", ": " + Promotion);

					// The reply is built on the current board and drawn with its promotion code,
					// if any, then NrMutare moves on to the player's next expected move.
					Move m2 = new Move(board, Campuri.get(From), Campuri.get(To));
					m2.info = Info;
					chessBoard.movePiece(m2.from, m2.to,Info);
					postDoMove(m2);
					Turn *= -1; 
					NrMutare += 1;
					if (CuloareJoc.equals("black"))
						{	
						chessBoard.setWhiteEnabled(false);
						chessBoard.setBlackEnabled(true);
						}
					else
						{
						chessBoard.setWhiteEnabled(true);
						chessBoard.setBlackEnabled(false);
						}
		            if (Integer.valueOf(SoundPornit).equals(1))
		            {
		                    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		                    float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		                    float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		                    float volume = actualVolume / maxVolume;
		                    if (loaded) {
		                      soundPool.play(soundID, volume, volume, 1, 0, 1f);
		            }}
	
				}
				else {
					// Solved: the success image is shown and Help is disabled, since no expected
					// moves remain.
					textRezultat.setBackgroundResource(R.drawable.success);
					btnHelp.setEnabled(false);
				}
			}
			else{
				// Wrong move: the wrong-move image is shown and Help is disabled; Try again or
				// Next loads a puzzle again.
				textRezultat.setBackgroundResource(R.drawable.wrong);
				btnHelp.setEnabled(false);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Records the move's squares on the view as the last move, for the automatic, hinted and reply
	 * moves made by this code.
	 */
	private void postDoMove(Move m) {
		chessBoard.setLastMoveFrom(m.from);
		chessBoard.setLastMoveTo(m.to);
	}
	
    public void goBack(View view){


		// Stops the sound and frees the pool before closing the screen.
		soundPool.stop(soundID);
		soundPool.release();
		finish();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the socket opened in onCreate, and frees the sounds on every way out, not only
		// back; a second release() after goBack or onBackPressed does nothing.
		socket.disconnect();
		soundPool.release();
	}


	@Override  
	public void onBackPressed() {
		// Replaces the default back handling with the same cleanup and finish as goBack.
		soundPool.stop(soundID);
		soundPool.release(); 
	    finish();
	}

}
