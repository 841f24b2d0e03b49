/*
 * Keeps each home screen widget's layout and the index of its news item, plus one shared copy of
 * the latest news list, next contest and radio flag, and rebuilds widgets from them. The
 * per-widget update methods store new data and redraw only that widget, while the listener
 * callbacks store it and redraw every known widget through drawAll. draw builds a fresh
 * RemoteViews from the stored state, so a widget shows nothing until addWidget has registered its
 * id. Every method that reads or changes this state is synchronized on the instance, and draw and
 * drawAll run only under that lock.
 */
package com.syverix.l1info.helpers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.syverix.l1info.NewsActivity;
import com.syverix.l1info.R;
import com.syverix.l1info.ui.L1WidgetProvider;
import com.syverix.l1info.ui.L1WidgetProviderLarge;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * WidgetsUpdater
 * Keeps the home screen widgets of L1InfoService and draws them again on every update:
 * news item, next contest and radio status, with the click intents of each layout.
 */
public class WidgetsUpdater implements ServiceUpdateListener {
	private static final String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
	/**
	 * Values of the "do" extra, as read by L1WidgetProvider and L1WidgetProviderLarge.
	 */
	private static final int BASIC_NEXT = 0x100;
	private static final int BASIC_PREV = 0x101;
	private static final int BASIC_REFRESH = 0x110;
	/**
	 * The large layout has its own set of values, and only it gets the radio toggle and the
	 * contest refresh bound to VS.
	 */
	private static final int LARGE_TOGGLE_RADIO = 1;
	private static final int LARGE_UPDATE_WIDGET = 16;
	private static final int LARGE_NEXT = 256;
	private static final int LARGE_PREV = 257;
	private static final int LARGE_REFRESH = 272;

	private final Context context;
	// widget id -> layout, widget id -> index of the news item shown
	private final Map<Integer, Integer> layouts = new HashMap<>();
	private final Map<Integer, Integer> newsIndexes = new HashMap<>();
	// ids of deleted widgets, which the system never gives again: a later update carrying one adds nothing
	private final Set<Integer> deleted = new HashSet<>();
	/**
	 * Shared by all widgets; each widget keeps only its own index into it, which draw wraps if the
	 * list has since shrunk.
	 */
	private List<L1Message> messages;
	/**
	 * Next contest, read in draw by the keys mDate, vs, gh, gv and dateObject; null or empty
	 * leaves those views as the layout gives them.
	 */
	private HashMap<String, Object> nc;
	/**
	 * Last reported radio state, drawn on large widgets as a pause icon when on and a play icon
	 * when off.
	 */
	private boolean radioOn;

	public WidgetsUpdater(Context context) {
		this.context = context;
	}

	public synchronized boolean hasWidget(int id) {
		return layouts.containsKey(id);
	}

	/**
	 * A live id added again is reset to news item 0.
	 */
	public synchronized void addWidget(int id, int layoutResId) {
		if (deleted.contains(id)) return;
		layouts.put(id, layoutResId);
		newsIndexes.put(id, 0);
	}

	public synchronized void removeWidget(int id) {
		deleted.add(id);
		layouts.remove(id);
		newsIndexes.remove(id);
	}

	/**
	 * Steps forward with wrap-around: with 5 messages and index 4, (4 + 1) % 5 gives 0. An id with
	 * no stored index starts at 0.
	 */
	public synchronized void updateWidgetNewsNext(List<L1Message> messages, int id) {
		if (messages == null || messages.isEmpty()) return;
		Integer index = newsIndexes.get(id);
		updateWidgetNews(messages, id, index == null ? 0 : (index + 1) % messages.size());
	}

	public synchronized void updateWidgetNewsPrev(List<L1Message> messages, int id) {
		if (messages == null || messages.isEmpty()) return;
		Integer index = newsIndexes.get(id);
		// Adding the size before subtracting keeps the result non-negative: with 5 messages and
		// index 0, (0 + 5 - 1) % 5 gives 4, where (0 - 1) % 5 would give -1 in Java.
		updateWidgetNews(messages, id, index == null ? 0 : (index + messages.size() - 1) % messages.size());
	}

	/**
	 * Replaces the news list for all widgets, though only this one is redrawn now; newsId is
	 * stored unchecked and wrapped later in draw.
	 */
	public synchronized void updateWidgetNews(List<L1Message> messages, int id, int newsId) {
		this.messages = messages;
		newsIndexes.put(id, newsId);
		draw(id);
	}

	/**
	 * The contest and radio values stored below are shared, so other widgets pick them up on their
	 * next draw.
	 */
	public synchronized void updateWidgetContest(int id, HashMap<String, Object> nc) {
		this.nc = nc;
		draw(id);
	}

	public synchronized void updateWidgetRadioStatus(int id, boolean on) {
		radioOn = on;
		draw(id);
	}

	/**
	 * Redraws every widget, since every large one shows the radio icon; always returns true.
	 */
	public synchronized boolean onRadioStatusChange(boolean on) {
		radioOn = on;
		drawAll();
		return true;
	}

	@Override
	public synchronized boolean onCalendarUpdate(ArrayList<HashMap<String, Object>> dates, HashMap<String, Object> nc) {
		this.nc = nc;
		drawAll();
		return true;
	}

	@Override
	public synchronized boolean onNewsUpdate(List<L1Message> messages) {
		this.messages = messages;
		drawAll();
		return true;
	}

	@Override
	public boolean onThemeUpdate() {
		return false;
	}

	private void drawAll() {
		// Walks a snapshot of the ids; draw never changes layouts, so each registered widget is
		// drawn once.
		for (int id : new ArrayList<>(layouts.keySet())) {
			draw(id);
		}
	}

	/**
	 * draw
	 * Builds the whole widget from what is kept; a full update replaces the stored views,
	 * so the click intents are set again every time.
	 */
	private void draw(int id) {
		Integer layout = layouts.get(id);
		if (layout == null) return;
		// Any layout other than R.layout.widget is treated as large, with contest, radio and the
		// large provider's actions.
		boolean large = layout != R.layout.widget;
		RemoteViews views = new RemoteViews(context.getPackageName(), layout);

		if (messages != null && !messages.isEmpty()) {
			// Every id with a layout also has an index, since addWidget stores both and
			// removeWidget drops both. The modulo wraps an index left over from a longer list:
			// index 7 with 5 messages shows item 2.
			int index = newsIndexes.get(id) % messages.size();
			L1Message message = messages.get(index);
			views.setTextViewText(R.id.Title, message.getTitle());
			views.setTextViewText(R.id.feed, message.getFeed());
			Intent news = new Intent(context, NewsActivity.class);
			news.setAction(Intent.ACTION_VIEW);
			// The wrapped index in the data URI lets each news item open its own entry and get a
			// pending intent distinct from other items'.
			news.setData(Uri.parse("content://" + context.getPackageName() + ".news/" + index));
			views.setOnClickPendingIntent(R.id.Title, PendingIntent.getActivity(context, 0, news,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}

		if (large) {
			if (nc != null && nc.size() > 0) {
				views.setTextViewText(R.id.Date, (String) nc.get("mDate"));
				views.setTextViewText(R.id.VS, (String) nc.get("vs"));
				String gh = (String) nc.get("gh");
				String gv = (String) nc.get("gv");
				// Example: gh "2", gv "1" and a kick-off now or earlier give "2 - 1"; a future
				// kick-off or a missing value gives an empty score.
				Date kickOff = (Date) nc.get("dateObject");
				// the score once the match has kicked off, as the calendar shows it
				views.setTextViewText(R.id.Score, gh != null && gv != null && kickOff != null && !kickOff.after(new Date())
						? gh + " - " + gv : "");
			}
			views.setImageViewResource(R.id.radio,
					radioOn ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
			views.setOnClickPendingIntent(R.id.radio, widgetIntent(L1WidgetProviderLarge.class, id, LARGE_TOGGLE_RADIO));
			views.setOnClickPendingIntent(R.id.VS, widgetIntent(L1WidgetProviderLarge.class, id, LARGE_UPDATE_WIDGET));
			views.setOnClickPendingIntent(R.id.next, widgetIntent(L1WidgetProviderLarge.class, id, LARGE_NEXT));
			views.setOnClickPendingIntent(R.id.prev, widgetIntent(L1WidgetProviderLarge.class, id, LARGE_PREV));
			views.setOnClickPendingIntent(R.id.refresh, widgetIntent(L1WidgetProviderLarge.class, id, LARGE_REFRESH));
		} else {
			views.setOnClickPendingIntent(R.id.next, widgetIntent(L1WidgetProvider.class, id, BASIC_NEXT));
			views.setOnClickPendingIntent(R.id.prev, widgetIntent(L1WidgetProvider.class, id, BASIC_PREV));
			views.setOnClickPendingIntent(R.id.refresh, widgetIntent(L1WidgetProvider.class, id, BASIC_REFRESH));
		}

		AppWidgetManager.getInstance(context).updateAppWidget(id, views);
	}

	// the data URI makes each pending intent unique per action and widget
	private PendingIntent widgetIntent(Class<?> provider, int id, int action) {
		Intent intent = new Intent(context, provider);
		intent.setAction(ACTION_WIDGET_RECEIVER);
		// Extras are not part of pending intent matching, so without a distinct data URI
		// FLAG_UPDATE_CURRENT would overwrite the extras of an earlier intent with these.
		intent.putExtra("do", action);
		intent.putExtra("largeWidget", provider == L1WidgetProviderLarge.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		intent.setData(Uri.withAppendedPath(Uri.parse("psginfo://widget/id/#" + action), String.valueOf(id)));
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
