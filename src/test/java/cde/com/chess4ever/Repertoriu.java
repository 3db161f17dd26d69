package cde.com.chess4ever;

import static cde.com.chess4ever.Host.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;


import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** The repertoire tests' own steps: the stand-in's data, waiting for replies, moves on the board. */
public class Repertoriu {

	/** A new opening of user demo; its id. */
	static String opening(String name, String culoare) throws Exception {
		JSONArray all = post("demo", "app/java_insert_deschidere.php", "NumeDeschidere", name, "Culoare", culoare);
		return all.getJSONObject(all.length() - 1).getString("IdDeschidere");
	}

	/** A new variant of the opening; its id. */
	static String variant(String id, String name) throws Exception {
		JSONArray all = post("demo", "app/java_insert_varianta.php", "IdDeschidere", id, "NumeVarianta", name);
		return all.getJSONObject(all.length() - 1).getString("IdVarianta");
	}

	/** The stored line (Linie, Comentariu, IdVarianta), or null. */
	static JSONObject line(String id, String nr) throws Exception {
		JSONArray a = post("demo", "app/java_get_linie_repertoire.php", "IdDeschidere", id, "IdLinie", nr);
		return a.length() == 0 ? null : a.getJSONObject(0);
	}

	/** Plays moves given as "e2e4 e7e5 ..." on a board screen, each answered by the server's text. */
	static void play(Activity a, String moves) throws Exception {
		ChessBoardView v = a.findViewById(R.id.chessBoard);
		for (String m : moves.split(" ")) {
			final String before = text(a, R.id.textMutari);
			drag(v, m.substring(0, 2), m.substring(2, 4));
			until(() -> !text(a, R.id.textMutari).equals(before));
		}
	}

	/** NewLineActivity as DeschidereActivity starts it, once the server answers. */
	static NewLineActivity newLine(String id, String culoare, String nrLinii) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), NewLineActivity.class);
		i.putExtra("IdDeschidere", id);
		i.putExtra("NumeDeschidere", "Test");
		i.putExtra("Culoare", culoare);
		i.putExtra("NrLinii", nrLinii);
		NewLineActivity nl = (NewLineActivity) Host.start(i);
		until(() -> nl.findViewById(R.id.progressBar1).getVisibility() != android.view.View.VISIBLE);
		Host.settle(500);
		return nl;
	}

	/** Enters and saves a line through NewLineActivity. */
	static void enterLine(String id, String nrLinii, String moves) throws Exception {
		NewLineActivity nl = newLine(id, "white", nrLinii);
		play(nl, moves);
		nl.findViewById(R.id.btnInsertLine).performClick();
		until(() -> nl.isFinishing());
	}

	static String result(Activity a) {
		return shadowOf(a).getResultIntent().getStringExtra("Reload");
	}
}
