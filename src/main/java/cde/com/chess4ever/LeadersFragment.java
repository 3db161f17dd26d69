/*
 * One leaderboard page. When its view is created, a background task POSTs the category name to the
 * server. The reply's objects are split into three index-aligned lists: rank, name and rating. A
 * custom adapter, backed by the name list, draws a row per index by reading all three lists at the
 * same position. Destroying the view cancels the task.
 */
package cde.com.chess4ever;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of LeadersActivity: the leaders of one category (argument "tip"), best rating first.
 */
public class LeadersFragment extends Fragment {

	/**
	 * Order and count of the tabs: TabPagerAdapter makes page i with Tipuri[i] and reports
	 * Tipuri.length pages.
	 */
	static final String[] Tipuri = { "Bullet", "Blitz", "Rapid", "Classic", "Tactics" };

	String tip = "";
	String url = "";
	String DarkTheme = "";
	ProgressBar progressBar1;
	ListView listView1;
	TextView textVerif;
	AsyncTask mTask1;
	/**
	 * Starts empty, so a failed request still gives a loop of zero rows in onPostExecute.
	 */
	JSONArray json = new JSONArray();

	/**
	 * Parallel lists: index i of each describes the same player.
	 */
	ArrayList<String> Locuri = new ArrayList<String>();
	ArrayList<String> Nume = new ArrayList<String>();
	ArrayList<String> Ratinguri = new ArrayList<String>();

	/**
	 * The category travels in the arguments Bundle, so it is read back with getArguments in
	 * onCreateView.
	 */
	public static LeadersFragment newInstance(String tip) {
		LeadersFragment f = new LeadersFragment();
		Bundle args = new Bundle();
		args.putString("tip", tip);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_leaders, container, false);

		SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("Chess4everPref", 0);
		DarkTheme = pref.getString("DarkTheme", "");
		tip = getArguments().getString("tip");
		// The random t value makes the URL differ each time the view is created.
		url = getString(R.string.server_url) + "app/java_get_leaders.php?t=" + Math.random();

		progressBar1 = (ProgressBar) rootView.findViewById(R.id.progressBar1);
		listView1 = (ListView) rootView.findViewById(R.id.listView1);
		textVerif = (TextView) rootView.findViewById(R.id.textVerif);

		progressBar1.setVisibility(View.VISIBLE);
		mTask1 = new GetLeaders().execute();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops a pending request when the view goes away.
		if (mTask1 != null)
			mTask1.cancel(true);
	}

	public class GetLeaders extends AsyncTask<String, Void, String> {
		boolean err = false;

		@Override
		protected String doInBackground(String... params) {
			JSONParser jParser = new JSONParser();
			List<NameValuePair> params2 = new ArrayList<NameValuePair>();
			params2.add(new BasicNameValuePair("tip", tip));
			try {
				// On failure err is set and json keeps its previous value.
				json = jParser.makeHttpRequest(url, "POST", params2);
			} catch (Exception e) {
				err = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared first so that a repeated run does not append to the old rows.
			Locuri.clear();
			Nume.clear();
			Ratinguri.clear();
			for (int i = 0; i < json.length(); i++) {
				try {
					// All three gets come before any add, so a missing key throws before any list
					// grows and the lists stay aligned.
					JSONObject c = json.getJSONObject(i);
					String loc = c.get("rank").toString();
					String nume = c.get("user").toString();
					String rating = c.get("rating").toString();
					Locuri.add(loc);
					Nume.add(nume);
					Ratinguri.add(rating);
				} catch (JSONException e) {
					Log.e("ERR GetLeaders", ": " + e.toString());
				}
			}
			// The count of rows follows Nume; getView reads Locuri and Ratinguri at the same
			// index.
			listView1.setAdapter(new CustomArrayAdapter(getActivity(), Nume));
			// The error message wins over "No players yet.".
			textVerif.setText(err ? "Error loading players. Please retry!" : Nume.size() < 1 ? "No players yet." : "");
			progressBar1.setVisibility(View.GONE);
		}
	}

	public class CustomArrayAdapter extends ArrayAdapter<String> {

		public CustomArrayAdapter(Context context, ArrayList<String> values) {
			super(context, R.layout.row_leaders, values);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// Rows are inflated only when none is recycled; every row's texts are set again below.
			if (rowView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				if (DarkTheme.equals("DA")) {
					rowView = inflater.inflate(R.layout.row_leaders_dark, parent, false);
				} else {
					rowView = inflater.inflate(R.layout.row_leaders, parent, false);
				}
			}
			((TextView) rowView.findViewById(R.id.textPlace)).setText(Locuri.get(position) + ".");
			((TextView) rowView.findViewById(R.id.textName)).setText(Nume.get(position));
			((TextView) rowView.findViewById(R.id.textRating)).setText(Ratinguri.get(position));
			return rowView;
		}
	}
}
