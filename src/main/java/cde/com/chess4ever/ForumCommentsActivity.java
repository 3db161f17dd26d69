/*
 * Shows one forum topic's posts, read-only. A background task POSTs the topic and user ids to the
 * server and stores the JSON array it gets back in the shared json field. On the UI thread,
 * PopuleazaComentarii turns each post into an inflated row in llComments, with author, relative
 * date, post count and text. Each row's text goes from BBCode-like tags to simple HTML. Avatars
 * load on their own tasks, one per row, after the row is already shown. Leaving the screen cancels
 * the post loader.
 */
package cde.com.chess4ever;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A forum topic (extras IdThread, Thread): its title and its posts, oldest first, with their author,
 * date and text.
 */
public class ForumCommentsActivity extends Activity {
	/**
	 * Read from the preferences in onCreate and sent with every request.
	 */
	String iduser = "";
	String IdThread = "";
	String Thread = "";
	/**
	 * "DA" selects the dark layouts and colours, both here and in each post row.
	 */
	String DarkTheme = "";

	ProgressBar progress1;
	TextView textVerif;
	JSONArray json;
	AsyncTask mTask1;

	SharedPreferences pref;
	SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature must be requested before setContentView, so this comes first.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();

		pref = getApplicationContext().getSharedPreferences("Chess4everPref", 0); // 0 - for private mode
		editor = pref.edit();
		DarkTheme = pref.getString("DarkTheme", "");
		iduser = pref.getString("iduser", "");

		// Without extras, the ids and title stay empty strings.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			IdThread = extras.getString("IdThread");
			Thread = extras.getString("Thread");
		}

		if (DarkTheme.equals("DA")) {
			setContentView(R.layout.activity_forum_comments_dark);
		} else {
			setContentView(R.layout.activity_forum_comments);
		}

		TextView textThread = (TextView) findViewById(R.id.textThread);
		textThread.setText(Thread);
		// Shows the loading error, "No posts." or nothing.
		textVerif = (TextView) findViewById(R.id.textVerif);
		// no posting here
		ImageView imgAdd = (ImageView) findViewById(R.id.imgAdd);
		imgAdd.setVisibility(View.INVISIBLE);

		progress1 = (ProgressBar) findViewById(R.id.progressBar1);
		progress1.setVisibility(View.VISIBLE);
		// Kept so that onDestroy can cancel the request.
		mTask1 = new GetPosturi().execute();
	}

	public class GetPosturi extends AsyncTask<String, Void, String> {
		/**
		 * Set on the worker thread and read in onPostExecute, which runs after doInBackground
		 * returns.
		 */
		boolean err = false;

		@Override
		protected String doInBackground(String... vars) {
			JSONParser jParser = new JSONParser();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("idthread", IdThread));
			params.add(new BasicNameValuePair("iduser", iduser));
			try {
				// The random t value makes each request URL differ. Any failure, including a reply
				// that is not a JSON array, lands in the catch and leaves json as it was.
				json = jParser.makeHttpRequest(getString(R.string.server_url) + "app/java_get_thread_posts.php?t=" + Math.random(), "POST", params);
			} catch (Exception e) {
				err = true;
			}
			// The result is unused; err alone tells onPostExecute how the request went.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The UI is touched only here, on the main thread: either the error text or the filled
			// list.
			if (err)
				textVerif.setText("Error loading posts. Please retry!");
			else
				PopuleazaComentarii();
			// The spinner hides in both cases.
			progress1.setVisibility(View.GONE);
		}
	}

	public void PopuleazaComentarii() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.llComments);
		// Clears earlier rows so a second call does not duplicate the posts.
		ll.removeAllViews();
		textVerif.setText(json.length() < 1 ? "No posts." : "");

		// Rows appear in the array's order. A post that lacks one of the five keys throws at get,
		// and is logged and skipped before any view is made for it.
		for (int i = 0; i < json.length(); i++) {
			try {
				JSONObject c = json.getJSONObject(i);
				String comentariu = c.get("comentariu").toString();
				String data_postare = c.get("data_postare").toString();
				String user = c.get("user").toString();
				String poza = c.get("poza").toString();
				String posturi = c.get("posturi").toString();

				View parent;
				if (DarkTheme.equals("DA")) {
					// Inflated with attachToRoot false so the item's layout params come from ll;
					// addView attaches it next.
					parent = LayoutInflater.from(this).inflate(R.layout.item_comment_search_dark, ll, false);
				} else {
					parent = LayoutInflater.from(this).inflate(R.layout.item_comment_search, ll, false);
				}
				ll.addView(parent);

				((TextView) parent.findViewById(R.id.textUser)).setText(user);
				((TextView) parent.findViewById(R.id.textData)).setText(DateUtils.getRelativeTimeSpanString(
						getDateInMillis(data_postare), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
				((TextView) parent.findViewById(R.id.textPosturi)).setText("Posts: " + posturi);
				// the topic's title is already at the top
				parent.findViewById(R.id.titluThread).setVisibility(View.GONE);

				ImageView imgIcon = (ImageView) parent.findViewById(R.id.imgIcon);
				// An empty picture name gets the theme's default icon; any other name is fetched
				// from images/profil on the server.
				if (poza.equals("")) {
					imgIcon.setImageResource(DarkTheme.equals("DA") ? R.drawable.user_account_big_dark : R.drawable.user_account_big);
				} else {
					new DownloadImageTask(imgIcon).execute(getString(R.string.server_url) + "images/profil/" + poza);
				}

				// the text's formatting; the other tags ([fen], [pgn], [spoiler], [img], ...) are left out, their content shown as text
				String text = comentariu.replaceAll("\\[quote=(.+?)\\]((?s).*?)\\[/quote\\]", "<i>$1 wrote:<br>$2</i><br>")
						.replaceAll("\\[quote\\]((?s).*?)\\[/quote\\]", "<i>Quote: $1</i><br>")
						.replaceAll("\\[u\\]([^<]*?)\\[/u\\]", "<u>$1</u>").replaceAll("\\[i\\]([^<]*?)\\[/i\\]", "<i>$1</i>")
						.replaceAll("\\[b\\]([^<]*?)\\[/b\\]", "<b>$1</b>")
						.replaceAll("\\[url\\]([^<]*?)\\[/url\\]", "<a href=$1>$1</a>").replaceAll("\\[url=([^<]*?)\\]([^<]*?)\\[/url\\]", "<a href=$1>$2</a>")
						.replaceAll("\\[/?[a-z]+(=[^\\]]*)?\\]", " ").replace("\n", "<br>");
				// The converted text is rendered in a new TextView inside the row's llComment. The
				// chain above turns "[quote=A]x[/quote]" into "<i>A wrote:<br>x</i><br>". It runs
				// the attributed quote before the bare one and [url] before [url=...]. A last pass
				// replaces every leftover lowercase tag with a space.
				TextView textComment = new TextView(this);
				textComment.setText(Html.fromHtml(text));
				// Makes the <a> links from [url] tags tappable.
				textComment.setMovementMethod(LinkMovementMethod.getInstance());
				if (DarkTheme.equals("DA")) {
					textComment.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
				}
				((LinearLayout) parent.findViewById(R.id.llComment)).addView(textComment);
			} catch (JSONException e) {
				// Only the faulty post is lost; the loop goes on with the next one.
				Log.e("ERR PopuleazaComentarii", ": " + e.toString());
			}
		}
	}

	/** "yyyy-MM-dd HH:mm:ss" in local time; 0 if it does not parse */
	public static long getDateInMillis(String srcDate) {
		try {
			// The parse uses the device's time zone. The millis feed getRelativeTimeSpanString at
			// minute resolution.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(srcDate).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	public void goBack(View v) {
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTask1 != null) {
			// cancel(true) also interrupts the worker thread if the request is still running.
			mTask1.cancel(true);
		}
	}

	/**
	 * Fetches one avatar for the ImageView given at construction.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... urls) {
			try {
				// BitmapFactory.decodeStream returns null for data it cannot decode; network
				// errors are logged and also give null.
				InputStream in = new java.net.URL(urls[0]).openStream();
				return BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e("Error", "" + e);
				return null;
			}
		}

		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread, so the view can be set directly.
			bmImage.setImageBitmap(result);
		}
	}
}
