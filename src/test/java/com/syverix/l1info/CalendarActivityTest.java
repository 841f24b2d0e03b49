/*
 * Runs the calendar and stadium-access screens against a service that AppHost boots fresh before
 * each test, waiting with runUntil wherever a condition can be checked. Tests read the service's
 * dates, a list of string-keyed maps, through L1IFace. They compare them with the list rows, the
 * reader dialog's WebView HTML, menus, notifications and started intents. Alarm tests read the map
 * the app serializes into its private data directory. Map tests choose HERE by declaring a shared
 * library or Google by installing a package. State such as the radio outlasts a test, so tests
 * that change it put it back.
 */
package com.syverix.l1info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsService;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.here.android.common.GeoCoordinate;
import com.here.android.mapping.MapMarker;
import com.here.android.mapping.MapObject;
import com.here.android.mapping.MapPolyline;
import com.here.android.restricted.mapping.Map;
import com.syverix.l1info.helpers.DataBase;
import com.syverix.l1info.helpers.L1IFace;
import com.syverix.l1info.ui.fragments.MapsFragmentGoogle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The calendar as a user runs it: the service fetches the club's matches from the replacement
 * server (15 played, the next one 30 to 45 minutes away, one a week), the screen lists them.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {
	/**
	 * The 15 played matches take rows 0 to 14, so row 15 is the next match.
	 */
	private static final int NEXT = 15;
	private final Application app = RuntimeEnvironment.getApplication();
	private L1IFace service;

	@Before
	public void setUp() {
		// The binder that onBind returns is used through L1IFace, the same interface the screen
		// calls.
		service = (L1IFace) AppHost.boot().onBind(null);
	}

	private CalendarActivity open() throws Exception {
		// The screen opens only once the service has dates, so its first fill has rows. The wait
		// afterwards lets its own refresh finish.
		AppHost.runUntil(() -> service.getDates(false).size() > 0);
		CalendarActivity a = AppHost.open(new Intent(app, CalendarActivity.class));
		idle(a);
		return a;
	}

	/** Waits for the page's own refresh to end: the page skips a refresh asked while one runs. */
	private static void idle(CalendarActivity a) {
		// runUntil gives up after a minute of real time, so a dialog that never closes makes later
		// asserts fail instead of hanging the test.
		AppHost.runUntil(() -> !a.dialog.isShowing());
	}

	private static ListView list(CalendarActivity a) {
		return a.findViewById(R.id.MAINLIST);
	}

	private static Dialog read(CalendarActivity a, int row) {
		// Position and id are both the row. The reader the click opens is the latest dialog.
		list(a).performItemClick(null, row, row);
		return ShadowDialog.getLatestDialog();
	}

	private static String html(Dialog reader) {
		return shadowOf((WebView) reader.findViewById(R.id.WebView)).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Searches depth-first for a TextView whose text matches exactly, returning the first one in
	 * child order or null. Dialog buttons are clicked by their label this way.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void menu(CalendarActivity a, int id, final int row) {
		// The menu info names the row the way a long-press on that row would; the target view is
		// null.
		a.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, row, row);
			}
		});
	}

	@Test
	public void listShowsTheMatchesWithTheNextOneHighlightedAndResults() throws Exception {
		CalendarActivity a = open();
		ListView list = list(a);
		// One row for each match the replacement server serves.
		assertEquals(38, list.getCount());
		View next = list.getAdapter().getView(NEXT, null, list);
		// Only the next match gets the strong background, and the list is scrolled far enough that
		// it is visible.
		assertEquals(a.getColor(R.color.strong), ((ColorDrawable) next.findViewById(R.id.item_content).getBackground()).getColor());
		assertTrue(list.getLastVisiblePosition() >= NEXT);
		View played = list.getAdapter().getView(0, null, list);
		// A played row shows a score such as "2 - 1", while the next match shows an empty score.
		assertTrue(((TextView) played.findViewById(R.id.Score)).getText().toString().matches("\\d - \\d"));
		assertEquals("", ((TextView) next.findViewById(R.id.Score)).getText().toString());
	}

	@Test
	public void readerShowsTheMatchSwipesAndShares() throws Exception {
		CalendarActivity a = open();
		HashMap<String, Object> played = service.getDates(false).get(0);
		String page = html(read(a, 0));
		// The page shows the round ("° journée"), the opponent, the home goals in a strong tag and
		// the ball image.
		assertTrue(page.contains(played.get("day") + "° journée") && page.contains((String) played.get("vs")));
		assertTrue(page.contains(">" + played.get("gh") + "</strong>") && page.contains("ballon.png"));
		assertFalse(page.contains("tickets?url=")); // played: no ticket link
		String future = html(read(a, NEXT + 1)); // channels "5;7" of the replacement server
		assertTrue(future.contains("canal_plus_sport.png") && future.contains("sport_plus.png"));
		assertFalse(future.contains("ballon.png"));

		// A swipe from x 300 to x 100 over 100 ms replaces the reader with a new dialog for the
		// following match, row NEXT+2 after NEXT+1.
		Dialog reader = ShadowDialog.getLatestDialog();
		reader.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
		reader.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 200, 100, 0));
		reader.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 100, 0));
		Dialog swiped = ShadowDialog.getLatestDialog();
		assertNotSame(reader, swiped);
		assertEquals(service.getDates(false).get(NEXT + 2).get("mDate"), ((TextView) swiped.findViewById(R.id.Title)).getText());

		// Share starts a chooser. The text inside it is the opponent, a space, the date, then "\n
		// via L1 Info".
		swiped.findViewById(R.id.main_btn_share).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(service.getDates(false).get(NEXT + 2).get("vs") + " " + service.getDates(false).get(NEXT + 2).get("mDate")
				+ "\n via L1 Info", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void ticketLinkOpensInTheAppBrowserThenInACustomTab() throws Exception {
		CalendarActivity a = open();
		int row = NEXT;
		// A missing ticket is stored as the text "null", not as a null reference. The loop finds
		// the first upcoming match that has a ticket.
		while ("null".equals(service.getDates(false).get(row).get("ticket_url"))) {
			row++;
		}
		Dialog reader = read(a, row);
		String url = a.getString(R.string.ticket_affiliate_url, Uri.encode((String) service.getDates(false).get(row).get("ticket_url")));
		assertTrue(html(reader).contains("href=\"" + url + "\""));
		WebView page = reader.findViewById(R.id.WebView);
		// With no custom-tabs browser installed, the link opens L1BrowserActivity and passes the
		// URL as "tickets_url".
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(L1BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(url, browser.getStringExtra("tickets_url"));

		// a browser that serves custom tabs: bound at the next click, used once connected
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// The browser has an activity for http VIEW intents and a service for the custom-tabs
		// connection. Binding that service hands over the TabsService stub.
		ComponentName view = new ComponentName("org.browser", "org.browser.View");
		ComponentName tabs = new ComponentName("org.browser", "org.browser.Tabs");
		pm.addActivityIfNotPresent(view);
		IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
		http.addCategory(Intent.CATEGORY_DEFAULT);
		http.addDataScheme("http");
		pm.addIntentFilterForActivity(view, http);
		pm.addServiceIfNotPresent(tabs);
		pm.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
		Intent connection = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("org.browser");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(connection, tabs, new TabsService());
		// This click still opens L1BrowserActivity, because the binding only starts with it. After
		// half a second of looper time the connection is up, so the third click starts a VIEW
		// intent for the URL with a session extra.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		assertEquals(L1BrowserActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		AppHost.run(Duration.ofMillis(500));
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		Intent tab = shadowOf(a).getNextStartedActivity();
		assertEquals(Uri.parse(url), tab.getData());
		assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
	}

	/**
	 * Answers every call with success, or with null or 0 where the result is not a flag, so that
	 * the connection and the session both succeed.
	 */
	private static class TabsService extends ICustomTabsService.Stub {
		public boolean warmup(long flags) { return true; }
		public boolean newSession(ICustomTabsCallback cb) { return true; }
		public boolean mayLaunchUrl(ICustomTabsCallback cb, Uri url, Bundle extras, List<Bundle> others) { return true; }
		public Bundle extraCommand(String name, Bundle args) { return null; }
		public boolean updateVisuals(ICustomTabsCallback cb, Bundle bundle) { return true; }
		public boolean requestPostMessageChannel(ICustomTabsCallback cb, Uri origin) { return true; }
		public int postMessage(ICustomTabsCallback cb, String message, Bundle extras) { return 0; }
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, ArrayList<Object>> alarms() throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(app.getDir("data", Context.MODE_PRIVATE), "map")))) {
			return (HashMap<String, ArrayList<Object>>) in.readObject();
		}
	}

	/**
	 * The alarm dialog opens from the row's context menu. The spinner takes a period index, and
	 * the box chooses whether the radio is started.
	 */
	private static void setAlarm(CalendarActivity a, int row, int period, boolean radio) throws Exception {
		menu(a, R.id.alarm, row);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.spinner1)).setSelection(period);
		((CheckBox) dialog.findViewById(R.id.checkBox1)).setChecked(radio);
		// The wait lets the page's refresh end before OK is clicked by its label.
		idle(a);
		find(dialog.getWindow().getDecorView(), a.getString(android.R.string.ok)).performClick();
	}

	/**
	 * Returns the resource the row's alarm icon was created from: ic_popup_reminder with an alarm,
	 * bg1px without one.
	 */
	private static int alarmIcon(CalendarActivity a, int row) {
		ImageView icon = list(a).getAdapter().getView(row, null, list(a)).findViewById(R.id.alarm);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void alarmsAreSetAndDeletedFromTheMenuAndFiredByTheService() throws Exception {
		CalendarActivity a = open();
		setAlarm(a, NEXT + 1, 3, false);
		AppHost.runUntil(() -> alarmIcon(a, NEXT + 1) == android.R.drawable.ic_popup_reminder);
		assertEquals(android.R.drawable.ic_popup_reminder, alarmIcon(a, NEXT + 1));
		menu(a, R.id.alarm, NEXT + 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Reopening the dialog shows the saved period, index 3.
		assertEquals(3, ((Spinner) dialog.findViewById(R.id.spinner1)).getSelectedItemPosition());
		idle(a);
		find(dialog.getWindow().getDecorView(), a.getString(R.string.alarm_delete)).performClick();
		AppHost.runUntil(() -> alarmIcon(a, NEXT + 1) == R.drawable.bg1px);
		assertEquals(R.drawable.bg1px, alarmIcon(a, NEXT + 1));
		// Deleting the alarm also drops it from the saved file.
		assertFalse(alarms().containsKey(service.getDates(false).get(NEXT + 1).get("day")));

		setAlarm(a, NEXT, 2, true); // one hour before a match 30 to 45 minutes away
		String day = (String) service.getDates(false).get(NEXT).get("day");
		// Index 2 gives 3600000 ms, one hour, with the radio flag on.
		assertEquals(Arrays.asList("3600000", true), alarms().get(day));
		Field check = L1InfoService.class.getDeclaredField("checkAlarms"); // what the service's one-minute tick runs
		check.setAccessible(true);
		((Runnable) check.get(AppHost.service.get())).run();
		// The match is 30 to 45 minutes away, which is within the hour. The check therefore posts
		// a notification, starts the radio and removes the alarm from the file.
		AppHost.run(Duration.ofSeconds(1));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification alarm = null;
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// Keeps the last notification with this text, and its title must be the match's
			// opponent.
			alarm = "Le match commence dans 1 heure".equals(shadowOf(n).getContentText().toString()) ? n : alarm;
		}
		assertEquals(new DataBase(app).getContest(Integer.parseInt(day)).get("vs"), shadowOf(alarm).getContentTitle().toString());
		assertTrue(service.getRadioStatus());
		assertFalse(alarms().containsKey(day));
		service.radioPlayPause(); // the user stops it: the radio state is shared by later tests
		AppHost.run(Duration.ofMillis(500));
		assertFalse(service.getRadioStatus());
	}

	@Test
	public void refreshButtonAndPullFetchTheCalendarAgain() throws Exception {
		CalendarActivity a = open();
		// The service replaces its date list with a new object on each fetch, so a change of
		// identity shows a fetch took place.
		Object before = service.getDates(false);
		a.findViewById(R.id.refresh).performClick();
		AppHost.runUntil(() -> service.getDates(false) != before);
		Object refreshed = service.getDates(false);
		assertNotSame(before, refreshed);
		// The page skips a refresh asked while one is running, so this waits before the pull.
		idle(a);
		a.onRefresh(); // what the pulled SwipeRefreshLayout calls
		AppHost.runUntil(() -> service.getDates(false) != refreshed);
		assertNotSame(refreshed, service.getDates(false));
	}

	@Test
	public void serviceUpdatesReachTheListAfterAPause() throws Exception {
		open();
		// A second screen is opened after the first. After pause and resume, a forced fetch must
		// still give it a new adapter.
		ActivityController<CalendarActivity> c = Robolectric.buildActivity(CalendarActivity.class).setup();
		AppHost.run(Duration.ofSeconds(2));
		c.pause().resume();
		Object before = list(c.get()).getAdapter();
		service.getDates(true); // as a widget's refresh does
		AppHost.runUntil(() -> before != list(c.get()).getAdapter());
		assertNotSame(before, list(c.get()).getAdapter());
	}

	@Test
	public void aMatchWithoutStadiumHasNoStadiumAccess() throws Exception {
		CalendarActivity a = open();
		// The map changed here is the one the screen reads, so stadium 0 removes the
		// stadium-access button and the <em> part.
		service.getDates(false).get(NEXT).put("stadium", 0);
		Dialog reader = read(a, NEXT);
		assertNull(find(reader.getWindow().getDecorView(), a.getString(R.string.stadium_access)));
		assertFalse(html(reader).contains("<em"));
	}

	@Test
	public void aCalendarTheServerCannotGiveIsRetriedThenReported() throws Exception {
		// With no active network the service cannot fetch, so the list stays empty and the
		// loading-error toast is shown.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		CalendarActivity a = AppHost.open(new Intent(app, CalendarActivity.class));
		AppHost.run(Duration.ofSeconds(3));
		assertEquals(0, list(a).getCount());
		assertEquals(a.getString(R.string.calendar_loading_error_toast), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the next match's reader, checks the stadium name in parentheses, clicks stadium access
	 * and returns the intent it starts.
	 */
	private Intent stadiumAccess() throws Exception {
		CalendarActivity a = open();
		Dialog reader = read(a, NEXT);
		assertTrue(html(reader).contains("(" + new DataBase(app).getStadium((Integer) service.getDates(false).get(NEXT).get("stadium")).get("name") + ")"));
		find(reader.getWindow().getDecorView(), a.getString(R.string.stadium_access)).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void stadiumAccessWithoutMapsIsAGeoChooser() throws Exception {
		Intent chooser = stadiumAccess();
		HashMap<String, Object> stadium = new DataBase(app).getStadium((Integer) service.getDates(false).get(NEXT).get("stadium"));
		// The coordinates are parsed to double and printed again, so the URI carries Java's double
		// text. The query adds the name in parentheses, and z=16 sets the zoom.
		String at = Double.parseDouble((String) stadium.get("lat")) + "," + Double.parseDouble((String) stadium.get("lon"));
		assertEquals(Uri.parse("geo:" + at + "?q=" + Uri.encode(at + "(" + stadium.get("name") + ")") + "&z=16"),
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
	}

	/**
	 * Returns the first view of the type in depth-first order, the view itself included, or null.
	 */
	private static <T extends View> T view(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = view(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Casts the engine map of the first HERE MapView in the window so that its objects can be
	 * listed.
	 */
	private static Map hereMap(StadiumAccessActivity s) {
		return (Map) view(s.getWindow().getDecorView(), com.here.android.mapping.MapView.class).getMap();
	}

	private static void moveTo(StadiumAccessActivity s, double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		shadowOf((LocationManager) s.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/**
	 * Returns the last object of the type in map order, so after a new route this gives the newest
	 * polyline.
	 */
	private static <T> T last(Map map, Class<T> type) {
		T found = null;
		for (MapObject o : map.getMapObjects()) {
			found = type.isInstance(o) ? type.cast(o) : found;
		}
		return found;
	}

	/** The latitude the drawn route starts from, 0 when none is drawn. */
	private static double routeStart(Map map) {
		MapPolyline route = last(map, MapPolyline.class);
		return route == null ? 0 : route.getPolyline().getAllPoints().get(0).getLatitude();
	}

	@Test
	public void stadiumAccessOnHereShowsTheStadiumMyLocationAndTheRoute() throws Exception {
		// The declared shared library makes stadium access use the HERE map. The intent carries
		// the stadium id.
		shadowOf(app.getPackageManager()).addSystemSharedLibraryName("com.here.android");
		Intent intent = stadiumAccess();
		assertEquals(service.getDates(false).get(NEXT).get("stadium"), intent.getIntExtra("stadiumId", 0));
		StadiumAccessActivity s = AppHost.open(intent);
		// The fix asks for a route to the stadium. The wait ends once a polyline is drawn; it
		// starts near the fix and ends at the stadium's longitude.
		moveTo(s, 48.85, 2.35);
		AppHost.runUntil(() -> routeStart(hereMap(s)) != 0);
		HashMap<String, Object> stadium = new DataBase(app).getStadium(intent.getIntExtra("stadiumId", 0));
		assertEquals(Double.parseDouble((String) stadium.get("lat")), last(hereMap(s), MapMarker.class).getCoordinate().getLatitude(), 1e-6);
		List<GeoCoordinate> points = last(hereMap(s), MapPolyline.class).getPolyline().getAllPoints();
		assertEquals(48.85, points.get(0).getLatitude(), 1e-3);
		assertEquals(Double.parseDouble((String) stadium.get("lon")), points.get(points.size() - 1).getLongitude(), 1e-3);
	}

	@Test
	public void stadiumMapOnHereRoutesAgainWhenTheUserComesBackAndNotOnceLeft() throws Exception {
		shadowOf(app.getPackageManager()).addSystemSharedLibraryName("com.here.android");
		open();
		ActivityController<StadiumAccessActivity> c = Robolectric.buildActivity(StadiumAccessActivity.class).setup();
		moveTo(c.get(), 48.85, 2.35);
		AppHost.runUntil(() -> routeStart(hereMap(c.get())) != 0);
		// After leaving and coming back, a new fix must give a new route that starts at 48.80.
		c.pause().stop().restart().resume();
		moveTo(c.get(), 48.80, 2.30);
		AppHost.runUntil(() -> Math.abs(routeStart(hereMap(c.get())) - 48.80) < 1e-3);
		assertEquals(48.80, routeStart(hereMap(c.get())), 1e-3);

		// This time the route is asked for, then the screen is destroyed before the answer
		// arrives. There is no assert, so the test passes as long as running the looper afterwards
		// throws nothing.
		c.pause().stop().restart().resume();
		moveTo(c.get(), 48.70, 2.30);
		shadowOf(android.os.Looper.getMainLooper()).idle(); // the route is asked for, then the user leaves
		c.pause().stop().destroy();
		AppHost.run(Duration.ofSeconds(2));
	}

	@Test
	public void stadiumAccessWithPlayServicesUsesTheGoogleMap() throws Exception {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// A package with this name makes stadium access use MapsFragmentGoogle in map_container.
		shadowOf(app.getPackageManager()).installPackage(gms);
		StadiumAccessActivity s = AppHost.open(stadiumAccess());
		assertTrue(s.getSupportFragmentManager().findFragmentById(R.id.map_container) instanceof MapsFragmentGoogle);
	}

	@Test
	public void stadiumMapOnGoogleDrawsNoRouteOnceTheUserLeft() throws Exception {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		open();
		ActivityController<StadiumAccessActivity> c = Robolectric.buildActivity(StadiumAccessActivity.class).setup();
		// The SupportMapFragment is the child fragment with id map.
		SupportMapFragment map = (SupportMapFragment) c.get().getSupportFragmentManager()
				.findFragmentById(R.id.map_container).getChildFragmentManager().findFragmentById(R.id.map);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		// Play Services hands the fix to the map's listener: the route is asked for, then the user leaves
		ReflectionHelpers.<GoogleMap.OnMyLocationChangeListener>getField(map.getMap(), "myLocationChangeListener")
				.onMyLocationChange(fix);
		// A real-time wait with no looper running. After it the screen is destroyed and the looper
		// is run, and nothing may throw.
		Thread.sleep(2000);
		c.pause().stop().destroy();
		AppHost.run(Duration.ofSeconds(2));
	}

	@Test
	public void stadiumMapOnHereBeforeTheStadiumsAreKnownShowsNoMarker() throws Exception {
		shadowOf(app.getPackageManager()).addSystemSharedLibraryName("com.here.android");
		// With no network the stadiums are never fetched, and the intent has no stadium id, so no
		// engine object may be a marker.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		StadiumAccessActivity s = AppHost.open(new Intent(app, StadiumAccessActivity.class));
		for (MapObject o : ((Map) view(s.getWindow().getDecorView(), com.here.android.mapping.MapView.class).getMap()).getMapObjects()) {
			assertFalse(o instanceof MapMarker);
		}
	}
}
