/*
 * Shows a five-tab leaderboard screen in which the action bar tabs and a ViewPager stay in sync:
 * choosing a tab moves the pager, and swiping the pager selects the matching tab. The stored
 * "DarkTheme" preference chooses the layout, the title colour, the back icon, the stacked tab
 * background and the colour of unselected tab labels. Each tab shows its own inflated custom view,
 * and its label is recoloured whenever it is selected or unselected. Tapping the home icon or the
 * title finishes the activity.
 */
package cde.com.chess4ever;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;

public class LeadersActivity extends FragmentActivity implements ActionBar.TabListener {
    
	ActionBar actionBar;
	ViewPager Tab;
    TabPagerAdapter TabAdapter;
    JSONArray json;
	
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	String  DarkTheme = "";
		
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
        getActionBar().setHomeButtonEnabled(true);
        
        // The theme flag is read once here, before setContentView and createTabs. Every later
        // theme branch, including setTextColor inside the tab callbacks, relies on DarkTheme
        // already being set. A missing key yields "" and so the light theme.
        pref = getApplicationContext().getSharedPreferences("Chess4everPref", MODE_PRIVATE);
		editor = pref.edit();
		this.DarkTheme = pref.getString("DarkTheme", "");
		if (DarkTheme.equals("DA"))
			setContentView(R.layout.activity_leaders_dark);
		else setContentView(R.layout.activity_leaders);
		
       	
       	if (DarkTheme.equals("DA")) {
       		
       		getActionBar().setTitle(Html.fromHtml("&nbsp;&nbsp;&nbsp;<font color=#FFFFFF>Leaders</font>"));			
			getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dark_theme_color)));	
			getActionBar().setIcon(R.drawable.btn_sageata_back_alb);
       	}
       	else {
       		
       		getActionBar().setTitle("   Leaders");
       		getActionBar().setIcon(R.drawable.btn_sageata_back);
       	}
       	
       	// Click to title in order to return to Home
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
       	// Tapping the platform action bar title closes the screen, just as the home icon does,
       	// where the platform's title view has that id.
       	View titleView = findViewById(titleId);
       	if (titleView != null) titleView.setOnClickListener(new View.OnClickListener(){ 
       	     @Override
       	     public void onClick(View arg0) {finish();}});
       	
        //Initialization        
        TabAdapter = new TabPagerAdapter(getSupportFragmentManager());
        Tab = (ViewPager)findViewById(R.id.pager);
        // A swipe selects the matching action bar tab, which calls back onTabSelected, and that
        // sets the pager to the page it is already showing.
        Tab.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            	
        		//When swipe is done
            	actionBar = getActionBar();
            	actionBar.setSelectedNavigationItem(position);
            }
        });
        Tab.setAdapter(TabAdapter);
        // Keeps up to four pages alive on each side, so with five pages every page stays in memory
        // while the user swipes.
        Tab.setOffscreenPageLimit(4);
        actionBar = getActionBar();
        // Tab navigation mode has to be in place before createTabs adds any tabs.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
			
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				
				Tab.setCurrentItem(tab.getPosition());
			}
			
			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
		}; 
		
		// Tabs are added after the adapter is set, so the first tab's selection can already move
		// the pager to position 0.
		createTabs();
		
		if (DarkTheme.equals("DA"))
			actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dark_theme_color)));
		
    }

    //For Back
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home icon was enabled in onCreate, so pressing it arrives here as android.R.id.home.
        if (item.getItemId() == android.R.id.home) {              	
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override
	public void onDestroy() {
	    super.onDestroy();
	}

    
    public void createTabs() {
    	
		//Int toate Casutele din Action Bar
    	String [] tabNameArray = {"Bullet", "Blitz", "Rapid", "Classic", "Tactics"};
    	// Icons are matched to names by index, and the loop reads both arrays with the same i, so
    	// the two must keep the same length and order.
    	Drawable [] tabIconArray = {
    		getResources().getDrawable(R.drawable.wwbullet),
    		getResources().getDrawable(R.drawable.wwblitz),
    		getResources().getDrawable(R.drawable.wwrapid),
			getResources().getDrawable(R.drawable.wwclassic),
                getResources().getDrawable(R.drawable.tactics_dark)};
    	
		for(int i=0;i<tabNameArray.length;++i){
			
			// Only index 0 starts selected, so "Bullet" gets the highlight colour, and addTab
			// selects it, which fires onTabSelected for position 0.
			Boolean selected = (i==0);
			ActionBar.Tab tab = actionBar.newTab();
			tab.setTabListener(this);
			tab.setCustomView(createTabCustomView(tabNameArray[i], selected, tabIconArray[i]));
			actionBar.addTab(tab, selected);
		}
	}

    
    public View createTabCustomView(String tabName,boolean selected,Drawable drawable) {
    	// Each call inflates a fresh view, so every tab owns separate text and icon views.
    	RelativeLayout customView = (RelativeLayout)getLayoutInflater().inflate(R.layout.action_bar_custom_tab, null);
        setTextColor(customView, selected).setText(tabName);
        setIcon(customView, drawable);
        return customView;
    }
    
    
    public View setTabTextColor(ActionBar.Tab tab,boolean selected) {
    	// Expects the custom view that createTabCustomView set on the tab, recolours it in place
    	// and returns that same view.
    	RelativeLayout customView = (RelativeLayout)tab.getCustomView();
    	setTextColor(customView, selected);
        return customView;
    }
    
    
    public ImageView setIcon(View view,Drawable drawable){
    	ImageView icon = (ImageView)view.findViewById(R.id.imgIcon); 
    	icon.setImageDrawable(drawable);
    	return icon;
    }
    
    
    public TextView setTextColor(View view,boolean selected){
    	    TextView text = (TextView)view.findViewById(R.id.custom_tab_textview);
    	   
    	    // Selected labels use the same colour in both themes; only the unselected colour
    	    // depends on the theme.
    	    if (DarkTheme.equals("DA")) {
    	    	if(selected){
    	    		text.setTextColor(getResources().getColor(R.color.verde));
    	        }
    	        else{
    	        	text.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
    	        }
    	    }
    	    else {
    	    	if(selected){
    	    		text.setTextColor(getResources().getColor(R.color.verde));
    	        }
    	        else{
    	            text.setTextColor(getResources().getColor(R.color.negru));
    	        }
    	    }
    	    
    	    return text;
    }
    
    
    //ACTIONS RELATED TO TABS
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Recolours the label and then moves the pager; for a selection triggered by a swipe, the
		// pager is already at this position.
		tab.setCustomView(setTabTextColor(tab, true));
		Tab.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Returns the label to the unselected colour for the current theme.
		tab.setCustomView(setTabTextColor(tab, false));
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
