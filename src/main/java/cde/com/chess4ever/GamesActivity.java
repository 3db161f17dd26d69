/*
 * Shows the logged-in user's finished games as a paged list of board thumbnails, with the list
 * fetched over a Socket.IO connection. onCreate reads saved preferences and opens the socket. The
 * game list and the win/loss totals arrive in socket listeners, which store them in fields and
 * post a tagged message to hmain, so that all views are built on the main thread. The handler
 * makes one page button per ten games (Btnfooter), fills the chosen page (loadList) and highlights
 * that page's button (CheckBtnBackGroud). Deleting a game sends its id and the current page to the
 * server, whose reply reloads that page; leaving the screen returns the games total to the caller.
 */
package cde.com.chess4ever;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class GamesActivity extends Activity {

    /**
     * Connection opened in ConnectToNodeJS, used again by the delete dialog and closed in
     * onDestroy.
     */
    Socket socket = null;
    String userLogat = "", trecereLogat = "", iduser = "", pozaProfil = "";
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    TextView textRatingBullet;
    ProgressBar progressBar1;
    /**
     * date holds one JSON object per game, each with fen, pgn, players, ratings, points and
     * result; dateWinsLossesDraws keeps its totals (wins, losses, draws, total) in element 0. Both
     * stay null until the server first answers.
     */
    JSONArray date, pgnX, dateWinsLossesDraws;
    ListView listViewGames;
    TextView textTitluGames, textTitluMyGames;
    ArrayAdapter<String> sd;
    private ListView listview;
    private Button[] btns;
    private int noOfBtns;
    private LinearLayout lista;
    private ArrayList<String> data;
    ArrayList<String> sort;
    private TextView title;
    String[] GamesItems = {};
    public int total_list_items = 0;
    /**
     * Page size used both to count page buttons and to pick the slice of games that loadList
     * shows.
     */
    public int NUM_ITEMS_PAGE = 10;
    /**
     * lungimeMeniu sets the page-button size; pagina is the zero-based page on screen, which is
     * sent with a delete request and set again from the server's reply.
     */
    int lungimeMeniu = 120, pagina = 0;
    String BoardFlipped = "NU", PrimaConectare = "DA", DarkTheme = "", TemaPiese = "";
    public Handler hmain;

	
  	@SuppressWarnings("deprecation") @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        
	        super.onCreate(savedInstanceState);
	        // The window feature must be requested before setContentView; once content is set,
	        // requestFeature throws.
	        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
	        getActionBar().hide();

	        // Mode 0 is MODE_PRIVATE; the same preference file holds the login, theme and
	        // menu-size values read below.
	        pref = getApplicationContext().getSharedPreferences("Chess4everPref", 0);
			editor = pref.edit();
		    DarkTheme = pref.getString("DarkTheme", "");
		    // The value "DA" selects the dark variant of both this layout and each game row
		    // inflated in loadList.
		    if (DarkTheme.equals("DA")) {setContentView(R.layout.activity_games_dark);} else {setContentView(R.layout.activity_games);}
		    progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
            progressBar1.setVisibility(View.GONE);

			userLogat = pref.getString("userLogat", "");
			trecereLogat = pref.getString("trecereLogat", "");
			iduser = pref.getString("iduser", "");
			pozaProfil = pref.getString("pozaProfil", "");
			lungimeMeniu = pref.getInt("lungimeMeniu", 120);
		    TemaPiese = pref.getString("TemaPiese", "");
			
		    textRatingBullet = (TextView) findViewById(R.id.textRatingBullet);
		    textTitluGames = (TextView) findViewById(R.id.textTitluGames);
		    textTitluMyGames = (TextView) findViewById(R.id.textTitluMyGames);
            // Stays visible until the handler has built the first page of games.
            progressBar1.setVisibility(View.VISIBLE);
		    
		    // lista and title can be looked up after this call because the handler that uses them
		    // runs on the main looper only once onCreate has returned.
		    ConnectToNodeJS();
	
		    lista = (LinearLayout) findViewById(R.id.list);
			title = (TextView) findViewById(R.id.title);
			

	  	}
      
        public void ConnectToNodeJS() {
                
            // The server address comes from a string resource; if it cannot be parsed, the
            // exception is only printed.
            try { socket = IO.socket(getString(R.string.server_url)); } 
            catch (URISyntaxException e) { e.printStackTrace(); }
                
                // Listeners are attached before connect() so that the first connect event is not
                // missed.
                socket.on("connect", new Emitter.Listener() {
                    public void call(Object... args) {
                	    PrimaConectare = "NU";
                	    // Asks for the games on each (re)connect, so the list is sent again after
                	    // a dropped connection comes back.
                	    socket.emit("GetUserGamesMobile", userLogat, 1);
                    }
                }).on("DisplayUserGamesMobile", new Emitter.Listener() {
                    public void call(Object... args) {
                    	// Socket.IO callbacks run off the main thread, so this listener only
                    	// stores the arrays and leaves every view change to hmain.
                    	date = (JSONArray) args[0];
                    	dateWinsLossesDraws = (JSONArray) args[2];
            	        String caller = args[3].toString();
            	        String returnTab = args[4].toString();
                        Message msg = new Message();
                        msg.obj = "DisplayUserGamesMobile:";
                        hmain.sendMessage(msg);
                    }
                }).on("GameDeleted", new Emitter.Listener() {
                    public void call(Object... args) {
                    	date = (JSONArray) args[0];
                    	dateWinsLossesDraws = (JSONArray) args[2];
            	        String caller = args[3].toString();
            	        String pagT = args[4].toString();
                        // The server returns the page to reopen after a delete; it must be a
                        // decimal integer or parseInt throws here.
                        pagina = Integer.parseInt(pagT);
                        Message msg = new Message();
                        msg.obj = "GameDeleted:";
                        hmain.sendMessage(msg);
                    }
                }).on("disconnect", new Emitter.Listener() {				    	
                    public void call(Object... args) {
                        Log.e("disconnect", "disconnect");
                    }
            	});
                socket.connect();
                
  	    	// Created on the main thread, so it is bound to the main looper and its handleMessage
  	    	// may touch views. Messages are told apart by the string prefix in obj; a message
  	    	// built with new Message() has what 0, so it skips the first branch.
  	    	hmain = new Handler() {
	            @Override
                public void handleMessage(Message msg) {
	                if (msg.what == 1 || msg.what == 2) {
	                	
	                } else if (msg.obj.toString().startsWith("DisplayUserGamesMobile:")) {
	                        try {
	                        	// Only element 0 of the totals array is read; a missing key leaves
	                        	// the titles unchanged but still rebuilds the list.
	                        	textTitluGames.setText("(Wins: " + dateWinsLossesDraws.getJSONObject(0).getString("wins") + " / Losses: " + dateWinsLossesDraws.getJSONObject(0).getString("losses") + " / Draws: " + dateWinsLossesDraws.getJSONObject(0).getString("draws") + ")");
	                        	textTitluMyGames.setText("My games (" + dateWinsLossesDraws.getJSONObject(0).getString("total") + ")");           	
	                        } catch (JSONException e1) {e1.printStackTrace();}

                            // Every FEN string is copied into GamesItems so that loadList can size
                            // pages and draw boards without reading JSON again; an entry whose fen
                            // fails to parse stays null and is later drawn as the start position.
                            GamesItems = new String[date.length()];
                            total_list_items = date.length();

                            for(int i=0; i < GamesItems.length; i++)
                            {
                                try { GamesItems[i] = date.getJSONObject(i).getString("fen"); } 
                                catch (JSONException e) { e.printStackTrace(); }
                            }
                            // Order matters: buttons must exist before CheckBtnBackGroud indexes
                            // into btns, and a fresh list always opens on page 0.
                            Btnfooter();
                            loadList(0);
                            CheckBtnBackGroud(0);
            	            progressBar1.setVisibility(View.GONE);

	             	} else if (msg.obj.toString().startsWith("GameDeleted:")) {
                        try {
                            textTitluGames.setText("(Wins: " + dateWinsLossesDraws.getJSONObject(0).getString("wins") + " / Losses: " + dateWinsLossesDraws.getJSONObject(0).getString("losses") + " / Draws: " + dateWinsLossesDraws.getJSONObject(0).getString("draws") + ")");
                            textTitluMyGames.setText("My games (" + dateWinsLossesDraws.getJSONObject(0).getString("total") + ")");
                        } catch (JSONException e1) {e1.printStackTrace();}

                        // Same rebuild as for a fresh list, except that it reopens the page the
                        // server returned instead of page 0.
                        GamesItems = new String[date.length()];
                        total_list_items = date.length();

                        for(int i=0; i < GamesItems.length; i++)
                        {
                            try { GamesItems[i] = date.getJSONObject(i).getString("fen"); }
                            catch (JSONException e) { e.printStackTrace(); }
                        }
                        Btnfooter();
                        loadList(pagina);
                        CheckBtnBackGroud(pagina);
                        progressBar1.setVisibility(View.GONE);
                    } else {
                    	// Any other message is shown as a short toast of its text.
                    	String aResponse = (String) msg.obj;
	                    Toast.makeText(getBaseContext(), aResponse, Toast.LENGTH_SHORT).show();
	                }
		        }
		    };
            
        }

    /**
     * Makes one numbered button per page, rounding up: 23 games give 23 % 10 = 3, so val = 1 and 2
     * + 1 = 3 buttons; 20 games give exactly 2; no games give none.
     */
    private void Btnfooter()
    {       
        int val = total_list_items % NUM_ITEMS_PAGE;
        val = val==0?0:1;
        noOfBtns=total_list_items / NUM_ITEMS_PAGE + val;

        LinearLayout ll = (LinearLayout)findViewById(R.id.btnLay);
        // Old buttons are removed first so that a reload after a delete does not add a second row
        // of them.
        ll.removeAllViews();
                                
        btns  = new Button[noOfBtns];            
        
        for(int i=0;i<noOfBtns;i++)
        {
                btns[i] = new Button(this);
                btns[i].setBackgroundColor(getResources().getColor(android.R.color.transparent));
                btns[i].setText(""+(i+1));

        	    // Square buttons at 80% of lungimeMeniu, rounded up: the default 120 gives 96 px.
        	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) Math.ceil(lungimeMeniu*0.8),(int) Math.ceil(lungimeMeniu*0.8));
        	    params.setMargins(2, 2, 2, 2);
        	    ll.addView(btns[i], params);
                
                // The loop index is copied into a final local so that each click listener captures
                // its own page number.
                final int j = i;
                btns[j].setOnClickListener(new View.OnClickListener() 
                {@Override
                public void onClick(View v) {         
                        loadList(j);                    
                        CheckBtnBackGroud(j);
                        // Saving the page lets a later delete ask the server to return to the page
                        // the user is viewing.
                        pagina = j;
                 }
                });
        }

    }
    
    /**
     * Writes the "Page x of n" label and gives the button at index the selected background and
     * every other button the plain box. With no games the label reads "Page 1 of 0" and the loop
     * does nothing. Text colour depends only on the theme, not on selection.
     */
    private void CheckBtnBackGroud(int index){
    
        title.setText("Page "+(index+1)+" of "+noOfBtns);

        for(int i=0;i<noOfBtns;i++)
        {
                if(i==index)
                {
                    btns[index].setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_piece));
                        if(DarkTheme.equals("DA")) {btns[i].setTextColor(getResources().getColor(R.color.dark_theme_color_alb));}
                        else {btns[i].setTextColor(getResources().getColor(android.R.color.black));}
                }
                else
                { 
                        btns[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.box));
                    if(DarkTheme.equals("DA")) {btns[i].setTextColor(getResources().getColor(R.color.dark_theme_color_alb));}
                    else {btns[i].setTextColor(getResources().getColor(android.R.color.black));}
                }
        }
    }
    
    /**
     * Rebuilds the visible rows for zero-based page number: it shows items number*10 up to
     * number*10+9 and stops at the end of GamesItems, so page 2 of 23 games shows items 20, 21 and
     * 22. Each row gets a board drawn from its FEN, player and rating labels, a delete icon and a
     * tap target that opens the analysis screen.
     */
    private void loadList(int number){
        sort = new ArrayList<String>();
        
        // Rows from the previous page are cleared before the new ones are added.
        lista.removeAllViews();
        
        int start = number * NUM_ITEMS_PAGE;
        for(int i = start; i < (start + NUM_ITEMS_PAGE);i++)
        {	
            if (i < GamesItems.length)
            {											
            	View view=null;
                LayoutInflater inflater = LayoutInflater.from(this);
                if(DarkTheme.equals("DA")) {view = inflater.inflate(R.layout.games_profile_item_dark, lista, false);} else { view = inflater.inflate(R.layout.games_profile_item, lista, false);}
            	
            	float screenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
            	final ChessBoardView chessBoardView = (ChessBoardView)view.findViewById(R.id.chessBoard);
            	// 3D piece themes get a board one third of the screen wide and one eighth taller:
            	// 1080 px wide gives 360 by 360 + 45 = 405.
            	if(TemaPiese.contains(" 3D")) 
	            {  
					chessBoardView.setLayoutParams(new RelativeLayout.LayoutParams(Math.round(screenWidth/3),Math.round(screenWidth/3) + (int) Math.ceil(screenWidth/3/8)));	

					if(DarkTheme.equals("DA")) {chessBoardView.ConfirmChangeBackgroundVali("NEGRU");} else {chessBoardView.ConfirmChangeBackgroundVali("GRI");}
	            
	            } 
            	
                Board board = new Board();
                String defaultFEN = GamesItems[i];
                // A null or empty FEN falls back to the standard start position.
                if (null == defaultFEN || defaultFEN.equals("")) {defaultFEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";}
                // half-moves played, derived from the FEN full-move number and the side to move
                String NrMutari = defaultFEN.substring(defaultFEN.lastIndexOf(" "));
                // The side to move is the single character after the first space. Worked cases:
                // "... b KQkq - 0 5" gives 5*2-1 = 9, "... w ... 5" gives (5-1)*2 = 8, and the
                // start position (w, 1) gives 0. Any other character leaves the raw full-move
                // number.
                String CineMuta = defaultFEN.substring(defaultFEN.indexOf(" ") + 1, defaultFEN.indexOf(" ") + 2);
                NrMutari = NrMutari.trim();
                if(CineMuta.equals("w")) {NrMutari = String.valueOf((Integer.valueOf(NrMutari)-1)*2).trim();} 
                	else if(CineMuta.equals("b")) {NrMutari = String.valueOf(Integer.valueOf(NrMutari)*2-1).trim();}
                final String NumarMutari = NrMutari;
                
                // The FEN is parsed into a Board before it is handed to the view.
                board.fromFEN(defaultFEN);
                chessBoardView.setBoard(board);

                final TextView textAutor = (TextView)view.findViewById(R.id.textAutor);
                final TextView textOponent  = (TextView)view.findViewById(R.id.textOponent);
                final TextView textRatingAutor  = (TextView)view.findViewById(R.id.textRatingAutor);
                final TextView textRatingOponent  = (TextView)view.findViewById(R.id.textRatingOponent);
                final TextView textAutorGain  = (TextView)view.findViewById(R.id.textAutorGain);
                final TextView textOponentGain  = (TextView)view.findViewById(R.id.textOponentGain);
                final TextView textRezultat  = (TextView)view.findViewById(R.id.textRezultat);
                final TextView textMotiv  = (TextView)view.findViewById(R.id.textMotiv);
                final TextView textTimp  = (TextView)view.findViewById(R.id.textTimp);
                final TextView textData  = (TextView)view.findViewById(R.id.textData);
                ImageView imgTipJoc = (ImageView)view.findViewById(R.id.imgTipJoc);
            	ImageView imgMasca = (ImageView)view.findViewById(R.id.imgMasca);
            	final ImageView imgDelete = (ImageView)view.findViewById(R.id.imgDelete);

            	// Any missing key in this game's object ends the row setup early, but the partly
            	// filled row is still added below.
            	try {
					final String pgn = date.getJSONObject(i).getString("pgn");
					final String autor = date.getJSONObject(i).getString("autor");
					final String ratingAutor = date.getJSONObject(i).getString("ratingAutor");
					final String adversar = date.getJSONObject(i).getString("adversar");
					final String ratingAdversar = date.getJSONObject(i).getString("ratingAdversar");
					String rezultat = date.getJSONObject(i).getString("rezultat");
					final String culoare = date.getJSONObject(i).getString("culoare");
					String data = date.getJSONObject(i).getString("data");
					final String playEngine = date.getJSONObject(i).getString("playEngine");
					final String id = date.getJSONObject(i).getString("id");

                    String flipped = "NU";
                    // culoare is the author's colour: the board is turned when the logged-in user
                    // is black, whether as author with black or as opponent of an author with
                    // white. setBoard is called again so that the view draws the flipped position.
                    if(culoare.equals("black") && userLogat.equals(autor)) {chessBoardView.setFlipped(true); chessBoardView.setBoard(chessBoardView.board); BoardFlipped = "DA"; flipped = "DA";}
                    else if(culoare.equals("white") && !userLogat.equals(autor)) {chessBoardView.setFlipped(true); chessBoardView.setBoard(chessBoardView.board); BoardFlipped = "DA"; flipped = "DA";}
                    // A per-row copy is needed because the BoardFlipped field is shared by all
                    // rows and is never set back to "NU".
                    final String boardFlipped = flipped;
                    
                	// Only games whose playEngine value is "DA" show the delete icon.
                	if(playEngine.equals("DA")) { imgDelete.setVisibility(View.VISIBLE); } else {imgDelete.setVisibility(View.GONE);}
                	
                	imgDelete.setOnClickListener(new View.OnClickListener()
            	    {public void onClick(View v) {
	              		 AlertDialog.Builder builder = new AlertDialog.Builder(GamesActivity.this);
						 builder.setMessage("Are you sure you want to delete this game?")
								 .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
									 public void onClick(DialogInterface dialog, int which) {
										 progressBar1.setVisibility(View.VISIBLE);
										 // Sends the current page with the request; the server's
										 // GameDeleted reply brings back the new list and the page
										 // to show, and the handler then hides the progress bar
										 // again.
										 socket.emit("DeleteGameMobile", userLogat, id, pagina);
									 }
								 })
								 .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									 public void onClick(DialogInterface dialog, int which) {

									 }
								 }).show();
	                 }
            	   });

            	   if(TemaPiese.contains(" 3D")) 
            	   {		    
						// The tap overlay is given the same size as a 3D board so that it covers
						// the whole board.
						imgMasca.setLayoutParams(new RelativeLayout.LayoutParams(Math.round(screenWidth/3),Math.round(screenWidth/3) + (int) Math.ceil(screenWidth/3/8)));
            	   } 
            	
            	   imgMasca.setOnClickListener(new View.OnClickListener()
            	        {public void onClick(View v) {
            	    	   // Passes every field the analysis screen needs, plus the derived move
            	    	   // count and this row's own flip state, not the shared field.
            	    	   Intent intent = new Intent(GamesActivity.this, AnalyseGameActivity.class);
                    	   intent.putExtra("pgn", pgn);
      				       intent.putExtra("autor", autor);
      				       intent.putExtra("ratingAutor", ratingAutor);
      				       intent.putExtra("adversar", adversar);
      				       intent.putExtra("ratingAdversar", ratingAdversar);
      				       intent.putExtra("rezultat", rezultat);
      				       intent.putExtra("culoare", culoare);
      				       intent.putExtra("data", data);
                    	   intent.putExtra("NumarMutari", NumarMutari);
                    	   intent.putExtra("caller", "GamesActivity");
                    	   intent.putExtra("BoardFlipped", boardFlipped);
                       	   startActivity(intent);
                 	}
	            });	
						
					// Shows the age of the game rounded to minutes; a date that cannot be parsed
					// becomes 0 and is shown relative to that moment.
					textData.setText(DateUtils.getRelativeTimeSpanString(getDateInMillis(data), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
												
				    // The labels put the white player on the left: if the author played white,
				    // author data goes left; otherwise author and opponent data swap sides.
				    if (culoare.equals("white"))
				    {
						textAutor.setText(date.getJSONObject(i).getString("autor"));
						textOponent.setText(date.getJSONObject(i).getString("adversar"));
						textRatingAutor.setText("(" + date.getJSONObject(i).getString("ratingAutor") + ")");
						textRatingOponent.setText("(" + date.getJSONObject(i).getString("ratingAdversar") + ")");
					    int puncteAutor = date.getJSONObject(i).getInt("puncteAutor");
					    int puncteAdversar = date.getJSONObject(i).getInt("puncteAdversar");
					    // A "+" is added only for positive points; zero and gains are green,
					    // losses red.
					    textAutorGain.setText((puncteAutor>0?"+":"") + date.getJSONObject(i).getString("puncteAutor"));
					    textOponentGain.setText((puncteAdversar>0?"+":"") + date.getJSONObject(i).getString("puncteAdversar"));
					    if (puncteAutor >= 0) {textAutorGain.setTextColor(getResources().getColor(R.color.verde));}
					    if (puncteAutor < 0) {textAutorGain.setTextColor(getResources().getColor(R.color.rosu));}
					    if (puncteAdversar >= 0) {textOponentGain.setTextColor(getResources().getColor(R.color.verde));}
					    if (puncteAdversar < 0) {textOponentGain.setTextColor(getResources().getColor(R.color.rosu));}
				    } else {
						textAutor.setText(date.getJSONObject(i).getString("adversar"));
						textOponent.setText(date.getJSONObject(i).getString("autor"));
						textRatingAutor.setText("(" + date.getJSONObject(i).getString("ratingAdversar") + ")");
						textRatingOponent.setText("(" + date.getJSONObject(i).getString("ratingAutor") + ")");
					    int puncteAutor = date.getJSONObject(i).getInt("puncteAdversar");
					    int puncteAdversar = date.getJSONObject(i).getInt("puncteAutor");
					    textAutorGain.setText((puncteAutor>0?"+":"") + date.getJSONObject(i).getString("puncteAdversar"));
					    textOponentGain.setText((puncteAdversar>0?"+":"") + date.getJSONObject(i).getString("puncteAutor"));
					    if (puncteAutor >= 0) {textAutorGain.setTextColor(getResources().getColor(R.color.verde));}
					    if (puncteAutor < 0) {textAutorGain.setTextColor(getResources().getColor(R.color.rosu));}
					    if (puncteAdversar >= 0) {textOponentGain.setTextColor(getResources().getColor(R.color.verde));}
					    if (puncteAdversar < 0) {textOponentGain.setTextColor(getResources().getColor(R.color.rosu));}
				    }
					    
					textRezultat.setText(date.getJSONObject(i).getString("rezultat"));
					// Any result text containing "frac" is shown as ½-½ in place of the raw text.
					if (date.getJSONObject(i).getString("rezultat").indexOf("frac") >= 0) {textRezultat.setText("\u00bd-\u00bd");}
					textMotiv.setText(date.getJSONObject(i).getString("motiv"));
					textTimp.setText(date.getJSONObject(i).getString("timp") + " + " + date.getJSONObject(i).getString("increment"));
					// Only the four known game types set an icon; any other type keeps the
					// layout's default image.
					if(date.getJSONObject(i).getString("tip").equals("bullet")) {imgTipJoc.setImageResource(R.drawable.wbullet);}
					if(date.getJSONObject(i).getString("tip").equals("blitz")) {imgTipJoc.setImageResource(R.drawable.wblitz);}
					if(date.getJSONObject(i).getString("tip").equals("rapid")) {imgTipJoc.setImageResource(R.drawable.wrapid);}
					if(date.getJSONObject(i).getString("tip").equals("classic")) {imgTipJoc.setImageResource(R.drawable.wclassic);}
					
				} catch (JSONException e)  {e.printStackTrace();}
                           
                lista.addView(view);
        				// A full-width divider follows every row, including the last one on the
        				// page.
        				ImageView divider = new ImageView(getApplicationContext());
        				divider.setImageResource(R.drawable.despartitor_full);
        				divider.setScaleType(ImageView.ScaleType.FIT_XY);
        				divider.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.WRAP_CONTENT));
        				divider.setPadding(0,10,0,10);
        				lista.addView(divider);
            }
        }
    }
    
    /**
     * Parses a UTC timestamp of the form yyyy-MM-ddTHH:mm:ss.SSSZ with a literal Z, in GMT. On a
     * parse failure it logs and returns 0, the epoch.
     */
    public static long getDateInMillis(String srcDate) {
        SimpleDateFormat desiredFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
     
        long dateInMillis = 0;
        try {
        	desiredFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = desiredFormat.parse(srcDate);
            dateInMillis = date.getTime();
        } catch (ParseException e) {
        	Log.d("Exception while parsing date. ", ": " + e.getMessage());
            e.printStackTrace();
        }
     
        return dateInMillis;
    }
	
	/**
	 * Returns the user's games total to the calling activity, then closes. Before the totals
	 * arrive dateWinsLossesDraws is null, so the outer catch logs the NullPointerException and the
	 * result is sent without the NrGames extra.
	 */
	public void goBack(View view) {
		Intent resultIntent = new Intent();
		try {
	        try {
	        	resultIntent.putExtra("NrGames", dateWinsLossesDraws.getJSONObject(0).getString("total"));
	        } catch (JSONException e1) {e1.printStackTrace();}
		} catch(Exception e) {
			Log.e("ERR goBack: ", e.toString());
			}
		setResult(Activity.RESULT_OK, resultIntent);
	    finish();

	 }
	
	/**
	 * Same result as goBack, so the system back key and the on-screen back button report the games
	 * total alike.
	 */
	@Override
    public void onBackPressed() {
		Intent resultIntent = new Intent();
		try {
	        try {
	        	resultIntent.putExtra("NrGames", dateWinsLossesDraws.getJSONObject(0).getString("total"));
	        } catch (JSONException e1) {e1.printStackTrace();}
		} catch(Exception e) {
			Log.e("ERR onBackPressed: ", e.toString());
			}
		setResult(Activity.RESULT_OK, resultIntent);
	    finish();

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Closes the connection opened in onCreate so that no listener fires for a finished
        // activity.
        socket.disconnect();
    }
	
}
