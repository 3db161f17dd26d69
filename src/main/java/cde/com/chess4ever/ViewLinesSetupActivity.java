/*
 * Lets the logged-in user pick one of their openings from a spinner and browse that opening's
 * lines, then opens a tapped line in ViewLinesActivity. onCreate starts PopuleazaDeschideri, which
 * posts the stored credentials to the server and fills the parallel opening lists and the spinner.
 * Each spinner selection cancels any running GetLines and starts a new one for that opening id.
 * GetLines fills the parallel NrLinii, Linii and NrMaxMutare lists, binds them to
 * CustomArrayAdapter and wires row taps. A stored line id per opening, kept as JSON in shared
 * preferences, is reloaded in onResume to highlight that row in green and is used to scroll to it.
 */
package cde.com.chess4ever;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewLinesSetupActivity extends Activity {

	ProgressBar progress;
	ListView listView1;
	TextView textVerif;

	String userLogat = "";
	String trecereLogat = "";	
	String FlagBug = "1";
	
	/**
	 * Opening id sent by GetLines; stays "0" until the spinner reports a selection.
	 */
	String IdDeschidereSelectata = "0";
	String CuloareSelectata = "";
	
	/**
	 * Set from the "DeschidereSelectata" field of the openings response; when positive, the
	 * spinner is moved to that opening.
	 */
	Integer DeschidereStudy = 0;

	// Creating Arrays objects
	ArrayList<String> IdDeschideri;
	/**
	 * Deschideri, IdDeschideri and Culori are parallel: index i of each describes spinner item i.
	 */
	ArrayList<String> Deschideri;
	ArrayList<String> Culori;
	/**
	 * Linii, NrMaxMutare and NrLinii are parallel, indexed by list row; the adapter is built on
	 * NrLinii.
	 */
	ArrayList<String> Linii;
	ArrayList<String> NrMaxMutare;
	ArrayList<String> NrLinii;
	
	/**
	 * Maps an opening id to its spinner position, so DeschidereStudy can be turned into a
	 * selection index.
	 */
	HashMap<Integer, Integer> HashDeschideri;
	/**
	 * Opening id (as a string) to a line id; the matching row is drawn green and scrolled to.
	 */
	HashMap<String, Integer> HashDeschideriLinie;

	CustomArrayAdapter adapter = null;

	JSONArray json;
	JSONArray jsonLinii;
	
	SharedPreferences pref;
	SharedPreferences.Editor editor;

	String DarkTheme = "";
	
	/**
	 * Kept so onDestroy and a new spinner selection can cancel a running request.
	 */
	AsyncTask mTask1 = null;
	AsyncTask mTask2 = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, otherwise Android throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		pref = getApplicationContext().getSharedPreferences("Chess4everPref", 0);
		editor = pref.edit();
		DarkTheme = pref.getString("DarkTheme", "");
		if (DarkTheme.equals("DA")) {
			setContentView(R.layout.activity_view_lines_setup_dark);
		} else {
			setContentView(R.layout.activity_view_lines_setup);
		}
		HashDeschideri = new HashMap<Integer, Integer>();
		// loadMap returns an empty map when nothing is stored, so the null check is only a
		// fallback.
		HashDeschideriLinie = loadMap();
		if (HashDeschideriLinie == null) { HashDeschideriLinie = new HashMap<String, Integer>(); }

		progress = (ProgressBar) findViewById(R.id.progressBar1);
		progress.setVisibility(View.GONE);

		userLogat = pref.getString("userLogat","");
		trecereLogat = pref.getString("trecereLogat","");

		textVerif = (TextView) findViewById(R.id.textVerif);
		
		listView1 = (ListView) findViewById(R.id.listView1);

		// The spinner is empty until the openings request finishes, so the progress bar shows from
		// the start.
		progress.setVisibility(View.VISIBLE);
		mTask1 = new PopuleazaDeschideri().execute();
	}
	
	public void goBack(View v) {
		finish();
	}

	/**
	 * Serialises the map as a JSON object; its Integer keys become JSON string keys, matching the
	 * String keys loadMap reads back under the same preference key.
	 */
	private void saveMap(HashMap<Integer, Integer> inputMap){

	  SharedPreferences pSharedPref = getApplicationContext().getSharedPreferences("Chess4everPref", 0);

	  if (pSharedPref != null){
	    JSONObject jsonObject = new JSONObject(inputMap);
	    String jsonString = jsonObject.toString();
	    SharedPreferences.Editor editor = pSharedPref.edit();
	    editor.remove("HashDeschideriLinie").commit();
	    editor.putString("HashDeschideriLinie", jsonString);
	    editor.commit();      
	  }
	}

	  private HashMap<String, Integer> loadMap(){
		  HashMap<String, Integer> outputMap = new HashMap<String, Integer>();
		  SharedPreferences pSharedPref = getApplicationContext().getSharedPreferences("Chess4everPref", 0);
		  try{
			  if (pSharedPref != null){
				  
				  // A missing preference falls back to "{}", giving an empty map.
				  String jsonString = pSharedPref.getString("HashDeschideriLinie", (new JSONObject()).toString());
				  JSONObject jsonObject = new JSONObject(jsonString);
				  Iterator<String> keysItr = jsonObject.keys();
				  while(keysItr.hasNext()) {
					  String key = keysItr.next();
					  // Whole-number JSON values parse as Integer; any other value type makes the
					  // cast throw, and the map returned holds only the keys read before that.
					  Integer value = (Integer) jsonObject.get(key);
					  outputMap.put(key, value);
				  }
			  }
		  } 	catch (Exception e) {
			  e.printStackTrace();
			  Log.e("ERR loadMap()", ": " + e.toString());
		  }

		  return outputMap;
	  }

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Cancelling with interrupt keeps onPostExecute from running against a destroyed activity,
	    // since AsyncTask calls onCancelled instead.
	    if (mTask1 != null) mTask1.cancel(true);
	    if (mTask2 != null) mTask2.cancel(true);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();

	    // Reloaded on every resume so rows reflect any value saved to preferences while this
	    // screen was in the background; notifyDataSetChanged then redraws the highlight.
	    HashDeschideriLinie = loadMap();
	    if (HashDeschideriLinie == null) {  
	    	HashDeschideriLinie = new HashMap<String, Integer>();
	    } 
	    try {
		    if (adapter != null) {
		    	adapter.notifyDataSetChanged();		    	
		    }
	    } catch (Exception e) { Log.e("ERR adapter.notifyDataSetChanged()", ": " + e.toString()); }
	    
	}

	public class CustomArrayAdapter extends ArrayAdapter<String> {
		
		private final Context context;
		private final ArrayList<String> values;
		
		public CustomArrayAdapter (Context context, ArrayList<String> values) {
			super(context, R.layout.item_linie, values);
			this.context = context;
			this.values = values;  
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View rowView = null;
			if (DarkTheme.equals("DA")) {
				rowView = inflater.inflate(R.layout.item_linie_dark, parent, false);
			} else {
				rowView = inflater.inflate(R.layout.item_linie, parent, false);
			}
		 
		    TextView textNumar = (TextView) rowView.findViewById(R.id.textIdLinie);
		    TextView textView = (TextView) rowView.findViewById(R.id.textLinie);
		    // Ids containing "xc4ex" mark heading rows rather than playable lines
		    if (NrLinii.get(position).indexOf("xc4ex") >= 0) {
		    	textNumar.setText("");
		    	textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		    	textView.setText(Linii.get(position));
		    	textView.setTypeface(null, Typeface.BOLD);
		    	// Heading rows get no number, a larger bold font and the "sticky" tag.
		    	rowView.setTag("sticky");
		    } else {
			    textNumar.setText(NrLinii.get(position) + ".");
		    	textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		    	textView.setTypeface(null, Typeface.NORMAL); 
		    	rowView.setTag("");
			    try {
				   // The line id is parsed to an Integer and compared with the stored one, so only
				   // the stored line for the selected opening turns green.
				   if (HashDeschideriLinie.get(IdDeschidereSelectata) != null &&
					   HashDeschideriLinie.get(IdDeschidereSelectata).equals(Integer.parseInt(NrLinii.get(position)))) {
					   // The line text is split at its first double space. For "1.e4 e5  Nf3" the
					   // first part is "1.e4 e5" and the rest "  Nf3". Here both parts are green;
					   // otherwise the rest is red. With no double space, indexOf is -1, substring
					   // throws, and the row keeps its layout's default text.
					   textView.setText(Html.fromHtml(
		    				     ("<font color=#309800>"+Linii.get(position).substring(0, Linii.get(position).indexOf("  "))+"</font>"
		    				       +"<font color=#309800>"+Linii.get(position).substring(Linii.get(position).indexOf("  "))+"</font>")
		    				));
					   textNumar.setTextColor(getResources().getColor(R.color.verde)); 
				   } else {
					   if (DarkTheme.equals("DA")) {
						   // DARKTHEME:
						    textView.setText(Html.fromHtml(
				    				     ("<font color=#CCCCCC>"+Linii.get(position).substring(0, Linii.get(position).indexOf("  "))+"</font>"
				    				       +"<font color=#FF0000>"+Linii.get(position).substring(Linii.get(position).indexOf("  "))+"</font>")
						    		   ));	
						    textNumar.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
					   } else {
						    textView.setText(Html.fromHtml(
				   				    ("<font color=#000000>"+Linii.get(position).substring(0, Linii.get(position).indexOf("  "))+"</font>"
				    					+"<font color=#FF0000>"+Linii.get(position).substring(Linii.get(position).indexOf("  "))+"</font>")
						    	));
						    textNumar.setTextColor(getResources().getColor(R.color.negru));   
					   }
				   }
			    } catch (Exception e) { 
			    	Log.e("ERR Hash Lines", ": " + e.toString());
			    }
		    }
		 
		    return rowView;
		}
	
	}

	/**
	 * Builds a new TextView for every call instead of reusing views. The closed spinner follows
	 * the theme, while the drop-down list is always black on light grey.
	 */
	public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

		private ArrayList<String> asr;
		private final Context activity;

		public CustomSpinnerAdapter(Context context, ArrayList<String> assetRatio) {
			asr = assetRatio;
			activity = context;
		}

		@Override
		public int getCount() {
			return asr.size();
		}

		@Override
		public Object getItem(int i) {
			return asr.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getDropDownView(int position, View convertView, 
				ViewGroup parent) {
			TextView txt = new TextView(getApplicationContext());
			txt.setPadding(16,16,16,16);
			txt.setTextSize(18);
			txt.setGravity(Gravity.CENTER_VERTICAL);
			txt.setText(asr.get(position));
			txt.setTextColor(Color.parseColor("#000000"));
			txt.setBackgroundColor(Color.parseColor("#DDDDDD"));

			return txt;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			TextView txt = new TextView(getApplicationContext());
			txt.setGravity(android.view.Gravity.CENTER);
			txt.setPadding(16,16,16,16);
			txt.setTextSize(16);
			if (DarkTheme.equals("DA")) {
				txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down_dark, 0);			
			} else {
				txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down, 0);				
			}
			txt.setText(asr.get(i));
			if (DarkTheme.equals("DA")) {
				txt.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));								
			} else {
				txt.setTextColor(Color.parseColor("#000000"));								
			}
			txt.setSingleLine();
			// Marquee ellipsizing keeps long opening names on a single line.
			txt.setEllipsize(TextUtils.TruncateAt.MARQUEE);

			return txt;

		}
	}

	public class PopuleazaDeschideri extends AsyncTask<String, Void, String> {
		
		boolean err = false;
		
		/**
		 * Runs off the UI thread and only stores the response in json. Any exception sets err,
		 * which onPostExecute checks.
		 */
		protected String doInBackground(String... args) {
			JSONParser jParser = new JSONParser();
			// Building Parameters
			try {	
				// Getting JSON from URL
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("client",userLogat));
				params.add(new BasicNameValuePair("trecere",trecereLogat));
				json = new JSONArray(new ArrayList<String>());
				// The random query value makes every request URL different.
				json = jParser.makeHttpRequest(getString(R.string.server_url) + "app/java_get_deschideri_fara_all.php?t=" + 
						Math.random(), "POST", params);
				Log.e("Details json", json.toString());
			} catch (Exception e) {
				err = true;
			}
			return null;
		}

		protected void onPostExecute(String file_url) {	
			// When the request failed, nothing is filled in and the error is shown.
			if (!err) {
				Deschideri = new ArrayList<String>();
				IdDeschideri = new ArrayList<String>();
				Culori = new ArrayList<String>();

				try{
					// Getting Array of Deschideri
					for (int i=0; i<json.length(); i++) {
						try {						
							// A row missing any of its fields throws before the adds, so the three
							// opening lists stay the same length.
							JSONObject c = json.getJSONObject(i);					
							// Storing  JSON item in a Variable
							String IdDeschidere = c.get("IdDeschidere").toString();
							String NumeDeschidere = c.get("NumeDeschidere").toString();
							String Culoare = c.get("Culoare").toString();
							
							Deschideri.add(NumeDeschidere); 
							IdDeschideri.add(IdDeschidere); 
							Culori.add(Culoare); 
                            
                            // Overwritten for every row, so the value from the last parsed row
                            // wins.
                            DeschidereStudy = Integer.valueOf(c.get("DeschidereSelectata").toString());
                            HashDeschideri.put(Integer.valueOf(IdDeschidere), i);
                            
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					Spinner sp = (Spinner) findViewById(R.id.spinnerCustom);
					// The spinner adapter shares the Deschideri list that onItemSelected indexes
					// alongside IdDeschideri and Culori.
					sp.setAdapter(new CustomSpinnerAdapter(getApplicationContext(), 
							Deschideri));
					sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							IdDeschidereSelectata = IdDeschideri.get(position); 
							CuloareSelectata = Culori.get(position);
							
							// Cancelling the previous GetLines keeps its onPostExecute from
							// replacing the lines of the newly selected opening.
							if (mTask2 != null) {
								mTask2.cancel(true);
						    }
							progress.setVisibility(View.VISIBLE);
			    			mTask2 = new GetLines().execute();					        		
						}
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
							
						} } );
					
		            if (DeschidereStudy > 0) {
		            	// setSelection triggers onItemSelected, which loads that opening's lines.
		            	// An id missing from HashDeschideri makes the unboxing throw, which the
		            	// catch below turns into the error text.
		            	sp.setSelection(HashDeschideri.get(DeschidereStudy));
		            }
					
					// With fewer than two openings the user is told to build a repertoire first.
					if (Deschideri.size() < 2) {
						progress.setVisibility(View.GONE);
						textVerif.setText("You don't have a repertoire yet!\nPlease create one first!");
					} else {
						textVerif.setText("");					
					}
				} catch (Exception e) { 
					Log.e("ERR PopuleazaDeschideri", ": " + e.toString()); 
					textVerif.setText("Error loading opening lines. Please retry!");
					progress.setVisibility(View.GONE);							
				}
			} else {
				textVerif.setText("Error loading opening lines. Please retry!");
				progress.setVisibility(View.GONE);
			}
		}
	}
	

	// Incarca liniile deschiderii in functie de spinnerul Deschideri
	public class GetLines extends AsyncTask<String, Void, String> {
		
		boolean err = false;

		/**
		 * Sends the selected opening id with the credentials and stores the response in jsonLinii;
		 * any exception sets err.
		 */
		protected String doInBackground(String... args) {
			JSONParser jParser = new JSONParser();
			// Building Parameters
			try {
				// Getting JSON from URL
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("client",userLogat));
				params.add(new BasicNameValuePair("trecere",trecereLogat));
				params.add(new BasicNameValuePair("IdDeschidere",IdDeschidereSelectata));
				jsonLinii = new JSONArray(new ArrayList<String>());
				jsonLinii = jParser.makeHttpRequest(getString(R.string.server_url) + "app/java_get_linii.php?t=" + 
						Math.random(), "POST", params);			
			} catch (Exception e) {
				err = true;
			}
			return null;
		}
	
		protected void onPostExecute(String file_url) {
			// When the request failed, nothing is filled in and the error is shown.
			if (!err) {
				NrLinii = new ArrayList<String>();					
				Linii = new ArrayList<String>();					
				NrMaxMutare = new ArrayList<String>();
			
				try{		
					for (int i=0; i<jsonLinii.length(); i++) {
						try {	
							JSONObject cLinii = jsonLinii.getJSONObject(i);					
							// Storing  JSON item in a Variable								
							String NrLinieNu = cLinii.get("IdLinie").toString();
							String LinieStr = cLinii.get("Linie").toString();
							String NrMaxMutareLinie = cLinii.get("NrMaxMutare").toString();
							// All three values are read before any add, so a bad row is skipped in
							// every list and the lists stay parallel.
							NrLinii.add(NrLinieNu); 
							Linii.add(LinieStr); 
							NrMaxMutare.add(NrMaxMutareLinie); 
						
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					
					
					// Replacing the adapter discards the previous opening's rows; getView reads
					// Linii through the same positions.
					adapter = new CustomArrayAdapter(getApplicationContext(), NrLinii);
					listView1.setAdapter(adapter);			

					listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				        @Override
						public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				        	// Taps on heading rows are ignored.
				        	if (NrLinii.get(position).indexOf("xc4ex") < 0) {
								Log.e("CuloareSelectata", ": " + CuloareSelectata);
								int NumarMaximMutari;
								// Counts half-moves from the full-move count. With NrMaxMutare "5"
								// a black line gives 10 and a white line gives 9, since White
								// moves first.
								if (CuloareSelectata.equals("black")) {
									NumarMaximMutari = Integer.valueOf(NrMaxMutare.get(position)) * 2;	
								} else {
									NumarMaximMutari = Integer.valueOf(NrMaxMutare.get(position)) * 2 - 1;
								}
			    				
								String AreTitluri = "NU";
								// A heading in the first row tells the next screen that the list
								// contains title rows.
								if (NrLinii.get(0).contains("xc4ex")) {
									AreTitluri = "DA";
								}
			    				
								Intent ActiuneDeschidere = new Intent(ViewLinesSetupActivity.this, ViewLinesActivity.class);
								ActiuneDeschidere.putExtra("IdLinie", NrLinii.get(position));
								ActiuneDeschidere.putExtra("pgn", Linii.get(position));
			    				ActiuneDeschidere.putExtra("culoare", CuloareSelectata);
			    				ActiuneDeschidere.putExtra("NumarMutari", String.valueOf(NumarMaximMutari));
			    				// Passes the whole list so the next screen can step through
			    				// neighbouring lines from Pozitie.
			    				ActiuneDeschidere.putExtra("Linii", Linii);
			    				ActiuneDeschidere.putExtra("NrMaxMutare", NrMaxMutare);
			    				ActiuneDeschidere.putExtra("NrLinii", NrLinii);
								ActiuneDeschidere.putExtra("Pozitie", String.valueOf(position));
								ActiuneDeschidere.putExtra("AreTitluri", AreTitluri);
				    			ActiuneDeschidere.putExtra("IdDeschidere", IdDeschidereSelectata);
								startActivity(ActiuneDeschidere);
			        		}
				        }
				    });
					
					try {
						// Scroll to the last line studied for this opening
						if (HashDeschideriLinie.get(IdDeschidereSelectata) > 0) {
							Handler handler = new Handler();
						    // Posting with zero delay runs the scroll after the ListView has laid
						    // out the new adapter. If the stored id is not in NrLinii, indexOf
						    // gives -1 and the silent catch skips the scroll.
						    handler.postDelayed(new Runnable() {
						        public void run() {
						        	try {
						        		listView1.smoothScrollToPositionFromTop(NrLinii.indexOf(String.valueOf(HashDeschideriLinie.get(IdDeschidereSelectata))),
									    	0, 200);
						        	} catch (Exception e) {	}
						        }
						    }, 0);
						}
					} catch (Exception e) {
						Log.e("ERR smoothScrollToPosition", ": " + e.toString());	
					}					
				} catch (Exception e) { 
					Log.e("ERR GetLines", ": " + e.toString());
					textVerif.setText("Error loading opening lines. Please retry!");
				}
					
				// The progress bar is hidden whether or not parsing succeeded.
				progress.setVisibility(View.GONE);
			} else {
				// The rows shown are the previous opening's; a tap would open one with the
				// newly selected opening's id and colour.
				listView1.setAdapter(null);
				textVerif.setText("Error loading opening lines. Please retry!");
				progress.setVisibility(View.GONE);
			}
		}
	}

}
