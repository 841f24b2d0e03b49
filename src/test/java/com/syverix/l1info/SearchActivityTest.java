/*
 * Checks the search screen over the news stored by the service, reusing NewsActivityTest's boot,
 * feed switches, service update and dialog helpers. Each test opens SearchActivity with an
 * ACTION_SEARCH intent holding the query. It then reads the result list by column, taps or
 * long-presses rows, and checks the reader dialog, the row menu and the started intents. A query
 * that matches nothing yields one row showing the query and a no-result text, and that row opens
 * nothing. The service's timer is stopped after each test through NewsActivityTest.
 */
package com.syverix.l1info;

import static com.syverix.l1info.NewsActivityTest.choose;
import static com.syverix.l1info.NewsActivityTest.click;
import static com.syverix.l1info.NewsActivityTest.column;
import static com.syverix.l1info.NewsActivityTest.page;
import static com.syverix.l1info.NewsActivityTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.syverix.l1info.helpers.DataBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** The search screen as News opens it, over the news that the service stored from the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	/**
	 * Title of the supporters feed item, which is found by both the match and the supporters
	 * queries.
	 */
	static final String FANS_ITEM = "Un tifo g\u00e9ant en pr\u00e9paration";

	@Before
	public void bootAndFetchTheFeeds() {
		NewsActivityTest.boot();
	}

	@After
	public void stopTheService() {
		// stopTheService is an instance method but only reads static state, so a fresh instance
		// will do.
		new NewsActivityTest().stopTheService();
	}

	@Test
	public void listsTheStoredItemsWhoseTitleOrDescriptionMatch() throws Exception {
		// FANS_ITEM has no match in its title, so it is found through its description.
		SearchActivity search = open("match");
		assertEquals(List.of(NewsActivityTest.NEWEST, FANS_ITEM, "D\u00e9placement organis\u00e9 pour le match \u00e0 l'ext\u00e9rieur"),
				column(search.mList, "title"));
	}

	@Test
	public void anEmptyQueryListsAllAndNoMatchShowsOneRowThatOpensNothing() throws Exception {
		SearchActivity search = open("");
		// An empty query returns all eight stored items.
		assertEquals(8, search.mList.getCount());
		((EditText) search.findViewById(R.id.search_field)).setText("zzz");
		search.findViewById(R.id.main_btn_search).performClick();
		AppHost.run(Duration.ofMillis(500));
		View row = search.mList.getChildAt(0);
		// The single row shows the query and then the no-result text; neither a tap nor a long
		// press may show any dialog.
		assertEquals(List.of("zzz", "Aucun r\u00e9sultat"), AppHost.texts(row).subList(0, 2));
		search.mList.performItemClick(row, 0, 0);
		row.performLongClick();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void tappingAResultOpensTheFullArticleThatSwipesAndReadsMore() throws Exception {
		SearchActivity search = open("match");
		search.mList.performItemClick(search.mList.getChildAt(0), 0, 0);
		// Three seconds let the full article load, so the page holds article text beyond the feed
		// description.
		AppHost.run(Duration.ofSeconds(3));
		assertEquals(NewsActivityTest.NEWEST, title());
		assertTrue(page().contains("fait son retour dans le groupe"));
		click("Lire la suite sur Actu Club");
		assertEquals("http://127.0.0.1:8765/articles/1.html", shadowOf(search).getNextStartedActivity().getDataString());
		// A left swipe moves on to the next result, FANS_ITEM.
		NewsActivityTest.swipe(250, 100);
		assertEquals(FANS_ITEM, title());
	}

	@Test
	public void theRowMenuGivesInfoOpenAndShare() throws Exception {
		SearchActivity search = open("supporters");
		search.mList.getChildAt(0).performLongClick();
		choose("Infos");
		assertTrue(page().contains("Tribune Supporters"));
		search.mList.getChildAt(0).findViewById(R.id.btnMenu).performClick();
		choose("Ouvrir");
		assertEquals(FANS_ITEM, title());
		search.mList.getChildAt(0).performLongClick();
		choose("Partager");
		Intent share = shadowOf(search).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(FANS_ITEM + " http://127.0.0.1:8765/articles/7.html", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshRunsTheQueryAgain() throws Exception {
		SearchActivity search = open("match");
		// Clearing the stored news and then refreshing reruns the query against an empty base,
		// which gives the no-result row.
		new DataBase(RuntimeEnvironment.getApplication()).clearNews();
		search.findViewById(R.id.refresh).performClick();
		assertEquals("Aucun r\u00e9sultat", column(search.mList, "description").get(0));
	}

	/** The service reports new news from its own thread; the query runs again on the screen's. */
	@Test
	public void aServiceUpdateRunsTheQueryAgain() throws Exception {
		SearchActivity search = open("supporters");
		NewsActivityTest.feed(NewsActivityTest.FANS, false);
		NewsActivityTest.serviceUpdate();
		// With the supporters feed off, only one stored item still matches.
		assertEquals(List.of("Entra\u00eenement ouvert au public mercredi"), column(search.mList, "title"));
	}

	static SearchActivity open(String query) throws Exception {
		// The query travels in the USER_QUERY extra, and the intent also carries
		// FLAG_ACTIVITY_SINGLE_TOP.
		return AppHost.open(new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), SearchActivity.class)
				.putExtra(SearchManager.USER_QUERY, query).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
	}
}
