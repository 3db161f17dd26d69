/*
 * Shows the signed-in user's opening repertoire as a list and lets the user add, edit, delete,
 * open and mark each opening as valid, through POST calls to the app server. Each call runs in an
 * AsyncTask whose doInBackground sends the stored client and trecere values, and whose
 * onPostExecute hides the spinner. For load, create, save and delete, onPostExecute also rebuilds
 * the list from the JSON array in the shared json field. PopulareDeschideri splits that array into
 * four lists kept in step by index, and the row adapter and the edit, delete and view actions all
 * read them by row position.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The suppression covers the deprecated platform APIs used here, such as AsyncTask, the Apache
 * NameValuePair types, Resources.getColor(int) and AlertDialog.THEME_HOLO_DARK.
 */
@SuppressWarnings("deprecation")
public class CreateRepertoireActivity extends Activity {
	
	/**
	 * Private preferences file opened in onCreate; it supplies the theme flag and the two login
	 * values.
	 */
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	
	/**
	 * Both are read once in onCreate and go out as the client and trecere parameters on every
	 * request.
	 */
	String userLogat = "", trecereLogat = "";
	/**
	 * onResume refetches only when this equals "DA". It starts as "NU", so the onResume that
	 * follows onCreate does not start a second load beside the one onCreate began.
	 */
	String Reload = "NU";
	/**
	 * "DA" selects the dark layouts for the screen, the dialogs and every row; any other value,
	 * including the empty default, selects the light ones.
	 */
	String DarkTheme = "";

	/**
	 * Made visible before each request and hidden in both branches of every onPostExecute.
	 */
	ProgressBar progress1;
	Button btnNewOpening;
	
    /**
     * Written on a background thread by the load, create, save and delete tasks and read by
     * PopulareDeschideri on the UI thread. AsyncTask makes fields set in doInBackground visible in
     * onPostExecute.
     */
    JSONArray json;
    ListView listView1;
    /**
     * Carries the empty-list and error messages; each successful rebuild clears it first.
     */
    TextView textVerif;
    /**
     * These four lists run in parallel: index k in each describes the same opening. Deschideri
     * backs the adapter, and the others are read by the same position.
     */
    ArrayList<String> Deschideri;
    ArrayList<String> IdDeschideri;
    ArrayList<String> Culori;
    /**
     * Holds the server's "valid" values as strings; rows react only to "1" and "0".
     */
    ArrayList<String> Valide;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        // requestFeature has to come before setContentView, because Android throws once content
        // has been added. The action bar is requested and then hidden at once.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();
        
        pref     = getApplicationContext().getSharedPreferences("Chess4everPref", 0); // 0 - for private mode
        editor   = pref.edit();
        // The theme is read once here, so a changed preference only shows after the activity is
        // created again.
        DarkTheme = pref.getString("DarkTheme", "");
        if (DarkTheme.equals("DA")) {
        	setContentView(R.layout.activity_create_repertoire_dark);
        }
        else {
        	setContentView(R.layout.activity_create_repertoire);
        }
        progress1= (ProgressBar) findViewById(R.id.progressBar1);
        progress1.setVisibility(View.GONE);

		// The login values have to be set before GetDeschideri starts, because its doInBackground
		// reads these fields.
		userLogat       = pref.getString("userLogat","");		
        trecereLogat    = pref.getString("trecereLogat","");
		
        listView1    = (ListView)findViewById(R.id.listView1);
        textVerif      = (TextView)findViewById(R.id.textVerif);
        // The spinner stays up while the first load runs, and GetDeschideri hides it in either
        // outcome.
        progress1.setVisibility(View.VISIBLE);
        // The reply lands in json, and onPostExecute turns it into the list through
        // PopulareDeschideri.
        new GetDeschideri().execute();

        /////////////////////////////////////////////////////////////////////
        // Adauga deschidere
        /////////////////////////////////////////////////////////////////////
        
        btnNewOpening = (Button)findViewById(R.id.btnNewOpening);
        // The button only opens the create dialog; the request is sent from that dialog's Create
        // button.
        btnNewOpening.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCustomDialog();
			}  
        });

	} // end onCreate
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////// STOP onCreate
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /////////////////////////////////////////////////////////////////////
	// CUSTOM Dialog ADD
	/////////////////////////////////////////////////////////////////////
    
	protected void showCustomDialog() {
		// Builds the create dialog. requestWindowFeature must run before setContentView, as on the
		// activity window.
		final Dialog dialog = new Dialog(this,R.style.D1NoTitleDim);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (DarkTheme.equals("DA")) {
    		dialog.setContentView(R.layout.new_opening_dark);
    	}
    	else {
    		dialog.setContentView(R.layout.new_opening);
    	}
		
		// Copying the window's current attributes first means only the size and the dim level
		// change. dimAmount runs from 0 (no dimming) to 1 (fully dark).
		WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		
		//setam alpha amount pe care il vedeti, frumusel nu? Pentru 100% 1.f pentru 0%, 0.f :)
		wlp.copyFrom(window.getAttributes());
		wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wlp.dimAmount=0.7f;
		window.setAttributes(wlp);
		
		// These views are final so the Create listener below can read them when tapped.
		final EditText editNumeDeschidere = (EditText) dialog.findViewById(R.id.editNumeDeschidere);
		final RadioGroup radioGroupCuloare = (RadioGroup) dialog.findViewById(R.id.radioGroupCuloare);

		Button btnCreate = (Button) dialog.findViewById(R.id.btnCreate);
		btnCreate.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			String NumeDeschidere = editNumeDeschidere.getText().toString();
			//SELECTEAZA RADIO SELECTAT
			int selectedId = radioGroupCuloare.getCheckedRadioButtonId();
			// The color comes from the checked radio's position among the group's children: 0
			// gives "white" and 1 gives "black". With nothing checked the id is -1, no view is
			// found, the index is -1 and the color stays empty.
			View radioButton = radioGroupCuloare.findViewById(selectedId);
			int radioId = radioGroupCuloare.indexOfChild(radioButton);
			String CuloareDeschidere = "";
			if (Integer.valueOf(radioId).equals(Integer.valueOf(0))) {CuloareDeschidere = "white";} else if (Integer.valueOf(radioId).equals(Integer.valueOf(1))) {CuloareDeschidere = "black";}
			
			// A blank or whitespace-only name only shows a toast, and the dialog stays open for
			// another try.
			if (NumeDeschidere.trim().equals("")) {Toast.makeText(getBaseContext(), "Please enter opening name", Toast.LENGTH_SHORT).show();}
			else
			{
				// The name goes out as typed, untrimmed. The dialog closes right after the task
				// starts, without waiting for the server.
				progress1.setVisibility(View.VISIBLE);
				new CreateOpening().execute(new String[] { NumeDeschidere,CuloareDeschidere });
				dialog.dismiss();
			}
		}
		});
		dialog.show();
	}
	
	/////////////////////////////////////////////////////////////////////
	// CUSTOM Dialog EDIT
	/////////////////////////////////////////////////////////////////////
    
	protected void showCustomDialogEdit(final Integer pozitie) {
		// Same dialog setup as create, prefilled from row pozitie. pozitie indexes the parallel
		// lists as they stand when the dialog opens.
		final Dialog dialog = new Dialog(this,R.style.D1NoTitleDim);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (DarkTheme.equals("DA")) {
    		dialog.setContentView(R.layout.edit_opening_dark);
    	}
    	else {
    		dialog.setContentView(R.layout.edit_opening);
    	}
		
		WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		
		//setam alpha amount pe care il vedeti, frumusel nu? Pentru 100% 1.f pentru 0%, 0.f :)
		wlp.copyFrom(window.getAttributes());
		wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wlp.dimAmount=0.7f;
		window.setAttributes(wlp);
		
		final EditText editNumeDeschidere = (EditText) dialog.findViewById(R.id.editNumeDeschidere);
		// The name and color are copied once. A color other than "white" or "black" leaves no
		// radio checked, so saving without picking one sends an empty color.
		editNumeDeschidere.setText(Deschideri.get(pozitie));
		final RadioGroup radioGroupCuloare = (RadioGroup) dialog.findViewById(R.id.radioGroupCuloare);
		if (Culori.get(pozitie).toString().equals("white")) {
			radioGroupCuloare.check(R.id.radioWhite);
		}
		else
		if (Culori.get(pozitie).toString().equals("black")) {
			radioGroupCuloare.check(R.id.radioBlack);
		}
		
		Button btnSave = (Button) dialog.findViewById(R.id.btnSave);
		// The id is captured when the dialog opens, so Save updates that opening even if a reload
		// changes the lists meanwhile.
		final String IdDeschidere = IdDeschideri.get(pozitie);
		btnSave.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			String NumeDeschidere = editNumeDeschidere.getText().toString();
			//SELECTEAZA RADIO SELECTAT
			int selectedId = radioGroupCuloare.getCheckedRadioButtonId();
			View radioButton = radioGroupCuloare.findViewById(selectedId);
			int radioId = radioGroupCuloare.indexOfChild(radioButton);
			String CuloareDeschidere = "";
			if (Integer.valueOf(radioId).equals(Integer.valueOf(0))) {CuloareDeschidere = "white";} else if (Integer.valueOf(radioId).equals(Integer.valueOf(1))) {CuloareDeschidere = "black";}
			
			if (NumeDeschidere.trim().equals("")) {Toast.makeText(getBaseContext(), "Please enter opening name", Toast.LENGTH_SHORT).show();}
			else
			{
				progress1.setVisibility(View.VISIBLE);
				// The argument order (name, color, id) matches args[0..2] in SaveOpening.
				new SaveOpening().execute(new String[] { NumeDeschidere,CuloareDeschidere,IdDeschidere });
				dialog.dismiss();
			}
		}
		});
		dialog.show();
	}
	
	/////////////////////////////////////////////////////////////////////
	// POPULARE DESCHIDERI
	/////////////////////////////////////////////////////////////////////
    
    public void PopulareDeschideri() {
    	// Rebuilds the parallel lists and the adapter from json. Any exception during the rebuild
    	// is logged and replaced by the retry text. Fresh list objects are made on each call, so
    	// the previous adapter's list is not changed while the new one is built.
    	try 
		{
			Deschideri   = new ArrayList<String>();
			IdDeschideri   = new ArrayList<String>();
			Culori   = new ArrayList<String>();
			Valide   = new ArrayList<String>();
	    		
	    	// Rows are kept in server order, so position k in the list is object k of the array,
	    	// minus any skipped rows.
	    	for(int k = 0; k < json.length(); k++){
				JSONObject jsonduel = null;
				try {
					jsonduel = json.getJSONObject(k);
					// All four keys are read before anything is added, so a row missing any key
					// throws here and is skipped whole. That keeps the lists the same length. For
					// example, if the second of three objects lacks "valid", each list ends with
					// two entries and position 1 holds the third object.
					String IdDeschidere     = jsonduel.get("IdDeschidere").toString();
					String NumeDeschidere   = jsonduel.get("NumeDeschidere").toString();
					String Culoare   = jsonduel.get("Culoare").toString();
					String Valid   = jsonduel.get("valid").toString();
					Deschideri.add(NumeDeschidere);
					IdDeschideri.add(IdDeschidere);
					Culori.add(Culoare);
					Valide.add(Valid);
				} 
				catch (JSONException e) 
				{
							e.printStackTrace();
				}
			}
			
	    	/** ListView  + LISTENER click**/	    	
	    	textVerif.setText("");
			// The adapter wraps Deschideri itself, so its count, and with it the positions passed
			// to getView, follows that list.
			CustomArrayAdapter adapter = new CustomArrayAdapter(getApplicationContext(), Deschideri);
			listView1.setAdapter(adapter);
			// Item clicks do nothing here; taps are handled by the listeners each row sets up in
			// getView.
			listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemClicked,
						int position, long id) {
					
				}	  });
			
			// Any rebuild that yields no rows shows the prompt and the info dialog, including
			// after the last opening is deleted.
			if (Deschideri.size() < 1) {
				textVerif.setText("You don't have a repertoire yet!\nPlease create one first!");
				showCustomDialogInfo();
			}
		}
		catch (Exception e) {Log.e("ERR PopulareDeschideri", ": " + e.toString());textVerif.setText("Error loading repertoire. Please retry!");}
    }

	/////////////////////////////////////////////////////////////////////
	// CUSTOM Dialog - mesaj info deschideri
	/////////////////////////////////////////////////////////////////////
    
	protected void showCustomDialogInfo() {
		// Informational dialog shown by PopulareDeschideri when the repertoire is empty. Its text
		// comes from the layout, and OK only dismisses it.
		final Dialog dialog = new Dialog(this,R.style.D1NoTitleDim);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);		
        if (DarkTheme.equals("DA")) {
    		dialog.setContentView(R.layout.text_info_repertoire_dark);
    	}
    	else {
    		dialog.setContentView(R.layout.text_info_repertoire);
    	}
		
		WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		
		//setam alpha amount pe care il vedeti, frumusel nu? Pentru 100% 1.f pentru 0%, 0.f :)
		wlp.copyFrom(window.getAttributes());
		wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wlp.dimAmount=0.7f;
		window.setAttributes(wlp);
		
		TextView textInfo = (TextView) dialog.findViewById(R.id.textInfo);

		Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
		});
		dialog.show();
	}
    
	/////////////////////////////////////////////////////////////////////
	// BACK
	/////////////////////////////////////////////////////////////////////
	public void goBack(View v) {
		// The View parameter fits the form of a layout onClick handler. finish() closes this
		// screen and returns to the one below it on the back stack.
		finish();
	}
	
	/////////////////////////////////////////////////////////////////////
	// onResume
	/////////////////////////////////////////////////////////////////////
	@Override 
	public void onResume() {
	 super.onResume();  // Always call the superclass method first
	 	Log.e("AM REVENIT DESCHIDERE", "AM REVENIT DESCHIDERE");
		// Only a "DA" flag triggers a fresh load with the spinner shown, the same as in onCreate.
		if (Reload.equals("DA")) {
			progress1.setVisibility(View.VISIBLE);
	        new GetDeschideri().execute();
		}
	}
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////// SUBCLASE ASYNC
    ////////////////////////////////////////////////////////////////////////////////////////////////////    

    public class GetDeschideri extends AsyncTask<String, Void, String>{
		
		/**
		 * Set only when doInBackground throws. onPostExecute then shows the error text instead of
		 * rebuilding.
		 */
		boolean err = false;

		@Override
		protected String doInBackground(String... args) {
			JSONParser jParser = new JSONParser();
			try {
				List<NameValuePair> params;
				
				/////////////////////////////////////////////////////////////////////
				// APELARE DESCHIDERE PHP
				/////////////////////////////////////////////////////////////////////
				
				params = new ArrayList<NameValuePair>();
				// The server identifies the user from these two values; every task here sends
				// them.
				params.add(new BasicNameValuePair("client", userLogat));
				params.add(new BasicNameValuePair("trecere", trecereLogat));
				// json is emptied before the request. If the request throws, it holds an empty
				// array rather than the previous reply, and onPostExecute does not read it in that
				// case.
				json = new JSONArray(new ArrayList<NameValuePair>());
				// The URL is built from the server_url string resource. The random t value makes
				// each URL differ, so an HTTP cache cannot answer with an earlier reply.
				json = jParser.makeHttpRequest(getString(R.string.server_url) + "app/java_get_deschideri_repertoire.php?t="+Math.random(), "POST", params);

			} catch (Exception ex) {
				err = true;
			}
			// The result is unused; the outcome travels through err and the json field.
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			// On failure the list and its arrays are left as they were and the error is shown.
			if (!err)
			{
				/** POPULARE deschideri **/

				PopulareDeschideri();
				
				progress1.setVisibility(View.GONE);
			}
			else
			{
				progress1.setVisibility(View.GONE);
				textVerif.setText("Error loading repertoire. Please retry!");
			}
		}
	}
    
    /**
     * Inserts an opening from args[0] (name) and args[1] (color). The reply replaces json and is
     * rendered by PopulareDeschideri, so the list shown after a create is whatever array the
     * server returned.
     */
    public class CreateOpening extends AsyncTask<String, Void, String>{
		
		boolean err = false;
		String NumeDeschidere;
		String CuloareDeschidere;

		@Override
		protected String doInBackground(String... args) {
			
			NumeDeschidere = args[0];
			CuloareDeschidere = args[1];
			JSONParser jParser = new JSONParser();
			
		try {
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("client", userLogat));
			params.add(new BasicNameValuePair("trecere", trecereLogat));
			params.add(new BasicNameValuePair("NumeDeschidere", NumeDeschidere));
			params.add(new BasicNameValuePair("Culoare", CuloareDeschidere));
			
			json = new JSONArray(new ArrayList<NameValuePair>());
			json = jParser.makeHttpRequest(getString(R.string.server_url) + "app/java_insert_deschidere.php?t="+Math.random(), "POST", params);
			
			// If the request returns null, this call throws and the catch marks the task as
			// failed.
			Log.e("Details json", json.toString());
			} catch (Exception ex) {
			err = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			// On failure, the list and its lists keep their previous contents; only the spinner
			// and a toast change.
			if (!err)
			{
				/** POPULARE deschideri **/
				PopulareDeschideri();
				progress1.setVisibility(View.GONE);
			}
			else
			{
				progress1.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "Error! Please retry!", Toast.LENGTH_SHORT).show();
			}
		}
	}
    
    /**
     * Updates an opening from args[0] (name), args[1] (color) and args[2] (id). As with create,
     * the reply becomes json and is rendered as the new list.
     */
    public class SaveOpening extends AsyncTask<String, Void, String>{
		
		boolean err = false;
		String NumeDeschidere;
		String CuloareDeschidere;
		String IdDeschidere;

		@Override
		protected String doInBackground(String... args) {
			
			NumeDeschidere    = args[0];
			CuloareDeschidere = args[1];
			IdDeschidere      = args[2];
			JSONParser jParser = new JSONParser();
			
		try {
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("client", userLogat));
			params.add(new BasicNameValuePair("trecere", trecereLogat));
			params.add(new BasicNameValuePair("NumeDeschidere", NumeDeschidere));
			params.add(new BasicNameValuePair("Culoare", CuloareDeschidere));
			params.add(new BasicNameValuePair("IdDeschidere", IdDeschidere));	
			Log.e("IdDeschidere", ": " + IdDeschidere);
			json = new JSONArray(new ArrayList<NameValuePair>());
			json = jParser.makeHttpRequest(getString(R.string.server_url) + "app/java_update_deschidere.php?t="+Math.random(), "POST", params);
			
			// A null reply makes this line throw, which the catch turns into a failure.
			Log.e("Details json", json.toString());
			} catch (Exception ex) {
			err = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			if (!err)
			{
				/** POPULARE deschideri **/
				PopulareDeschideri();
				
				progress1.setVisibility(View.GONE);
			}
			else
			{
				progress1.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "Error! Please retry!", Toast.LENGTH_SHORT).show();
			}
		}
	}
    
    /**
     * Sends args[0] (id) and args[1] ("1" or "0") as the opening's valid flag. The row has already
     * changed on screen before this runs, so success only hides the spinner and confirms with a
     * toast.
     */
    public class ValidareDeschidere extends AsyncTask<String, Void, String>{
		
		boolean err = false;
		String IdDeschidere;
		String valoare;

		@Override
		protected String doInBackground(String... args) {
			
			IdDeschidere = args[0];
			valoare = args[1];

			Log.e("IdDeschidere", ": " + IdDeschidere);
			Log.e("valoare", ": " + valoare);
			
			try {
			
			JSONParser jParser = new JSONParser();
			List<NameValuePair> params;
			
			/////////////////////////////////////////////////////////////////////
			// APELARE validare deschidere PHP
			/////////////////////////////////////////////////////////////////////
				
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("client", userLogat));
			params.add(new BasicNameValuePair("trecere", trecereLogat));
			params.add(new BasicNameValuePair("IdDeschidere", IdDeschidere));
			params.add(new BasicNameValuePair("valid", valoare));	
			// A local array: the reply must not replace the list another task is about to render.
			JSONArray json = new JSONArray(new ArrayList<NameValuePair>());
			// The reply is not read; only an exception counts as failure.
			json = jParser.makeHttpRequest(getString(R.string.server_url) + "app/java_validare_deschidere.php", "POST", params);


			} catch (Exception ex) {
			err = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			if (!err)
			{
				
				progress1.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "Done!", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Not saved: the tapped row shows the stored state again.
				int i = IdDeschideri.indexOf(IdDeschidere);
				// Puts back the opposite of what was sent. For example, a tick sends "1", and on
				// failure the entry returns to "0". indexOf finds the first row with that id and
				// returns -1 if the list was rebuilt without it, in which case nothing is changed.
				// notifyDataSetChanged then redraws the rows from Valide.
				if (i >= 0) Valide.set(i, valoare.equals("1") ? "0" : "1");
				((ArrayAdapter<?>) listView1.getAdapter()).notifyDataSetChanged();
				progress1.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "Error! Please retry!", Toast.LENGTH_SHORT).show();
			}
		}
	}
    
    /**
     * Deletes the opening whose id is args[0]. On success the reply becomes json and the list is
     * rebuilt from it.
     */
    public class DeleteOpening extends AsyncTask<String, Void, String>{
		
		boolean err = false;
		String IdDeschidere;
		
		@Override
		protected String doInBackground(String... args) {
			
			IdDeschidere	= args[0];
		
			try {
			JSONParser jParser = new JSONParser();
			List<NameValuePair> params;
			
				
			/////////////////////////////////////////////////////////////////////
			// APELARE java_delete_deschidere PHP
			/////////////////////////////////////////////////////////////////////
				
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("client", userLogat));
			params.add(new BasicNameValuePair("trecere", trecereLogat));
			params.add(new BasicNameValuePair("IdDeschidere", IdDeschidere));

			json = new JSONArray(new ArrayList<NameValuePair>());
			// Unlike the load, create and save URLs, this one has no random t value.
			json = jParser.makeHttpRequest(getString(R.string.server_url) + "app/java_delete_deschidere.php", "POST", params);
			
			// A null reply throws here and is caught as a failure.
			Log.e("Details", json.toString());

			} catch (Exception ex) {
			err = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			if (!err)
			{

				PopulareDeschideri();
				
				progress1.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "Done!", Toast.LENGTH_SHORT).show();
			}
			else
			{
				progress1.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "Error! Please retry!", Toast.LENGTH_SHORT).show();
			}
		}
	}

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////// SUBCLASE
    ////////////////////////////////////////////////////////////////////////////////////////////////////
	
    /////////////////////////////////////////////////////////////////////
  	// CUSTOM ADAPTER
  	/////////////////////////////////////////////////////////////////////
	
    public class CustomArrayAdapter extends ArrayAdapter<String> {

		/**
		 * Kept from the constructor; the same list is handed to ArrayAdapter, which counts rows
		 * from it.
		 */
		private final Context context;
		private final ArrayList<String> values;

		public CustomArrayAdapter(Context context, ArrayList<String> values) {
			super(context, R.layout.item_linie_repertoire, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(final int pozitie, View convertView, ViewGroup parent) {
			// Each call inflates a new row for the current theme. Every listener below captures
			// pozitie, so it reads the parallel lists at tap time, not at draw time.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = null;
			if (DarkTheme.equals("DA")) {
				rowView = inflater.inflate(R.layout.item_linie_repertoire_dark, parent, false);
			}
			else
			{
				rowView = inflater.inflate(R.layout.item_linie_repertoire, parent, false);
			}
			final CheckBox checkValid   = (CheckBox) rowView.findViewById(R.id.checkValid);
			final TextView textIdDeschidere   = (TextView) rowView.findViewById(R.id.textIdDeschidere);
			final TextView textDeschidere   = (TextView) rowView.findViewById(R.id.textDeschidere);
			final ImageView imgColor     = (ImageView) rowView.findViewById(R.id.imgCuloare);
			
			// The id is shown with a trailing dot; for example, id "12" is shown as "12.".
			textIdDeschidere.setText(IdDeschideri.get(pozitie) + ".");
			textDeschidere.setText(Deschideri.get(pozitie));

			/** EDIT **/		
			ImageView btnEdit = (ImageView)rowView.findViewById(R.id.imgEdit);btnEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the edit dialog for this position, which reads the lists when it
					// opens.
					showCustomDialogEdit(pozitie);
				}  
	        });
			/** DELETE **/				
			ImageView btnDelete = (ImageView)rowView.findViewById(R.id.imgDelete);btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The id is read when the confirmation opens, with the name it shows, so a
					// reload while it is open cannot put another opening at this position.
					final String IdDeschidere = IdDeschideri.get(pozitie);
					if (DarkTheme.equals("DA")) {
						new AlertDialog.Builder(CreateRepertoireActivity.this,AlertDialog.THEME_HOLO_DARK)
						.setMessage("Are you sure you want to delete this opening ("+Deschideri.get(pozitie)+")?")
						.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try 
							  	{
									new DeleteOpening().execute(new String[] { IdDeschidere });	
							  	} catch (Exception ex) {Log.e("ERR DeleteOpening 1", ": " + ex.toString());}
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.show();
					}
					else
					{
						new AlertDialog.Builder(CreateRepertoireActivity.this)
						.setMessage("Are you sure you want to delete this opening ("+Deschideri.get(pozitie)+")?")
						.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try 
							  	{
									new DeleteOpening().execute(new String[] { IdDeschidere });
							  	} catch (Exception ex) {Log.e("ERR DeleteOpening 2", ": " + ex.toString());}
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.show();
					}
				}  
	        });
	        
			/** VIEW **/
			RelativeLayout layoutPrincipal = (RelativeLayout)rowView.findViewById(R.id.main);layoutPrincipal.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens DeschidereActivity for this row, passing its id, name and color as
					// extras read at tap time.
					Intent goDeschideri = new Intent(CreateRepertoireActivity.this, DeschidereActivity.class);
					goDeschideri.putExtra("IdDeschidere", IdDeschideri.get(pozitie));
					goDeschideri.putExtra("NumeDeschidere", Deschideri.get(pozitie));
					goDeschideri.putExtra("Culoare", Culori.get(pozitie));
					startActivity(goDeschideri);	
				}  
	        });
	        
			// "1" draws the box checked with bright text, and "0" draws it unchecked with dimmed
			// text. Any other value leaves the layout's defaults. The light theme recolors only
			// the name, not the id.
			if (Valide.get(pozitie).toString().equals("1")) {
				checkValid.setChecked(true);
				if (DarkTheme.equals("DA")) {
					textDeschidere.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
					textIdDeschidere.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
				}
				else
				{
					textDeschidere.setTextColor(Color.parseColor("#000000"));
				}
			}
			else
			if (Valide.get(pozitie).toString().equals("0")) {
				checkValid.setChecked(false);
				if (DarkTheme.equals("DA")) {
					textDeschidere.setTextColor(getResources().getColor(R.color.dark_theme_color_negru));
					textIdDeschidere.setTextColor(getResources().getColor(R.color.dark_theme_color_negru));
				}
				else
				{
					textDeschidere.setTextColor(Color.parseColor("#BBBBBB"));
				}
			}
			// By the time onClick runs, the CheckBox has already toggled, so isChecked() is the
			// new state. The handler disables the box, sends that state, recolors the row and
			// records the value in Valide. A failed request reverts it through ValidareDeschidere.
			checkValid.setOnClickListener(new View.OnClickListener() {
		           public void onClick(View v) {
		        	   checkValid.setEnabled(false); 	   
			               if (((CheckBox)v).isChecked()) {
			            	   	progress1.setVisibility(View.VISIBLE);
			            	   	new ValidareDeschidere().execute(new String[] { IdDeschideri.get(pozitie),"1" });
			            	   	if (DarkTheme.equals("DA")) {
				               		textDeschidere.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
									textIdDeschidere.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
				               	}
				               	else
				               	{
				               		textDeschidere.setTextColor(Color.parseColor("#000000"));
				               	}
			            	   	// Setting Valide after execute is enough, because onPostExecute
			            	   	// runs later on this same UI thread and so cannot revert before
			            	   	// this line.
			            	   	Valide.set(pozitie, "1");
			               }
			               else
			               {
			            	   	progress1.setVisibility(View.VISIBLE);
			            	   	new ValidareDeschidere().execute(new String[] { IdDeschideri.get(pozitie),"0" });
			            	   	if (DarkTheme.equals("DA")) {
				               		textDeschidere.setTextColor(getResources().getColor(R.color.dark_theme_color_negru));
									textIdDeschidere.setTextColor(getResources().getColor(R.color.dark_theme_color_negru));
				               	}
				               	else
				               	{
				               		textDeschidere.setTextColor(Color.parseColor("#BBBBBB"));
				               	}
			            	   	Valide.set(pozitie, "0");
		               }
		               // Preventing multiple clicks, using a threaded timer
		               final Timer buttonTimer = new Timer();
		               buttonTimer.schedule(new TimerTask() {
		                   @Override
		                   public void run() { 
		                	   runOnUiThread(new Runnable() {
		                           @Override
		                           public void run() {
		                        	   checkValid.setEnabled(true);
		                           }
		                       });
		                	   // one run only: the timer's thread ends
		                	   buttonTimer.cancel();
		                   }
		               }, 1500);
		            } 
		       });
			// Draws the color square; a value other than "white" or "black" leaves the image from
			// the layout.
			if (Culori.get(pozitie).toString().equals("white")) {
				imgColor.setImageResource(R.drawable.white_square);
			}
			else
			if (Culori.get(pozitie).toString().equals("black")) {
				imgColor.setImageResource(R.drawable.black_square);
			}
			return rowView;
		}
	}

}
