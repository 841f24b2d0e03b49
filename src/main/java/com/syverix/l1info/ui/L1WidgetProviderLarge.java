/*
 * The provider hands each widget event to L1InfoService as an intent with "largeWidget" set to
 * true, and draws only a lock-screen clock by itself. onUpdate and onDeleted act on the id arrays
 * the system passes in. onReceive reads a single EXTRA_APPWIDGET_ID and, for
 * ACTION_WIDGET_RECEIVER broadcasts, picks a button helper from the integer "do" extra. A
 * repeating one-second alarm sends CLOCK_WIDGET_UPDATE back to this class, and each tick rewrites
 * the hour and minute text of lock-screen instances. The context and appWidgetManager fields are
 * set in onUpdate and onReceive, and the private helpers read them, so those helpers can only run
 * after one of these callbacks.
 */
package com.syverix.l1info.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.syverix.l1info.L1InfoService;
import com.syverix.l1info.R;
import com.syverix.l1info.helpers.L1Tracker;
import com.syverix.l1info.helpers.MyWrapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Widget for L1InfoService
 */

public class L1WidgetProviderLarge extends AppWidgetProvider {
    /**
     * Broadcast action for widget buttons; onReceive takes it only with a valid widget id and then
     * switches on the "do" extra.
     */
    public static final String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
    /**
     * Static, so every provider instance shares it; it stays null until onEnabled or onUpdate
     * builds it.
     */
    private static String TAG;
    /**
     * Compared against the "do" extra; an absent "do" reads as 0, matches no case, and does
     * nothing.
     */
    private static final int ACTION_TOGGLE_RADIO = 1;
    private static final int ACTION_UPDATE_WIDGET = 16;
    private static final int ACTION_NEXT = 256;
    private static final int ACTION_PREV = 257;
    private static final int ACTION_REFRESH = 272;
    /**
     * Written by onUpdate and onReceive before they call the helpers that read it.
     */
    public Context context;
    private AppWidgetManager appWidgetManager;

    /**
     * Action of the clock alarm; onReceive reaches this case only when the intent carries no valid
     * widget id.
     */
    public static final String CLOCK_WIDGET_UPDATE = "com.syverix.psginfo.CLOCK_WIDGET_UPDATE";

    /**
     * Two-digit 24-hour fields, e.g. 9:05 gives "09" and "05", written to separate text views.
     */
    private final static DateFormat dfh = new SimpleDateFormat("HH", Locale.FRANCE);
    private final static DateFormat dfm = new SimpleDateFormat("mm", Locale.FRANCE);

    protected static final int mKeyguardLayout = R.layout.keyguard_widget_large;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        TAG = context.getString(R.string.app_name)
                + "/" + this.getClass().getSimpleName();
        // The one-second clock alarm runs from the first instance of this provider until
        // onDisabled cancels it; a lone home-screen instance stops it and onUpdate starts it again.
        startClockUpdater(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // createWidgetClockIntent rebuilds an equal PendingIntent (same component, action and
        // request code 0), which is what lets cancel find the alarm.
        alarmManager.cancel(createWidgetClockIntent(context));
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Each id gets its own deletion request to the service.
        for (int widgetId : appWidgetIds) {
            delete(widgetId);
        }
    }

    @SuppressWarnings("deprecation")
    private void startClockUpdater(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // First tick one second from now, then every 1000 ms; RTC does not wake the device, so
        // ticks while it sleeps are delivered only when it wakes.
        cal.add(Calendar.SECOND, 1);
        alarmManager.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), 1000, createWidgetClockIntent(context));
    }

    private PendingIntent createWidgetClockIntent(Context context) {
        Intent intent = new Intent(context, L1WidgetProviderLarge.class);
        intent.setAction(CLOCK_WIDGET_UPDATE);
        // The fixed request code 0 and FLAG_UPDATE_CURRENT return the same PendingIntent on every
        // call, so setRepeating replaces the old alarm instead of adding a second one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @SuppressWarnings("deprecation")
    private void startWidgetsUpdater(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.SECOND, 1);
        // Same scheme as the clock alarm but every 60000 ms, using the batch update PendingIntent.
        alarmManager.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), 60000, createUpdatePendingIntent(context));
    }

    /**
     * Builds the service request for a batch of widgets: EXTRA_APPWIDGET_IDS carries an array here,
     * while the per-button intents use EXTRA_APPWIDGET_ID with a single id.
     */
    private Intent createUpdateIntent(Context context, int[] appWidgetIds) {
        Intent intent = new Intent(context, L1InfoService.class);
        intent.putExtra("statusRadio", false);
        intent.putExtra("updateWidget", true);
        intent.putExtra("largeWidget", true);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        return intent;
    }

    private PendingIntent createUpdatePendingIntent(Context context) {
        ComponentName thisWidget = new ComponentName(context.getPackageName(),
                getClass().getName());
        // Reads the appWidgetManager field, so onUpdate or onReceive must have set it first.
        int[] ids = appWidgetManager.getAppWidgetIds(thisWidget);
        return PendingIntent.getBroadcast(context, 0, createUpdateIntent(context, ids),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Kept for onReceive's clock branch and createUpdatePendingIntent, which read the field
        // rather than a parameter.
        this.appWidgetManager = appWidgetManager;
        this.context = context;
        TAG = context.getString(R.string.app_name)
                + "/WidgetLarge";
        // One service request covers every id in this update.
        context.startService(createUpdateIntent(context, appWidgetIds));
        // An added instance may be a lock-screen one, whose clock a lone home-screen instance
        // stopped; setting the same PendingIntent again replaces the alarm.
        startClockUpdater(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // A broadcast can arrive on a fresh provider instance that has not been through onUpdate,
        // so the manager is fetched here.
        if (appWidgetManager == null) appWidgetManager = AppWidgetManager.getInstance(context);
        String action = intent.getAction();
        int mWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Intents without a valid id, such as the clock alarm, skip this switch and go to the
        // CLOCK_WIDGET_UPDATE check.
        if (action != null && mWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            switch (action) {
                case AppWidgetManager.ACTION_APPWIDGET_ENABLED:
                    add(mWidgetId);
                    break;
                case AppWidgetManager.ACTION_APPWIDGET_DISABLED:
                    break;
                case AppWidgetManager.ACTION_APPWIDGET_DELETED:
                    delete(mWidgetId);
                    break;
                case ACTION_WIDGET_RECEIVER:
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // Button codes: 1 toggles the radio, 16 updates, 256 and 257 step to the
                        // next and previous title, 272 forces a refresh.
                        int act = extras.getInt("do");
                        switch (act) {
                            case ACTION_TOGGLE_RADIO:
                                Intent ttService = new Intent(context, L1InfoService.class);
                                ttService.putExtra("toggleRadio", true);
                                ttService.putExtra("statusRadio", false);
                                ttService.putExtra("largeWidget", true);
                                ttService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
                                context.startService(ttService);
                                L1Tracker.trackEvent(context, "ui_action", "button_press", "widget_btn_radio", null);
                                break;
                            case ACTION_UPDATE_WIDGET:
                                Intent uwService = new Intent(context, L1InfoService.class);
                                uwService.putExtra("statusRadio", false);
                                uwService.putExtra("largeWidget", true);
                                uwService.putExtra("updateWidget", true);
                                uwService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
                                context.startService(uwService);
                                break;
                            case ACTION_NEXT:
                                nextTitle(mWidgetId);
                                break;
                            case ACTION_PREV:
                                prevTitle(mWidgetId);
                                break;
                            case ACTION_REFRESH:
                                refresh(mWidgetId);
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (action != null && action.equals(CLOCK_WIDGET_UPDATE)) {
            ComponentName thisWidget = new ComponentName(context.getPackageName(),
                    getClass().getName());
            // Covers every instance of this provider, both home-screen and lock-screen.
            int[] ids = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int widgetId : ids) {
                boolean isKeyguard = false;
                // The lock-screen check needs API 17 or later; on older devices every instance
                // counts as home-screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    isKeyguard = MyWrapper.isKeyguardWidget(appWidgetManager, widgetId);
                }
                // Only lock-screen instances draw the clock text; a home-screen instance that is
                // the only one cancels the shared one-second alarm instead.
                if (isKeyguard) {
                    RemoteViews views = new RemoteViews(context.getPackageName(),
                            R.layout.keyguard_widget_large);
                    views.setTextViewText(R.id.hours, dfh.format(new Date()));
                    views.setTextViewText(R.id.minutes, dfm.format(new Date()));
                    appWidgetManager.updateAppWidget(widgetId, views);
                } else if (ids.length == 1) {
                    // Example: ids = [5] with 5 on the home screen cancels the alarm; a later
                    // onUpdate starts it again.
                    AlarmManager alarmManager = (AlarmManager) context
                            .getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(createWidgetClockIntent(context));
                }
            }
        }
        // super dispatches the standard widget actions to onUpdate, onEnabled, onDeleted and
        // onDisabled, after context and appWidgetManager were set above, so delete() called from
        // onDeleted has a context.
        super.onReceive(context, intent);
    }

    /**
     * Uses the ACTION_APPWIDGET_ENABLED action string as the key of a boolean extra so the service
     * knows a widget was added.
     */
    private void add(int mAppWidgetId) {
        Intent sendIntent = new Intent(context, L1InfoService.class);
        sendIntent.putExtra("largeWidget", true);
        sendIntent.putExtra(AppWidgetManager.ACTION_APPWIDGET_ENABLED, true);
        sendIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        context.startService(sendIntent);
        L1Tracker.trackEvent(context, "ui_action", "widgets", "widget_added", null);
    }

    /**
     * Mirrors add, with the DELETED action string as the flag.
     */
    private void delete(int mAppWidgetId) {
        Intent sendIntent = new Intent(context, L1InfoService.class);
        sendIntent.putExtra("largeWidget", true);
        sendIntent.putExtra(AppWidgetManager.ACTION_APPWIDGET_DELETED, true);
        sendIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        context.startService(sendIntent);
        L1Tracker.trackEvent(context, "ui_action", "widgets", "widget_removed", null);
    }

    private void refresh(int mAppWidgetId) {
        L1Tracker.trackEvent(context, "ui_action", "button_press", "widget_btn_refresh", null);
        Intent sendIntent = new Intent(context, L1InfoService.class);
        sendIntent.putExtra("statusRadio", false);
        sendIntent.putExtra("updateWidget", true);
        // Differs from the ACTION_UPDATE_WIDGET request only by asking the service to refresh its
        // database.
        sendIntent.putExtra("forceDBUpdate", true);
        sendIntent.putExtra("largeWidget", true);
        sendIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        context.startService(sendIntent);
    }

    private void nextTitle(int mAppWidgetId) {
        L1Tracker.trackEvent(context, "ui_action", "button_press", "widget_btn_next", null);
        Intent sendIntent = new Intent(context, L1InfoService.class);
        // nextTitle and prevTitle differ only in the "nextNews" and "prevNews" keys.
        sendIntent.putExtra("nextNews", true);
        sendIntent.putExtra("updateWidget", true);
        sendIntent.putExtra("largeWidget", true);
        sendIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        context.startService(sendIntent);
    }

    private void prevTitle(int mAppWidgetId) {
        L1Tracker.trackEvent(context, "ui_action", "button_press", "widget_btn_prev", null);
        Intent sendIntent = new Intent(context, L1InfoService.class);
        sendIntent.putExtra("prevNews", true);
        sendIntent.putExtra("updateWidget", true);
        sendIntent.putExtra("largeWidget", true);
        sendIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        context.startService(sendIntent);
    }
}
