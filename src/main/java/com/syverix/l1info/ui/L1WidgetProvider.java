/*
 * Runs the home-screen widget by forwarding every widget event to L1InfoService as intent extras,
 * which tell the service to update widgets, move between news items, refresh, or register or drop
 * a widget id. onUpdate starts one service update for all ids and wires the next, prev and refresh
 * buttons of each widget to broadcasts back to this provider. Those broadcasts carry an action
 * code in the "do" extra, and onReceive turns the code into a service request before letting the
 * base class handle the standard widget actions. The helpers read the context field, which
 * onReceive or onUpdate sets first.
 */
package com.syverix.l1info.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.syverix.l1info.L1InfoService;
import com.syverix.l1info.R;
import com.syverix.l1info.helpers.L1Tracker;

public class L1WidgetProvider extends AppWidgetProvider {
	protected static final int mLayout = R.layout.widget;
    private static String TAG;
	/**
	 * Providers are built per broadcast, so this is reassigned on every onReceive and onUpdate
	 * before add, delete, refresh, nextTitle or prevTitle read it.
	 */
	public Context context;
	public static final String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
	/**
	 * These codes travel in the "do" extra; none of them is 0, so a missing extra matches no case.
	 */
	private static final int ACTION_PREV = 0x101;
	private static final int ACTION_NEXT = 0x100;
	private static final int ACTION_REFRESH = 0x110;
	private static final int ACTION_UPDATE_WIDGET = 0x10;

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		TAG = context.getString(R.string.app_name)+"/Widget";
	}

	@Override
	public void onUpdate(Context ctx, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(ctx, appWidgetManager, appWidgetIds);
		this.context = ctx;
        TAG = context.getString(R.string.app_name)+"/"+this.getClass().getSimpleName();

		// One service start covers every id in the batch, with the radio status flag off.
		Intent intent = new Intent(context, L1InfoService.class);
		intent.putExtra("statusRadio", false);
		intent.putExtra("updateWidget", true);
		intent.putExtra("largeWidget",false);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);

		// One RemoteViews is reused, but its click intents are replaced before each
		// updateAppWidget, so each widget's buttons carry that widget's own id.
		RemoteViews views = new RemoteViews(context.getPackageName(), mLayout);
		for (int appWidgetId : appWidgetIds) {
			views.setOnClickPendingIntent(R.id.next, makePendingIntent(context,
					appWidgetId, ACTION_NEXT));
			views.setOnClickPendingIntent(R.id.prev, makePendingIntent(context,
					appWidgetId, ACTION_PREV));
			views.setOnClickPendingIntent(R.id.refresh, makePendingIntent(
					context, appWidgetId, ACTION_REFRESH));

			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		for (int appWidgetId : appWidgetIds) {
			delete(appWidgetId);
		}
	}

	// @info: helper function to generate PendingIntents
	private PendingIntent makePendingIntent(Context context, int appWidgetId,
			int action) {
		// The explicit component sends the broadcast back to this provider's onReceive.
		Intent seekIntent = new Intent(context, L1WidgetProvider.class);
		seekIntent.setAction(ACTION_WIDGET_RECEIVER);
		seekIntent.putExtra("do", action);
		seekIntent.putExtra("largeWidget", false);
		seekIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// the data URI makes each pending intent unique per action and widget
		seekIntent.setData(Uri.withAppendedPath(
				Uri.parse("psginfo://widget/id/#" + action),
				String.valueOf(appWidgetId)));
		// Intent matching ignores extras, so without the distinct data URI every button would
		// share one PendingIntent. With request code 0 and flags 0, an existing match is returned
		// with its original extras.
		return PendingIntent.getBroadcast(context, 0, seekIntent, 0);
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {

		context = ctx;
		String action = intent.getAction();
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Broadcasts that carry only the id array, such as the standard update, skip this block
        // and are handled by super.onReceive alone.
        if(action!=null&&appWidgetId!=AppWidgetManager.INVALID_APPWIDGET_ID){
            Bundle extras = intent.getExtras();

            if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
                delete(appWidgetId);
            } else if (extras != null && action.equals(ACTION_WIDGET_RECEIVER)) {

                // getInt returns 0 when "do" is absent, which matches no case, so nothing happens.
                final int act = extras.getInt("do");
                switch (act) {
                    case ACTION_NEXT:
                        nextTitle(appWidgetId);
                        break;
                    case ACTION_PREV:
                        prevTitle(appWidgetId);
                        break;
                    case ACTION_REFRESH:
                        refresh(appWidgetId);
                        break;
                    case ACTION_UPDATE_WIDGET:
                        // Unlike onUpdate, this updates a single widget, passing its id through
                        // EXTRA_APPWIDGET_ID.
                        Intent i = new Intent(context, L1InfoService.class);
                        i.putExtra("statusRadio", false);
                        i.putExtra("largeWidget", false);
                        i.putExtra("updateWidget", true);
                        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        context.startService(i);
                        break;

                }
            } else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
                // nothing to do when disabled
            } else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
                add(appWidgetId);
            }
        }
		// The base class still dispatches the standard widget actions to onUpdate, onDeleted and
		// onEnabled after this handling.
		super.onReceive(context, intent);
	}

	private void add(int appWidgetId) {
		// The service is told of the new id through the ACTION_APPWIDGET_ENABLED extra set to
		// true.
		Intent intent = new Intent(context, L1InfoService.class);
		intent.putExtra("largeWidget", false);
		intent.putExtra(AppWidgetManager.ACTION_APPWIDGET_ENABLED, true);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		context.startService(intent);
		L1Tracker.trackEvent(context, "ui_action", "widgets",
				"widget_added", null);

	}

	private void delete(int appWidgetId) {
		Intent intent = new Intent(context, L1InfoService.class);
		intent.putExtra("largeWidget", false);
		intent.putExtra(AppWidgetManager.ACTION_APPWIDGET_DELETED, true);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		context.startService(intent);
		L1Tracker.trackEvent(context, "ui_action", "widgets",
				"widget_removed", null);

	}

	/**
	 * Unlike onUpdate, this turns on statusRadio and forceDBUpdate for the one widget.
	 */
	private void refresh(int appWidgetId) {
		L1Tracker.trackEvent(context, "ui_action", "button_press",
				"widget_btn_refresh", null);
		Intent i = new Intent(context,
				L1InfoService.class);
		i.putExtra("statusRadio", true);
		i.putExtra("updateWidget", true);
		i.putExtra("forceDBUpdate", true);
		i.putExtra("largeWidget",false);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		context.startService(i);
	}

	/**
	 * nextTitle and prevTitle differ only in the "nextNews" or "prevNews" flag and the tracked
	 * label.
	 */
	private void nextTitle(int appWidgetId) {
		L1Tracker.trackEvent(context, "ui_action", "button_press",
				"widget_btn_next", null);
		Intent i = new Intent(context,L1InfoService.class);
		i.putExtra("nextNews", true);
		i.putExtra("updateWidget", true);
		i.putExtra("largeWidget",false);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		context.startService(i);
	}

	private void prevTitle(int appWidgetId) {
		L1Tracker.trackEvent(context, "ui_action", "button_press",
				"widget_btn_prev", null);
		Intent i = new Intent(context,
				L1InfoService.class);
		i.putExtra("prevNews", true);
		i.putExtra("updateWidget", true);
		i.putExtra("largeWidget",false);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		context.startService(i);
	}
}
