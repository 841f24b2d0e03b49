/*
 * Drives the photo screen through its visible widgets. Setup boots the app host, opens the
 * activity and waits until the list has rows, so every test starts from a filled feed. The tests
 * check row titles, texts and that the picture leaves its placeholder. They also check that a tap
 * sends a view intent inside a chooser, and that the refresh button replaces the adapter while a
 * pull without network keeps the titles.
 */
package com.syverix.l1info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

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
public class FlickrActivityTest {
	private FlickrActivity activity;
	private ListView list;

	@Before
	public void openPhotos() throws Exception {
		AppHost.boot();
		activity = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), FlickrActivity.class));
		list = activity.findViewById(R.id.MAINLIST);
		// Waiting on the child count rather than a fixed delay lets the tests index rows 0 and 1
		// without racing the feed load.
		AppHost.runUntil(() -> list.getChildCount() > 0);
	}


	@Test
	public void listsThePhotosOfTheFeedWithTitleAndPicture() {
		assertEquals(List.of("Avant le coup d'envoi", "Le tifo des supporters", "Séance d'entraînement", "Le stade de nuit"),
				AppHost.titles(list));
		View row = list.getChildAt(0);
		assertEquals(List.of("Avant le coup d'envoi", "Le stade se remplit avant le match."), AppHost.texts(row));
		ImageView picture = row.findViewById(R.id.picture);
		// The picture arrives after its row, so the test polls until a drawable exists that was
		// not built from the nopic resource.
		AppHost.runUntil(() -> picture.getDrawable() != null && shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.nopic);
		assertNotEquals(R.drawable.nopic, shadowOf(picture.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aTapOpensThePhoto() {
		// Position 1 is the second photo; the started intent is a chooser, so the real view intent
		// is read from its EXTRA_INTENT extra.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:8765/pictures/pic6.jpg", view.getDataString());
	}

	@Test
	public void refreshButtonAndPullFetchAgainAndAFailedFetchKeepsTheList() {
		SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
		List<Object> before = AppHost.titles(list);
		ListAdapter adapter = list.getAdapter();
		activity.findViewById(R.id.refresh).performClick();
		// The refresh shows a dialog while fetching; once it closes, a new adapter instance must
		// be in place.
		AppHost.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNotSame(adapter, list.getAdapter());
		// The pull listener is read from the layout's private field and called directly inside the
		// video test's no-network wrapper, so the pull fails.
		YoutubeActivityTest.withoutNetwork(
				() -> ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh());
		assertEquals(before, AppHost.titles(list));
	}
}
