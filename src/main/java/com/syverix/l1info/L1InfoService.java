/*
 * Runs the app's long-lived background work. A one-minute timer refreshes the cached season,
 * clubs, players, stadiums, scoreboards, news and calendar from the network into the local
 * DataBase, fires stored contest alarms and checks for a newer app version. Start intents carry
 * widget ids and flags, which handleIntent and manageWidgets turn into widget registrations, news
 * paging, radio commands and a repeating widget refresh. Bound clients reach the same caches and
 * radio controls through L1IBinder, and subscribed listeners hear about news, calendar, theme and
 * radio changes. The shared UPDATE flag makes the staleness checks report stale, and the static
 * UPDATING map skips a fetch while another of the same kind is marked in progress.
 */
package com.syverix.l1info;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.syverix.l1info.helpers.BaseFeedParser;
import com.syverix.l1info.helpers.DataBase;
import com.syverix.l1info.helpers.DateTimeFormatters;
import com.syverix.l1info.helpers.JSONRequest;
import com.syverix.l1info.helpers.L1IFace;
import com.syverix.l1info.helpers.L1Message;
import com.syverix.l1info.helpers.L1Notification;
import com.syverix.l1info.helpers.L1Tracker;
import com.syverix.l1info.helpers.MyWrapper;
import com.syverix.l1info.helpers.RadioPlayer;
import com.syverix.l1info.helpers.RadioPlayerListener;
import com.syverix.l1info.helpers.ScoreWatcher;
import com.syverix.l1info.helpers.ScoreWatcherListener;
import com.syverix.l1info.helpers.ServiceUpdateListener;
import com.syverix.l1info.helpers.WidgetsUpdater;
import com.syverix.l1info.ui.ScoreBoardView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main background service of the application.
 * 
 */
public class L1InfoService extends Service implements ScoreWatcherListener, RadioPlayerListener, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Built in onCreate from the app name and the simple class name.
	 */
	private static String TAG;
	private JSONRequest json;
	/**
	 * Maximum age of the cached news in milliseconds, read in onCreate from the update_period
	 * preference, with MIN_UPDATE_PERIOD as the default.
	 */
	private static int UPDATE_PERIOD;
	/**
	 * Maximum age of the cached calendar; after the first calendar read, readCalendarDB sets it to
	 * one minute during a game and 60 minutes otherwise.
	 */
	private static int CALENDAR_UPDATE_PERIOD = 60*60*1000; // 60 minutes
	private static final int MIN_UPDATE_PERIOD = 30*60*1000; // 30 minutes
	private static final int SCORE_UPDATE_PERIOD = 180*60*1000; // 3 hours
	private static final int CLUBS_UPDATE_PERIOD = 24*60*60*1000; // 24 hours
	private static final int PLAYERS_UPDATE_PERIOD = 24*60*60*1000; // 24 hours
	private static final int APP_UPDATE_PERIOD = 24*60*60*1000; // 24 hours
	/**
	 * 15 days is 1,296,000,000 ms, which still fits below the int limit of about 2.147 billion.
	 */
	private static final int STADIUMS_UPDATE_PERIOD = 15*24*60*60*1000; // 15 days
	/**
	 * Recomputed at the start of each timer tick; while it is true, that tick does no work at all.
	 */
	private static boolean BATTERY_LOW = false;
	/**
	 * Parsed feed items; null until readNewsDB or updateNewsDB fills it, and manageWidgets starts
	 * a background fetch while it is null.
	 */
	private List<L1Message> messages;
	/**
	 * One map per feed item with the keys title, picture, description, link, feed and pubDate;
	 * updateNewsDB swaps in a complete new list instead of editing this one.
	 */
	private ArrayList<HashMap<String,Object>> titles = new ArrayList<>();
	/**
	 * Contest calendar from DB.getCalendar; checkAlarms reads the day, dateObject and vs keys of
	 * each entry.
	 */
	private ArrayList<HashMap<String,Object>> dates = new ArrayList<>();
	private ScoreWatcher scoreWatcher;
	private Timer timer = new Timer();
	/**
	 * Force flag shared by start intents, binder calls and the updaters. While it is set, every
	 * check method except checkNewsDB reports stale data. updateNewsDB and updateScoreBoardDB set
	 * it back to false.
	 */
	private boolean UPDATE = false;
	private final Context context = this;
	private SharedPreferences prefs;
	private WidgetsUpdater widgetsUpdater;
	/**
	 * Static in-progress flags keyed by season, news, clubs, calendar, scoreboard, players and
	 * stadiums. Each updater sets its key before fetching and clears it after the fetch or a
	 * handled failure; the AsyncTasks cancel themselves while their key is set.
	 */
	private static HashMap<String,Boolean> UPDATING = new HashMap<>();
	/**
	 * Next contest as read by DB.getNextContest; it is handed to widgets, binder clients and
	 * calendar listeners, and widget code treats an empty map as not loaded.
	 */
	private static HashMap<String,Object> nc = new HashMap<>();
	/**
	 * Count of consecutive failed scoreboard fetches. At 3, checkScoreBoardDB reports the tables
	 * as fresh and getSBViews stops forcing fetches; a parsed response resets it to 0.
	 */
	private static int scoreboardUpdateAttempt = 0;
	private RadioPlayer radioPlayer;
	/**
	 * Marks a radio stopped by a ringing call, so that the idle state can restart it; startRadio
	 * and stopRadio both clear it.
	 */
	private static boolean RADIO_PAUSED = false;
	/**
	 * Holds widgetsUpdater and scoreWatcher from onCreate plus any added later, without
	 * duplicates, notified in the order they were added.
	 */
	private ArrayList<ServiceUpdateListener> serviceUpdateListeners = new ArrayList<>();
	private ArrayList<RadioPlayerListener> radioPlayerListeners = new ArrayList<>();
	/**
	 * Created in onCreate on the main thread, so runnables posted through runOnUiThread run there.
	 */
	private Handler handler;
	public static final String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
	/**
	 * Layout ids passed to WidgetsUpdater.addWidget: keyguard for a large widget on the lock
	 * screen, large for other large widgets, basic for the rest.
	 */
	private static final int KEYGUARD_WIDGET = R.layout.keyguard_widget_large;
	private static final int BASIC_WIDGET = R.layout.widget;
	private static final int LARGE_WIDGET = R.layout.widget_large;
	/**
	 * Boolean extra keys that handleIntent and manageWidgets read from start intents.
	 */
	public static final String EXTRA_FLAG_LAYOUT_LARGE = "largeWidget";
	public static final String EXTRA_FLAG_UPDATE_WIDGET = "updateWidget";
	public static final String EXTRA_FLAG_FORCE_DB_UPDATE = "forceDBUpdate";
	private static final String EXTRA_FLAG_START_RADIO = "startRadio";
	private static final String EXTRA_FLAG_STOP_RADIO = "stopRadio";
	public static final String EXTRA_FLAG_TOGGLE_RADIO = "toggleRadio";
	public static final String EXTRA_FLAG_STATUS_RADIO = "statusRadio";
	public static final String EXTRA_FLAG_NEWS_NEXT = "nextNews";
	public static final String EXTRA_FLAG_NEWS_PREV = "prevNews";
	/**
	 * Int extra naming the news item to redraw; it is -1 when absent, which skips the single-item
	 * refresh.
	 */
	private static final String EXTRA_NEWS_ID = "newsId";
	private final int serviceId = (int)(Math.random()*1000); // random service id
	/**
	 * The same binder instance is returned for every bind.
	 */
	private final IBinder mBinder = new L1IBinder();
	
	/**
     * onSharedPreferenceChanged callback for preference updates
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
    	// Only theme settings are forwarded: the useTheme key, or any key starting with custom_,
    	// makes every service listener reapply its theme. Other keys are ignored here.
    	if (key.equals("useTheme") || key.startsWith("custom_"))
    		for (ServiceUpdateListener serviceUpdateListener : serviceUpdateListeners) {
    			serviceUpdateListener.onThemeUpdate();    			
    		}
    }
    
    /**
     * L1IBinder
     * Custom binder class for L1InfoService
     * 
     */
    public class L1IBinder extends Binder implements L1IFace {
    	/**
    	 * Binder calls run on the client's thread, so a get method called with forceUpdate true
    	 * does its network fetch there, synchronously, before it returns.
    	 */
    	public L1InfoService getService() {
            return L1InfoService.this;
        }
    	
    	/**
    	 * checkUpdate
    	 * Run the background update check
    	 */
    	public void checkUpdate()
    	{
    		// Posts the check to the main thread; checkUpdateTask still cancels itself if the last
    		// check was less than 24 hours ago.
    		updateAvailable();
    	}
    	
    	/**
    	 * getRadioStatus
    	 * Check the status of the online radio
    	 */
    	public boolean getRadioStatus()
    	{
    		return radioIsOn();
    	}
    	
    	/**
    	 * radioPlayPause
    	 * Play or pause the online radio
    	 */
    	public void radioPlayPause()
    	{
    		toggleRadio();
    	}
    	
    	/**
    	 * radioStop
    	 * Stop the online radio
    	 */
    	public void radioStop()
    	{
    		stopRadio();
    	}
    	
    	/**
    	 * addRadioPlayerListenerService
    	 * Add the online radio player listener
    	 * 
    	 * @param radioPlayerListener The radio player listener
    	 */
    	public void addRadioPlayerListenerService(RadioPlayerListener radioPlayerListener)
    	{
    		addRadioPlayerListener(radioPlayerListener);
    	}
    	
    	/**
    	 * removeRadioPlayerListenerService
    	 * remove the online radio player listener
    	 * 
    	 * @param radioPlayerListener The radio player listener
    	 */
    	public void removeRadioPlayerListenerService(RadioPlayerListener radioPlayerListener)
    	{
    		removeRadioPlayerListener(radioPlayerListener);
    	}
    	
    	/**
    	 * getMessages
    	 * Get the newsfeed list
    	 * 
    	 * @return A L1Message list
    	 */
    	public List<L1Message> getMessages()
    	{
    		// Returns the live list reference, which is null before the first read or fetch has
    		// succeeded.
    		return messages;
    	}
    	
    	/**
    	 * getTitles
    	 * Get the news items list
    	 * 
    	 * @param forceUpdate True to force the DB update
    	 * 
    	 * @return List of news items
    	 */
    	public ArrayList<HashMap<String,Object>> getTitles(boolean forceUpdate)
    	{
    		// Writing forceUpdate into the shared flag also clears a force left by a start intent
    		// when the argument is false. When it is true, updateNewsDB refetches if a usable
    		// connection exists and rereads the DB otherwise. The caller gets whichever titles
    		// list is current at return.
    		UPDATE = forceUpdate;
    		if (UPDATE) {
    			updateNewsDB();
    		}
    		return titles;
    	}
    	
    	/**
    	 * getDates
    	 * Get the contests calendar list
    	 * 
    	 * @param forceUpdate True to force the DB update
    	 * 
    	 * @return List of contests
    	 */
    	public ArrayList<HashMap<String,Object>> getDates(boolean forceUpdate)
    	{
    		// updateCalendarDB fetches whenever a connection is usable, without any age check, and
    		// does not clear UPDATE, so a force set here stays on for the next staleness checks.
    		UPDATE = forceUpdate;
    		if (UPDATE) {
    			updateCalendarDB();
    		}
    		return dates;
    	}
    	
    	/**
    	 * getNextContest
    	 * Get next contest data
    	 * 
    	 * @return The next contest data in a HashMap
    	 */
    	public HashMap<String,Object> getNextContest()
    	{
    		// Returns the static map from the last readCalendarDB.
    		return nc;
    	}
    	
    	/**
    	 * getSBViews
    	 * Get the scoreboards and statistics data
    	 * 
    	 * @param forceUpdate True to force the DB update
    	 * 
    	 * @return Array of scoreboard views
    	 */
    	public SparseArray<ScoreBoardView> getSBViews(boolean forceUpdate)
    	{
    		UPDATE = forceUpdate;
    		// Views are built for tables 1 to 5 in every case, but only tables 1 to 4 are fetched
    		// here, and only while fewer than 3 fetches in a row have failed.
    		SparseArray<ScoreBoardView> scoreboard = new SparseArray<>();
    		if (UPDATE && scoreboardUpdateAttempt < 3) {
    			updateScoreBoardDB(1);
    			// each table's update clears UPDATE, so the force is set again for the next one
    			UPDATE = forceUpdate;
    			updateScoreBoardDB(2);
    			UPDATE = forceUpdate;
    			updateScoreBoardDB(3);
    			UPDATE = forceUpdate;
    			updateScoreBoardDB(4);
    		}
    		scoreboard.put(1, loadScoreBoard(1));
    		scoreboard.put(2, loadScoreBoard(2));
    		scoreboard.put(3, loadScoreBoard(3));
    		scoreboard.put(4, loadScoreBoard(4));
    		scoreboard.put(5, loadScoreBoard(5));
    		
    		return scoreboard;
    	}
    }
    
	/** 
	 * onBind
	 * Hook to bind to the service
	 */
    @Override
    public IBinder onBind(Intent intent) {
    	return mBinder;
    }
	
	/**
	 * onStart
	 * Hook to start the service with parameters
	 * 
	 * @param intent
	 * @param startId
	 */
    @Override
	public void onStart(Intent intent, int startId) {
		// Both start hooks route into handleIntent, which ignores a null intent.
		handleIntent(intent);
	}
	
	/** 
	 * onStartCommand
	 * Hook to start the service with parameters
	 * 
	 * @param intent
	 * @param flag
	 * @param startId
	 */
    @Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		handleIntent(intent);
		// START_STICKY lets the system recreate the service after it is killed; such a restart can
		// deliver a null intent, which handleIntent skips.
		return START_STICKY;
	}
    
    @Override
    public void onConfigurationChanged(Configuration config) {
    	super.onConfigurationChanged(config);
    }
	
	/**
	 * handleIntent
	 * Handle parameters in start intent
	 * 
	 * @param intent
	 */
    private void handleIntent(Intent intent) {
    	if (intent != null)
    	{
			// Every start intent resets the force flag; a missing extra reads as false, so a plain
			// start drops a force that is still pending.
			UPDATE = intent.getBooleanExtra(EXTRA_FLAG_FORCE_DB_UPDATE, false);
			
			// The radio extras exclude each other: start wins over stop, and stop wins over
			// toggle.
			if(intent.getBooleanExtra(EXTRA_FLAG_START_RADIO, false)) {
				startRadio();
			} else if(intent.getBooleanExtra(EXTRA_FLAG_STOP_RADIO, false)) {
				stopRadio();
			} else if(intent.getBooleanExtra(EXTRA_FLAG_TOGGLE_RADIO, false)) {
				toggleRadio();
			}
			
			// Setting the update flag on the intent itself makes manageWidgets take its refresh
			// branch, and the same intent object is replayed later by the minute timer.
			intent.putExtra(EXTRA_FLAG_UPDATE_WIDGET, true);
			manageWidgets(intent);
    	}
    }
    
    /**
    * Initiate the widgets
    *
    */
    private void manageWidgets(final Intent intent)
    {
    	// -1 stands for no single widget id; with neither a single id nor an id array, nothing
    	// below runs.
    	int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
    	int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    	
		if (appWidgetIds != null || appWidgetId != -1) {
			// The enabled and deleted constants are read as boolean extra keys, not as the intent
			// action. On enable only the single id is registered, and no refresh or timer follows
			// on this path.
			if (intent.getBooleanExtra(AppWidgetManager.ACTION_APPWIDGET_ENABLED, false)) {
				if (appWidgetId > -1) {
					int widget_layout = R.layout.widget;
					if (intent.getBooleanExtra(EXTRA_FLAG_LAYOUT_LARGE, false))
					{
						boolean lockscreen = false;
						// Lock-screen detection is only tried on API 17 and later; below that, a
						// large widget always gets the large home-screen layout.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							lockscreen = MyWrapper.isKeyguardWidget(appWidgetManager, appWidgetId);
						}
						widget_layout = (lockscreen) ? KEYGUARD_WIDGET : LARGE_WIDGET;
					}
					// An id that WidgetsUpdater already tracks is not registered again, so a later
					// intent does not change an existing widget's layout.
					if (!widgetsUpdater.hasWidget(appWidgetId))
						widgetsUpdater.addWidget(appWidgetId, widget_layout);
				}
			} else if (intent.getBooleanExtra(AppWidgetManager.ACTION_APPWIDGET_DELETED, false) && appWidgetId > -1) {
				// Deletion needs a single id; a delete intent that carries only an array falls
				// through to the generic branch below.
				widgetsUpdater.removeWidget(appWidgetId);
			} else {
				// Any other intent registers every id it carries, using large or basic layouts
				// according to the layout flag, and then refreshes them.
				if (intent.getBooleanExtra(EXTRA_FLAG_LAYOUT_LARGE, false))
				{
					if (appWidgetId > -1)
					{
						boolean lockscreen = false;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							lockscreen = MyWrapper.isKeyguardWidget(appWidgetManager, appWidgetId);
						}
						int widget_layout = (lockscreen) ? KEYGUARD_WIDGET : LARGE_WIDGET;
						if (!widgetsUpdater.hasWidget(appWidgetId))
							widgetsUpdater.addWidget(appWidgetId, widget_layout);
					}
					
					if (appWidgetIds != null && appWidgetIds.length > 0)
					{
						for (int i : appWidgetIds) {
							// Negative ids in the array are skipped for large widgets; the basic
							// branch adds every id in the array.
							if (i > -1)
							{
								boolean lockscreen = false;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
									lockscreen = MyWrapper.isKeyguardWidget(appWidgetManager, i);
								}
								int widget_layout = (lockscreen) ? KEYGUARD_WIDGET : LARGE_WIDGET;
								if (!widgetsUpdater.hasWidget(i))
									widgetsUpdater.addWidget(i, widget_layout);
							}
						}
					}
				} else {
					if (appWidgetId > -1 && !widgetsUpdater.hasWidget(appWidgetId)) {
						widgetsUpdater.addWidget(appWidgetId, BASIC_WIDGET);
					}
					if (appWidgetIds != null && appWidgetIds.length > 0) {
						for (int i : appWidgetIds) {
							if (!widgetsUpdater.hasWidget(i)) {
								widgetsUpdater.addWidget(i, BASIC_WIDGET);
							}
						}
					}
				}
				
				if (appWidgetId > -1)
				{
					// With no news loaded yet, a background fetch is started without waiting for
					// it to finish.
					if (messages == null)
						new updateNewsDBTask().execute();

					// News paging ends the handling: no contest, radio or refresh work is done,
					// and no minute timer is scheduled for this intent.
					if (intent.getBooleanExtra(EXTRA_FLAG_NEWS_NEXT, false))
					{
						widgetsUpdater.updateWidgetNewsNext(messages, appWidgetId);
						return;
					}
					else if (intent.getBooleanExtra(EXTRA_FLAG_NEWS_PREV, false))
					{
						widgetsUpdater.updateWidgetNewsPrev(messages, appWidgetId);
						return;
					}
				}
				
				// Always true for intents that come from handleIntent, including the timer
				// replays, because handleIntent sets this flag.
				if (intent.getBooleanExtra(EXTRA_FLAG_UPDATE_WIDGET, false))
				{				
					if (appWidgetId > -1)
					{
						if (intent.getBooleanExtra(EXTRA_FLAG_LAYOUT_LARGE, false))
						{
							// Large widgets get the next contest and the current radio state
							// before their news.
							widgetsUpdater.updateWidgetContest(appWidgetId, nc);
							widgetsUpdater.updateWidgetRadioStatus(appWidgetId, radioIsOn());
						}
						
						int newsId = intent.getIntExtra(EXTRA_NEWS_ID, -1);
						
						// Cached news is reused unless a force was requested, and a single item is
						// redrawn only when the intent named one; otherwise the news is fetched in
						// the background.
						if (messages != null && !UPDATE) {
							if (newsId > -1)
								widgetsUpdater.updateWidgetNews(messages, appWidgetId, newsId);
							
						} else {
							new updateNewsDBTask().execute();
						}
					}

					if (appWidgetIds != null && appWidgetIds.length > 0) {
						
						if (intent.getBooleanExtra(EXTRA_FLAG_LAYOUT_LARGE, false))
						{
							// Without a next contest, the clubs task starts. Its onPostExecute
							// starts the stadiums task, whose onPostExecute starts the calendar
							// task, and readCalendarDB then fills nc for a later refresh. A task
							// cancelled in onPreExecute skips onPostExecute, so the chain stops at
							// that link.
							if (nc != null && nc.size() > 0)
							{
								for (int widgetId : appWidgetIds) {
									widgetsUpdater.updateWidgetRadioStatus(widgetId, radioIsOn());
									widgetsUpdater.updateWidgetContest(widgetId, nc);
								}
							} else {
								try {
									new updateClubsDBTask().execute();
								} catch (Exception e1) {
									L1Tracker.trackException(context, e1);
								}
							}
						}
						
						// Array refreshes push the whole news list to WidgetsUpdater; a forced or
						// empty cache is refetched in the background instead.
						if (messages != null && !UPDATE) {
							widgetsUpdater.onNewsUpdate(messages);
						} else {
							try {
								new updateNewsDBTask().execute();
							} catch (Exception e) {
								L1Tracker.trackException(context, e);
							}
						}
					}

					// After 60 seconds the replay calls manageWidgets with the same intent,
					// reaches this point again and schedules another replay. The widgets therefore
					// keep refreshing every minute until onDestroy cancels the timer.
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							manageWidgets(intent);
						}
					}, 60000);
				}
			}
		}
    }
    
	/** 
	 * onCreate
	 * Hook to constractor
	 */
	@Override
	public void onCreate() {
		// The handler must be created here on the main thread; timer ticks and binder calls post
		// the update check through it.
		handler = new Handler();
		super.onCreate();
		TAG = context.getString(R.string.app_name) + "/" + getClass().getSimpleName();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// update_period is stored as a string of milliseconds; a value that is not an integer
		// makes parseInt throw here.
		UPDATE_PERIOD = Integer.parseInt(prefs.getString("update_period", String.valueOf(MIN_UPDATE_PERIOD)));
		CALENDAR_UPDATE_PERIOD = Integer.parseInt(prefs.getString("update_period", String.valueOf(CALENDAR_UPDATE_PERIOD)));
		// All flags start cleared, so each updater first sees no fetch in progress.
		UPDATING.put("season", false);
		UPDATING.put("news", false);
		UPDATING.put("clubs", false);
		UPDATING.put("calendar", false);
		UPDATING.put("scoreboard", false);
		UPDATING.put("players", false);
		UPDATING.put("stadiums", false);
		json = new JSONRequest(context);
		// WidgetsUpdater and ScoreWatcher are created and subscribed before readCalendarDB runs,
		// because it calls scoreWatcher.isInGame and notifies every subscribed listener.
		widgetsUpdater = new WidgetsUpdater(context);
		addServiceUpdateListener(widgetsUpdater);
		scoreWatcher = new ScoreWatcher(context, this);
		addServiceUpdateListener(scoreWatcher);
		
		TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Pauses the radio while a call is ringing and resumes it when the line goes idle again.
		PhoneStateListener callStateListener = new PhoneStateListener() {
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_OFFHOOK:
					// Phone going offhook
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					// Phone in standby
					if (RADIO_PAUSED && !radioIsOn())
					{
						// Only a radio that a ringing call stopped is resumed; an answered call
						// goes through off-hook and then resumes on idle.
						startRadio();
						RADIO_PAUSED = false;
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					// Phone ringing
					if (radioIsOn())
					{
						// The flag is set after stopRadio because stopRadio clears it; in the
						// reverse order the pause would be lost.
						stopRadio();
						RADIO_PAUSED = true;
					}
					break;
				}
			}
		};
		TelephonyMgr.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		// Cached news and the calendar are loaded before the timer starts, so widgets and clients
		// have data before the first network round.
		readNewsDB();
		readCalendarDB();
		_startService();
	}
	
	/**
	 * onDestroy
	 * Stop the minute task; a recreated service gets a new timer and starts it again in onCreate.
	 */
	@Override
	public void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}
	
	/**
     * addServiceUpdateListener
     * Subscribe to service updates.
     * 
     * @param serviceUpdateListener ServiceUpdateListener object
     */
	public void addServiceUpdateListener(ServiceUpdateListener serviceUpdateListener){
		// Adding the same listener twice has no effect.
		if(!serviceUpdateListeners.contains(serviceUpdateListener)){
			serviceUpdateListeners.add(serviceUpdateListener);
		}
	}

	/**
     * removeServiceUpdateListener
     * Unsubscribe to service updates.
     * 
     * @param serviceUpdateListener ServiceUpdateListener object
     */
	public void removeServiceUpdateListener(ServiceUpdateListener serviceUpdateListener){
		if(serviceUpdateListeners.contains(serviceUpdateListener)){
			serviceUpdateListeners.remove(serviceUpdateListener);
		}
	}
	
	/**
	 * checkAlarms
	 * Check all pending alarms
	 */
	private final Runnable checkAlarms = new Runnable() {
		// Alarms are a serialized HashMap in the file map under the private data directory, keyed
		// by contest day. Each value is a list whose item 0 is the lead time in milliseconds as a
		// string and whose item 1 is a Boolean that asks to start the radio. Runs each minute on
		// the timer thread; when no file exists, nothing happens.
		@SuppressWarnings("unchecked")
		public void run() {
			File map = new File(getDir("data", MODE_PRIVATE), "map");

			if (map.exists())
			{
				try {
					ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(map));
					HashMap<String, Serializable> alarms = (HashMap<String, Serializable>) inputStream.readObject();
					inputStream.close();
					
					if (alarms.size() > 0) {
						
						// A copy of the keys, since a fired alarm is removed from alarms inside the loop.
						for (String s : new ArrayList<String>(alarms.keySet())) {
							
							// Each key in the alarm map is a contest day. The index into dates is
							// the first entry whose "day" equals the key; if none matches, the key
							// minus one is used. For example, key "5" with no match reads
							// dates.get(4). A key beyond the stored calendar is skipped.
							int contestIndex = Integer.parseInt(s) - 1;
							for (int n = 0; n < dates.size(); n++) 
							{
								if (dates.get(n).get("day").equals(s)) {
									contestIndex = n;
									break;
								}
							}
							if (contestIndex >= dates.size())
								continue;
							
							@SuppressWarnings("rawtypes")
							ArrayList<Serializable> parameters = (ArrayList)alarms.get(s);
							Date d = (Date) dates.get(contestIndex).get("dateObject");
							int h = Integer.parseInt(new SimpleDateFormat("k", Locale.FRANCE).format(d));
							if (h > 0)
							{
								Calendar now = Calendar.getInstance();
								// An alarm fires once the contest start is no later than now plus
								// the lead time. For example, a lead of 1800000 ms for a contest
								// at 20:00 fires on the first tick at or after 19:30. A contest
								// that has already started also fires.
								now.add(Calendar.MILLISECOND, Integer.parseInt((String) parameters.get(0)));
								if (d.compareTo(now.getTime()) <= 0) {
									CharSequence tickerText  = (CharSequence) dates.get(contestIndex).get("vs");
									CharSequence contentTitle = (CharSequence) dates.get(contestIndex).get("vs");
									CharSequence contentText;
									// A lead of 1800000 gives m = 30 and the minutes text; a lead
									// of 7200000 gives m = 120, which takes the hours branch with
									// h = 2.
									int m = Integer.parseInt((String) parameters.get(0)) / 60000; // time gap in minutes
									if (m >= 60) {
										h = (int) Math.ceil(m / 60);
										contentText = context.getResources().getQuantityString(R.plurals.gameStartInHours, h, h);
									} else {
										contentText = context.getResources().getQuantityString(R.plurals.gameStartInMinutes, m, m);
									}
									
									Intent notificationIntent = new Intent(context, CalendarActivity.class);
									notificationIntent.setAction(Intent.ACTION_VIEW);
									// Request code 0 with flags 0 means every such notification
									// reuses one PendingIntent that opens CalendarActivity.
									PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
									L1Notification.send(context, contentTitle, contentText, tickerText, R.mipmap.ic_launcher, pendingIntent);
									
									// Item 1 of the alarm's list decides whether the radio starts
									// along with the notice.
									if ((Boolean)parameters.get(1) == true) { // auto start online radio on alarm
										startRadio();
									}
									
									// Remove the alarm once it has been fired
									alarms.remove(s);
									// The whole remaining map is written back after each fired
									// alarm, so that alarm is gone from the file on later ticks.
									try {
										ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(map));
										outputStream.writeObject(alarms);
										outputStream.flush();
										outputStream.close();
									} catch (Exception e) {
										L1Tracker.trackException(context, e);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					// A read, cast or parse failure ends this tick's pass over the alarms; the map
					// is read again on the next tick.
					L1Tracker.trackException(context, e);
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * _startService
	 * Some common tasks performed at start
	 */
	private void _startService() {
		// Runs at once and then every 60 seconds on the Timer's single thread, so a tick's network
		// and DB work stays off the main thread and ticks never overlap.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				IntentFilter batFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				// Registering a null receiver for the sticky battery broadcast returns its last
				// value without subscribing to it.
				Intent batStatus = context.registerReceiver(null, batFilter);
				if (batStatus != null)
				{
					int level = batStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					int scale = batStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
					// For example, level 30 on scale 200 gives 0.15, which rounds to 15 and counts
					// as low; at 16 percent the tick runs.
					float batPct = level / (float) scale;
					BATTERY_LOW = (Math.round(batPct*100f) <= 15);
				}
				if (!BATTERY_LOW)
				{
					try {
						// && binds tighter than ||, so Wi-Fi alone is enough, while mobile data
						// counts only when the mobileNetwork preference allows it.
						if (prefs.getBoolean("mobileNetwork", true) && MyWrapper.haveNetworkConnection(context) || MyWrapper.haveWifiConnection(context))
						{
							// The season, the reference tables, the scoreboards and the version
							// check need a connection; the steps after this block run either way,
							// and the news step falls back to the DB when offline.
							updateSeason();
							
							if (!checkPlayersDB())
								updatePlayersDB();
							
							if (!checkClubsDB())
								updateClubsDB();
							
							if (!checkStadiumsDB())
								updateStadiumsDB();
						
							// Each table is refetched only when checkScoreBoardDB finds it stale,
							// so most ticks do no scoreboard network work.
							updateScoreBoardDB(1);
							updateScoreBoardDB(2);
							updateScoreBoardDB(3);
							updateScoreBoardDB(4);
							
							if (prefs.getBoolean("checkUpdate", true)) {
								updateAvailable();
							}
						}
						// updateNewsDB checks the age against UPDATE_PERIOD itself and reads from
						// the DB when the cache is fresh or no connection is usable.
						updateNewsDB();
						// An empty calendar is refetched even when its stamp is fresh; during a
						// game CALENDAR_UPDATE_PERIOD is one minute, so the calendar is refetched
						// on every tick.
						if (dates.size() == 0 || !checkCalendarDB())
							updateCalendarDB();
						// Alarms are checked after the calendar update, so contest days are
						// matched against the newest dates.
						checkAlarms.run();
						
					} catch (Exception e) {
						// Any exception ends this tick; the next tick starts over a minute later.
						L1Tracker.trackException(context, e);
					}
				}
			}
		}, 0, 60000); // each minute
	}
	
	/**
	 * runOnUiThread
	 * Run some code on the UI thread
	 * 
	 * @param task The task to run on UI thread
	 */
	private void runOnUiThread(Runnable task) {
		// Posts to the handler made in onCreate and returns without waiting for the task to run.
		handler.post(task);
	}
	
	/**
	 * updateAvailable
	 * Check if an application update is available
	 */
	private void updateAvailable() {
		// Posting makes execute run on the main thread even when the call comes from a timer tick
		// or a binder thread.
		runOnUiThread(new Runnable() {
			public void run() {
				new checkUpdateTask().execute();
			}
		});
	}
	
	/**
	 * onRadioStatusChange
	 * Callback fired when the online radio is turned on or off
	 */
	@Override
	public boolean onRadioStatusChange(boolean RADIO_IS_ON) {
		// Bound listeners are told first, then the widgets; the method always returns false.
		for (RadioPlayerListener radioPlayerListener : radioPlayerListeners) {
			radioPlayerListener.onRadioStatusChange(RADIO_IS_ON);
		}
		widgetsUpdater.onRadioStatusChange(RADIO_IS_ON);
		return false;
	}
	
	/**
	 * onRadioPlayerError
	 * Callback fired if an error occurs with the online radio
	 * 
	 * @param e The trigger exception
	 */
	@Override
	public void onRadioPlayerError(Exception e) {
		
	}
	
	/**
	 * addRadioPlayerListener
	 * Subscribe to radio player events
	 */
	public void addRadioPlayerListener(RadioPlayerListener radioPlayerListener){
		if(!radioPlayerListeners.contains(radioPlayerListener)){
			radioPlayerListeners.add(radioPlayerListener);
		}
	}

	/**
	 * removeRadioPlayerListener
	 * Unsubscribe to radio player events
	 */
	public void removeRadioPlayerListener(RadioPlayerListener radioPlayerListener){
		if(radioPlayerListeners.contains(radioPlayerListener)){
			radioPlayerListeners.remove(radioPlayerListener);
		}
	}
	
	/**
	 * radioIsOn
	 * Check whether the online radio is playing
	 * 
	 * @return True if the online radio is playing
	 */
	private boolean radioIsOn()
	{
		// The status is a static field of RadioPlayer, so it can be read before this service has
		// created its own player.
		return RadioPlayer.RADIO_IS_ON;
	}
	
	/**
	 * toggleRadio
	 * Toggle the online radio (play or pause)
	 */
	private void toggleRadio()
	{
		if (radioIsOn()) {
			stopRadio();
		} else {
			startRadio();
		}
	}
	
	/**
	 * startRadio
	 * Start playing the online radio
	 */
	private void startRadio()
	{
		// Clearing the pause marker lets a manual start or stop override a resume still pending
		// from a call.
		RADIO_PAUSED = false;
		// The player is created on first use and reused afterwards; stopRadio does the same, so a
		// stop before any start still has a player.
		if (radioPlayer == null)
			radioPlayer = new RadioPlayer(context, this);
		radioPlayer.startRadio();
	}
	
	/**
	 * stopRadio
	 * Stop playing the online radio
	 */
	private void stopRadio()
	{
		RADIO_PAUSED = false;
		if (radioPlayer == null)
			radioPlayer = new RadioPlayer(context, this);
		radioPlayer.stopRadio();
	}
	
	/**
	 * updateSeason
	 * Update the current sporting season
	 */
	private void updateSeason() {
		// The result goes into the static L1InfoActivity.SEASON. A null response, or one without
		// result.season, keeps the old season.
		Boolean inProgress = UPDATING.get("season");
		if(inProgress == null || !inProgress) {
			UPDATING.put("season", true);
			JSONObject out = json.getCurrentSeason();
			if (out == null) {
				UPDATING.put("season", false);
				return;
			}
			try {
				L1InfoActivity.SEASON = out.getJSONObject("result").getString("season");
				UPDATING.put("season", false);
				
			} catch (JSONException e) {
				UPDATING.put("season", false);
				L1Tracker.trackException(context, e);
			}
		}
	}
	
	/**
	 * updateClubsDB
	 * Update the clubs data
	 */
	private void updateClubsDB() {
		// Replaces the whole clubs table: rows are cleared, each entry of result.clubs is added,
		// and the update time is stamped only after the last club. A missing field throws in the
		// loop, which keeps the rows added so far and writes no new stamp, so the next check still
		// finds the table stale.
		Boolean inProgress = UPDATING.get("clubs");
		if(inProgress == null || !inProgress) {
			UPDATING.put("clubs", true);
			JSONObject out = json.getClubs();
			if (out == null) {
				UPDATING.put("clubs", false);
				return;
			}
			try {
				JSONObject clubs = out.getJSONObject("result").getJSONObject("clubs");
				Iterator<?> i = clubs.keys();
				DataBase DB = new DataBase(context);
				DB.clearClubs();
	            while(i.hasNext()) {
	                JSONObject club = (JSONObject) clubs.get((String) i.next());
	                DB.addClub(club.getInt("id"), club.getString("name"), club.getString("city"));
	            }
	            DB.dbUpdates("clubs");
	            DB.close();
				UPDATING.put("clubs", false);
				
			} catch (JSONException e) {
				UPDATING.put("clubs", false);
				L1Tracker.trackException(context, e);
			}
		}
	}
	
	/**
	 * updateStadiumsDB
	 * Update the stadiums data
	 */
	private void updateStadiumsDB() {
		// Same replace-then-stamp flow as updateClubsDB, with coordinates read as doubles from the
		// lat and long fields.
		Boolean inProgress = UPDATING.get("stadiums");
		if(inProgress == null || !inProgress) {
			UPDATING.put("stadiums", true);
			JSONObject out = json.getStadiums();
			if (out == null) {
				UPDATING.put("stadiums", false);
				return;
			}
			try {
				JSONObject stadiums = out.getJSONObject("result").getJSONObject("stadiums");
				Iterator<?> i = stadiums.keys();
				DataBase DB = new DataBase(context);
	            DB.clearStadiums();
	            while(i.hasNext()) {
	            	JSONObject stadium = (JSONObject) stadiums.get((String) i.next());
	                DB.addStadium(stadium.getInt("id"), stadium.getInt("clubId"), stadium.getString("name"), stadium.getDouble("lat"), stadium.getDouble("long"));
	            }
	            DB.dbUpdates("stadiums");
	            DB.close();
				UPDATING.put("stadiums", false);
				
			} catch (JSONException e) {
				UPDATING.put("stadiums", false);
				L1Tracker.trackException(context, e);
			}
		}
	}
	
	/**
	 * updatePlayersDB
	 * Update the players data
	 */
	private void updatePlayersDB() {
		Boolean inProgress = UPDATING.get("players");
		if (inProgress == null || !inProgress) {
			UPDATING.put("players", true);
			JSONObject out = json.getPlayers();
			if (out == null) {
				UPDATING.put("players", false);
				return;
			}
			try {
				// optJSONObject gives null when players is absent; then the table is kept
				// unchanged but still stamped, so no refetch is tried until 24 hours pass.
				JSONObject players = out.getJSONObject("result").optJSONObject("players");
				
				DataBase DB = new DataBase(context);
				if (players != null) {
					Iterator<?> i = players.keys();
					DB.clearPlayers();
					while(i.hasNext()) {
						JSONObject player = (JSONObject) players.get((String) i.next());
						DB.addPlayer(player.getInt("id"), player.getString("first"), player.getString("last"), player.getString("type"), player.getString("number"));
					}
				}
				UPDATING.put("players", false);
				DB.dbUpdates("players");
	            DB.close();
				
			} catch (JSONException e) {
				UPDATING.put("players", false);
				L1Tracker.trackException(context, e);
			}
		}
	}
	
	/**
	 * checkCalendarDB
	 * Check if the contests cachement is up to date
	 * 
	 * @return True if the contests cachement is up to date
	 */
	private Boolean checkCalendarDB() {
		// Stale means one of these: no stored stamp, a stamp older than now minus
		// CALENDAR_UPDATE_PERIOD, a set UPDATE flag, or a stamp that DateTimeFormatters.US_FROM_FR
		// fails to parse.
		DataBase DB = new DataBase(context);
		String lcau = DB.getLastDBUpdate("calendar");
		DB.close();
		final Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MILLISECOND, -CALENDAR_UPDATE_PERIOD);
		try {
			if (lcau.equals("") || DateTimeFormatters.US_FROM_FR.parse(lcau).compareTo(cal.getTime()) < 0 || UPDATE) {
				return false;
			}
		} catch (Exception e) {
			L1Tracker.trackException(context, e);
			return false;
		}
		return true;
	}
	
	/**
	 * checkClubsDB
	 * Check if the clubs cachement is up to date
	 * 
	 * @return True if the clubs cachement is up to date
	 */
	private Boolean checkClubsDB() {
		// With the 24-hour period, a check at 11:00 today uses a cutoff of 11:00 yesterday, so a
		// stamp from 10:00 yesterday is stale and one from 12:00 yesterday is fresh.
		DataBase DB = new DataBase(context);
		String lcu = DB.getLastDBUpdate("clubs");
		DB.close();
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MILLISECOND, -CLUBS_UPDATE_PERIOD);
		try {
			if (lcu.equals("") || DateTimeFormatters.US_FROM_FR.parse(lcu).compareTo(cal.getTime()) < 0 || UPDATE) {
				return false;
			}
		} catch (Exception e) {
			L1Tracker.trackException(context, e);
			return false;
		}
		return true;
	}
	
	/**
	 * checkStadiumsDB
	 * Check if the stadiums cachement is up to date
	 * 
	 * @return True if the stadiums cachement is up to date
	 */
	private Boolean checkStadiumsDB() {
		// Same rule as checkClubsDB, with the 15-day period.
		DataBase DB = new DataBase(context);
		String lsu = DB.getLastDBUpdate("stadiums");
		DB.close();
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MILLISECOND, -STADIUMS_UPDATE_PERIOD);
		try {
			if (lsu.equals("") || DateTimeFormatters.US_FROM_FR.parse(lsu).compareTo(cal.getTime()) < 0 || UPDATE) {
				return false;
			}
		} catch (Exception e) {
			L1Tracker.trackException(context, e);
			return false;
		}
		return true;
	}
	
	/**
	 * checkPlayersDB
	 * Check if the players cachement is up to date
	 * 
	 * @return True if the players cachement is up to date
	 */
	private Boolean checkPlayersDB() {
		// Same rule as checkClubsDB, with the 24-hour period.
		DataBase DB = new DataBase(context);
		String lpu = DB.getLastDBUpdate("players");
		DB.close();
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MILLISECOND, -PLAYERS_UPDATE_PERIOD);
		try {
			if (lpu.equals("") || DateTimeFormatters.US_FROM_FR.parse(lpu).compareTo(cal.getTime()) < 0 || UPDATE) {
				return false;
			}
		} catch (Exception e) {
			L1Tracker.trackException(context, e);
			return false;
		}
		return true;
	}
	
	/**
	 * checkNewsDB
	 * Check if the newsfeed is up to date
	 * 
	 * @return True if the newsfeed is up to date
	 */
	private Boolean checkNewsDB() {
		// Unlike the other checks, this one ignores UPDATE; updateNewsDB tests the flag alongside
		// this result.
		DataBase DB = new DataBase(context);
		String lnu = DB.getLastDBUpdate("news");
		DB.close();
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MILLISECOND, -UPDATE_PERIOD);
		try {
			if (lnu.equals("") || DateTimeFormatters.US_FROM_FR.parse(lnu).compareTo(cal.getTime()) < 0) {
				return false;
			}
		} catch (Exception e) {
			L1Tracker.trackException(context, e);
			return false;
		}
		return true;
	}
	
	/**
	 * updateNewsDB
	 * Update the newsfeed data
	 */
	private void updateNewsDB() {
		Boolean inProgress = UPDATING.get("news");
		if (inProgress == null || !inProgress) {
			// With no usable connection, meaning mobile data is off or disallowed and there is no
			// Wi-Fi, the cached news is read from the DB again.
			if ((prefs.getBoolean("mobileNetwork", true) && MyWrapper.haveNetworkConnection(context)) || MyWrapper.haveWifiConnection(context)) {
				if (checkNewsDB() == false || UPDATE) {
					UPDATING.put("news", true);
					BaseFeedParser parser = new BaseFeedParser(context);
					messages = parser.parse();
					// The news time is stamped right after parsing, before the title maps are
					// built.
					updateDB();
					ArrayList<HashMap<String,Object>> newTitles = new ArrayList<>(messages.size());
					for (L1Message msg : messages) {
						HashMap<String, Object> map = new HashMap<>();
						// Tags are removed from each title with the non-greedy pattern, so a title
						// of <b>Goal</b> late on becomes Goal late on.
						Pattern p = Pattern.compile("<.*?>", Pattern.MULTILINE);
						Matcher m = p.matcher(msg.getTitle());
						map.put("title", m.replaceAll(""));
						map.put("picture", msg.getPicture());
						map.put("description", msg.getDescription());
						map.put("link", msg.getLink());
						map.put("feed", msg.getFeed());
						map.put("pubDate", msg.getDateObject());
						newTitles.add(map);
					}
					
					// The new list is filled completely before it replaces titles, so readers of
					// the field never see a half-built list.
					titles = newTitles;
					UPDATE = false;
					UPDATING.put("news", false);
					
					// Listeners receive the parsed messages, not the title maps.
					for (ServiceUpdateListener serviceUpdateListener : serviceUpdateListeners) {
						serviceUpdateListener.onNewsUpdate(messages);
					}
					
				} else {
					readNewsDB();
				}
			} else {
				readNewsDB();
			}
		}
	}
	
	/**
	 * 
	 * readNewsDB
	 * Read the newsfeed from DB
	 * 
	 */
	private void readNewsDB() {
		try {
			DataBase DB = new DataBase(context);
			Object[] news = DB.getNews();
			DB.close();
			// DB.getNews returns the messages list at index 0 and the title maps at index 1; a
			// failure in the DB access leaves both fields unchanged.
			messages = (List<L1Message>) news[0];
			titles = (ArrayList<HashMap<String, Object>>) news[1];
		} catch (Exception e) {
			L1Tracker.trackException(context, e);
		}
	}
	
	/**
	 * 
	 * updateCalendarDB
	 * Update the calendar from data source
	 * 
	 */
	private void updateCalendarDB() {
		// Unlike the other updaters, this one does not check the calendar's age; callers do that.
		// When a connection is usable it fetches and replaces the stored calendar. Unless the
		// response was null, it ends by rereading the calendar, which notifies listeners and sets
		// CALENDAR_UPDATE_PERIOD.
		Boolean inProgress = UPDATING.get("calendar");
		if (inProgress == null || !inProgress) {
			DataBase DB = new DataBase(context);
			if((prefs.getBoolean("mobileNetwork", true) && MyWrapper.haveNetworkConnection(context)) || MyWrapper.haveWifiConnection(context)) {
				UPDATING.put("calendar", true);
				JSONObject out = json.getCalendar();
				if (out == null) {
					UPDATING.put("calendar", false);
					DB.close();
					return;
				}
				try {
					JSONObject res = out.getJSONObject("result");
					if (!res.isNull("dates")) {
						JSONArray calendar = res.getJSONArray("dates");
						int l = calendar.length();
						// An empty dates array keeps the stored contests but still stamps the
						// calendar as updated; a null dates value stamps nothing.
						if (l >= 1) {
							DB.clearCalendar();
							for (int i = 0; i < l; i++) {
								JSONObject contest = calendar.getJSONObject(i);
								// A date that fails to parse throws into the catch below after the
								// table was cleared and only partly refilled, and no stamp is
								// written.
								Date date = DateTimeFormatters.US_FROM_FR.parse(contest.getString("date"));
								DB.addContest(contest.getInt("id"), contest.getString("day"), date, contest.getString("home"), contest.getString("visitor"), contest.getString("tv"), contest.getString("gh"), contest.getString("gv"), contest.getString("cjh"), contest.getString("cjv"), contest.getString("crh"), contest.getString("crv"), contest.getInt("stadium"), contest.getString("ticket_url"));
							}
						}
						DB.dbUpdates("calendar");
					}
					UPDATING.put("calendar", false);
					
				} catch (Exception e) {
					UPDATING.put("calendar", false);
					L1Tracker.trackException(context, e);
				}
			}
			DB.close();
			readCalendarDB();
		}
	}
	
	/**
	 * 
	 * readCalendarDB
	 * Read the calendar from DB
	 * 
	 */
	private void readCalendarDB() {
		// Notifies all listeners on every read, even when nothing has changed.
		DataBase DB = new DataBase(context);
		dates = DB.getCalendar();
		nc = DB.getNextContest();
		DB.close();
		
		for (ServiceUpdateListener serviceUpdateListener : serviceUpdateListeners) {
			serviceUpdateListener.onCalendarUpdate(dates, nc);
		}
		
		// This overrides the value read in onCreate, so after the first read the period is one
		// minute or 60 minutes whatever update_period says.
		if (scoreWatcher.isInGame()) {
			CALENDAR_UPDATE_PERIOD = 60*1000; // fetch for scores every minute while in game
		} else {
			CALENDAR_UPDATE_PERIOD = 60*60*1000; // keep the regular 60 minutes period
		}
	}
	
	/**
	 * 
	 * checkScoreBoardDB
	 * Check if the scoreboard is up to date
	 * @param table Scoreboard table id
	 * 
	 * @return True if the scoreboard is up to date
	 * 
	 */
	private Boolean checkScoreBoardDB(int table) {
		// Tables 1 to 4 have their own stamps; any other table number keeps an empty stamp. Stale
		// requires fewer than 3 consecutive failed fetches, except that a stamp that fails to
		// parse counts as stale regardless of the count.
		DataBase DB = new DataBase(context);
		String lsbu = "";
		switch (table) {
		case 1:
			lsbu = DB.getLastDBUpdate("scoreboard");
			break;
		case 2:
			lsbu = DB.getLastDBUpdate("scoreboard_d");
			break;
		case 3:
			lsbu = DB.getLastDBUpdate("scoreboard_e");
			break;
		case 4:
			lsbu = DB.getLastDBUpdate("stats");
			break;
		}
		
		Calendar cal1 = Calendar.getInstance();
		cal1.add(Calendar.MILLISECOND, -SCORE_UPDATE_PERIOD);
		try {
			if ((lsbu.equals("") || DateTimeFormatters.US_FROM_FR.parse(lsbu).compareTo(cal1.getTime()) < 0 || UPDATE) && scoreboardUpdateAttempt < 3) {
				DB.close();
				return false;
			}
		} catch (Exception e) {
			DB.close();
			L1Tracker.trackException(context, e);
			return false;
		}
		DB.close();
		return true;
	}
	
	/**
	 * 
	 * updateScoreBoardDB
	 * Update the scoreboard from data source
	 * @param table Scoreboard table id
	 * 
	 */
	private void updateScoreBoardDB(int table) {
		// All four tables share the single scoreboard in-progress key, so a fetch for one table
		// blocks the others until it clears the key.
		Boolean inProgress = UPDATING.get("scoreboard");
		if (inProgress == null || !inProgress) {
			UPDATING.put("scoreboard", true);
			DataBase DB = new DataBase(context);

			if (!checkScoreBoardDB(table) && scoreboardUpdateAttempt < 3) {

				JSONObject out = json.getScoreBoard(table);
				// A null response counts as a failed attempt and clears the force flag, so the
				// remaining tables of the same pass are not forced unless getSBViews sets the flag
				// again.
				if (out == null) {
					DB.close();
					scoreboardUpdateAttempt++;
					UPDATING.put("scoreboard", false);
					UPDATE = false;
					loadScoreBoard(table);
					return;
				}
				try {
					JSONArray scoreboard = out.getJSONObject("result").getJSONArray("scores");
					// A parsed scores array replaces the table and resets the failure count; a
					// missing scores array makes getJSONArray throw into the catch, which counts a
					// failed attempt.
					if (scoreboard != null) {
						DB.clearScoreBoard(table);
						int l = scoreboard.length();
						for (int i = 0; i < l; i++) {
							JSONObject score = scoreboard.getJSONObject(i);
							DB.addScore(score, table);
						}
						scoreboardUpdateAttempt = 0;
					}
					switch (table) {
					case 1:
						DB.dbUpdates("scoreboard");
						break;
					case 2:
						DB.dbUpdates("scoreboard_d");
						break;
					case 3:
						DB.dbUpdates("scoreboard_e");
						break;
					case 4:
						DB.dbUpdates("stats");
						break;
					}
					DB.close();
					
				} catch (Exception e) {
					// On a parse failure the force flag is left as it was, unlike on the
					// null-response path.
					DB.close();
					scoreboardUpdateAttempt++;
					UPDATING.put("scoreboard", false);
					L1Tracker.trackException(context, e);
					return;
				}
			}
			// Fresh tables and successful fetches both end here, clearing the in-progress key and
			// the force flag.
			DB.close();
			UPDATING.put("scoreboard", false);
			UPDATE = false;
		}
	}
	
	/**
	 * 
	 * loadScoreBoard
	 * Read the scoreboard form DB
	 * @param table Scoreboard table id
	 * 
	 * @return The loaded scoreboard in a ScoreBoardView
	 * 
	 */
	private ScoreBoardView loadScoreBoard(int table) {
		// Builds a new view on each call and lets init fill it for the given table number.
		ScoreBoardView scoreBoardView = new ScoreBoardView(context);
		scoreBoardView.init(table);
		return scoreBoardView;
	}
	
	/** 
	 * updateDB
	 * Set update date in DB in order to avoid redundente updates
	 */
	private void updateDB() {
		// Writes the news stamp that checkNewsDB compares against UPDATE_PERIOD.
		DataBase DB = new DataBase(context);
		DB.dbUpdates("news");
		DB.close();
	}
	
	/**
	 * onScoreChange
	 * Watch game scores and send alert on goal scored
	 * 
	 * @param nc The next contest data in a HashMap
	 */
	@Override
	public boolean onScoreChange(HashMap<String, Object> nc) {
		// Callback for the ScoreWatcher built in onCreate. The notice uses the vs text as its
		// title and the goals as home - visitor, so gh 2 and gv 1 show 2 - 1. With the goalAlert
		// preference off, nothing is shown and false is returned.
		boolean AlertShown = false;
		boolean useAlert = prefs.getBoolean("goalAlert", false);
		if (useAlert) {
			String contentTitle = (String) nc.get("vs");
			CharSequence gh = (String) nc.get("gh");
			CharSequence gv = (String) nc.get("gv");
			CharSequence tickerText  = context.getResources().getText(R.string.goalAlertTicker);
			CharSequence contentText = gh + " - " + gv;
			
			Intent notificationIntent = new Intent(context, CalendarActivity.class);
			notificationIntent.setAction(Intent.ACTION_VIEW);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			L1Notification.send(context, contentTitle, contentText, tickerText, R.mipmap.ic_launcher, pendingIntent);
			AlertShown = true;
		}
		return AlertShown;
	}
	
	/**
	 * 
	 * updateNewsDBTask
	 * Update the newsfeed from data source as an AsyncTask
	 * 
	 */
	private class updateNewsDBTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			// Cancelling here, while another news fetch is marked in progress, keeps this one from
			// starting.
			Boolean inProgress = UPDATING.get("news");
			if (inProgress != null && inProgress) {
				cancel(true);
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on the AsyncTask worker thread, so the feed fetch stays off the main thread.
			updateNewsDB();
			return null;
		}
	}
	
	/**
	 * Last link of the clubs, stadiums and calendar chain; it fetches only when the calendar is
	 * stale.
	 */
	private class updateCalendarDBTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			Boolean inProgress = UPDATING.get("calendar");
			if (inProgress != null && inProgress) {
				cancel(true);
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (!checkCalendarDB())
				updateCalendarDB();
			return null;
		}
	}
	
	/**
	 * Middle link of the chain started in manageWidgets; stadiums are fetched only when their
	 * 15-day stamp has expired.
	 */
	private class updateStadiumsDBTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			Boolean inProgress = UPDATING.get("stadiums");
			if (inProgress != null && inProgress) {
				cancel(true);
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (!checkStadiumsDB())
				updateStadiumsDB();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void res) {
			// onPostExecute runs on the main thread, so the next task is started from there.
			new updateCalendarDBTask().execute();
		}
	}
	
	/**
	 * First link of the chain; manageWidgets starts it when large widgets have no next contest to
	 * show.
	 */
	private class updateClubsDBTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			Boolean inProgress = UPDATING.get("clubs");
			if (inProgress != null && inProgress) {
				cancel(true);
				
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (!checkClubsDB())
				updateClubsDB();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void res) {
			// The stadiums task runs after the clubs pass, whether or not clubs were refetched.
			new updateStadiumsDBTask().execute();
		}
	}
	
	/**
    * checkUpdateTask
    * Check if an application update is available
    *
    */
    private class checkUpdateTask extends AsyncTask<Void, Void, Boolean> {
    	/**
    	 * Read once when the task is created and used both for the installed version and for the
    	 * store page.
    	 */
    	final String packageName = context.getPackageName();
    	
    	@Override
    	protected void onPreExecute() {
    		// A stored time of 0 means never checked; otherwise a check within APP_UPDATE_PERIOD
    		// of the last one is cancelled, and a cancelled task skips onPostExecute, so the
    		// stored time is not renewed.
    		Long lastUpdateCheck = prefs.getLong("lastUpdateCheckDate", 0);
    		if (lastUpdateCheck > 0 && new Date().getTime() < lastUpdateCheck + APP_UPDATE_PERIOD)
    			cancel(true);
    	}
    	
        @Override
        protected Boolean doInBackground(Void... args)
        {
        	JSONObject out = json.getLastAppVersion();
        	// Fallback used when the package info cannot be read.
        	String appVersion = "2.4.14";
        	String last;
        	try {
        		PackageManager manager = context.getPackageManager();
        		PackageInfo packageInfo = (manager != null) ? manager.getPackageInfo(packageName, 0) : null;
        		if (packageInfo != null) {
        			// Build suffixes are removed, so a debug or beta build compares by its numbers
        			// alone.
        			appVersion = packageInfo.versionName.replace("-DEBUG", "").replace("-BETA", "");
        		}
        		
        	} catch (Exception e) {
        		L1Tracker.trackException(context, e);
        	}
        	try {
        		// With no response, or no result.version in it, last equals the installed version
        		// and no update is reported; a JSON null version arrives as the string null and is
        		// treated the same way.
        		last = out.getJSONObject("result").getString("version");
        		
        	} catch (Exception e) {
        		last = appVersion;
        		L1Tracker.trackException(context, e);
        	}
			
        	if (!last.equals(appVersion) && !last.equals("null")) {
        		String[] currentToken = appVersion.split("\\.");
        		String[] lastToken = last.split("\\.");
        		// Parts are compared as numbers, major first, then minor, then patch. For example,
        		// "2.5.0" against "2.4.14" is newer, but "2.4.9" against "2.4.14" is not. A part that
        		// only the server version has counts as newer, e.g. "2.5.0" against "2.5".
        		if (lastToken[0] != null && Integer.parseInt(lastToken[0]) > Integer.parseInt(currentToken[0])) {
        			return true;
        		} else if (lastToken[0] != null && lastToken.length > 1 && lastToken[0].equals(currentToken[0])) {
        			if (currentToken.length < 2 || Integer.parseInt(lastToken[1]) > Integer.parseInt(currentToken[1])) {
        				return true;
        			} else if (lastToken.length > 2 && lastToken[1].equals(currentToken[1])) {
        				if (currentToken.length < 3 || Integer.parseInt(lastToken[2]) > Integer.parseInt(currentToken[2])) {
        					return true;
        				}
        			}
        		}
			}

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            SharedPreferences.Editor editor = prefs.edit();
            // The check time is stored whether or not an update was found, which starts the next
            // 24-hour wait.
            editor.putLong("lastUpdateCheckDate", new Date().getTime());
            editor.apply();
        	if (result) {
    			Resources res = context.getResources();
    			CharSequence tickerText = res.getText(R.string.checkUpdateTicker);
    			CharSequence contentTitle = res.getText(R.string.checkUpdateTitle);
    			CharSequence contentText = res.getText(R.string.checkUpdateText);
    			
    			Intent notificationIntent;
    			try {
    				// The notification opens the store's details page for this package.
    				notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    			} catch (ActivityNotFoundException e) {
        			notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
    			}
    			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
    			L1Notification.send(context, contentTitle, contentText, tickerText, R.mipmap.ic_launcher, pendingIntent);
    		}
        }
    }
}
