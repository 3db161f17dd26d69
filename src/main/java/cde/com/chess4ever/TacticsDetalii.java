/*
 * Shows one past tactics problem over a Socket.IO connection. After connecting, it emits
 * IncarcaTactics with the problem id. The reply's listener runs off the main thread: it keeps the
 * move list in a field and packs fen, extra text and colour into one string Message for hmain. On
 * the main thread, hmain sets up the board and plays the first listed move. A LoginError message
 * is shown as a toast, and leaving the screen disconnects.
 */
package cde.com.chess4ever;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One problem of the user's tactics history (extras IdProblema, Result, timp, idevolutie): the position
 * the user was given, loaded through IncarcaTactics with the problem's id, with the result and time.
 */
public class TacticsDetalii extends Activity {

	Board board;
	private ChessBoardView chessBoard;

	Socket socket = null;
	public Handler hmain;
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	String DarkTheme = "";

	String IdProblema = "";
	String Result = "";
	String timp = "";
	String idevolutie = "";
	JSONArray mutari = null;

	private ProgressBar progressBar1;
	private TextView textProblemNumber;
	private TextView textInfoProblema;
	private TextView textRezultat;
	private TextView textTimp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();

		pref = getApplicationContext().getSharedPreferences("Chess4everPref", 0); // 0 - for private mode
		editor = pref.edit();
		DarkTheme = pref.getString("DarkTheme", "");
		if (DarkTheme.equals("DA")) {
			setContentView(R.layout.activity_tactics_detalii_dark);
		} else {
			setContentView(R.layout.activity_tactics_detalii);
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			IdProblema = extras.getString("IdProblema");
			Result = extras.getString("Result");
			timp = extras.getString("timp");
			idevolutie = extras.getString("idevolutie");
		}

		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		textProblemNumber = (TextView) findViewById(R.id.textProblemNumber);
		textInfoProblema = (TextView) findViewById(R.id.textInfoProblema);
		textRezultat = (TextView) findViewById(R.id.textRezultat);
		textTimp = (TextView) findViewById(R.id.textTimp);
		// only shown: no colour may move
		chessBoard = (ChessBoardView) findViewById(R.id.chessBoard);
		// Both colours disabled: the board only shows the position and takes no moves.
		chessBoard.setWhiteEnabled(false);
		chessBoard.setBlackEnabled(false);

		textProblemNumber.setText("Problem no: " + IdProblema);
		// "1" solved, "0" failed, as in the history list
		if (Result.equals("1")) {
			textRezultat.setText("Solved");
			textRezultat.setBackgroundColor(getResources().getColor(R.color.verde));
		} else {
			textRezultat.setText("Failed");
			textRezultat.setBackgroundColor(getResources().getColor(R.color.rosu));
		}
		// timp is shown as given, followed by "s".
		textTimp.setText("Time: " + timp + "s");

		progressBar1.setVisibility(View.VISIBLE);
		// The spinner stays until hmain gets either reply.
		ConnectToNodeJS();
	}

	public void ConnectToNodeJS() {
		try {
			socket = IO.socket(getString(R.string.server_url));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {

			@Override
			public void call(Object... args) {
				// Sent on every connect event, so a reconnect asks for the problem again.
				socket.emit("IncarcaTactics", IdProblema);
			}

		}).on("IncarcaTactics", new Emitter.Listener() {

			@Override
			public void call(Object... args) {
				// fen, extra, colour, the move list, the problem id
				mutari = (JSONArray) args[3];
				Message m = new Message();
				// "x#x" joins the three values; hmain splits on it. This holds as long as none of
				// the values contains that sequence.
				m.obj = "IncarcaTactics:" + args[0].toString() + "x#x" + args[1].toString() + "x#x" + args[2].toString();
				hmain.sendMessage(m);
			}

		}).on("LoginError", new Emitter.Listener() {

			@Override
			public void call(Object... args) {
				Message m = new Message();
				m.obj = args[0].toString();
				hmain.sendMessage(m);
			}

		});

		// Assigned before socket.connect(), so both listeners find hmain set when replies arrive.
		// Created in onCreate, the Handler is bound to the main thread's looper.
		hmain = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj.toString().startsWith("IncarcaTactics:")) {
					progressBar1.setVisibility(View.GONE);
					// 15 is the length of "IncarcaTactics:", so the split starts at the fen.
					String[] Separare = msg.obj.toString().substring(15).split("x#x");
					String fen = Separare[0];
					String extra = Separare[1];
					String colour = Separare[2];

					textInfoProblema.setText((colour.equals("black") ? "Black" : "White") + " to play. " + extra);

					// the position the user was given: the problem's FEN after the lead-in move
					board = new Board();
					board.fromFEN(fen);
					chessBoard.setBoard(board);
					// Black problems are shown from Black's side.
					chessBoard.setFlipped(colour.equals("black"));
					try {
						JSONObject move = mutari.getJSONObject(0);
						// The first move in mutari is played on the view, so the board shows the
						// position after it.
						chessBoard.movePiece(Camp(move.get("from").toString()), Camp(move.get("to").toString()), "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					progressBar1.setVisibility(View.GONE);
					Toast.makeText(getBaseContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		};

		socket.connect();
	}

	/** "e4" → rank * 16 + file, the board's square index */
	static int Camp(String camp) {
		// Rank digit times 16 plus file letter. For example, "e4" gives (4-1)*16 + 4 = 52.
		return (camp.charAt(1) - '1') * 16 + (camp.charAt(0) - 'a');
	}

	public void goBack(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the connection so no listener fires after the screen is gone.
		socket.disconnect();
	}
}
