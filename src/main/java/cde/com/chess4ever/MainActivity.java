/*
 * Lists the screens in Ecrane by class name and starts the tapped one with an Intent that carries
 * no extras.
 */
package cde.com.chess4ever;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Start screen: lists the screens that need no extras and starts the one tapped.
 */
public class MainActivity extends ListActivity {

	/**
	 * List order is this array's order; the tapped position indexes it directly.
	 */
	static final Class<?>[] Ecrane = { CreateRepertoireActivity.class, GamesActivity.class, SettingsActivity.class,
			SettingsOfflineActivity.class, TacticsFreeActivity.class, TacticsCommentsActivity.class, LeadersActivity.class,
			ViewLinesSetupActivity.class, TrainingActivitySetup.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] nume = new String[Ecrane.length];
		for (int i = 0; i < Ecrane.length; i++)
			nume[i] = Ecrane[i].getSimpleName();
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, nume));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		startActivity(new Intent(this, Ecrane[position]));
	}
}
