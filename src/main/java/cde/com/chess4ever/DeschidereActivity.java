/*
 * Shows one chess opening's lines and variants, fetched from a server, and lets the user add,
 * edit, delete and mark lines and manage variants. onCreate reads the theme flag and login values
 * from shared preferences and the opening extras, then starts PopuleazaVariante and GetLines.
 * GetLines stores the reply in jsonLinii, and PopulareLinii turns it into the parallel lists
 * NrLinii, Linii and Valide that CustomArrayAdapter draws. The variants dialog uses
 * CustomArrayAdapterVariante, InsertVarianta and DeleteVarianta, which refresh it through messages
 * to hvariante. Child activities set Reload through onActivityResult, and onResume then fetches
 * the lines again.
 */
package cde.com.chess4ever;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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

public class DeschidereActivity extends Activity {

	ListView listView1;
	/**
	 * Variante and IdVariante are parallel: index i in both describes the same variant. Tasks
	 * replace them with new list objects rather than clearing them, so an adapter built earlier
	 * keeps its old list object.
	 */
	ArrayList<String> Variante = new ArrayList<String>();
	ArrayList<String> IdVariante = new ArrayList<String>();
	/**
	 * NrLinii, Linii and Valide are parallel lists of line ids, line text and validity flags. They
	 * stay null until the first PopulareLinii call, which is why btnNewLine starts disabled.
	 */
	ArrayList<String> NrLinii;
	ArrayList<String> Linii;
	ArrayList<String> Valide;
	ArrayList<String> Culori;
	ArrayAdapter adapter;

	/**
	 * Written on background threads by several tasks and read in onPostExecute. GetLines and
	 * DeleteLine both assign jsonLinii, so the reply assigned last is the one PopulareLinii reads.
	 */
	JSONArray jsonVariante;
	JSONArray jsonLinii;

	Button btnNewLine;
	TextView textVerif;
	ProgressBar progress1;

	SharedPreferences pref;
	SharedPreferences.Editor editor;
	String IdDeschidere;
	String NumeDeschidere;
	String CuloareJoc;
	/**
	 * Both values are sent with every request as the form fields client and trecere. When the
	 * preference is absent they are empty strings.
	 */
	String userLogat = "";
	String trecereLogat = "";
	/**
	 * "DA" means the lines must be fetched again at the next onResume. onActivityResult sets it,
	 * and starting a child activity resets it to "NU".
	 */
	String Reload = "NU";
	ImageView btnVariante;
	/**
	 * "DA" selects the dark layouts, dialog theme and text colours throughout the activity. Any
	 * other value, including the empty default, selects the light ones.
	 */
	String DarkTheme = "";


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before content is set, so this call has
		// to come before setContentView. The feature also gives getActionBar a bar to return,
		// which is then hidden.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		
		getActionBar().hide();

		// Mode 0 is Context.MODE_PRIVATE. The file is shared with the rest of the app, which
		// supplies the theme and login keys.
		pref = getApplicationContext().getSharedPreferences("Chess4everPref", 0); // 0 - for private mode
		editor = pref.edit();
		
		DarkTheme = pref.getString("DarkTheme", "");
		
		if(DarkTheme.equals("DA")) {
			setContentView(R.layout.activity_deschidere_dark);			
		} else {
			setContentView(R.layout.activity_deschidere);
		}

		Bundle b = getIntent().getExtras();
		// Without extras, IdDeschidere, NumeDeschidere and CuloareJoc stay null. Those nulls are
		// then sent to the server and passed on to child activities.
		if(b != null){
			IdDeschidere = b.getString("IdDeschidere");
			NumeDeschidere = b.getString("NumeDeschidere");
			CuloareJoc = b.getString("Culoare");
		}
		
		TextView nume = (TextView) findViewById(R.id.textNumeDeschidere);
		nume.setText(NumeDeschidere);
		nume.setTextSize(44);
		

	    Typeface mathilde = Typeface.createFromAsset(getAssets(),"fonts/mathilde.regular.otf");
	    nume.setTypeface(mathilde);
		

		progress1 = (ProgressBar)findViewById(R.id.progressBar1);
		progress1.setVisibility(View.GONE);

		userLogat = pref.getString("userLogat", "");
		trecereLogat = pref.getString("trecereLogat", "");

		listView1 = (ListView) findViewById(R.id.listView1);
		textVerif = (TextView) findViewById(R.id.textVerif);

		// Both tasks use the default AsyncTask executor, so on current Android they run one after
		// the other on a shared background thread. Each is kept so that onDestroy can cancel it.
		mTask1 = new PopuleazaVariante().execute();
		// The bar is hidden only by GetLines' onPostExecute. PopuleazaVariante never touches it.
		progress1.setVisibility(View.VISIBLE);

		mTask2 = new GetLines().execute();


		btnNewLine = (Button) findViewById(R.id.btnNewLine);
		btnNewLine.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(DeschidereActivity.this, NewLineActivity.class);
				i.putExtra("IdDeschidere",IdDeschidere);
				i.putExtra("NumeDeschidere",NumeDeschidere);
				i.putExtra("Culoare",CuloareJoc);
				
				// The extra carries the id of the last listed line, or "0" when there is none. For
				// example, NrLinii ["1","2","5"] sends "5".
				String ultima_linie = "0";
				if(NrLinii.size() > 0) {
					ultima_linie = NrLinii.get(NrLinii.size() - 1);
				}
				
				i.putExtra("NrLinii",String.valueOf(ultima_linie));
				// Request code 2 tells onActivityResult that the result comes from the new-line
				// screen. Code 1 is used for editing.
				startActivityForResult(i,2);
				Reload = "NU";
			}
		});

		// onClick reads NrLinii.size(), which would fail while NrLinii is null. GetLines enables
		// the button only after a successful load.
		btnNewLine.setEnabled(false);
		
		
		btnVariante = (ImageView) findViewById(R.id.btnVariante);
		btnVariante.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				  showCustomDialogVariante();
				
			}
		});
		
	}

	
	
	@SuppressLint("NewApi")
	protected void showCustomDialogVariante() {
		  // A new dialog is built on every tap of btnVariante. It shows the current Variante list.
		  final Dialog dialog = new Dialog( DeschidereActivity.this, R.style.D1NoTitleDim);
          dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

          if(DarkTheme.equals("DA")) {
        	  dialog.setContentView(R.layout.manage_variante_dark);
        	 } else {
        	  dialog.setContentView(R.layout.manage_variante);	  		        		  
        	 }
        	
        	WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            window.setGravity(Gravity.CENTER_VERTICAL);
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            
            // The height is 90% of the screen height in pixels, truncated. For example, 1920
            // pixels gives 1728, while the width wraps the content.
            int altura = (int)(getDeviceMetrics(getApplicationContext()).heightPixels * 0.9);            
            layoutParams.height = altura;
            layoutParams.dimAmount=0.7f;
            layoutParams.gravity=Gravity.CENTER_VERTICAL;
            window.setAttributes(layoutParams);


		    final ListView lista = (ListView) dialog.findViewById(R.id.list);
		    final EditText editVarianta = (EditText) dialog.findViewById(R.id.editVarianta);
		    Button btnAdd = (Button) dialog.findViewById(R.id.btnAdd);

			btnAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The name is trimmed before both the check and the request. A name of only
					// spaces is refused with a toast and is never sent.
					if(!editVarianta.getText().toString().trim().equals("")) {
						progress1.setVisibility(View.VISIBLE);
						// The progress bar is hidden again by hvariante message 2 on success, or
						// by InsertVarianta's error branch.
						new InsertVarianta().execute(editVarianta.getText().toString().trim());
					} else {
						Toast.makeText(getBaseContext(), "Please enter a variant name !", Toast.LENGTH_SHORT).show();		
					}
				}
			});
			
		    CustomArrayAdapterVariante adapter = new CustomArrayAdapterVariante(getApplicationContext(), Variante);
		    lista.setAdapter(adapter);
		    lista.setOnItemClickListener(new OnItemClickListener() {
	            @Override
	            public void onItemClick(final AdapterView<?> AdapterView, final View view,
	                    final int itemPosition, final long itemId) {

	            }
	        });
		    
		    dialog.show();
		    
		    
		    // Replaced each time the dialog opens. It captures this dialog's list and text field,
		    // and because it is created on the main thread, handleMessage runs there.
		    // DeleteVarianta sends 1 and InsertVarianta sends 2.
		    hvariante = new Handler(){
				@Override
				public void handleMessage(Message message) {
					if(message.what == 1){

					    // A new adapter is needed because the tasks put new list objects into
					    // Variante. The previous adapter would still count items from the old
					    // list.
					    CustomArrayAdapterVariante adapter = new CustomArrayAdapterVariante(getApplicationContext(), Variante);
					    lista.setAdapter(adapter);
					    lista.setOnItemClickListener(new OnItemClickListener() {
				            @Override
				            public void onItemClick(final AdapterView<?> AdapterView, final View view,
				                    final int itemPosition, final long itemId) {

				            }
				        });
					    
					} else if(message.what == 2) {

					    CustomArrayAdapterVariante adapter = new CustomArrayAdapterVariante(getApplicationContext(), Variante);
					    lista.setAdapter(adapter);
					    lista.setOnItemClickListener(new OnItemClickListener() {
				            @Override
				            public void onItemClick(final AdapterView<?> AdapterView, final View view,
				                    final int itemPosition, final long itemId) {

				            }
				        });
					    
					    // Only the insert path (message 2) clears the input and hides the progress
					    // bar. The delete path (message 1) only rebinds the list.
					    editVarianta.setText("");
					    
						progress1.setVisibility(View.GONE);
					    Toast.makeText(getApplicationContext(), "Done!", Toast.LENGTH_SHORT).show();		

					} else  {
						String Err = (String) message.obj;
					}
				}
			};
		    
	}

	
	@SuppressLint("NewApi")
	public static DisplayMetrics getDeviceMetrics(Context context)
	{
	    DisplayMetrics metrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(metrics);
	    return metrics;
	}
	
	
	/**
	 * Rebuilds all three line lists from jsonLinii and binds a new CustomArrayAdapter to them. Any
	 * failure outside the per-item try, for example jsonLinii being null, is logged. In that case
	 * the lists stay new and empty, and listView1 keeps its previous adapter.
	 */
	public void PopulareLinii() {

			NrLinii = new ArrayList<String>();
			Linii = new ArrayList<String>();
			Valide = new ArrayList<String>();
	    	
			try {	   

		    	for(int i = 0;i < jsonLinii.length();i++)
		    	{
		    		try {
		    			String IdLinie;
		    			String Linie;
		    			String Valid;


		    			// Each object needs the keys IdLinie, Linie and valid. The three add calls
		    			// run only after all three reads succeed, so a malformed entry is skipped
		    			// whole and the parallel lists stay aligned.
		    			JSONObject jObject = jsonLinii.getJSONObject(i);	
		    
		    			// get variabile
		    			IdLinie = jObject.get("IdLinie").toString();
		    			Linie = jObject.get("Linie").toString();
		    			Valid = jObject.get("valid").toString();
		    			
		    			NrLinii.add(IdLinie);
			    		Linii.add(Linie);
			    		Valide.add(Valid);


		    		} catch (JSONException e) { 
		    			e.printStackTrace();
		    		}
		    	}    

		    	// The adapter holds NrLinii for its item count. Its getView reads Linii and Valide
		    	// by the same position.
		    	CustomArrayAdapter adapter = new CustomArrayAdapter(getApplicationContext(),NrLinii);
		        listView1.setAdapter(adapter);

		        listView1.setOnItemClickListener(new OnItemClickListener() {

		            @Override
		            public void onItemClick(final AdapterView<?> AdapterView, final View view,
		                    final int position, final long itemId) {

		        		int X = 0;
		        		X = NrLinii.get(position).indexOf("x");
	        			
		        		if(X >= 0) {

		        		}
		            }
		        });
		    	
			} catch (Exception e) {
				Log.e("ERR PopulareLinii", ": "+e.toString());
			}
	}
	
	
	public class PopuleazaVariante  extends AsyncTask<String, Void, String> {
		/**
		 * Set when any exception is thrown during the request. onPostExecute then leaves the
		 * variant lists as they were.
		 */
		boolean err = false;			
		@Override
		protected String doInBackground(String... params) {		
	    	JSONParser jParser = new JSONParser();

	    	try {	    		
		    	List<NameValuePair> params2 = new ArrayList<NameValuePair>();
		    	params2.add(new BasicNameValuePair("client", userLogat));
		    	params2.add(new BasicNameValuePair("trecere", trecereLogat));
		    	params2.add(new BasicNameValuePair("IdDeschidere",IdDeschidere));

		    	// jsonVariante holds an empty array until the request returns, and keeps it if
		    	// makeHttpRequest throws. The random ?t= value makes each request URL different.
		    	jsonVariante = new JSONArray(new ArrayList<NameValuePair>());
		    	
		    	// getting JSON string	    				    	
		    	jsonVariante = jParser.makeHttpRequest(getString(R.string.server_url) + "app/java_get_variante_deschidere.php?t=" + Math.random(), "POST", params2);
		    	
			} catch (Exception e) {
				err = true;
			}
		    return null;
		}
		
		protected void onPostExecute(String Str) {
		    // Sends no message to hvariante, so a variants dialog that is already open keeps
		    // showing its old list. Failure shows nothing to the user.
		    if(!err) {		    				    	
		    	Variante = new ArrayList<String>();
		    	IdVariante = new ArrayList<String>();
		    	
		    	for(int i = 0;i < jsonVariante.length();i++)
		    	{
		    		try {
		    			String IdVar;
		    			String NumeVar;
		    			
		    			JSONObject jObject = jsonVariante.getJSONObject(i);	
		    
		    			// get variabile
		    			IdVar = jObject.get("IdVarianta").toString();
		    			NumeVar = jObject.get("NumeVarianta").toString();
		    			
			    		// update variabile
		    			Variante.add(NumeVar);
		    			IdVariante.add(IdVar);
		    			 
		    			
		    		} catch (JSONException e) { 
		    			e.printStackTrace();
		    		}
		    	}
		    }	    
		}			
	}


	
	/**
	 * Fetches the opening's lines into jsonLinii and, on success, hands them to PopulareLinii. It
	 * runs from onCreate, from onResume when Reload is "DA", and after a variant is deleted.
	 */
	public class GetLines  extends AsyncTask<String, Void, String> {
		boolean err = false;			
		@Override
		protected String doInBackground(String... params) {		
	    	JSONParser jParser = new JSONParser();

	    	try {	    		
		    	List<NameValuePair> params2 = new ArrayList<NameValuePair>();
		    	params2.add(new BasicNameValuePair("client", userLogat));
		    	params2.add(new BasicNameValuePair("trecere", trecereLogat));
		    	params2.add(new BasicNameValuePair("IdDeschidere",IdDeschidere));

		    	jsonLinii = new JSONArray(new ArrayList<NameValuePair>());
		    	
		    	// getting JSON string	    				    	
		    	jsonLinii = jParser.makeHttpRequest(getString(R.string.server_url) + "app/java_get_linii_repertoire.php?t=" + Math.random(), "POST", params2);
		    	
			} catch (Exception e) {
				err = true;
			}
		    return null;
		}
		
		/**
		 * Both branches hide the progress bar. Only success enables btnNewLine, so after a failed
		 * first load the button stays disabled.
		 */
		protected void onPostExecute(String Str) {
		    if(!err) {		    				    	
		    	PopulareLinii();
		    	
		    	btnNewLine.setEnabled(true);
		    	
		    	progress1.setVisibility(View.GONE);
		    } else {
		    	progress1.setVisibility(View.GONE);
		    	Toast.makeText(getApplicationContext(), "Error! Please retry!", Toast.LENGTH_SHORT).show();
		    }	    
		}			
	}	
	
	

	
	
    /**
     * Draws one row per variant, each with a delete button. Text comes from the activity's current
     * Variante rather than from values, while the row count comes from the list given to the
     * constructor. The two agree only because a new adapter is made whenever Variante is replaced.
     */
    public class CustomArrayAdapterVariante extends ArrayAdapter<String>{
		  private final Context context;
		  private final ArrayList<String> values;

		  public CustomArrayAdapterVariante( Context context, ArrayList<String> values) {
		    super(context,R.layout.item_linie_variante,values);
		    this.context=context;
		    this.values=values;
		  }
	     
		  public View getView(final int position, View convertview, final ViewGroup parent) {
		    // A new row is inflated on every call; convertview is not reused.
		    LayoutInflater inflate=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    
		    View rowView;

	    	if(DarkTheme.equals("DA")) {
	    		rowView=inflate.inflate(R.layout.item_linie_variante_dark,parent,false);
	    	 } else {
			    rowView=inflate.inflate(R.layout.item_linie_variante,parent,false);		        		  
	    	 }

		    TextView textVarianta=(TextView) rowView.findViewById(R.id.textVarianta);
		    ImageView imgDelete = (ImageView) rowView.findViewById(R.id.imgDelete);

		    textVarianta.setText(Variante.get(position));
		    
		    imgDelete.setVisibility(View.VISIBLE);
		    imgDelete.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(final View v) {
		        	
			    	if(DarkTheme.equals("DA")) {
				        // The two branches differ only in the dialog theme. On confirm, the
				        // variant id at this row's position goes to DeleteVarianta, and the
				        // message states that only the variant is removed, not its lines.
				        new AlertDialog.Builder(DeschidereActivity.this,AlertDialog.THEME_HOLO_DARK)
				        .setMessage("Are you sure you want to delete this variant (not the lines)?")
				                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				                    @Override
				                    public void onClick(final DialogInterface dialog, final int which) {
				                    	new DeleteVarianta().execute(IdVariante.get(position));
				                    }
				                })
				                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				                    @Override
				                    public void onClick(final DialogInterface dialog, final int which) {
				                    }
				                }).show();	    		
			    	 } else {
				        new AlertDialog.Builder(DeschidereActivity.this)
				        .setMessage("Are you sure you want to delete this variant (not the lines)?")
				                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				                    @Override
				                    public void onClick(final DialogInterface dialog, final int which) {
				                    	new DeleteVarianta().execute(IdVariante.get(position));
				                    }
				                })
				                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				                    @Override
				                    public void onClick(final DialogInterface dialog, final int which) {
				                    }
				                }).show();	  	    	  		        		  
			    	 }
		               
		        }
		    });
		 
		    return rowView;
		  }
	}    
	
    /**
     * Draws one row per entry in NrLinii. The row looks like either a bold header or a normal line
     * with a validity checkbox and edit and delete buttons. The same position indexes NrLinii,
     * Linii and Valide.
     */
    public class CustomArrayAdapter extends ArrayAdapter<String>{
		  private final Context context;
		  private final ArrayList<String> values;

		  public CustomArrayAdapter( Context context, ArrayList<String> values) {
		    super(context,R.layout.item_linie_repertoire_linie,values);
		    this.context=context;
		    this.values=values;
		  }
	     
		  public View getView(final int position, View convertview, final ViewGroup parent) {
		    LayoutInflater inflate=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    
		    View rowView;

	    	if(DarkTheme.equals("DA")) {
	    		rowView=inflate.inflate(R.layout.item_linie_repertoire_linie_dark,parent,false);
	    	 } else {
			    rowView=inflate.inflate(R.layout.item_linie_repertoire_linie,parent,false);		        		  
	    	 }	       

		    TextView textIdLinie=(TextView) rowView.findViewById(R.id.textIdLinie);
		    final TextView textLinie=(TextView) rowView.findViewById(R.id.textLinie);
		    final CheckBox checkValid=(CheckBox) rowView.findViewById(R.id.checkValid);
		    ImageView imgEdit = (ImageView) rowView.findViewById(R.id.imgEdit);
		    ImageView imgDelete = (ImageView) rowView.findViewById(R.id.imgDelete);


			// ids containing "x" are shown as bold header rows without controls
			int X = 0;
    		// indexOf finds "x" anywhere in the id. For example, "x3" and "3x" both give a header
    		// row, while "12" gives a normal one.
    		X = NrLinii.get(position).indexOf("x");
			
			if(X >= 0) {
				textIdLinie.setText("");
				textLinie.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				textLinie.setText(Linii.get(position));
				textLinie.setTypeface(null, Typeface.BOLD);
				textLinie.setPadding(0, 10, 0, 0);
				
				checkValid.setVisibility(View.GONE);
			    imgEdit.setVisibility(View.GONE);
			    imgDelete.setVisibility(View.GONE);
			    
			} else {
				// A normal row shows its id followed by a dot, for example "12.", at 10sp. Header
				// rows use 14sp.
				textIdLinie.setText(NrLinii.get(position) + ".");
				textLinie.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				textLinie.setText(Linii.get(position));
				textLinie.setTypeface(null, Typeface.NORMAL);
				textLinie.setPadding(0, 0, 0, 0);
				
				checkValid.setVisibility(View.VISIBLE);
			    imgEdit.setVisibility(View.VISIBLE);
			    imgDelete.setVisibility(View.VISIBLE);
			    
			    
			}
		    
		    // Header rows hide this button, so only normal rows reach it. The confirmed id is sent
		    // to DeleteLine, whose reply replaces the whole list.
		    imgDelete.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(final View v) {
		        	
			    	if(DarkTheme.equals("DA")) {
				        new AlertDialog.Builder(DeschidereActivity.this,AlertDialog.THEME_HOLO_DARK)
				        .setMessage("Are you sure you want to delete this line (" + NrLinii.get(position) + ")?")
				                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				                    @Override
				                    public void onClick(final DialogInterface dialog, final int which) {
				                    	new DeleteLine().execute(NrLinii.get(position));
				                    }
				                })
				                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				                    @Override
				                    public void onClick(final DialogInterface dialog, final int which) {
				                    }
				                }).show();	    		
			    	 } else {
				        new AlertDialog.Builder(DeschidereActivity.this)
				        .setMessage("Are you sure you want to delete this line (" + NrLinii.get(position) + ")?")
				                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				                    @Override
				                    public void onClick(final DialogInterface dialog, final int which) {
				                    	new DeleteLine().execute(NrLinii.get(position));
				                    }
				                })
				                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				                    @Override
				                    public void onClick(final DialogInterface dialog, final int which) {
				                    }
				                }).show();	  	    	  		        		  
			    	 }
		               
		        }
		    });	    

		    RelativeLayout relative1 = (RelativeLayout) rowView.findViewById(R.id.main);
		    
		    // setOnClickListener also makes this layout clickable, so taps on it are handled here
		    // and do nothing.
		    relative1.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(final View v) {
		        	
		        }
		    });

		    imgEdit.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(final View v) {
					// Request code 1 marks the edit screen in onActivityResult. The line id and
					// text are passed so that screen can show them.
					Intent i = new Intent(DeschidereActivity.this, EditLineActivity.class);
					i.putExtra("IdDeschidere",IdDeschidere);
					i.putExtra("NumeDeschidere",NumeDeschidere);
					i.putExtra("Culoare",CuloareJoc);
					i.putExtra("IdLinie",NrLinii.get(position));
					i.putExtra("Linie",Linii.get(position));					
					startActivityForResult(i,1);					
					Reload = "NU";
		        }
		    });
		    
		    // "1" means checked with the normal text colour, and "0" means unchecked with the
		    // dimmed colour. Any other value leaves the checkbox and colour as inflated.
		    if(Valide.get(position).toString().equals("1")) {
		    	checkValid.setChecked(true);
		    	
		    	if(DarkTheme.equals("DA")) {
		    		textLinie.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
			    	 } else {
		    		textLinie.setTextColor(Color.parseColor("#000000"));	  	    	  		        		  
		    	 }		    			    
		    	
		    } else if(Valide.get(position).toString().equals("0")) {
		    	checkValid.setChecked(false);
		    	
		    	if(DarkTheme.equals("DA")) {
		    		textLinie.setTextColor(getResources().getColor(R.color.dark_theme_color_negru));
			    	 } else {
		    		textLinie.setTextColor(Color.parseColor("#BBBBBB"));	  	    	  		        		  
		    	 }	
		    	
		    }
		    
		    checkValid.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(final View v) {
		        	// The checkbox is disabled while the request starts, so rapid taps cannot
		        	// queue several updates. The timer below enables it again.
		        	checkValid.setEnabled(false);
		        	
				    if (((CheckBox)v).isChecked()) {
				    	progress1.setVisibility(View.VISIBLE);
				    	// The colour changes right away, before the server answers. If the request
				    	// fails, ValidareLinie redraws the list from Valide.
				    	new ValidareLinie().execute(NrLinii.get(position),"1");
				    	
				    	if(DarkTheme.equals("DA")) {
				    		textLinie.setTextColor(getResources().getColor(R.color.dark_theme_color_cccccc));
					    	 } else {
				    		textLinie.setTextColor(Color.parseColor("#000000"));	  	    	  		        		  
				    	 }		    			    
				    	
				    } else {
				    	progress1.setVisibility(View.VISIBLE);
				    	new ValidareLinie().execute(NrLinii.get(position),"0");
				    	
				    	if(DarkTheme.equals("DA")) {
				    		textLinie.setTextColor(getResources().getColor(R.color.dark_theme_color_negru));
					    	 } else {
				    		textLinie.setTextColor(Color.parseColor("#BBBBBB"));	  	    	  		        		  
				    	 }	
				    }
				    
				    
				    // re-enable the checkbox after a short delay
				    final Timer timer = new Timer();
					// Fires once after 1500 ms. TimerTask runs on the timer's own thread, so the
					// checkbox change is posted to the UI thread.
					timer.schedule(new TimerTask() {
							@Override
							public void run() {
								DeschidereActivity.this.runOnUiThread(new Runnable() {
								      public void run() {
								    	  checkValid.setEnabled(true);
								      }
							    });
								// one run only: the timer's thread ends
								timer.cancel();
							}
					}, 1500);
		        }
		    });
		    
		    return rowView;
		  }
	}
	
    
	/**
	 * Android delivers the result before onResume, so a Reload set here is seen in that same
	 * return. A RESULT_OK reply is expected to carry a "Reload" string extra. Other request codes,
	 * and results that are not OK, leave Reload unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
	  if (requestCode == 1) {
	    if(resultCode == RESULT_OK){   
			if(data.getStringExtra("Reload").equals("DA")) {
				Reload = "DA";
			} 
	    }
	  }
	  
	  if (requestCode == 2) {
		    if(resultCode == RESULT_OK){   
				if(data.getStringExtra("Reload").equals("DA")) {
					Reload = "DA";
				} 
		    }
		  }	  
	}	

	
	/**
	 * Public and taking a View, which is the signature Android requires for an android:onClick
	 * method named in a layout.
	 */
	public void goBack(View v) {
		finish();
	}	
	
	
	@Override
	public void onResume() {
	    super.onResume();  
	    Log.e("AM REVENIT DESCHIDERE","AM REVENIT DESCHIDERE");
	    
		if(Reload.equals("DA")) {
			progress1.setVisibility(View.VISIBLE);
			new GetLines().execute();
		}
	 	    
	}
	
    
	/**
	 * These hold only the two tasks started in onCreate. Tasks started later, such as GetLines
	 * from onResume or the row actions, are not stored and are not cancelled here.
	 */
	AsyncTask mTask1;
	AsyncTask mTask2;
	
	@Override
	public void onDestroy()
	{ 
	  super.onDestroy();
	  // cancel(true) may interrupt the running request, and a cancelled AsyncTask does not call
	  // onPostExecute. The destroyed activity's views are therefore not touched by these two
	  // tasks.
	  if (mTask1 != null) {
		  mTask1.cancel(true);
	  }
	  if (mTask2 != null) {
		  mTask2.cancel(true);
	  }
	}	



    /**
     * Posts a new variant name for the opening. The reply is parsed as the full variant list,
     * which replaces Variante and IdVariante before the dialog is refreshed.
     */
    public class InsertVarianta extends AsyncTask<String, Void, String> {
		boolean err = false;			
		String NumeVarianta;
		
		@Override
		protected String doInBackground(String... params) {		
			// params[0] is the already trimmed name from the dialog's text field.
			NumeVarianta = params[0];
	    	
	    	JSONParser jParser = new JSONParser();

	    	try {	    		
		    	List<NameValuePair> params2 = new ArrayList<NameValuePair>();
		    	params2.add(new BasicNameValuePair("client", userLogat));
		    	params2.add(new BasicNameValuePair("trecere", trecereLogat));
		    	params2.add(new BasicNameValuePair("NumeVarianta", NumeVarianta));
		    	params2.add(new BasicNameValuePair("IdDeschidere", IdDeschidere));

		    	jsonVariante = new JSONArray(new ArrayList<NameValuePair>());
		    	
		    	// getting JSON string	    				    	
		    	jsonVariante = jParser.makeHttpRequest(getString(R.string.server_url) + "app/java_insert_varianta.php", "POST", params2);
		    	
			} catch (Exception e) {
				err = true;
			}
		    return null;
		}
		
		protected void onPostExecute(String Str) {
		    if(!err) {		    				    	
		    	Variante = new ArrayList<String>();
		    	IdVariante = new ArrayList<String>();
		    	
		    	for(int i = 0;i < jsonVariante.length();i++)
		    	{
		    		try {
		    			String IdVar;
		    			String NumeVar;
		    			
		    			JSONObject jObject = jsonVariante.getJSONObject(i);	
		    
		    			// get variabile
		    			IdVar = jObject.get("IdVarianta").toString();
		    			NumeVar = jObject.get("NumeVarianta").toString();
		    			
			    		// update variabile
		    			Variante.add(NumeVar);
		    			
		    			IdVariante.add(IdVar);
		    			 
		    			
		    		} catch (JSONException e) { 
		    			e.printStackTrace();
		    		}
		    	}
		    	
		    	// Message 2 makes the dialog rebind its list, clear the input and hide the
		    	// progress bar. This assumes hvariante was set, which holds because the task is
		    	// started only from that dialog.
		    	hvariante.sendEmptyMessage(2);
		    } else {
		    	progress1.setVisibility(View.GONE);
		    	Toast.makeText(getApplicationContext(), "Error! Please retry!", Toast.LENGTH_SHORT).show();
		    }	    
		}			
	}    
    
    
    
    /**
     * Deletes a variant by id. The reply is parsed as the remaining variant list, and the lines
     * are then fetched again.
     */
    public class DeleteVarianta extends AsyncTask<String, Void, String> {
		String IdVarianta;
		boolean err = false;			
		@Override
		protected String doInBackground(String... params) {		
			IdVarianta = params[0];
			
			try {
			    JSONParser jParser = new JSONParser();

		    	List<NameValuePair> params2 = new ArrayList<NameValuePair>();
		    	params2.add(new BasicNameValuePair("client", userLogat));
		    	params2.add(new BasicNameValuePair("trecere", trecereLogat));
		    	params2.add(new BasicNameValuePair("IdDeschidere", IdDeschidere));
		    	params2.add(new BasicNameValuePair("IdVarianta", IdVarianta));

		    	jsonVariante = new JSONArray(new ArrayList<NameValuePair>());
		    	
		    	// getting JSON string	    				    	
		    	jsonVariante = jParser.makeHttpRequest(getString(R.string.server_url) + "app/java_delete_varianta.php", "POST", params2);	    
		    	
			} catch (Exception e) {
				err = true;
			}
		        
		    return null;
		}
		
		protected void onPostExecute(String Str) {
		    // The success path is wrapped in a try, so a failure while refreshing is only logged.
		    // In that case neither the toast nor GetLines runs.
		    if(!err) {
		    	Variante = new ArrayList<String>();
		    	IdVariante = new ArrayList<String>();
		    	
		    	try {
			    	for(int i = 0;i < jsonVariante.length();i++)
			    	{
			    		try {
			    			String IdVar;
			    			String NumeVar;
			    			
			    			JSONObject jObject = jsonVariante.getJSONObject(i);	
			    
			    			// get variabile
			    			IdVar = jObject.get("IdVarianta").toString();
			    			NumeVar = jObject.get("NumeVarianta").toString();
			    			
				    		// update variabile
			    			Variante.add(NumeVar);
			    			
			    			IdVariante.add(IdVar);
			    			 
			    			
			    		} catch (JSONException e) { 
			    			e.printStackTrace();
			    		}
			    	}
			    
			    	// Message 1 only rebinds the dialog list. The progress bar shown next is
			    	// hidden by GetLines.
			    	hvariante.sendEmptyMessage(1);
			    	
			    	progress1.setVisibility(View.VISIBLE);
			    	new GetLines().execute();
			    	
				    Toast.makeText(getApplicationContext(), "Done!", Toast.LENGTH_SHORT).show();		
		    	} catch (Exception e) {
		    		Log.e("ERR DeleteVarianta", ": "+e.toString());
		    	}
		    } else {
		    	Toast.makeText(getApplicationContext(), "Error! Please retry!", Toast.LENGTH_SHORT).show();
		    }	    
		}			
	}	
	
	
    /**
     * Deletes one line by id and stores the reply in jsonLinii. PopulareLinii then treats that
     * reply as the full line list.
     */
    public class DeleteLine extends AsyncTask<String, Void, String> {
		String IdLinie;
		boolean err = false;			
		@Override
		protected String doInBackground(String... params) {		
			IdLinie = params[0];
			
			try {
			    JSONParser jParser = new JSONParser();

		    	List<NameValuePair> params2 = new ArrayList<NameValuePair>();
		    	params2.add(new BasicNameValuePair("client", userLogat));
		    	params2.add(new BasicNameValuePair("trecere", trecereLogat));
		    	params2.add(new BasicNameValuePair("IdDeschidere", IdDeschidere));
		    	params2.add(new BasicNameValuePair("IdLinie", IdLinie));

		    	jsonLinii = new JSONArray(new ArrayList<NameValuePair>());
		    	
		    	// getting JSON string	    				    	
		    	jsonLinii = jParser.makeHttpRequest(getString(R.string.server_url) + "app/java_delete_linie.php", "POST", params2);	    
		    	
			} catch (Exception e) {
				err = true;
			}
		        
		    return null;
		}
		
		protected void onPostExecute(String Str) {
		    if(!err) {
		    	// Rebuilds the lists and a new adapter from the reply. If the reply cannot be
		    	// read, PopulareLinii logs the error and the old rows stay.
		    	PopulareLinii();
		    	
		    	progress1.setVisibility(View.GONE);
		    	
			    Toast.makeText(getApplicationContext(), "Done!", Toast.LENGTH_SHORT).show();		
		    	
		    } else {
		    	Toast.makeText(getApplicationContext(), "Error! Please retry!", Toast.LENGTH_SHORT).show();
		    }	    
		}			
	}	

	
    /**
     * Sends the line id with "1" or "0" as the valid field. The reply is not parsed, so NrLinii,
     * Linii and Valide stay as they were.
     */
    public class ValidareLinie extends AsyncTask<String, Void, String> {
		String IdLinie;
		String valoare;
		boolean err = false;			
		@Override
		protected String doInBackground(String... params) {		
			IdLinie = params[0];
			valoare = params[1];
			
			try {
			    JSONParser jParser = new JSONParser();

		    	List<NameValuePair> params2 = new ArrayList<NameValuePair>();
		    	params2.add(new BasicNameValuePair("client", userLogat));
		    	params2.add(new BasicNameValuePair("trecere", trecereLogat));
		    	params2.add(new BasicNameValuePair("IdDeschidere", IdDeschidere));
		    	params2.add(new BasicNameValuePair("IdLinie", IdLinie));
		    	params2.add(new BasicNameValuePair("valid", valoare));

		    	// a local array: the reply must not replace the lines another task is about to show
		    	JSONArray jsonLinii = new JSONArray(new ArrayList<NameValuePair>());
		    	
		    	// getting JSON string	    				    	
		    	jsonLinii = jParser.makeHttpRequest(getString(R.string.server_url) + "app/java_validare_linie.php", "POST", params2);	    
		    	
			} catch (Exception e) {
				err = true;
			}
		        
		    return null;
		}
		
		protected void onPostExecute(String Str) {
		    if(!err) {
		    	
		    	// Hides the progress bar that the checkbox listener showed before starting this
		    	// task.
		    	progress1.setVisibility(View.GONE);
		    	
			    Toast.makeText(getApplicationContext(), "Done!", Toast.LENGTH_SHORT).show();		
		    	
		    } else {
		    	// not saved: the rows show the stored state again (Valide was not changed)
		    	((ArrayAdapter<?>) listView1.getAdapter()).notifyDataSetChanged();
		    	progress1.setVisibility(View.GONE);
		    	Toast.makeText(getApplicationContext(), "Error! Please retry!", Toast.LENGTH_SHORT).show();
		    }	    
		}			
	}	
    

    
    /**
     * Null until the variants dialog is first opened. It then points at the handler bound to the
     * most recently opened dialog.
     */
    public Handler hvariante;
    
}
