/*
 * Shows one player's profile. It takes the player's name and picture file from the launching
 * intent, opens a Socket.IO connection to the server in R.string.server_url, and asks for that
 * player's games once connected. The socket listeners run off the main thread, so they only store
 * the JSON replies in fields and post a tagged Message to hmain. The handler then fills the views,
 * draws a four-line game-rating chart and a tactics-rating chart, and sends the rankings request.
 * The five interval buttons redraw only the tactics chart, from lists the games listener filled,
 * and save the chosen interval in shared preferences so the next visit starts with it.
 */
package cde.com.chess4ever;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State passes between onCreate, the socket listeners and the hmain handler only through these
 * fields. The listeners write the JSON fields on the socket client's own thread. The handler reads
 * them on the main thread after each posted Message, so a listener must set its fields before it
 * posts.
 */
public class PlayerProfileActivity extends Activity {
	
	TextView textRatingBullet, textRatingRapid, textRatingClassic, textRatingBlitz;
	TextView textName, textJoinedOn, textLastActivity, textCountry, textTitluGames, textPlayer;
	TextView textRankingBullet, textRankingBlitz, textRankingRapid, textRankingClassic, textRankingTactics;
	/**
	 * Placeholder texts shown instead of chart and chartTactics when every series to be drawn has
	 * only its starting point and no entries.
	 */
	TextView textVerifChart, textVerifChartTactics;
	
	/**
	 * Opens PlayerGamesActivity. It stays hidden until the games reply has been handled, and is
	 * shown only when the profile's publicGames value is the string "1".
	 */
	Button btnGames;
	
	/**
	 * Preferences file "Chess4everPref". It is read for DarkTheme and IntervalChart, and the
	 * editor writes IntervalChart back each time an interval button is pressed.
	 */
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	
	/**
	 * Created in ConnectToNodeJS. Every socket listener calls hmain.sendMessage, so this must be
	 * assigned before the first server event is delivered; connect() returns at once, and replies
	 * arrive later.
	 */
	public Handler hmain;
	
	/**
	 * Made visible just before connecting and hidden only after the rankings reply is handled, so
	 * it stays up through both server round trips.
	 */
	ProgressBar progressBar1;
	
	/**
	 * imgProfile shows the player's picture or the built-in avatar. imgTara receives the flag
	 * image chosen by the profile's codtara field.
	 */
	ImageView imgTara, imgProfile;
	
	ListView listViewGames;
	
	/**
	 * chart holds the four game-type rating lines. chartTactics holds one tactics rating line for
	 * the selected interval, and that line is replaced on every redraw.
	 */
	LineChartView chart, chartTactics;
	
	Button btnAll, btnYear, btnMonth, btnWeek, btnToday;
	
	/**
	 * Created in ConnectToNodeJS and disconnected in onDestroy. The handler also uses it to send
	 * the rankings request.
	 */
	Socket socket = null;
	
	/**
	 * user and pozaProfil come from the intent extras "user" and "poza". An empty pozaProfil
	 * selects the theme's built-in avatar and makes taps on the picture do nothing.
	 */
	String user = "", iduser = "", pozaProfil = "";
	
	/**
	 * Raw arrays from the DisplayUserGamesMobile and DisplayUserRankings events, replaced
	 * wholesale by each event. The first object of dateUser supplies the profile fields. The four
	 * game-type arrays feed chart, and dateTactics feeds the ALL tactics view and the interval
	 * lists below.
	 */
	JSONArray date,dateUser, dateWinsLossesDraws, dateBullet, dateBlitz, dateRapid, dateClassic, userRankings, dateTactics;
	
	/**
	 * deltaUser values of the tactics entries that fall in the current year, the current month,
	 * the last seven days and today, kept in dateTactics order. The games listener clears and
	 * rebuilds them on each reply.
	 */
	ArrayList<Integer> dateTacticsYear = new ArrayList<Integer>();
	ArrayList<Integer> dateTacticsMonth = new ArrayList<Integer>();
	ArrayList<Integer> dateTacticsWeek = new ArrayList<Integer>();
	ArrayList<Integer> dateTacticsToday = new ArrayList<Integer>();
	
	/**
	 * ratingInitialUser values of the same entries, index-aligned with the delta lists above. Only
	 * element 0 of each list is read, as the starting point of that interval's line.
	 */
	ArrayList<Integer> ratingsInitialUserYear = new ArrayList<Integer>();
	ArrayList<Integer> ratingsInitialUserMonth = new ArrayList<Integer>();
	ArrayList<Integer> ratingsInitialUserWeek = new ArrayList<Integer>();
	ArrayList<Integer> ratingsInitialUserToday = new ArrayList<Integer>();
	
	/**
	 * ratingInitialUser of every dateTactics entry, by index. It is reallocated to
	 * dateTactics.length() on each games reply.
	 */
	Integer[] ratingsInitialUser;
	
	/**
	 * Selected tactics interval: "ALL", "YEAR", "MONTH", "WEEK" or "TODAY". When the games reply
	 * is handled, any other stored string only logs an error and changes neither the tactics chart
	 * nor the button colours.
	 */
	String IntervalChart = "ALL";
	
	String[] GamesItems = new String[0];
	
	/**
	 * Starts as "DA" and is set to "NU" each time the connect event fires.
	 */
	String PrimaConectare = "DA";
	
	/**
	 * Theme flag read from preferences. "DA" selects the dark layouts, medal drawables and colour
	 * resources throughout this activity; any other value, including the empty default, selects
	 * the light ones.
	 */
	String DarkTheme = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android requires window features to be requested before setContentView, so the action
		// bar is requested first and then hidden at once.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		
		getActionBar().hide();
		
		pref = getApplicationContext().getSharedPreferences("Chess4everPref", 0);
		
		editor = pref.edit();
		
		// The theme must be known before setContentView, because it picks which of the two layouts
		// is inflated.
		DarkTheme = pref.getString("DarkTheme", "");
		
		if(DarkTheme.equals("DA")){
			setContentView(R.layout.activity_player_profile_dark);
		}
		else{
			setContentView(R.layout.activity_player_profile);
		}
		
		// The progress bar and games button start hidden. The progress bar is shown again just
		// before ConnectToNodeJS, and the games button appears only after the profile arrives.
		progressBar1 = (ProgressBar)findViewById(R.id.progressBar1);
		progressBar1.setVisibility(View.GONE);
		
		btnGames = (Button)findViewById(R.id.btnGames);
		btnGames.setVisibility(View.GONE);
		
		// Restores the interval chosen on an earlier visit. The handler uses it to decide which
		// tactics series to draw first and which button to highlight.
		IntervalChart = pref.getString("IntervalChart", "ALL");
		
		// If the intent carries no extras, user and pozaProfil stay empty strings. The title then
		// reads " profile" and the default avatar is shown.
		Bundle b = getIntent().getExtras();
		if(b != null){
			user = b.getString("user");
			pozaProfil = b.getString("poza");
		}
		
		textRatingBullet = (TextView)findViewById(R.id.textRatingBullet);
		textRatingBlitz = (TextView)findViewById(R.id.textRatingBlitz);
		textRatingRapid = (TextView)findViewById(R.id.textRatingRapid);
		textRatingClassic = (TextView)findViewById(R.id.textRatingClassic);
		
		textName = (TextView)findViewById(R.id.textName);
		textJoinedOn = (TextView)findViewById(R.id.textJoinedOn);
		textLastActivity = (TextView)findViewById(R.id.textLastActivity);
		textCountry = (TextView)findViewById(R.id.textCountry);
		
		imgTara = (ImageView)findViewById(R.id.imgTara);
		
		textRankingBullet = (TextView)findViewById(R.id.textRankingBullet);
		textRankingBlitz = (TextView)findViewById(R.id.textRankingBlitz);
		textRankingRapid = (TextView)findViewById(R.id.textRankingRapid);
		textRankingClassic = (TextView)findViewById(R.id.textRankingClassic);
		textRankingTactics = (TextView)findViewById(R.id.textRankingTactics);
		
		textVerifChart = (TextView)findViewById(R.id.textVerifChart);
		textVerifChartTactics = (TextView)findViewById(R.id.textVerifChartTactics);
		
		// rl_rankings is used only as the anchor below which both charts are placed by the layout
		// params built further down.
		RelativeLayout rl_rankings = (RelativeLayout)findViewById(R.id.rl_rankings);
		
		textTitluGames = (TextView)findViewById(R.id.textTitluGames);
		
		textPlayer = (TextView)findViewById(R.id.textPlayer);
		textPlayer.setText(user + " profile");
		
		imgProfile = (ImageView)findViewById(R.id.imgProfile);
		
		// With no picture name, the avatar drawable that matches the theme is shown. Otherwise the
		// file is fetched from the server's images/profil/ folder by a background
		// DownloadImageTask.
		if(pozaProfil.equals("")){			
			if(DarkTheme.equals("DA")){
				imgProfile.setImageResource(R.drawable.user_account_big_dark);
			}
			else{
				imgProfile.setImageResource(R.drawable.user_account_big);
			}
		}
		else{			
			new DownloadImageTask((ImageView) findViewById(R.id.imgProfile)).execute(
					getString(R.string.server_url) + "images/profil/" + pozaProfil);
		}
		
		// The zoom dialog downloads the same file again at a larger size, so it opens only when a
		// picture name exists.
		imgProfile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				if(!pozaProfil.equals("")){
					showCustomDialog();
				}
			}
		});
		
		chart = (LineChartView)findViewById(R.id.chart);
		// Both charts sit inside a layout that may scroll, so each gets a touch listener that
		// keeps its gestures from being taken by the parent.
		chart.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				
				if (v.getId() == R.id.chart) {
					// This tells the parent not to intercept the rest of the gesture, so drags
					// meant for panning or zooming the chart are not turned into parent scrolling.
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction()) {
					case MotionEvent.ACTION_SCROLL:
						break;
					default:
					}
				}

				// Returning false leaves the event unconsumed, so LineChartView's own touch
				// handling still receives it.
				return false;
			}
		});
		
		// Both charts are sized from the screen width: 99% wide, and half as tall as the screen is
		// wide. For example, a 1080 px screen gives 1069 × 540, because 1080 × 0.99 = 1069.2 is
		// truncated by the int cast.
		Float widthPixels = Float.valueOf(getApplicationContext()
				.getResources().getDisplayMetrics().widthPixels);
		
		RelativeLayout.LayoutParams LayoutParamsChart = new RelativeLayout.LayoutParams((int)(widthPixels*0.99),(int)(widthPixels*0.5));
		// These params replace the chart's layout params from XML, so its place below rl_rankings
		// and its horizontal centring are set here in code.
		LayoutParamsChart.addRule(RelativeLayout.BELOW, rl_rankings.getId());
		LayoutParamsChart.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		chart.setLayoutParams(LayoutParamsChart);
		
		chartTactics = (LineChartView)findViewById(R.id.chartTactics);
		chartTactics.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				
				if (v.getId() == R.id.chartTactics) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction()) {
					case MotionEvent.ACTION_SCROLL:
						break;
					default:
					}
				}

				return false;
			}
		});
		
		// chartTactics gets its own params object with the same size and rules. Sharing one params
		// object between two views would tie their layout together.
		RelativeLayout.LayoutParams LayoutParamsChart2 = new RelativeLayout.LayoutParams((int)(widthPixels*0.99),(int)(widthPixels*0.5));
		LayoutParamsChart2.addRule(RelativeLayout.BELOW, rl_rankings.getId());
		LayoutParamsChart2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		chartTactics.setLayoutParams(LayoutParamsChart2);
		
		btnAll = (Button)findViewById(R.id.btnAll);
		btnYear = (Button)findViewById(R.id.btnYear);
		btnMonth = (Button)findViewById(R.id.btnMonth);
		btnWeek = (Button)findViewById(R.id.btnWeek);
		btnToday = (Button)findViewById(R.id.btnToday);
		
		// Each interval button follows the same steps: highlight itself, reset the other four to
		// the theme's normal text colour, save the interval, rebuild the cumulative rating series,
		// and redraw chartTactics. An exception is caught and logged under the interval's tag; the
		// chart keeps what it drew before, but the colours already set stay changed.
		btnAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					
					((Button)v).setTextColor(Color.parseColor("#009600"));
					
					// In the dark theme the unselected colour comes from a resource; in the light
					// theme it is parsed from a literal.
					if(DarkTheme.equals("DA")){
						btnToday.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
						btnYear.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
						btnMonth.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
						btnWeek.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
					}
					else{
						btnToday.setTextColor(Color.parseColor("#000000"));						
						btnYear.setTextColor(Color.parseColor("#000000"));
						btnMonth.setTextColor(Color.parseColor("#000000"));
						btnWeek.setTextColor(Color.parseColor("#000000"));
					}
					
					IntervalChart = "ALL";
					editor.putString("IntervalChart", "ALL");
					// commit() writes synchronously, so the choice is stored before the handler
					// returns, even if the activity is closed right after the tap.
					editor.commit();
					
					// ALL reads dateTactics directly rather than an interval list. Before the
					// first games reply dateTactics is still null, so a tap at that point ends in
					// the catch block and only logs.
					String[] tmp = new String[dateTactics.length()+1];
					
					// The ALL series always starts from 1500, not from any entry's
					// ratingInitialUser. Each later point adds that entry's deltaUser string,
					// parsed as an int. For example, deltas "12" and "-5" give the points 1500,
					// 1512 and 1507.
					int ratingGlobal = 1500;					
					tmp[0] = ratingGlobal+"";
					
					for (int i = 0; i < dateTactics.length(); i++) {
						ratingGlobal += Integer.parseInt(
								dateTactics.getJSONObject(i).getString("deltaUser"));	
						tmp[i+1] = ratingGlobal+"";
					}
					
					//CHART
					List<PointValue> valuesTactics1 = new ArrayList<PointValue>();		
					// Point x is the position in the series and y is the running rating. The label
					// is the same number as text and, by the line settings below, appears only for
					// a selected point.
					for (int j = 0; j < tmp.length; j++) {					
						PointValue puncteAdv = new PointValue(j, Integer.parseInt(tmp[j]));						
						puncteAdv.setLabel(tmp[j].toString());
						valuesTactics1.add(puncteAdv);				
					}
					//In most cased you can call data model methods in builder-pattern-like manner.
					Line lineTactics1 = new Line(valuesTactics1).setColor(Color.parseColor("#FF3300")).setCubic(false)
							.setPointRadius(2).setStrokeWidth(1).setFilled(false).setHasLabels(true).setHasLabelsOnlyForSelected(true);
					
					// A new LineChartData replaces the chart's previous data entirely, so nothing
					// from an earlier interval stays on the chart.
					List<Line> linesTactics = new ArrayList<Line>();
					linesTactics.add(lineTactics1);
					
					LineChartData dataTactics = new LineChartData();
					dataTactics.setLines(linesTactics);
					
					// Only a left Y axis with grid lines is set, and no X axis is assigned here,
					// so points are spread by index with no date labels.
					Axis axisYTactics = new Axis().setHasLines(true);
					
					// The dark theme sets both the text and the axis line colour from resources.
					// The light theme sets only the text colour and keeps the library's default
					// line colour.
					if(DarkTheme.equals("DA")){
						axisYTactics.setTextColor(getResources().getColor(R.color.dark_theme_color_888888));
						axisYTactics.setLineColor(getResources().getColor(R.color.dark_theme_color_888888));
					}
					else{
						axisYTactics.setTextColor(Color.GRAY);
					}
					
					axisYTactics.setTextSize(10);
					axisYTactics.setHasTiltedLabels(false);					
					axisYTactics.setHasSeparationLine(true);
					axisYTactics.setInside(false);	
					
					axisYTactics.setName(" ");
					
					dataTactics.setAxisYLeft(axisYTactics);
					
					chartTactics.setLineChartData(dataTactics);
					// Zoom and value selection are set again on each redraw. Selecting a point is
					// what reveals its label.
					chartTactics.setZoomEnabled(true);
					chartTactics.setValueSelectionEnabled(true);
					
					// A one-element series is only the starting rating with no entries, so the
					// chart is hidden and the placeholder text is shown instead.
					if(tmp.length > 1){
						chartTactics.setVisibility(View.VISIBLE);
						textVerifChartTactics.setVisibility(View.GONE);
					}
					else{
						chartTactics.setVisibility(View.GONE);
						textVerifChartTactics.setVisibility(View.VISIBLE);
					}
					
				} catch (Exception e) {
					Log.e("ERR Chart ALL", "ERR Chart !!!" + e.toString());
				}
			}
		});
		
		// YEAR and the three buttons after it draw from the lists filled by the games listener
		// instead of parsing JSON. A tap before any reply finds empty lists and shows the
		// placeholder instead of ending in the catch block.
		btnYear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					
					((Button)v).setTextColor(Color.parseColor("#009600"));
					
					if(DarkTheme.equals("DA")){
						btnAll.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
						btnToday.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
						btnMonth.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
						btnWeek.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
					}
					else{
						btnAll.setTextColor(Color.parseColor("#000000"));						
						btnToday.setTextColor(Color.parseColor("#000000"));
						btnMonth.setTextColor(Color.parseColor("#000000"));
						btnWeek.setTextColor(Color.parseColor("#000000"));
					}
					
					IntervalChart = "YEAR";
					editor.putString("IntervalChart", "YEAR");
					editor.commit();
					
					String[] tmp = new String[dateTacticsYear.size()+1];
					
					// The start is the ratingInitialUser of the first in-year entry in dateTactics
					// order, or 1500 when the year has no entries. For example, initial ratings
					// [1620, 1631] with deltas [11, -4] give 1620, 1631 and 1627.
					int ratingGlobal = 0;
					
					if(ratingsInitialUserYear.size()>0){		    			
						ratingGlobal = ratingsInitialUserYear.get(0);
						tmp[0] = ratingGlobal+"";		    			
					}
					else{
						ratingGlobal = 1500;
						tmp[0] = ratingGlobal+"";						
					}
					
					// Only the deltas build the later points; entries of ratingsInitialUserYear
					// after index 0 are not read here.
					for (int i = 0; i < dateTacticsYear.size(); i++) {
						ratingGlobal += dateTacticsYear.get(i);	
						tmp[i+1] = ratingGlobal+"";							
					}
					
					//CHART
					List<PointValue> valuesTactics1 = new ArrayList<PointValue>();		
					for (int j = 0; j < tmp.length; j++) {					
						PointValue puncteAdv = new PointValue(j, Integer.parseInt(tmp[j]));						
						puncteAdv.setLabel(tmp[j].toString());
						valuesTactics1.add(puncteAdv);				
					}
					//In most cased you can call data model methods in builder-pattern-like manner.
					Line lineTactics1 = new Line(valuesTactics1).setColor(Color.parseColor("#FF3300")).setCubic(false)
							.setPointRadius(2).setStrokeWidth(1).setFilled(false).setHasLabels(true).setHasLabelsOnlyForSelected(true);
					
					List<Line> linesTactics = new ArrayList<Line>();
					linesTactics.add(lineTactics1);
					
					LineChartData dataTactics = new LineChartData();
					dataTactics.setLines(linesTactics);
					
					Axis axisYTactics = new Axis().setHasLines(true);
					
					if(DarkTheme.equals("DA")){
						axisYTactics.setTextColor(getResources().getColor(R.color.dark_theme_color_888888));
						axisYTactics.setLineColor(getResources().getColor(R.color.dark_theme_color_888888));
					}
					else{
						axisYTactics.setTextColor(Color.GRAY);
					}
					
					axisYTactics.setTextSize(10);
					axisYTactics.setHasTiltedLabels(false);					
					axisYTactics.setHasSeparationLine(true);
					axisYTactics.setInside(false);	
					
					axisYTactics.setName(" ");
					
					dataTactics.setAxisYLeft(axisYTactics);
					
					chartTactics.setLineChartData(dataTactics);
					chartTactics.setZoomEnabled(true);
					chartTactics.setValueSelectionEnabled(true);
					
					if(tmp.length > 1){
						chartTactics.setVisibility(View.VISIBLE);
						textVerifChartTactics.setVisibility(View.GONE);
					}
					else{
						chartTactics.setVisibility(View.GONE);
						textVerifChartTactics.setVisibility(View.VISIBLE);
					}
					
				} catch (Exception e) {
					Log.e("ERR Chart YEAR", "ERR Chart !!!" + e.toString());
				}
			}
		});
		
		// Same steps as YEAR, using the entries whose date matched the current month of the
		// current year in the games listener.
		btnMonth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					
					((Button)v).setTextColor(Color.parseColor("#009600"));
					
					if(DarkTheme.equals("DA")){
						btnAll.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
						btnYear.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
						btnToday.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
						btnWeek.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
					}
					else{
						btnAll.setTextColor(Color.parseColor("#000000"));						
						btnYear.setTextColor(Color.parseColor("#000000"));
						btnToday.setTextColor(Color.parseColor("#000000"));
						btnWeek.setTextColor(Color.parseColor("#000000"));
					}
					
					IntervalChart = "MONTH";
					editor.putString("IntervalChart", "MONTH");
					editor.commit();
					
					// Every entry counted for MONTH is also in the YEAR lists, because the month
					// test runs only inside the same year test.
					String[] tmp = new String[dateTacticsMonth.size()+1];
					
					int ratingGlobal = 0;					
					if(ratingsInitialUserMonth.size()>0){		    			
						ratingGlobal = ratingsInitialUserMonth.get(0);
						tmp[0] = ratingGlobal+"";		    			
					}
					else{
						ratingGlobal = 1500;
						tmp[0] = ratingGlobal+"";						
					}
					
					for (int i = 0; i < dateTacticsMonth.size(); i++) {
						ratingGlobal += dateTacticsMonth.get(i);	
						tmp[i+1] = ratingGlobal+"";				
					}
					
					//CHART
					List<PointValue> valuesTactics1 = new ArrayList<PointValue>();		
					for (int j = 0; j < tmp.length; j++) {					
						PointValue puncteAdv = new PointValue(j, Integer.parseInt(tmp[j]));						
						puncteAdv.setLabel(tmp[j].toString());
						valuesTactics1.add(puncteAdv);				
					}
					//In most cased you can call data model methods in builder-pattern-like manner.
					Line lineTactics1 = new Line(valuesTactics1).setColor(Color.parseColor("#FF3300")).setCubic(false)
							.setPointRadius(2).setStrokeWidth(1).setFilled(false).setHasLabels(true).setHasLabelsOnlyForSelected(true);
					
					List<Line> linesTactics = new ArrayList<Line>();
					linesTactics.add(lineTactics1);
					
					LineChartData dataTactics = new LineChartData();
					dataTactics.setLines(linesTactics);
					
					Axis axisYTactics = new Axis().setHasLines(true);
					
					if(DarkTheme.equals("DA")){
						axisYTactics.setTextColor(getResources().getColor(R.color.dark_theme_color_888888));
						axisYTactics.setLineColor(getResources().getColor(R.color.dark_theme_color_888888));
					}
					else{
						axisYTactics.setTextColor(Color.GRAY);
					}
					
					axisYTactics.setTextSize(10);
					axisYTactics.setHasTiltedLabels(false);					
					axisYTactics.setHasSeparationLine(true);
					axisYTactics.setInside(false);	
					
					axisYTactics.setName(" ");
					
					dataTactics.setAxisYLeft(axisYTactics);
					
					chartTactics.setLineChartData(dataTactics);
					chartTactics.setZoomEnabled(true);
					chartTactics.setValueSelectionEnabled(true);
					
					if(tmp.length > 1){
						chartTactics.setVisibility(View.VISIBLE);
						textVerifChartTactics.setVisibility(View.GONE);
					}
					else{
						chartTactics.setVisibility(View.GONE);
						textVerifChartTactics.setVisibility(View.VISIBLE);
					}
					
				} catch (Exception e) {
					Log.e("ERR Chart MONTH", "ERR Chart !!!" + e.toString());
				}
			}
		});
		
		// WEEK uses the entries whose parsed timestamp fell within the seven days before the reply
		// was processed. This test is independent of the year and month string tests.
		btnWeek.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					
					((Button)v).setTextColor(Color.parseColor("#009600"));
					
					if(DarkTheme.equals("DA")){
						btnAll.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
						btnYear.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
						btnMonth.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
						btnToday.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
					}
					else{
						btnAll.setTextColor(Color.parseColor("#000000"));						
						btnYear.setTextColor(Color.parseColor("#000000"));
						btnMonth.setTextColor(Color.parseColor("#000000"));
						btnToday.setTextColor(Color.parseColor("#000000"));
					}
					
					IntervalChart = "WEEK";
					editor.putString("IntervalChart", "WEEK");
					editor.commit();
					
					// The seven-day window was fixed when the games reply was processed. Tapping
					// WEEK later does not move it forward; it changes only when a new games reply
					// rebuilds the lists.
					String[] tmp = new String[dateTacticsWeek.size()+1];
					
					int ratingGlobal = 0;					
					if(ratingsInitialUserWeek.size()>0){		    			
						ratingGlobal = ratingsInitialUserWeek.get(0);
						tmp[0] = ratingGlobal+"";		    			
					}
					else{
						ratingGlobal = 1500;
						tmp[0] = ratingGlobal+"";						
					}
					
					for (int i = 0; i < dateTacticsWeek.size(); i++) {
						ratingGlobal += dateTacticsWeek.get(i);	
						tmp[i+1] = ratingGlobal+"";				
					}
					
					//CHART
					List<PointValue> valuesTactics1 = new ArrayList<PointValue>();		
					for (int j = 0; j < tmp.length; j++) {					
						PointValue puncteAdv = new PointValue(j, Integer.parseInt(tmp[j]));						
						puncteAdv.setLabel(tmp[j].toString());
						valuesTactics1.add(puncteAdv);				
					}
					//In most cased you can call data model methods in builder-pattern-like manner.
					Line lineTactics1 = new Line(valuesTactics1).setColor(Color.parseColor("#FF3300")).setCubic(false)
							.setPointRadius(2).setStrokeWidth(1).setFilled(false).setHasLabels(true).setHasLabelsOnlyForSelected(true);
					
					List<Line> linesTactics = new ArrayList<Line>();
					linesTactics.add(lineTactics1);
					
					LineChartData dataTactics = new LineChartData();
					dataTactics.setLines(linesTactics);
					
					Axis axisYTactics = new Axis().setHasLines(true);
					
					if(DarkTheme.equals("DA")){
						axisYTactics.setTextColor(getResources().getColor(R.color.dark_theme_color_888888));
						axisYTactics.setLineColor(getResources().getColor(R.color.dark_theme_color_888888));
					}
					else{
						axisYTactics.setTextColor(Color.GRAY);
					}
					
					axisYTactics.setTextSize(10);
					axisYTactics.setHasTiltedLabels(false);					
					axisYTactics.setHasSeparationLine(true);
					axisYTactics.setInside(false);	
					
					axisYTactics.setName(" ");
					
					dataTactics.setAxisYLeft(axisYTactics);
					
					chartTactics.setLineChartData(dataTactics);
					chartTactics.setZoomEnabled(true);
					chartTactics.setValueSelectionEnabled(true);
					
					if(tmp.length > 1){
						chartTactics.setVisibility(View.VISIBLE);
						textVerifChartTactics.setVisibility(View.GONE);
					}
					else{
						chartTactics.setVisibility(View.GONE);
						textVerifChartTactics.setVisibility(View.VISIBLE);
					}
					
				} catch (Exception e) {
					Log.e("ERR Chart WEEK", "ERR Chart !!!" + e.toString());
				}
			}
		});
		
		// TODAY uses the entries that matched today's year, month and day-of-month strings, so
		// they are a subset of the MONTH entries.
		btnToday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					
					((Button)v).setTextColor(Color.parseColor("#009600"));
					
					if(DarkTheme.equals("DA")){
						btnAll.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
						btnYear.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
						btnMonth.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
						btnWeek.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
					}
					else{
						btnAll.setTextColor(Color.parseColor("#000000"));						
						btnYear.setTextColor(Color.parseColor("#000000"));
						btnMonth.setTextColor(Color.parseColor("#000000"));
						btnWeek.setTextColor(Color.parseColor("#000000"));
					}
					
					IntervalChart = "TODAY";
					editor.putString("IntervalChart", "TODAY");
					editor.commit();
					
					// For example, a single entry today with ratingInitialUser 1480 and deltaUser
					// 9 gives two points, 1480 and 1489, so the chart is shown.
					String[] tmp = new String[dateTacticsToday.size()+1];
					
					int ratingGlobal = 0;					
					if(ratingsInitialUserToday.size()>0){		    			
						ratingGlobal = ratingsInitialUserToday.get(0);
						tmp[0] = ratingGlobal+"";		    			
					}
					else{
						ratingGlobal = 1500;
						tmp[0] = ratingGlobal+"";						
					}
					
					for (int i = 0; i < dateTacticsToday.size(); i++) {
						ratingGlobal += dateTacticsToday.get(i);	
						tmp[i+1] = ratingGlobal+"";				
					}
					
					//CHART
					List<PointValue> valuesTactics1 = new ArrayList<PointValue>();		
					for (int j = 0; j < tmp.length; j++) {					
						PointValue puncteAdv = new PointValue(j, Integer.parseInt(tmp[j]));						
						puncteAdv.setLabel(tmp[j].toString());
						valuesTactics1.add(puncteAdv);				
					}
					//In most cased you can call data model methods in builder-pattern-like manner.
					Line lineTactics1 = new Line(valuesTactics1).setColor(Color.parseColor("#FF3300")).setCubic(false)
							.setPointRadius(2).setStrokeWidth(1).setFilled(false).setHasLabels(true).setHasLabelsOnlyForSelected(true);
					
					List<Line> linesTactics = new ArrayList<Line>();
					linesTactics.add(lineTactics1);
					
					LineChartData dataTactics = new LineChartData();
					dataTactics.setLines(linesTactics);
					
					Axis axisYTactics = new Axis().setHasLines(true);
					
					if(DarkTheme.equals("DA")){
						axisYTactics.setTextColor(getResources().getColor(R.color.dark_theme_color_888888));
						axisYTactics.setLineColor(getResources().getColor(R.color.dark_theme_color_888888));
					}
					else{
						axisYTactics.setTextColor(Color.GRAY);
					}
					
					axisYTactics.setTextSize(10);
					axisYTactics.setHasTiltedLabels(false);					
					axisYTactics.setHasSeparationLine(true);
					axisYTactics.setInside(false);	
					
					axisYTactics.setName(" ");
					
					dataTactics.setAxisYLeft(axisYTactics);
					
					chartTactics.setLineChartData(dataTactics);
					chartTactics.setZoomEnabled(true);
					chartTactics.setValueSelectionEnabled(true);
					
					if(tmp.length > 1){
						chartTactics.setVisibility(View.VISIBLE);
						textVerifChartTactics.setVisibility(View.GONE);
					}
					else{
						chartTactics.setVisibility(View.GONE);
						textVerifChartTactics.setVisibility(View.VISIBLE);
					}
					
				} catch (Exception e) {
					Log.e("ERR Chart TODAY", "ERR Chart !!!" + e.toString());
				}
			}
		});
		
		// Made visible only now, so it covers just the wait for the server replies that
		// ConnectToNodeJS starts.
		progressBar1.setVisibility(View.VISIBLE);
		
		// Connecting last means every view and click listener above exists before any reply can be
		// handled.
		ConnectToNodeJS();
	}
	
	/**
	 * Opens a dimmed dialog with no title, sized from the screen width, and downloads pozaProfil
	 * again into its imgZoom view. Only the profile picture's click listener calls it, and only
	 * when a picture name exists.
	 */
	protected void showCustomDialog() {

		final Dialog dialog = new Dialog(this, R.style.D1NoTitleDim);

		// Window features must be requested before setContentView; requesting one after content
		// has been added throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if(DarkTheme.equals("DA")){
			dialog.setContentView(R.layout.zoom_image_dialog_dark);
		}
		else{
			dialog.setContentView(R.layout.zoom_image_dialog);
		}

		// The window's current attributes are copied first, so only width, height and dimAmount
		// change. A dimAmount of 0.7 darkens the activity behind the dialog.
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		layoutParams.copyFrom(window.getAttributes());
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.dimAmount = 0.7f;
		window.setAttributes(layoutParams);
		
		ImageView imgZoom;
		imgZoom = (ImageView)dialog.findViewById(R.id.imgZoom);		
		
		// The picture is fetched again each time the dialog opens. It appears only when the
		// download finishes, and the view is left empty if the download fails.
		new DownloadImageTask((ImageView) dialog.findViewById(R.id.imgZoom)).execute(
				getString(R.string.server_url) + "images/profil/" + pozaProfil);
		
		Float widthPixels = Float.valueOf(getApplicationContext()
				.getResources().getDisplayMetrics().widthPixels);
		
		// The zoom view is 80% of the screen width wide and as tall as the screen is wide. For
		// example, a 1080 px screen gives 864 × 1080.
		RelativeLayout.LayoutParams newParams2 = new RelativeLayout.LayoutParams((int)(widthPixels*0.8),(int)(widthPixels*1f));
		
		imgZoom.setLayoutParams(newParams2);
		
		dialog.show();
	}
	
	/**
	 * The single View parameter matches the signature Android needs for a click handler named in a
	 * layout. Finishing the activity leads to onDestroy, which disconnects the socket.
	 */
	public void goBack(View v) {
		finish();
	}
	
	/**
	 * Creates the socket, registers its listeners, connects, and then creates hmain. The listeners
	 * only store data and post Messages, and hmain turns them into view changes. The handler sends
	 * the rankings request after drawing the profile, so the sequence is connect, games request,
	 * games reply, rankings request, rankings reply.
	 */
	public void ConnectToNodeJS(){
		
		// If server_url is not a valid URI, the exception is printed and socket keeps its null
		// value.
		try {
			socket = IO.socket(getString(R.string.server_url));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		// All listeners are chained on the same socket and registered before connect() is called,
		// so no event can arrive before its listener exists.
		socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
			
			public void call(Object... args) {	
				
				// Each time the connect event fires, this flag is set and the games request is
				// sent again, with the player's name and 1 as arguments. Every reply then rebuilds
				// the tactics lists from scratch.
				PrimaConectare = "NU";
				
				//Request the user's games
				socket.emit("GetUserGamesMobile", user, 1);
			}					
		})
		.on("DisplayUserGamesMobile", new Emitter.Listener() {
			
			public void call(Object... args) {
				
				// The arguments are read by position, so the reply must carry at least ten of
				// them, with JSON arrays at 0 to 6 and 9. Arguments 7 and 8 are only turned into
				// strings.
				date = (JSONArray)args[0];
				dateUser = (JSONArray)args[1];
				dateWinsLossesDraws = (JSONArray)args[2];
				dateBullet = (JSONArray)args[3];
				dateBlitz = (JSONArray)args[4];
				dateRapid = (JSONArray)args[5];
				dateClassic = (JSONArray)args[6];
				dateTactics = (JSONArray)args[9];
				
				// Sized to dateTactics so that index i in the loop below lines up with entry i.
				ratingsInitialUser = new Integer[dateTactics.length()];
				
				// The interval lists are cleared on every event, so a repeated reply does
				// not add its entries a second time.
				dateTacticsYear.clear();
				dateTacticsMonth.clear();
				dateTacticsWeek.clear();
				dateTacticsToday.clear();
				ratingsInitialUserYear.clear();
				ratingsInitialUserMonth.clear();
				ratingsInitialUserWeek.clear();
				ratingsInitialUserToday.clear();
				
				for (int i = 0; i < dateTactics.length(); i++) {
					try {
						 
						// Each entry must have data2, ratingInitialUser and deltaUser. A missing
						// key throws JSONException, which skips the rest of that entry and moves
						// on to the next.
						JSONObject object = dateTactics.getJSONObject(i);
						
						// data2 is turned from the form yyyy-MM-ddTHH:mm:ss.000Z into yyyy-MM-dd
						// HH:mm:ss. The string tests below and getDateInMillisTactics both expect
						// that form.
						String dateDB = object.get("data2").toString().replace("T", " ").replace(".000Z", "").trim();						
						
						// Stored for every entry, whatever its date, before any interval test
						// runs.
						ratingsInitialUser[i] = Integer.parseInt(object.get("ratingInitialUser").toString());
						
						//Logica YEAR JSON Tactics
						if(dateDB.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)))){							
							// The year test is a substring check on the whole normalised string,
							// not a comparison with a parsed date field.
							dateTacticsYear.add(Integer.parseInt(object.get("deltaUser").toString()));
							ratingsInitialUserYear.add(Integer.parseInt(object.get("ratingInitialUser").toString()));
						}
						
						//Logica MONTH JSON Tactics
						if(dateDB.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)))){
							// Calendar.MONTH counts from zero, hence the +1, and both unpadded and
							// zero-padded forms are tried. In March the tests are "-3-" and
							// "-03-"; in November they are "-11-" and "-011-", and only "-11-" can
							// occur in yyyy-MM-dd.
							if(dateDB.contains("-" + String.valueOf(Calendar.getInstance().get(Calendar.MONTH)+1) + "-")
									|| dateDB.contains("-0" + String.valueOf(Calendar.getInstance().get(Calendar.MONTH)+1) + "-")){								
								dateTacticsMonth.add(Integer.parseInt(object.get("deltaUser").toString()));
								ratingsInitialUserMonth.add(Integer.parseInt(object.get("ratingInitialUser").toString()));
							}
						}
						
						//Logica WEEK JSON Tactics
						long dataInMillis = getDateInMillisTactics(dateDB);
						// The current time is formatted and parsed back with the same pattern, so
						// both ends of the comparison have whole-second precision and the same
						// time-zone handling.
						long dateCurrent = getDateInMillisTactics(
								new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime())
											);
						
						Calendar calendar = Calendar.getInstance();
						// The window starts seven days before now, to the second. The test below
						// includes both ends.
						calendar.add(Calendar.DATE, -7 );
						
						long dataInMillisPreviousWeek = getDateInMillisTactics(
								new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime())
										);
						
						// An entry dated after the moment of processing fails the upper bound and
						// is excluded.
						if(dataInMillis >= dataInMillisPreviousWeek
								&& dataInMillis <= dateCurrent){							
							dateTacticsWeek.add(Integer.parseInt(object.get("deltaUser").toString()));
							ratingsInitialUserWeek.add(Integer.parseInt(object.get("ratingInitialUser").toString()));
						}
						
						//Logica TODAY JSON Tactics
						if(dateDB.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)))){
							if(dateDB.contains("-" + String.valueOf(Calendar.getInstance().get(Calendar.MONTH)+1) + "-")
									|| dateDB.contains("-0" + String.valueOf(Calendar.getInstance().get(Calendar.MONTH)+1) + "-")){
								
								// The day of month is matched with a trailing space, as "-5 " or
								// "-05 " on the 5th. The space keeps it from matching the month
								// part, which is followed by '-' instead.
								if(dateDB.contains("-" + String.valueOf(Calendar.getInstance().get(Calendar.DATE)) + " ")
										|| dateDB.contains("-0" + String.valueOf(Calendar.getInstance().get(Calendar.DATE)) + " ")){								
									dateTacticsToday.add(Integer.parseInt(object.get("deltaUser").toString()));
									ratingsInitialUserToday.add(Integer.parseInt(object.get("ratingInitialUser").toString()));
								}							
							}
						}					
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				String gamesTotal = args[7].toString();
				String gamesWon = args[8].toString();
				
				// Logs the sizes of the four game arrays at error level on every reply; nothing
				// else reads these lines.
				Log.e("dateBullet", ": " + dateBullet.length());
				Log.e("dateBlitz", ": " + dateBlitz.length());
				Log.e("dateRapid", ": " + dateRapid.length());
				Log.e("dateClassic", ": " + dateClassic.length());
				
				// Only the tag string travels in the Message. The handler reads the data back from
				// the fields this listener has just set.
				Message msg = new Message();
				msg.obj = "DisplayUserGamesMobile:";
				hmain.sendMessage(msg);
			}
		})
		.on("DisplayUserRankings", new Emitter.Listener() {
			
			public void call(Object... args) {
				
				String UserName = args[0].toString();				
				// Only the first object of this array is read, for its five rank fields.
				userRankings = (JSONArray)args[1];
				
				Message msg = new Message();
				msg.obj = "DisplayUserRankings:";
				hmain.sendMessage(msg);
			}
		})
		.on("LoginError", new Emitter.Listener() {
			
			public void call(Object... args) {
				
				Message msg = new Message();
				// The error text itself becomes the message object. Unless it starts with one of
				// the two tags, the handler shows it as a toast.
				msg.obj = args[0].toString();
				hmain.sendMessage(msg);
			}
		})
		.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
			
			public void call(Object... args) {				
				// A disconnect is only logged; no view or field changes here.
				Log.e("disconnect", "disconnect");
			}
		});
		
		// connect() returns without waiting. The listeners above fire later, on the socket's
		// thread, as the connection and replies arrive.
		socket.connect();
		
		// A Handler built without a Looper argument binds to the looper of the thread that creates
		// it. ConnectToNodeJS runs from onCreate, so handleMessage runs on the main thread, where
		// views may be changed.
		hmain = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The listeners' Messages keep the default what of 0, and Messages with what 1 or
				// 2 are skipped. Dispatch is by the prefix of msg.obj: the games tag, the rankings
				// tag, or anything else, which is shown as a toast.
				if (msg.what != 1 && msg.what != 2) {
					
					if(msg.obj.toString().startsWith("DisplayUserGamesMobile:")){
						try {
							
							// All profile fields come from the first object of dateUser. If it or
							// a field is missing, the JSONException skips the rest of this branch,
							// including the rankings request and the games button.
							textRatingBullet.setText(dateUser.getJSONObject(0).getString("ratingBullet"));
							textRatingBlitz.setText(dateUser.getJSONObject(0).getString("ratingBlitz"));
							textRatingRapid.setText(dateUser.getJSONObject(0).getString("ratingRapid"));
							textRatingClassic.setText(dateUser.getJSONObject(0).getString("ratingClassic"));
							textName.setText(dateUser.getJSONObject(0).getString("nume"));
							textJoinedOn.setText(dateUser.getJSONObject(0).getString("dataInregistrare"));
							textLastActivity.setText(dateUser.getJSONObject(0).getString("LastActivity"));							
							textCountry.setText(dateUser.getJSONObject(0).getString("tara"));
							
							//Last Activity
							String dateDB = dateUser.getJSONObject(0).getString("LastActivity");
							// LastActivity is parsed with the dd-MM-yyyy HH:mm:ss pattern. A value
							// in any other form yields 0 from getDateInMillis.
							long dataInMillis = getDateInMillis(dateDB);
							
																					
							// The current time is formatted and re-parsed with the same pattern,
							// so both values share second precision before DateUtils measures the
							// gap.
							String dateCurrent = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime());
							long dateCurrentInMillis = getDateInMillis(dateCurrent);							
							
							// DateUtils turns the gap into text such as "5 minutes ago", with
							// minute resolution. This replaces the raw LastActivity value set just
							// above.
							String relativeDate = DateUtils.getRelativeTimeSpanString(dataInMillis,
									dateCurrentInMillis,
									DateUtils.MINUTE_IN_MILLIS).toString();
							textLastActivity.setText(relativeDate);
							
							// The flag file is the lowercased country code plus .png, under the
							// server's images/flags48/ folder.
							new DownloadImageTask((ImageView) findViewById(R.id.imgTara)).execute(
									getString(R.string.server_url) + "images/flags48/" + 
											dateUser.getJSONObject(0).getString("codtara").toLowerCase() + ".png");
							
							try {
								
								//defining the length for each graphic
								
								String[] tmpBullet = new String[dateBullet.length()+1];
								
								// Each game-type series starts at 1500. For each game it adds
								// puncteAutor when the player is the game's autor, and
								// puncteAdversar otherwise. For example, a game the player
								// authored with puncteAutor 12, then a game as opponent with
								// puncteAdversar -8, gives 1500, 1512 and 1504.
								int ratingGlobalBullet = 1500;
								
								tmpBullet[0] = ratingGlobalBullet+"";
								
								for (int i = 0; i < dateBullet.length(); i++) {
									// The match is an exact string comparison with the name from
									// the intent extras, so a name differing only in case adds the
									// opponent's points.
									if(dateBullet.getJSONObject(i).getString("autor").equals(user)){
										ratingGlobalBullet += dateBullet.getJSONObject(i).getInt("puncteAutor");	
									}
									else{
										ratingGlobalBullet += dateBullet.getJSONObject(i).getInt("puncteAdversar");	
									}
									
									tmpBullet[i+1] = ratingGlobalBullet+"";
								}
								
								String[] tmpBlitz = new String[dateBlitz.length()+1];
								
								int ratingGlobalBlitz = 1500;
								
								tmpBlitz[0] = ratingGlobalBlitz+"";
								
								// Blitz, rapid and classic repeat the bullet accumulation; the
								// loops differ only in the array they read.
								for (int i = 0; i < dateBlitz.length(); i++) {
									if(dateBlitz.getJSONObject(i).getString("autor").equals(user)){
										ratingGlobalBlitz += dateBlitz.getJSONObject(i).getInt("puncteAutor");	
									}
									else{
										ratingGlobalBlitz += dateBlitz.getJSONObject(i).getInt("puncteAdversar");	
									}
									
									tmpBlitz[i+1] = ratingGlobalBlitz+"";
								}
								
								String[] tmpRapid = new String[dateRapid.length()+1];
								
								int ratingGlobalRapid = 1500;
								
								tmpRapid[0] = ratingGlobalRapid+"";
								
								for (int i = 0; i < dateRapid.length(); i++) {
									if(dateRapid.getJSONObject(i).getString("autor").equals(user)){
										ratingGlobalRapid += dateRapid.getJSONObject(i).getInt("puncteAutor");	
									}
									else{
										ratingGlobalRapid += dateRapid.getJSONObject(i).getInt("puncteAdversar");	
									}
									
									tmpRapid[i+1] = ratingGlobalRapid+"";
								}
								
								String[] tmpClassic = new String[dateClassic.length()+1];
								
								int ratingGlobalClassic = 1500;
								
								tmpClassic[0] = ratingGlobalClassic+"";
								
								for (int i = 0; i < dateClassic.length(); i++) {
									if(dateClassic.getJSONObject(i).getString("autor").equals(user)){
										ratingGlobalClassic += dateClassic.getJSONObject(i).getInt("puncteAutor");	
									}
									else{
										ratingGlobalClassic += dateClassic.getJSONObject(i).getInt("puncteAdversar");	
									}
									
									tmpClassic[i+1] = ratingGlobalClassic+"";
								}
								
								
								//CHART
								List<PointValue> valuesBullet = new ArrayList<PointValue>();		
								// x is the game's index within its own type. The four lines
								// therefore share the X scale by position only, not by date.
								for (int j = 0; j < tmpBullet.length; j++) {					
									PointValue puncteAdv = new PointValue(j, Integer.parseInt(tmpBullet[j]));
									puncteAdv = puncteAdv.setLabel(tmpBullet[j].toString());
									valuesBullet.add(puncteAdv);				
								}
								//In most cased you can call data model methods in builder-pattern-like manner.
								Line lineBullet = new Line(valuesBullet).setColor(Color.parseColor("#FF3300")).setCubic(false).setPointRadius(2)
										.setStrokeWidth(1).setFilled(false).setHasLabels(true).setHasLabelsOnlyForSelected(true);
								
								List<PointValue> valuesBlitz = new ArrayList<PointValue>();		
								for (int j = 0; j < tmpBlitz.length; j++) {					
									PointValue puncteAdv = new PointValue(j, Integer.parseInt(tmpBlitz[j]));
									puncteAdv = puncteAdv.setLabel(tmpBlitz[j].toString());
									valuesBlitz.add(puncteAdv);				
								}
								Line lineBlitz = new Line(valuesBlitz).setColor(Color.parseColor("#309800")).setCubic(false).setPointRadius(2)
										.setStrokeWidth(1).setFilled(false).setHasLabels(true).setHasLabelsOnlyForSelected(true);
								
								List<PointValue> valuesRapid = new ArrayList<PointValue>();		
								for (int j = 0; j < tmpRapid.length; j++) {					
									PointValue puncteAdv = new PointValue(j, Integer.parseInt(tmpRapid[j]));
									puncteAdv = puncteAdv.setLabel(tmpRapid[j].toString());
									valuesRapid.add(puncteAdv);				
								}
								Line lineRapid = new Line(valuesRapid).setColor(Color.parseColor("#FFFF33")).setCubic(false).setPointRadius(2)
										.setStrokeWidth(1).setFilled(false).setHasLabels(true).setHasLabelsOnlyForSelected(true);
								
								List<PointValue> valuesClassic = new ArrayList<PointValue>();		
								for (int j = 0; j < tmpClassic.length; j++) {					
									PointValue puncteAdv = new PointValue(j, Integer.parseInt(tmpClassic[j]));
									puncteAdv = puncteAdv.setLabel(tmpClassic[j].toString());
									valuesClassic.add(puncteAdv);				
								}
								Line lineClassic = new Line(valuesClassic).setColor(Color.parseColor("#0000CC")).setCubic(false).setPointRadius(2)
										.setStrokeWidth(1).setFilled(false).setHasLabels(true).setHasLabelsOnlyForSelected(true);
								
								// The lines are added as bullet, blitz, rapid and classic, and all
								// four share the single left Y axis set below.
								List<Line> lines = new ArrayList<Line>();
								lines.add(lineBullet);
								lines.add(lineBlitz);
								lines.add(lineRapid);
								lines.add(lineClassic);
								
								LineChartData data = new LineChartData();
								data.setLines(lines);
								
								// The axis styling matches the tactics chart, so both charts look
								// the same in either theme.
								Axis axisY = new Axis().setHasLines(true);
								
								if(DarkTheme.equals("DA")){
									axisY.setTextColor(getResources().getColor(R.color.dark_theme_color_888888));
									axisY.setLineColor(getResources().getColor(R.color.dark_theme_color_888888));
								}
								else{
									axisY.setTextColor(Color.GRAY);
								}
								
								axisY.setTextSize(10);
								axisY.setHasTiltedLabels(false);
								
								axisY.setHasSeparationLine(true);
								axisY.setInside(false);
								
								axisY.setName(" ");
								
								data.setAxisYLeft(axisY);
								
								chart.setLineChartData(data);
								chart.setZoomEnabled(true);
								chart.setValueSelectionEnabled(true);
								
								// The game chart is shown if any of the four types has at least
								// one game. All four lines are drawn, even those holding only the
								// 1500 start.
								if(tmpBullet.length > 1 
										|| tmpBlitz.length > 1 
										|| tmpRapid.length > 1 
										|| tmpClassic.length > 1){
									chart.setVisibility(View.VISIBLE);
									textVerifChart.setVisibility(View.GONE);
									
								}
								else{
									chart.setVisibility(View.GONE);
									textVerifChart.setVisibility(View.VISIBLE);
								}
								
							} catch (Exception e) {
								// Any failure while building the game chart is logged without
								// detail, and handling continues with the tactics chart.
								Log.e("ERR Chart", "ERR Chart !!!");
							}
							
							// Redraws the tactics chart for the saved IntervalChart, using the
							// same steps as the buttons. The button colours are set directly
							// instead of through a click, so the preference is not written again.
							try { //Interval buttons and tactics chart
								
								// ALL highlights btnAll before the theme test, while the other
								// branches set all five colours inside it; the resulting colours
								// follow the same pattern.
								if(IntervalChart.equals("ALL")){
									
									btnAll.setTextColor(Color.parseColor("#009600"));
									
									if(DarkTheme.equals("DA")){
										btnYear.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
										btnMonth.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
										btnWeek.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
										btnToday.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
									}
									else{
										btnYear.setTextColor(Color.parseColor("#000000"));
										btnMonth.setTextColor(Color.parseColor("#000000"));
										btnWeek.setTextColor(Color.parseColor("#000000"));
										btnToday.setTextColor(Color.parseColor("#000000"));
									}
									
									// dateTactics was assigned by the games listener before it
									// posted this message, so it is set when this branch runs.
									String[] tmp = new String[dateTactics.length()+1];
									
									int ratingGlobal = 1500;
									
									tmp[0] = ratingGlobal+"";
									
									for (int i = 0; i < dateTactics.length(); i++) {
										ratingGlobal += Integer.parseInt(
												dateTactics.getJSONObject(i).getString("deltaUser"));	
										tmp[i+1] = ratingGlobal+"";
									}
									
									//CHART
									List<PointValue> valuesTactics1 = new ArrayList<PointValue>();		
									for (int j = 0; j < tmp.length; j++) {					
										PointValue puncteAdv = new PointValue(j, Integer.parseInt(tmp[j]));						
										puncteAdv.setLabel(tmp[j].toString());
										valuesTactics1.add(puncteAdv);				
									}
									//In most cased you can call data model methods in builder-pattern-like manner.
									Line lineTactics1 = new Line(valuesTactics1).setColor(Color.parseColor("#FF3300")).setCubic(false)
											.setPointRadius(2).setStrokeWidth(1).setFilled(false).setHasLabels(true).setHasLabelsOnlyForSelected(true);
									
									List<Line> linesTactics = new ArrayList<Line>();
									linesTactics.add(lineTactics1);
									
									LineChartData dataTactics = new LineChartData();
									dataTactics.setLines(linesTactics);
									
									Axis axisYTactics = new Axis().setHasLines(true);
									
									if(DarkTheme.equals("DA")){
										axisYTactics.setTextColor(getResources().getColor(R.color.dark_theme_color_888888));
										axisYTactics.setLineColor(getResources().getColor(R.color.dark_theme_color_888888));
									}
									else{
										axisYTactics.setTextColor(Color.GRAY);
									}
									
									axisYTactics.setTextSize(10);
									axisYTactics.setHasTiltedLabels(false);					
									axisYTactics.setHasSeparationLine(true);
									axisYTactics.setInside(false);	
									
									axisYTactics.setName(" ");
									
									dataTactics.setAxisYLeft(axisYTactics);
									
									chartTactics.setLineChartData(dataTactics);
									chartTactics.setZoomEnabled(true);
									chartTactics.setValueSelectionEnabled(true);
									
									if(tmp.length > 1){
										chartTactics.setVisibility(View.VISIBLE);
										textVerifChartTactics.setVisibility(View.GONE);
									}
									else{
										chartTactics.setVisibility(View.GONE);
										textVerifChartTactics.setVisibility(View.VISIBLE);
									}
								}
								else if(IntervalChart.equals("YEAR")){
									
									// The selected button gets the highlight colour and the other
									// four the theme's normal colour.
									if(DarkTheme.equals("DA")){
										btnAll.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
										btnYear.setTextColor(Color.parseColor("#009600"));
										btnMonth.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
										btnWeek.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
										btnToday.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
									}
									else{
										btnAll.setTextColor(Color.parseColor("#000000"));
										btnYear.setTextColor(Color.parseColor("#009600"));
										btnMonth.setTextColor(Color.parseColor("#000000"));
										btnWeek.setTextColor(Color.parseColor("#000000"));
										btnToday.setTextColor(Color.parseColor("#000000"));
									}
									
										// Starts from the first in-year ratingInitialUser, or 1500
										// if there is none, as btnYear does.
										String[] tmp = new String[dateTacticsYear.size()+1];
										
										int ratingGlobal = 0;
										
										if(ratingsInitialUserYear.size()>0){		    			
											ratingGlobal = ratingsInitialUserYear.get(0);
											tmp[0] = ratingGlobal+"";		    			
										}
										else{
											ratingGlobal = 1500;
											tmp[0] = ratingGlobal+"";						
										}
										
										for (int i = 0; i < dateTacticsYear.size(); i++) {
											ratingGlobal += dateTacticsYear.get(i);	
											tmp[i+1] = ratingGlobal+"";							
										}
										
										//CHART
										List<PointValue> valuesTactics1 = new ArrayList<PointValue>();		
										for (int j = 0; j < tmp.length; j++) {					
											PointValue puncteAdv = new PointValue(j, Integer.parseInt(tmp[j]));						
											puncteAdv.setLabel(tmp[j].toString());
											valuesTactics1.add(puncteAdv);				
										}
										//In most cased you can call data model methods in builder-pattern-like manner.
										Line lineTactics1 = new Line(valuesTactics1).setColor(Color.parseColor("#FF3300")).setCubic(false)
												.setPointRadius(2).setStrokeWidth(1).setFilled(false).setHasLabels(true).setHasLabelsOnlyForSelected(true);
										
										List<Line> linesTactics = new ArrayList<Line>();
										linesTactics.add(lineTactics1);
										
										LineChartData dataTactics = new LineChartData();
										dataTactics.setLines(linesTactics);
										
										Axis axisYTactics = new Axis().setHasLines(true);
										
										if(DarkTheme.equals("DA")){
											axisYTactics.setTextColor(getResources().getColor(R.color.dark_theme_color_888888));
											axisYTactics.setLineColor(getResources().getColor(R.color.dark_theme_color_888888));
										}
										else{
											axisYTactics.setTextColor(Color.GRAY);
										}
										
										axisYTactics.setTextSize(10);
										axisYTactics.setHasTiltedLabels(false);					
										axisYTactics.setHasSeparationLine(true);
										axisYTactics.setInside(false);	
										
										axisYTactics.setName(" ");
										
										dataTactics.setAxisYLeft(axisYTactics);
										
										chartTactics.setLineChartData(dataTactics);
										chartTactics.setZoomEnabled(true);
										chartTactics.setValueSelectionEnabled(true);
										
										if(tmp.length > 1){
											chartTactics.setVisibility(View.VISIBLE);
											textVerifChartTactics.setVisibility(View.GONE);
										}
										else{
											chartTactics.setVisibility(View.GONE);
											textVerifChartTactics.setVisibility(View.VISIBLE);											
										}
								}
								else if(IntervalChart.equals("MONTH")){
									
									if(DarkTheme.equals("DA")){
										btnAll.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
										btnYear.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
										btnMonth.setTextColor(Color.parseColor("#009600"));
										btnWeek.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
										btnToday.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
									}
									else{
										btnAll.setTextColor(Color.parseColor("#000000"));
										btnYear.setTextColor(Color.parseColor("#000000"));
										btnMonth.setTextColor(Color.parseColor("#009600"));
										btnWeek.setTextColor(Color.parseColor("#000000"));
										btnToday.setTextColor(Color.parseColor("#000000"));
									}
									
										// The listener cleared and refilled these lists before
										// posting, so a repeated reply rebuilds the month series
										// instead of extending it.
										String[] tmp = new String[dateTacticsMonth.size()+1];
										
										int ratingGlobal = 0;					
										if(ratingsInitialUserMonth.size()>0){		    			
											ratingGlobal = ratingsInitialUserMonth.get(0);
											tmp[0] = ratingGlobal+"";		    			
										}
										else{
											ratingGlobal = 1500;
											tmp[0] = ratingGlobal+"";						
										}
										
										for (int i = 0; i < dateTacticsMonth.size(); i++) {
											ratingGlobal += dateTacticsMonth.get(i);	
											tmp[i+1] = ratingGlobal+"";				
										}
										
										//CHART
										List<PointValue> valuesTactics1 = new ArrayList<PointValue>();		
										for (int j = 0; j < tmp.length; j++) {					
											PointValue puncteAdv = new PointValue(j, Integer.parseInt(tmp[j]));						
											puncteAdv.setLabel(tmp[j].toString());
											valuesTactics1.add(puncteAdv);				
										}
										//In most cased you can call data model methods in builder-pattern-like manner.
										Line lineTactics1 = new Line(valuesTactics1).setColor(Color.parseColor("#FF3300")).setCubic(false)
												.setPointRadius(2).setStrokeWidth(1).setFilled(false).setHasLabels(true).setHasLabelsOnlyForSelected(true);
										
										List<Line> linesTactics = new ArrayList<Line>();
										linesTactics.add(lineTactics1);
										
										LineChartData dataTactics = new LineChartData();
										dataTactics.setLines(linesTactics);
										
										Axis axisYTactics = new Axis().setHasLines(true);
										
										if(DarkTheme.equals("DA")){
											axisYTactics.setTextColor(getResources().getColor(R.color.dark_theme_color_888888));
											axisYTactics.setLineColor(getResources().getColor(R.color.dark_theme_color_888888));
										}
										else{
											axisYTactics.setTextColor(Color.GRAY);
										}
										
										axisYTactics.setTextSize(10);
										axisYTactics.setHasTiltedLabels(false);					
										axisYTactics.setHasSeparationLine(true);
										axisYTactics.setInside(false);	
										
										axisYTactics.setName(" ");
										
										dataTactics.setAxisYLeft(axisYTactics);
										
										chartTactics.setLineChartData(dataTactics);
										chartTactics.setZoomEnabled(true);
										chartTactics.setValueSelectionEnabled(true);
										
										if(tmp.length > 1){
											chartTactics.setVisibility(View.VISIBLE);
											textVerifChartTactics.setVisibility(View.GONE);
										}
										else{
											chartTactics.setVisibility(View.GONE);
											textVerifChartTactics.setVisibility(View.VISIBLE);
										}
								}
								else if(IntervalChart.equals("WEEK")){
									
									if(DarkTheme.equals("DA")){
										btnAll.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
										btnYear.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
										btnMonth.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
										btnWeek.setTextColor(Color.parseColor("#009600"));
										btnToday.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
									}
									else{
										btnAll.setTextColor(Color.parseColor("#000000"));
										btnYear.setTextColor(Color.parseColor("#000000"));
										btnMonth.setTextColor(Color.parseColor("#000000"));
										btnWeek.setTextColor(Color.parseColor("#009600"));
										btnToday.setTextColor(Color.parseColor("#000000"));
									}
									
										// Uses the seven-day window fixed when the listener
										// processed this reply.
										String[] tmp = new String[dateTacticsWeek.size()+1];
										
										int ratingGlobal = 0;					
										if(ratingsInitialUserWeek.size()>0){		    			
											ratingGlobal = ratingsInitialUserWeek.get(0);
											tmp[0] = ratingGlobal+"";		    			
										}
										else{
											ratingGlobal = 1500;
											tmp[0] = ratingGlobal+"";						
										}
										
										for (int i = 0; i < dateTacticsWeek.size(); i++) {
											ratingGlobal += dateTacticsWeek.get(i);	
											tmp[i+1] = ratingGlobal+"";				
										}
										
										//CHART
										List<PointValue> valuesTactics1 = new ArrayList<PointValue>();		
										for (int j = 0; j < tmp.length; j++) {					
											PointValue puncteAdv = new PointValue(j, Integer.parseInt(tmp[j]));						
											puncteAdv.setLabel(tmp[j].toString());
											valuesTactics1.add(puncteAdv);				
										}
										//In most cased you can call data model methods in builder-pattern-like manner.
										Line lineTactics1 = new Line(valuesTactics1).setColor(Color.parseColor("#FF3300")).setCubic(false)
												.setPointRadius(2).setStrokeWidth(1).setFilled(false).setHasLabels(true).setHasLabelsOnlyForSelected(true);
										
										List<Line> linesTactics = new ArrayList<Line>();
										linesTactics.add(lineTactics1);
										
										LineChartData dataTactics = new LineChartData();
										dataTactics.setLines(linesTactics);
										
										Axis axisYTactics = new Axis().setHasLines(true);
										
										if(DarkTheme.equals("DA")){
											axisYTactics.setTextColor(getResources().getColor(R.color.dark_theme_color_888888));
											axisYTactics.setLineColor(getResources().getColor(R.color.dark_theme_color_888888));
										}
										else{
											axisYTactics.setTextColor(Color.GRAY);
										}
										
										axisYTactics.setTextSize(10);
										axisYTactics.setHasTiltedLabels(false);					
										axisYTactics.setHasSeparationLine(true);
										axisYTactics.setInside(false);	
										
										axisYTactics.setName(" ");
										
										dataTactics.setAxisYLeft(axisYTactics);
										
										chartTactics.setLineChartData(dataTactics);
										chartTactics.setZoomEnabled(true);
										chartTactics.setValueSelectionEnabled(true);
										
										if(tmp.length > 1){
											chartTactics.setVisibility(View.VISIBLE);
											textVerifChartTactics.setVisibility(View.GONE);
										}
										else{
											chartTactics.setVisibility(View.GONE);
											textVerifChartTactics.setVisibility(View.VISIBLE);
										}
								}
								else if(IntervalChart.equals("TODAY")){
									
									if(DarkTheme.equals("DA")){
										btnAll.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
										btnYear.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
										btnMonth.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
										btnWeek.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
										btnToday.setTextColor(Color.parseColor("#009600"));
									}
									else{
										btnAll.setTextColor(Color.parseColor("#000000"));
										btnYear.setTextColor(Color.parseColor("#000000"));
										btnMonth.setTextColor(Color.parseColor("#000000"));
										btnWeek.setTextColor(Color.parseColor("#000000"));
										btnToday.setTextColor(Color.parseColor("#009600"));
									}
									
										// A day with no matching entries leaves a one-point
										// series, which hides the chart and shows the placeholder.
										String[] tmp = new String[dateTacticsToday.size()+1];
										
										int ratingGlobal = 0;					
										if(ratingsInitialUserToday.size()>0){		    			
											ratingGlobal = ratingsInitialUserToday.get(0);
											tmp[0] = ratingGlobal+"";		    			
										}
										else{
											ratingGlobal = 1500;
											tmp[0] = ratingGlobal+"";						
										}
										
										for (int i = 0; i < dateTacticsToday.size(); i++) {
											ratingGlobal += dateTacticsToday.get(i);	
											tmp[i+1] = ratingGlobal+"";				
										}
										
										//CHART
										List<PointValue> valuesTactics1 = new ArrayList<PointValue>();		
										for (int j = 0; j < tmp.length; j++) {					
											PointValue puncteAdv = new PointValue(j, Integer.parseInt(tmp[j]));						
											puncteAdv.setLabel(tmp[j].toString());
											valuesTactics1.add(puncteAdv);				
										}
										//In most cased you can call data model methods in builder-pattern-like manner.
										Line lineTactics1 = new Line(valuesTactics1).setColor(Color.parseColor("#FF3300")).setCubic(false)
												.setPointRadius(2).setStrokeWidth(1).setFilled(false).setHasLabels(true).setHasLabelsOnlyForSelected(true);
										
										List<Line> linesTactics = new ArrayList<Line>();
										linesTactics.add(lineTactics1);
										
										LineChartData dataTactics = new LineChartData();
										dataTactics.setLines(linesTactics);
										
										Axis axisYTactics = new Axis().setHasLines(true);
										
										if(DarkTheme.equals("DA")){
											axisYTactics.setTextColor(getResources().getColor(R.color.dark_theme_color_888888));
											axisYTactics.setLineColor(getResources().getColor(R.color.dark_theme_color_888888));
										}
										else{
											axisYTactics.setTextColor(Color.GRAY);
										}
										
										axisYTactics.setTextSize(10);
										axisYTactics.setHasTiltedLabels(false);					
										axisYTactics.setHasSeparationLine(true);
										axisYTactics.setInside(false);	
										
										axisYTactics.setName(" ");
										
										dataTactics.setAxisYLeft(axisYTactics);
										
										chartTactics.setLineChartData(dataTactics);
										chartTactics.setZoomEnabled(true);
										chartTactics.setValueSelectionEnabled(true);
										
										if(tmp.length > 1){
											chartTactics.setVisibility(View.VISIBLE);
											textVerifChartTactics.setVisibility(View.GONE);
										}
										else{
											chartTactics.setVisibility(View.GONE);
											textVerifChartTactics.setVisibility(View.VISIBLE);
										}
								}
								else{
									// Reached only when the stored preference holds another
									// string. No button colour or chart changes here.
									Log.e("ERR Chart", "ERR Chart !!!");
								}
								
							} catch (Exception e) {
								// Any exception from the tactics branch is logged without detail;
								// the code after this block still runs.
								Log.e("ERR Chart", "ERR Chart !!!");
							}
							
							// The rankings request is sent from here, after the profile has been
							// drawn, so each games reply is followed by a fresh rankings request.
							socket.emit("GetUserRankings", user);
							
							// The games button is shown only when publicGames is the string "1";
							// any other value keeps it hidden.
							if(dateUser.getJSONObject(0).getString("publicGames").toString().equals("1")){
								btnGames.setVisibility(View.VISIBLE);
							}
							else{
								btnGames.setVisibility(View.GONE);
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else if(msg.obj.toString().startsWith("DisplayUserRankings:")){
						try {							
							// Each of the five ranks is tested the same way. "1", "2" or "3" sets
							// a medal background from the theme's drawable set, and a number above
							// 3 is written as text. A rank of 0 or below changes nothing.
							if(DarkTheme.equals("DA")){
								
								if(userRankings.getJSONObject(0).getString("rankBullet").equals("1")){
									textRankingBullet.setBackgroundResource(R.drawable.no1_dark);
								}
								if(userRankings.getJSONObject(0).getString("rankBullet").equals("2")){
									textRankingBullet.setBackgroundResource(R.drawable.no2_dark);
								}
								if(userRankings.getJSONObject(0).getString("rankBullet").equals("3")){
									textRankingBullet.setBackgroundResource(R.drawable.no3_dark);
								}
								// The earlier tests compare strings, and this one parses an
								// integer. A rank sent as "01" matches none of the medal strings,
								// and since it parses to 1 it fails this test too, so nothing is
								// shown.
								if(Integer.valueOf(userRankings.getJSONObject(0).getString("rankBullet")) > 3){		
									textRankingBullet.setText(userRankings.getJSONObject(0).getString("rankBullet"));
								} 
								
								if(userRankings.getJSONObject(0).getString("rankBlitz").equals("1")){
									textRankingBlitz.setBackgroundResource(R.drawable.no1_dark);
								}
								if(userRankings.getJSONObject(0).getString("rankBlitz").equals("2")){
									textRankingBlitz.setBackgroundResource(R.drawable.no2_dark);
								}
								if(userRankings.getJSONObject(0).getString("rankBlitz").equals("3")){
									textRankingBlitz.setBackgroundResource(R.drawable.no3_dark);
								}
								if(Integer.valueOf(userRankings.getJSONObject(0).getString("rankBlitz")) > 3){		
									textRankingBlitz.setText(userRankings.getJSONObject(0).getString("rankBlitz"));
								} 
								
								if(userRankings.getJSONObject(0).getString("rankRapid").equals("1")){
									textRankingRapid.setBackgroundResource(R.drawable.no1_dark);
								}
								if(userRankings.getJSONObject(0).getString("rankRapid").equals("2")){
									textRankingRapid.setBackgroundResource(R.drawable.no2_dark);
								}
								if(userRankings.getJSONObject(0).getString("rankRapid").equals("3")){
									textRankingRapid.setBackgroundResource(R.drawable.no3_dark);
								}
								if(Integer.valueOf(userRankings.getJSONObject(0).getString("rankRapid")) > 3){		
									textRankingRapid.setText(userRankings.getJSONObject(0).getString("rankRapid"));
								}
								
								if(userRankings.getJSONObject(0).getString("rankClassic").equals("1")){
									textRankingClassic.setBackgroundResource(R.drawable.no1_dark);
								}
								if(userRankings.getJSONObject(0).getString("rankClassic").equals("2")){
									textRankingClassic.setBackgroundResource(R.drawable.no2_dark);
								}
								if(userRankings.getJSONObject(0).getString("rankClassic").equals("3")){
									textRankingClassic.setBackgroundResource(R.drawable.no3_dark);
								}
								if(Integer.valueOf(userRankings.getJSONObject(0).getString("rankClassic")) > 3){		
									textRankingClassic.setText(userRankings.getJSONObject(0).getString("rankClassic"));
								}
								
								if(userRankings.getJSONObject(0).getString("rankTactics").equals("1")){
									textRankingTactics.setBackgroundResource(R.drawable.no1_dark);
								}
								if(userRankings.getJSONObject(0).getString("rankTactics").equals("2")){
									textRankingTactics.setBackgroundResource(R.drawable.no2_dark);
								}
								if(userRankings.getJSONObject(0).getString("rankTactics").equals("3")){
									textRankingTactics.setBackgroundResource(R.drawable.no3_dark);
								}
								if(Integer.valueOf(userRankings.getJSONObject(0).getString("rankTactics")) > 3){		
									textRankingTactics.setText(userRankings.getJSONObject(0).getString("rankTactics"));
								}
								
							}
							else{
								
								// Light theme: the same tests, with the non-dark medal drawables.
								if(userRankings.getJSONObject(0).getString("rankBullet").equals("1")){
									textRankingBullet.setBackgroundResource(R.drawable.no1);
								}
								if(userRankings.getJSONObject(0).getString("rankBullet").equals("2")){
									textRankingBullet.setBackgroundResource(R.drawable.no2);
								}
								if(userRankings.getJSONObject(0).getString("rankBullet").equals("3")){
									textRankingBullet.setBackgroundResource(R.drawable.no3);
								}
								if(Integer.valueOf(userRankings.getJSONObject(0).getString("rankBullet")) > 3){		
									textRankingBullet.setText(userRankings.getJSONObject(0).getString("rankBullet"));
								} 
								
								if(userRankings.getJSONObject(0).getString("rankBlitz").equals("1")){
									textRankingBlitz.setBackgroundResource(R.drawable.no1);
								}
								if(userRankings.getJSONObject(0).getString("rankBlitz").equals("2")){
									textRankingBlitz.setBackgroundResource(R.drawable.no2);
								}
								if(userRankings.getJSONObject(0).getString("rankBlitz").equals("3")){
									textRankingBlitz.setBackgroundResource(R.drawable.no3);
								}
								if(Integer.valueOf(userRankings.getJSONObject(0).getString("rankBlitz")) > 3){		
									textRankingBlitz.setText(userRankings.getJSONObject(0).getString("rankBlitz"));
								} 
								
								if(userRankings.getJSONObject(0).getString("rankRapid").equals("1")){
									textRankingRapid.setBackgroundResource(R.drawable.no1);
								}
								if(userRankings.getJSONObject(0).getString("rankRapid").equals("2")){
									textRankingRapid.setBackgroundResource(R.drawable.no2);
								}
								if(userRankings.getJSONObject(0).getString("rankRapid").equals("3")){
									textRankingRapid.setBackgroundResource(R.drawable.no3);
								}
								if(Integer.valueOf(userRankings.getJSONObject(0).getString("rankRapid")) > 3){		
									textRankingRapid.setText(userRankings.getJSONObject(0).getString("rankRapid"));
								}
								
								if(userRankings.getJSONObject(0).getString("rankClassic").equals("1")){
									textRankingClassic.setBackgroundResource(R.drawable.no1);
								}
								if(userRankings.getJSONObject(0).getString("rankClassic").equals("2")){
									textRankingClassic.setBackgroundResource(R.drawable.no2);
								}
								if(userRankings.getJSONObject(0).getString("rankClassic").equals("3")){
									textRankingClassic.setBackgroundResource(R.drawable.no3);
								}
								if(Integer.valueOf(userRankings.getJSONObject(0).getString("rankClassic")) > 3){		
									textRankingClassic.setText(userRankings.getJSONObject(0).getString("rankClassic"));
								}
								
								if(userRankings.getJSONObject(0).getString("rankTactics").equals("1")){
									textRankingTactics.setBackgroundResource(R.drawable.no1);
								}
								if(userRankings.getJSONObject(0).getString("rankTactics").equals("2")){
									textRankingTactics.setBackgroundResource(R.drawable.no2);
								}
								if(userRankings.getJSONObject(0).getString("rankTactics").equals("3")){
									textRankingTactics.setBackgroundResource(R.drawable.no3);
								}
								if(Integer.valueOf(userRankings.getJSONObject(0).getString("rankTactics")) > 3){		
									textRankingTactics.setText(userRankings.getJSONObject(0).getString("rankTactics"));
								}
								
							}
							
						} catch (JSONException e) {
							// A missing field or an empty array ends the rank updates at that
							// point; ranks already applied stay.
							e.printStackTrace();
						}
						
						try {
							// The total comes from the first object of dateWinsLossesDraws, which
							// the games listener stored.
							btnGames.setText("Games played (" + dateWinsLossesDraws.getJSONObject(0).getString("total") + ")");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// The click listener is set each time a rankings reply is handled, and
						// setting it again replaces the previous one.
						btnGames.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {

								Intent intent = new Intent(PlayerProfileActivity.this, PlayerGamesActivity.class);	
								intent.putExtra("user", user);									
								// Request code 1 is the value onActivityResult checks before
								// updating the games count label.
								startActivityForResult(intent, 1);
							}
						});
						
						// Hiding the progress bar here marks the end of loading. If the rankings
						// reply never arrives, it stays visible.
						progressBar1.setVisibility(View.GONE);
						
					}
					else{				
						// Any other message object is taken as text to show, such as the
						// LoginError payload.
						String Message = (String)msg.obj;				
						Toast toast = Toast.makeText(getBaseContext(), Message, Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			}
		};
        
    }
	
	/**
	 * Parses dd-MM-yyyy HH:mm:ss in the default time zone. A new SimpleDateFormat is made per call
	 * because that class cannot be shared across threads.
	 */
	public static long getDateInMillis(String srcDate) {		 
		SimpleDateFormat desiredFormat = new SimpleDateFormat(
										"dd-MM-yyyy HH:mm:ss");
		
		// Stays 0 when parsing fails, so callers get the epoch instead of an exception.
		long dateInMillis = 0;
		try {             
			Date date = desiredFormat.parse(srcDate);
			dateInMillis = date.getTime();
						
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return dateInMillis;
	 }
	
	/**
	 * Same as getDateInMillis, but for yyyy-MM-dd HH:mm:ss, the form data2 takes after the games
	 * listener normalises it. parse(String) does not need to consume the whole input, so trailing
	 * text after the seconds is ignored.
	 */
	public static long getDateInMillisTactics(String srcDate) {		 
		SimpleDateFormat desiredFormat = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
		
		long dateInMillis = 0;
		try {             
			Date date = desiredFormat.parse(srcDate);
			dateInMillis = date.getTime();
						
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return dateInMillis;
	 }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only request code 1 with RESULT_OK updates the label, using the "NrGames" extra. Any
	    // failure, or a result without the extra, leaves the label as it was.
	    if (requestCode == 1) {
	       if(resultCode == RESULT_OK){      
	    	   try {
	    		   // data can be null when the started activity set no result intent. The catch
	    		   // below also covers that case and only logs.
	    		   String result=data.getStringExtra("NrGames");
	    		   if (result != null)
	    			   btnGames.setText("Games played (" + result + ")");
			   } catch (Exception e) {
				   Log.e("ERR btnGames.setText", ": " + e.toString());
			   }			   
	       }
	    }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this the connection would outlive the activity, and its listeners would keep
		// posting to hmain.
		socket.disconnect();
	}
	
	/** Downloads an image from a URL into an ImageView.
	 * 
	 * */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    /**
	     * Target view. onPostExecute sets its bitmap, or null when the download or decode fails,
	     * which clears any image it showed.
	     */
	    ImageView bmImage;

	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }

	    /**
	     * Runs on a background thread, and only urls[0] is used.
	     */
	    protected Bitmap doInBackground(String... urls) {
	        String urldisplay = urls[0];
	        Bitmap mIcon11 = null;
	        try {
	            // The stream is closed in finally even when decoding throws. Any exception, from
	            // opening or decoding, is logged and leaves the result null.
	            InputStream in = new URL(urldisplay).openStream();
	            try {
	                mIcon11 = BitmapFactory.decodeStream(in);
	            } finally {
	                in.close();
	            }
	        } catch (Exception e) {
	            Log.e("Error", e.toString());
	            e.printStackTrace();
	        }
	        // A null result means the URL could not be read or the bytes were not a decodable
	        // image.
	        return mIcon11;
	    }

	    protected void onPostExecute(Bitmap result) {
	        // onPostExecute runs on the main thread, so the view can be changed here.
	        bmImage.setImageBitmap(result);
	    }
	}

}
