/*
 * Runs BaseFeedParser against the feeds the local server answers. One test checks that RSS, RDF
 * and Atom items come newest first with pictures, links and dates, and that DataBase stores the
 * same titles. The others check that a custom feed that does not answer is skipped, and that a
 * cached custom feed is read from disk, with https links kept and dates without a zone read as
 * Paris time. The custom feed URL is put in the default shared preferences under "customFeed"
 * before parse runs.
 */
package com.syverix.l1info.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.syverix.l1info.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BaseFeedParserTest {

	private final Context context = RuntimeEnvironment.getApplication();

	public BaseFeedParserTest() {
		// Starts the server in the constructor, before any test method parses.
		StubServer.ensureStarted();
	}

	@Test
	public void fetchesEachFeedTypeWithPicturesAndDatesAndStoresItNewestFirst() throws Exception {
		List<L1Message> parsed = new BaseFeedParser(context).parse();
		// getNews returns an array whose first element is the stored message list.
		List<L1Message> stored = (List<L1Message>) new DataBase(context).getNews()[0];

		Set<String> feeds = new TreeSet<>();
		// newer holds the previous item's time; starting at Long.MAX_VALUE lets the first item
		// pass, and each later item must be no newer.
		long newer = Long.MAX_VALUE;
		for (L1Message m : parsed) {
			feeds.add(m.getFeedType());
			assertTrue(m.getDateObject().getTime() <= newer);
			newer = m.getDateObject().getTime();
		}
		assertEquals(Set.of("RDF", "atom", "rss"), feeds);
		// the newest item was published 25 minutes ago, with a picture
		assertEquals(25, (System.currentTimeMillis() - parsed.get(0).getDateObject().getTime()) / 60000.0, 1);
		assertEquals("http://127.0.0.1:8765/pictures/pic1.jpg", parsed.get(0).getPicture().toString());
		assertEquals("http://127.0.0.1:8765/articles/1.html", parsed.get(0).getLink().toString());
		// the item after one with a picture has none
		assertNull(find(parsed, "Le centre de formation r\u00e9compens\u00e9").getPicture());
		assertEquals(titles(parsed), titles(stored));
	}

	@Test
	public void skipsAFeedThatIsDown() {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("customFeed", "http://127.0.0.1:1/down.rss")
			.commit();
		List<L1Message> parsed = new BaseFeedParser(context).parse();
		// Only the custom URL, on port 1, fails; parsing still returns 8 items.
		assertEquals(8, parsed.size());
	}

	@Test
	public void keepsHttpsLinksAndReadsDatesWithoutZoneAsParisTime() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("customFeed", "http://127.0.0.1:1/cached.rss")
			.commit();
		// a fresh copy in the cache is read without fetching
		int index = context.getResources().getStringArray(R.array.feedsURLS).length;
		// The file is written just before parse, so it counts as fresh; the custom URL on port 1
		// does not answer, so item "A" can only come from this file.
		Files.write(new File(context.getCacheDir(), "feed" + index + ".rss").toPath(), ("<rss><channel><title>Perso</title>"
			+ "<link>http://127.0.0.1:8765</link><item><title>A</title><link>https://127.0.0.1:8765/articles/1.html</link>"
			+ "<description>a</description><pubDate>Mon, 04 Mar 2013 00:34:00</pubDate></item></channel></rss>")
			.getBytes(StandardCharsets.UTF_8));

		L1Message item = find(new BaseFeedParser(context).parse(), "A");
		assertEquals("https://127.0.0.1:8765/articles/1.html", item.getLink().toString());
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The pubDate has no zone; read as Paris time, 00:34 is 1 hour ahead of UTC under standard
		// time and 2 under summer time, so either difference is accepted.
		long hoursAhead = (utc.parse("2013-03-04 00:34").getTime() - item.getDateObject().getTime()) / 3600000;
		assertTrue(hoursAhead == 1 || hoursAhead == 2);
	}

	/**
	 * Fails with the missing title as the message when no item matches.
	 */
	private static L1Message find(List<L1Message> messages, String title) {
		for (L1Message m : messages) {
			if (m.getTitle().equals(title)) return m;
		}
		throw new AssertionError(title);
	}

	private static List<String> titles(List<L1Message> messages) {
		List<String> titles = new ArrayList<>();
		for (L1Message m : messages) titles.add(m.getTitle());
		return titles;
	}
}
