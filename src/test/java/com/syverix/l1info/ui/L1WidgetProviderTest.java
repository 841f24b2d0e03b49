/*
 * Drives both widget providers end to end. Widgets are created on Robolectric's widget host, the
 * service run by AppHost fetches from the stub server, and assertions read the views the host
 * inflated. The basic widget must first show a news row seeded in the database, then the service's
 * messages after a refresh, page with next and prev, and be dropped from WidgetsUpdater once
 * deleted. The large widget runs on both home and lock screen. The tests check its alarm clock,
 * match text, radio button mirrored across instances, refresh intent and hour display.
 */
package com.syverix.l1info.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.syverix.l1info.AppHost;
import com.syverix.l1info.L1InfoServiceTest;
import com.syverix.l1info.R;
import com.syverix.l1info.helpers.DataBase;
import com.syverix.l1info.helpers.L1IFace;
import com.syverix.l1info.helpers.L1Message;
import com.syverix.l1info.helpers.WidgetsUpdater;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Both widgets on a host (Robolectric's ShadowAppWidgetManager), drawn by the service that AppHost runs. */
@RunWith(RobolectricTestRunner.class)
public class L1WidgetProviderTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the app's AppWidgetManager; it creates the widgets and keeps the views built from
	 * their latest RemoteViews.
	 */
	private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
	private final DataBase db = new DataBase(app);

	/**
	 * Stops the service that AppHost started, then closes this test's own DataBase helper.
	 */
	@After
	public void tearDown() {
		L1InfoServiceTest.stop();
		db.close();
	}

	private String text(int widget, int id) {
		return ((TextView) host.getViewFor(widget).findViewById(id)).getText().toString();
	}

	/**
	 * performClick fires the PendingIntent behind the button. Running AppHost for a second then
	 * lets the service handle it and redraw before the next assertion.
	 */
	private void click(int widget, int id) {
		host.getViewFor(widget).findViewById(id).performClick();
		AppHost.run(Duration.ofSeconds(1));
	}

	/**
	 * Binds the running service and casts its binder to L1IFace to read the messages it holds.
	 */
	private List<L1Message> messages() {
		return ((L1IFace) AppHost.service.get().onBind(new Intent())).getMessages();
	}

	@Test
	public void basicWidgetShowsNewsMovesRefreshesAndStaysDeleted() {
		// A news row written straight into the database must be the title shown once the first
		// update has finished.
		db.addNews("Actu Club", "http://127.0.0.1:8765", "rss", "Nouvelle en base", "http://127.0.0.1:8765/articles/0.html",
				"Texte", new Date(), "");
		db.dbUpdates("news");
		AppHost.boot();
		int w = host.createWidget(L1WidgetProvider.class, R.layout.widget);
		// Keeps the service intent started for the new widget, so it can be replayed after the
		// deletion.
		Intent update = shadowOf(app).peekNextStartedService();
		// Waits until the calendar has a recorded update time in the database.
		L1InfoServiceTest.until(() -> !db.getLastDBUpdate("calendar").isEmpty());
		assertEquals("Nouvelle en base", text(w, R.id.Title));

		click(w, R.id.refresh);
		// At least two messages are needed for next and prev to move between different titles.
		L1InfoServiceTest.until(() -> messages().size() > 1);
		AppHost.run(Duration.ofSeconds(1));
		assertEquals(messages().get(0).getTitle(), text(w, R.id.Title));
		click(w, R.id.next);
		assertEquals(messages().get(1).getTitle(), text(w, R.id.Title));
		click(w, R.id.prev);
		assertEquals(messages().get(0).getTitle(), text(w, R.id.Title));

		// The delete broadcast goes straight to the provider with this widget's id.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setComponent(new ComponentName(app, L1WidgetProvider.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, w));
		AppHost.run(Duration.ofSeconds(1));
		AppHost.service.withIntent(update).startCommand(0, 1); // the one-minute rerun of the widget's first update
		// widgetsUpdater is a private field of the service, so it is read by reflection.
		assertFalse(((WidgetsUpdater) ReflectionHelpers.getField(AppHost.service.get(), "widgetsUpdater")).hasWidget(w));
	}

	@Test
	public void largeAndLockScreenWidgets() throws Exception {
		// The radio stream is registered as a ten-minute (600000 ms) playable clip so the radio
		// buttons can start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.radio_url)),
				new ShadowMediaPlayer.MediaInfo(600000, 0));
		AppHost.boot();
		int w = host.createWidget(L1WidgetProviderLarge.class, R.layout.widget_large);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Fires the first scheduled alarm by hand and idles the main looper so the provider can
		// decide whether to schedule another.
		shadowOf(alarms).peekNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(alarms).peekNextScheduledAlarm()); // a lone home-screen instance stops the clock
		int k = host.createWidget(L1WidgetProviderLarge.class, R.layout.keyguard_widget_large);
		// Giving the second widget the keyguard host category makes it the lock-screen instance.
		Bundle keyguard = new Bundle();
		keyguard.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
		AppWidgetManager.getInstance(app).updateAppWidgetOptions(k, keyguard);
		// Waits until both instances show a match, the service holds at least two messages and the
		// calendar has been fetched.
		L1InfoServiceTest.until(() -> !text(w, R.id.VS).isEmpty() && !text(k, R.id.VS).isEmpty() && messages() != null && messages().size() > 1
				&& !db.getLastDBUpdate("calendar").isEmpty());
		String vs = (String) ((L1IFace) AppHost.service.get().onBind(new Intent())).getNextContest().get("vs");
		assertEquals(vs, text(w, R.id.VS));
		assertEquals(vs, text(k, R.id.VS));
		assertEquals("", text(w, R.id.Score)); // not kicked off yet

		// The radio state is mirrored: a click on the home widget shows pause on the lock-screen
		// one, and a click there shows play back on the home one.
		click(w, R.id.radio);
		AppHost.run(Duration.ofSeconds(1));
		assertEquals(android.R.drawable.ic_media_pause,
				shadowOf(((ImageView) host.getViewFor(k).findViewById(R.id.radio)).getDrawable()).getCreatedFromResId());
		click(k, R.id.radio);
		assertEquals(android.R.drawable.ic_media_play,
				shadowOf(((ImageView) host.getViewFor(w).findViewById(R.id.radio)).getDrawable()).getCreatedFromResId());

		click(w, R.id.next);
		assertEquals(messages().get(1).getTitle(), text(w, R.id.Title));
		click(w, R.id.prev);
		assertEquals(messages().get(0).getTitle(), text(w, R.id.Title));

		// The click is followed only by a looper idle, not AppHost.run, so the refresh intent is
		// the next started service. It must carry this widget's id and forceDBUpdate true.
		host.getViewFor(k).findViewById(R.id.refresh).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent refresh = shadowOf(app).peekNextStartedService();
		assertEquals(k, refresh.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(refresh.getBooleanExtra("forceDBUpdate", false));
		AppHost.run(Duration.ofSeconds(1));

		shadowOf(alarms).peekNextScheduledAlarm().operation.send(); // the lock-screen instance started it again
		AppHost.run(Duration.ofSeconds(1));
		// The lock-screen clock shows the current hour in two-digit 24-hour form.
		assertEquals(new SimpleDateFormat("HH").format(new Date()), text(k, R.id.hours));
		assertEquals(vs, text(k, R.id.VS));
		assertNotNull(shadowOf(alarms).peekNextScheduledAlarm()); // the home-screen instance leaves the clock running
	}
}
