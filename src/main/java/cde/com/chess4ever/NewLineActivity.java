/*
 * Lets the user record a new repertoire line for an opening by playing moves on a board, sending
 * each move to a Socket.IO server and then asking the server to insert the finished line. onCreate
 * reads the opening id, side and existing line count from the intent, connects the socket, sizes
 * the board and starts PopuleazaVariante, which fills the variant spinner over HTTP. Each board
 * move arrives in pieceMoved; promotions first go through a choice dialog, and both paths emit
 * SendMutarePentruRepertoriu and update the shared Turn, NrMutare and pgnFromTo state. Socket
 * callbacks run off the UI thread and pass their results to the hmain Handler, which shows the
 * server's move text and, once the insert is confirmed, returns a Reload flag and closes the
 * screen.
 */
package cde.com.chess4ever;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewLineActivity extends Activity implements Listeners.MoveListener, View.OnClickListener {

	ChessBoardView chessBoard;
	Board board;
	JSONArray jsonVariante;
	Button btnInsertLine;
	EditText editLineComment;
	TextView textLineNumber;
	ProgressBar progress1;
	
	TextView textMutari;
	
	Socket socket = null;
	  
	//piese 3d
	String DarkTheme = "";
	/**
	 * Only checked for the substring " 3D", which switches the board to the taller layout in
	 * onCreate.
	 */
	String TemaPiese = "";
	
	/**
	 * Set by the SoundPool load callback; move sounds are skipped until it becomes true, so moves
	 * made right after opening can be silent.
	 */
	boolean loaded = false;
	public Handler hmain;
	AsyncTask mTask1;
	
	/**
	 * 1 means move sounds are on; it is read from the "Sound" preference.
	 */
	Integer SoundPornit = 1;
	Integer BoardSound = R.raw.move10;
	
	private int soundID;
	private SoundPool soundPool;
	
	SharedPreferences pref;
	SharedPreferences.Editor editor;

	String userLogat = "";
	String trecereLogat = "";
	String iduser = "";

	String IdDeschidere;
	String NumeDeschidere;
	String CuloareJoc;
	/**
	 * Count of lines the opening already has, as text; the new line is numbered NrLinii + 1 in
	 * every emit and label.
	 */
	String NrLinii = "";
	ArrayList<String> Variante = new ArrayList<String>();
	ArrayList<String> IdVariante = new ArrayList<String>();
	/**
	 * Variant id sent with the insert request; it stays "0" until the spinner reports a selection.
	 */
	String IdVariantaSelectata = "0";
	
	/**
	 * Maps a square name to index file + 16 * (rank - 1), so e4 is 4 + 16 * 3 = 52; CampuriInvers
	 * is the exact reverse and is used to turn Move.from and Move.to back into names.
	 */
	HashMap<String, Integer> Campuri = new HashMap<String, Integer>();
	HashMap<Integer, String> CampuriInvers = new HashMap<Integer, String>();
	/**
	 * Set to 1 only by the promotion branch of SendMutare and cleared at its end, where it
	 * triggers an extra flip of board.toMove.
	 */
	int Promovare = 0;
	int UrmeazaPromovare = 0;
	
	// 1=White Turn >0;-1=Black Turn <0
	int Turn = 1;
	
	/**
	 * Counts half-moves in steps of 0.5, so Math.floor(NrMutare + 1) is the full-move number: 0
	 * and 0.5 give 1, 1.0 gives 2.
	 */
	double NrMutare = 0;
	String PGN = "";
	
	/**
	 * Space-separated from-to history such as "e2-e4 e7-e5 "; promotions add a piece letter, as in
	 * "e7-e8q ".
	 */
	String pgnFromTo = "";
	/**
	 * Move text last sent by the server, written on the socket thread and shown on the UI thread
	 * by hmain.
	 */
	String pgnTipla = "";
	
	/**
	 * Becomes "DA" once an insert has been requested; it is returned to the caller under the
	 * "Reload" extra on both exit paths.
	 */
	String Reload = "NU";
	
	String PrimaConectare = "DA";
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
	  // Mode 0 is Context.MODE_PRIVATE.
	  pref = this.getApplicationContext().getSharedPreferences("Chess4everPref", 0); // 0 - for private mode
		editor = pref.edit();
		DarkTheme = pref.getString("DarkTheme", "");
	  TemaPiese = pref.getString("TemaPiese", "");
	  if(DarkTheme.equals("DA")){
		  setContentView(R.layout.activity_new_line_dark);
	  } else{
		  setContentView(R.layout.activity_new_line); 
	  }
	  
	  progress1 = (ProgressBar) findViewById(R.id.progressBar1);
	  progress1.setVisibility(View.GONE);
	  
	  Bundle extras = getIntent().getExtras();
	  if (extras != null) {
		  IdDeschidere = extras.getString("IdDeschidere");
		  NumeDeschidere = extras.getString("NumeDeschidere");
		  CuloareJoc = extras.getString("Culoare");
		  NrLinii = extras.getString("NrLinii");
		  // An empty count is normalised to "0" so the Integer.parseInt calls further down get a
		  // number.
		  if(NrLinii.equals("")){
			  NrLinii = "0";
		  }
	  }	
	  
	  SoundPornit = pref.getInt("Sound",1);
	  BoardSound= pref.getInt("BoardSound", R.raw.move10);
      soundPool = new SoundPool(1,AudioManager.STREAM_MUSIC,0);
      soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
          @Override
          public void onLoadComplete(SoundPool sound, int sampleId,
                  int status) {
              loaded = true;
          }
      });
      soundID = soundPool.load(this,BoardSound,1);

	  
	  userLogat=pref.getString("userLogat", "");
	  trecereLogat=pref.getString("trecereLogat", "");
	  iduser = pref.getString("iduser","");
	  
	  textMutari = (TextView) findViewById(R.id.textMutari);
	  textLineNumber = (TextView) findViewById(R.id.textLineNumber);
	  // With NrLinii "0" the label reads "Line no: 1".
	  textLineNumber.setText("Line no: " + String.valueOf(Integer.parseInt(NrLinii)+1));
	  editLineComment = (EditText) findViewById(R.id.editLineComment);
	  
	  // Called before hmain exists; hmain is assigned at the end of ConnectToNodeJS, after
	  // socket.connect().
	  ConnectToNodeJS();
	  	  
	  //JAVA CHESS
      Context context = getApplicationContext();
	    Resources res = context.getResources();
	   	float screenWidth = res.getDisplayMetrics().widthPixels;
	   	chessBoard = (ChessBoardView)findViewById(R.id.chessBoard);
	   	RelativeLayout.LayoutParams rlp;
	   	if (TemaPiese.contains(" 3D")) {
	   		// 3D pieces need one extra square row of height; on a 1080 px wide screen the board is
	   		// 1080 x 1215, and on phones the -135 px top margin pulls it up by that row.
	   		rlp = new RelativeLayout.LayoutParams(Math.round(screenWidth), Math.round(screenWidth) + (int) Math.ceil(screenWidth / 8));
	   		if(!getResources().getBoolean(R.bool.isTablet)){
	   			rlp.topMargin = (int) Math.ceil(screenWidth / 8) * -1;
	   			rlp.addRule(RelativeLayout.BELOW, R.id.rl_sus);
	   		}
	   	} else {
	    	rlp = new RelativeLayout.LayoutParams(Math.round(screenWidth), Math.round(screenWidth));
	   		rlp.addRule(RelativeLayout.BELOW, R.id.rl_sus);
	   	}
	    chessBoard.setLayoutParams(rlp);
		board = new Board();
		board.fromFEN("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
	    chessBoard.setBoard(board);
		chessBoard.setMoveListener(this);
		chessBoard.setWhiteEnabled(true);
		chessBoard.setBlackEnabled(true);
		chessBoard.setZOrderOnTop(true);
		chessBoard.getHolder().setFormat(PixelFormat.TRANSPARENT);
	   	// Black repertoires are entered from Black's side of the board.
	   	if (CuloareJoc.equals("black")) {
	   		chessBoard.setFlipped(true);
	   		chessBoard.setBoard(chessBoard.board);
	   	}
		
		btnInsertLine = (Button) findViewById(R.id.btnInsertLine);
		btnInsertLine.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// NrMutare is still 0 when no half-move has been sent, so the insert is refused.
				if(NrMutare<0.5){
					Context context = getBaseContext();  
					CharSequence text = "The new line does not contain any move !";
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(context, text, duration);  
					toast.show();
				} else {
					// The server replies with InsertLinieDone, which hmain handles by returning
					// the result and finishing.
					socket.emit("InsertRepertoireLine",IdDeschidere, Integer.parseInt(NrLinii)+1, iduser, editLineComment.getText().toString(), IdVariantaSelectata);
					Reload = "DA";
				}
				
			}
		});
		
		//Campuri chestii		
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
		
		progress1.setVisibility(View.VISIBLE);
		// The progress bar stays visible until onPostExecute hides it.
		mTask1 = new PopuleazaVariante().execute();

	}
	
	/**
	 * Creates the socket, registers every event listener, connects, and then builds the hmain
	 * Handler that turns socket events into UI work.
	 */
	public void ConnectToNodeJS(){
		//Socket io
		try {
			// If the URL cannot be parsed the exception is only printed and socket stays null.
			socket = IO.socket(getString(R.string.server_url));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
			
			@Override
			public void call(Object... args) {
				
				//anuntam serverul de noua conectare
	    	    PrimaConectare = "NU";
	    	    // Runs on every connect, including reconnects, and tells the server to clear this
	    	    // user's temporary line moves.
	    	    socket.emit("ClearTableLinesTemp", iduser);
				
			}
		}).on("SendLivePgnFromTo", new Emitter.Listener() {
			
			@Override
			public void call(Object...args) {
				
				// Listener code runs on the socket's thread, so UI work is routed through hmain
				// with the event name as the message object.
				Message m = new Message();
				m.obj = "SendLivePgnFromTo";
		        hmain.sendMessage(m);
				
			}
			
		}).on("LoginError", new Emitter.Listener() {
							
			@Override
			public void call(Object... args) {
				Message m = new Message();
				// The error text itself becomes the message object; hmain matches none of its
				// prefixes, so it is ignored.
				String ErrState = args[0].toString();
				m.obj = ErrState;
				hmain.sendMessage(m);
				
			}
		}).on("receivePgnTiplaRepertoriu", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				
				pgnTipla = args[0].toString();
				
				Message m = new Message();
				m.obj = "receivePgnTiplaRepertoriu";
				hmain.sendMessage(m);
				
			}
		}).on("InsertLinieDone", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				
				Message m = new Message();
				m.obj = "InsertLinieDone";
				hmain.sendMessage(m);
				
			}
		}).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
			
			@Override
			public void call(Object... args) {
				Log.e("disconnect","disconnect");
				
			}
		});
		//connect to events
		socket.connect();
		
		hmain = new Handler(){
			
			@Override
		    public void handleMessage(Message msg)
		    {
				
		        // process incoming messages here
				
				if (msg.what == 1) {
										
				} else if (msg.what == 2) {
					
				} else {

					// Messages are told apart by the prefix of obj.toString(); what is never set
					// by the senders, so it is 0 and this branch always runs.
					if (msg.obj.toString().startsWith("receivePgnTiplaRepertoriu")) {
						textMutari.setText(pgnTipla);
					} else if (msg.obj.toString().startsWith("InsertLinieDone")) {
						
						Context context = getBaseContext();  
						CharSequence text = "Done !";
						int duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(context, text, duration);  
						toast.show();
						
						// Same result and cleanup as goBack, so the caller learns whether it must
						// reload its line list.
						Intent returnIntent = new Intent();
						returnIntent.putExtra("Reload",Reload);
						setResult(RESULT_OK,returnIntent);
						soundPool.stop(soundID);
						soundPool.release();
						finish();
					
					}
				}
				
		    }
		
		};
	}


	/**
	 * Called by ChessBoardView for each move; both colours stay enabled because one user enters
	 * both sides of the line.
	 */
	@Override
	public void pieceMoved(final Move move){

		chessBoard.setWhiteEnabled(true);
		chessBoard.setBlackEnabled(true);
		UrmeazaPromovare = 0;
		//for pawn promotions
		if( (move.piece == 1 && (move.to/16 == 7)) || (move.piece == -1 && (move.to/16 == 0)) )	{
		    UrmeazaPromovare = 1;
		    chessBoard.undoMove(move);
		    promotion(move);
		} else {
			// The last FEN field is replaced by itself minus one, so a FEN ending "0 2" is saved
			// ending "0 1"; for Black the FEN is saved unchanged.
			String fullMoveNumber = board.toFEN().substring(board.toFEN().lastIndexOf(" ")+1);
			String fenToSave = board.toFEN().substring(0, board.toFEN().lastIndexOf(" ")) + " " + String.valueOf(Integer.valueOf(fullMoveNumber)-1);
			if (CuloareJoc.equals("black")) {
				fenToSave = board.toFEN();
			}
			
			// The plain move has no piece letter; the server receives the history without hyphens,
			// for example "e2e4 e7e5".
			pgnFromTo += CampuriInvers.get(move.from) + "-" + CampuriInvers.get(move.to) + " ";
			
			//populam pgn tipla
			socket.emit("SendMutarePentruRepertoriu", IdDeschidere, Integer.parseInt(NrLinii)+1 , Math.floor(NrMutare+1), move.toString(),(CampuriInvers.get(move.from) + "-" + CampuriInvers.get(move.to)) ,fenToSave, iduser, Turn,pgnFromTo.replace("-", "").trim() );
			
			Log.e("pgnFromTo",": "+pgnFromTo);
			
			// Turn and NrMutare change only after the emit, so the server gets the side and move
			// number from before this move.
			Turn = -1 * Turn;
			NrMutare = NrMutare + 0.5;

			if(Integer.valueOf(SoundPornit).equals(1))	{
				AudioManager audio = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
				float actVolume = (float) audio
				.getStreamVolume(AudioManager.STREAM_MUSIC);
				float maxVolume = (float) audio
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// Playback volume follows the music stream, for example 5 of 15 gives 0.33 on both
				// channels.
				float volume = actVolume / maxVolume;
				if (loaded) {
					soundPool.play(soundID, volume, volume, 1, 0, 1.0f);
				}
			}
			// With move.info still null, SendMutare only appends to PGN here.
			SendMutare(move);
		}
	}
			
	/**
	 * Shows a modal single-choice dialog; picking an item stores a piece code in move.info and
	 * calls SendMutare, which replays the move with that piece.
	 */
	private void promotion(final Move move) {
		CharSequence[] items = { "♛ Queen", "♜ Rook", "♞ Knight", "♝ Bishop" };
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Promote to:");
        adb.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {

                // Queen
                int c = 4;
                if (Integer.valueOf(item).equals(0)){

                }
                if (Integer.valueOf(item).equals(1)){
                	c = 3;
                }
                if (Integer.valueOf(item).equals(2)){
                	c = 1;
                }
                if (Integer.valueOf(item).equals(3)){
                	c = 2;
                }
                move.info = String.valueOf(c);
                
                SendMutare(move);
                dialog.dismiss();
            }
        });

        AlertDialog ad = adb.create();
        ad.setCanceledOnTouchOutside(false);
        // With cancel and outside touch disabled and every key consumed below, the dialog can only
        // close through a choice, so a promotion cannot be left half done.
        ad.setCancelable(false);
        ad.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_DOWN) {
                	return true;
                }
                return true;
            }
        });
        ad.show();
	}

	/**
	 * Finishes a promotion when move.info is set (replays the move, emits it, updates state) and
	 * in all cases appends the move to the local PGN history.
	 */
	private void SendMutare(Move move) {
		//for pawn promotions
		
		if(move.info!=null) {
			// Maps the dialog code back to a letter: 1 gives "n", 2 "b", 3 "r", and 4 or anything
			// else "q".
			String sChar = "q";
			if(move.info.equals("1")){
				sChar = "n";
			}
			if(move.info.equals("2")){
				sChar = "b";
			}
			if(move.info.equals("3")){
				sChar = "r";
			}
			if(move.info.equals("4")){
				sChar = "q";
			}
			// The move was undone in pieceMoved, so it is replayed here with the chosen piece
			// before the FEN is read.
			chessBoard.movePiece(move.from, move.to, move.info);
			String fullMoveNumber = board.toFEN().substring(board.toFEN().lastIndexOf(" ")+1);
			String fenToSave = board.toFEN().substring(0, board.toFEN().lastIndexOf(" ")) + " " + String.valueOf(Integer.valueOf(fullMoveNumber)-1);
			if (CuloareJoc.equals("black")) {
				fenToSave = board.toFEN();
			}

			pgnFromTo += CampuriInvers.get(move.from) + "-" + CampuriInvers.get(move.to) + sChar + " ";
			
			// Same payload as the plain move in pieceMoved, but the history string now ends with
			// the promotion letter.
			socket.emit("SendMutarePentruRepertoriu", IdDeschidere, Integer.parseInt(NrLinii)+1 , Math.floor(NrMutare+1), move.toString(),(CampuriInvers.get(move.from) + "-" + CampuriInvers.get(move.to)) ,fenToSave, iduser, Turn,pgnFromTo.replace("-", "").trim() );

			board.doMove(move);
			
			Turn = -1 * Turn;
			NrMutare = NrMutare + 0.5;

			if(Integer.valueOf(SoundPornit).equals(1)) {
				AudioManager audio = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
				float actVolume = (float) audio
				.getStreamVolume(AudioManager.STREAM_MUSIC);
				float maxVolume = (float) audio
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				float volume = actVolume / maxVolume;
				if (loaded) {
					soundPool.play(soundID, volume, volume, 1, 0, 1.0f);
				}
			}
			Promovare = 1;
			UrmeazaPromovare = 0;
		}
		
		//doar pentru istoric
    	Log.e("LUCIACA","LUCIACA" + move.from);
    	String Mutare = move.toString();
    	String sChar = "";
    	// For move text such as "e8=Q+" the piece after "=" is kept without the check sign, giving
    	// "Q".
    	if(Mutare.indexOf("=")>=0){
        	sChar = Mutare.substring(Mutare.indexOf("=")+1).replace("+", "");
    	}
			
		PGN += CampuriInvers.get(move.from) + "-" + CampuriInvers.get(move.to) + sChar + " ";;
		
		// Only after a promotion: the side to move is negated once more and the flag is reset, so
		// it fires once per promotion.
		if(Integer.valueOf(Promovare).equals(1)) {
			board.toMove = board.toMove * -1;
			Promovare = 0;
		}
		
	}

	/**
	 * Back handler from the layout; returns the Reload flag and frees the sound pool before
	 * closing.
	 */
	public void goBack(View v) {
	    Intent returnIntent = new Intent();
	    returnIntent.putExtra("Reload",Reload);
	    setResult(RESULT_OK,returnIntent);
	    soundPool.stop(soundID);
	    soundPool.release();
	    finish();
	}
	
	/**
	 * Loads the opening's variants by HTTP POST on a background thread and fills the variant
	 * spinner on the UI thread.
	 */
	public class PopuleazaVariante extends AsyncTask<String, Void, String> {
        boolean err = false;
        @Override
        protected String doInBackground(String... args) {
       	 
            JSONParser jParser = new JSONParser();

            try {
           	 
                // getting JSON string from URL
           	 
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("client", userLogat));
                params.add(new BasicNameValuePair("trecere", trecereLogat));
				params.add(new BasicNameValuePair("IdDeschidere", IdDeschidere));
				params.add(new BasicNameValuePair("Antet", "antet"));
                
				jsonVariante =  new JSONArray(new ArrayList<String>());
                // The random t parameter makes every request URL different; any failure, including
                // JSON parsing, only sets err.
                jsonVariante =  jParser.makeHttpRequest(getString(R.string.server_url) + "app/java_get_variante_deschidere.php?t="+ Math.random(), "POST", params);
                               	 
                	      	 
            } catch (Exception e) {
                err = true;
            }
       	 
            return null;
       	 
        }
        @Override
        protected void onPostExecute(String args) {
       	 
            if (err == true) {
				progress1.setVisibility(View.GONE);
				// No variant could be chosen, so the line is not saved under variant 0.
				btnInsertLine.setEnabled(false);
				Toast.makeText(getApplicationContext(), "Error! Please retry!", Toast.LENGTH_SHORT).show();
            } else {
				// Names and ids are added in pairs after both are read, so a spinner position
				// indexes the matching id; an entry missing either field is skipped in both lists.
				Variante = new ArrayList<String>();
				IdVariante = new ArrayList<String>();
				
				for (int i = 0; i < jsonVariante.length(); i++) {
					try {
						
						JSONObject c = jsonVariante.getJSONObject(i);
						// Storing each json item in variable
						String IdVarianta = c.get("IdVarianta").toString();
						String NumeVarianta = c.get("NumeVarianta").toString();

						Variante.add(NumeVarianta);
						IdVariante.add(IdVarianta);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The adapter is built on Variante, so the spinner shows the names while the
				// listener maps the position to IdVariante.
				final Spinner spinner = (Spinner)findViewById(R.id.spinnerCustom);
		        final CustomSpinnerAdapter adapter = 
		        		new CustomSpinnerAdapter(getApplicationContext(), Variante);
		        spinner.setAdapter(adapter);
		        
		        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		    	    @Override
		    	    public void onItemSelected(AdapterView<?> parentView, 
		    	 
		    	    View selectedItemView, int position, long id) {
		    	    	
		    	    	IdVariantaSelectata = IdVariante.get(position);
		    	    	
		    	    }

		    	    @Override
		    	    public void onNothingSelected(AdapterView<?> parentView) {
		    		
		    	    }
		    	
		    	});

				progress1.setVisibility(View.GONE);
				
            }

        }
    }
	
	/**
	 * Draws the variant names; each call builds a new TextView and does not reuse convertView.
	 */
	public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

	    private final Context activity;
	    private ArrayList<String> asr;

	    public CustomSpinnerAdapter(Context context,ArrayList<String> mensRestau) {
	        asr=mensRestau;
	        activity = context;
	    }

	    public int getCount()
	    {
	        return asr.size();
	    }

	    public Object getItem(int i)
	    {
	        return asr.get(i);
	    }

	    public long getItemId(int i)
	    {
	        // Positions serve as ids; the variant id is looked up from IdVariante by position
	        // instead.
	        return i;
	    }
	    
	    @Override
	    public View getDropDownView(int position, View convertView, ViewGroup parent) {
	        TextView txt = new TextView(getApplicationContext());
	        txt.setPadding(5, 5, 5, 5);
	        txt.setTextSize(14);
	        txt.setGravity(Gravity.CENTER_VERTICAL);
	        txt.setText(asr.get(position));
	        txt.setTextColor(Color.parseColor("#000000"));
	        return txt;
	    }

	    /**
	     * The closed spinner shows one centred, single-line name with a down-arrow icon, smaller
	     * than the dropdown rows.
	     */
	    public View getView(int i, View view, ViewGroup viewgroup) {
	        TextView txt = new TextView(getApplicationContext());
	        txt.setGravity(Gravity.CENTER);
	        txt.setPadding(5, 5, 5, 5);
	        txt.setTextSize(12);
	        txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down2, 0);
	        txt.setText(asr.get(i));
	        txt.setTextColor(Color.parseColor("#000000"));
	        txt.setSingleLine(true);
	        txt.setEllipsize(TextUtils.TruncateAt.MARQUEE);  
	        return txt;
	    }
	
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    if (mTask1 != null) {
	    	mTask1.cancel(true);
	    }
	    
	    socket.disconnect();
	    soundPool.release();
	}
	/**
	 * Required by View.OnClickListener; the insert button uses its own listener.
	 */
	@Override
	public void onClick(View v) {
	}
}
