/*
 * Runs the news list and its article reader end to end. Before each test the service is booted and
 * polled until the feeds are fetched; tests then toggle feed switches in the default preferences,
 * trigger updates, open NewsActivity through AppHost, and act on its list and on the latest
 * dialog. The static helpers are shared with SearchActivityTest, which is why they read the reader
 * and menus from ShadowDialog.getLatestDialog and keep the binder in a static field. Counts come
 * from the served feeds: eight items with all feeds on, six with the supporters feed off. After
 * each test the service's timer is cancelled by reflection.
 */
package com.syverix.l1info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syverix.l1info.ui.CustomDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/** The News screen as a user runs it, over the feeds of the replacement server (stubs/data/news.xml). */
@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {
	/**
	 * Titles of the newest and oldest served items, followed by the name of the feed that the
	 * tests switch off.
	 */
	static final String NEWEST = "Le groupe convoqu\u00e9 pour le prochain match";
	static final String OLDEST = "L'arbitrage vid\u00e9o \u00e0 l'essai";
	static final String FANS = "Tribune Supporters";
	/**
	 * Static so that the helpers called from SearchActivityTest see the binder that boot sets.
	 */
	static L1InfoService.L1IBinder service;

	/** The user starts the app: the service's first update fetches the feeds. */
	@Before
	public void bootAndFetchTheFeeds() {
		boot();
	}

	/** The tests do not destroy the service: its timer is stopped so that it does not tick into later tests. */
	@After
	public void stopTheService() {
		((Timer) ReflectionHelpers.getField(AppHost.service.get(), "timer")).cancel();
	}

	@Test
	public void listsTheFeedItemsNewestFirstLeavingOutAFeedTurnedOff() throws Exception {
		// The switch is turned off before the update, so it is that update which leaves the feed
		// out.
		feed(FANS, false);
		serviceUpdate();
		NewsActivity news = open(null);
		assertEquals(List.of(NEWEST, "Le calendrier des prochaines journ\u00e9es d\u00e9voil\u00e9",
				"Entra\u00eenement ouvert au public mercredi", "Un nouveau record d'affluence",
				"Le centre de formation r\u00e9compens\u00e9", OLDEST), column(news.mList, "title"));
		// The first row shows title, feed name and description in that order, and its picture is
		// visible.
		View row = news.mList.getChildAt(0);
		assertEquals(List.of(NEWEST, "Actu Club", "L'entra\u00eeneur a d\u00e9voil\u00e9 une liste de dix-huit joueurs."),
				AppHost.texts(row));
		assertEquals(View.VISIBLE, row.findViewById(R.id.picture).getVisibility());
	}

	@Test
	public void aServiceUpdateReplacesTheList() throws Exception {
		NewsActivity news = open(null);
		assertTrue(column(news.mList, "feed").contains(FANS));
		feed(FANS, false);
		serviceUpdate();
		// The open list is rebuilt when the service reports, dropping the two items of the
		// switched-off feed, from 8 rows to 6.
		assertEquals(6, news.mList.getCount());
	}

	@Test
	public void tappingAnItemOpensTheReaderThatSwipesAndReadsMoreOnTheFeed() throws Exception {
		NewsActivity news = open(null);
		// Tapping opens the reader dialog on the tapped item, and its page is HTML loaded with a
		// base URL.
		news.mList.performItemClick(news.mList.getChildAt(0), 0, 0);
		assertEquals(NEWEST, title());
		String page = page();
		assertTrue(page.contains("/pictures/pic1.jpg") && page.contains("dix-huit joueurs"));
		// Swiping right from the first item wraps round to the last one, OLDEST, and swiping left
		// comes back.
		swipe(100, 250);
		assertEquals(OLDEST, title());
		swipe(250, 100);
		assertEquals(NEWEST, title());
		// The read-more button starts a VIEW intent on the item's link.
		click("Lire la suite sur Actu Club");
		Intent web = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://127.0.0.1:8765/articles/1.html", web.getDataString());
	}

	@Test
	public void anItemWithoutADateGoesLastAndEachRowOpensItsOwnItem() throws Exception {
		// the newest item comes without a date, as a feed item without one does
		service.getMessages().get(0).setDate(null);
		// Both the message and its title map lose the date, so the sort sees no date whichever of
		// the two it reads.
		service.getTitles(false).get(0).put("pubDate", null);
		NewsActivity news = open(null);
		List<Object> titles = column(news.mList, "title");
		int last = titles.size() - 1;
		assertEquals(NEWEST, titles.get(last));
		// Row positions follow the sorted list: row 0 opens the first sorted title and the last
		// row opens the undated item.
		news.mList.performItemClick(null, 0, 0);
		assertEquals(titles.get(0), title());
		news.mList.performItemClick(null, last, last);
		assertEquals(NEWEST, title());
	}

	@Test
	public void theNewsLinkOpensItsItem() throws Exception {
		// The number at the end of the link selects the item; 2 opens the one that is second in
		// the list of the first test.
		open(Uri.parse("content://com.syverix.l1info.news/2"));
		assertEquals("Le calendrier des prochaines journ\u00e9es d\u00e9voil\u00e9", title());
	}

	@Test
	public void theRowMenuGivesInfoOpenAndShare() throws Exception {
		NewsActivity news = open(null);
		// The row's menu button and a long press both bring up the same menu, whose entries are
		// picked by label.
		View menu = news.mList.getChildAt(0).findViewById(R.id.btnMenu);
		menu.performClick();
		choose("Infos");
		String info = page();
		assertTrue(info.contains("Actu Club") && info.contains("http://127.0.0.1:8765/articles/1.html"));
		menu.performClick();
		choose("Ouvrir");
		assertEquals(NEWEST, title());
		news.mList.getChildAt(0).performLongClick();
		choose("Partager");
		Intent share = shadowOf(news).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertEquals(NEWEST + " http://127.0.0.1:8765/articles/1.html", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theRefreshButtonAndAPullFetchTheFeedsAgain() throws Exception {
		NewsActivity news = open(null);
		feed(FANS, false);
		// Refresh fetches again with the feed off, giving 6 rows; a pull (onRefresh) after
		// switching it back on restores 8.
		news.findViewById(R.id.refresh).performClick();
		AppHost.run(Duration.ofSeconds(3));
		assertEquals(6, news.mList.getCount());
		feed(FANS, true);
		news.onRefresh();
		AppHost.run(Duration.ofSeconds(3));
		assertEquals(8, news.mList.getCount());
	}

	@Test
	public void theSearchButtonShowsTheFieldThenSearchesItsText() throws Exception {
		NewsActivity news = open(null);
		View search = news.findViewById(R.id.main_btn_search);
		search.performClick();
		EditText field = news.findViewById(R.id.search_field);
		assertEquals(View.VISIBLE, field.getVisibility());
		assertEquals(View.GONE, news.findViewById(R.id.pageTitle).getVisibility());
		field.setText("supporters");
		search.performClick();
		Intent intent = shadowOf(news).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEARCH, intent.getAction());
		assertEquals("supporters", intent.getStringExtra(SearchManager.USER_QUERY));
	}

	static void boot() {
		service = (L1InfoService.L1IBinder) AppHost.boot().onBind(null);
		// after 10 s without them (a first update that failed), the feeds are fetched as a refresh does
		for (int i = 0; i < 120 && service.getTitles(i > 20).isEmpty(); i++) {
			AppHost.run(Duration.ofMillis(500));
		}
	}

	static NewsActivity open(Uri data) throws Exception {
		// A null data URI opens the plain list, while a URI opens the item it names.
		return AppHost.open(new Intent(Intent.ACTION_VIEW, data, RuntimeEnvironment.getApplication(), NewsActivity.class));
	}

	static void feed(String name, boolean on) {
		// commit writes synchronously, so the service sees the value on its next fetch.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(name, on).commit();
	}

	/** The service fetches the feeds again on its own thread, as its timer does. */
	static void serviceUpdate() throws Exception {
		// join makes the fetch finish before the two seconds of running deliver whatever it posted
		// to the screen.
		Thread timer = new Thread(() -> service.getTitles(true));
		timer.start();
		timer.join();
		AppHost.run(Duration.ofSeconds(2));
	}

	static List<Object> column(ListView list, String key) {
		ListAdapter adapter = list.getAdapter();
		List<Object> values = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each adapter item must be a Map keyed by column name; a missing key yields null.
			values.add(((java.util.Map<?, ?>) adapter.getItem(i)).get(key));
		}
		return values;
	}

	static CustomDialog reader() {
		// Returns the dialog shown last, cast to CustomDialog, so it fails if a menu dialog is the
		// latest one.
		return (CustomDialog) ShadowDialog.getLatestDialog();
	}

	static String title() {
		return ((TextView) reader().findViewById(R.id.Title)).getText().toString();
	}

	static String page() {
		return shadowOf((WebView) reader().findViewById(R.id.WebView)).getLastLoadDataWithBaseURL().data;
	}

	static void swipe(float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// A down, a halfway move and an up over 100 ms, with y drifting by 4 pixels; fromX < toX
		// makes it a rightward swipe.
		reader().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		reader().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 102, 0));
		reader().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 104, 0));
		// Running 250 ms afterwards lets the posted work run before callers read the title.
		AppHost.run(Duration.ofMillis(250));
	}

	/** Clicks the reader's button that reads the text. */
	static void click(String text) {
		clickIn(reader().getWindow().getDecorView(), text);
	}

	private static boolean clickIn(View view, String text) {
		// Matches the whole text exactly; if performClick returns false, the search goes on among
		// the remaining siblings.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view.performClick();
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (clickIn(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Picks an item of the context menu shown. */
	static void choose(String item) {
		// Entries match on toString of the list item, and every matching entry is clicked.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (item.equals(items.getItemAtPosition(i).toString())) {
				items.performItemClick(null, i, i);
			}
		}
		AppHost.run(Duration.ofMillis(500));
	}
}
