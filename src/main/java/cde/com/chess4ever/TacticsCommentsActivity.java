/*
 * Shows the signed-in user's rated tactics history as a paged list, with a comment count on each
 * row, and opens a detail screen when a row is tapped. onCreate reads the theme and credentials
 * from shared preferences and starts GetTacticsHistory, which posts them with the page number
 * (level) to the server. Its onPostExecute hands the JSON page to PopulareTacticsHistory, which
 * appends each row to eight parallel lists and either builds CustomArrayAdapter or tells it to
 * redraw. Reaching the bottom of the list raises level and starts the next request, while pull to
 * refresh empties the lists and starts again from page 1. The adapter counts rows from
 * NrComentarii but reads every list by the same position, so all eight must stay aligned.
 */
package cde.com.chess4ever;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TacticsCommentsActivity extends Activity {

	SwipeRefreshLayout pullToRefresh;
	private ProgressBar progressBar1;

	/**
	 * Filled from shared preferences in onCreate; userLogat and trecereLogat are posted as client
	 * and trecere with every request.
	 */
	String userLogat="", trecereLogat="", iduser="";
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	/**
	 * Stays "DA" until the first page has been shown, then becomes "NU"; onResume checks it.
	 */
	String PrimaAfisare="DA";
	/**
	 * Page number posted to the server: 1 is the first page, raised by one per bottom-of-list load
	 * and lowered again if that load fails.
	 */
	int level=1;
	/**
	 * loadingMoreTactics is 1 while a bottom-of-list load runs and 0 otherwise; linii holds the
	 * row count of page 1, taken as the size of a full page.
	 */
	int loadingMoreTactics=0, linii=0;
	String DarkTheme="";

	ListView listView1;
	TextView textVerif;
	AsyncTask mTask1, mTask2;
	CustomArrayAdapter adapter;
	/**
	 * json holds only the most recent page, not the whole list; jsonUpdate holds the reply of
	 * GetTacticsHistoryUpdate.
	 */
	JSONArray json, jsonUpdate;
	
	  /**
	   * Parallel lists with one entry per row in list order, so index i in each describes the same
	   * problem.
	   */
	  ArrayList<String> Iterators;
	  ArrayList<String> IdProbleme;
	  ArrayList<String> NrComentarii;
	  ArrayList<String> Statusuri;
	  ArrayList<String> Deltas;
	  ArrayList<String> Ratings;
	  ArrayList<String> Timpi;
	  ArrayList<String> Iduri;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// action bar feature
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		// The action bar feature is requested before any content view is set, as Window requires,
		// and is then hidden.
		getActionBar().hide();
		super.onCreate(savedInstanceState);
		
		pref = getApplicationContext().getSharedPreferences("Chess4everPref", 0); // 0 - for private mode
		editor = pref.edit();
		// "DA" selects the dark layouts, both for the screen here and for each row in the adapter.
		DarkTheme = pref.getString("DarkTheme", "");
		if(DarkTheme.equals("DA")) {
			setContentView(R.layout.activity_tactics_comments_dark);
		}else {
			setContentView(R.layout.activity_tactics_comments);
		}
		
		// SwipeRefreshLayout 
		pullToRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
		pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// pentru pull to refresh:
				IdProbleme = new ArrayList<String>();
				NrComentarii = new ArrayList<String>();
				Statusuri = new ArrayList<String>();
				Deltas = new ArrayList<String>();
				Ratings = new ArrayList<String>();
				Timpi = new ArrayList<String>();
				Iduri = new ArrayList<String>();
				Iterators = new ArrayList<String>();
				// The rows shown belong to the lists just replaced, so they go until the new page
				// arrives; a tap on one would read the empty lists.
				if(adapter != null) {
					adapter.clear();
				}
				// With level back at 1, PopulareTacticsHistory builds a new adapter over the new
				// lists instead of notifying the old one.
				level=1;
				if(mTask1 != null) {
					// A cancelled AsyncTask does not run onPostExecute, so an older page still in
					// flight cannot append to the fresh lists.
					mTask1.cancel(true);
				}
				mTask1 = new GetTacticsHistory().execute();  // ATENTIE: single thread operation!
			}
		});
		
		//get your progressBar
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar1.setVisibility(ProgressBar.GONE);


		userLogat = pref.getString("userLogat", "");
		trecereLogat = pref.getString("trecereLogat", "");
		iduser = pref.getString("iduser", "");
		
		listView1 = (ListView) findViewById(R.id.listView1);
		textVerif =  (TextView) findViewById(R.id.textVerif);

		// pentru pull to refresh
		IdProbleme = new ArrayList<String>();
		NrComentarii = new ArrayList<String>();
		Statusuri = new ArrayList<String>();
		Deltas = new ArrayList<String>();
		Ratings = new ArrayList<String>();
		Timpi = new ArrayList<String>();
		Iduri = new ArrayList<String>();
		Iterators = new ArrayList<String>();

		// Hidden again in either branch of GetTacticsHistory.onPostExecute.
		progressBar1.setVisibility(ProgressBar.VISIBLE); // show it		
		mTask1 = new GetTacticsHistory().execute();  
		
	}
	

	public void PopulareTacticsHistory() {
		try {
			
			// Parsing dupa incarcarea JSON-ului
			for(int i = 0; i < json.length(); i++){
				try {
					// Every field is read before anything is added, so a row missing a key throws
					// first and is skipped whole, keeping the eight lists the same length.
					JSONObject c = json.getJSONObject(i);

					// Storing  values in a variable
					String IdProblema = c.get("idproblema").toString();
					String NrComentariiStr = c.get("NrComentarii").toString();
					String StatusProblema = c.get("result").toString();
					String Delta = c.get("deltaUser").toString();
					String RatingProblema = c.get("ratingProblema").toString();
					String Timp = c.get("timp").toString();
					String Id = c.get("id").toString();
					String Iterator = c.get("iterator").toString();

					IdProbleme.add(IdProblema);
					NrComentarii.add(NrComentariiStr);
					Statusuri.add(StatusProblema);
					Deltas.add(Delta);
					Ratings.add(RatingProblema);
					Timpi.add(Timp);
					Iduri.add(Id);
					Iterators.add(Iterator);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}	

			// Clears an earlier error or empty-list message.
			textVerif.setText("");
			// A later page was appended to the same lists the adapter already wraps, so a redraw
			// is enough.
			if(level>1) {
				adapter.notifyDataSetChanged();				

			}else{
				// Buloanele cu numere pentru nr de comentarii
				adapter = new CustomArrayAdapter(getApplicationContext(), NrComentarii); 		
				listView1.setAdapter(adapter);
			}
			// Listeners are set again after each page, each replacing the last; the new scroll
			// listener starts with its counters at zero.
			listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {

					Intent myIntent = new Intent(TacticsCommentsActivity.this, TacticsDetalii.class);

					// Position indexes the parallel lists directly, which holds because the
					// adapter's rows follow the same order.
					myIntent.putExtra("IdProblema", IdProbleme.get(position)); 
					myIntent.putExtra("Result", Statusuri.get(position)); 
					myIntent.putExtra("timp", Timpi.get(position)); 
					myIntent.putExtra("idevolutie", Iduri.get(position)); 

					startActivity(myIntent);

				}
			});

			// Set the onScroll listener
			listView1.setOnScrollListener(new AbsListView.OnScrollListener() {

				private int currentVisibleItemCount;
				private int currentScrollState;
				private int currentFirstVisibleItem;
				private int totalItem;
				private LinearLayout lBelow;

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					this.currentScrollState = scrollState;
					this.isScrollCompleted();
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					this.currentFirstVisibleItem = firstVisibleItem;
					this.currentVisibleItemCount = visibleItemCount;
					this.totalItem = totalItemCount;
				}	 
				private void isScrollCompleted() {
					if(loadingMoreTactics<1){
						// The last row is on screen when total minus first visible equals visible
						// count: 20 rows, first visible 12, 8 visible gives 20 - 12 = 8.
						if (totalItem - currentFirstVisibleItem == currentVisibleItemCount && this.currentScrollState == SCROLL_STATE_IDLE) {
							// A page shorter than page 1 is taken as the last one: with linii 20,
							// a reply of 7 rows stops further loads, while one of 20 asks for the
							// next page.
							if(json.length()<linii) {
								Log.e("json.length()", ": " + json.length());

							}else{
								Log.e("level", ": " + level);
								// Set before the request so further idle scrolls at the bottom
								// start no second load until this one ends.
								loadingMoreTactics = 1;
								level++;
								progressBar1.setVisibility(ProgressBar.VISIBLE); // show it		
								mTask1 = new GetTacticsHistory().execute();

							}

						}
					}
				}
			});

			PrimaAfisare="NU";
			// Lets the next bottom-of-list scroll start another load.
			loadingMoreTactics=0;
			if(IdProbleme.size()<1) {
				textVerif.setText("No rated problems solved.");
			}


		}catch(Exception e) {
			// An error outside the per-row parsing lands here and shows a retry message instead of
			// a list.
			Log.e("ERR PopulareTacticsHistory", ": " + e.toString());
			textVerif.setText("Error loading tactics history. Please retry!");
		}
	}
	
	
	
/**
 * Posts the credentials with level "-1" and rebuilds NrComentarii from the reply, keeping only
 * each row's comment count; the other values are still read, so a row missing any of them is
 * skipped.
 */
public class GetTacticsHistoryUpdate extends AsyncTask<String, Void, String> {

		/**
		 * Set when the request throws; onPostExecute then does nothing at all.
		 */
		boolean err=false;
		
	    @Override
	    protected String doInBackground(String... params) {
			JSONParser jParser = new JSONParser();
	    							
			try {
				
				// building parameters
				List<NameValuePair> params2 = new ArrayList<NameValuePair>();
				
				params2.add(new BasicNameValuePair("client", userLogat));
				params2.add(new BasicNameValuePair("trecere", trecereLogat));
				params2.add(new BasicNameValuePair("level", "-1"));
				jsonUpdate = new JSONArray(new ArrayList<NameValuePair>());
				
				// get JSON data from URL
				jsonUpdate = jParser.makeHttpRequest(getString(R.string.server_url) + "app/java_get_tactics_history.php?t=" + Math.random(), "POST", params2);
				
				Log.e("Details json", json.toString());

			} catch (Exception e) {
				err=true;
			}
			return null;
	    }
		
		@Override
		protected void onPostExecute(String itemName) {
			if(err==false){
				
				try {
					NrComentarii = new ArrayList<String>();
					// Parsing dupa incarcarea JSON-ului
					for(int i = 0; i < jsonUpdate.length(); i++) {

						try {
							JSONObject c = jsonUpdate.getJSONObject(i);

							// Storing  values in a variable
							String NrComentariiStr = c.get("NrComentarii").toString(); 
							String IdProblema = c.get("idproblema").toString();
					        String StatusProblema = c.get("result").toString();
					        String Delta = c.get("deltaUser").toString();
					        String RatingProblema = c.get("ratingProblema").toString();
					        String Timp = c.get("timp").toString();
					        String Id = c.get("id").toString();
					        String Iterator = c.get("iterator").toString();
					        String Linii = c.get("linii").toString();
	
					    
					        NrComentarii.add(NrComentariiStr);


						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					textVerif.setText("");

					PrimaAfisare="NU";

					if(IdProbleme.size()<1) {
						textVerif.setText("No rated problems solved.");
					}
					

				}catch(Exception ex) {
					Log.e("ERR ", "GetTacticsHistoryUpdate: " + ex.toString());
					textVerif.setText("Error loading tactics history. Please retry!");
				}

	            // swapItems only calls notifyDataSetChanged; its argument is not stored.
	            adapter.swapItems(NrComentarii);           
				progressBar1.setVisibility(ProgressBar.GONE);
			}
		}

	}
	

	@Override
	public void onResume() {
		super.onResume();
		// Only logs when the screen returns after the first page has been shown.
		if(PrimaAfisare.equals("NU")) {
			Log.e("level", ": " + level);

		}
	}
	
	
	// Sa imi populez listview-ul cu ceea ce primesc de-aici!
	  static class ViewHolder {
			/**
			 * Row views looked up once when a row is inflated and stored as the row's tag, so
			 * recycled rows skip findViewById.
			 */
			public TextView textId;		  
			public TextView textIdProblema;
			public TextView textDetalii;
			public TextView textNrComentarii;
			public TextView textDelta;
			public RelativeLayout imgStatus;
	  }
	  
	  /**
	   * The ArrayAdapter base is given NrComentarii, so its row count is that list's size; getView
	   * reads the other lists by the same position.
	   */
	  public class CustomArrayAdapter extends ArrayAdapter<String> {

		      private final Context context;
		      private ArrayList<String> values;

		      public CustomArrayAdapter(Context context, ArrayList<String> values) {
		      super(context, R.layout.item_linie_tactics_history, values);
		      this.context = context;
		      this.values = values;
		      }
		      
		      public void swapItems(ArrayList<String> newData) {
		          notifyDataSetChanged(); // IMPORTANT!!
		      }
		      
		     /**
		      * Turns an adapter position into a child index of the ListView: position 12 with
		      * first visible position 10 gives child 2.
		      */
		     public void updateView(int index){

		         View v = listView1.getChildAt(index -
		                listView1.getFirstVisiblePosition());

		         // Rows scrolled off screen have no child view, so there is nothing to change.
		         if(v == null)
		             return;

		         ViewHolder vHolder = (ViewHolder)v.getTag();
		         vHolder.textNrComentarii.setText("XXXXXXXXXXXXXXXXXXX");
		         
		         TextView someText = (TextView) v.findViewById(R.id.textNrComentarii);
		         someText.setText("Hi! I updated you manually!");

		     }

		      
		      
	    	    @Override
	    	    public View getView(int position, View convertView, ViewGroup parent) {
	    	    	
	    	        View rowView = convertView;

	    	        // A null convertView means no recycled row is available, so one is inflated
	    	        // from the themed layout and given a new holder.
	    	        if (rowView == null) {
	    	            LayoutInflater inflater = LayoutInflater.from(context);
	    	            
							if(DarkTheme.equals("DA")) {
								rowView = inflater.inflate(R.layout.item_linie_tactics_history_dark, null);
							}else {
								rowView = inflater.inflate(R.layout.item_linie_tactics_history, null);
							}
	    	            
	    	            // configure view holder
	    	            ViewHolder viewHolder = new ViewHolder();

	    	            viewHolder.textId = (TextView) rowView.findViewById(R.id.textId);	    	            
	    	            viewHolder.textIdProblema = (TextView) rowView.findViewById(R.id.textIdProblema);
	    	            viewHolder.textDetalii = (TextView) rowView.findViewById(R.id.textDetalii);
	    	            viewHolder.textNrComentarii = (TextView) rowView.findViewById(R.id.textNrComentarii);
	    	            viewHolder.textDelta = (TextView) rowView.findViewById(R.id.textDelta);
	    	            viewHolder.imgStatus = (RelativeLayout) rowView.findViewById(R.id.imgStatus);    	            

	    	            rowView.setTag(viewHolder);

	    	        } else {
	    	        	ViewHolder holder = (ViewHolder) rowView.getTag();
	    	        }

	    	        // fill rowView from the data set
	    	        
	    	        try {
	    	        	
	    	        	// get item
	    	        	String entry = IdProbleme.get(position);

	    	        	// All text comes from the parallel lists; the recycled row's old values
	    	        	// are overwritten field by field.
	    	        	if(entry!=null) {

	    	        		// configure view holder
	    	        		ViewHolder holder = (ViewHolder) rowView.getTag();

	    	        		// text for each row
	    	        		holder.textId.setText(Iterators.get(position) + ".");
	    	        		holder.textIdProblema.setText(IdProbleme.get(position));
	    	        		holder.textDetalii.setText("Rating: " + Ratings.get(position) + ", time: " + Timpi.get(position) + "s");
	    	        		// Count "0" shows nothing, "1" shows "1 comment" and "3" shows "3
	    	        		// comments".
	    	        		holder.textNrComentarii.setText((Integer.parseInt(NrComentarii.get(position))>0) ? NrComentarii.get(position)+" comment"+((Integer.parseInt(NrComentarii.get(position))>1) ? "s":""):"");
	    	        		// Positive deltas get a plus sign: "5" shows "+5", while "-3" and "0"
	    	        		// show as they are.
	    	        		holder.textDelta.setText((Integer.parseInt(Deltas.get(position))>0) ? "+"+Deltas.get(position) : "" + Deltas.get(position));
	    	        		
	    	        		// "1" colours the marker green and "0" red; any other value leaves the
	    	        		// background as the row already had it.
	    	        		if(Statusuri.get(position).toString().equals("1")) {
	    	        			holder.imgStatus.setBackgroundColor(getResources().getColor(R.color.verde));
	    	        		}else if(Statusuri.get(position).toString().equals("0")) {
	    	        			holder.imgStatus.setBackgroundColor(getResources().getColor(R.color.rosu));
	    	        		}

	    	        	}
	    	        	
	    	        }catch(Exception ex) {
	    	        	// A position beyond a list or a non-numeric count or delta ends up here;
	    	        	// the row is returned with whatever was set before the failure.
	    	        	Log.e("ERR getView", " ERR String entry = IdProbleme.get(position); : " + ex.toString());
	    	        }
	    	        
	    	        return rowView;
	    	    }
	  }	  	  
	  
	  /**
	   * Takes a View so it fits the click-handler signature; it just closes the screen.
	   */
	  public void goBack(View view){
	        finish(); 
	  }

	  /**
	   * AsyncTask pentru load tactics history
	   * */
	  public class GetTacticsHistory extends AsyncTask<String, Void, String> {

		  /**
		   * Set when the request throws, which sends onPostExecute to its error branch.
		   */
		  boolean err=false;
		  
	    @Override
	    protected String doInBackground(String... params) {
			JSONParser jParser = new JSONParser();
			// Kept so a failed later page can restore it, as explained below.
			JSONArray paginaAnterioara = json;

			try {
				
				// building parameters
				List<NameValuePair> params2 = new ArrayList<NameValuePair>();
				
				params2.add(new BasicNameValuePair("client", userLogat));
				params2.add(new BasicNameValuePair("trecere", trecereLogat));
				// The page number goes to the server as text.
				params2.add(new BasicNameValuePair("level", String.valueOf(level)));
				// The empty array is assigned first; if a further page's request throws, the
				// previous page is put back, so reaching the end of the list asks for it again.
				json = new JSONArray(new ArrayList<NameValuePair>());
				
				// get JSON data from URL
				json = jParser.makeHttpRequest(getString(R.string.server_url) + "app/java_get_tactics_history.php?t=" + Math.random(), "POST", params2);

			} catch (Exception e) {
				if(level>1) json = paginaAnterioara;
				err=true;
			}
			return null;
	    }

		@Override
		protected void onPostExecute(String itemName) {
			if(err==false) {
				try {	
					
					// Only page 1 sets linii, so later pages are always compared with the first
					// page's size.
					if(level<2)  {
						// Size of the first page, used to decide whether to load more
						linii = json.length();
					}
					
					// Appends this page's rows and resets the loading flag for the next scroll.
					PopulareTacticsHistory();

				}catch(Exception ex) {
					Log.e("ERR onPostExecute", ": " + ex.toString());
				}
				
				// No longer showing the ProgressBar
				progressBar1.setVisibility(ProgressBar.GONE);
			} else {
				// The page did not come: the next request asks for it again.
				if(level>1) level--;
				// Clearing the flag lets the next bottom-of-list scroll try the same page again.
				loadingMoreTactics=0;
				textVerif.setText("Error loading tactics history. Please retry!");
				progressBar1.setVisibility(ProgressBar.GONE);
			}
			// Runs on both branches, stopping the swipe spinner whether or not a pull started this
			// load.
			pullToRefresh.setRefreshing(false);
		}

	}

	  
	  @Override
	  public void onDestroy() {
	      super.onDestroy();
	      // cancel(true) interrupts the worker thread, and AsyncTask then skips onPostExecute, so
	      // no callback touches the views of a destroyed activity.
	      if(mTask1!=null) {
	    	  mTask1.cancel(true);
	      }
	      if(mTask2!=null) {
	    	  mTask2.cancel(true);
	      }
	  }


}
