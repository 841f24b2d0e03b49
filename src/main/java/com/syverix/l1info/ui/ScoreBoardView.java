/*
 * Builds one of several table-shaped screens in code, drawing its data from DataBase cursors: a
 * league standings table (general, home or away), a season statistics page with pie charts, or a
 * squad page with players, shirts and stadium. A caller picks the board with init or
 * loadScoreBoard. loadScoreBoard sends board types 4 and 5 to loadStats and loadTeam and builds
 * the standings table itself for every other value. Every builder reads the shared useTheme and
 * prefs fields to choose text colours. useTheme is refreshed only in initView, so that path must
 * run before the colours follow the user's theme preference.
 */
package com.syverix.l1info.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.syverix.l1info.R;
import com.syverix.l1info.helpers.DataBase;
import com.syverix.simplepiechart.PieChartView;
import com.syverix.simplepiechart.PieItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A TableLayout subclass whose built content ends up in the public view field. Each builder opens
 * its own DataBase and closes it before returning.
 */
public class ScoreBoardView extends TableLayout {
	
    /**
     * Board type codes shared with DataBase.getScoreBoard. Codes 1 to 3 share the standings
     * builder and differ only in title and query. Code 4 selects the statistics page and code 5
     * the squad page.
     */
    public static final int SB_GENERAL = 1;
    public static final int SB_DOM = 2;
    public static final int SB_EXT = 3;
    public static final int SB_STATS = 4;
    public static final int SB_TEAM = 5;

	protected Context mContext;
    public TableLayout view;
    /**
     * Stays false until initView reads the "useTheme" preference. Every colour choice in this
     * class reads this flag together with prefs.contains("custom_fg_color").
     */
    private boolean useTheme = false;
    /**
     * Defaults to 1, the SB_GENERAL code, when neither constructor nor init sets it.
     */
    private int mBoardType = 1;
    /**
     * Club id taken from a string resource. The standings loop compares it as a string against the
     * clubId column, and loadTeam parses it as an int for the stadium lookup.
     */
    private String myClub;
    private static String TAG;
    private SharedPreferences prefs;

    /**
     * Leaves mBoardType at its default. Nothing is built until init or loadScoreBoard is called.
     */
    public ScoreBoardView(Context context) {
    	super(context);
        mContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
     }
    
    public ScoreBoardView(Context context, AttributeSet attrs) {
    	super(context, attrs);
        mContext = context;
        
        // Reuses the PieChartView styleable so a layout XML attribute can preset the board type.
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.PieChartView);
        // The PieChartView styleable's chart_type is read as the board type, defaulting to
        // SB_GENERAL.
        mBoardType = a.getInt(R.styleable.PieChartView_chart_type, SB_GENERAL);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }
   
    /**
     * Inits the view
     * 
     * @param boardType the type of board to show
     */
    public void init(int boardType) {
      // Records the board type and builds the content. The resulting table is stored in the public
      // view field.
      mBoardType = boardType;
      view = initView(mBoardType);
    }

    @Override
    protected void onAttachedToWindow() {
      super.onAttachedToWindow();
    }
    
    /***
     * Inits the view
     * 
     * @param boardType the type of board to show
     */
    private TableLayout initView(int boardType) {
    	// Reads the club id and the theme flag before building, so every builder called from here
    	// sees the current preference.
    	myClub = mContext.getString(R.string.myClub);
        
        // use theme or standard preference?
        if (prefs != null) {
        	// When prefs is null, useTheme keeps its earlier value, false by default.
        	useTheme = prefs.getBoolean("useTheme", false);
        }

        TAG = mContext.getString(R.string.app_name)+'/'+"ScoreBoardView";

        // The cast holds for every board type, because every builder returns a TableLayout.
        return (TableLayout) loadScoreBoard(boardType);
    }

	/**
	 * Inflates one legend_item layout without attaching it, because the caller adds it. The text
	 * goes into the R.id.legend TextView and the colour swatch into the R.id.color view. The text
	 * colour follows the theme rule used across this class: the custom foreground preference when
	 * the theme is on and the key exists, otherwise the foreground colour resource.
	 */
	private View createLegendItem(ViewGroup parent, String str, int colorRes) {
    	View l1 = null;

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		l1 = inflater.inflate(R.layout.legend_item, parent, false);
		if (l1 != null) {
			TextView t1 = (TextView) l1.findViewById(R.id.legend);
			t1.setText(str);
	        if (useTheme && prefs.contains("custom_fg_color")) {
	        	t1.setTextColor(prefs.getInt("custom_fg_color", mContext.getResources().getColor(R.color.foreground)));			
			} else {
				Resources res = getResources();
				if (res != null) {
					t1.setTextColor(res.getColor(R.color.foreground));
				}
			}

			View c1 = l1.findViewById(R.id.color);
			// colorRes is a colour resource id, not a colour value, so it goes through
			// setBackgroundResource.
			c1.setBackgroundResource(colorRes);
		}
		
		return l1;
	}
	
	/**
	 * Builds the statistics page from the SB_STATS cursor in a fixed order: Matchs header, played
	 * count, win/draw/loss pie and legend, Points header, points and goal difference, Buts header,
	 * goals scored with home/away pie, goals conceded with home/away pie, then the Fairplay header
	 * and the card counts. With a null cursor only the empty, transparent table comes back.
	 */
	private View loadStats() {
		// These defaults of "0" and 0 are what is displayed when the cursor has no rows.
		String played = "0", points = "0", ga = "0";
        int win = 0, mnull = 0, loose = 0, bpd = 0, bcd = 0, bpe = 0, 
        bce = 0, cj = 0, cr = 0;
        String bp = "0", bc = "0";
        
        TableRow.LayoutParams headerParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        headerParams.span = 3;

		// get screen properties
        Resources res = getResources();
        float density = res.getDisplayMetrics().density;
        
	    // Pie sizes are given in dp and turned into pixels. For example, a density of 1.5 gives
	    // 150 by 150 px with a 15 px depth.
	    int pieWidth = (int)(100 * density);
	    int pieHeight = (int)(100 * density);
	    int pieDepth = (int)(10 * density);


        TableLayout tb = null;
        tb = new TableLayout(mContext);
        tb.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        tb.setBackgroundColor(res.getColor(android.R.color.transparent));
        
        DataBase DB = new DataBase(mContext);
        Cursor c = DB.getScoreBoard(SB_STATS);
        if (c != null) {
            TableRow.LayoutParams pie_params=new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            // set chart size
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            	pie_params.width=pieWidth;
            	pie_params.height=pieHeight;
            }

            
            int idPlayed = c.getColumnIndex("played");
            int idPoints = c.getColumnIndex("points");
            int idGa = c.getColumnIndex("goal_average");
            int idWin = c.getColumnIndex("match_won");
            int idNull = c.getColumnIndex("match_null");
            int idLoose = c.getColumnIndex("match_lost");
            int idBPD =  c.getColumnIndex("buts_p_dom");
            int idBCD = c.getColumnIndex("buts_c_dom");
            int idBPE = c.getColumnIndex("buts_p_ext");
            int idBCE =  c.getColumnIndex("buts_c_ext");
            int idBP =  c.getColumnIndex("buts_p");
            int idBC =  c.getColumnIndex("buts_c");
            int idCJ =  c.getColumnIndex("yellow_cards");
            int idCR = c.getColumnIndex("red_cards");

            // Each row overwrites every value, so the last row of the cursor wins. An empty cursor
            // fails isFirst() and leaves the defaults in place.
            c.moveToFirst();
            if (c.isFirst()) {
                do {
                	played = c.getString(idPlayed);

                	// Counts used for pie slices and legends are parsed as ints. A null or
                	// non-numeric column makes parseInt throw NumberFormatException. Values shown
                	// only as text stay strings.
                	win = Integer.parseInt(c.getString(idWin));
                	mnull = Integer.parseInt(c.getString(idNull));
                	loose = Integer.parseInt(c.getString(idLoose));
                	
                	points = c.getString(idPoints);
                	ga = c.getString(idGa);
                	bp =  c.getString(idBP);
                	bpd = Integer.parseInt(c.getString(idBPD));
                	bpe = Integer.parseInt(c.getString(idBPE));
                	bc =  c.getString(idBC);
                	bcd = Integer.parseInt(c.getString(idBCD));
                	bce = Integer.parseInt(c.getString(idBCE));
                	
                	cj = Integer.parseInt(c.getString(idCJ));
                	cr = Integer.parseInt(c.getString(idCR));
                
                } while (c.moveToNext());
            }
            c.close(); // curseur fermé
            
            /* now set up the header */
        	TextView th0 = new TextView(mContext);
        	// The span of 3 lets these direct children stretch across the table's columns.
        	th0.setLayoutParams(headerParams);
        	th0.setText("Matchs");
        	th0.setBackgroundColor(getResources().getColor(R.color.grey));
        	th0.setTextColor(res.getColor(R.color.black));
        	th0.setTypeface(Typeface.DEFAULT_BOLD);
        	th0.setGravity(Gravity.CENTER);
        	tb.addView(th0);
        	
    		TextView t1 = new TextView(mContext);
    		t1.setLayoutParams(headerParams);
    		t1.setTypeface(Typeface.DEFAULT_BOLD);
            if (useTheme && prefs.contains("custom_fg_color")) {
    			t1.setTextColor(prefs.getInt("custom_fg_color", mContext.getResources().getColor(R.color.foreground)));
    		} else {
    			t1.setTextColor(res.getColor(R.color.foreground));
    		}
    		t1.setText("Match Joués : "+played); 
    		t1.setPadding(4, 2, 2, 2);
    		tb.addView(t1);
                
            TableRow tr1 = new TableRow(mContext);
            tr1.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    		tr1.setPadding(4, 2, 2, 2);

            // A chart is drawn only on API 11 and above, and only when at least one slice is
            // non-zero. Otherwise the row holds only the legend.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            	&& ((win > 0) || (mnull > 0) || (loose > 0))) {
            	// Slice order sets the drawing order and pairs each slice colour with the legend
            	// entries below: green for wins, blue for draws, red for losses.
            	List<PieItem> PieData = new ArrayList<PieItem>(0);
               
            	PieItem Item1 = new PieItem();
            	Item1.Count = win;
            	Item1.Label = "Gagnés";
            	Item1.Color = res.getColor(R.color.green);
            	PieData.add(Item1);

                PieItem Item2 = new PieItem();
            	Item2.Count = mnull;
            	Item2.Label = "Nulls";
            	Item2.Color = res.getColor(R.color.blue);
            	PieData.add(Item2);

                PieItem Item3 = new PieItem();
            	Item3.Count = loose;
            	Item3.Label = "Perdus";
            	Item3.Color = res.getColor(R.color.red);
            	PieData.add(Item3);
            	
                PieChartView pieChartView = new PieChartView(mContext);
                pieChartView.setChartType(1);
                // The same pixel width, height and depth are used for all three charts on this
                // page. The four 2s are passed unchanged to the chart library.
                pieChartView.setGeometry(pieWidth,pieHeight,2,2,2,2,pieDepth);
                pieChartView.setData(PieData);
    			tr1.addView(pieChartView);
    			pieChartView.setLayoutParams(pie_params);
            } 

			// The legend is always added, even when the chart is skipped, so the counts stay
			// visible on older devices or when all counts are zero.
			LinearLayout v1 = new LinearLayout(mContext);
			v1.setOrientation(LinearLayout.VERTICAL);
			
			v1.addView(createLegendItem(v1, "Gagnés : "+win, R.color.green));
			v1.addView(createLegendItem(v1, "Nulls : "+mnull, R.color.blue));
			v1.addView(createLegendItem(v1, "Perdus : "+loose, R.color.red));

			tr1.addView(v1);
			tb.addView(tr1);
			
			TextView th1 = new TextView(mContext);
        	th1.setText("Points");
        	th1.setBackgroundColor(getResources().getColor(R.color.grey));
        	th1.setTextColor(getResources().getColor(R.color.black));
        	th1.setTypeface(Typeface.DEFAULT_BOLD);
        	th1.setGravity(Gravity.CENTER);
        	tb.addView(th1);
        	
			TextView t5 = new TextView(mContext);
    		t5.setText("Points : "+points);
            if (useTheme && prefs.contains("custom_fg_color")) {
    			t5.setTextColor(prefs.getInt("custom_fg_color", mContext.getResources().getColor(R.color.foreground)));
    		} else {
    			t5.setTextColor(getResources().getColor(R.color.foreground));
    		}
    		t5.setPadding(4, 2, 2, 2);
    		tb.addView(t5);
			
    		TextView t6 = new TextView(mContext);
    		// Adds a plus sign only to positive values. For example, "5" becomes "+5", while "0"
    		// and "-3" are shown as they are.
    		if (Integer.parseInt(ga) > 0) {
    			ga = "+"+ga;
    		}
    		t6.setText("Différence de buts : "+ga);
            if (useTheme && prefs.contains("custom_fg_color")) {
    			t6.setTextColor(prefs.getInt("custom_fg_color", mContext.getResources().getColor(R.color.foreground)));
    		} else {
    			t6.setTextColor(getResources().getColor(R.color.foreground));
    		}
    		t6.setPadding(4, 2, 2, 2);
    		tb.addView(t6);
			
			TextView th2 = new TextView(mContext);
        	th2.setText("Buts");
        	th2.setBackgroundColor(getResources().getColor(R.color.grey));
        	th2.setTextColor(getResources().getColor(R.color.black));
        	th2.setTypeface(Typeface.DEFAULT_BOLD);
        	th2.setGravity(Gravity.CENTER);
        	tb.addView(th2);
        	
        	TextView t7 = new TextView(mContext);
    		t7.setText("Buts inscrits : "+bp);
    		t7.setTypeface(Typeface.DEFAULT_BOLD);
            if (useTheme && prefs.contains("custom_fg_color")) {
    			t7.setTextColor(prefs.getInt("custom_fg_color", mContext.getResources().getColor(R.color.foreground)));
    		} else {
    			t7.setTextColor(getResources().getColor(R.color.foreground));
    		}
    		t7.setPadding(4, 2, 2, 2);
    		tb.addView(t7);
			

            TableRow tr2 = new TableRow(mContext);
            tr2.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    		tr2.setPadding(4, 2, 2, 2);
    		
            // Goals scored are split into home (bpd) and away (bpe). The chart appears only if
            // either is positive.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            	&& ((bpd > 0) || (bpe > 0))) {
            	List<PieItem> PieData = new ArrayList<PieItem>(0);
                
            	PieItem Item1 = new PieItem();
            	Item1.Count = bpd;
            	Item1.Label = "À domicile";
            	Item1.Color = getResources().getColor(R.color.piechart1);
            	PieData.add(Item1);
    
                PieItem Item2 = new PieItem();
            	Item2.Count = bpe;
            	Item2.Label = "À l'extérieur";
            	Item2.Color = getResources().getColor(R.color.piechart2);
            	PieData.add(Item2);
            	
            	PieChartView pieChartView = new PieChartView(mContext);
                pieChartView.setChartType(1);
                pieChartView.setGeometry(pieWidth,pieHeight,2,2,2,2,pieDepth);
                pieChartView.setData(PieData);
    			tr2.addView(pieChartView);
    			pieChartView.setLayoutParams(pie_params);
            }

			LinearLayout v9 = new LinearLayout(mContext);
			v9.setOrientation(LinearLayout.VERTICAL);
			v9.setPadding(4, 4, 2, 2);
			v9.addView(createLegendItem(v9, "À domicile : "+bpd, R.color.piechart1));
			v9.addView(createLegendItem(v9, "À l'extérieur : "+bpe, R.color.piechart2));
			
			tr2.addView(v9);
			tb.addView(tr2);
			
        	TextView t8 = new TextView(mContext);
    		t8.setText("Buts concédés : "+bc);
    		t8.setTypeface(Typeface.DEFAULT_BOLD);
            if (useTheme && prefs.contains("custom_fg_color")) {
    			t8.setTextColor(prefs.getInt("custom_fg_color", mContext.getResources().getColor(R.color.foreground)));
    		} else {
    			t8.setTextColor(getResources().getColor(R.color.foreground));
    		}
    		t8.setPadding(4, 2, 2, 2);
    		tb.addView(t8);
			

            TableRow tr3 = new TableRow(mContext);
            tr3.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            tr3.setPadding(4, 2, 2, 2);
            
            // This mirrors the goals-scored block, using conceded home (bcd) and away (bce) with
            // the same two pie colours.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            	&& ((bcd > 0) || (bce > 0))) {
            	List<PieItem> PieData = new ArrayList<PieItem>(0);
                
            	PieItem Item1 = new PieItem();
            	Item1.Count = bcd;
            	Item1.Label = "À domicile";
            	Item1.Color = getResources().getColor(R.color.piechart1);
            	PieData.add(Item1);
    
                PieItem Item2 = new PieItem();
            	Item2.Count = bce;
            	Item2.Label = "À l'extérieur";
            	Item2.Color = getResources().getColor(R.color.piechart2);
            	PieData.add(Item2);
            	
                PieChartView pieChartView = new PieChartView(mContext);
                pieChartView.setChartType(1);
                pieChartView.setGeometry(pieWidth,pieHeight,2,2,2,2,pieDepth);
                pieChartView.setData(PieData);
    			tr3.addView(pieChartView);
    			pieChartView.setLayoutParams(pie_params);
            }

			LinearLayout v11 = new LinearLayout(mContext);
			v11.setOrientation(LinearLayout.VERTICAL);
			v11.setPadding(4, 4, 2, 2);
			v11.addView(createLegendItem(v11, "À domicile : "+bcd, R.color.piechart1));
			v11.addView(createLegendItem(v11, "À l'extérieur : "+bce, R.color.piechart2));
			
			tr3.addView(v11);
			tb.addView(tr3);

            TextView th3 = new TextView(mContext);
        	th3.setText("Fairplay");
        	th3.setBackgroundColor(getResources().getColor(R.color.grey));
        	th3.setTextColor(getResources().getColor(R.color.black));
        	th3.setTypeface(Typeface.DEFAULT_BOLD);
        	th3.setGravity(Gravity.CENTER);
        	tb.addView(th3);
        	
            // Card counts reuse createLegendItem, so each one is shown as a coloured swatch beside
            // its text, with no chart.
            TableRow tr4 = new TableRow(mContext);
			tr4.setGravity(Gravity.CENTER_VERTICAL);
    		tr4.setPadding(4, 2, 2, 2);
			tr4.addView(createLegendItem(tr4, "Cartons jaunes : "+cj, R.color.lightyellow));
			tb.addView(tr4);

            TableRow tr5 = new TableRow(mContext);
            tr5.setGravity(Gravity.CENTER_VERTICAL);
            tr5.setPadding(4, 2, 2, 2);
            tr5.addView(createLegendItem(tr4, "Cartons rouges : "+cr, R.color.darkred));
			tb.addView(tr5);
        }
        
        // The DataBase is closed on both paths, whether or not a cursor was returned.
        DB.close();
        return tb;
	}

	/**
	 * Builds the squad page. Under the Effectif header come four position groups, each with a
	 * separator row and a player list. After them come three shirt images with captions and the
	 * stadium name of myClub. Each player cursor is closed inside createPlayersList, and the
	 * DataBase is closed at the end.
	 */
	private View loadTeam() {
	    DataBase DB = new DataBase(mContext);
	    TableRow.LayoutParams headerParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    headerParams.span = 3;

	    Resources res = getResources();
	    
	    TableLayout tb = null;
		tb = new TableLayout(mContext);
	    tb.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    tb.setBackgroundColor(res.getColor(android.R.color.transparent));
	    
	    // Title
	    TextView th1 = new TextView(mContext);
	    th1.setText("Effectif");
	    th1.setBackgroundColor(getResources().getColor(R.color.grey));
	    th1.setTextColor(getResources().getColor(R.color.black));
	    th1.setTypeface(Typeface.DEFAULT_BOLD);
	    th1.setGravity(Gravity.CENTER);
	    tb.addView(th1);
	    
	    // body
	    TableRow hr = createHR();
	
	    // The position strings are passed to DataBase.getPlayers as they stand, and each cursor is
	    // listed under its matching French heading.
	    Cursor goalkeepers = DB.getPlayers("gardien");
		tb.addView(hr);
	    createPlayersList(goalkeepers, "Gardiens", tb);
	
	    Cursor defenders = DB.getPlayers("défenseur");
		hr = createHR();
		tb.addView(hr);
	    createPlayersList(defenders, "Défenseurs", tb);
	
	    Cursor midfielders = DB.getPlayers("milieu");
		hr = createHR();
		tb.addView(hr);
	    createPlayersList(midfielders, "Milieux", tb);
	
	    Cursor strikers = DB.getPlayers("attaquant");
		hr = createHR();
	    tb.addView(hr);
		createPlayersList(strikers, "Attaquants", tb);
	    
	    // Title
	    TextView th2 = new TextView(mContext);
	    th2.setText(mContext.getResources().getString(R.string.maillots));
	    th2.setBackgroundColor(getResources().getColor(R.color.grey));
	    th2.setTextColor(getResources().getColor(R.color.black));
	    th2.setTypeface(Typeface.DEFAULT_BOLD);
	    th2.setGravity(Gravity.CENTER);
	    tb.addView(th2);
	    
	    // A horizontal row of three vertical columns, one per shirt, each holding an image above
	    // its caption.
	    LinearLayout v1 = new LinearLayout(mContext);
	    v1.setGravity(Gravity.CENTER);

	    	LinearLayout v10 = new LinearLayout(mContext);
	    	v10.setOrientation(LinearLayout.VERTICAL);
	    	v10.setGravity(Gravity.CENTER);
	    	v10.setPadding(4, 4, 4, 4);
	    
	    	ImageView i1 = new ImageView(mContext);
		    i1.setImageResource(R.drawable.maillot_dom);
		    v10.addView(i1);
	
		    TextView t2 = new TextView(mContext);
		    t2.setText(mContext.getResources().getString(R.string.domicile));
            if (useTheme && prefs.contains("custom_fg_color")) {
	    		t2.setTextColor(prefs.getInt("custom_fg_color", mContext.getResources().getColor(R.color.foreground)));
	    	} else {
	    		t2.setTextColor(getResources().getColor(R.color.foreground));
	    	}
		    v10.addView(t2);
	    
		v1.addView(v10);
		

    	LinearLayout v2 = new LinearLayout(mContext);
    	v2.setOrientation(LinearLayout.VERTICAL);
    	v2.setGravity(Gravity.CENTER);
    	v2.setPadding(4, 4, 4, 4);
    
    		ImageView i2 = new ImageView(mContext);
    		i2.setImageResource(R.drawable.maillot_ext);
    		v2.addView(i2);

    		TextView t3 = new TextView(mContext);
		    t3.setText(mContext.getResources().getString(R.string.exterieur));
		    if (useTheme && prefs.contains("custom_fg_color")) {
		    	t3.setTextColor(prefs.getInt("custom_fg_color", mContext.getResources().getColor(R.color.foreground)));
		    } else {
		    	t3.setTextColor(getResources().getColor(R.color.foreground));
		    }
    		v2.addView(t3);
    		
		v1.addView(v2);
	    
    	    	
    	LinearLayout v3 = new LinearLayout(mContext);
    	v3.setOrientation(LinearLayout.VERTICAL);
    	v3.setGravity(Gravity.CENTER);
    	v3.setPadding(4, 4, 4, 4);
    		
    		ImageView i3 = new ImageView(mContext);
    		i3.setImageResource(R.drawable.maillot_3);
    		v3.addView(i3);

    		TextView t4 = new TextView(mContext);
    		t4.setText("Maillot #3");
            if (useTheme && prefs.contains("custom_fg_color")) {
		    	t4.setTextColor(prefs.getInt("custom_fg_color", mContext.getResources().getColor(R.color.foreground)));
		    } else {
		    	t4.setTextColor(getResources().getColor(R.color.foreground));
		    }
    		v3.addView(t4);
    		
    	v1.addView(v3);		    		
	    
	    tb.addView(v1);
	    
	    // Title
	    TextView th3 = new TextView(mContext);
	    th3.setText("Stade");
	    th3.setBackgroundColor(getResources().getColor(R.color.grey));
	    th3.setTextColor(getResources().getColor(R.color.black));
	    th3.setTypeface(Typeface.DEFAULT_BOLD);
	    th3.setGravity(Gravity.CENTER);
	    tb.addView(th3);
	    
	    LinearLayout v4 = new LinearLayout(mContext);
	    v4.setGravity(Gravity.CENTER);
	    
		    // The myClub string must parse as an int, or this throws NumberFormatException. The
		    // stadium name is then read from the returned map.
		    HashMap<String, Object> stadium = DB.getStadiumForClub(Integer.parseInt(mContext.getString(R.string.myClub)));
		    TextView t5 = new TextView(mContext);
			t5.setTypeface(Typeface.DEFAULT_BOLD);
		    t5.setTextSize(22);
		    if (useTheme && prefs.contains("custom_fg_color")) {
		    	t5.setTextColor(prefs.getInt("custom_fg_color", mContext.getResources().getColor(R.color.foreground)));
		    } else {
		    	t5.setTextColor(getResources().getColor(R.color.foreground));
		    }
		    
		    // The map value is cast to CharSequence, so the "name" entry must hold a String or
		    // another CharSequence.
		    t5.setText((CharSequence) stadium.get("name"));
		    v4.addView(t5);
	    
	    tb.addView(v4);    	    	
		
	    DB.close();
	    return tb;
	}

	/**
	 * Appends to v a bold grey heading "type : " and then one TableRow per cursor row, with the
	 * columns number, last name and first name. With a null cursor nothing is added, not even the
	 * heading. The cursor is closed here, so callers must not reuse it.
	 */
	private void createPlayersList(Cursor c, String type, TableLayout v) {
		if (c != null) {
	        TextView t1;
	    	TableRow v1;

	    	int idFirst = c.getColumnIndex("first");
	        int idLast = c.getColumnIndex("last");
	        int idNumber = c.getColumnIndex("number");
	        
	        int i = 0;
	        
	        // These two drawables alternate by row parity. Because i is incremented before the
	        // modulo, the first player gets list_bg_alt (1 % 2 = 1) and the second gets list_bg.
	        int[] colors = {R.drawable.list_bg, R.drawable.list_bg_alt };

	        t1 = new TextView(mContext);
	        t1.setText(type+" : ");
	        t1.setBackgroundColor(getResources().getColor(R.color.grey));
	        t1.setTextColor(getResources().getColor(R.color.black));
	        t1.setTypeface(Typeface.DEFAULT_BOLD);
    		t1.setPadding(4, 2, 2, 2);
	        v.addView(t1);
	        
	        // An empty cursor fails isFirst(), so only the heading is added.
	        c.moveToFirst();
	        if (c.isFirst()) {
	            do {
	            	v1 = new TableRow(mContext);
	            	int colorPos = ++i % colors.length; 
	            	v1.setBackgroundResource(colors[colorPos]);
	            	v1.setGravity(Gravity.CENTER_VERTICAL);
	            	v1.setPadding(4, 2, 2, 2);
	            	
	            	// t1 is reused for each cell. Each cell is a new TextView, so rows never share
	            	// views.
	            	t1 = new TextView(mContext);
	    			t1.setText(c.getString(idNumber));
	    	        if (useTheme && prefs.contains("custom_fg_color")) {
	    	        	t1.setTextColor(prefs.getInt("custom_fg_color", mContext.getResources().getColor(R.color.foreground)));			
	    			} else {
	    				t1.setTextColor(getResources().getColor(R.color.foreground));
	    			}
	    			t1.setPadding(4, 2, 2, 2);
            		v1.addView(t1);

	    			t1 = new TextView(mContext);
	    			t1.setTypeface(Typeface.DEFAULT_BOLD);
	    			t1.setText(c.getString(idLast));
	    	        if (useTheme && prefs.contains("custom_fg_color")) {
	    	        	t1.setTextColor(prefs.getInt("custom_fg_color", mContext.getResources().getColor(R.color.foreground)));			
	    			} else {
	    				t1.setTextColor(getResources().getColor(R.color.foreground));
	    			}
	    			t1.setPadding(4, 2, 2, 2);
            		v1.addView(t1);

	    			t1 = new TextView(mContext);
	    			t1.setText(c.getString(idFirst));
			        if (useTheme && prefs.contains("custom_fg_color")) {
			        	t1.setTextColor(prefs.getInt("custom_fg_color", mContext.getResources().getColor(R.color.foreground)));			
	    			} else {
	    				t1.setTextColor(getResources().getColor(R.color.foreground));
	    			}
			        t1.setPadding(4, 2, 2, 2);
            		v1.addView(t1);
	            	
            		v.addView(v1);
            		
	            } while (c.moveToNext());
	        }
			c.close(); // curseur fermé
		}
	}

	/**
	 * A row with no cells and a minimum height of 2 px, used as a thin gap between groups of rows.
	 */
	private TableRow createHR() {
		TableRow hr = new TableRow(mContext);
		hr.setMinimumHeight(2);
		return hr;
	}

	/**
     * Loads the score board view
     * 
     * @param boardType
     *          the type of board to show
     * @return View
     */
    public View loadScoreBoard(int boardType) {
        View view = null;

    	// Stats and team boards have their own builders. Every other value, including codes
    	// outside 1 to 5, falls through to the standings table below.
    	if (boardType == SB_STATS) {
        	view = loadStats();
        } else if (boardType == SB_TEAM) {
        	view = loadTeam();
        } else {
        	// myClub is read again here because this public method can be called directly, without
        	// initView.
        	myClub = mContext.getString(R.string.myClub);
            Resources resources = mContext.getResources();
            // A typed array of club logo drawables, indexed by club id minus one. It is recycled
            // at the end of this branch.
            TypedArray logos = resources.obtainTypedArray(R.array.logos);
          	TableRow hr;

            // create the table
	        TableLayout layout = null;
        	layout = new TableLayout(mContext);
            view = layout;
	        layout.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	        layout.setBackgroundColor(resources.getColor(android.R.color.transparent));
	        // All columns stretch to fill the width, and column 1, the club name, may shrink so
	        // that long names do not push the numbers off screen.
	        layout.setStretchAllColumns(true);
	        layout.setColumnShrinkable(1,true);
	        
	        hr = createHR();
	    	layout.addView(hr);
	
	        LayoutInflater inflater = LayoutInflater.from(mContext);
	        // create header
	        inflater.inflate(R.layout.sb_head_row, layout);

	        // The header layout is inflated straight into layout, so its views can be found from
	        // the table. Under the theme, the Title, J, pts and ga labels all take the custom
	        // colour. Otherwise only the Title colour is set.
	        TextView tv2 = (TextView) layout.findViewById(R.id.Title);
		    if (useTheme && prefs.contains("custom_fg_color")) {
			    tv2.setTextColor(prefs.getInt("custom_fg_color", mContext.getResources().getColor(R.color.foreground)));
			    
			    TextView tview = (TextView) layout.findViewById(R.id.J);
			    tview.setTextColor(prefs.getInt("custom_fg_color", mContext.getResources().getColor(R.color.foreground)));
			    
			    tview = (TextView) layout.findViewById(R.id.pts);
			    tview.setTextColor(prefs.getInt("custom_fg_color", mContext.getResources().getColor(R.color.foreground)));
			    
			    tview = (TextView) layout.findViewById(R.id.ga);
			    tview.setTextColor(prefs.getInt("custom_fg_color", mContext.getResources().getColor(R.color.foreground)));
			} else {
				tv2.setTextColor(resources.getColor(R.color.foreground));
			}

		    // Sets the title for codes 1 to 3. Any other code keeps the title from the header
		    // layout.
		    switch(boardType){
	    		case SB_GENERAL:
	    			tv2.setText(resources.getString(R.string.general));
	    		    break;
	    		case SB_DOM:
	    			tv2.setText(resources.getString(R.string.domicile));
	    		    break;
	    		case SB_EXT:
	    			tv2.setText(resources.getString(R.string.exterieur));
	    		    break;
			}
	    	
	    	// i is the running rank, 1 for the first cursor row. After the loop it also tells
	    	// whether any row was shown.
	    	int i = 0;
	        DataBase DB = new DataBase(mContext);
	        Cursor c = DB.getScoreBoard(boardType);
	        if (c != null) {
	        	int[] colors;
	        	int colorPos;
	
	        	int idTeam = c.getColumnIndex("clubId");
	            int idPlayed = c.getColumnIndex("played");
	            int idPoints = c.getColumnIndex("points");
	            int idGa = c.getColumnIndex("goal_average");
	
	            c.moveToFirst();
	            if (c.isFirst()) {
	                String clubId;
	    	        
	                do {
	                	i++;
	                	
	                	// Adds a separator above rank 1, in addition to the one placed before the
	                	// header.
	                	if (i == 1) {
	                    	hr = createHR();
	                    	layout.addView(hr);
	                	}
	
	        			TableRow tr = new TableRow(mContext);
	        			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	        			layoutParams.setMargins(2, 4, 2, 4);
	        			tr.setPadding(2, 4, 2, 4);
	
	        			tr.setLayoutParams(layoutParams);
	
	        			// Zone colours by rank: ranks 1 to 3 alternate between green and
	        			// lightgreen, ranks 18 and up between lightred and red, and all others
	        			// between the list drawables. For example, rank 1 gives 1 % 2 = 1, which
	        			// is lightgreen; rank 2 gives green; rank 18 gives lightred.
	        			if (i < 4) {
	        				colors = new int[] { R.color.green, R.color.lightgreen };
	        				colorPos = i % colors.length;
	        				tr.setBackgroundResource(colors[colorPos]);
	        			} else if (i > 17) {
	        				colors = new int[] { R.color.lightred, R.color.red };
	        				colorPos = i % colors.length;
	        				tr.setBackgroundResource(colors[colorPos]);
	        			} else {
	        				colors = new int[] { R.drawable.list_bg, R.drawable.list_bg_alt };
	        				colorPos = i % colors.length;
	        				tr.setBackgroundResource(colors[colorPos]);
	        			}
	        			
	        			// Read as a string for comparison with myClub, and read again as an int
	        			// for the logo index and club lookup.
	        			clubId = c.getString(idTeam);
	        			
	        			TextView t0 = new TextView(mContext);
	        			t0.setText(i+"");
	        			t0.setGravity(Gravity.CENTER);
	        			t0.setTypeface(Typeface.DEFAULT_BOLD);
	        			
	        			// Text colour rule for every cell in the row: white for the user's club,
	        			// the theme or foreground colour for ranks 4 to 17, and fixed colours for
	        			// the zone ranks. For the club's own row the zone background is later
	        			// replaced.
	        			if (clubId.equals(myClub)) {
	        				t0.setTextColor(resources.getColor(R.color.white));
	        			} else if ((i >= 4) && (i <= 17)){
	        		        if (useTheme && prefs.contains("custom_fg_color")) {
	        		        	t0.setTextColor(prefs.getInt("custom_fg_color", mContext.getResources().getColor(R.color.foreground)));			
	        			       } else {
	        			    	   t0.setTextColor(resources.getColor(R.color.foreground));
	        			   }
	        			} else {
	        				t0.setTextColor(resources.getColor(R.color.black));
	        			}
	        			tr.addView(t0);
	        			
	        			TextView t1 = new TextView(mContext);
	        			// Club ids are 1-based while the logo array is 0-based, so club 1 uses
	        			// logos index 0. An id past the array end yields no usable drawable.
	        			t1.setCompoundDrawablesWithIntrinsicBounds(logos.getDrawable(c.getInt(idTeam)-1), null, null, null);
	
	        			// A separate query for every standings row fetches the club's display
	        			// name.
	        			HashMap<String, String> team = DB.getClub(c.getInt(idTeam));
	        			t1.setText(team.get("name"));
	        			
	        			// The user's club row gets the custom bold colour or the strong colour as
	        			// its background, which replaces any zone colour set above, plus bold
	        			// white shadowed text.
	        			if (clubId.equals(myClub)) {
	        		    	if (useTheme && prefs.contains("custom_fg_bold_color")) {
	        		    		tr.setBackgroundColor(prefs.getInt("custom_fg_bold_color", mContext.getResources().getColor(R.color.strong)));			
	        		    	} else {
	        		    		tr.setBackgroundColor(resources.getColor(R.color.strong));
	        		    	}
	        				t1.setTypeface(Typeface.DEFAULT_BOLD);
	        				t1.setTextColor(resources.getColor(R.color.white));
	        		        t1.setShadowLayer(1, 1, 1, resources.getColor(R.color.black));
	        			} else if ((i >= 4) && (i <= 17)){
	        		        if (useTheme && prefs.contains("custom_fg_color")) {
	        		        	t1.setTextColor(prefs.getInt("custom_fg_color", mContext.getResources().getColor(R.color.foreground)));			
	        			       } else {
	        			    	   t1.setTextColor(resources.getColor(R.color.foreground));
	        			   }
	        			} else {
	        				t1.setTextColor(resources.getColor(R.color.black));
	        			}
	        			tr.addView(t1);
	        			
	        			TextView t2 = new TextView(mContext);
	        			t2.setText(c.getString(idPlayed));
	        			t2.setGravity(Gravity.CENTER);
	        			
	        			if (clubId.equals(myClub)) {
	        				t2.setTextColor(resources.getColor(R.color.white));
	        			} else if ((i >= 4) && (i <= 17)){
	        		        if (useTheme && prefs.contains("custom_fg_color")) {
	        		        	t2.setTextColor(prefs.getInt("custom_fg_color", mContext.getResources().getColor(R.color.foreground)));			
	        			       } else {
	        			    	   t2.setTextColor(resources.getColor(R.color.foreground));
	        			   }
	        			} else {
	        				// The numeric cells of zone rows use the background colour resource as
	        				// their text colour, while the rank and name cells use black.
	        				t2.setTextColor(resources.getColor(R.color.background));
	        			}
	        			t2.setPadding(2, t2.getPaddingTop(), 2, t2.getPaddingBottom());
	        			tr.addView(t2);
	        			
	        			TextView t3 = new TextView(mContext);
	        			t3.setText(c.getString(idPoints));
	        			t3.setGravity(Gravity.CENTER);
	        			t3.setTypeface(Typeface.DEFAULT_BOLD);
	        			
	        			if (clubId.equals(myClub)) {
	        				t3.setTextColor(resources.getColor(R.color.white));
	        		        t3.setShadowLayer(1, 1, 1, getResources().getColor(R.color.black));
	        			} else if ((i >= 4) && (i <= 17)){
	        		        if (useTheme && prefs.contains("custom_fg_color")) {
	        		        	t3.setTextColor(prefs.getInt("custom_fg_color", mContext.getResources().getColor(R.color.foreground)));			
	        			       } else {
	        			    	   t3.setTextColor(resources.getColor(R.color.foreground));
	        			   }
	        			} else {
	        				t3.setTextColor(resources.getColor(R.color.background));
	        			}
	        			t3.setPadding(2, t3.getPaddingTop(), 2, t3.getPaddingBottom());
	        			tr.addView(t3);        
	        			
	        			TextView t4 = new TextView(mContext);
	        			String ga = c.getString(idGa);
	        			// The goal difference gets the same sign treatment as the stats page, so
	        			// "+4" shows a positive value. parseInt throws if the column is not
	        			// numeric.
	        			if (Integer.parseInt(ga) > 0) {
	        				ga = "+"+ga;
	        			}
	        			t4.setText(ga);
	        			t4.setGravity(Gravity.CENTER);
	        			
	        			if (clubId.equals(myClub)) {
	        				t4.setTextColor(resources.getColor(R.color.white));
	        			} else if ((i >= 4) && (i <= 17)){
	        		        if (useTheme && prefs.contains("custom_fg_color")) {
	        		        	t4.setTextColor(prefs.getInt("custom_fg_color", mContext.getResources().getColor(R.color.foreground)));			
	        			       } else {
	        			    	   t4.setTextColor(resources.getColor(R.color.foreground));
	        			   }
	        			} else {
	        				t4.setTextColor(resources.getColor(R.color.background));
	        			}
	        			t4.setPadding(2, t4.getPaddingTop(), 8, t4.getPaddingBottom());
	        			tr.addView(t4);        
	        			
	        			layout.addView(tr);
	        			
	        			// Separators after ranks 3 and 17 mark the zone boundaries that the
	        			// colouring uses.
	        			if ((i == 3) || (i == 17)) {
	        				hr = createHR();
	        				layout.addView(hr);
	        			}
	                } while (c.moveToNext());
	            }
	            // The cursor is closed before the DataBase. Both branches close the DataBase, so
	            // it is always closed here.
	            c.close(); // curseur fermé
	            DB.close();
	        } else {
	            DB.close();
	        }
	
	        // No rows means the table holds only the header, so a single "season starts soon"
	        // message row is added instead.
	        if (i == 0) {
	            // create the row
    			TableRow tr = new TableRow(mContext);
	        	TableRow.LayoutParams lp = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        	lp.setMargins(2, 8, 2, 4);
	    		tr.setPadding(2, 8, 2, 4);
	    		tr.setLayoutParams(lp);
	
	    		TextView td = new TextView(mContext);
	    		td.setText(mContext.getString(R.string.seasonStartSoon));
	    		td.setGravity(Gravity.CENTER);
	    		td.setTextColor(resources.getColor(R.color.white));
	    		
    	        if (useTheme && prefs.contains("custom_fg_color")) {
    	        	td.setTextColor(prefs.getInt("custom_fg_color", mContext.getResources().getColor(R.color.foreground)));			
    			} else {
    				td.setTextColor(resources.getColor(R.color.foreground));
    			}
	    		
	    		// An empty first cell puts the message in column 1, the shrinkable name column, so
	    		// long text wraps instead of widening the table.
	    		tr.addView(new TextView(mContext));
	            tr.addView(td);

	            layout.addView(tr);
	        }
	        // Releases the logo array once every row's drawable has been taken.
	        logos.recycle();
        }
    	return view;
    }
}
