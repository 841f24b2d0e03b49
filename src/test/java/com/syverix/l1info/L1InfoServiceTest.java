/*
 * Tests the background service's minute cycle. Each test seeds DataBase tables or preferences, may
 * drop the active network, boots the service through the app host and runs the scheduler. It then
 * checks update stamps, binder results or posted notifications. tearDown cancels the timer, resets
 * the static low-battery flag and closes the database. until polls in half-second scheduler steps
 * for up to a minute and then asserts, and binder() reaches the service's L1IFace methods.
 */
package com.syverix.l1info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.syverix.l1info.helpers.DataBase;
import com.syverix.l1info.helpers.JSONRequest;
import com.syverix.l1info.helpers.L1IFace;
import com.syverix.l1info.helpers.RadioPlayer;
import com.syverix.l1info.helpers.RadioPlayerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The service as the app starts it (AppHost), fed by the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class L1InfoServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final DataBase db = new DataBase(app);
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@After
	public void tearDown() {
		stop();
		// BATTERY_LOW is static, so a value left by one test would otherwise carry into the next.
		ReflectionHelpers.setStaticField(L1InfoService.class, "BATTERY_LOW", false);
		db.close();
	}

	/** The service is not destroyed between tests: its timer is stopped here so that it does not tick into later tests. */
	public static void stop() {
		((Timer) ReflectionHelpers.getField(AppHost.service.get(), "timer")).cancel();
	}

	public static void until(BooleanSupplier done) {
		// Each step advances the scheduler by 500 ms; the loop ends when the condition holds or a
		// minute by System.currentTimeMillis passes, and the final assert fails the test in that
		// case.
		for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			AppHost.run(Duration.ofMillis(500));
		}
		assertTrue(done.getAsBoolean());
	}

	private L1IFace binder() {
		return (L1IFace) AppHost.service.get().onBind(new Intent());
	}

	static void offline(Context context) {
		// A null active network info on the ConnectivityManager shadow simulates having no
		// connection.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/**
	 * Seeds one stored news item and records an update of the news table through dbUpdates.
	 */
	private void seedNews() {
		db.addNews("Actu Club", "http://127.0.0.1:8765", "rss", "Nouvelle en base", "http://127.0.0.1:8765/articles/0.html",
				"Texte", new Date(), "");
		db.dbUpdates("news");
	}

	@Test
	public void everyMinuteFetchesAndStoresWhatIsStale() throws Exception {
		db.addClub(1, "Club en base", "Ville");
		db.dbUpdates("clubs");
		// The season is cleared so the assertion below shows that the cycle set it from the season
		// request.
		L1InfoActivity.SEASON = "";
		AppHost.boot();
		// Waits until the stats stamp is set, the binder reports 38 dates and at least one title,
		// i.e. the fetch has stored its data.
		until(() -> !db.getLastDBUpdate("stats").isEmpty() && binder().getDates(false).size() == 38
				&& binder().getTitles(false).size() > 0);
		assertEquals(new JSONRequest(app).getCurrentSeason().getJSONObject("result").getString("season"),
				L1InfoActivity.SEASON);
		// The club seeded before boot keeps its stored name, while its stadium and the players
		// stamp are filled in by the fetch.
		assertEquals("Club en base", db.getClub(1).get("name"));
		assertEquals("Parc des Princes", db.getStadiumForClub(1).get("name"));
		assertNotEquals("", db.getLastDBUpdate("players"));
		// The scoreboard cursor is counted and then closed by try-with-resources.
		try (Cursor away = db.getScoreBoard(3)) {
			assertEquals(20, away.getCount());
		}
	}

	@Test
	public void offlineReadsNewsAndCalendarBackFromTheDatabase() {
		seedNews();
		db.addContest(1, "1", new Date(), "1", "2", "0", "0", "0", "0", "0", "0", "0", 1, null);
		offline(app);
		AppHost.boot();
		AppHost.run(Duration.ofSeconds(5));
		// With no network the clubs and calendar stamps stay empty, yet the binder still returns
		// the seeded news and contest.
		assertEquals("", db.getLastDBUpdate("clubs"));
		assertEquals("", db.getLastDBUpdate("calendar"));
		assertEquals("Nouvelle en base", binder().getTitles(false).get(0).get("title"));
		assertEquals("1", binder().getNextContest().get("day"));
	}

	@Test
	public void lowBatterySkipsTheUpdate() {
		// Level 30 on a scale of 200 is 15 percent; at that level every stamp must stay empty,
		// meaning the update was skipped.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
				.putExtra(BatteryManager.EXTRA_SCALE, 200));
		AppHost.boot();
		AppHost.run(Duration.ofSeconds(5));
		assertEquals("", db.getLastDBUpdate("clubs"));
		assertEquals("", db.getLastDBUpdate("news"));
	}

	@Test
	public void goalAlertAndUpdateNotifications() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("goalAlert", true)
				.putBoolean("checkUpdate", false).commit();
		// A contest dated twenty minutes back, with goal alerts enabled, must yield a goal
		// notification reading 1 - 0 right at boot.
		db.addContest(1, "1", new Date(System.currentTimeMillis() - 20 * 60000), "1", "2", "0", "1", "0", "0", "0", "0",
				"0", 1, null);
		offline(app);
		AppHost.boot();
		Notification goal = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("1 - 0", goal.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// A manual check adds a second notification; whichever is not the goal alert must carry
		// the update title and open the store page of this package.
		binder().checkUpdate();
		until(() -> shadowOf(nm).getAllNotifications().size() == 2);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (!"1 - 0".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
				assertEquals(app.getString(R.string.checkUpdateTitle), n.extras.getCharSequence(Notification.EXTRA_TITLE));
				assertEquals("market://details?id=" + app.getPackageName(),
						shadowOf(n.contentIntent).getSavedIntent().getDataString());
			}
		}
	}

	@Test
	public void alarmFiresWhenTheShortStoredCalendarLacksTheDayOfAnotherAlarm() throws Exception {
		db.addContest(1, "1", new Date(System.currentTimeMillis() + 24 * 3600000), "1", "2", "0", "0", "0", "0", "0", "0",
				"0", 1, null);
		db.addContest(2, "2", new Date(System.currentTimeMillis() + 30 * 60000), "3", "4", "0", "0", "0", "0", "0", "0",
				"0", 1, null);
		// The map is serialized to the file the service reads from its data directory; keys are
		// days, each with a millisecond offset string and a flag.
		HashMap<String, ArrayList<Object>> alarms = new HashMap<>();
		alarms.put("11", new ArrayList<>(List.of("3600000", false))); // a day the calendar lacks, checked first
		alarms.put("2", new ArrayList<>(List.of("3600000", false)));
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(app.getDir("data", Context.MODE_PRIVATE), "map")))) {
			out.writeObject(alarms);
		}
		offline(app);
		AppHost.boot();
		AppHost.run(Duration.ofSeconds(5));
		// Exactly one notification is expected, and its text is the plural hours string for 1.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertEquals(app.getResources().getQuantityString(R.plurals.gameStartInHours, 1, 1),
				shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void updateCheckComparesVersionsWithFewerParts() {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5"; // the server's is 2.5.0
		offline(app);
		AppHost.boot();
		binder().checkUpdate();
		until(() -> shadowOf(nm).getAllNotifications().size() == 1);
		assertEquals(app.getString(R.string.checkUpdateTitle),
				shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	@Test
	public void destroyStopsTheMinuteTimer() {
		offline(app);
		AppHost.boot();
		// The timer is read before destroy so the same instance can be tried afterwards.
		Timer timer = ReflectionHelpers.getField(AppHost.service.get(), "timer");
		AppHost.service.destroy();
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 0)); // a cancelled timer takes no task
	}

	@Test
	public void radioByIntentBinderAndCalls() {
		// Registers a ten-minute media entry for the radio URL so the MediaPlayer shadow can
		// prepare that source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.radio_url)),
				new ShadowMediaPlayer.MediaInfo(600000, 0));
		final List<Boolean> heard = new ArrayList<>();
		offline(app);
		AppHost.boot();
		binder().addRadioPlayerListenerService(new RadioPlayerListener() {
			@Override
			public boolean onRadioStatusChange(boolean on) {
				heard.add(on);
				return false;
			}

			@Override
			public void onRadioPlayerError(Exception e) {
			}
		});
		// Start, toggle, toggle and stop by intent extras give true, false, true, false;
		// play/pause adds true, a ringing call false, idle true and radioStop false, eight entries
		// in all.
		for (String extra : new String[] {"startRadio", "toggleRadio", "toggleRadio", "stopRadio"}) {
			app.startService(new Intent(app, L1InfoService.class).putExtra(extra, true));
			AppHost.run(Duration.ofSeconds(1));
		}
		binder().radioPlayPause();
		AppHost.run(Duration.ofSeconds(1));
		assertTrue(binder().getRadioStatus());
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The ringing state stops the radio at once; returning to idle resumes it before the final
		// stop.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(!RadioPlayer.RADIO_IS_ON);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		AppHost.run(Duration.ofSeconds(1));
		binder().radioStop();
		assertEquals(List.of(true, false, true, false, true, false, true, false), heard);
	}
}
