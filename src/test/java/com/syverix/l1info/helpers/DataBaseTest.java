/*
 * Fetches API answers through JSONRequest from the local server, stores them with DataBase's add
 * methods and reads them back. The tests cover clubs, stadiums and players, the calendar with its
 * next match, and two scoreboards. Each answer's payload is under "result". Clubs are stored first
 * in the tests that read club data by id.
 */
package com.syverix.l1info.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Each API answer of the replacement server stored the way L1InfoService stores it, then read back the way
 * the screens read it.
 */
@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final DataBase db = new DataBase(context);
	/**
	 * Assigned in the constructor after ensureStarted, so the server is up before any request.
	 */
	private final JSONRequest json;

	public DataBaseTest() {
		StubServer.ensureStarted();
		json = new JSONRequest(context);
	}

	@Test
	public void storesClubsStadiumsAndPlayersWithTheirUpdateTime() throws Exception {
		storeClubs();
		JSONObject stadiums = json.getStadiums().getJSONObject("result").getJSONObject("stadiums");
		// Stadiums and players come as objects keyed by entry, so each value is reached by
		// iterating the keys.
		for (Iterator<String> i = stadiums.keys(); i.hasNext();) {
			JSONObject s = stadiums.getJSONObject(i.next());
			db.addStadium(s.getInt("id"), s.getInt("clubId"), s.getString("name"), s.getDouble("lat"), s.getDouble("long"));
		}
		JSONObject players = json.getPlayers().getJSONObject("result").getJSONObject("players");
		for (Iterator<String> i = players.keys(); i.hasNext();) {
			JSONObject p = players.getJSONObject(i.next());
			db.addPlayer(p.getInt("id"), p.getString("first"), p.getString("last"), p.getString("type"), p.getString("number"));
		}
		// Only "stadiums" gets an update time, so getLastDBUpdate("players") stays "".
		db.dbUpdates("stadiums");

		assertEquals("Villeneuve-d'Ascq", db.getClub(14).get("city"));
		assertEquals("Stade de l'Aube", db.getStadiumForClub(19).get("name"));
		// The stadium's "long" value is read back as text under "lon" and compared within 1e-4.
		assertEquals(2.253056, Double.parseDouble((String) db.getStadium(1).get("lon")), 1e-4);
		try (Cursor c = db.getPlayers("gardien")) {
			assertNotEquals(0, c.getCount());
		}
		assertNotEquals("", db.getLastDBUpdate("stadiums"));
		assertEquals("", db.getLastDBUpdate("players"));
	}

	@Test
	public void storesTheCalendarAndFindsTheNextMatch() throws Exception {
		storeClubs();
		JSONArray dates = json.getCalendar().getJSONObject("result").getJSONArray("dates");
		for (int i = 0; i < dates.length(); i++) {
			JSONObject c = dates.getJSONObject(i);
			// The date text is parsed with DateTimeFormatters.US_FROM_FR; the other fields are
			// passed as the strings the answer holds.
			db.addContest(c.getInt("id"), c.getString("day"), DateTimeFormatters.US_FROM_FR.parse(c.getString("date")),
				c.getString("home"), c.getString("visitor"), c.getString("tv"), c.getString("gh"), c.getString("gv"),
				c.getString("cjh"), c.getString("cjv"), c.getString("crh"), c.getString("crv"), c.getInt("stadium"),
				c.getString("ticket_url"));
		}

		ArrayList<HashMap<String, Object>> calendar = db.getCalendar();
		assertEquals(dates.length(), calendar.size());
		JSONObject first = dates.getJSONObject(0);
		// scoreString joins home and visitor goals with " - ", e.g. "2 - 0".
		assertEquals(first.getString("gh") + " - " + first.getString("gv"), calendar.get(0).get("scoreString"));
		assertEquals(db.getClub(first.getInt("home")).get("name"), calendar.get(0).get("home"));
		// a played game has no ticket: CalendarActivity shows no ticket button for "null"
		assertEquals("null", calendar.get(0).get("ticket_url"));
		assertEquals("16", db.getNextContest().get("day"));
	}

	@Test
	public void storesTheScoreboardsInRankOrderAndSkipsAnIncompleteRow() throws Exception {
		JSONArray ranking = json.getScoreBoard(2).getJSONObject("result").getJSONArray("scores");
		// The second row is replaced by one with only team and played; addScore skips it, so the
		// board below holds one row fewer than the answer.
		ranking.put(1, new JSONObject("{team:'9',played:'3'}"));
		for (int i = 0; i < ranking.length(); i++) {
			db.addScore(ranking.getJSONObject(i), 2);
		}
		// Storing one row under board 4 checks that boards are kept apart by their number.
		db.addScore(json.getScoreBoard(4).getJSONObject("result").getJSONArray("scores").getJSONObject(0), 4);

		try (Cursor c = db.getScoreBoard(2)) {
			assertEquals(ranking.length() - 1, c.getCount());
			c.moveToLast();
			// The last row holds the answer's last team, so the stored rows keep the answer's rank
			// order.
			assertEquals(ranking.getJSONObject(ranking.length() - 1).getString("team"), c.getString(c.getColumnIndex("clubId")));
		}
		try (Cursor c = db.getScoreBoard(4)) {
			c.moveToFirst();
			assertEquals("15", c.getString(c.getColumnIndex("played")));
		}
	}

	/**
	 * Stores every club, so that calendar and stadium reads can resolve club ids.
	 */
	private void storeClubs() throws Exception {
		JSONObject clubs = json.getClubs().getJSONObject("result").getJSONObject("clubs");
		for (Iterator<String> i = clubs.keys(); i.hasNext();) {
			JSONObject club = clubs.getJSONObject(i.next());
			db.addClub(club.getInt("id"), club.getString("name"), club.getString("city"));
		}
	}
}
