/*
 * Shows forum search results for an expression passed in the starting Intent, with the "unde"
 * extra choosing the mode: "topics" lists matching threads in a ListView, "posts" builds matching
 * comments as rows inside a LinearLayout, and any other value shows a plain search layout.
 * onCreate picks a light or dark layout from the "DarkTheme" preference and starts
 * SearchTopicsPosts. That task POSTs the expression, iduser and mode to the server off the UI
 * thread and leaves the reply in the shared json field. Its onPostExecute then fills the parallel
 * lists and the icons array, which CustomArrayAdapter or PopuleazaComentarii read by position.
 * Comment bodies are turned from bracket markup into HTML text, chess boards, spoilers, images and
 * PGN viewers, and the nested helper classes download and cache pictures.
 */
package cde.com.chess4ever;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State below is shared by onCreate, the background task, the comment builder and the adapters, so
 * a field written in one step is read by position in the next.
 */
public class ForumSearchActivity extends Activity {
	/**
	 * The three login values are read from preferences only in the "topics" and "posts" branches;
	 * of them only iduser is sent with the search request.
	 */
	String userLogat = "";
	String trecereLogat = "";
	String iduser = "";
	
	ProgressBar progress1;
    ListView listView1;
    CustomArrayAdapter adapter;
    
    /**
     * Filled row by row from the JSON reply, so index i of each list belongs to the same result;
     * adapters and click handlers look rows up by that shared position.
     */
    ArrayList<String> IdThreaduri, Threaduri, Autori, Date, Posturi, Vazute;
    ArrayList<String> IdComments, Comments, Useri;
    /**
     * Sized to json.length(); in topics mode each slot holds an icon URL chosen by the row's
     * "vazut" value, in posts mode it holds the row's "poza" value.
     */
    String[] icons = null;
    
    /**
     * Written by SearchTopicsPosts.doInBackground and read afterwards on the UI thread by
     * onPostExecute and PopuleazaComentarii; AsyncTask runs onPostExecute only after
     * doInBackground returns, which orders that hand-off.
     */
    JSONArray json;
    /**
     * Kept so onDestroy can cancel whichever search is still running.
     */
    AsyncTask mTask1;
    AsyncTask mTask2;
    /**
     * The "" defaults stay only when the Intent carries no extras bundle; otherwise both come from
     * the "unde" and "search" extras.
     */
    String unde = "";
    String search = "";
    TextView textVerif;
    /**
     * Screen width in pixels; board sizes are taken as fractions of it.
     */
    float LungimeTabla;
    /**
     * The value "DA" selects the dark layouts, row layouts and text colours everywhere below.
     */
    String DarkTheme = "";
    ScrollView sv;
    
    /**
     * Read from the R.bool.isTablet resource; when true, boards use 40% of the width instead of
     * 70%.
     */
    boolean tabletSize = false;
    
    SharedPreferences pref;
	SharedPreferences.Editor editor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android requires requestFeature before any content is set, so this must come ahead of
		// every setContentView below.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();
				
		Context ctx = getApplicationContext();
   		// Mode 0 is Context.MODE_PRIVATE.
   		pref = ctx.getSharedPreferences("Chess4everPref", 0); // 0 - for private mode
   		editor = pref.edit();
   		
   		DarkTheme = pref.getString("DarkTheme", "");
       	
		// Without extras the mode stays "" and onCreate falls through to the plain search layout
		// with no request.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			unde = extras.getString("unde");
			search = extras.getString("search");
		}
		
		// Read early because PopuleazaComentarii sizes boards from it.
		tabletSize = getResources().getBoolean(R.bool.isTablet);
		
		// Topics mode: threads go into listView1 through CustomArrayAdapter once the search
		// returns.
		if(unde.equals("topics")){
			if(DarkTheme.equals("DA")){
				setContentView(R.layout.activity_forum_threads_dark);	
			} else {
				setContentView(R.layout.activity_forum_threads);	
			}
		
	        // Example: on a 1080 px wide phone a board gets 1080*0.7 = 756 px and its frame
	        // 1080*0.74 = 799 px.
	        LungimeTabla = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
	
			userLogat = pref.getString("userLogat", "");
			trecereLogat = pref.getString("trecereLogat", "");
			iduser = pref.getString("iduser", "");
			
			progress1 = (ProgressBar) findViewById(R.id.progressBar1);
			progress1.setVisibility(View.GONE);
			
			TextView textForum = (TextView) findViewById(R.id.textTopic);
			textForum.setText("Expression: "+search);
			
			textVerif = (TextView) findViewById(R.id.textVerif);
			
			ImageView imgAdded = (ImageView) findViewById(R.id.imgAdd);
			imgAdded.setVisibility(View.INVISIBLE);
			
			listView1 = (ListView) findViewById(R.id.listView1);
					
	        // The layout animation plays when the adapter is later set in onPostExecute.
	        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(ForumSearchActivity.this, R.anim.list_layout_controller);
	        listView1.setLayoutAnimation(animation);
	        
	        progress1.setVisibility(View.VISIBLE);
			// The task receives the expression and the mode as vars[0] and vars[1]; the progress
			// bar made visible just above is hidden again in onPostExecute.
			mTask1 = new SearchTopicsPosts().execute(new String[]{search,unde});
		} else if(unde.equals("posts")){
			if(DarkTheme.equals("DA")){
				setContentView(R.layout.activity_forum_comments_dark);	
			} else {
				setContentView(R.layout.activity_forum_comments);	
			}
			
	        LungimeTabla = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
	
			userLogat = pref.getString("userLogat", "");
			trecereLogat = pref.getString("trecereLogat", "");
			iduser = pref.getString("iduser", "");
			
			progress1 = (ProgressBar) findViewById(R.id.progressBar1);
			progress1.setVisibility(View.GONE);
			
			TextView textThread = (TextView) findViewById(R.id.textThread);
			textThread.setText("Expression: "+search);
			
			textVerif = (TextView) findViewById(R.id.textVerif);
			// Posts mode: comment rows are added to the llComments LinearLayout by
			// PopuleazaComentarii rather than through an adapter.
			sv = (ScrollView) findViewById(R.id.scrollView1);
			ImageView imgAdded = (ImageView) findViewById(R.id.imgAdd);
			imgAdded.setVisibility(View.INVISIBLE);
			
	        progress1.setVisibility(View.VISIBLE);
			// Same request as the topics branch; only the mode string differs, and it decides
			// which server results and which UI builder are used.
			mTask2 = new SearchTopicsPosts().execute(new String[]{search,unde});
		} else {
			// Any other mode only shows this layout; no request is made and no task field is set.
			setContentView(R.layout.activity_forum_search);	
		}
	}
	
	/**
	 * Runs the search request; doInBackground always returns null, so the outcome travels through
	 * the activity's json field and this task's err flag instead of the result parameter.
	 */
	public class SearchTopicsPosts extends AsyncTask<String, Void, String> {
		String searchParam = "";
		String undeParam = "";
		/**
		 * Set when the request or its logging throws; onPostExecute then shows a retry message
		 * instead of touching json.
		 */
		boolean err = false;
		@Override
		protected String doInBackground(String... vars) {
			// getting JSON string from URL
			searchParam = vars[0];
			// The mode is forwarded to the server as the "unde" form field.
			undeParam = vars[1];
			JSONParser jParser = new JSONParser();

			// Sent as form fields; iduser is the value read from preferences in onCreate.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("search", searchParam)); 
			params.add(new BasicNameValuePair("iduser", iduser)); 
			params.add(new BasicNameValuePair("unde", undeParam)); 
			
			try {
				// json is reset to an empty array before the call; if makeHttpRequest returns
				// null, json.toString() below throws and the catch sets err, so a null reply is
				// treated as a failure.
				json = new JSONArray(new ArrayList());
				// Math.random() gives each request a different URL, so a cached reply for an
				// earlier URL cannot be returned.
				json = jParser.makeHttpRequest(getString(R.string.server_url) + "app/java_search_forum.php?t="+Math.random(), "POST", params);
				
				// Check your log cat for JSON reponse
				Log.e("Details json", json.toString());
			} catch (Exception e) {
				err = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if(!err){
				// An empty reply shows "No results." but still runs the branch below, which builds
				// empty lists and an empty adapter or clears the comment container.
				if(json.length()<1){
					textVerif.setText("No results.");
				}
			
				// Branches on the activity's unde, which is the same value passed to the task as
				// undeParam.
				if(unde.equals("topics")){
					IdThreaduri = new ArrayList<String>();
					Threaduri = new ArrayList<String>();
					Autori = new ArrayList<String>();
					Date = new ArrayList<String>();
					Posturi = new ArrayList<String>();
					Vazute = new ArrayList<String>();
					// icons keeps one slot per JSON row.
					icons = new String[json.length()];

					try {
						// A row missing any key throws JSONException inside the inner try; it is
						// logged and the loop goes on with the next row.
						for (int i = 0; i < json.length(); i++) {
							try {
								JSONObject c = json.getJSONObject(i);
			
								String thread = c.get("thread").toString();		
								String idthread = c.get("idthread").toString();		
								String data_ultima_postare = c.get("data_ultima_postare").toString();		
								String nr_posturi = c.get("posturi").toString();		
								String vazut = c.get("vazut").toString();		
								
								// The current time is formatted in the same pattern and parsed
								// back through getDateInMillis, so both instants share one parse
								// path; MINUTE_IN_MILLIS makes minutes the smallest unit shown,
								// e.g. a post three hours old yields "3 hours ago".
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								
								CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(getDateInMillis(data_ultima_postare), 
																			getDateInMillis(sdf.format(Calendar.getInstance().getTime())), 
																			DateUtils.MINUTE_IN_MILLIS);
								IdThreaduri.add(idthread);
								Threaduri.add(thread);
								Posturi.add(nr_posturi);
								Vazute.add(vazut);
								Date.add(relativeDate.toString());
								
								// "0" picks forum_icon.png and "1" picks forum_icon_off.png; any
								// other value leaves the slot null.
								if(vazut.equals("0")){
									icons[i] = getString(R.string.server_url) + "forum/images/forum_icon.png";
								} else if(vazut.equals("1")){
									icons[i] = getString(R.string.server_url) + "forum/images/forum_icon_off.png";
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
		
						// The adapter's item count comes from Threaduri, and its getView reads
						// Posturi, Date and icons at the same position.
						adapter = new CustomArrayAdapter(getApplicationContext(),Threaduri);		 
				        listView1.setAdapter(adapter);
				        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				            @Override
				            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				            	// Marks the thread as seen locally by switching its icon to the
				            	// off image; notifyDataSetChanged redraws the row, and the check
				            	// skips the redraw when it already shows that icon.
				            	if(!icons[position].equals(getString(R.string.server_url) + "forum/images/forum_icon_off.png")){
									icons[position] = getString(R.string.server_url) + "forum/images/forum_icon_off.png";
					            	adapter.notifyDataSetChanged();
				            	}
				            	// ForumCommentsActivity receives the thread id and title from the
				            	// lists at the clicked position.
				            	Intent intent = new Intent(ForumSearchActivity.this, ForumCommentsActivity.class);
								intent.putExtra("IdThread", IdThreaduri.get(position));
			            		intent.putExtra("Thread", Threaduri.get(position));
								startActivity(intent);
				            }   
				        });   
					} catch (Exception e) {
						Log.e("ERR PopuleazaTurnee", ": "+e.toString());
					}
				} else if(unde.equals("posts")){
					try {
						// Any exception while building the comments is logged and the progress bar
						// is still hidden below.
						PopuleazaComentarii();
					} catch (Exception e) {
						Log.e("ERR PopuleazaComentarii", ": "+e.toString());
					}
				}

				// Runs for both modes once the result has been applied.
				progress1.setVisibility(View.GONE);
			} else {
				// Shown when doInBackground set err.
				textVerif.setText("Error loading results. Please retry!");
				progress1.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Rebuilds the comment list from json: for each row it converts the bracket markup to HTML,
	 * inflates a themed row, fills user, date, post count, avatar and thread title, then splits
	 * the body into text and embedded widgets inside that row's llComment container.
	 */
	public void PopuleazaComentarii(){
		IdComments = new ArrayList<String>();
        Comments = new ArrayList<String>();
        Useri = new ArrayList<String>();
        Date = new ArrayList<String>();
        Posturi = new ArrayList<String>();
        IdThreaduri = new ArrayList<String>();
        Threaduri = new ArrayList<String>();
        // One avatar value per JSON row, read back by index when choosing the avatar image.
        icons = new String[json.length()];
        
        LinearLayout ll = (LinearLayout) findViewById(R.id.llComments);
		// Clearing first keeps a second call from stacking rows on top of the old ones.
		ll.removeAllViews();
		
		for (int i = 0; i < json.length(); i++) {
			try {
				JSONObject c = json.getJSONObject(i);
	
				String comentariu = c.get("comentariu").toString();		
				String idcomentariu = c.get("idcomentariu").toString();		
				String data_postare = c.get("data_postare").toString();		
				// user and poza are final so the avatar click listener can capture them.
				final String user = c.get("user").toString();		
				final String poza = c.get("poza").toString();	
				String posturi = c.get("posturi").toString();	
				String thread = c.get("thread").toString();			
				String idthread = c.get("idthread").toString();		
				
				// Used only to format the current time for getDateInMillis.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				
				CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(getDateInMillis(data_postare), 
															getDateInMillis(sdf.format(Calendar.getInstance().getTime())), 
															DateUtils.MINUTE_IN_MILLIS);
				String commentariu = "";
				
				// Quotes are converted first: "[quote]hi[/quote]" becomes "Quote: hi<br>", and
				// "[quote=name]text[/quote]" becomes a grey italic block with an image named quote
				// and "name wrote:"; the pair of replacements runs twice, and the only difference
				// between themes is the grey used.
				if(DarkTheme.equals("DA")){
					commentariu = comentariu.replaceAll("\\[quote\\]([^<]*?)\\[\\/quote\\]", "Quote: $1<br>").replaceAll("\\[quote=(.+?)\\]([^<](?s).*)\\[\\/quote\\]", "<font color=#656565><i><b><img src='quote'>&nbsp;&nbsp;$1 wrote</b>:<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;$2</i></font>").replaceAll("\\[quote\\]([^<]*?)\\[\\/quote\\]", "Quote: $1<br>").replaceAll("\\[quote=(.+?)\\]([^<](?s).*)\\[\\/quote\\]", "<font color=#656565><i><b><img src='quote'>&nbsp;&nbsp;$1 wrote</b>:<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;$2</i></font>");
				} else {
			    	commentariu = comentariu.replaceAll("\\[quote\\]([^<]*?)\\[\\/quote\\]", "Quote: $1<br>").replaceAll("\\[quote=(.+?)\\]([^<](?s).*)\\[\\/quote\\]", "<font color=#AAAAAA><i><b><img src='quote'>&nbsp;&nbsp;$1 wrote</b>:<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;$2</i></font>").replaceAll("\\[quote\\]([^<]*?)\\[\\/quote\\]", "Quote: $1<br>").replaceAll("\\[quote=(.+?)\\]([^<](?s).*)\\[\\/quote\\]", "<font color=#AAAAAA><i><b><img src='quote'>&nbsp;&nbsp;$1 wrote</b>:<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;$2</i></font>"); 
				}
			    
			    // Bold, italic and underline become HTML tags, e.g. "[b]e4[/b]" becomes
			    // "<b>e4</b>"; because the content pattern excludes '<', a tag whose content
			    // already holds HTML is left unconverted.
			    commentariu = commentariu.replaceAll("\\[u\\]([^<]*?)\\[/u\\]", "<u>$1</u>").replaceAll("\\[i\\]([^<]*?)\\[/i\\]", "<i>$1</i>").replaceAll("\\[b\\]([^<]*?)\\[/b\\]", "<b>$1</b>");
			    // Size and colour tags become font tags, e.g. "[color=red]x[/color]" becomes
			    // "<font color=red>x</font>"; the next line applies the same pair again.
			    commentariu = commentariu.replaceAll("\\[size=([^<]*?)\\]([^<]*?)\\[/size\\]", "<font size=$1>$2</font>").replaceAll("\\[color=([^<]*?)\\]([^<]*?)\\[/color\\]", "<font color=$1>$2</font>");
				commentariu = commentariu.replaceAll("\\[size=([^<]*?)\\]([^<]*?)\\[/size\\]", "<font size=$1>$2</font>").replaceAll("\\[color=([^<]*?)\\]([^<]*?)\\[/color\\]", "<font color=$1>$2</font>");
			    // "[url]X[/url]" becomes "<a href=X>X</a>" and "[url=X]label[/url]" becomes "<a
			    // href=X>label</a>"; the links become tappable through LinkMovementMethod below.
			    commentariu = commentariu.replaceAll("\\[url\\]([^<]*?)\\[/url\\]", "<a href=$1>$1</a>").replaceAll("\\[url=([^<]*?)\\]([^<]*?)\\[/url\\]", "<a href=$1>$2</a>");
				
				Log.e("Comment",": "+commentariu);
				
				// Rows are appended in JSON order, so the get(i) calls below read back this row's
				// values.
				IdComments.add(idcomentariu);
				Comments.add(commentariu);
				Useri.add(user);
				Date.add(relativeDate.toString());
				icons[i] = poza;
				Posturi.add(posturi);
				Threaduri.add(thread);
				IdThreaduri.add(idthread);	
				
				// Inflated with attachToRoot false so the row gets the container's layout params,
				// then added explicitly on the next lines.
				LayoutInflater inflater = LayoutInflater.from(this);
				View parent = null;
				
				if(DarkTheme.equals("DA")){
					parent = inflater.inflate(R.layout.item_comment_search_dark,ll,false); 	
				} else {
					parent = inflater.inflate(R.layout.item_comment_search,ll,false); 	
				}
				
				// Views are looked up on the copy after the row is attached to the container.
				final View parentCopy = parent;
				ll.addView(parent);
				
				TextView titlu = (TextView) parentCopy.findViewById(R.id.textUser);
				titlu.setText(Useri.get(i));
				
				TextView data = (TextView) parentCopy.findViewById(R.id.textData);
		        data.setText(Date.get(i));
		        
		        TextView plays = (TextView) parentCopy.findViewById(R.id.textPosturi);
		        plays.setText("Posts: "+Posturi.get(i));  
		        
		        // Tapping the avatar opens PlayerProfileActivity with this row's user and poza.
		        ImageView imgIcon = (ImageView) parentCopy.findViewById(R.id.imgIcon);
		        imgIcon.setOnClickListener(new View.OnClickListener()
		   	    {
			   	    @Override
					public void onClick(View view) 
			   	    {
			   	    	Intent intent = new Intent(ForumSearchActivity.this, PlayerProfileActivity.class);
			   	    	intent.putExtra("user", user);
	             		intent.putExtra("poza", poza);
						startActivity(intent);
			   	    }
				});
		        
		        // An empty poza shows the themed default avatar; otherwise the picture is fetched
		        // from the server's images/profil/ folder by DownloadImageTask, which does no
		        // caching.
		        if(icons[i].equals("")){
		        	if(DarkTheme.equals("DA")){
		        		imgIcon.setImageResource(R.drawable.user_account_big_dark); 	
		        	} else {
		        		imgIcon.setImageResource(R.drawable.user_account_big);	
		        	}
		        } else {
		        	ImageView img = (ImageView) parentCopy.findViewById(R.id.imgIcon);
		        	new DownloadImageTask(img).execute(getString(R.string.server_url) + "images/profil/"+icons[i]);
		        }
		        
		        // The thread title opens ForumCommentsActivity for that thread; ifinal fixes the
		        // loop index for the listener.
		        TextView txtThread = (TextView) parentCopy.findViewById(R.id.titluThread);
		        txtThread.setText(Threaduri.get(i));
		        // Captured so each listener reads its own row's thread id and title.
		        final int ifinal = i;
		        txtThread.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(ForumSearchActivity.this, ForumCommentsActivity.class);
						intent.putExtra("IdThread", IdThreaduri.get(ifinal));
	            		intent.putExtra("Thread", Threaduri.get(ifinal));
						startActivity(intent);
					}
				});
				
				final LinearLayout llComment = (LinearLayout) parentCopy.findViewById(R.id.llComment);
				llComment.removeAllViews();
				
				String textComment = Comments.get(i);
				// Newlines become <br>, then each non-overlapping "<br><br>" pair collapses once,
				// e.g. "a\n\n\nb" gives "a<br><br><br>b" and then "a<br><br>b".
				String commentFinal = textComment.replace("\n","<br>").replace("<br><br>","<br>");
				Log.e("Comentariu",": "+commentFinal);
				try {
					// A closing "[/" marks embedded blocks; without one the whole comment goes
					// into a single TextView in the else branch.
					if(commentFinal.indexOf("[/")>=0){
						final Pattern pattern = Pattern.compile("\\[/");
						final Matcher matcher = pattern.matcher(commentFinal);

						// The count is only logged.
						int nrArtifacte = 0;
						while (matcher.find()) {
							nrArtifacte++;
						}
						
						Log.e("nrArtifacte",": "+nrArtifacte);
						
						// Splitting on "[/" leaves every piece but the last ending in an opening
						// tag and its content, e.g. "Look [fen]POS[/fen] nice" gives "Look
						// [fen]POS" and "fen] nice"; the closer's name left at the start of the
						// next piece is stripped by the replace chains.
						String[] colectieLinii = commentFinal.split("\\[/");
						Log.e("colectieLinii.length",": "+String.valueOf(colectieLinii.length)); 
						
						for(int j=0;j<colectieLinii.length;j++){
							// Equivalent to j == colectieLinii.length - 1: the last piece is only
							// trailing text and has no block of its own.
							if(String.valueOf(j).equals(String.valueOf(colectieLinii.length-1))){
								TextView textCommentOK = new TextView(this); 
								// Removes the leftover closer name from the previous block before
								// rendering the trailing text as HTML.
								textCommentOK.setText(Html.fromHtml(colectieLinii[j].replace("fen]","").replace("spoiler]","").replace("pgn]","").replace("fenb]","").replace("pgnb]","").replace("img]",""),new ImageGetter(),null));
								textCommentOK.setMovementMethod(LinkMovementMethod.getInstance());
								textCommentOK.setLinkTextColor(Color.RED);
								if(DarkTheme.equals("DA")){
									textCommentOK.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc)); 
								}
								
								llComment.addView(textCommentOK);
							} else {
								String Linie = "";
								String Tip = "";
								Linie = colectieLinii[j];
	
								// If a piece has no '[', pozicie is -1 and substring(0, -1)
								// throws; the outer catch logs it and the remaining pieces of this
								// comment are not added.
								int pozicie = 0;
								pozicie = Linie.indexOf("[");
								// tag name and its content, after the opening bracket
								Tip = Linie.substring(pozicie+1);
								// plain text before the tag
								Linie = Linie.substring(0, pozicie);
	
								// The text part may still start with the previous block's closer
								// name, which is removed here.
								Linie = Linie.replace("fen]","").replace("spoiler]","").replace("pgn]","").replace("fenb]","").replace("pgnb]","").replace("img]","");
								
								// "fenb" is tested before "fen", and "pgnb" before "pgn", because
								// each longer tag also starts with the shorter one.
								if(Tip.startsWith("fenb")){
									ChessBoardView view = new ChessBoardView(this, null);
									RelativeLayout.LayoutParams par = null;

									// The board takes 40% of the width on tablets and 70% on
									// phones; the frame added below is 4% of the width larger on
									// each side so it surrounds the board.
									if(tabletSize){
										par = new RelativeLayout.LayoutParams((int)(LungimeTabla*0.4), (int)(LungimeTabla*0.4));
									} else {
										par = new RelativeLayout.LayoutParams((int)(LungimeTabla*0.7), (int)(LungimeTabla*0.7));		
									}
								
									par.addRule(RelativeLayout.CENTER_HORIZONTAL);
									par.addRule(RelativeLayout.CENTER_VERTICAL);
									view.setLayoutParams(par);
									// The board's holder is given a transparent format and its
									// surface is placed on top, so the frame image behind it shows
									// around the board.
									view.setTimpTouch(0);
									view.setZOrderOnTop(true);
									view.getHolder().setFormat(PixelFormat.TRANSPARENT);
									Board b = new Board();
									// The position is whatever follows the first ']', e.g. Tip
									// "fenb=Title]POS" yields "POS".
									String FEN = Tip.substring(Tip.indexOf("]")+1);
									
									// A null or blank value, or one shorter than 10 characters, is
									// replaced by the standard starting position.
									if(FEN==null || FEN.trim().equals("") || FEN.length()<10){
										FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
									}
									
									// If the value has no side-to-move field, " b KQkq - 0 1" is
									// appended here, while the plain fen branch appends " w KQkq -
									// 0 1".
									if(FEN.indexOf(" w ")<0 && FEN.indexOf(" b ")<0){
										FEN = FEN+" b KQkq - 0 1";
									}
									
							    	b.fromFEN(FEN);
							    	view.setBoard(b);
							    	// fenb boards are shown flipped; both colours are enabled and
							    	// free moves are allowed.
							    	view.setFlipped(true);
							    	view.setWhiteEnabled(true);
									view.setBlackEnabled(true);
									view.setFreeMoves(true);
									
									// Frame image sized from the same width as the board but with
									// the larger factor.
									ImageView fundal = new ImageView(this);
									RelativeLayout.LayoutParams params = null;
									
									if(tabletSize){
										params = new RelativeLayout.LayoutParams((int)(LungimeTabla*0.44), (int)(LungimeTabla*0.44));
									} else {
										params = new RelativeLayout.LayoutParams((int)(LungimeTabla*0.74), (int)(LungimeTabla*0.74));		
									}
									
									params.addRule(RelativeLayout.CENTER_HORIZONTAL);
									params.addRule(RelativeLayout.CENTER_VERTICAL);
									fundal.setLayoutParams(params);
									fundal.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
									
									TextView textCommentOK = new TextView(this); 
									textCommentOK.setText(Html.fromHtml(Linie,new ImageGetter(),null));
									textCommentOK.setMovementMethod(LinkMovementMethod.getInstance());
									textCommentOK.setLinkTextColor(Color.RED);
									
									if(DarkTheme.equals("DA")){
										textCommentOK.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc)); 
									}
									
									// Order in the container: text before the block, then a
									// RelativeLayout holding frame and board, then an optional
									// caption.
									llComment.addView(textCommentOK);
									
									RelativeLayout lay = new RelativeLayout(this);
									llComment.addView(lay);	
									// The frame is added before the board, so the board is drawn
									// over it.
									lay.addView(fundal);
									lay.addView(view);
									
									// A caption is taken from between '=' and the first ']', e.g.
									// "fenb=Title]POS" gives "Title".
									if(Tip.contains("=")){
										TextView textViewOK = new TextView(this); 
										String strupt = "";
										strupt = Tip.substring(Tip.indexOf("=")+1, Tip.indexOf("]"));
										textViewOK.setText(strupt);
										RelativeLayout.LayoutParams parTextTitlePozitie = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
										parTextTitlePozitie.addRule(RelativeLayout.CENTER_HORIZONTAL);
										textViewOK.setLayoutParams(parTextTitlePozitie);
										textViewOK.setGravity(Gravity.CENTER_HORIZONTAL);
										
										if(DarkTheme.equals("DA")){
											textViewOK.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc)); 
										}
										
										llComment.addView(textViewOK);
									}
								} else if(Tip.startsWith("fen")){
									// Same as the fenb branch, except that the board is not
									// flipped and a missing side-to-move field defaults to white.
									ChessBoardView view = new ChessBoardView(this, null);
									RelativeLayout.LayoutParams par = null;
									
									if(tabletSize){
										par = new RelativeLayout.LayoutParams((int)(LungimeTabla*0.4), (int)(LungimeTabla*0.4));
									} else {
										par = new RelativeLayout.LayoutParams((int)(LungimeTabla*0.7), (int)(LungimeTabla*0.7));			
									}
									
									par.addRule(RelativeLayout.CENTER_HORIZONTAL);
									par.addRule(RelativeLayout.CENTER_VERTICAL);
									view.setLayoutParams(par);
									view.setTimpTouch(0);
									view.setZOrderOnTop(true);
							        view.getHolder().setFormat(PixelFormat.TRANSPARENT);
									Board b = new Board();
							    	String FEN = Tip.substring(Tip.indexOf("]")+1);
							    	if(FEN==null || FEN.trim().equals("") || FEN.length()<10){
							    		FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
									}
									
									// Example: Tip "fen]8/8/8/8/8/8/8/K6k" has no " w " or " b ",
									// so " w KQkq - 0 1" is appended before parsing.
									if(FEN.indexOf(" w ")<0 && FEN.indexOf(" b ")<0){
										FEN = FEN+" w KQkq - 0 1";
								    }
									
							    	b.fromFEN(FEN);
							    	view.setBoard(b);
							    	// Unlike fenb, setFlipped is never called here.
							    	view.setWhiteEnabled(true);
							    	view.setBlackEnabled(true);
							    	view.setFreeMoves(true);
							    	
							    	ImageView fundal = new ImageView(this);
									RelativeLayout.LayoutParams params = null;
									
									if(tabletSize){
										params = new RelativeLayout.LayoutParams((int)(LungimeTabla*0.44), (int)(LungimeTabla*0.44));
									} else {
										params = new RelativeLayout.LayoutParams((int)(LungimeTabla*0.74), (int)(LungimeTabla*0.74));		
									}
									
									params.addRule(RelativeLayout.CENTER_HORIZONTAL);
									params.addRule(RelativeLayout.CENTER_VERTICAL);
									fundal.setLayoutParams(params);
									fundal.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
									
									TextView textCommentOK = new TextView(this); 
									textCommentOK.setText(Html.fromHtml(Linie,new ImageGetter(),null));
									textCommentOK.setMovementMethod(LinkMovementMethod.getInstance());
									textCommentOK.setLinkTextColor(Color.RED);
									
									if(DarkTheme.equals("DA")){
										textCommentOK.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc)); 
									}
									
									llComment.addView(textCommentOK);
									
									RelativeLayout lay = new RelativeLayout(this);
									llComment.addView(lay);	
									lay.addView(fundal);
									lay.addView(view);
									
									if(Tip.contains("=")){
										TextView textViewOK = new TextView(this); 
										String strupt = "";
										strupt = Tip.substring(Tip.indexOf("=")+1, Tip.indexOf("]"));
										textViewOK.setText(strupt);
										RelativeLayout.LayoutParams parTextTitlePozitie = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
										parTextTitlePozitie.addRule(RelativeLayout.CENTER_HORIZONTAL);
										textViewOK.setLayoutParams(parTextTitlePozitie);
										textViewOK.setGravity(Gravity.CENTER_HORIZONTAL);
										
										if(DarkTheme.equals("DA")){
											textViewOK.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc)); 
										}
										
										llComment.addView(textViewOK);
									}
								} else if(Tip.startsWith("spoiler")){
									// The text after the first ']' is hidden until the Spoiler
									// button toggles it between GONE and VISIBLE.
									String TextSpoiler = "";
									TextSpoiler = Tip.substring(Tip.indexOf("]")+1); 
									final TextView textSpoiler = new TextView(this); 
									textSpoiler.setText(Html.fromHtml(TextSpoiler));
									textSpoiler.setMovementMethod(LinkMovementMethod.getInstance());
									textSpoiler.setLinkTextColor(Color.RED);
									
									if(DarkTheme.equals("DA")){
										textSpoiler.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc)); 
									}
									
									// Starts hidden; the button's listener is its only way to
									// appear.
									textSpoiler.setVisibility(View.GONE);
									
									// Order in the container: text before the block, the button,
									// then the hidden spoiler text.
									Button btnMostra = new Button(this);
									btnMostra.setText("Spoiler");
									
									btnMostra.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											if(textSpoiler.getVisibility() == View.VISIBLE){
												textSpoiler.setVisibility(View.GONE);
											} else{
												textSpoiler.setVisibility(View.VISIBLE);
											} 
										}
									});   
									
									TextView textCommentOK = new TextView(this); 
									// Rendered without an ImageGetter, so img tags in this text do
									// not resolve to drawables.
									textCommentOK.setText(Html.fromHtml(Linie));
									textCommentOK.setMovementMethod(LinkMovementMethod.getInstance());
									textCommentOK.setLinkTextColor(Color.RED);
									
									if(DarkTheme.equals("DA")){
										textCommentOK.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc)); 
									}
									
									llComment.addView(textCommentOK);
									llComment.addView(btnMostra);
									llComment.addView(textSpoiler);
								} else if(Tip.startsWith("img")){
									// The text after ']' is used directly as the image URL.
									String imagine = "";
									imagine = Tip.substring(Tip.indexOf("]")+1); 
									ImageView imgCom = new ImageView(this);
									// Each image is downloaded through DownloadImageTask with no
									// caching.
									new DownloadImageTask(imgCom).execute(imagine);
									
									TextView textCommentOK = new TextView(this); 
									textCommentOK.setText(Html.fromHtml(Linie));
									textCommentOK.setMovementMethod(LinkMovementMethod.getInstance());
									textCommentOK.setLinkTextColor(Color.RED);
									
									if(DarkTheme.equals("DA")){
										textCommentOK.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc)); 
									}
									
									llComment.addView(textCommentOK);
									llComment.addView(imgCom);
								} else if(Tip.startsWith("pgnb")){
									// pgnb: the move text follows the first ']'; it is shown on a
									// flipped board and handed to AnalyseGameActivity when the
									// frame is tapped.
									final String PGN = Tip.substring(Tip.indexOf("]")+1); 
									
									String TextPGN = PGN;
									// Move numbers are removed from "200. " down to "1. ", so that
									// "12. " is removed before "2. ", which is a substring of it,
									// could leave a stray "1"; numbers above 200 stay.
									for(int ui=200;ui>0;ui--){
										TextPGN = TextPGN.replace(String.valueOf(ui)+". ","");
									}
									
									// Example: "1. e4 e5 2. Nf3" becomes "e4 e5 Nf3", which gives
									// 3 moves.
									String[] mutari = TextPGN.split(" ");
									final int NrMutari = mutari.length;
									
									// The preview board starts from a new Board object and is not
									// given the PGN.
									ChessBoardViewPlay view = new ChessBoardViewPlay(this, null);
									RelativeLayout.LayoutParams par = null;
			
									if(tabletSize){
										par = new RelativeLayout.LayoutParams((int)(LungimeTabla*0.4), (int)(LungimeTabla*0.4));
									} else {
										par = new RelativeLayout.LayoutParams((int)(LungimeTabla*0.7), (int)(LungimeTabla*0.7));		
									}
									
									par.addRule(RelativeLayout.CENTER_HORIZONTAL);
									par.addRule(RelativeLayout.CENTER_VERTICAL);
									view.setLayoutParams(par);
									view.setTimpTouch(0);
									view.setZOrderOnTop(true);
									view.getHolder().setFormat(PixelFormat.TRANSPARENT);
									Board b = new Board();
								    view.setBoard(b);
								    // Flipped, matching the "BoardFlipped" value "DA" sent to
								    // analysis.
								    view.setFlipped(true);
								    
								    ImageView fundal = new ImageView(this);
									RelativeLayout.LayoutParams params = null;
									
									if(tabletSize){
										params = new RelativeLayout.LayoutParams((int)(LungimeTabla*0.44), (int)(LungimeTabla*0.44));
									} else {
										params = new RelativeLayout.LayoutParams((int)(LungimeTabla*0.74), (int)(LungimeTabla*0.74));		
									}
				
									params.addRule(RelativeLayout.CENTER_HORIZONTAL);
									params.addRule(RelativeLayout.CENTER_VERTICAL);
									fundal.setLayoutParams(params);
									fundal.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
									// The frame is added to the RelativeLayout after the board, so
									// it lies on top and receives the tap; the extras fill
									// placeholder names, ratings and result, with culoare "white".
									fundal.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											Intent intent = new Intent(ForumSearchActivity.this, AnalyseGameActivity.class);
											intent.putExtra("pgn", PGN);
											intent.putExtra("autor", "White");
											intent.putExtra("ratingAutor", "-");
											intent.putExtra("adversar", "Black");
											intent.putExtra("ratingAdversar", "-");
											intent.putExtra("rezultat", "-");
											intent.putExtra("culoare", "white");
											intent.putExtra("data", "");
											intent.putExtra("NumarMutari", String.valueOf(NrMutari));
											intent.putExtra("caller", "ForumSearchActivity");
											intent.putExtra("BoardFlipped", "DA");
											startActivity(intent);	
										}
									});
									
									TextView textCommentOK = new TextView(this); 
									textCommentOK.setText(Html.fromHtml(Linie,new ImageGetter(),null));
									textCommentOK.setMovementMethod(LinkMovementMethod.getInstance());
									textCommentOK.setLinkTextColor(Color.RED);
									
									if(DarkTheme.equals("DA")){
										textCommentOK.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc)); 
									}
									
									llComment.addView(textCommentOK);
									
									RelativeLayout lay = new RelativeLayout(this);
									llComment.addView(lay);	
									// The board goes in first and the frame second, the reverse of
									// the FEN branches, so the frame is the topmost view.
									lay.addView(view);
									lay.addView(fundal);
								} else if(Tip.startsWith("pgn")){
									final String PGN = Tip.substring(Tip.indexOf("]")+1);
									
									String TextPGN = PGN;
									for(int ui=200;ui>0;ui--){
										TextPGN = TextPGN.replace(String.valueOf(ui)+". ","");
									}
									
									String[] mutari = TextPGN.split(" ");
									final int NrMutari = mutari.length;
									
									// Same as pgnb, except the board is not flipped and analysis
									// receives culoare "black" and BoardFlipped "NU".
									ChessBoardViewPlay view = new ChessBoardViewPlay(this, null);
									RelativeLayout.LayoutParams par = null;
							
									if(tabletSize){
										par = new RelativeLayout.LayoutParams((int)(LungimeTabla*0.4), (int)(LungimeTabla*0.4));
									} else {
										par = new RelativeLayout.LayoutParams((int)(LungimeTabla*0.7), (int)(LungimeTabla*0.7));		
									}
									
									par.addRule(RelativeLayout.CENTER_HORIZONTAL);
									par.addRule(RelativeLayout.CENTER_VERTICAL);
									view.setLayoutParams(par);
									view.setTimpTouch(0);
									view.setZOrderOnTop(true);
									view.getHolder().setFormat(PixelFormat.TRANSPARENT);
									Board b = new Board();
									view.setBoard(b);
									// Not flipped, matching the "BoardFlipped" value "NU" sent
									// below.
									view.setFlipped(false);
									
									ImageView fundal = new ImageView(this);
									RelativeLayout.LayoutParams params = null;

									if(tabletSize){
										params = new RelativeLayout.LayoutParams((int)(LungimeTabla*0.44), (int)(LungimeTabla*0.44));
									} else {
										params = new RelativeLayout.LayoutParams((int)(LungimeTabla*0.74), (int)(LungimeTabla*0.74));		
									}
									
									params.addRule(RelativeLayout.CENTER_HORIZONTAL);
									params.addRule(RelativeLayout.CENTER_VERTICAL);
									fundal.setLayoutParams(params);
									fundal.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
									// Tapping the frame opens the full game in AnalyseGameActivity
									// with the original PGN text and its move count.
									fundal.setOnClickListener(
										new View.OnClickListener() {
											public void onClick(View v) {
												Intent intent = new Intent(ForumSearchActivity.this, AnalyseGameActivity.class);
												intent.putExtra("pgn", PGN);
												intent.putExtra("autor", "White");
												intent.putExtra("ratingAutor", "-");
												intent.putExtra("adversar", "Black");
												intent.putExtra("ratingAdversar", "-");
												intent.putExtra("rezultat", "-");
												// The plain pgn tag sends "black" here, while pgnb
												// sends "white".
												intent.putExtra("culoare", "black");
												intent.putExtra("data", "");
												intent.putExtra("NumarMutari", String.valueOf(NrMutari));
												intent.putExtra("caller", "ForumSearchActivity");
												intent.putExtra("BoardFlipped", "NU");
												startActivity(intent);	
											}
										});
								    
								    TextView textCommentOK = new TextView(this); 
									textCommentOK.setText(Html.fromHtml(Linie,new ImageGetter(),null));
									textCommentOK.setMovementMethod(LinkMovementMethod.getInstance());
									textCommentOK.setLinkTextColor(Color.RED);
									
									if(DarkTheme.equals("DA")){
										textCommentOK.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc)); 
									}
									
									llComment.addView(textCommentOK);
									
									RelativeLayout lay = new RelativeLayout(this);
									llComment.addView(lay);	
									lay.addView(view);
									lay.addView(fundal);
								}
							}
						}
					} else {
						// A comment with no closing tag is shown as one HTML TextView, with img
						// tags resolved through ImageGetter.
						TextView textCommentOK = new TextView(this); 
						textCommentOK.setText(Html.fromHtml(commentFinal,new ImageGetter(),null));
						textCommentOK.setMovementMethod(LinkMovementMethod.getInstance());
						textCommentOK.setLinkTextColor(Color.RED);
						
						if(DarkTheme.equals("DA")){
							textCommentOK.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc)); 
						}
						
						llComment.addView(textCommentOK);
					}
				} catch(Exception ex){
					Log.e("ERR prelucrare comentariu",": "+ex.toString());
				}
			} catch (JSONException e) {
				Log.e("ERR JSONException", ": " + e.toString());
				e.printStackTrace();
			}
		}
	}
	 
	/**
	 * Closes the screen with no exit animation, the same as the back key.
	 */
	public void goBack(View v){
		finish();
		overridePendingTransition( 0, 0);
	}
	
	@Override
	public void onBackPressed() {
		 finish();
		 overridePendingTransition(0,0);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		// Cancelling lets an unfinished search end without its onPostExecute touching this
		// screen's views, since AsyncTask calls onCancelled instead after a cancel.
		super.onDestroy();
		
		try{
			// Either task may be null when the mode started no search.
			if(mTask1!=null){
				mTask1.cancel(true);
			}
			if(mTask2!=null){
				mTask2.cancel(true);
			}
		}catch(Exception e){
			Log.e("ERR CLEAR CACHE",": "+e.toString());
		}
	}
	
	/**
	 * Fetches one image into one ImageView without any caching; a failed download yields null,
	 * which setImageBitmap then applies to the view.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;
	
	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }
	
	    /**
	     * The URL is opened directly with URL.openStream and decoded at full size.
	     */
	    protected Bitmap doInBackground(String... urls) {
	        String urldisplay = urls[0];
	        Bitmap mIcon11 = null;
	        try {
	            InputStream in = new java.net.URL(urldisplay).openStream();
	            mIcon11 = BitmapFactory.decodeStream(in);
	            in.close();
	        } catch (Exception e) {
	            Log.e("Error", e.getMessage());
	            e.printStackTrace();
	        }
	        
	        return mIcon11;
	    }
	
	    /**
	     * Runs on the UI thread, so it may touch the view.
	     */
	    protected void onPostExecute(Bitmap result) {
	        bmImage.setImageBitmap(result);
	    }
	}
    
	/**
	 * Binds the thread lists to rows of the item_thread layout, with data supplying one image URL
	 * per row loaded through ImageLoader; getCount is data.length.
	 */
	public class LazyAdapter extends BaseAdapter{
	    
	    private Activity activity;
	    private String[] data;
	    private LayoutInflater inflater=null;
	    
	    public ImageLoader imageLoader; 
	    
	    public LazyAdapter(Activity a, String[] d) {
	        activity = a;
	        data=d;
	        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        imageLoader=new ImageLoader(activity.getApplicationContext());
	    }
	
	    public int getCount() {
	        return data.length;
	    }
	
	    public Object getItem(int position) {
	        return position;
	    }
	
	    public long getItemId(int position) {
	        return position;
	    }
	    
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View vi=convertView;
	        // A recycled convertView is reused, and only a new row is inflated.
	        if(convertView==null){
	            vi = inflater.inflate(R.layout.item_thread, null);
	        }
	
	        ImageView img=(ImageView)vi.findViewById(R.id.imgIcon);
	        TextView twLiga = (TextView)vi.findViewById(R.id.textThread);
	        TextView twNume = (TextView)vi.findViewById(R.id.textInfo);
	        twLiga.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
	        twLiga.setText(Threaduri.get(position));
	        twLiga.setTypeface(null, Typeface.NORMAL);
			twLiga.setTextColor(getResources().getColor(R.color.negru));
			twNume.setText("Posts: "+Posturi.get(position)+", Last post: "+Date.get(position));
	
	        // ImageLoader records this URL as the row's latest, so a finished download for the
	        // row's earlier URL is not shown.
	        imageLoader.DisplayImage(data[position], img);
	        return vi;
	    }
	}
	
	/**
	 * Loads images in three steps, memory cache, then file cache, then network, on a pool of five
	 * threads; imageViews records the latest URL asked for each view so that results for a reused
	 * view are dropped.
	 */
	public class ImageLoader {

	    MemoryCache memoryCache=new MemoryCache();
	    FileCache fileCache;
	    /**
	     * Weak keys let an ImageView that is no longer referenced leave the map; the synchronized
	     * wrapper allows access from the pool threads and the UI thread.
	     */
	    private Map<ImageView, String> imageViews=Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	    ExecutorService executorService; 
	    
	    public ImageLoader(Context context){
	        fileCache=new FileCache(context);
	        // At most five downloads run at once; further requests wait in the executor's queue.
	        executorService=Executors.newFixedThreadPool(5);
	    }
	    
	    /**
	     * Placeholder shown while loading and when a load fails.
	     */
	    final int stub_id=R.drawable.loading;
	    public void DisplayImage(String url, ImageView imageView)
	    {
	        // The view is registered before the lookup so that any load already running for an
	        // older URL sees the change and stops.
	        imageViews.put(imageView, url);
	        Bitmap bitmap=memoryCache.get(url);
	        if(bitmap!=null){
	            imageView.setImageBitmap(bitmap);
	        } else {
	            queuePhoto(url, imageView);
	            imageView.setImageResource(stub_id);
	        }
	    }
	        
	    private void queuePhoto(String url, ImageView imageView){
	        PhotoToLoad p=new PhotoToLoad(url, imageView);
	        executorService.submit(new PhotosLoader(p));
	    }
	    
	    /**
	     * Tries the file cache first; otherwise it downloads into that same file and decodes from
	     * it, so the next request for the URL is served from disk.
	     */
	    private Bitmap getBitmap(String url){
	        File f=fileCache.getFile(url);
	        
	        // A missing file makes decodeFile return null, which leads to the download.
	        Bitmap b = decodeFile(f);
	        
	        if(b!=null)
	            return b;
	        
	        try {
	            Bitmap bitmap=null;
	            URL imageUrl = new URL(url);
	            HttpURLConnection conn=(HttpURLConnection)imageUrl.openConnection();
	            // 30-second connect and read timeouts; redirects are followed.
	            conn.setConnectTimeout(30000);
	            conn.setReadTimeout(30000);
	            conn.setInstanceFollowRedirects(true);
	            InputStream is=conn.getInputStream();
	            // The download is written to the cache file before decoding, so decoding always
	            // happens through decodeFile's scaling.
	            OutputStream os=new FileOutputStream(f);
	            Utils.CopyStream(is, os);
	            os.close();
	            bitmap = decodeFile(f);
	            return bitmap;
	        } catch (Throwable ex){
	           ex.printStackTrace();
	           // An OutOfMemoryError empties the memory cache; any failure returns null, and the
	           // displayer then shows the stub.
	           if(ex instanceof OutOfMemoryError)
	               memoryCache.clear();
	           return null;
	        }
	    }
	
	    /**
	     * Decodes in two passes: the first reads only the size, the second decodes with a
	     * power-of-two sample size that keeps both sides at least 70 px.
	     */
	    private Bitmap decodeFile(File f){
	        try {
	            BitmapFactory.Options o = new BitmapFactory.Options();
	            // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight and
	            // returns no bitmap.
	            o.inJustDecodeBounds = true;
	            BitmapFactory.decodeStream(new FileInputStream(f),null,o);
	            
	            // Example: a 400x300 image halves to 200x150 and then 100x75; halving again would
	            // give 50, below 70, so scale ends at 4 and the decode is about 100x75.
	            final int REQUIRED_SIZE=70;
	            int width_tmp=o.outWidth, height_tmp=o.outHeight;
	            int scale=1;
	            while(true){
	                if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
	                    break;
	                width_tmp/=2;
	                height_tmp/=2;
	                scale*=2;
	            }
	
	            // A fresh Options object is used so the bounds-only flag from the first pass is
	            // not carried over.
	            BitmapFactory.Options o2 = new BitmapFactory.Options();
	            o2.inSampleSize=scale;
	            return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
	        } catch (FileNotFoundException e) {}
	        return null;
	    }
	    
	    /**
	     * Pairs a URL with the view it was requested for, so a worker can check later whether the
	     * view still wants it.
	     */
	    private class PhotoToLoad{
	        public String url;
	        public ImageView imageView;
	        
	        public PhotoToLoad(String u, ImageView i){
	            url=u; 
	            imageView=i;
	        }
	    }
	    
	    /**
	     * Worker run on the pool; it checks before and after the download whether the view still
	     * wants this URL, and hands the bitmap to the UI thread only if it does.
	     */
	    class PhotosLoader implements Runnable {
	        PhotoToLoad photoToLoad;
	        
	        PhotosLoader(PhotoToLoad photoToLoad){
	            this.photoToLoad=photoToLoad;
	        }
	        
	        @Override
	        public void run() {
	            // Skipping early saves the download when the view was already reused.
	            if(imageViewReused(photoToLoad))
	                return;
	            Bitmap bmp=getBitmap(photoToLoad.url);
	            // The bitmap is cached even if the view has moved on, so a later request for the
	            // URL hits memory; a null bitmap is stored too.
	            memoryCache.put(photoToLoad.url, bmp);
	            if(imageViewReused(photoToLoad))
	                return;
	            BitmapDisplayer bd=new BitmapDisplayer(bmp, photoToLoad);
	            // The view's context must be an Activity for the result to be posted to its UI
	            // thread.
	            Activity a=(Activity)photoToLoad.imageView.getContext();
	            a.runOnUiThread(bd);
	        }
	    }
	
	    /**
	     * Returns true when the view now maps to a different URL, or when its entry is gone.
	     */
	    boolean imageViewReused(PhotoToLoad photoToLoad){
	        String tag=imageViews.get(photoToLoad.imageView);
	        if(tag==null || !tag.equals(photoToLoad.url))
	            return true;
	        return false;
	    }
	    
	    /**
	     * Runs on the UI thread; it checks the view once more and falls back to the stub when the
	     * bitmap is null.
	     */
	    class BitmapDisplayer implements Runnable{
	        Bitmap bitmap;
	        PhotoToLoad photoToLoad;
	        
	        public BitmapDisplayer(Bitmap b, PhotoToLoad p){
	            bitmap=b;
	            photoToLoad=p;
	        }
	        
	        public void run()
	        {
	            // The view may have been given a new URL while this runnable waited in the UI
	            // queue.
	            if(imageViewReused(photoToLoad))
	                return;
	            if(bitmap!=null)
	                photoToLoad.imageView.setImageBitmap(bitmap);
	            else
	                photoToLoad.imageView.setImageResource(stub_id);
	        }
	    }
	
	    /**
	     * Empties both the in-memory map and the files in the cache directory.
	     */
	    public void clearCache() {
	        memoryCache.clear();
	        fileCache.clear();
	    }
	
	}
	
	/**
	 * Bitmap cache limited by total bytes; entries are evicted from least recently used onward
	 * once the running size passes the limit.
	 */
	public class MemoryCache {
	    private static final String TAG = "MemoryCache";
	    /**
	     * Arguments are initial capacity 10, load factor 1.5, and access order true, so each get
	     * moves an entry to the end and iteration starts at the least recently used one.
	     */
	    private Map<String, Bitmap> cache=Collections.synchronizedMap(
	            new LinkedHashMap<String, Bitmap>(10,1.5f,true));
	    private long size=0;
	    /**
	     * This starting value is replaced in the constructor.
	     */
	    private long limit=1000000;
	
	    public MemoryCache(){
	        // Example: a 256 MB maximum heap gives a 64 MB limit.
	        setLimit(Runtime.getRuntime().maxMemory()/4);
	    }
	    
	    public void setLimit(long new_limit){
	        limit=new_limit;
	        Log.i(TAG, "MemoryCache will use up to "+limit/1024./1024.+"MB");
	    }
	    
	    /**
	     * Returns null both for a missing key and for a key stored with a null bitmap.
	     */
	    public Bitmap get(String id){
	        try{
	            if(!cache.containsKey(id))
	                return null;
	
	            return cache.get(id);
	        }catch(NullPointerException ex){
	            ex.printStackTrace();
	            return null;
	        }
	    }
	
	    /**
	     * When a key is replaced, its old bitmap's bytes are subtracted before the new bytes are
	     * added, so size tracks only the entries in the map.
	     */
	    public void put(String id, Bitmap bitmap){
	        try{
	            // Keeps size correct on replacement before checkSize decides whether to evict.
	            if(cache.containsKey(id))
	                size-=getSizeInBytes(cache.get(id));
	            cache.put(id, bitmap);
	            size+=getSizeInBytes(bitmap);
	            checkSize();
	        }catch(Throwable th){
	            th.printStackTrace();
	        }
	    }
	
	    /**
	     * Removes entries from the start of the access-ordered map, the least recently used first,
	     * until size is at or under the limit.
	     */
	    private void checkSize() {
	        Log.i(TAG, "cache size="+size+" length="+cache.size());
	        if(size>limit){
	            // Iterator.remove is used so entries can be deleted while iterating.
	            Iterator<Map.Entry<String, Bitmap>> iter=cache.entrySet().iterator();
	            while(iter.hasNext()){
	                Map.Entry<String, Bitmap> entry=iter.next();
	                size-=getSizeInBytes(entry.getValue());
	                iter.remove();
	                if(size<=limit)
	                    break;
	            }
	            Log.i(TAG, "Clean cache. New size "+cache.size());
	        }
	    }
	
	    public void clear() {
	        try{
	            cache.clear();
	            size=0;
	        }catch(NullPointerException ex){
	            ex.printStackTrace();
	        }
	    }
	
	    /**
	     * Bytes per row times rows, e.g. a 100x75 ARGB_8888 bitmap is 400 * 75 = 30000 bytes; null
	     * counts as 0.
	     */
	    long getSizeInBytes(Bitmap bitmap) {
	        if(bitmap==null)
	            return 0;
	        return bitmap.getRowBytes() * bitmap.getHeight();
	    }
	}
	
	/**
	 * Maps URLs to files in one cache directory, on external storage when it is mounted and in the
	 * app's internal cache otherwise.
	 */
	public class FileCache {
	    
	    private File cacheDir;
	    
	    public FileCache(Context context){
	        // The external choice is a "TTImages_cache" folder at the root of external storage;
	        // the directory is created if missing.
	        if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
	            cacheDir=new File(android.os.Environment.getExternalStorageDirectory(),"TTImages_cache");
	        else
	            cacheDir=context.getCacheDir();
	        if(!cacheDir.exists())
	            cacheDir.mkdirs();
	    }
	    
	    public File getFile(String url){
	        // The file name is the URL's hash code in decimal, possibly with a minus sign; URLs
	        // with equal hash codes share one file.
	        String filename=String.valueOf(url.hashCode());
	        File f = new File(cacheDir, filename);
	        return f;
	    }
	    
	    /**
	     * Deletes only top-level files; listFiles returns null when the directory cannot be read,
	     * and then nothing is done.
	     */
	    public void clear(){
	        File[] files=cacheDir.listFiles();
	        if(files==null)
	            return;
	        for(File f:files)
	            f.delete();
	    }
	
	}
	
	/**
	 * Copies a stream in 1 KB chunks until read returns -1; any exception ends the copy quietly,
	 * leaving whatever bytes were written, and neither stream is closed here.
	 */
	public static class Utils {
	    public static void CopyStream(InputStream is, OutputStream os){
	        try{   
	            byte[] buffer=new byte[1024];
	            // Each write uses only the bytesRead count, so a short final read does not write
	            // stale buffer bytes.
	            while(true){
	                //read bytes to the buffer
	                int bytesRead=is.read(buffer, 0, buffer.length); 
	                //break if the end of the stream has been reached
	                if(bytesRead == -1) break;
	                
	                //write read bytes to the file
	                os.write(buffer, 0, bytesRead);           
	            }
	        } catch(Exception e){}     
	    }
	};
	
	/**
	 * Parses a "yyyy-MM-dd HH:mm:ss" string in the device's default time zone to epoch
	 * milliseconds; a string that cannot be parsed logs the error and yields 0.
	 */
	public static long getDateInMillis(String srcDate){
		SimpleDateFormat desiredFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
	
		// Stays 0, the epoch start, when parsing fails.
		long dateInMillis = 0;
		try {
			java.util.Date date = desiredFormat.parse(srcDate);
			dateInMillis = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	
		return dateInMillis;
	}
	
	/**
	 * Resolves the src of HTML img tags to drawable resources by name, so the "quote" image
	 * produced by the quote conversion maps to a drawable named quote.
	 */
	private class ImageGetter implements Html.ImageGetter {
	
        @SuppressWarnings("deprecation")
		@Override
        public Drawable getDrawable(String source) {
            int id;
         
            // Looks in the app's own package first, then in the platform's android package.
            id = getResources().getIdentifier(source, "drawable", getPackageName());
            
            if (id == 0) {
                // the drawable resource wasn't found in our package, maybe it is a stock android drawable?
                id = getResources().getIdentifier(source, "drawable", "android");
            }
            
            if (id == 0) {
                // prevent a crash if the resource still can't be found
                return null; 
            }
            else {
                Drawable d = getResources().getDrawable(id);
                // Every resolved drawable is drawn at a fixed 63x50 px, whatever its own size.
                d.setBounds(0, 0, 63, 50);
                return d;
            }
        }
	};
	
	/**
	 * Builds each thread row for topics mode from Threaduri, Posturi, Date and icons at the same
	 * position, using the dark or light row layout.
	 */
	public class CustomArrayAdapter extends ArrayAdapter<String> {
	  private final Context context;
	  private final ArrayList<String> values;
	
	  public CustomArrayAdapter(Context context, ArrayList<String> values) {
	    // Passing the list to super makes getCount follow the size of Threaduri.
	    super(context, R.layout.item_turneu, values);
	    this.context = context;
	    this.values = values;
	  }
	
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    // A new row is inflated on every call; convertView is not reused.
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    View rowView = null;
	    
	    if(DarkTheme.equals("DA")){
	    	rowView = inflater.inflate(R.layout.item_thread_dark, parent, false);
	    } else {
	    	rowView = inflater.inflate(R.layout.item_thread, parent, false);
	    }
	    
	    TextView twLiga = (TextView)rowView.findViewById(R.id.textThread);
        TextView twNume = (TextView)rowView.findViewById(R.id.textInfo);
        twLiga.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        twLiga.setText(Threaduri.get(position));
        twLiga.setTypeface(null, Typeface.NORMAL);
        
        if(DarkTheme.equals("DA")){
        	twLiga.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
        } else {
        	twLiga.setTextColor(getResources().getColor(R.color.negru));
        }
        
        twNume.setText("Posts: "+Posturi.get(position)+", Last post: "+Date.get(position));
        
        AQuery aq = new AQuery(rowView);
		// AQuery loads the icon URL with memory caching on, file caching off, a target width of 60
		// and no fallback resource.
		aq.id(R.id.imgIcon).image(icons[position], true, false, 60, 0);
	    return rowView;
	  }
	}
}
