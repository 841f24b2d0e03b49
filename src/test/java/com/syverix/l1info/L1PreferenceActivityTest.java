/*
 * Drives the settings screen through Robolectric as a user would: each test opens the header list,
 * taps a header to get its preference fragment, then taps rows or dialog entries. It then checks
 * what lands in the default shared preferences, the database, the files dir or other screens.
 * tapHeader and tap both idle the main looper after the click, so fragment transactions and
 * preference listeners have run before any assertion reads state. Header rows are fixed by
 * position (0 more, 1 theme, 2 feeds, 3 updates), as the first test asserts. Some tests boot the
 * service through AppHost to check that stored values change what it fetches.
 */
package com.syverix.l1info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.syverix.l1info.helpers.DataBase;
import com.syverix.l1info.helpers.L1Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class L1PreferenceActivityTest {

	/**
	 * JUnit builds a fresh instance for each test, and prefs is the same default store that the
	 * preference screens are seen to write to.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * setup() runs create, start, post-create, resume and visible, so the header list is already
	 * populated when this returns.
	 */
	private static L1PreferenceActivity openSettings() {
		return Robolectric.buildActivity(L1PreferenceActivity.class).setup().get();
	}

	/** Taps the settings header at the given row and returns the fragment it shows. */
	private static PreferenceFragment tapHeader(L1PreferenceActivity settings, int row) {
		// The row index doubles as the item id, and the view argument is null because only the
		// list's click listener matters.
		settings.getListView().performItemClick(null, row, row);
		shadowOf(Looper.getMainLooper()).idle();
		// Assumes the tapped header's fragment is the only one in the activity's fragment manager,
		// so index 0 is the one just shown.
		return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
	}

	/** Taps the row of the preference with this key. */
	private static void tap(PreferenceFragment fragment, String key) {
		ListView list = fragment.getView().findViewById(android.R.id.list);
		Preference preference = fragment.findPreference(key);
		// Finds the adapter position of the Preference by identity; a key whose preference is not
		// in this list clicks nothing, and the caller's later assertions fail instead.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, i);
			}
		}
		// Idling lets the work that the click posts, such as opening dialogs or running listeners,
		// finish before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensWithToolbarBackArrowAndFourHeaders() {
		L1PreferenceActivity settings = openSettings();
		List<String> headers = new ArrayList<>();
		for (int i = 0; i < settings.getListAdapter().getCount(); i++) {
			// Titles are resolved against the resources because a Header may hold a title resource
			// id rather than a string.
			headers.add(((PreferenceActivity.Header) settings.getListAdapter().getItem(i)).getTitle(app.getResources()).toString());
		}
		assertEquals(List.of(app.getString(R.string.pref_more), app.getString(R.string.pref_theme),
				app.getString(R.string.pref_feeds), app.getString(R.string.pref_updates)), headers);
		Toolbar toolbar = settings.findViewById(R.id.toolbar);
		assertEquals(app.getString(R.string.app_name), toolbar.getTitle());
		assertNotNull(toolbar.getNavigationIcon());
		// The navigation icon is an ImageButton child of the toolbar, and clicking it is expected
		// to finish the activity, as isFinishing checks.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		assertTrue(settings.isFinishing());
	}

	@Test
	public void clearDataEmptiesTheDatabaseAndFilesThenGreysItselfOut() throws Exception {
		// Seeds one club row and a file named alarms, so the clear action has both database and
		// file data to remove.
		DataBase db = new DataBase(app);
		db.addClub(1, "Club", "Ville");
		db.close();
		File file = new File(app.getFilesDir(), "alarms");
		// createNewFile returns false if the file already exists, so this also checks that the
		// files dir starts without it.
		assertTrue(file.createNewFile());

		PreferenceFragment more = tapHeader(openSettings(), 0);
		tap(more, "clearDB");

		// A new DataBase is opened after the tap, so the check reads what the clear left behind
		// rather than using a handle from before it.
		db = new DataBase(app);
		assertTrue(db.getClub(1).isEmpty());
		db.close();
		assertFalse(file.exists());
		// Once cleared, the preference disables itself and cannot be tapped a second time.
		assertFalse(more.findPreference("clearDB").isEnabled());
	}

	@Test
	public void darkThemeWritesTheDarkColoursAndScreensTakeThemOnTheirNextStart() {
		// The about screen is started before the theme changes, so the later restart shows whether
		// it rereads the colours when it starts rather than only when it is created.
		ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
		PreferenceFragment theme = tapHeader(openSettings(), 1);

		// Tapping darkTheme is expected to write five colour ints and switch useTheme on, both in
		// the store and on the visible switch.
		tap(theme, "darkTheme");
		assertEquals(app.getColor(R.color.darkbackground), prefs.getInt("custom_bg_color", 0));
		assertEquals(app.getColor(R.color.darkforeground), prefs.getInt("custom_fg_color", 0));
		assertEquals(app.getColor(R.color.lightgrey), prefs.getInt("custom_fg2_color", 0));
		assertEquals(app.getColor(R.color.strong), prefs.getInt("custom_fg_bold_color", 0));
		assertEquals(app.getColor(R.color.accent), prefs.getInt("custom_fg_accent_color", 0));
		assertTrue(prefs.getBoolean("useTheme", false));
		assertTrue(((TwoStatePreference) theme.findPreference("useTheme")).isChecked());

		// The same instance goes through pause, stop, restart, start and resume, as when the user
		// comes back to it; since nothing is recreated, only start-time code can apply the new
		// colours.
		about.pause().stop().restart().start().resume();
		AboutActivity screen = about.get();
		assertEquals(app.getColor(R.color.darkbackground), colour(screen.findViewById(R.id.mainLayout)));
		assertEquals(app.getColor(R.color.strong), colour(screen.findViewById(R.id.Header)));
		assertEquals(app.getColor(R.color.accent), colour(screen.findViewById(R.id.HeaderContainer)));
		assertEquals(app.getColor(R.color.accent), screen.getWindow().getStatusBarColor());

		// Turning useTheme off is expected to clear darkTheme too, so the two switches cannot
		// disagree.
		tap(theme, "useTheme");
		assertFalse(prefs.getBoolean("useTheme", true));
		assertFalse(prefs.getBoolean("darkTheme", true));
		assertFalse(((TwoStatePreference) theme.findPreference("darkTheme")).isChecked());
		about.pause().stop().restart().start().resume();
		// screen still refers to the same activity, because the controller restarted it rather
		// than building a new one.
		assertEquals(app.getColor(R.color.background), colour(screen.findViewById(R.id.mainLayout)));
	}

	/**
	 * Throws ClassCastException if the background is not a plain colour drawable.
	 */
	private static int colour(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	@Test
	public void aFeedSwitchedOffIsLeftOutOfTheNextNewsUpdate() {
		// The names in feedsNames double as the keys of the feed switches, and each switch starts
		// checked.
		String[] feeds = app.getResources().getStringArray(R.array.feedsNames);
		PreferenceFragment feedsScreen = tapHeader(openSettings(), 2);
		for (String feed : feeds) {
			assertTrue(((TwoStatePreference) feedsScreen.findPreference(feed)).isChecked());
		}
		tap(feedsScreen, feeds[1]);
		assertFalse(prefs.getBoolean(feeds[1], true));

		// Boots the service and waits until its first update has produced messages, then collects
		// the distinct feed names among them.
		L1InfoService.L1IBinder service = (L1InfoService.L1IBinder) AppHost.boot().onBind(null);
		AppHost.runUntil(() -> !service.getMessages().isEmpty());
		List<String> got = new ArrayList<>();
		for (L1Message m : service.getMessages()) {
			if (!got.contains(m.getFeed())) {
				got.add(m.getFeed());
			}
		}
		// Only feeds 0 and 2 are checked as present, and the failure message lists the feeds
		// actually seen.
		assertTrue(got.toString(), got.contains(feeds[0]) && got.contains(feeds[2]) && !got.contains(feeds[1]));
	}

	@Test
	public void updateSettingsAreStoredUnderTheKeysAndTypesTheCodeReads() {
		PreferenceFragment updates = tapHeader(openSettings(), 3);
		tap(updates, "update_period");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picks the first entry of the period list; the value is stored as a string and parsed
		// back, 900000 ms being 15 minutes.
		dialog.getListView().performItemClick(null, 0, 0);
		// Each of these switches starts on, so one tap turns it off; goalAlert is tapped but not
		// asserted below.
		for (String key : new String[] { "mobileNetwork", "checkUpdate", "goalAlert", "fullweb", "tooltips" }) {
			tap(updates, key);
		}
		// the reads of L1InfoService, BaseFeedParser, L1InfoActivity, SearchActivity and L1BaseActivity
		assertEquals(900000, Integer.parseInt(prefs.getString("update_period", "")));
		assertFalse(prefs.getBoolean("mobileNetwork", true));
		assertFalse(prefs.getBoolean("checkUpdate", true));
		assertFalse(prefs.getBoolean("fullweb", true));
		assertFalse(prefs.getBoolean("tooltips", true));

		L1InfoService service = AppHost.boot();
		// Five seconds give the service's first update time to run before the empty-list check.
		AppHost.run(Duration.ofSeconds(5));
		// no wifi here and the mobile network is refused: no news is fetched
		assertTrue(((L1InfoService.L1IBinder) service.onBind(null)).getMessages().isEmpty());
		HashMap<String, Object> game = new HashMap<>();
		game.put("vs", "A - B");
		game.put("gh", "1");
		game.put("gv", "0");
		// Only the return value of onScoreChange is checked, using a game map whose scores are
		// strings.
		assertTrue(service.onScoreChange(game));
	}

	@Test
	public void customFeedIsStoredUnderTheKeyTheFeedParserReads() {
		PreferenceFragment feedsScreen = tapHeader(openSettings(), 2);
		tap(feedsScreen, "customFeed");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((android.widget.EditText) dialog.findViewById(android.R.id.edit)).setText("http://127.0.0.1:8765/feeds/club.rss");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://127.0.0.1:8765/feeds/club.rss", prefs.getString("customFeed", ""));
	}
}
