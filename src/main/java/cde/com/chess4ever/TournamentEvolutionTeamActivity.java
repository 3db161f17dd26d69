/*
 * Shows one team's round-by-round results in a tournament. onCreate reads the theme flag and the
 * team and event names passed in the intent, then starts GetPlayerTournamentEvolution, which posts
 * them to the server on a background thread and stores the reply in jsonEvolution. Back on the UI
 * thread, onPostExecute calls PopulareEvolutie, which inflates one row per array element into
 * rl_evolutie and fills in the total points. Team and Turneu_String must be set before the task
 * starts, because the request reads them.
 */
package cde.com.chess4ever;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class TournamentEvolutionTeamActivity extends Activity {

	SharedPreferences pref;
	SharedPreferences.Editor editor;

    /**
     * Header colours kept as decimal strings of ARGB ints; PopulareEvolutie parses them back with
     * Integer.parseInt.
     */
    String TemaAntet = "";
    String TemaAntetText = "";

	TextView textTitlu;
	TextView textNume;
	
	String Turneu_String = "";
	String Team = "";
	LinearLayout rl_evolutie;
	JSONArray jsonEvolution;

	ProgressBar progressBar2;
	AsyncTask mTask1;
	String DarkTheme = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		pref = getApplicationContext().getSharedPreferences("Chess4everPref", 0);	//0 - for private mode
		editor = pref.edit();
		DarkTheme = pref.getString("DarkTheme", "");

		// Only the exact value "DA" picks the dark layouts; any other value, including the empty
		// default, uses the light ones.
		if (DarkTheme.equals("DA")) {
		    setContentView(R.layout.activity_tournament_evolution_team_dark);
        } else {
            setContentView(R.layout.activity_tournament_evolution_team);
        }

		Bundle extras = getIntent().getExtras();
		// With no extras, Team and Turneu_String stay empty and are posted as empty strings.
		if (extras != null) {
			Turneu_String = extras.getString("Turneu_String");
			Team = extras.getString("Team");
		}

		progressBar2 = (ProgressBar)findViewById(R.id.progressBar2);
		progressBar2.setVisibility(View.GONE);
		
		// Color.parseColor("#EEEEEE") gives 0xFFEEEEEE, which is -1118482 as an int and is stored
		// as "-1118482"; parseInt later returns the same int.
		TemaAntet = String.valueOf(Color.parseColor("#EEEEEE"));
		TemaAntetText = String.valueOf(Color.parseColor("#000000"));

		rl_evolutie = (LinearLayout) findViewById(R.id.rl_evolutie);

		textTitlu = (TextView)findViewById(R.id.textTitlu);
		textNume = (TextView)findViewById(R.id.textNume);
		textNume.setText(Team);
		
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/SairaCondensed-Light.ttf");
		textTitlu.setTypeface(font);
		textNume.setTypeface(font);

		TextView textEvolution = (TextView)findViewById(R.id.textEvolution);
		textEvolution.setPaintFlags(textEvolution.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);

		// The spinner stays visible until onPostExecute or PopulareEvolutie hides it.
		progressBar2.setVisibility(View.VISIBLE);
	    mTask1 = new GetPlayerTournamentEvolution().execute();	

	}

	/**
	 * Posts team and event and stores the reply array in jsonEvolution; any exception sets err,
	 * and the list is then not built but the error is shown.
	 */
	public class GetPlayerTournamentEvolution extends AsyncTask<String, Void, String> {
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after
		 * doInBackground returns.
		 */
		boolean err = false;

		@Override
		protected String doInBackground(String... prm) {
			JSONParser jParser = new JSONParser();

			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("team",Team ));
				params.add(new BasicNameValuePair("event",Turneu_String ));
				// Starts from an empty array, so jsonEvolution is never left null if the request
				// throws.
				jsonEvolution = new JSONArray(new ArrayList<NameValuePair>());

				// A random number is added to the query string, so every request URL is different.
				jsonEvolution = jParser.makeHttpRequest(getString(R.string.server_url) + "app/java_get_team_tournament_evolution.php?t="+Math.random(), "POST", params);

				Log.e("Details jsonEvolution", jsonEvolution.toString());

			} catch (Exception e) {
				err = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// An exception while building the rows is only logged; the user sees no toast in that
			// case.
			if(!err){
				try {
					PopulareEvolutie();
					progressBar2.setVisibility(View.GONE);
				} catch (Exception e) {
					Log.e("ERR GetPlayerGames", ": " + e.toString());
				}

			} else {
				progressBar2.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "Error! Please retry!", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public void PopulareEvolutie(){
		
		TextView textTotalPoints = (TextView)findViewById(R.id.textTotalPoints);
		TextView textTotalDelta = (TextView)findViewById(R.id.textTotalDelta);
		String TotalPoints = "";
		
		// An empty reply adds no rows and leaves the total label set to "".
		for(int e = 0; e < jsonEvolution.length() ;e++){
		    LayoutInflater inflaterView = LayoutInflater.from(TournamentEvolutionTeamActivity.this);
            View test;
            if (DarkTheme.equals("DA")) {
                test = inflaterView.inflate(R.layout.games_live_item_evolution_dark, rl_evolutie, false);
            } else {
                test = inflaterView.inflate(R.layout.games_live_item_evolution, rl_evolutie, false);
            }

            TextView textRound = (TextView) test.findViewById(R.id.textRound);
            TextView textPlayer = (TextView) test.findViewById(R.id.textPlayer);
            TextView textRezultat = (TextView) test.findViewById(R.id.textRezultat);
            ImageView imgFlag = (ImageView) test.findViewById(R.id.imgFlag);
            RelativeLayout neutra = (RelativeLayout)test.findViewById(R.id.linie_evolutie);

            // Dark rows use colour resources, while light rows use the parsed header colours from
            // onCreate.
            if (DarkTheme.equals("DA")) {
                neutra.setBackgroundColor(getResources().getColor(R.color.dark_theme_color));
                textRound.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
                textPlayer.setTextColor(getResources().getColor(R.color.dark_theme_color_alb));
                textRezultat.setTextColor(getResources().getColor(R.color.dark_theme_color_alb));
            } else {
                neutra.setBackgroundColor(Integer.parseInt(TemaAntet));
                textRound.setTextColor(Integer.parseInt(TemaAntetText));
                textPlayer.setTextColor(Integer.parseInt(TemaAntetText));
                textRezultat.setTextColor(Integer.parseInt(TemaAntetText));
            }

            // If any key is missing, the row keeps whatever fields were already set and is still
            // added below.
            try {
                String var_round = jsonEvolution.getJSONObject(e).getString("round");
                String var_white = jsonEvolution.getJSONObject(e).getString("white");
                String var_black = jsonEvolution.getJSONObject(e).getString("black");
                String var_rezultat = jsonEvolution.getJSONObject(e).getString("rezultat");
                jsonEvolution.getJSONObject(e).getString("total");
                // Overwritten on every row, so the label shows the total_points of the last
                // element.
                TotalPoints = jsonEvolution.getJSONObject(e).getString("total_points");

                textRound.setText(var_round+". ");
                // The opponent is whichever side is not the team: if white is "Team A" and black
                // is "Team B", the row shows "Team B".
                textPlayer.setText(var_white.equals(Team) ? var_black : var_white);
                // The server sends a half point as the HTML entity "&frac12;", which is shown as
                // the ½ character.
                textRezultat.setText(var_rezultat.equals("&frac12;")?"½":var_rezultat);

            } catch (JSONException ex) {ex.printStackTrace();}

            rl_evolutie.addView(test);
		}
		
		textTotalPoints.setText(TotalPoints);
		progressBar2.setVisibility(View.GONE);

	
	}

	/**
	 * Finishes the activity and returns to the previous screen.
	 */
	public void goBack(View view) {
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a request that is still running, with interruption, so onPostExecute does not
		// run after the activity is destroyed.
		if(mTask1 != null)
			mTask1.cancel(true);
		finish();
	}


}
