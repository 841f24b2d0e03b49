/*
 * Shows a match calendar in a list filled from a bound service, and lets the user open a row in a
 * swipeable reader dialog, set or delete a per-day alarm, or share a row as text. Each fetch runs
 * in updateCalendarDBTask, which calls the service off the UI thread; loadCalendar then builds the
 * adapter, highlights the row whose "day" matches nc, and retries up to three times when the
 * result is empty. Two static flags are shared by every instance: UPDATING marks a fetch in
 * progress, which the refresh button, swipe and alarm dialog check before starting another, and
 * UPDATE is passed to the next getDates call and then cleared. Alarms live in a HashMap serialized
 * to the private file "map"; it is read in onCreate and rewritten whole on each change. Links in
 * the reader open in a Custom Tab once the tabs service has connected, and in L1BrowserActivity
 * otherwise.
 */
package com.syverix.l1info;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syverix.l1info.adapters.CalendarAdapter;
import com.syverix.l1info.helpers.CustomTabsHelper;
import com.syverix.l1info.helpers.DataBase;
import com.syverix.l1info.helpers.DateTimeFormatters;
import com.syverix.l1info.helpers.L1Message;
import com.syverix.l1info.helpers.L1Tracker;
import com.syverix.l1info.helpers.MyWrapper;
import com.syverix.l1info.helpers.ServiceUpdateListener;
import com.syverix.l1info.ui.CustomDialog;
import com.syverix.l1info.ui.L1BaseActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CalendarActivity extends L1BaseActivity implements ServiceUpdateListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Static, so a fetch started by one instance is still seen by a recreated activity;
     * initContentView restarts the refresh animation when it is true.
     */
    private static Boolean UPDATING = false;
    /**
     * Set to true just before a user-triggered or retry fetch and reset in updateCalendarDB, so
     * each request applies to one getDates call only.
     */
    private static boolean UPDATE = false;
    /**
     * Rows from the service, read by key ("day", "vs", "mDate", "dateObject", "tv", "stadium",
     * "ticket_url" and the score keys). A ListView position is used directly as an index into this
     * list.
     */
    private ArrayList<HashMap<String, Object>> dates;
    /**
     * Non-cancelable progress dialog, shown by updateCalendarDBTask for the duration of each
     * fetch.
     */
    protected ProgressDialog dialog;
    /**
     * Set by TabsConnectionService when the tabs service connects and cleared on disconnect or
     * unbind; openCustomTab and preloadCustomTab do nothing while it is null.
     */
    private CustomTabsClient mClient;
    private CustomTabsServiceConnection mConnection;
    /**
     * Cached by getSession and dropped whenever the client goes away.
     */
    private CustomTabsSession mCustomTabsSession;
    protected ListView mList;
    /**
     * Package chosen by CustomTabsHelper; it is looked up only while this is empty.
     */
    private String mPackageNameToBind;
    /**
     * The reader dialog currently open, dismissed on pause, stop, destroy and before a swipe opens
     * the next row.
     */
    protected CustomDialog mReader;
    protected SwipeRefreshLayout swipeLayout;
    /**
     * Per-instance, so the swipe tip toast appears once for each activity instance.
     */
    private boolean tipViewed = false;
    /**
     * Keyed by a row's "day" string. Each value is an ArrayList holding the chosen period string
     * at index 0 and the launchRadio Boolean at index 1.
     */
    private HashMap<String, Serializable> alarms = new HashMap<>();
    /**
     * Filled from getNextContest; loadCalendar reads only its "day" entry, to pick the row to
     * highlight.
     */
    protected HashMap<String, Object> nc = new HashMap<>();
    /**
     * Counts consecutive empty loads; loadCalendar resets it to 0 on the first non-empty result.
     */
    private int updateAttempt = 0;

    @Override
    protected void onDestroy() {
        // Both dialogs are dismissed and the tabs service unbound before super.onDestroy, so no
        // window or service connection outlives the activity.
        if ((this.dialog != null) && (this.dialog.isShowing()))
        {
            this.dialog.dismiss();
        }
        if ((this.mReader != null) && (this.mReader.isShowing()))
        {
            this.mReader.dismiss();
        }
        unbindCustomTabsService();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_calendar);
        // Binding is asynchronous, so starting it here gives the client time to connect before a
        // link in the reader is tapped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            bindCustomTabsService();
        }
        this.dialog = new ProgressDialog(this);
        // Same file that storeAlarm and removeAlarm rewrite.
        File file = new File(getDir("data", Context.MODE_PRIVATE), "map");
        if (file.exists()) {
            // When the file is missing, or reading it throws before the assignment, the empty map
            // from the field initializer stays in place and the error goes to L1Tracker.
            try {
                ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(file));
                this.alarms = (HashMap<String, Serializable>) inputStream.readObject();
                inputStream.close();
            } catch (Exception e) {
                L1Tracker.trackException(context, e);
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getString(R.string.context_menu_title));
        new MenuInflater(this.context).inflate(R.menu.calendar_menu, menu);
    }

    @Override
    public void mOnMenuButtonClick(View v) {
        super.mOnMenuButtonClick(v);
    }

    @Override
    public void onHomeButtonClick(View v) {
        super.onHomeButtonClick(v);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // position is the long-pressed row's index, which the handlers use directly in dates.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (menuInfo != null) {
            switch (item.getItemId()) {
                case R.id.alarm:
                    openAlarmDialog(menuInfo.position);
                    return true;
                case R.id.open:
                    readItem(menuInfo.position);
                    return true;
                case R.id.share:
                    shareContest(menuInfo.position);
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * contestId is a list position, not an identifier. With "vs" = "X" and "mDate" = "Y", the
     * shared text is "X Y" followed by a new line and " via " plus the app name.
     */
    protected void shareContest(int contestId) {
        try {
            String title = (String) this.dates.get(contestId).get("vs");
            String dt = (String) this.dates.get(contestId).get("mDate");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT,
                    title + " " + dt + "\n via " + getString(R.string.app_name));
            // Below Lollipop the older clear-when-reset flag is used; from Lollipop on, the chosen
            // target opens as a separate document task.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            }
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share)));
        } catch (ActivityNotFoundException e) {
            L1Tracker.trackException(context, e);
        }
    }

    /**
     * Any previous entry for day is replaced by [periods, launchRadio], then the whole map is
     * written back over "map" so the file always mirrors the in-memory map.
     */
    private void storeAlarm(String day, String periods, boolean launchRadio) {
        if (alarms.containsKey(day)) {
            alarms.remove(day);
        }
        ArrayList<Object> vals = new ArrayList<>();
        vals.add(0, periods);
        vals.add(1, launchRadio);
        alarms.put(day, vals);
        File file = new File(getDir("data", Context.MODE_PRIVATE), "map");
        try {
            ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file));
            outputStream.writeObject(alarms);

            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            L1Tracker.trackException(context, e);
        }
    }

    /**
     * Writes the file only when an entry for day existed, so deleting an unknown day leaves the
     * file untouched.
     */
    private void removeAlarm(String day) {
        if (alarms.containsKey(day)) {
            alarms.remove(day);
            File file = new File(getDir("data", Context.MODE_PRIVATE), "map");
            try {
                ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file));
                outputStream.writeObject(alarms);
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                L1Tracker.trackException(context, e);
            }
        }
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        this.mList = ((ListView) findViewById(R.id.MAINLIST));
        // Any scroll state change closes the side menu if it is open; onScroll itself does
        // nothing.
        this.mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mIsMenuOpen) {
                    closeMenu();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // Long-pressing a row opens calendar_menu, handled in onContextItemSelected.
        registerForContextMenu(mList);
        // With the theme on, the list takes custom_bg_color only if it was saved; otherwise it
        // keeps its layout background. Without the theme it falls back to the default background
        // color.
        if (useTheme) {
            if (prefs.contains("custom_bg_color")) {
                // Context.getColor exists from API 23; older versions use the deprecated
                // Resources.getColor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mList.setBackgroundColor(prefs.getInt("custom_bg_color", getColor(R.color.background)));
                    mList.setCacheColorHint(prefs.getInt("custom_bg_color", getColor(R.color.background)));
                } else {
                    mList.setBackgroundColor(prefs.getInt("custom_bg_color", getResources().getColor(R.color.background)));
                    mList.setCacheColorHint(prefs.getInt("custom_bg_color", getResources().getColor(R.color.background)));
                }
            }
        } else {
            mList.setBackgroundResource(R.color.background);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                mList.setCacheColorHint(getColor(R.color.background));
            else
                mList.setCacheColorHint(getResources().getColor(R.color.background));
        }

        Button mButton = (Button) findViewById(R.id.refresh);
        mButton.setOnClickListener(mOnRefresh);
        // Before Jelly Bean the config, about and home buttons are wired to
        // OnHomeButtonClickListener here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Button mButtonConfig = (Button) findViewById(com.syverix.l1info.R.id.menu_btn_config);
            Button mButtonAbout = (Button) findViewById(com.syverix.l1info.R.id.menu_btn_about);
            Button mButtonHome = (Button) findViewById(com.syverix.l1info.R.id.main_btn_home);

            mButtonConfig.setOnClickListener(OnHomeButtonClickListener);
            mButtonAbout.setOnClickListener(OnHomeButtonClickListener);
            mButtonHome.setOnClickListener(OnHomeButtonClickListener);
        }
        // The swipe container may be absent from the layout; onRefresh and loadCalendar also check
        // for null before using it.
        this.swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeLayout != null) {
            this.swipeLayout.setOnRefreshListener(this);
            int rColor = getResources().getColor(R.color.strong);
            if (useTheme) {
                rColor = prefs.getInt("custom_fg_bold_color", getResources().getColor(R.color.strong));
            }
            // progressively lighter shades of the base color for the refresh indicator
            float correctionFactor = 0.1F;
            int red = Color.red(rColor);
            int green = Color.green(rColor);
            int blue = Color.blue(rColor);
            // Each channel moves toward 255 by 10%, then 20%, then 40%: a red of 100 becomes 115
            // (100 + 155 × 0.1 = 115.5, truncated), 131 and 162.
            int rColor2 = Color.rgb(
                    (int) (red + (255 - red) * correctionFactor),
                    (int) (green + (255 - green) * correctionFactor),
                    (int) (blue + (255 - blue) * correctionFactor)
            );
            correctionFactor = 2.0F * correctionFactor;
            int rColor3 = Color.rgb(
                    (int) (red + (255 - red) * correctionFactor),
                    (int) (green + (255 - green) * correctionFactor),
                    (int) (blue + (255 - blue) * correctionFactor)
            );
            correctionFactor = 2.0F * correctionFactor;
            int rColor4 = Color.rgb(
                    (int) (red + correctionFactor * (255 - red)),
                    (int) (green + correctionFactor * (255 - green)),
                    (int) (blue + correctionFactor * (255 - blue)));
            this.swipeLayout.setColorSchemeColors(rColor, rColor2, rColor3, rColor4);
        }
        // A fetch still running from an earlier instance gets its refresh animation back.
        if(UPDATING) {
            startUpdateAnim(R.id.refresh);
        }
    }

    final View.OnClickListener mOnRefresh = new View.OnClickListener() {
        public void onClick(View v) {
            // The refresh button starts a forced fetch only when no fetch is running; a tap during
            // a fetch is ignored.
            if((UPDATING != null) && (!UPDATING)) {
                UPDATE = true;
                new updateCalendarDBTask().execute();
            }
        }
    };
    @Override
    protected void onServiceBound() {
        mBoundService.getService().addServiceUpdateListener(this);
        // With no rows yet the first fetch starts here; otherwise the rows already held are shown
        // again without a service call.
        if((dates == null) || (dates.size() <= 0)) {
            new updateCalendarDBTask().execute();
        } else {
            loadCalendar();
        }
    }

    @Override
    protected void onServiceUnBound() {
        mBoundService.getService().removeServiceUpdateListener(this);
    }

    /**
     * Reads useTheme again and reapplies the list colors, so a preference change made while the
     * activity was stopped shows on return, then reloads the list.
     */
    @Override
    public void onRestart() {
        useTheme = prefs.getBoolean("useTheme", false);
        if (useTheme) {
            if (prefs.contains("custom_bg_color")) {
                mList.setBackgroundColor(prefs.getInt("custom_bg_color", getResources().getColor(R.color.background)));
                mList.setCacheColorHint(prefs.getInt("custom_bg_color", this.context.getResources().getColor(R.color.background)));
            }
        } else {
            mList.setBackgroundResource(R.color.background);
            // Unlike initContentView, the non-theme cache hint here is transparent.
            mList.setCacheColorHint(this.context.getResources().getColor(android.R.color.transparent));
        }
        loadCalendar();
        super.onRestart();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Rebuilds the adapter from the rows already held; no fetch is made.
        loadCalendar();
    }

    @Override
    public boolean onCalendarUpdate(ArrayList<HashMap<String, Object>> dates, HashMap<String, Object> nc) {
        // AsyncTask.execute has to be called on the UI thread, while this callback may arrive on
        // another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new updateCalendarDBTask().execute();
            }
        });
        return true;
    }

    @Override
    public boolean onNewsUpdate(List<L1Message> news) {
        // Returns false: news updates take no action in this activity.
        return false;
    }

    @Override
    public boolean onThemeUpdate() {
        // Returns false: theme updates take no action here.
        return false;
    }

    @Override
    public void onRefresh() {
        // During a running fetch the swipe spinner is stopped at once; otherwise a forced fetch
        // starts, and loadCalendar stops the spinner when rows arrive.
        if((UPDATING == null) || (UPDATING)) {
            swipeLayout.setRefreshing(false);
        } else {
            UPDATE = true;
            new updateCalendarDBTask().execute();
        }
    }

    /**
     * id is a list position. The dialog shows a period spinner and a checkbox, prefilled from any
     * stored alarm for the row's "day", with OK, Cancel, and Delete when an alarm exists.
     */
    private void openAlarmDialog(int id) {
        final int rowId = id;
        final ArrayList<HashMap<String, Object>> rows = dates;
        // The spinner is assumed to list these values in the same order, since its selected
        // position indexes this array on OK.
        final String[] periods = this.context.getResources().getStringArray(R.array.update_period_values);
        final String day = (String) dates.get(rowId).get("day");
        View header;
        final View layout;
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        header = inflater.inflate(R.layout.header, (ViewGroup) findViewById(R.id.layout_root));
        layout = inflater.inflate(R.layout.dialog_alarm, (ViewGroup) findViewById(R.id.layout_root));
        if (header != null) {
            TextView title = (TextView) header.findViewById(R.id.Title);
            title.setText((String) rows.get(rowId).get("mDate"));
            if ((this.useTheme) && (this.prefs.contains("custom_fg_bold_color"))) {
                header.setBackgroundColor(this.prefs.getInt("custom_fg_bold_color", this.context.getResources().getColor(R.color.strong)));
            } else {
                header.setBackgroundColor(this.context.getResources().getColor(R.color.strong));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                header.setElevation(8.0F);
            }
            // The header layout is shared with the reader, where the share button is used; here it
            // is hidden.
            header.findViewById(R.id.main_btn_share).setVisibility(View.GONE);
        }
        if (this.alarms.containsKey(day)) {
            ArrayList<Object> alarm = (ArrayList<Object>) this.alarms.get(day);
            if (layout != null) {
                Spinner sp = (Spinner) layout.findViewById(R.id.spinner1);
                // Scans from the last value down; with three values and a stored "periods" equal
                // to periods[1], the loop stops at 1 and the spinner selects that entry.
                int position = periods.length - 1;
                while ((position > -1) && (!(alarm.get(0).equals(periods[position])))) {
                    position--;
                }
                sp.setSelection(position);
                // Index 1 holds the Boolean stored by storeAlarm; the checkbox is only ever
                // checked here, never cleared.
                if ((Boolean) alarm.get(1)) {
                    CheckBox cb = (CheckBox) layout.findViewById(R.id.checkBox1);
                    cb.setChecked(true);
                }
            }
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(this.context);
        builder.setCustomTitle(header).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (layout != null) {
                    Spinner sp = (Spinner) layout.findViewById(R.id.spinner1);
                    CheckBox cb = (CheckBox) layout.findViewById(R.id.checkBox1);
                    // The row is looked up in dates at click time, and the stored period is the
                    // string at the spinner's position.
                    storeAlarm((String) dates.get(rowId).get("day"), periods[sp.getSelectedItemPosition()], cb.isChecked());
                }
                dialog.dismiss();
                // Any saved change triggers a forced fetch, unless one is already running.
                if ((UPDATING != null) && (!UPDATING)) {
                    UPDATE = true;
                    new updateCalendarDBTask().execute();
                }
            }
        }).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        // The Delete button exists only when the day already has an alarm, so removeAlarm is
        // always called with a stored key.
        if (this.alarms.containsKey(day)) {
            builder.setNegativeButton(R.string.alarm_delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    removeAlarm(day);
                    dialog.dismiss();
                    if ((UPDATING != null) && (!UPDATING)) {
                        UPDATE = true;
                        new updateCalendarDBTask().execute();
                    }
                }
            });
        }
        builder.setContentView(layout);
        builder.create().show();
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void readItem(int id) {
        final int rowId = id;
        // The reader keeps the list instance that existed when it opened. Swipe navigation wraps at
        // the ends of the current dates, which readItem opens.
        final ArrayList<HashMap<String, Object>> rows = this.dates;
        CustomDialog.Builder builder = new CustomDialog.Builder(this.context);
        // Minimum dialog height of 320 is passed to CustomDialog.Builder.
        builder.setMinHeight(320);

        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View header = inflater.inflate(R.layout.header, (ViewGroup) findViewById(R.id.layout_root));
        View layout = inflater.inflate(R.layout.dialog_reader, (ViewGroup) findViewById(R.id.layout_root));
        if (header != null) {
            TextView title = (TextView) header.findViewById(R.id.Title);
            title.setText((String) rows.get(rowId).get("mDate"));
            if ((this.useTheme) && (this.prefs.contains("custom_fg_bold_color"))) {
                header.setBackgroundColor(this.prefs.getInt("custom_fg_bold_color", this.context.getResources().getColor(R.color.strong)));
            } else {
                header.setBackgroundColor(this.context.getResources().getColor(R.color.strong));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                header.setElevation(8.0F);
            }
        }
        assert header != null;
        // Sharing from the reader shares the row that was open when the dialog was built.
        Button shareButton = (Button) header.findViewById(R.id.main_btn_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareContest(rowId);
            }
        });
        builder.setCustomTitle(header);
        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        WebView wb = (WebView) layout.findViewById(R.id.WebView);
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
            }

            // Load the URL in browser instead of WebView
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null) {
                    // Below API 15 the Custom Tab is skipped, and when openCustomTab returns false
                    // because the client has not connected yet, the link goes to L1BrowserActivity
                    // under the "tickets_url" extra.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && openCustomTab(Uri.parse(url))) {
                        return true;
                    } else {
                        Bundle args = new Bundle();
                        args.putString("tickets_url", url);
                        Intent intent = new Intent(context, L1BrowserActivity.class);
                        intent.putExtras(args);
                        startActivity(intent);
                        return true;
                    }
                } else {
                    // A null URL falls back to the WebView's default handling.
                    return false;
                }
            }
        };
        wb.setWebViewClient(webViewClient);
        // The reader body is assembled as one HTML string: day and "vs" always, then the stadium
        // name, broadcasts and ticket link while the match is recent or upcoming, then the score
        // block once kick-off has passed.
        String html = "<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"fr\">";
        html += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />";
        html += "<body>";
        html += rows.get(rowId).get("day") + "° journée<br />";
        html += "<div style=\"text-align:center;\"><strong>" + rows.get(rowId).get("vs") + "</strong></div>";
        // "stadium" must be an Integer; 0 or less means no stadium, so no directions button and no
        // name line.
        final int stadiumId = (Integer) rows.get(rowId).get("stadium");
        if (stadiumId > 0) {
            builder.setNeutralButton(getString(R.string.stadium_access), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        // The geo: chooser is used only when Google Play services is unavailable
                        // and MyWrapper.hasHere returns false; in every other case
                        // StadiumAccessActivity opens with the stadium id.
                        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
                        if ((status != ConnectionResult.SUCCESS) && !MyWrapper.hasHere(context)) {
                            DataBase DB = new DataBase(context);
                            HashMap<String, Object> stadium = DB.getStadium(stadiumId);
                            DB.close();
                            double latitude = Double.parseDouble((String) stadium.get("lat"));
                            double longitude = Double.parseDouble((String) stadium.get("lon"));
                            String label = (String) stadium.get("name");
                            // With lat "48.8", lon "2.3" and name "Arena" the URI is
                            // geo:48.8,2.3?q=48.8%2C2.3(Arena)&z=16, since Uri.encode escapes the
                            // comma but keeps the parentheses.
                            String uriBegin = "geo:" + latitude + "," + longitude;
                            String query = latitude + "," + longitude + "(" + label + ")";
                            String encodedQuery = Uri.encode(query);
                            String uriString = uriBegin + "?q=" + encodedQuery + "&z=16";
                            Uri uri = Uri.parse(uriString);
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            } else {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            }
                            startActivity(Intent.createChooser(intent, getString(R.string.stadium_access)));
                        } else {
                            Intent intent = new Intent(context, StadiumAccessActivity.class);
                            Bundle b = new Bundle();
                            b.putInt("stadiumId", stadiumId);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.putExtras(b);
                            startActivity(intent);
                        }
                        // Tracked after either branch; a failure in parsing or starting the
                        // activity skips it and is tracked as an exception instead.
                        L1Tracker.trackEvent(context, "ui_action", "button_press", "calendar_btn_open_map", null);
                    } catch (Exception e) {
                        L1Tracker.trackException(context, e);
                    }
                }
            });
            // The stadium is read a second time, when the dialog is built, for the name shown
            // under the teams.
            DataBase DB = new DataBase(this.context);
            HashMap<String, Object> stadium = DB.getStadium(stadiumId);
            DB.close();
            html += "<em style=\"display:block;text-align:center;\">(" + stadium.get("name") + ")</em>";
        }
        // "tv" is a semicolon-separated list of numeric codes, e.g. "1;4" gives two logos; a first
        // entry of "0" means no broadcast list is shown.
        String[] tvs = ((String) rows.get(rowId).get("tv")).split(";");
        Date mDate = (Date) rows.get(rowId).get("dateObject");
        // broadcast and ticket info is shown until 105 minutes after kick-off
        if (new Date().before(new Date(mDate.getTime() + (105 * 60 * 1000)))) {
            if ((tvs.length > 0) && (!tvs[0].equals("0"))) {
                html += getString(R.string.tv_time);
                String h = DateTimeFormatters.HOUR_MINUTE.format(mDate);
                // When the formatted time is "00h00", no time is added after the broadcast label.
                if (!h.equals("00h00")) {
                    html += " à " + h;
                }
                html += " sur: ";
                html += "<br />";
                int i = tvs.length;
                int j = 0;
                while (j < i) {
                    String s = tvs[j];
                    int tv = Integer.parseInt(s);
                    String pic = "";
                    switch (tv) {
                        case 1:
                            pic = "tf1.png";
                            break;
                        case 2:
                            pic = "france2.png";
                            break;
                        case 3:
                            pic = "canal_plus.png";
                            break;
                        case 15:
                            pic = "foot_plus.png";
                            break;
                        case 17:
                            pic = "canal_plus_multi.png";
                            break;
                        case 4:
                            pic = "m6.png";
                            break;
                        case 5:
                            pic = "canal_plus_sport.png";
                            break;
                        case 19:
                            pic = "canal_plus_decale.png";
                            break;
                        case 10:
                            pic = "eurosport.png";
                            break;
                        case 11:
                            pic = "eurosport2.png";
                            break;
                        case 6:
                            pic = "orange_sport.png";
                            break;
                        case 16:
                            pic = "orange_world.png";
                            break;
                        case 14:
                            pic = "orangesportinfo.png";
                            break;
                        case 18:
                            pic = "beinsport1.png";
                            break;
                        case 13:
                            pic = "infosport.png";
                            break;
                        case 12:
                            pic = "lequipetv.png";
                            break;
                        case 7:
                            pic = "sport_plus.png";
                            break;
                        case 8:
                            pic = "omtv.png";
                            break;
                        case 9:
                            pic = "oltv.png";
                    }
                    html += "<img src=\"file:///android_asset/" + pic + "\" style=\"margin-right:2px;\" />";

                    j++;
                }
            }
            final String ticket_url = (String) rows.get(rowId).get("ticket_url");
            // Both an empty string and the literal text "null" mean the row has no ticket link.
            if ((!ticket_url.equals("")) && (!ticket_url.equals("null"))) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    // Warms up the tabs service and hints the raw ticket URL before the user taps
                    // it; this is a no-op until the client has connected.
                    preloadCustomTab(Uri.parse(ticket_url));
                }
                // The ticket URL is encoded before being placed into the ticket_affiliate_url
                // string resource as its format argument.
                String encoded_url = Uri.encode(ticket_url);
                html += "<br />";
                html += "<br />";
                html += "<a style=\"display:block;background-color:#616161;color:#ffffff;height:48px;line-height:48px;text-align:center;margin:auto;text-decoration:none;text-transform:uppercase;font-weight:bold;\" href=\"" + getString(R.string.ticket_affiliate_url, encoded_url) + "\"><span>Achetez votre place</span></a>";
            }

        }
        // Between kick-off and 105 minutes later both this score block and the broadcast and
        // ticket section appear; after that only the scores remain.
        if (mDate.before(new Date())) {
            html += "<div style=\"padding:0.5em 2em;text-align:center;border-bottom:1px solid #dddddd\">";
            html += "<strong style=\"display:inline-block;font-size:4em;\">" + rows.get(rowId).get("gh") + "</strong>";
            html += "<img src=\"file:///android_asset/ballon.png\" style=\"margin-right:1em;margin-left:1em;\" />";
            html += "<strong style=\"display:inline-block;font-size:4em;\">" + rows.get(rowId).get("gv") + "</strong><br />";
            html += "</div>";
            html += "<div style=\"padding:0.5em 2em;text-align:center;\">";
            html += "<strong style=\"display:inline-block;text-align:center;font-size:1.5em;\">" + rows.get(rowId).get("cjh") + "</strong>";
            html += "<span style=\"display:inline-block;width:1em;height:1em;margin-right:1em;margin-left:1em;background-color:#ffbb33;\"></span>";
            html += "<strong style=\"display:inline-block;text-align:center;font-size:1.5em;\">" + rows.get(rowId).get("cjv") + "</strong><br />";
            html += "</div>";
            html += "<div style=\"padding:0em 2em;text-align:center;\">";
            html += "<strong style=\"display:inline-block;text-align:center;font-size:1.5em;\">" + rows.get(rowId).get("crh") + "</strong>";
            html += "<span style=\"display:inline-block;width:1em;height:1em;margin-right:1em;margin-left:1em;background-color:#cc0000;\"></span>";
            html += "<strong style=\"display:inline-block;text-align:center;font-size:1.5em;\">" + rows.get(rowId).get("crv") + "</strong>";
            html += "</div>";
        }
        html += "</body></html>";
        wb.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
        builder.setContentView(layout);
        // Kept in mReader so lifecycle methods and the swipe listener can dismiss it.
        this.mReader = builder.create();
        this.mReader.show();
        if (!this.tipViewed) {
            Toast.makeText(getBaseContext(), getString(R.string.slide_finger_tip), Toast.LENGTH_LONG).show();
            this.tipViewed = true;
        }
        // Way 1 opens the previous row and way 2 the next; any other value just closes the reader.
        this.mReader.setOnSwipeListener(new CustomDialog.OnSwipeListener() {
            public void onSwipe(int way) {
                mReader.dismiss();
                switch (way) {
                    case 1: {
                        // With 38 rows, swiping back from row 0 opens row 37, and swiping forward
                        // from row 37 opens row 0.
                        int i = rowId - 1;
                        if (i < 0) {
                            i = dates.size() - 1;
                        }
                        readItem(i);
                        break;
                    }
                    case 2: {
                        int i = rowId + 1;
                        if (i >= dates.size()) {
                            i = 0;
                        }
                        readItem(i);
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Runs on the AsyncTask worker thread; dates and nc are replaced here and first read on the UI
     * thread in onPostExecute.
     */
    private void updateCalendarDB() {
        this.dates = this.mBoundService.getDates(UPDATE);
        this.nc = this.mBoundService.getNextContest();
        UPDATE = false;
    }
    private void loadCalendar() {
        // The adapter is created before the empty check, but it is attached to the list only when
        // there are rows.
        CalendarAdapter adapter = new CalendarAdapter(this, this.dates);
        if((dates != null) && (dates.size() > 0))
        {
            updateAttempt = 0;
            int count = dates.size();
            int pos = -1;
            for (int i = 0; i < count; i++) {
                // nc's "day" is turned into a String so it can be compared with the row's "day";
                // the first match is highlighted, and when nothing matches pos stays -1 and no row
                // is highlighted.
                if (dates.get(i).get("day").equals("" + this.nc.get("day"))) {
                    pos = i;
                    break;
                }
            }
            if (pos > -1) {
                adapter.setHighlightedRow(pos);
            }
            this.mList.setAdapter(adapter);
            this.mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    readItem(position);
                }
            });
            if(swipeLayout != null)
                swipeLayout.setRefreshing(false);
            // Rows 0 to 3 are left at the top; e.g. pos 10 scrolls there half a second later,
            // through a Runnable posted on the list.
            if (pos > 3) {
                final int position = pos;
                this.mList.postDelayed(new Runnable() {
                    public void run() {
                        MyWrapper.scrollTo(mList, position);
                    }
                }, 500L);
            }
        }
        else {
            // An empty result starts up to three forced fetches, each ending in this method again;
            // the fourth empty load shows the error toast instead and starts no further fetch.
            if(updateAttempt < 3) {
                UPDATE = true;
                new updateCalendarDBTask().execute();
                updateAttempt++;
            }
            else {
                Toast.makeText(getBaseContext(), getString(R.string.calendar_loading_error_toast), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The service stops notifying this activity while it is paused, and onResume registers it
        // again.
        if (this.mBoundService != null) {
            this.mBoundService.getService().removeServiceUpdateListener(this);
        }
        // The reader is closed on pause so it never stays open over a paused activity.
        if (this.mReader != null) {
            this.mReader.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.mBoundService != null) {
            this.mBoundService.getService().addServiceUpdateListener(this);
        }
    }

    @Override
    public void onStop() {
        if (this.mReader != null) {
            this.mReader.dismiss();
        }
        super.onStop();
    }

    /**
     * Returns true only when the tabs service is already connected. A bind started here connects
     * asynchronously, so the first call after a failed or missing bind still returns false.
     */
    private boolean openCustomTab(Uri url) {
        if (this.mConnection == null) {
            bindCustomTabsService();
        }
        if((this.mConnection != null) && (this.mClient != null)) {
            // The toolbar uses custom_fg_accent_color when the theme is on, otherwise the accent
            // color, with slide animations for entry and exit.
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(getSession());
            builder.enableUrlBarHiding().setShowTitle(true);
            if(this.useTheme) {
                builder.setToolbarColor(this.prefs.getInt("custom_fg_accent_color", this.context.getResources().getColor(R.color.accent)));
            }
            else {
                builder.setToolbarColor(this.context.getResources().getColor(R.color.accent));
            }
            builder.setStartAnimations(this, R.anim.slide_in_rtl, R.anim.slide_out_rtl);
            builder.setExitAnimations(this, R.anim.slide_in_ltr, R.anim.slide_out_ltr);
            CustomTabsIntent customTabsIntent = builder.build();
            // CustomTabsHelper adds its keep-alive extra to the launch intent before the URL is
            // opened.
            CustomTabsHelper.addKeepAliveExtra(this, customTabsIntent.intent);
            customTabsIntent.launchUrl(this, url);
            return true;
        }
        return false;
    }

    /**
     * Silently does nothing when no client is connected, so calling it before the service binds is
     * harmless.
     */
    private void preloadCustomTab(Uri url) {
        if (this.mConnection == null) {
            bindCustomTabsService();
        }
        if((this.mConnection != null) && (this.mClient != null)) {
            this.mClient.warmup(0L);
            CustomTabsSession session = getSession();
            session.mayLaunchUrl(url, null, null);
        }
    }

    /**
     * Creates one session per connected client and reuses it; returns null while no client is
     * connected.
     */
    private CustomTabsSession getSession() {
        if (this.mClient == null) {
            this.mCustomTabsSession = null;
        } else if (this.mCustomTabsSession == null) {
            this.mCustomTabsSession = this.mClient.newSession(new NavigationCallback());
        }
        return this.mCustomTabsSession;
    }

    private void bindCustomTabsService() {
        // Already connected: nothing to do.
        if (this.mClient != null) {
            return;
        }
        // The package is looked up once; when the helper finds none, no binding is attempted and
        // mConnection stays null.
        if (TextUtils.isEmpty(this.mPackageNameToBind)) {
            this.mPackageNameToBind = CustomTabsHelper.getPackageNameToUse(this);
            if (this.mPackageNameToBind == null) return;
        }
        this.mConnection = new TabsConnectionService();
        boolean ok = CustomTabsClient.bindCustomTabsService(this, this.mPackageNameToBind, this.mConnection);
        // A failed bind clears mConnection, so the next openCustomTab or preloadCustomTab tries
        // again.
        if (!ok) {
            this.mConnection = null;
        }
    }

    /**
     * Clears the client and session, so later tab calls see no client.
     */
    private void unbindCustomTabsService() {
        if (this.mConnection == null) {
            return;
        }
        this.unbindService(this.mConnection);
        this.mClient = null;
        this.mCustomTabsSession = null;
    }

    /**
     * Inner class, so connecting and disconnecting update the activity's mClient directly.
     */
    class TabsConnectionService extends CustomTabsServiceConnection {
        @Override
        public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
            mClient = customTabsClient;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mClient = null;
        }
    }

    /**
     * Only logs each navigation event code from the Custom Tab under the inherited TAG.
     */
    private static class NavigationCallback extends CustomTabsCallback {
        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
            Log.w(TAG, "onNavigationEvent: Code = " + navigationEvent);
        }
    }

    /**
     * Every fetch path goes through this task: UI flags and dialog on the UI thread first, the
     * service call on a worker thread, then list rebuild back on the UI thread.
     */
    private class updateCalendarDBTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Raised before the background work starts, so new taps, swipes or alarm saves during
            // the fetch start no second fetch.
            UPDATING = true;
            startUpdateAnim(R.id.refresh);
            dialog.setMessage(getString(R.string.calendar_update_in_progress));
            // Not cancelable, so the user cannot dismiss it while the fetch runs.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            updateCalendarDB();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is checked for null and visibility before dismissing.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            UPDATING = false;
            stopUpdateAnim(R.id.refresh);
            // After the flag is lowered: with no dates, loadCalendar starts the retry, which raises it again.
            loadCalendar();
        }

    }
}
