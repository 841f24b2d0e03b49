/*
 * Robolectric tests of YoutubeActivity. Each test boots the app host, opens the screen and waits
 * until the list has rows. The tests check the listed titles and the loading of a row picture, and
 * that a tap or the row menu starts a chooser that opens or shares the video link. They also check
 * that the refresh button and the pull both search again behind a progress dialog, and that a
 * failed search keeps the rows. withoutNetwork makes HTTP go through a local proxy that nobody
 * listens on, for the length of one action.
 */
package com.syverix.l1info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YoutubeActivityTest {
	/**
	 * Both fields are set afresh for each test by openVideos.
	 */
	private YoutubeActivity activity;
	private ListView list;

	@Before
	public void openVideos() throws Exception {
		AppHost.boot();
		activity = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), YoutubeActivity.class));
		list = activity.findViewById(R.id.MAINLIST);
		// Waits on the main thread until the search has filled rows; the menu tests below also use
		// row 1, so they need at least two rows.
		AppHost.runUntil(() -> list.getChildCount() > 0);
	}


	/** The video the chooser started by the screen opens or shares. */
	private Intent chosen() {
		// Each call takes the next started activity, so two calls in one test check the tap and
		// then the menu pick, in that order.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the intent it wraps in EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private void pickFromRowMenu(int row, int item) {
		list.getChildAt(row).findViewById(R.id.btnMenu).performClick();
		// In the row menu, item 0 opens the video and item 1 shares it, as the tests below use
		// them.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	@Test
	public void listsTheVideosOfTheQueryNewestFirstWithoutChannels() {
		// "Ligue 1" less -fifa and -iphone; the channel "Ligue TV" that also matches is no video
		assertEquals(List.of("Ligue 1 : le résumé de la journée", "Dans les coulisses de l'entraînement",
				"Conférence de presse avant le choc de Ligue 1", "Les plus beaux buts de Ligue 1 cette saison"), AppHost.titles(list));
		View row = list.getChildAt(0);
		assertEquals(List.of("Ligue 1 : le résumé de la journée", "Tous les buts de la journée de Ligue 1."), AppHost.texts(row));
		ImageView picture = row.findViewById(R.id.picture);
		// The wait ends once the row has a drawable that was not created from the nopic resource.
		AppHost.runUntil(() -> picture.getDrawable() != null && shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.nopic);
		assertNotEquals(R.drawable.nopic, shadowOf(picture.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aTapOrTheMenuOpensTheVideo() {
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("https://www.youtube.com/watch?v=stubvid0001a", chosen().getDataString());
		pickFromRowMenu(1, 0);
		assertEquals("https://www.youtube.com/watch?v=stubvid0004d", chosen().getDataString());
	}

	@Test
	public void shareSendsTitleAndLink() {
		pickFromRowMenu(0, 1);
		Intent sent = chosen();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Ligue 1 : le résumé de la journée https://www.youtube.com/watch?v=stubvid0001a",
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshButtonAndPullSearchAgain() {
		SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
		Runnable[] triggers = {() -> activity.findViewById(R.id.refresh).performClick(),
				() -> ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh()};
		for (Runnable trigger : triggers) {
			// Each trigger must replace the adapter, so the old one is kept to show that a new
			// search ran.
			ListAdapter before = list.getAdapter();
			trigger.run();
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing() && AppHost.texts(progress.getWindow().getDecorView()).contains("Recherche des vidéos…"));
			// The progress dialog closing marks the end of the search.
			AppHost.runUntil(() -> !progress.isShowing());
			assertNotSame(before, list.getAdapter());
		}
	}

	/** Runs the action with no network answer: every request goes to a proxy that nobody listens on. */
	static void withoutNetwork(Runnable action) {
		// Port 9 on loopback has no listener; with nonProxyHosts empty, even local hosts go
		// through the proxy, so requests to the local server fail too.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		System.setProperty("http.nonProxyHosts", "");
		try {
			action.run();
			Dialog progress = ShadowDialog.getLatestDialog();
			// Waits for the failed search to end before the properties are cleared, so no request
			// of this action reaches the network afterwards.
			AppHost.runUntil(() -> !progress.isShowing());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("http.nonProxyHosts");
		}
	}

	@Test
	public void aSearchThatFailsKeepsThePreviousList() {
		List<Object> before = AppHost.titles(list);
		withoutNetwork(() -> activity.findViewById(R.id.refresh).performClick());
		assertEquals(before, AppHost.titles(list));
	}
}
