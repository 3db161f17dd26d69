/*
 * Shows the signed-in user's opening training stats from the server in an expandable list: one
 * group per opening, and one child for each of its lines whose rezultat is "0". onCreate picks the
 * light or dark layout from shared preferences and starts GetStats. Each of the three background
 * tasks (load, clear all, delete one opening) posts the stored credentials and stores the reply in
 * the shared json field. On success it calls PopuleazaStats, which rebuilds the parallel
 * per-opening lists and the adapter from that reply. Tapping a line opens it in
 * ViewSingleLineActivity, long-pressing an opening offers to delete its stats, and leaving returns
 * whether all stats were cleared.
 */
package cde.com.chess4ever;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainingStatsActivity extends Activity {
	 ExpandableListAdapter listAdapter;
	 ExpandableListView expListView;
	 List<String> listDataHeader;
	 HashMap<String, List<String>> listDataChild;

	 HashMap<String, List<String>> listDataChildMutari;
	 
	 HashMap<Integer, String> HashLinii;
	 HashMap<Integer, String> HashNrMutari;

		JSONArray jsonStats = null;
		/**
		 * Holds the reply of whichever request finished last. PopuleazaStats reads only this
		 * field, so the clear and delete replies are rebuilt into the list exactly like a stats
		 * reply and must share its row format.
		 */
		JSONArray json = null;
		
		ProgressBar progress;
		TextView textVerif;
		
		/**
		 * Deschideri, IdDeschideri, Culori, Wrongs and Goods are parallel lists indexed by group
		 * position. They are appended in the same branch as listDataHeader, so index n in each
		 * describes the nth group.
		 */
		ArrayList<String> Deschideri;
		ArrayList<String> IdDeschideri;
		ArrayList<String> Culori;
		ArrayList<String> Wrongs;
		ArrayList<String> Goods;
		ArrayList<String> Linii;
		
		String userLogat="";
		String trecereLogat="";
		/**
		 * Sent back to the caller on exit. It becomes "DA" after a full clear succeeds and is
		 * reset to "NU" after a later single-opening delete succeeds.
		 */
		String StatsCleared="NU";
	
		SharedPreferences pref;
		SharedPreferences.Editor editor;
		/**
		 * "DA" selects the dark layouts, dialog theme and text colours throughout this class; any
		 * other value, including a missing preference, gives the light ones.
		 */
		String DarkTheme="";
		
		/**
		 * Handles are kept only so onDestroy can cancel whichever tasks were started.
		 */
		AsyncTask mTask1;
		AsyncTask mTask2;
		AsyncTask mTask3;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The action bar feature must be requested before setContentView below, or requestFeature
		// throws; the bar is then hidden at once.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		this.getActionBar().hide();
		
		pref = getApplicationContext().getSharedPreferences("Chess4everPref", 0); // 0 - for private mode
		editor = pref.edit();
		DarkTheme=pref.getString("DarkTheme","");
		if (DarkTheme.equals("DA")){setContentView(R.layout.activity_training_stats_dark);} else{setContentView(R.layout.activity_training_stats);}
		progress=(ProgressBar) findViewById(R.id.progressBar1);
		progress.setVisibility(View.GONE);
		
		textVerif=(TextView) findViewById(R.id.textVerif);
		
		Button btnClear=(Button) findViewById(R.id.btnClear);
		btnClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder builder;
				if (DarkTheme.equals("DA")){ builder = new AlertDialog.Builder(TrainingStatsActivity.this, AlertDialog.THEME_HOLO_DARK);} 	else 	{builder = new AlertDialog.Builder(TrainingStatsActivity.this); }
				 
				   builder.setMessage("Are you sure you want to delete all stats?");

				   builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The spinner is hidden again in ClearStats.onPostExecute on both the
							// success and error paths.
							progress.setVisibility(View.VISIBLE);
							mTask2 = new ClearStats().execute();
						}
				   });
				   
				   builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
				   }
				   });
				   builder.show();
				
			}
		});
		
		// Preferinte
		userLogat=pref.getString("userLogat","");
		// The credentials must be read before the first task starts, because doInBackground sends
		// them.
		trecereLogat=pref.getString("trecereLogat","");
					
		progress.setVisibility(View.VISIBLE);
		mTask1 = new GetStats().execute();
			
	}
	
	/**
	 * Rows must arrive ordered so all rows of one opening are consecutive, because a new group
	 * starts whenever the opening name differs from the previous row's, and that name keys
	 * listDataChild. New lists and a new adapter are made on each call, so a reload after clear or
	 * delete replaces the old contents entirely.
	 */
	public void PopuleazaStats() {
			Deschideri=new ArrayList<String>();
			IdDeschideri=new ArrayList<String>();
			Culori=new ArrayList<String>();
			Wrongs=new ArrayList<String>();
			Goods=new ArrayList<String>();
			
			HashLinii = new HashMap<Integer, String>();
			HashNrMutari = new HashMap<Integer, String>();
			
		    // get the listview
			expListView = (ExpandableListView) findViewById(R.id.lvExp);

			// preparing list data
			prepareListData();

			listAdapter = new ExpandableListAdapter(getApplicationContext(), listDataHeader, listDataChild);

			// setting list adapter
			expListView.setAdapter(listAdapter);	
			
			// Listview child click listener
			expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

					Object ob=parent.getExpandableListAdapter().getChild(groupPosition,childPosition);
					String selected = ob.toString();
					String str2=selected.substring(selected.indexOf(":")+2);
					// Only children whose text contains "1." open a line. In the example, idLinie
					// is "12", pgn is "1. e4 e5" and numarMutari is "9".
					if (str2.indexOf("1.")>=0) {

						String idLinie=selected.substring(0,selected.indexOf(":")).replace("Line ","");
						String numarMutari=selected.substring(selected.indexOf("|")+1);
						String pgn=str2.substring(0,str2.indexOf("|"));
						
						Intent intent = new Intent(TrainingStatsActivity.this,ViewSingleLineActivity.class);
						intent.putExtra("IdLinie",idLinie);
						intent.putExtra("pgn",pgn);
						// The colour is taken from the parallel Culori list at the tapped child's
						// group index.
						intent.putExtra("culoare",Culori.get(groupPosition));
						intent.putExtra("NumarMutari",numarMutari);
						TrainingStatsActivity.this.startActivity(intent);
					}
					
					// Returning false leaves the default child-click handling in place after the
					// activity is started.
					return false;
					
				}
			});
			
			expListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							@Override
							public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
								final int itemType = ExpandableListView.getPackedPositionType(id);
								// Long presses on children return false below, so they fall
								// through to normal handling.
								if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) { 
								    // the flat position also counts expanded children, so the group index comes from the packed id
								    final int groupPos = ExpandableListView.getPackedPositionGroup(id); 
								    
								    // This value is captured as final so the dialog's Delete
								    // handler can pass it to the task after this method has
								    // returned.
								    final String IdDeschidere=IdDeschideri.get(groupPos);
								    
								    AlertDialog.Builder builder;
									if (DarkTheme.equals("DA")){ builder = new AlertDialog.Builder(TrainingStatsActivity.this, AlertDialog.THEME_HOLO_DARK);} 	else 	{builder = new AlertDialog.Builder(TrainingStatsActivity.this); }
								    
								    builder.setTitle("Delete opening stats");
									builder.setMessage("Are you sure you want to delete the stats for this opening?");
									
									builder.setIcon(R.drawable.red_delete_button);

		            				builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
		           					public void onClick(DialogInterface dialog, int id) {
										progress.setVisibility(View.VISIBLE);
										mTask3 = new DeleteStatsForOpening().execute(IdDeschidere);
										
		           					}
		            				});
		            				
		           				   builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		           				   public void onClick(DialogInterface dialog, int which) {dialog.cancel();
		           				   }
		            				});
		            				builder.show();
								    
								    return true; 
								} else { 
								    return false; 
								}
							}
		    			});
			
			
			// Stays "1" only if every parsed row reports both good and wrong as "0", which also
			// holds when json is empty; in that case the info dialog is shown.
			String HaiVerificare="1";
			// Popularea propriu-zisa a vectorilor
			int contor=-1;
			String Deschidere="";
			// Collects the children of the current group and is swapped for a fresh list once the
			// finished one is stored.
			List<String> listDataChildMutari = new ArrayList<String>();
		
			for (int i=0; i < json.length(); i++) {
				try {
				JSONObject c = json.getJSONObject(i);	
									
				// JSONObject.get throws when a key is missing, and the catch then skips just that
				// row.
				String IdDeschidere = c.get("IdDeschidere").toString();
				String NumeDeschidere = c.get("NumeDeschidere").toString();
				String Wrong = c.get("wrong").toString();
				String Good = c.get("good").toString();
				String IdLinie=c.get("IdLinie").toString();
				String Linie=c.get("Linie").toString();
				String rezultat=c.get("rezultat").toString();
				String Culoare=c.get("Culoare").toString();
				String NrMutari=c.get("NrMutari").toString();
						
				// fiind ordonare dupa deschidere, linia se adauga direct intr-o psozitie libera (contor de pozitii libere)
				if (!NumeDeschidere.equals(Deschidere)) {
					// Adaugare deschidere
					
					Deschideri.add(NumeDeschidere);
					IdDeschideri.add(IdDeschidere);
					Culori.add(Culoare);
					// Wrongs and Goods come from the first row of each opening; later rows of the
					// same opening do not change them.
					Wrongs.add(Wrong);
					Goods.add(Good);
					
					// deschidere
					    listDataHeader.add(NumeDeschidere);
					    // Adding child data
					    if (contor>-1) {
					    	// Stores the finished group's children under its name before the next
					    	// group starts. This step is skipped for the very first group, which
					    	// has no predecessor.
					    	listDataChild.put(listDataHeader.get(contor), listDataChildMutari); // Header, Child data
					    
					    // trecere linie noua;
					    	listDataChildMutari = new ArrayList<String>();
					    }
					    contor=contor+1;
					    
					    Deschidere=NumeDeschidere;
				}
				
				// Only rows with rezultat "0" become children, and rows of any other colour add
				// none. The suffix after "|" is derived from NrMutari: "5" gives "9" for white and
				// "10" for black.
				if (Culoare.equals("white")) {
			    	if (rezultat.equals("0")) {
			    		listDataChildMutari.add("Line " + IdLinie + ":" + "\n" + Linie +"|"+String.valueOf(2*Integer.parseInt(NrMutari)-1));
			    	}
				} else { 
					 if (Culoare.equals("black")) {
					    	if (rezultat.equals("0")) {
					    		listDataChildMutari.add("Line " + IdLinie + ":" + "\n" + Linie +"|"+String.valueOf(2*Integer.parseInt(NrMutari)));
					    	}
					}
				}
				

				 // The last row closes the current group, since no later name change would store
				 // it. For rows A, A, B, A is stored when B starts at i=2, and B is stored here at
				 // that same i=2.
				 if (Integer.valueOf(i).equals(json.length()-1)) {
					listDataChild.put(listDataHeader.get(contor), listDataChildMutari);
				 }	
				
				// One non-zero good or wrong count in any row is enough to suppress the
				// empty-stats dialog.
				if (!Good.equals("0") || !Wrong.equals("0")){
					HaiVerificare="0";
				}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if (HaiVerificare.equals("1")) {
				showCustomDialog();
			}
		
	}
	 
	
	/**
	 * Makes a fresh header list and map; the adapter built afterwards keeps references to these
	 * same objects.
	 */
	private void prepareListData() {
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
    }
	
	// exit!
	 public void goBack(View v){
		 Intent i=new Intent();
		 // Returns the same result as onBackPressed, so the caller learns whether a full clear
		 // happened on this screen.
		 i.putExtra("StatsCleared",StatsCleared);
		 setResult(Activity.RESULT_OK,i);
		
		 finish();
	} 
	
	 @Override
		public void onBackPressed()
		{
			 Intent i=new Intent();
			 i.putExtra("StatsCleared",StatsCleared);
			 setResult(Activity.RESULT_OK,i);
			
			 finish();
		}
	
	
	// -----------------------
	// GetStats
	// -----------------------
	 public class GetStats extends AsyncTask<String, Void, String> {
			/**
			 * Set when building or sending the request throws; onPostExecute then only shows a
			 * toast and leaves the current list as it is.
			 */
			boolean err=false;
			@Override
			protected String doInBackground(String... arg0) {
				try    
				{
				    JSONParser JSON = new JSONParser();
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("client", userLogat));
					params.add(new BasicNameValuePair("trecere", trecereLogat));
					
					// If the request throws, json stays this empty array, but err is set, so
					// onPostExecute does not rebuild the list and shows the error.
					json = new JSONArray(new ArrayList<Object>());
					
					// The random t value gives each request a different URL, so a cache keyed by
					// URL cannot return an earlier reply.
					json = JSON.makeHttpRequest(getString(R.string.server_url) + "app/java_get_training_stats.php?t="+Math.random(),"POST",params);
					
				}        
				catch (Exception e) {err=true;}	
				return null;
				
			}
			
			@Override
			protected void onPostExecute(String result) 
			{
			 // onPostExecute runs on the UI thread after doInBackground has finished, so json
			 // already holds the new reply here.
			 if (!err) {
				 PopuleazaStats();
				 progress.setVisibility(View.GONE);
			 } else {
				 progress.setVisibility(View.GONE);
				 Toast.makeText(getApplicationContext(), "Error! Please retry!", Toast.LENGTH_SHORT).show();
			 }
			}
		}
	 
	// -----------------------------------------
	// ClearStats
	// -----------------------------------------
	public class ClearStats extends AsyncTask<String, Void, String> {
		boolean err=false;
		@Override
		protected String doInBackground(String... arg0) {
			try    
			{
			    JSONParser JSON = new JSONParser();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("client", userLogat));
				params.add(new BasicNameValuePair("trecere", trecereLogat));
										
				json = new JSONArray(new ArrayList<Object>());
				
				// The clear endpoint's reply becomes json, and PopuleazaStats below rebuilds the
				// screen from it.
				json = JSON.makeHttpRequest(getString(R.string.server_url) + "app/java_delete_training_stats.php?t="+Math.random(),"POST",params);
				
			}        
			catch (Exception e) {err=true;}	
			return null;
			
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			if (!err) {
				 PopuleazaStats();
				 progress.setVisibility(View.GONE);
				 // Set only on success, so a failed clear still reports "NU" unless an earlier
				 // clear succeeded.
				 StatsCleared="DA";
			 } else {
				 progress.setVisibility(View.GONE);
				 Toast.makeText(getApplicationContext(), "Error! Please retry!", Toast.LENGTH_SHORT).show();
			 }
		}
	}
	
	// -----------------------------------------
	// DeleteStatsForOpening
	// -----------------------------------------
	public class DeleteStatsForOpening extends AsyncTask<String, Void, String> {
		boolean err=false;
		
		String paramIdDeschidere="";
		
		@Override
		protected String doInBackground(String... arg0) {
			// The opening id is the single argument passed to execute by the long-press dialog.
			paramIdDeschidere=arg0[0];
			
			try    
			{
			    JSONParser JSON = new JSONParser();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("client", userLogat));
				params.add(new BasicNameValuePair("trecere", trecereLogat));
				params.add(new BasicNameValuePair("IdDeschidere", paramIdDeschidere));
										
				json = new JSONArray(new ArrayList<Object>());
				
				json = JSON.makeHttpRequest(getString(R.string.server_url) + "app/java_delete_training_stats_single.php?t="+Math.random(),"POST",params);
				
			}        
			catch (Exception e) {err=true;}	
			return null;
			
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
	 
		 // Procesare raspuns
		
		if (!err) {
			 PopuleazaStats();
			 progress.setVisibility(View.GONE);
			 // A successful single delete resets the flag, even if all stats were cleared earlier
			 // on this screen.
			 StatsCleared="NU";
		 } else {
			 progress.setVisibility(View.GONE);
			 Toast.makeText(getApplicationContext(), "Error! Please retry!", Toast.LENGTH_SHORT).show();
		 }
		}
	}
	
	// custom dialog
		protected void showCustomDialog() {
			 
		    final Dialog dialog;
		    
		    // The style is applied to the dialog's window before its content is set.
		    dialog = new Dialog(this, R.style.D1NoTitleDim);
		    
		    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    if (DarkTheme.equals("DA")) {
			    dialog.setContentView(R.layout.text_info_stats_dark);    
			} else {
			    dialog.setContentView(R.layout.text_info_stats);
			}
		    
		    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		    params.copyFrom(dialog.getWindow().getAttributes());
		    int Latime=WindowManager.LayoutParams.WRAP_CONTENT;
		    int Inaltime=WindowManager.LayoutParams.WRAP_CONTENT;
		    
			params.width = Latime;
			params.height = Inaltime;
			// Dims the activity behind the wrap-content dialog to 70 percent.
			params.dimAmount = 0.7f;

			Window window = dialog.getWindow();
			window.setAttributes(params);
			
			TextView text = (TextView) dialog.findViewById(R.id.textInfo);
			
			Button btnOk=(Button) dialog.findViewById(R.id.btnOk);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
					
			dialog.show();
			     
			}
	
		@Override
		public void onDestroy()
		{
	
			super.onDestroy();
			
			
			// The load, clear and delete tasks are cancelled here, so none rebuilds the list or
			// shows a dialog after the screen is gone.
			if (mTask1!=null) {
				// cancel(true) also interrupts the worker thread if a request is still running.
				mTask1.cancel(true);
			}
			if (mTask2!=null) {
				mTask2.cancel(true);
			}
			if (mTask3!=null) {
				mTask3.cancel(true);
			}
			
		}
	
	/**
	 * Besides the lists passed in, this adapter reads the activity's Wrongs, Goods and DarkTheme
	 * directly, so those must stay in step with the header list it was built with.
	 */
	public class ExpandableListAdapter extends BaseExpandableListAdapter {
	 
	    private Context _context;
	    private List<String> _listDataHeader; // header titles
	    // child data in format of header title, child title
	    private HashMap<String, List<String>> _listDataChild;
	 
	    public ExpandableListAdapter(Context context, List<String> listDataHeader,
	            HashMap<String, List<String>> listChildData) {
	        this._context = context;
	        this._listDataHeader = listDataHeader;
	        this._listDataChild = listChildData;
	    }
	 
	    @Override
	    public Object getChild(int groupPosition, int childPosititon) {
	        // The child is found through the group's title, so every header must have an entry in
	        // the map.
	        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
	                .get(childPosititon);
	    }
	 
	    @Override
	    public long getChildId(int groupPosition, int childPosition) {
	        return childPosition;
	    }
	 
	    @Override
	    public View getChildView(int groupPosition, final int childPosition,
	            boolean isLastChild, View convertView, ViewGroup parent) {
	 
	    	String childText 	= (String) getChild(groupPosition, childPosition);
	    	String str1			=childText.substring(0,childText.indexOf(":"));
	    	String str2			=childText.substring(childText.indexOf(":")+1);
	    	str2=str2.substring(0,str2.indexOf("|"));
	    	
	        if (convertView == null) {
	            LayoutInflater infalInflater = (LayoutInflater) this._context
	                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            if (DarkTheme.equals("DA")){convertView = infalInflater.inflate(R.layout.list_item_dark, null);} else{ convertView = infalInflater.inflate(R.layout.list_item, null);}
	        }
	 
	        TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
	        
	        // Html.fromHtml treats the leading newline as plain whitespace, so the <br> is what
	        // puts the moves on their own row.
	        txtListChild.setText(Html.fromHtml("<b>"+str1+"</b><br>"+str2));
	       
	        // The word "failed" anywhere in the child string, including the move text, turns it
	        // red.
	        if (childText.indexOf("failed")>=0) {
	        	txtListChild.setTextColor(Color.parseColor("#FF0000"));
	        } else {
	        	if (DarkTheme.equals("DA")){txtListChild.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));} else{ txtListChild.setTextColor(Color.parseColor("#000000"));}
	        }
	        
	        return convertView;
	    }
	 
	    @Override
	    public int getChildrenCount(int groupPosition) {
	        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
	                .size();
	    }
	 
	    @Override
	    public Object getGroup(int groupPosition) {
	        return this._listDataHeader.get(groupPosition);
	    }
	 
	    @Override
	    public int getGroupCount() {
	        return this._listDataHeader.size();
	    }
	 
	    @Override
	    public long getGroupId(int groupPosition) {
	        return groupPosition;
	    }
	 
	    @Override
	    public View getGroupView(int groupPosition, boolean isExpanded,
	            View convertView, ViewGroup parent) {
	        String headerTitle = (String) getGroup(groupPosition);
	        if (convertView == null) {
	            LayoutInflater infalInflater = (LayoutInflater) this._context
	                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            if (DarkTheme.equals("DA")){convertView = infalInflater.inflate(R.layout.list_group_dark, null);} else{ convertView = infalInflater.inflate(R.layout.list_group, null);}
	        }
	 
	        TextView lblListHeader = (TextView) convertView
	                .findViewById(R.id.lblListHeader);
	        lblListHeader.setTypeface(null, Typeface.BOLD);
	        lblListHeader.setText(headerTitle);
	        
	        TextView textFailed = (TextView) convertView
	                .findViewById(R.id.textFailed);
	        
	        // Wrong "2" and good "3" show "Failed: 2 / 5" in red; wrong "0" and good "4" show "4 /
	        // 4" in green.
	        if (!Wrongs.get(groupPosition).equals("0")) {
	        	textFailed.setText("Failed: " + Wrongs.get(groupPosition) + " / "+ (Integer.valueOf(Wrongs.get(groupPosition))+Integer.valueOf(Goods.get(groupPosition))));
	        	textFailed.setTextColor(getResources().getColor(R.color.rosu));
	        } else {
	        	textFailed.setText(Goods.get(groupPosition)+" / "+ (Integer.valueOf(Wrongs.get(groupPosition))+Integer.valueOf(Goods.get(groupPosition))));
	        	textFailed.setTextColor(getResources().getColor(R.color.verde));
	        }
	        
	        return convertView;
	    }
	 
	    @Override
	    public boolean hasStableIds() {
	        // Ids are plain positions, which change whenever PopuleazaStats rebuilds the data.
	        return false;
	    }
	 
	    @Override
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	        // Children must be selectable for the onChildClick listener to receive taps.
	        return true;
	    }
	}

}
