package com.syverix.l1info.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.database.Cursor;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each API answer stored the way L1InfoService stores it, then read back the way the screens read it.
 */
@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final DataBase db = new DataBase(context);

	@Test
	public void storesClubsStadiumsAndPlayers() throws Exception {
		JSONObject clubs = result("{clubs:{a:{id:1,name:'Paris',city:'Paris'},b:{id:2,name:\"L'Olympique\",city:'Lyon'}}}")
			.getJSONObject("clubs");
		for (Iterator<String> i = clubs.keys(); i.hasNext();) {
			JSONObject club = clubs.getJSONObject(i.next());
			db.addClub(club.getInt("id"), club.getString("name"), club.getString("city"));
		}
		JSONObject stadium = result("{stadiums:{a:{id:7,clubId:2,name:\"Stade d'Or\",lat:45.76,long:4.98}}}")
			.getJSONObject("stadiums").getJSONObject("a");
		db.addStadium(stadium.getInt("id"), stadium.getInt("clubId"), stadium.getString("name"),
			stadium.getDouble("lat"), stadium.getDouble("long"));
		JSONObject player = result("{players:{a:{id:3,first:'Jean',last:'Dupont',type:'d\u00e9fenseur',number:'4'}}}")
			.getJSONObject("players").getJSONObject("a");
		db.addPlayer(player.getInt("id"), player.getString("first"), player.getString("last"),
			player.getString("type"), player.getString("number"));
		db.dbUpdates("clubs");

		assertEquals("L'Olympique", db.getClub(2).get("name"));
		assertEquals("Stade d'Or", db.getStadiumForClub(2).get("name"));
		assertEquals("4.98", db.getStadium(7).get("lon"));
		try (Cursor c = db.getPlayers("d\u00e9fenseur")) {
			c.moveToFirst();
			assertEquals("Dupont", c.getString(c.getColumnIndex("last")));
		}
		assertNotEquals("", db.getLastDBUpdate("clubs"));
		assertEquals("", db.getLastDBUpdate("stadiums"));
	}

	@Test
	public void storesTheCalendarAndFindsTheNextMatch() throws Exception {
		db.addClub(1, "Paris", "Paris");
		db.addClub(2, "Lyon", "Lyon");
		long day = 24 * 3600 * 1000L;
		JSONArray dates = result("{dates:[" + contest(1, -3 * day, "'http://127.0.0.1:8765/tickets/1'")
			+ "," + contest(2, 2 * day, "null") + "]}").getJSONArray("dates");
		for (int i = 0; i < dates.length(); i++) {
			JSONObject c = dates.getJSONObject(i);
			db.addContest(c.getInt("id"), c.getString("day"), DateTimeFormatters.US_FROM_FR.parse(c.getString("date")),
				c.getString("home"), c.getString("visitor"), c.getString("tv"), c.getString("gh"), c.getString("gv"),
				c.getString("cjh"), c.getString("cjv"), c.getString("crh"), c.getString("crv"), c.getInt("stadium"),
				c.getString("ticket_url"));
		}

		assertEquals("Paris - Lyon", db.getCalendar().get(0).get("vs"));
		assertEquals("2 - 1", db.getCalendar().get(0).get("scoreString"));
		assertEquals("http://127.0.0.1:8765/tickets/1", db.getCalendar().get(0).get("ticket_url"));
		assertEquals("2", db.getNextContest().get("day"));
		// CalendarActivity shows no ticket button for "null"
		assertEquals("null", db.getNextContest().get("ticket_url"));
	}

	@Test
	public void storesTheScoreboardsInRankOrderAndSkipsAnIncompleteRow() throws Exception {
		JSONArray scores = result("{scores:[{team:'2',played:'3',points:'9',goal_average:'5'},{team:'9',played:'3'},"
			+ "{team:'1',played:'3',points:'7',goal_average:'-1'}]}").getJSONArray("scores");
		for (int i = 0; i < scores.length(); i++) {
			db.addScore(scores.getJSONObject(i), 2);
		}
		JSONObject stats = result("{scores:[{team:'1',played:'3',points:'7',goal_average:'4',win:'2','null':'1',"
			+ "loose:'0',buts_p_dom:'3',buts_c_dom:'1',buts_p_ext:'2',buts_c_ext:'0',buts_p:'5',buts_c:'1',crtj:'4',crtr:'0'}]}")
			.getJSONArray("scores").getJSONObject(0);
		db.addScore(stats, 4);

		try (Cursor c = db.getScoreBoard(2)) {
			assertEquals(2, c.getCount());
			c.moveToLast();
			assertEquals("1", c.getString(c.getColumnIndex("clubId")));
			assertEquals("-1", c.getString(c.getColumnIndex("goal_average")));
		}
		try (Cursor c = db.getScoreBoard(4)) {
			c.moveToFirst();
			assertEquals("1", c.getString(c.getColumnIndex("match_null")));
			assertEquals("4", c.getString(c.getColumnIndex("yellow_cards")));
		}
	}

	private static String contest(int day, long fromNow, String ticket) {
		String date = DateTimeFormatters.US_FROM_FR.format(new Date(System.currentTimeMillis() + fromNow));
		return "{id:" + day + ",day:'" + day + "',date:'" + date + "',home:1,visitor:2,tv:'3;5',gh:'2',gv:'1',cjh:'0',"
			+ "cjv:'1',crh:'0',crv:'0',stadium:7,ticket_url:" + ticket + "}";
	}

	private static JSONObject result(String answer) throws Exception {
		return new JSONObject("{result:" + answer + "}").getJSONObject("result");
	}
}
