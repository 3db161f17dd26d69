/*
 * Lets the user edit one stored repertoire line of an opening. The user can replay its moves on a
 * board, change its comment, change its variation and renumber it, and every action is sent to a
 * Socket.IO server. onCreate reads the intent extras and preferences, opens the socket, sizes and
 * sets up the board, and starts GetLinie, which fetches the line's comment and variation over HTTP
 * and then starts PopuleazaVariante to fill the variation spinner. Board moves go through
 * pieceMoved, then the promotion dialog when needed, then SendMutare, which emit
 * SendMutarePentruRepertoriu using the shared counters NrMutare, Turn and pgnFromTo. Socket events
 * are posted to hmain, which updates the move text or closes the screen, returning the Reload flag
 * to the caller.
 */
package cde.com.chess4ever;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class EditLineActivity extends Activity implements Listeners.MoveListener,View.OnClickListener {

    /**
     * Set by the SoundPool load listener; a move sound is played only once this is true, so moves
     * made before the sample finishes loading stay silent.
     */
    boolean loaded = false;

    ChessBoardView chessBoard;
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    private int soundID;
	private SoundPool soundPool;	
	/**
	 * 1 means move sounds are on; read from the "Sound" preference, default 1.
	 */
	Integer SoundPornit=1;
	Integer BoardSound=R.raw.move10;
	
	String userLogat="";
	String trecereLogat="";
	String iduser="";
	
	TextView textMutari,textLineNumber;
	EditText editLineComment,editIdLinie;
	AsyncTask mTask1;
	ProgressBar progress1;
	
	Button btnSaveLine,btnChangeLine,btnSaveComment,btnSaveVarianta;
	
	 public Handler hmain;
	 Socket socket=null; 
	 
	/**
	 * Variante and IdVariante are parallel lists: the name at index i belongs to the id at index
	 * i, and a spinner position indexes both.
	 */
	ArrayList<String> Variante=new ArrayList<String>();
	ArrayList<String> IdVariante=new ArrayList<String>();
	Spinner spinnerCustom;
	
	/**
	 * Square name to board index and back, where the index is rank*16 + file with both starting at
	 * 0. For example e4 is rank 3, file 4, so 3*16+4 = 52, and 52/16 = 3 gives back the rank.
	 */
	HashMap<String, Integer> Campuri=new HashMap<String, Integer>();
	HashMap<Integer,String> CampuriInvers=new HashMap<Integer,String>();
	
	String Linie="";
	/**
	 * IdVariantaSelectata is the variation id sent by the save buttons. It starts at "0", is set
	 * by the spinner, and falls back to the line's own variation when the variation list fails to
	 * load.
	 */
	String IdDeschidere,NumeDeschidere,IdLinie,CuloareJoc,IdVariantaSelectata="0";
	/**
	 * Turn alternates between 1 and -1 after every sent move. Promovare and UrmeazaPromovare track
	 * a promotion that is waiting for the dialog or has just been applied.
	 */
	int Promovare=0,UrmeazaPromovare=0,Turn=1;
	/**
	 * Counts half-moves sent in steps of 0.5, so Math.floor(NrMutare+1) is the full move number: 0
	 * and 0.5 give 1, 1.0 gives 2.
	 */
	double NrMutare=0;
	/**
	 * pgnTipla holds the last text received with receivePgnTiplaRepertoriu. PGN accumulates
	 * "from-to" squares plus any promotion letter for every move passed to SendMutare.
	 */
	String pgnTipla="",PGN="";
	String pgnFromTo="";
	Board board;
	String IdVariantaLinie="0";
	/**
	 * "DA" once any edit has been emitted; it is returned to the caller as the "Reload" extra when
	 * the screen closes.
	 */
	String Reload="NU";
	JSONArray jsonVariante,jsonLinie;
	
	String PrimaConectare="DA";
	String DarkTheme="";
	String TemaPiese="";
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	 super.onCreate(savedInstanceState);
    	 requestWindowFeature(Window.FEATURE_ACTION_BAR);
    	 getActionBar().hide();
    	 pref = getApplicationContext().getSharedPreferences("Chess4everPref", MODE_PRIVATE);
    	 editor = pref.edit();
    	
    	 DarkTheme=pref.getString("DarkTheme","");
    	 TemaPiese=pref.getString("TemaPiese","");
         // The "DarkTheme" preference picks the layout and, later, the promotion dialog theme.
         if(DarkTheme.equals("DA")){
     		setContentView(R.layout.activity_edit_line_dark);

    	 }else{
     		setContentView(R.layout.activity_edit_line);

    	 }
    	  progress1 = (ProgressBar) findViewById(R.id.progressBar1); 
         progress1.setVisibility(View.GONE);
         
         Bundle extras = getIntent().getExtras();
     	 if (extras != null) {     	    	                     	   
     	     IdDeschidere = extras.getString("IdDeschidere");
     	     NumeDeschidere = extras.getString("NumeDeschidere");
     	     CuloareJoc = extras.getString("Culoare");
     	     IdLinie = extras.getString("IdLinie");
     	     Linie = extras.getString("Linie");
     	 }
               
    		// The move sound resource comes from preferences, so the pool holds a single sample
    		// and every move plays that same sample.
    		SoundPornit=pref.getInt("Sound", 1); 
    		BoardSound=pref.getInt("BoardSound", R.raw.move10);
    		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    		
    		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                	loaded = true;
                }
            });
            soundID = soundPool.load(this,BoardSound, 1);
        
   
    		userLogat=pref.getString("userLogat",""); 
    		trecereLogat=pref.getString("trecereLogat",""); 
    		iduser=pref.getString("iduser",""); 
    		
    	    textMutari = (TextView)findViewById(R.id.textMutari);  	    
    	    editIdLinie = (EditText)findViewById(R.id.editIdLinie);
    	    editIdLinie.setText(IdLinie);
    	    
    	    textMutari.setText(Linie);   	    
    	    
    	    spinnerCustom = (Spinner) findViewById(R.id.spinnerCustom);    	   
    	    editLineComment=(EditText)findViewById(R.id.editLineComment);  	    
    	    	
				   		
    	    ConnectToNodeJS();
		         						
		 	 // The board is square and as wide as the screen, in pixels.
		 	 final float screenWidth= getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		 	 
		 	 chessBoard = (ChessBoardView) findViewById(R.id.chessBoard);
		 	 		 		 		 
		 	 int Latime = Math.round(screenWidth);				 	    
		 	 int Inaltime = Math.round(screenWidth);
		 	 
		 	 RelativeLayout.LayoutParams parms ;
		 	 
		 	 // 3D piece themes get one extra eighth of the width in height, for example 1080 px
		 	 // gives 135 px more. On phones a matching negative top margin pulls the board up
		 	 // under the top bar, so the squares stay where they are for flat themes.
		 	 if(TemaPiese.contains(" 3D")){ 		 		 
		 	 		 parms=new RelativeLayout.LayoutParams(Latime,Inaltime+(int)Math.ceil(screenWidth/8));
		 	 		 if(!getResources().getBoolean(R.bool.isTablet)){//nu e tableta
				 		    parms.topMargin=(int)Math.ceil(screenWidth/8)*-1;		 		 		    
			 	 		    parms.addRule(RelativeLayout.BELOW, R.id.rl_sus);
				 	 }
			 	
		 	 }else{		 		
		 		 parms=new RelativeLayout.LayoutParams(Latime,Inaltime); 
		 		 parms.addRule(RelativeLayout.BELOW, R.id.rl_sus);
		 	 }
		 	
		 	 chessBoard.setLayoutParams(parms);
		 		    		 
		 	 board = new Board();
		 	 
		 	 // The board always starts from the standard initial position; the stored line is
		 	 // shown only as text in textMutari and is not replayed on the board.
		 	 board.fromFEN("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
		 		        
		    chessBoard.setBoard(board);         
         
		    chessBoard.setMoveListener(this);
         
		    //Allow user interaction
		    chessBoard.setWhiteEnabled(true);
		    chessBoard.setBlackEnabled(true);
		    
		    chessBoard.setZOrderOnTop(true);
		    chessBoard.getHolder().setFormat(PixelFormat.TRANSPARENT);
		    
		    // When playing black the board is flipped and set again so the view redraws in the
		    // flipped orientation.
		    if(CuloareJoc.equals("black")){
		    	chessBoard.setFlipped(true);
		    	chessBoard.setBoard(chessBoard.board);
		    }
		    
		    // The spinner stays visible until PopuleazaVariante finishes, or until either task
		    // reports an error.
		    progress1.setVisibility(View.VISIBLE);
		    mTask1 = new GetLinie().execute();
		    
		   
		    
		    btnSaveLine = (Button)findViewById(R.id.btnSaveLine);
		    btnSaveLine.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View view) {
	            	
	            	// At least one half-move must have been sent, which means NrMutare >= 0.5.
	            	if(NrMutare<0.5){
	    				Toast.makeText(getBaseContext(), "The new line does not contain any move !", Toast.LENGTH_SHORT).show();
	    			}else{
	    				String Comentariu=editLineComment.getText().toString();
	    				
	    				// The moves themselves were already sent one by one; this event carries
	    				// only the ids, the comment and the chosen variation.
	    				socket.emit("EditRepertoireLine",IdDeschidere,IdLinie,iduser,Comentariu,IdVariantaSelectata);
	    				
	    				Reload="DA";
	    				
	    				
	    			}
	            	    
	            	
	            }});
		    
		    // Kept disabled until GetLinie succeeds, so a line cannot be saved before its comment
		    // and variation are known.
		    btnSaveLine.setEnabled(false);
		    
		    btnChangeLine = (Button)findViewById(R.id.btnChangeLine);
		    btnChangeLine.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View view) {
	            	
	            	String nrLinie=editIdLinie.getText().toString().trim();
	    			if(nrLinie.equals("")){
	    				Toast.makeText(getBaseContext(), "Please enter a line number !", Toast.LENGTH_SHORT).show();
	    			}else if(nrLinie.equals(IdLinie)){
	    				Toast.makeText(getBaseContext(), "Please insert a different line number !", Toast.LENGTH_SHORT).show();
	    			}else if(Integer.parseInt(nrLinie)>Integer.parseInt(IdLinie)){
	    				Toast.makeText(getBaseContext(), "The new line number cannot be grater than the current number !", Toast.LENGTH_SHORT).show();
	    			}else{
	            	
	    			socket.emit("ChangeLineNumber",iduser,IdDeschidere,IdLinie,nrLinie);
	    			Reload="DA";
	    			}
	            	
	            	
	            }});
		    
		    btnSaveComment = (Button)findViewById(R.id.btnSaveComment);
		    btnSaveComment.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View view) {
	            	
	            	String Comentariu=editLineComment.getText().toString();	    
	            	
	            	// Saves only the comment text, without touching the moves or the variation.
	            	socket.emit("SaveComentariuLine",IdDeschidere,IdLinie,iduser,Comentariu);
	            	Reload="DA";
	            	
	            }});
		    
		    btnSaveVarianta= (Button)findViewById(R.id.btnSaveVarianta);
		    btnSaveVarianta.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View view) {
	            	
	            	// Sends whatever variation is currently selected in IdVariantaSelectata.
	            	socket.emit("SaveVariantaLine",IdDeschidere,IdLinie,iduser,IdVariantaSelectata);
	            	Reload="DA";
	            	
	            }});
		    
		    Campuri.put("a1", 0);Campuri.put("b1", 1);Campuri.put("c1", 2);Campuri.put("d1", 3);Campuri.put("e1", 4);Campuri.put("f1", 5);Campuri.put("g1", 6);Campuri.put("h1", 7);
            Campuri.put("a2", 16);Campuri.put("b2", 17);Campuri.put("c2", 18);Campuri.put("d2", 19);Campuri.put("e2", 20);Campuri.put("f2", 21);Campuri.put("g2", 22);Campuri.put("h2", 23);
            Campuri.put("a3", 32);Campuri.put("b3", 33);Campuri.put("c3", 34);Campuri.put("d3", 35);Campuri.put("e3", 36);Campuri.put("f3", 37);Campuri.put("g3", 38);Campuri.put("h3", 39);
            Campuri.put("a4", 48);Campuri.put("b4", 49);Campuri.put("c4", 50);Campuri.put("d4", 51);Campuri.put("e4", 52);Campuri.put("f4", 53);Campuri.put("g4", 54);Campuri.put("h4", 55);
            Campuri.put("a5", 64);Campuri.put("b5", 65);Campuri.put("c5", 66);Campuri.put("d5", 67);Campuri.put("e5", 68);Campuri.put("f5", 69);Campuri.put("g5", 70);Campuri.put("h5", 71);
            Campuri.put("a6", 80);Campuri.put("b6", 81);Campuri.put("c6", 82);Campuri.put("d6", 83);Campuri.put("e6", 84);Campuri.put("f6", 85);Campuri.put("g6", 86);Campuri.put("h6", 87);
            Campuri.put("a7", 96);Campuri.put("b7", 97);Campuri.put("c7", 98);Campuri.put("d7", 99);Campuri.put("e7", 100);Campuri.put("f7", 101);Campuri.put("g7", 102);Campuri.put("h7", 103);
            Campuri.put("a8", 112);Campuri.put("b8", 113);Campuri.put("c8", 114);Campuri.put("d8", 115);Campuri.put("e8", 116);Campuri.put("f8", 117);Campuri.put("g8", 118);Campuri.put("h8", 119);
		    
		    CampuriInvers.put(0, "a1");CampuriInvers.put(1, "b1");CampuriInvers.put(2, "c1");CampuriInvers.put(3, "d1");CampuriInvers.put(4, "e1");
            CampuriInvers.put(5, "f1");CampuriInvers.put(6, "g1");CampuriInvers.put(7, "h1");CampuriInvers.put(16, "a2");CampuriInvers.put(17, "b2");
            CampuriInvers.put(18, "c2");CampuriInvers.put(19, "d2");CampuriInvers.put(20, "e2");CampuriInvers.put(21, "f2");CampuriInvers.put(22, "g2");
            CampuriInvers.put(23, "h2");CampuriInvers.put(32, "a3");CampuriInvers.put(33, "b3");CampuriInvers.put(34, "c3");CampuriInvers.put(35, "d3");
            CampuriInvers.put(36, "e3");CampuriInvers.put(37, "f3");CampuriInvers.put(38, "g3");CampuriInvers.put(39, "h3");CampuriInvers.put(48, "a4");
            CampuriInvers.put(49, "b4");CampuriInvers.put(50, "c4");CampuriInvers.put(51, "d4");CampuriInvers.put(52, "e4");CampuriInvers.put(53, "f4");
            CampuriInvers.put(54, "g4");CampuriInvers.put(55, "h4");CampuriInvers.put(64, "a5");CampuriInvers.put(65, "b5");CampuriInvers.put(66, "c5");
            CampuriInvers.put(67, "d5");CampuriInvers.put(68, "e5");CampuriInvers.put(69, "f5");CampuriInvers.put(70, "g5");CampuriInvers.put(71, "h5");
            CampuriInvers.put(80, "a6");CampuriInvers.put(81, "b6");CampuriInvers.put(82, "c6");CampuriInvers.put(83, "d6");CampuriInvers.put(84, "e6");
            CampuriInvers.put(85, "f6");CampuriInvers.put(86, "g6");CampuriInvers.put(87, "h6");CampuriInvers.put(96, "a7");CampuriInvers.put(97, "b7");
            CampuriInvers.put(98, "c7");CampuriInvers.put(99, "d7");CampuriInvers.put(100, "e7");CampuriInvers.put(101, "f7");CampuriInvers.put(102, "g7");
            CampuriInvers.put(103, "h7");CampuriInvers.put(112, "a8");CampuriInvers.put(113, "b8");CampuriInvers.put(114, "c8");CampuriInvers.put(115, "d8");
            CampuriInvers.put(116, "e8");CampuriInvers.put(117, "f8");CampuriInvers.put(118, "g8");CampuriInvers.put(119, "h8");
		    
		    
	}
	
	/**
	 * Creates the socket from the server_url string, registers one listener per server event,
	 * connects, and then creates hmain. Listener callbacks run off the UI thread, so all except
	 * connect and disconnect only build a Message and post it to hmain, which does the view work
	 * on the main thread.
	 */
	public void ConnectToNodeJS() {
	
		
		try {						
			
			socket = IO.socket(getString(R.string.server_url));
						
		} catch (URISyntaxException e) {
			
			e.printStackTrace();
		}		
		
		
						
				
			socket.on(Socket.EVENT_CONNECT ,new Emitter.Listener() {
			
			
			public void call(Object... args) {
				// Runs on every connect, reconnects included, and each time emits
				// ClearTableLinesTemp with the user id.
				PrimaConectare="NU";
																																										
				socket.emit("ClearTableLinesTemp",iduser);
				
				
				
			}
		}).on("SendLivePgnFromTo", new Emitter.Listener() { 
				
			@Override
			public void call(Object... args) {
			
			Message msg = new Message();
			msg.obj="SendLivePgnFromTo";
			hmain.sendMessage(msg);
			
			
			
							 																				
			}	  
			
			}).on("LoginError", new Emitter.Listener() { 
				
				@Override
				public void call(Object... args) {
				
					Message msg = new Message();
					// The payload text itself becomes msg.obj, so it reaches the final else branch
					// of hmain.
					msg.obj=args[0].toString();
					hmain.sendMessage(msg);
								 																				
				}		
				}).on("receivePgnTiplaRepertoriu", new Emitter.Listener() { 
					
					@Override
					public void call(Object... args) {
					      				   																
						// The field is written on the socket thread and then read in hmain after
						// the message is handled.
						pgnTipla=args[0].toString();
						Message msg = new Message();	
						msg.obj="receivePgnTiplaRepertoriu";					
						hmain.sendMessage(msg);
									 																				
					}		
					}).on("EditLinieDone", new Emitter.Listener() { 
						
						@Override
						public void call(Object... args) {
														
							Message msg = new Message();	
							msg.obj="EditLinieDone";					
							hmain.sendMessage(msg);
										 																				
						}		
						}).on("disconnect", new Emitter.Listener() { 
				
				@Override
				public void call(Object... args) {
				      				   																
					Log.e("disconnect","disconnect");
								 																				
				}		
		});		
						
		socket.connect();
		
		hmain = new Handler() {

			
			// Messages are told apart by the string in msg.obj; receivePgnTiplaRepertoriu shows
			// the received move text and EditLinieDone closes the screen.
			public void handleMessage(Message msg) {
				
				
				if(msg.what==1){
					
				}else if(msg.what==2){
					
				}else if(msg.obj.toString().equals("receivePgnTiplaRepertoriu")){	
					textMutari.setText(pgnTipla);
					
				}else if(msg.obj.toString().equals("EditLinieDone")){	
					
			
									
					Toast.makeText(getBaseContext(), "Done !", Toast.LENGTH_SHORT).show();
					
					// Uses the same result as goBack: RESULT_OK with the Reload flag. The sound
					// pool is released before finish.
					Intent z = new Intent();
				    z.putExtra("Reload",Reload);				    					        
				    setResult(RESULT_OK,z);
				    soundPool.stop(soundID);
					soundPool.release();
				    finish();
									
			        
				}else{
					String str = (String) msg.obj;
										
										
					
				}
			}};
	}

	/**
	 * Called by ChessBoardView after a move on the board. A promoting move is undone and handed to
	 * the dialog; any other move is emitted here along with its FEN and the running from-to list,
	 * and the counters advance before SendMutare records it in PGN.
	 */
	public void pieceMoved(Move move) {
		

	    chessBoard.setWhiteEnabled(true);
		chessBoard.setBlackEnabled(true);
			    
		UrmeazaPromovare=0;
		
		// a pawn reaching the last rank has to be promoted first
		if((move.piece == 1 && move.to/16 == 7) || (move.piece == -1 && move.to/16 == 0)){
	    				     		
			// The move is taken back so it can be replayed with the chosen piece from the dialog's
			// callback.
			UrmeazaPromovare=1;
			chessBoard.undoMove(move);
			promotion(move);

	    	}else{		
	   		    		
	    		// mut is the last FEN field. The FEN sent drops that number by one, so "... 0 2"
	    		// becomes "... 0 1", except when playing black, where the FEN is sent unchanged.
	    		String mut=board.toFEN().substring(board.toFEN().lastIndexOf(" ")+1); 	    		
	    		String aux=board.toFEN().substring(0, board.toFEN().lastIndexOf(" "))+" "+String.valueOf(Integer.valueOf(mut)-1);	  
	    		if(CuloareJoc.equals("black")){	    			
	    			aux=board.toFEN();
	    		}
	    		
	    		// Builds the running list "e2-e4 e7-e5 ". The emitted copy removes the dashes and
	    		// trims, giving "e2e4 e7e5".
	    		pgnFromTo=pgnFromTo+CampuriInvers.get(move.from)+"-"+CampuriInvers.get(move.to)+" ";
	    		socket.emit("SendMutarePentruRepertoriu",IdDeschidere,IdLinie,Math.floor(NrMutare+1),move.toString(),CampuriInvers.get(move.from)+"-"+CampuriInvers.get(move.to),aux,iduser,Turn,pgnFromTo.replace("-", "").trim());
	    		Log.e("pgnFromTo",": "+pgnFromTo);
	    		Turn=Turn*-1;
	    		NrMutare=NrMutare+0.5;
	    		
	    		if(Integer.valueOf(SoundPornit).equals(1)){
	           		AudioManager mgrAudio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
	           		// Playback volume is the music stream's current level as a fraction of its
	           		// maximum, for example 7/15 gives about 0.47, for both channels.
	           		float curVolumeAdjusted = (float) mgrAudio.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) mgrAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	   
	   		    		if (loaded) {    
	   		    			soundPool.play(soundID, curVolumeAdjusted, curVolumeAdjusted, 1, 0, 1f);
	   		    		}
	   		    	}
	    		// Adds the move to PGN. The emit block in SendMutare runs only if move.info is
	    		// set.
	    		SendMutare(move);
	    	}
	}
	
	
	
	 /**
	  * Shows a modal list of four pieces. The dialog cannot be dismissed by touching outside it,
	  * by the back button or by any other key, because the key listener consumes every key, so a
	  * piece must be picked.
	  */
	 private void promotion(final Move move) {	    	
				
			
			final CharSequence cs[] = {"\u265B Queen","\u265C Rook", "\u265E Knight", "\u265D Bishop" };
			
			AlertDialog.Builder builder;
			if(DarkTheme.equals("DA")){
			  builder = new AlertDialog.Builder(EditLineActivity.this,AlertDialog.THEME_HOLO_DARK);
			}else{
			  builder = new AlertDialog.Builder(EditLineActivity.this);
			}
	       
	        builder.setTitle("Promote to:");

	       
	        builder.setSingleChoiceItems(cs, -1, new DialogInterface.OnClickListener() {
	    	    
	    	    public void onClick(DialogInterface dialog, int item) {
	    	       
	    	    	
	    	    	
	    	    	// Dialog positions map to codes that SendMutare turns into letters: Queen
	    	    	// 0→4→q, Rook 1→3→r, Knight 2→1→n, Bishop 3→2→b. Queen is the default.
	    	    	Integer PIESA=4;//QUEEN
	    	    	
	    	    	if(Integer.valueOf(item).equals(0)){
	    	    		PIESA=4;
	    	    	}
	    	    	if(Integer.valueOf(item).equals(1)){
	    	    		PIESA=3;
	    	    	}
	    	    	if(Integer.valueOf(item).equals(2)){
	    	    		PIESA=1;
	    	    	}
	    	    	if(Integer.valueOf(item).equals(3)){
	    	    		PIESA=2;
	    	    	}
	    			
	            	// Setting info makes SendMutare take its promotion branch.
	            	move.info = String.valueOf(PIESA);
	            	SendMutare(move);
	            	
	    	       
	    	    	dialog.dismiss(); 	    	    		    	
	    	    }
	    	});

	       AlertDialog promotionDialog = builder.create();	    
	       promotionDialog.setCanceledOnTouchOutside(false);	
	       promotionDialog.setCancelable(false);
	       promotionDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

	    	 @Override
	    	 public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
	    	            int action = event.getAction();
	    	            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
	    	                if (action == KeyEvent.ACTION_DOWN) {
	    	                    
	    	                }
	    	                return true;
	    	            } else {
	    	                return true; // Capture all other keys!
	    	            }
	    	        }
	    	    });
	        promotionDialog.show(); 
	    }
	
/**
 * Handler for the back view: returns the Reload flag to the caller and releases the sound pool
 * before closing.
 */
public void goBack(View view) {	
		
		Intent z = new Intent();
	    z.putExtra("Reload",Reload);				    					        
	    setResult(RESULT_OK,z);
	    soundPool.stop(soundID);
		soundPool.release();
		
	    finish();
 		
	}  
 /**
  * When move.info is set, the move is replayed with that promotion piece, emitted with its FEN and
  * the from-to list carrying the piece letter, applied to the board model, and the counters and
  * sound advance as in pieceMoved. In every case the move is then appended to PGN.
  */
 private void SendMutare(Move move){
	
	 if(move.info!=null){
   	 	String promoted="q";
   	 	
		    if(move.info.equals("1")){
		    	promoted="n";
		    }
		    if(move.info.equals("2")){
		    	promoted="b";
		    }
		    if(move.info.equals("3")){
		    	promoted="r";
		    }
		    if(move.info.equals("4")){
		    	promoted="q";
		    }
	    
		// Puts the piece on the board view with the chosen promotion before reading the FEN for
		// the emit.
		chessBoard.movePiece(move.from, move.to, move.info);
	    String mut=board.toFEN().substring(board.toFEN().lastIndexOf(" ")+1);	    
		
			String aux=board.toFEN().substring(0, board.toFEN().lastIndexOf(" "))+" "+String.valueOf(Integer.valueOf(mut)-1);				
    		if(CuloareJoc.equals("black")){	    			
    			aux=board.toFEN();
    		}
		
			
		// The promotion letter follows the target square, so the emitted list reads, for example,
		// "e7e8q".
		pgnFromTo=pgnFromTo+CampuriInvers.get(move.from)+"-"+CampuriInvers.get(move.to)+promoted+" ";
		socket.emit("SendMutarePentruRepertoriu",IdDeschidere,IdLinie,Math.floor(NrMutare+1),move.toString(),CampuriInvers.get(move.from)+"-"+CampuriInvers.get(move.to),aux,iduser,Turn,pgnFromTo.replace("-", "").trim());
		
		board.doMove(move);
		Turn=Turn*-1;
		NrMutare=NrMutare+0.5;
    		
						
		
		if(Integer.valueOf(SoundPornit).equals(1)){
       		AudioManager mgrAudio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
       		float curVolumeAdjusted = (float) mgrAudio.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) mgrAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
   
    		    		if (loaded) {    
    		    			soundPool.play(soundID, curVolumeAdjusted, curVolumeAdjusted, 1, 0, 1f);
    		    		}
    		    	}
		
		
		// Promovare makes the tail of this method flip board.toMove once more after the doMove
		// above.
		Promovare=1; 
		UrmeazaPromovare=0;
	 }
	 
		
		
		    	
	   Log.e("LUCIACA","LUCIACA"+move.from);    		    	
	   // Takes the text after "=" in the move's notation and removes "+", so "e8=Q+" gives "Q".
	   // Moves without "=" add nothing.
	   String auxPln=move.toString();
	   if(auxPln.indexOf("=")>=0){
		  auxPln=auxPln.substring(auxPln.indexOf("=")+1);  	    			
		  auxPln=auxPln.replace("+", "");    	    			
	   }else{
		  auxPln="";
	   }
	    	    	
	    	    	
	    PGN=PGN+CampuriInvers.get(move.from)+"-"+CampuriInvers.get(move.to)+auxPln+" ";
	    
	    if(Integer.valueOf(Promovare).equals(1)){

	    	board.toMove=board.toMove*-1;
	    	Promovare=0;

	     }
	    
        
	}   

/**
 * Fetches the line's record by POST, sending the stored login, the opening id and the line id. A
 * random t value makes each request URL different. On success it fills the comment, stores the
 * line's variation id, enables saving, and starts PopuleazaVariante.
 */
public class GetLinie extends AsyncTask<String , Void , String> {
	boolean err=false;
	
    
    @Override
    protected String doInBackground(String... param) {
        
    	JSONParser jsonParser = new JSONParser();   
     	try{ 
     		
     		List<NameValuePair> params = new ArrayList<NameValuePair>();
     		params.add(new BasicNameValuePair("client", userLogat));
     		params.add(new BasicNameValuePair("trecere", trecereLogat));
     		params.add(new BasicNameValuePair("IdDeschidere",IdDeschidere));
     		params.add(new BasicNameValuePair("IdLinie",IdLinie));
     		     		
 
         		jsonLinie= new JSONArray(new ArrayList<JSONObject>());
         		// Any exception, including network or parse failure, only sets err; onPostExecute
         		// then shows a retry toast.
         		jsonLinie = jsonParser.makeHttpRequest(getString(R.string.server_url) + "app/java_get_linie_repertoire.php?t="+Math.random(),"POST",params);   
     	
     		 
     	} catch(Exception e){
     		err=true;			 
     	}		
    
     	return null;

    } 	
     

    
    @Override
    protected void onPostExecute(String result) {   
        
    	if(err){
    		progress1.setVisibility(View.GONE);
    		Toast.makeText(getApplicationContext(), "Error! Please retry!", Toast.LENGTH_SHORT).show();
    	}else{	
    		
    		
          	try {
          		// Only the first array element is read. If it has no Comentariu or IdVarianta
          		// field, the JSONException is printed and the button is still enabled.
          		editLineComment.setText(jsonLinie.getJSONObject(0).getString("Comentariu"));
          		IdVariantaLinie = jsonLinie.getJSONObject(0).getString("IdVarianta");
			} catch (JSONException e) {
				e.printStackTrace();
			}

          	
          	btnSaveLine.setEnabled(true);
          	new PopuleazaVariante().execute();
          	
          	
         
    	}
    	
    }
  }

/**
 * Fetches all variations of the opening, fills the parallel name and id lists, binds them to the
 * spinner, and preselects the line's own variation. This runs only after GetLinie has set
 * IdVariantaLinie.
 */
public class PopuleazaVariante extends AsyncTask<String , Void , String> {
	boolean err=false;
	
    @Override
    protected String doInBackground(String... param) {
        
    	JSONParser jsonParser = new JSONParser();   
     	try{ 
     		
     		List<NameValuePair> params = new ArrayList<NameValuePair>();
     		params.add(new BasicNameValuePair("client", userLogat));
     		params.add(new BasicNameValuePair("trecere", trecereLogat));
     		params.add(new BasicNameValuePair("IdDeschidere",IdDeschidere));
     		params.add(new BasicNameValuePair("Antet","antet"));
     			
         		jsonVariante= new JSONArray(new ArrayList<JSONObject>());
         		jsonVariante = jsonParser.makeHttpRequest(getString(R.string.server_url) + "app/java_get_variante_deschidere.php?"+"t="+Math.random(),"POST",params);           		     			
     			
   			 
     	} catch(Exception e){
     		err=true;			 
     	}		
    
     	return null;

    } 
    
    @Override
    protected void onPostExecute(String result) {   
        
    	if(err){
    		progress1.setVisibility(View.GONE);
    		IdVariantaSelectata=IdVariantaLinie;
    		Toast.makeText(getApplicationContext(), "Error! Please retry!", Toast.LENGTH_SHORT).show();
    	}else{	
        		
         		// New lists on each run; the spinner listener reads IdVariante through the field,
         		// so it sees these lists.
         		Variante=new ArrayList<String>();
         		IdVariante=new ArrayList<String>();
         		
         		for (int i = 0; i < jsonVariante.length(); i++){
        			
        			JSONObject user_final = null;;
        			
					try {
						// An entry missing either field is skipped, and the two lists stay the
						// same length.
						user_final = jsonVariante.getJSONObject(i);
						
	    				// Storing each json item in variable 
	    				String IdVarianta = user_final.get("IdVarianta").toString();						
	    				String NumeVarianta = user_final.get("NumeVarianta").toString();							
	    				
						Variante.add(NumeVarianta);
						IdVariante.add(IdVarianta);	   		    				
	    				
	    			} catch (JSONException e) {
	    				e.printStackTrace();
	    			} 	    			
	    										 
        	
        	}       
         		
         		
         		spinnerCustom.setAdapter(new CustomSpinnerAdapter(getApplicationContext(),Variante));
       
        	 				spinnerCustom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
						
						// Spinner position indexes IdVariante directly, which works because both
						// lists were filled in the same order.
						IdVariantaSelectata=IdVariante.get(position);
						
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
					
					});
         				
         			// Preselects the line's stored variation by its position in the id list.
         			spinnerCustom.setSelection(IdVariante.indexOf(IdVariantaLinie));
	    				    
        progress1.setVisibility(View.GONE);   	    		     			
    	}
    }
	
	
  }

/**
 * Adapter that builds new black TextViews for the spinner on every call. The collapsed view is
 * centred, 12sp, with a down-arrow icon, and the drop-down rows are 14sp; convertView is not
 * reused.
 */
public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

	private final Context activity;
	private ArrayList<String> asr;

	public CustomSpinnerAdapter(Context context,ArrayList<String> asr) {
		this.asr=asr;
		activity = context;
	}

	

	// Builds the view shown for the selected item
	public View getView(int position, View convertView, ViewGroup parent) {



		TextView txt = new TextView(getApplicationContext());
		txt.setGravity(Gravity.CENTER);
		txt.setPadding(5, 5, 5, 5);
		txt.setTextSize(12);
					
		txt.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_down2, 0);
		            
		       
		
		txt.setText(asr.get(position));
		txt.setTextColor(Color.parseColor("#000000"));
		txt.setSingleLine(true);
		// Single line with marquee ellipsizing, so long variation names do not wrap in the
		// collapsed spinner.
		txt.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		
		return txt;
		
        
	}

	// It gets a View that displays in the drop down popup the data at the specified position
	@Override
	public View getDropDownView(int position, View convertView,ViewGroup parent) {
		
		TextView txt = new TextView(getApplicationContext());
		txt.setPadding(5, 5, 5, 5);
		txt.setTextSize(14);
		txt.setGravity(Gravity.CENTER_VERTICAL);
		txt.setText(asr.get(position));
		txt.setTextColor(Color.parseColor("#000000"));
		
		return txt;
	}

	// It returns the row id associated with the specified position in the list.
	@Override
	public long getItemId(int position) {
		return position;
	}

	// It returns the data associated with the specified position in the data set.
	@Override
	public Object getItem(int position) {
		return asr.get(position);
	}

	// returns the length of the spinner.
	@Override
	public int getCount() {		
		return asr.size();
	}
}

@Override
public void onClick(View view) {
	
}

@Override
protected void onDestroy(){
	// Cancels a running fetch, disconnects the socket and releases the sound pool when the
	// activity is destroyed.
	super.onDestroy();
	if (mTask1 != null) {
		mTask1.cancel(true);
	}
	socket.disconnect();	
	soundPool.release();
}
}
