/*
 * Android screen listing one user's games from a Socket.IO server, ten per page, with numbered
 * page buttons in a footer. onCreate picks a light or dark layout, reads the "user" extra and
 * calls ConnectToNodeJS. On connect the socket asks for that user's games. Each reply listener
 * stores its JSON arrays in fields and posts a string message to hmain, which runs on the main
 * thread and rebuilds the screen through Btnfooter, loadList and CheckBtnBackGroud, in that order.
 * Tapping a board opens AnalyseGameActivity, and leaving returns the game total to the caller.
 */
package cde.com.chess4ever;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class PlayerGamesActivity extends Activity {

	/**
	 * Declared but never read or written in the shown code.
	 */
	private ArrayList<String> data;
	ArrayAdapter<String> sd;
	//This handler broadcast to all connections any event 
	public Handler hmain;
	private LinearLayout lista;
	private ListView listview;
	private TextView title;	
	
	Socket socket=null;
	/**
	 * date holds one JSON object per game (fen, pgn, players, ratings, points, result and so on);
	 * dateWinsLossesDraws holds the totals in its first element. Socket listeners set both and the
	 * handler reads them.
	 */
	JSONArray date,dateWinsLossesDraws,pgnX;

	ProgressBar progressBar1;
	TextView textRatingBullet,textTitluGames,textTitluMyGames;
	ListView listViewGames;
	ArrayList<String> sort;
	SharedPreferences pref;
    SharedPreferences.Editor editor;
	
	/**
	 * FEN string per game, at the same index as the matching object in date; loadList reads it by
	 * that index.
	 */
	String[] GamesItems = new String[0];

	
	private Button[] btns;    // we create a array for our buttons
	/**
	 * Set by Btnfooter and used as the loop bound in CheckBtnBackGroud, so btns and noOfBtns must
	 * always be replaced together.
	 */
	private int noOfBtns; // number of buttons
	public int total_list_items=0;
	public int NUM_ITEMS_PAGE=10;
	/**
	 * lungimeMeniu is the base size in pixels for the footer buttons; pagina is the zero-based
	 * page currently shown, updated by page clicks and by GameDeleted.
	 */
	int lungimeMeniu=120,pagina=0;
	String user = "";
	
	/**
	 * Flags hold the strings "DA" or "NU"; DarkTheme equal to "DA" selects every dark layout and
	 * colour in this screen.
	 */
	String BoardFlipped = "NU",PrimaConectare = "DA",DarkTheme="",TemaPiese="";
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An action bar feature must be requested before setContentView, so this call has to stay
		// ahead of the layout choice below.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		pref = getApplicationContext().getSharedPreferences("Chess4everPref", 0); // 0 - for private mode
        editor = pref.edit();	
        
        DarkTheme  = pref.getString("DarkTheme", "");
        if (DarkTheme.equals("DA")) 
        	setContentView(R.layout.activity_player_games_dark);
        else
        	setContentView(R.layout.activity_player_games);
		
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar1.setVisibility(View.GONE);				
		
		Bundle extras = getIntent().getExtras();
		if(extras !=null)
		{
		    user= extras.getString("user");
		}			
		// Read before ConnectToNodeJS so that Btnfooter sizes its buttons from the stored value;
		// when nothing is stored it falls back to 120.
		lungimeMeniu  = pref.getInt("lungimeMeniu",120);
		TemaPiese = pref.getString("TemaPiese", "");

		textRatingBullet  = (TextView) findViewById(R.id.textRatingBullet);
		textTitluGames  = (TextView) findViewById(R.id.textTitluGames);
		textTitluMyGames  = (TextView) findViewById(R.id.textTitluMyGames);
		
		// Shown here and hidden again only once the handler has drawn a list, so it covers the
		// wait for the server.
		progressBar1.setVisibility(View.VISIBLE);						
	
		ConnectToNodeJS();

		lista = (LinearLayout) findViewById(R.id.list);

		title = (TextView)findViewById(R.id.title);


	}
		
	//////////////////////////////////////////////////////////////////////////////////////
	////
	////		Connect to Node JS 
	/////
	/////////////////////////////////////////////////////////////////////////////////////
	 	   
	public void ConnectToNodeJS() {
	    {

	        try {
	        	// Only builds the client; nothing is sent until connect() below, so every listener
	        	// is registered before any event can arrive.
	        	socket = IO.socket(getString(R.string.server_url));

	        } catch (URISyntaxException e) {
	        	e.printStackTrace();
	        }
	        
	        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {

	            @Override
	            public void call(Object... args) {
	            	
	            	PrimaConectare = "NU";
	            	// Requests the games of the user passed in the intent as soon as the
	            	// connection is up; the server answers with DisplayUserGamesMobile.
	            	socket.emit("GetUserGamesMobile",user,1);
	                                           
	            }
	        }).on("DisplayUserGamesMobile", new Emitter.Listener() {
	            @Override
	            public void call(Object... args) {
	            	
	            	// Listeners run on the socket's own thread, so they only store data and hand
	            	// off to hmain; views are touched only in the handler.
	            	date = (JSONArray)args[0]; 
	            	
	            	dateWinsLossesDraws = (JSONArray)args[2];
	            	
		            args[3].toString();
		            args[4].toString();
		            
	            	Message msg = new Message();
	                msg.obj = "DisplayUserGamesMobile:";
	                hmain.sendMessage(msg);	            	
	                
	               
	            }
	        }).on("GameDeleted", new Emitter.Listener() {
	            @Override
	            public void call(Object... args) {
	            	
	            	date = (JSONArray)args[0];	         
	            	
	            	dateWinsLossesDraws = (JSONArray)args[2];
	            	
		            args[3].toString();
		            String LastDate = args[4].toString();
		            
		            // The fifth argument gives the zero-based page to show again after a deletion,
		            // so the list does not jump back to page one.
		            pagina = Integer.parseInt(LastDate);
		 
		            Message msg = new Message();
	                msg.obj = "GameDeleted:"; 
	                hmain.sendMessage(msg);
	            }
	        }).on(Socket.EVENT_DISCONNECT,new Emitter.Listener() {
	            @Override
	            public void call(Object... args) {
	            	Log.e("disconnect","disconnect");
	            }
	        });

	        socket.connect();		
	        
		    // Created with no Looper argument, it binds to the thread calling ConnectToNodeJS (the
		    // main thread, via onCreate), so handleMessage may update views.
		    hmain = new Handler () {      
		    	@Override  
		    		public void handleMessage(Message msg) {
		    			// The listeners never set what, so it stays 0 and routing is done by the
		    			// prefix of obj; any other string falls through to the toast.
		    			if (msg.what == 1) {
		    			}  
		    			else if (msg.what == 2) {
		    				
		    			}
		    			else if (msg.obj.toString().startsWith("DisplayUserGamesMobile:")) {	
		    				
		    				try {
								// Wins, losses, draws and total all come from the first element of
								// the stats array; a missing key skips both headers but still
								// builds the list.
								textTitluGames.setText("(Wins: " + dateWinsLossesDraws.getJSONObject(0).getString("wins") + " / Losses: " + dateWinsLossesDraws.getJSONObject(0).getString("losses") + " / Draws: " + dateWinsLossesDraws.getJSONObject(0).getString("draws")   + ")");
		    					textTitluMyGames.setText(user + "'s games" + " (" + dateWinsLossesDraws.getJSONObject(0).getString("total")  + ")");
							} catch (JSONException e) {
								e.printStackTrace();
							}
		    				
		            	    // Length and FEN array are rebuilt from scratch, so the footer and
		            	    // pages always match the latest reply; a game missing "fen" leaves a
		            	    // null slot that loadList replaces with the start position.
		            	    GamesItems = new String[date.length()];
		            	    total_list_items = date.length();
		            	    for (int i=0; i<GamesItems.length; i++){       		    	 	            	    	
		            			try {
		            				GamesItems[i] = date.getJSONObject(i).getString("fen") ;                     
								} catch (JSONException e) {
									e.printStackTrace();
								}
		 	            	}   
		            	    
		            	    Btnfooter();
		                	loadList(0); // Always the first page will be displayed
		            	    CheckBtnBackGroud(0);
		            	    progressBar1.setVisibility(View.GONE);

		    			} 	
		    			else if (msg.obj.toString().startsWith("GameDeleted:")) {
		    				
		    				try {
								textTitluGames.setText("(Wins: " + dateWinsLossesDraws.getJSONObject(0).getString("wins") + " / Losses: " + dateWinsLossesDraws.getJSONObject(0).getString("losses") + " / Draws: " + dateWinsLossesDraws.getJSONObject(0).getString("draws")   + ")");
		    					textTitluMyGames.setText(user + "'s games" + " (" + dateWinsLossesDraws.getJSONObject(0).getString("total")  + ")");
							} catch (JSONException e) {
								e.printStackTrace();
							}
		    				
		            	    GamesItems = new String[date.length()];
		            	    total_list_items = date.length();
		            	    for (int i=0; i<GamesItems.length; i++){       		    	 	            	    	
		            			try {
		            				GamesItems[i] = date.getJSONObject(i).getString("fen") ;                     
								} catch (JSONException e) {
									e.printStackTrace();
								}
		 	            	}   
		            	    
		            	    Btnfooter();
		            	    // Same rebuild as the first load, but it reopens the page reported by
		            	    // the server rather than page 0.
		            	    loadList(pagina);
		            	    CheckBtnBackGroud(pagina);
		            	    progressBar1.setVisibility(View.GONE);

		    			} 				
		    			
		    			else { // displaymessage  		    				
		    		      String text = (String) msg.obj;   
		    		      Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT).show();		    			  
		    			}
		    		
		    	}
		    };		
		}
	 }
		 
	//////////////////////////////////////////////////////////////////////////////////////
	 ////
	 ////		FUNCTION(S)
	 /////
	 /////////////////////////////////////////////////////////////////////////////////////	
	
	
	//FOOTER
	
	private void Btnfooter(){
		

        // Ceiling division: 25 games give remainder 5, so val is 1 and noOfBtns is 2 + 1 = 3; 20
        // games give exactly 2; 0 games give no buttons at all.
        int val = total_list_items%NUM_ITEMS_PAGE;
        val = val==0?0:1;
        noOfBtns=total_list_items/NUM_ITEMS_PAGE+val;

        LinearLayout ll=(LinearLayout)findViewById(R.id.btnLay);
        // Clears the old buttons so that repeated replies do not stack up new footers.
        ll.removeAllViews();
        btns=new Button[noOfBtns];

        for(int i=0;i<noOfBtns;i++){

            btns[i]=new Button(this);
        	btns[i].setBackgroundColor(getResources().getColor(android.R.color.transparent));
        	btns[i].setText(""+(i+1));

           // Square buttons at 80% of lungimeMeniu, rounded up: the default 120 gives 96 by 96
           // pixels.
           LinearLayout.LayoutParams params=new LinearLayout.LayoutParams((int)Math.ceil(lungimeMeniu*0.8), (int)Math.ceil(lungimeMeniu*0.8));

           params.setMargins(2, 2, 2, 2);

            ll.addView(btns[i], params);
            final int j = i; // this is final variable that should be used in anonymous class
             btns[j].setOnClickListener(new View.OnClickListener() {

                 @Override
                 public void onClick(View v) {
                	 
                	  // Draws page j, highlights its button and records it as the current page.
                	  loadList(j);
                	  CheckBtnBackGroud(j);
                	  pagina=j;
                     
                 }
             });
         }


	}
		
	private void CheckBtnBackGroud(int index){
		
        // Shows "Page 2 of 3" for index 1 with three buttons; with no buttons it reports that
        // there are no games instead.
        if (noOfBtns > 0)
        	title.setText("Page "+(index+1)+" of "+noOfBtns);
        else
        	title.setText("No games to display");
        	
        for(int i=0;i<noOfBtns;i++){

            // Only the button at index gets the selected background; if index is not below
            // noOfBtns, none is highlighted. The text colour is the same in both branches.
            if(i==index){
            	btns[index].setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_piece));
		    	  if (DarkTheme.equals("DA"))	  	
		    		  btns[i].setTextColor(getResources().getColor(R.color.dark_theme_color_alb));
			        else
			          btns[i].setTextColor(getResources().getColor(android.R.color.black));            	
            }

            else{
                btns[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.box));
		    	  if (DarkTheme.equals("DA"))	  	
		    		  btns[i].setTextColor(getResources().getColor(R.color.dark_theme_color_alb));
			        else
			          btns[i].setTextColor(getResources().getColor(android.R.color.black));            	
            }
	
		}
	}
	

   //LIST

   private  void loadList(int number){ // se va incarca si aici ce avem nevoie
	   
	   sort = new ArrayList<String>();
	   int start;

	   // Rows from the previous page are removed first. The loop then walks indexes start to start
	   // + 9: page 2 covers games 20 to 29 and stops early at the end of GamesItems.
	   lista.removeAllViews();
	   start=number*NUM_ITEMS_PAGE;

       for(int i=start;i < start + NUM_ITEMS_PAGE;i++){
           if(i>=GamesItems.length){
               break;
           }
           
       final LayoutInflater layoutInflater = LayoutInflater.from(this);
	   final View view;
	   if (DarkTheme.equals("DA"))	  	
		    view = layoutInflater.inflate(R.layout.games_player_profile_item_dark, lista, false);
	   else
			view = layoutInflater.inflate(R.layout.games_player_profile_item, lista, false);
	   
		float deviceWidth2  = getApplicationContext().getResources().getDisplayMetrics().widthPixels;

		
		// Chess Board
		final ChessBoardView chessBoardView = (ChessBoardView) view.findViewById(R.id.chessBoard);
		// For piece themes whose name contains " 3D", the board is one third of the screen width
		// and one eighth taller: a 1080 px width gives 360 by 360 + 45 = 405.
		if (TemaPiese.contains(" 3D")) {
			int w = Math.round(deviceWidth2/3);
			int h = Math.round(deviceWidth2/3)+(int)Math.ceil(deviceWidth2/3/8);					
			chessBoardView.setLayoutParams(new RelativeLayout.LayoutParams(w, h));
			if (DarkTheme.equals("DA"))
				chessBoardView.ConfirmChangeBackgroundVali("NEGRU");	
			else
				chessBoardView.ConfirmChangeBackgroundVali("GRI");	
		}
	    final Board board = new Board();
	    
		String fenFinal1;
		fenFinal1 = GamesItems[i];
		// A missing or empty FEN falls back to the standard starting position, so the parsing
		// below always has space-separated fields.
		if(GamesItems[i] == null || GamesItems[i].equals(""))
			fenFinal1 = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
		    
		    // NUMAR MUTARI
		    String tmpLastToken= fenFinal1.substring(fenFinal1.lastIndexOf(" "));
		    // The character after the first space is the side to move; the last token is the
		    // full-move number.
		    String culoareLaMutare = fenFinal1.substring(fenFinal1.indexOf(" ")+1,fenFinal1.indexOf(" ")+2);
		    String numarMutariTmp = tmpLastToken.trim();		    
		    // Turns the full-move number into half-moves played: white to move at move 12 gives 2
		    // × 11 = 22, black to move at move 5 gives 2 × 5 − 1 = 9. Any other side letter leaves
		    // the raw number.
		    if (culoareLaMutare.equals("w")) 
		    	numarMutariTmp = String.valueOf(2*(Integer.valueOf(numarMutariTmp)-1)).trim();
		    else if (culoareLaMutare.equals("b")) 
		    	numarMutariTmp = String.valueOf(2*Integer.valueOf(numarMutariTmp)-1).trim();		    
		    final String NumarMutari = numarMutariTmp;
		    //------------------		    

		    board.fromFEN(fenFinal1);
		    chessBoardView.setBoard(board);

			TextView textAutor = (TextView)view.findViewById(R.id.textAutor);
			TextView textOponent = (TextView)view.findViewById(R.id.textOponent);
			TextView textRatingAutor = (TextView)view.findViewById(R.id.textRatingAutor);
			TextView textRatingOponent = (TextView)view.findViewById(R.id.textRatingOponent);
			TextView textAutorGain = (TextView)view.findViewById(R.id.textAutorGain);
			TextView textOponentGain = (TextView)view.findViewById(R.id.textOponentGain);
			TextView textRezultat = (TextView)view.findViewById(R.id.textRezultat);	
			TextView textMotiv = (TextView)view.findViewById(R.id.textMotiv);	
			TextView textTimp = (TextView)view.findViewById(R.id.textTimp);	
			TextView textData = (TextView)view.findViewById(R.id.textData);	
			
			ImageView imgTipJoc = (ImageView) view.findViewById(R.id.imgTipJoc);
			final ImageView imgMasca = (ImageView) view.findViewById(R.id.imgMasca);
				
			try {
				// Values captured as finals so the click listener below can pass them to the
				// analysis screen.
				final String pgn = date.getJSONObject(i).getString("pgn");
				final String autor = date.getJSONObject(i).getString("autor");
				final String ratingAutor = date.getJSONObject(i).getString("ratingAutor");
				final String adversar = date.getJSONObject(i).getString("adversar");
				final String ratingAdversar = date.getJSONObject(i).getString("ratingAdversar");
				final String rezultat = date.getJSONObject(i).getString("rezultat");
				final String culoare = date.getJSONObject(i).getString("culoare");
				final String data = date.getJSONObject(i).getString("data");
				date.getJSONObject(i).getString("playEngine");
				date.getJSONObject(i).getString("id");

				BoardFlipped = "NU";
				// The board is flipped when culoare is "black" and the user is the author, or when
				// it is "white" and the user is not; in every other case it stays unflipped.
				if (culoare.equals("black") && user.equals(autor)  )  {
					chessBoardView.setFlipped(true);  
					chessBoardView.setBoard(chessBoardView.board);
					BoardFlipped = "DA";
			    }   
				else if (culoare.equals("white") && !user.equals(autor)  )  {
					chessBoardView.setFlipped(true);  
					chessBoardView.setBoard(chessBoardView.board);
					BoardFlipped = "DA";				
			    }   
				// Copied into a final local because BoardFlipped is a field reused by every row
				// and would hold the last row's value by click time.
				final String boardFlipped = BoardFlipped;
				
				// Gives the transparent click mask the same 3D size as the board, so a tap
				// anywhere on the board opens the game.
				if (TemaPiese.contains(" 3D")) {
					int w = Math.round(deviceWidth2/3);
					int h = Math.round(deviceWidth2/3)+(int)Math.ceil(deviceWidth2/3/8);		
					imgMasca.setLayoutParams(new RelativeLayout.LayoutParams(w, h));
				}		
				imgMasca.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

							Intent i = new Intent(PlayerGamesActivity.this, AnalyseGameActivity.class);
							i.putExtra("pgn", pgn);
							i.putExtra("autor", autor);
							i.putExtra("ratingAutor", ratingAutor);
							i.putExtra("adversar", adversar);
							i.putExtra("ratingAdversar", ratingAdversar);
							i.putExtra("rezultat", rezultat);
							i.putExtra("culoare", culoare);
							i.putExtra("data", data);
							i.putExtra("NumarMutari", NumarMutari);	
							i.putExtra("caller", "GamesActivity");
							i.putExtra("BoardFlipped", boardFlipped);			    			   
							startActivity(i);						
					}
				});				
				// Relative time such as "5 minutes ago" with minute resolution; an unparsable date
				// yields 0, so the span is measured from the epoch.
				textData.setText(DateUtils.getRelativeTimeSpanString(getDateInMillis(data), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));						
				
					
				// When culoare is "white" the first name slot shows the author; otherwise author
				// and opponent are swapped so that slot shows the other player, with ratings and
				// points swapped alike.
				if (culoare.equals("white")) {
				
					textAutor.setText(date.getJSONObject(i).getString("autor"));
					textOponent.setText(date.getJSONObject(i).getString("adversar"));
					textRatingAutor.setText("(" + date.getJSONObject(i).getString("ratingAutor") + ")");
					textRatingOponent.setText("(" + date.getJSONObject(i).getString("ratingAdversar") + ")");
	
					int valuePuncteAutor = date.getJSONObject(i).getInt("puncteAutor");
					int valuePuncteAdversar = date.getJSONObject(i).getInt("puncteAdversar");
						
					// Positive changes get a leading plus: 12 shows "+12", 0 shows "0" and −8
					// shows "-8".
					textAutorGain.setText((valuePuncteAutor>0 ? "+" : "") + date.getJSONObject(i).getString("puncteAutor"));
					textOponentGain.setText((valuePuncteAdversar>0 ? "+" : "") + date.getJSONObject(i).getString("puncteAdversar"));

					// Zero counts as a gain and is green; only negative values are red.
					if(valuePuncteAutor>=0)
						textAutorGain.setTextColor(getResources().getColor(R.color.verde));
					if(valuePuncteAutor<0)
						textAutorGain.setTextColor(getResources().getColor(R.color.rosu));
					if(valuePuncteAdversar>=0)
						textOponentGain.setTextColor(getResources().getColor(R.color.verde));
					if(valuePuncteAdversar<0)
						textOponentGain.setTextColor(getResources().getColor(R.color.rosu));
				}
				else {
					
					textAutor.setText(date.getJSONObject(i).getString("adversar"));
					textOponent.setText(date.getJSONObject(i).getString("autor"));
					textRatingAutor.setText("(" + date.getJSONObject(i).getString("ratingAdversar") + ")");
					textRatingOponent.setText("(" + date.getJSONObject(i).getString("ratingAutor") + ")");
	
					int valuePuncteAutor = date.getJSONObject(i).getInt("puncteAdversar");
					int valuePuncteAdversar = date.getJSONObject(i).getInt("puncteAutor");
						
					textAutorGain.setText((valuePuncteAutor>0 ? "+" : "") + date.getJSONObject(i).getString("puncteAdversar"));
					textOponentGain.setText((valuePuncteAdversar>0 ? "+" : "") + date.getJSONObject(i).getString("puncteAutor"));

					if(valuePuncteAutor>=0)
						textAutorGain.setTextColor(getResources().getColor(R.color.verde));
					if(valuePuncteAutor<0)
						textAutorGain.setTextColor(getResources().getColor(R.color.rosu));
					if(valuePuncteAdversar>=0)
						textOponentGain.setTextColor(getResources().getColor(R.color.verde));
					if(valuePuncteAdversar<0)
						textOponentGain.setTextColor(getResources().getColor(R.color.rosu));					
				}
					
				textRezultat.setText(date.getJSONObject(i).getString("rezultat"));  
				// Any result containing "frac" is shown as the half-half draw sign.
				if (date.getJSONObject(i).getString("rezultat").indexOf("frac") >=0 )
					textRezultat.setText("\u00bd-\u00bd");  
				textMotiv.setText(date.getJSONObject(i).getString("motiv"));  
				textTimp.setText(date.getJSONObject(i).getString("timp") + " + " + date.getJSONObject(i).getString("increment"));  
				
				// Each known time control sets its icon; any other "tip" leaves the layout's
				// default image.
				if (date.getJSONObject(i).getString("tip").equals("bullet") )
					imgTipJoc.setImageResource(R.drawable.wbullet);		
				if (date.getJSONObject(i).getString("tip").equals("blitz") )
					imgTipJoc.setImageResource(R.drawable.wblitz);		
				if (date.getJSONObject(i).getString("tip").equals("rapid") )
					imgTipJoc.setImageResource(R.drawable.wrapid);
				if (date.getJSONObject(i).getString("tip").equals("classic") )
					imgTipJoc.setImageResource(R.drawable.wclassic);					
			} catch (JSONException e) {					
				e.printStackTrace();
			}
		    
			// Every row is followed by a full-width divider image, so a page of ten games adds
			// twenty views to lista.
			lista.addView(view);
			
			Context context = getApplicationContext();
				ImageView image = new ImageView(context);
				image.setImageResource(R.drawable.despartitor_full);
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				ActionBar.LayoutParams params = new ActionBar.LayoutParams(
						ActionBar.LayoutParams.MATCH_PARENT,
						ActionBar.LayoutParams.WRAP_CONTENT);
				image.setLayoutParams(params);
				image.setPadding(0 , 10, 0 , 10);				
				lista.addView(image);    	    	
		    

       }

       
   }
   
   //////////////////////////////////////////////////////////////////////////////////////
   ////
   ////		METHODS
   /////
   /////////////////////////////////////////////////////////////////////////////////////	   

   	public static long getDateInMillis(String srcDate) {
		// Expects UTC timestamps written as year-month-day, a literal T, hours-minutes-seconds
		// with three millisecond digits and a trailing literal Z.
		SimpleDateFormat desiredFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
   	    // Capital 'S' is milliseconds, lowercase 'm' is minutes.

   	    desiredFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

   	    long dateInMillis = 0;
   	    try {
   	        Date date = desiredFormat.parse(srcDate);
   	        dateInMillis = date.getTime();
   	        return dateInMillis;
   	    } catch (ParseException e) {
   	        Log.d("Exception while parsing date. ", ": " + e.getMessage());
   	        e.printStackTrace();
   	    }
   	    // Parse failure returns 0 rather than throwing, so callers always get a number.
   	    return 0;
   }
	   
   public void goBack(View view) {

		Intent resultIntent = new Intent();		
		try {
			// Hands the total games back to the caller; if no stats have arrived yet, the null
			// array is caught and the result carries no NrGames extra.
			resultIntent.putExtra("NrGames", dateWinsLossesDraws.getJSONObject(0).getString("total"));
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
		setResult(Activity.RESULT_OK, resultIntent);		
		finish();
   }  
   
   /**
    * Does the same as goBack so both ways out return RESULT_OK with the same data.
    */
   @Override
	public void onBackPressed() {	
	   Intent resultIntent = new Intent();
		
		try {
			resultIntent.putExtra("NrGames", dateWinsLossesDraws.getJSONObject(0).getString("total"));
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
		setResult(Activity.RESULT_OK, resultIntent);		
		finish();
			
	} 	
   @Override
	protected void onDestroy() {
		super.onDestroy();	
		// Closes the socket opened in onCreate so that no listener posts to a destroyed screen.
		socket.disconnect();
	
	}   
	   
}
