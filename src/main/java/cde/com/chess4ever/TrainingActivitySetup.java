/*
 * Lets the user pick an opening and a variant from their repertoire, then starts TrainingActivity
 * with the chosen colour, line mode and line range. onCreate picks the layout from the DarkTheme
 * preference, wires the listeners and runs PopuleazaDeschideri, which posts the stored login
 * values to the server and fills the opening lists and first spinner. Loading the openings, and
 * picking an opening when more than one entry exists, runs PopuleazaVariante, which fills the
 * second spinner and enables Start. Spinner and radio listeners write shared selection fields that
 * the Start handler packs into the Intent. onActivityResult refreshes the from-line field and
 * reloads the variants.
 */
package cde.com.chess4ever;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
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

public class TrainingActivitySetup extends Activity {
	Button btnStart;
	ProgressBar progress;
	ImageView btnStats;
	
	/**
	 * Written by PopuleazaDeschideri on its background thread and read only in its onPostExecute
	 * on the UI thread.
	 */
	JSONArray json;
	/**
	 * Variants response: set in PopuleazaVariante.doInBackground and parsed in its onPostExecute.
	 */
	JSONArray jsonVariante;
	
	//SP
    SharedPreferences pref;  
    SharedPreferences.Editor editor;
    String userLogat="";
    String trecereLogat="";
    
    /**
     * Holds the openings task; mTask2 holds only the variants task started by an opening
     * selection. onDestroy cancels whichever of the two is set.
     */
    AsyncTask mTask1;
    AsyncTask mTask2;
    
    /**
     * The five opening lists are parallel: index i in each describes the same server row, and a
     * first-spinner position indexes them directly. Position 0 is treated by the selection
     * listener as the all-openings entry.
     */
    ArrayList<String> Deschideri=new ArrayList<String>();
    ArrayList<String> IdDeschideri=new ArrayList<String>();
    ArrayList<String> Culori=new ArrayList<String>();
    /**
     * The four variant lists are parallel in the same way, indexed by the second spinner's
     * position.
     */
    ArrayList<String> Variante=new ArrayList<String>();
    ArrayList<String> IdVariante=new ArrayList<String>();
    ArrayList<String> IdVarianteLineMin=new ArrayList<String>();
    ArrayList<String> IdVarianteLineMax=new ArrayList<String>();
    ArrayList<String> DeschideriFrom=new ArrayList<String>();
    ArrayList<String> DeschideriMaxLines=new ArrayList<String>();
    
    String FlagBug="1";
    /**
     * "0" in either id means no specific opening or variant; it is what the listeners store for
     * spinner position 0.
     */
    String IdDeschidereSelectata="0";
    String IdVariantaSelectata="0";
    String LinesSelectat="random";
    String CuloareSelectata="white";
    /**
     * Ends as the DeschidereSelectata value of the last parsed row; above zero, the spinner
     * preselects that opening.
     */
    Integer DeschidereStudy=0;
    /**
     * Strings from the server, parsed with Integer.valueOf only when Start is pressed; the
     * defaults 1 and 9999 mean the whole range.
     */
    String LineNumberMin="1";
    String LineNumberMax="9999";
    /**
     * "DA" while spinner position 0 is chosen, "NU" for a specific opening; it decides whether
     * Start reads the colour radio group.
     */
    String ToateDeschiderile = "DA";
    String DarkTheme="";
    
    RadioGroup radioGroupCuloare;
    RadioGroup radioGroupLines;
    
    RelativeLayout rl_from;
    RelativeLayout rl_lines;
    RelativeLayout rl_culoare;
    
    EditText editFromLine;
    
    /**
     * Maps an opening id to its spinner position, e.g. id 17 in row 3 gives 17 to 3, so
     * DeschidereStudy can be turned into a setSelection index.
     */
    HashMap<Integer, Integer> HashDeschideri;
    
    TextView textNrTotalLinii;
    TextView textVerif;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);     
        
        // The action bar feature must be requested before setContentView, or the window throws;
        // the bar is then hidden straight away.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		
        this.getActionBar().hide(); 
        
        //SP
        pref = getApplicationContext().getSharedPreferences("Chess4everPref", 0);
		editor = pref.edit();
		DarkTheme = pref.getString("DarkTheme", "");
		// Chooses the dark or light layout; CustomSpinnerAdapter also reads DarkTheme to colour
		// its rows.
		if(DarkTheme.equals("DA")){
			setContentView(R.layout.activity_training_activity_setup_dark);        
		} else {
			setContentView(R.layout.activity_training_activity_setup);		
		}	
		
		HashDeschideri = new HashMap<Integer, Integer>();
		
		progress = (ProgressBar) findViewById(R.id.progressBar1);
		// Hidden here and shown only while a network task runs.
		progress.setVisibility(View.GONE);	
		
		editFromLine = (EditText) findViewById(R.id.editFromLine);
        
		userLogat = pref.getString("userLogat", "");
		trecereLogat = pref.getString("trecereLogat", "");
		
		// Culoare & Lines
		rl_lines = (RelativeLayout) findViewById(R.id.rl_lines);
		// These starting visibilities match spinner position 0: colour choice shown, line options
		// hidden.
		rl_lines.setVisibility(View.GONE);
		rl_culoare = (RelativeLayout) findViewById(R.id.rl_culoare);
		rl_culoare.setVisibility(View.VISIBLE);
		rl_from = (RelativeLayout) findViewById(R.id.rl_from);
		radioGroupCuloare = (RadioGroup) findViewById(R.id.radioGroupCuloare);
		radioGroupLines = (RadioGroup) findViewById(R.id.radioGroupLines);
		radioGroupLines.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				RadioButton rb = (RadioButton) group.findViewById(checkedId);
				String textRB= rb.getText().toString();
				// "All" shows the from-line box only when no variant is chosen; with a variant
				// selected it changes nothing, and any label other than "All" or "Random" is
				// ignored.
				if(textRB.equals("All") && IdVariantaSelectata.equals("0")){
					rl_from.setVisibility(View.VISIBLE);
					LinesSelectat="all";
				} else if(textRB.equals("Random")) {
					rl_from.setVisibility(View.GONE);
					LinesSelectat="random";
				}
			}
		});
		textVerif = (TextView) findViewById(R.id.textVerif);
		textNrTotalLinii = (TextView) findViewById(R.id.textNrTotalLinii);
		
		btnStats = (ImageView) findViewById(R.id.btnStats);
		btnStats.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// More than one entry means at least one real opening besides position 0; request
		    	// code 2 routes the stats result in onActivityResult.
		    	if(Deschideri.size()>1){
		    		Intent i = new Intent(TrainingActivitySetup.this, TrainingStatsActivity.class);
	                startActivityForResult(i, 2);   
		    	} else {
		    		Toast.makeText(TrainingActivitySetup.this.getApplicationContext(), "You don't have a repertoire yet! Please create one first!", Toast.LENGTH_SHORT).show();
		    	}	    	
		    }
		});
		
		btnStart = (Button) findViewById(R.id.btnStart);
		// Stays disabled until PopuleazaVariante finishes without error.
		btnStart.setEnabled(false);
		
		btnStart.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// With nothing checked the id is -1, findViewById returns null and indexOfChild
		    	// gives -1, so neither branch below runs and the earlier value stands.
		    	int id = radioGroupCuloare.getCheckedRadioButtonId();
		        View radioButton = radioGroupCuloare.findViewById(id);
		        int radioId = radioGroupCuloare.indexOfChild(radioButton);
		        
		        int idLine = radioGroupLines.getCheckedRadioButtonId();
		        View radioButtonLine = radioGroupLines.findViewById(idLine);
		        int radioIdLine = radioGroupLines.indexOfChild(radioButtonLine);
		        
		        if (Integer.valueOf(radioIdLine).equals(0)){
		        	LinesSelectat="all";
		        } else if (Integer.valueOf(radioIdLine).equals(1)){
		        	LinesSelectat="random";		        	
		        } 
		        
		        // For all openings the colour comes from the radio index (0 white, 1 random, 2
		        // black) and lines are forced to "random", so the FromLine check below is skipped.
		        if(ToateDeschiderile.equals("DA")){
			        if (Integer.valueOf(radioId).equals(0)){
			        	CuloareSelectata="white";
			        } else if (Integer.valueOf(radioId).equals(1)){
			        	CuloareSelectata="random";	
			        } else if (Integer.valueOf(radioId).equals(2)){
			        	CuloareSelectata="black";	
			        } 
			        LinesSelectat="random";
		        }
		        
	            Intent i = new Intent(TrainingActivitySetup.this, TrainingActivity.class);
	            i.putExtra("IdDeschidere", IdDeschidereSelectata);
	            i.putExtra("Lines", LinesSelectat);
	            i.putExtra("Culoare", CuloareSelectata);
	            i.putExtra("IdVarianta", IdVariantaSelectata);
	            // Sent as ints, e.g. a variant with LineNumberMin "12" and LineNumberMax "20"
	            // sends 12 and 20.
	            i.putExtra("LineNumberMin", Integer.valueOf(LineNumberMin));
	            i.putExtra("LineNumberMax", Integer.valueOf(LineNumberMax));
	            // FromLine is sent only for whole-opening "all" training, and the field must then
	            // hold a whole number; an empty field is refused with a message.
	            if(LinesSelectat.equals("all") && IdVariantaSelectata.equals("0")){
		            if(editFromLine.getText().toString().equals("")){
		            	Toast.makeText(TrainingActivitySetup.this.getApplicationContext(), "Please enter the line to start from!", Toast.LENGTH_SHORT).show();
		            	return;
		            }
		            i.putExtra("FromLine", Integer.valueOf(editFromLine.getText().toString()));
	            }
				// Request code 1 makes onActivityResult clamp the returned line and reload the
				// variants.
				startActivityForResult(i, 1);
		    }
		});
		
		// Populeaza deschiderile
		progress.setVisibility(View.VISIBLE);
	    mTask1 = new PopuleazaDeschideri().execute();
	    		
		
	}
		
	@Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {		    
		    // The returned LineNumberMin is clamped to LineNumberMax, e.g. "120" with a max of
		    // "85" gives "85", and it is shown only in "all" mode.
		    if (requestCode == 1) {
		        if (resultCode == RESULT_OK) {
		        	String LineNumber = data.getStringExtra("LineNumberMin");
		            int first = Integer.parseInt(LineNumber);
		            int second = Integer.parseInt(LineNumberMax);
		            String NrFrom;
		            if(first<=second){
		            	NrFrom=LineNumber;
		            } else {
		            	NrFrom=LineNumberMax;
		            }
		            
		            if(LinesSelectat.equals("all") && !NrFrom.equals("")){
		            	editFromLine.setText(NrFrom);
		            }
		            		            
		        	progress.setVisibility(View.VISIBLE);
		            // Reloads the variants so the spinner and line range reflect the session just
		            // played.
		            new PopuleazaVariante().execute();
		        }
		    } else if (requestCode == 2) {
		        if (resultCode == RESULT_OK) {
		        	String StatsCleared = data.getStringExtra("StatsCleared");
		        	Log.e("StatsCleared",": "+StatsCleared);	        	
		            // Cleared stats reset the start line to 1, clamped the same way: with a max of
		            // "0" the box gets "0".
		            if(StatsCleared.equals("DA")){
		            	String stepFirst = "1";
		                int first = Integer.parseInt(stepFirst);
		                int second = Integer.parseInt(LineNumberMax);
		                String NrFrom;
		                if(first<=second){
		                	NrFrom=stepFirst;
		                } else {
		                	NrFrom=LineNumberMax;
		                }		            		            
			            if(LinesSelectat.equals("all") && !NrFrom.equals("")){
			            	editFromLine.setText(NrFrom);
			            }		            
		            }
		        }
		    }
		}	
		
	// Actiune Buton "Back"	
	public void goBack(View v) { 
        // Closing the screen runs onDestroy, which cancels the stored tasks.
        finish();
    }
	
	// DESCHIDERI	    
	public class PopuleazaDeschideri extends AsyncTask<String, Void, String>{
		boolean err = false;
		
        protected String doInBackground(String...args) {
            // Runs off the UI thread; any exception from the request, including the network call,
            // only sets err.
            JSONParser jParser = new JSONParser();
		    try {
		    	List<NameValuePair> params = new ArrayList<NameValuePair>();
		    	params.add(new BasicNameValuePair("client",userLogat));
				params.add(new BasicNameValuePair("trecere", trecereLogat));
		        // If the request fails, json is empty and err is set, so onPostExecute shows the
		        // load error.
		        json = new JSONArray(new ArrayList<String>()); 
		        // getting JSON
				json = jParser.makeHttpRequest(getString(R.string.server_url) + "app/java_get_deschideri.php?t="+ Math.random(), "POST", params); 
				                    
		    } catch (Exception e) {
		    	err = true;
		    }
		    
		    return null;
		}
        
        /**
         * Runs on the UI thread. The lists are replaced, not appended to, so a repeat load starts
         * clean; HashDeschideri is not cleared, so entries are overwritten by id.
         */
        public void onPostExecute(String s) {			
            if(!err){
            	Deschideri=new ArrayList<String>();
        	    IdDeschideri=new ArrayList<String>();
        	    Culori=new ArrayList<String>();
        	    DeschideriFrom=new ArrayList<String>();
                DeschideriMaxLines=new ArrayList<String>();
           
            	try {
            		for(int i = 0; i < json.length(); i++){
            			// Every key is read before anything is added, so a row missing a key
            			// throws JSONException, adds nothing and keeps the lists aligned. A
            			// non-numeric id throws NumberFormatException, which reaches the outer
            			// catch instead.
            			try{
            				JSONObject jobj = json.getJSONObject(i);
            				String IdDeschidere = jobj.get("IdDeschidere").toString();
            				String NumeDeschidere = jobj.get("NumeDeschidere").toString();
            				String Culoare = jobj.get("Culoare").toString();
            				String FromLine = jobj.get("FromLine").toString();
            				String MaxLines = jobj.get("MaxLines").toString();
            				Integer Selectata = Integer.valueOf(jobj.get("DeschidereSelectata").toString());
            				
            				Deschideri.add(NumeDeschidere);
            				IdDeschideri.add(IdDeschidere);
            				Culori.add(Culoare);
            				DeschidereStudy=Selectata;
            				DeschideriFrom.add(FromLine);
            				DeschideriMaxLines.add(MaxLines);
            				
            				// Records this row's spinner position: the list size after the add,
            				// minus one.
            				HashDeschideri.put(Integer.valueOf(IdDeschidere), Deschideri.size()-1);
            			} catch (JSONException e){
            				e.printStackTrace();
            			}
            		}
            		
            		
 	            	// Spinner
            		Spinner s1 = (Spinner) findViewById(R.id.spinnerCustom);
            		
                    // Setting the adapter lets the spinner report a selection, so the listener
                    // below can run without the user touching it.
                    s1.setAdapter(new CustomSpinnerAdapter(getApplicationContext(), Deschideri));
                    s1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	            			// Position 0 resets to all-openings mode. Any other position copies
	            			// that row's id, colour and line limits into the selection fields.
	            			if(Integer.valueOf(pos).equals(0)){
	            				rl_lines.setVisibility(View.GONE);
	            				rl_culoare.setVisibility(View.VISIBLE);
	            				rl_from.setVisibility(View.GONE);
	            				IdDeschidereSelectata="0";
	            				ToateDeschiderile = "DA";
	            			} else {
	            				ToateDeschiderile = "NU";
	            				rl_lines.setVisibility(View.VISIBLE);
	            				rl_culoare.setVisibility(View.GONE);
	            				
	            				// Mirrors the lines radio group: index 0 ("All") shows the
	            				// from-line box.
	            				int checkedId = radioGroupLines.getCheckedRadioButtonId();
	            		        View radioButton = radioGroupLines.findViewById(checkedId);
	            		        int radioId = radioGroupLines.indexOfChild(radioButton);
	            		        if (Integer.valueOf(radioId).equals(0)){
	            		        	rl_from.setVisibility(View.VISIBLE); 
	            		        } else {
	            		        	rl_from.setVisibility(View.GONE);
	            		        }	            				
	            				IdDeschidereSelectata=IdDeschideri.get(pos);
	            				CuloareSelectata=Culori.get(pos);
	            				String FromLineDeschidere=DeschideriFrom.get(pos);
	            				LineNumberMax=DeschideriMaxLines.get(pos);
	            				String NrFrom = FromLineDeschidere;
	            				// The opening's stored start line is clamped to its line count,
	            				// e.g. FromLine "40" with MaxLines "30" shows "30" and " / 30".
	            				int first = Integer.parseInt(FromLineDeschidere);
	            	            int second = Integer.parseInt(LineNumberMax);
	            	            if(first<=second){
	            	            	NrFrom=FromLineDeschidere;
	            	            } else {
	            	            	NrFrom=LineNumberMax;
	            	            }
	            	            	            		            
			            		editFromLine.setText(NrFrom);
	            				textNrTotalLinii.setText(" / "+LineNumberMax);
	            			}

			            	// Variants are fetched only when the user has a real opening; this is
			            	// the only run stored in mTask2.
			            	if(Deschideri.size()>1){
			            		progress.setVisibility(View.VISIBLE);
			            		mTask2 = new PopuleazaVariante().execute();
			            	}
	            		
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}     
                    });			
                    
                    if(DeschidereStudy>0){
                    	// Preselecting fires the listener above, which loads that opening's
                    	// variants.
                    	s1.setSelection(HashDeschideri.get(DeschidereStudy));
                    }                    
                    
                    
                    // Only the all-openings entry or nothing came back, so Start stays off and no
                    // variants are requested.
                    if(Deschideri.size()<2){   
                    	// Daca nu avem nici o deschidere
                    	textVerif.setText("You don't have a repertoire yet! Please create one first!");
                    	btnStart.setEnabled(false);
                    	progress.setVisibility(View.GONE);
                    } else {
                    	//Daca avem deschideri, populam in mod automat si variantele
                    	new PopuleazaVariante().execute();
                    }
                    
            		
            	} catch (Exception e){                		
            		// Covers non-JSON failures while building the spinner; Start stays disabled.
            		Log.e("ERR PopuleazaDeschideri",": "+e.toString());
            		
            		textVerif.setText("Error loading openings. Please retry!");
            		btnStart.setEnabled(false);
            		progress.setVisibility(View.GONE);
            	}
            } else {
            	textVerif.setText("Error loading openings. Please retry!");
            	progress.setVisibility(View.GONE);
            }
          
        }
	}
		
	// PopuleazaVariante
    public class PopuleazaVariante extends AsyncTask<String, Void, String>{
    	boolean err = false;
    	
        protected String doInBackground(String...args) {
            JSONParser jParser = new JSONParser();
		    try {
		    	List<NameValuePair> params = new ArrayList<NameValuePair>();
		        params.add(new BasicNameValuePair("client",userLogat));
				params.add(new BasicNameValuePair("trecere", trecereLogat));
				// Position 0 on the first spinner sends "0" here.
				params.add(new BasicNameValuePair("IdDeschidere", IdDeschidereSelectata));
		        jsonVariante = new JSONArray(new ArrayList<String>()); 
		          
		        // getting JSON
				jsonVariante = jParser.makeHttpRequest(getString(R.string.server_url) + "app/java_get_variante.php?t="+ Math.random(), "POST", params); 
				        
											
		    } catch (Exception e) {
		    	err = true;
		    }
		    
		    return null;
		}
        
        /**
         * On success the four variant lists and the second spinner's adapter are replaced, then
         * Start is enabled.
         */
        public void onPostExecute(String s) {			
            if(!err){
        	    Variante=new ArrayList<String>();
        	    IdVariante=new ArrayList<String>();
        	    IdVarianteLineMin=new ArrayList<String>();
        	    IdVarianteLineMax=new ArrayList<String>();
        	    
            	try {
            		for(int i = 0; i < jsonVariante.length(); i++){
            			try{
            				JSONObject jobj = jsonVariante.getJSONObject(i);
            				String IdVar = jobj.get("IdVarianta").toString();
            				String NumeVar = jobj.get("NumeVarianta").toString();
            				String IdMin = jobj.get("IdLinieMin").toString();
            				String IdMax = jobj.get("IdLinieMax").toString();
            				
            				Variante.add(NumeVar);
            				IdVariante.add(IdVar);
            				IdVarianteLineMin.add(IdMin);
            				IdVarianteLineMax.add(IdMax);
            			} catch (JSONException e){
            				e.printStackTrace();
            			}
            		}

 	            	// Spinner
            		Spinner s2 = (Spinner) findViewById(R.id.spinnerCustom2);
                    s2.setAdapter(new CustomSpinnerAdapter(getApplicationContext(), Variante));
                    s2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	            			if(Integer.valueOf(pos).equals(0) && !IdDeschidereSelectata.equals("0")){
	            				IdVariantaSelectata = "0";
	            				LineNumberMin = "1";
	            				LineNumberMax = IdVarianteLineMax.get(pos);	 
	            				// Facem artificial update pe radiobutton
	            				int checkedId = radioGroupLines.getCheckedRadioButtonId();
	            		        View radioButton = radioGroupLines.findViewById(checkedId);
	            		        int radioId = radioGroupLines.indexOfChild(radioButton);
	            		        
	            		        if (Integer.valueOf(radioId).equals(0)){
	            		        	rl_from.setVisibility(View.VISIBLE); 
	            		        } else if (Integer.valueOf(radioId).equals(1)){
	            		        	rl_from.setVisibility(View.GONE);
	            		        }    		            			            				
	            			} else if(Integer.valueOf(pos).equals(0) && IdDeschidereSelectata.equals("0")){
	            				IdVariantaSelectata = "0";
	            				LineNumberMin = "1";
	            				LineNumberMax = "9999";
	            				rl_from.setVisibility(View.GONE);
	            			} else {
	 	            			// A specific variant hides the from-line box; Start then sends no
	 	            			// FromLine, because IdVariantaSelectata is no longer "0".
	 	            			IdVariantaSelectata=IdVariante.get(pos);
	 	            			LineNumberMin=IdVarianteLineMin.get(pos);
	 	            			LineNumberMax=IdVarianteLineMax.get(pos);
	 	            			rl_from.setVisibility(View.GONE);
	            			}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}     
                    });			
                    
                    // Start is enabled only on this success path, after the listener is in place.
                    btnStart.setEnabled(true);
                    textVerif.setText("");
            		
            	} catch (Exception e){                		
            		Log.e("ERR PopuleazaVariante",": "+e.toString());
            		
                    textVerif.setText("Error loading variants. Please retry!");
            		btnStart.setEnabled(false);
            	}          
            	
            	// Runs after both the success path and the caught error, so the spinner never
            	// stays visible.
            	progress.setVisibility(View.GONE);
            } else {
            	textVerif.setText("Error loading variants. Please retry!");
            	btnStart.setEnabled(false);
            	progress.setVisibility(View.GONE);
            }
        }
    }	
    
    
    /**
     * Shows strings from the given list in both spinners; the theme colours come from the
     * activity's DarkTheme field.
     */
    public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter{
    	 
        private final Context activity;
        private ArrayList<String> asr;
     
        public CustomSpinnerAdapter(Context context,ArrayList<String> asr) {
            this.asr=asr;
            activity=context;
        }
     
        /**
         * Item ids are plain positions, so id and position match in the spinner callbacks.
         */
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
            return i;
        }
     
     
     
        @Override
        public View getDropDownView(int position, View convertView,ViewGroup parent)
        {
	         // A new TextView is built on every call and convertView is not reused. Dropdown text
	         // is always black, with a light grey background in dark theme.
	         TextView txt = new TextView(getApplicationContext());
	         txt.setPadding(16,16,16,16);
	         txt.setTextSize(18);
	         txt.setGravity(Gravity.CENTER_VERTICAL);
	         txt.setText(asr.get(position));
	         txt.setTextColor(Color.parseColor("#000000"));
	         if(DarkTheme.equals("DA")){
	        	 txt.setBackgroundColor(Color.parseColor("#DDDDDD")); 
	         }
	         return txt;
        }
     
        public View getView(int i, View view, ViewGroup viewgroup) {
            // The closed-spinner view draws a down-arrow drawable on its right and uses the theme
            // text colour.
            TextView txt = new TextView(getApplicationContext());
            txt.setGravity(Gravity.CENTER);
            txt.setPadding(16,16,16,16);
            txt.setTextSize(16);
            txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down2, 0);
            txt.setText(asr.get(i));
            if(DarkTheme.equals("DA")){
            	txt.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
            } else {
            	txt.setTextColor(Color.parseColor("#000000"));
            }
            
            // Single line with marquee ellipsis keeps long opening names from wrapping in the
            // closed spinner.
            txt.setSingleLine(true);
            txt.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            
            return txt;
        }
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if(mTask1 != null){
            // cancel(true) interrupts a running request, and a cancelled AsyncTask skips
            // onPostExecute, so no views are touched after destruction.
            mTask1.cancel(true);
        }
        if(mTask2 != null){
            mTask2.cancel(true);
        }
    }
    

}
