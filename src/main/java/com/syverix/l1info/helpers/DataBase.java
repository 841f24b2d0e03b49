/*
 * Stores and reads the app's football data in a local SQLite database: clubs, stadiums, players,
 * the match calendar, three league tables, team stats, news items and a log of when tables were
 * refreshed. Each table has a clear method that empties it and an add method that inserts one row,
 * so a refresh is a clear followed by repeated adds. Readers return either open Cursors, which the
 * caller must close, or maps built from rows, with club ids turned into names through getClub.
 * Every data method works on the one shared mDB handle, tries to open it again when it is null,
 * and returns early with null or nothing if that fails. Write errors are swallowed, so a rejected
 * row simply does not appear.
 */
package com.syverix.l1info.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.syverix.l1info.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DataBase {

	/**
	 * Used to open the helper, read string resources, report exceptions and find the app-private
	 * directory that holds the alarm map.
	 */
	private final Context context;
	/**
	 * Shared handle for every method; stays null when opening fails, which makes each later call
	 * retry the open. close() closes it but leaves the reference in place.
	 */
	private SQLiteDatabase mDB = null;
	/**
	 * Static, so each new instance overwrites it with the app name followed by "/Database".
	 */
	protected static String TAG;

	/**
	 * Opens the writable database at once; a failure is reported to L1Tracker and leaves mDB null
	 * for the lazy reopen in the other methods.
	 */
	public DataBase(Context context) {

		this.context = context;
		TAG = this.context.getString(R.string.app_name) + "/Database";
		DBOpenHelper dbOpenHelper = new DBOpenHelper(this.context);
		try {
			mDB = dbOpenHelper.getWritableDatabase();
		} catch (SQLiteException e1) {
			L1Tracker.trackException(this.context, e1);
		}
	}

	/**
	 * Removes every row but keeps the table. Any error, such as an unknown table name, is ignored,
	 * so callers cannot tell whether the rows were removed.
	 */
	private void deleteTable(String table) {
		if (mDB == null) {
			try {
				DBOpenHelper dbOpenHelper = new DBOpenHelper(this.context);
				mDB = dbOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				return;
			}
		}

		try {
			if (mDB != null) {
				mDB.delete(table, null, null);
			}
		} catch (Exception e) {
		}
	}

	public void close() {
		if (mDB != null) {
			mDB.close();
		}
	}

	/**
	 * Empties all ten tables, including the updates log, so getLastDBUpdate returns an empty
	 * string for every table afterwards.
	 */
	public void clearDB() {
		deleteTable("clubs");
		deleteTable("calendar");
		deleteTable("scoreboard");
		deleteTable("scoreboard_d");
		deleteTable("scoreboard_e");
		deleteTable("stats");
		deleteTable("news");
		deleteTable("stadiums");
		deleteTable("players");
		deleteTable("updates");
	}

	public void clearClubs() {
		deleteTable("clubs");
	}

	/**
	 * The insert is positional, so the table's column order must be id, name, city. String.valueOf
	 * turns a null name into the text "null" rather than failing.
	 */
	public void addClub(int id, String name, String city) {
		if (mDB == null) {
			try {
				DBOpenHelper dbOpenHelper = new DBOpenHelper(this.context);
				mDB = dbOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				return;
			}
		}

		try {
			if (mDB != null) {
				mDB.execSQL("INSERT INTO clubs VALUES (?,?,?)",
					new Object[] {String.valueOf(id), String.valueOf(name), String.valueOf(city)});
			}
		} catch (Exception ignored) {
		}
	}

	public void clearStadiums() {
		deleteTable("stadiums");
	}

	/**
	 * The values are joined straight into the SQL text, with each single quote in the name
	 * doubled, so l'Aube is written as 'l''Aube'. Numbers are inserted as quoted text. A null name
	 * throws inside the try and the row is skipped.
	 */
	public void addStadium(int id, int clubId, String name, double latitude, double longitude) {
		if (mDB == null) {
			try {
				DBOpenHelper dbOpenHelper = new DBOpenHelper(this.context);
				mDB = dbOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				return;
			}
		}

		try {
			if (mDB != null) {
				mDB.execSQL(
					"INSERT INTO stadiums VALUES ('" + id + "','" + clubId + "','" + name.replaceAll("'", "''") + "','"
						+ latitude + "','" + longitude + "')");
			}
		} catch (Exception ignored) {
		}
	}

	public void clearPlayers() {
		deleteTable("players");
	}

	/**
	 * Positional insert in the order id, first, last, type, number; null strings are stored as the
	 * text "null".
	 */
	public void addPlayer(int id, String first, String last, String type, String number) {
		if (mDB == null) {
			try {
				DBOpenHelper dbOpenHelper = new DBOpenHelper(this.context);
				mDB = dbOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				return;
			}
		}

		try {
			if (mDB != null) {
				mDB.execSQL("INSERT INTO players VALUES (?,?,?,?,?)",
					new Object[] {String.valueOf(id), String.valueOf(first), String.valueOf(last),
						String.valueOf(type), String.valueOf(number)});
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Returns an open cursor over the players whose type equals the given text, ordered by number;
	 * the caller must close it. It is null only when the database cannot be opened.
	 */
	public Cursor getPlayers(String type) {
		Cursor cursor = null;

		if (mDB == null) {
			try {
				DBOpenHelper dbOpenHelper = new DBOpenHelper(this.context);
				mDB = dbOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				return cursor;
			}
		}

		if (mDB != null) {
			cursor = mDB.query("players", new String[] {"id", "first", "last", "type", "number"},
				"type=?", new String[] {String.valueOf(type)}, null, null, "number ASC");
		}
		return cursor;
	}

	public void clearCalendar() {
		deleteTable("calendar");
	}

	/**
	 * Fourteen positional values in table column order; the ticket link is last and the stadium id
	 * is stored as text.
	 */
	public void addContest(int id, String day, Date date, String home, String visitor, String tv, String gh, String gv,
						   String cjh, String cjv, String crh, String crv, int stadium, String ticket_url) {
		if (mDB == null) {
			try {
				DBOpenHelper dbOpenHelper = new DBOpenHelper(this.context);
				mDB = dbOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				return;
			}
		}

		try {
			// The date is written with US_FROM_FR. getCalendar, getContest and getNextContest
			// parse it back with the same formatter, and getNextContest compares it as text, so
			// the two must stay in step.
			mDB.execSQL("INSERT INTO calendar VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[] {
				String.valueOf(id), String.valueOf(day), DateTimeFormatters.US_FROM_FR.format(date),
				String.valueOf(home), String.valueOf(visitor), String.valueOf(tv), String.valueOf(gh),
				String.valueOf(gv), String.valueOf(cjh), String.valueOf(cjv), String.valueOf(crh),
				String.valueOf(crv), String.valueOf(stadium), String.valueOf(ticket_url)});
		} catch (Exception ignored) {
		}

	}

	/**
	 * sb picks the table: 1 scoreboard, 2 scoreboard_d, 3 scoreboard_e, 4 stats. Any other value
	 * does nothing. addScore and getScoreBoard use the same numbering.
	 */
	public void clearScoreBoard(int sb) {
		switch (sb) {
			case 1:
				deleteTable("scoreboard");
				break;
			case 2:
				deleteTable("scoreboard_d");
				break;
			case 3:
				deleteTable("scoreboard_e");
				break;
			case 4:
				deleteTable("stats");
				break;
			default:
				break;
		}
	}

	/**
	 * Each value is read with JSONObject.getString, which turns numbers into text and throws when
	 * a key is missing. That exception is caught, so one missing field drops the whole row. "null"
	 * here is a literal key name in the JSON.
	 */
	public void addScore(JSONObject score, int sb) {

		if (mDB == null) {
			try {
				DBOpenHelper dbOpenHelper = new DBOpenHelper(this.context);
				mDB = dbOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				return;
			}
		}

		try {
			switch (sb) {
				case 1:
					mDB.execSQL("INSERT INTO scoreboard VALUES (?,?,?,?)", new Object[] {score.getString("team"),
						score.getString("played"), score.getString("points"), score.getString("goal_average")});
					break;
				case 2:
					mDB.execSQL("INSERT INTO scoreboard_d VALUES (?,?,?,?)", new Object[] {score.getString("team"),
						score.getString("played"), score.getString("points"), score.getString("goal_average")});
					break;
				case 3:
					mDB.execSQL("INSERT INTO scoreboard_e VALUES (?,?,?,?)", new Object[] {score.getString("team"),
						score.getString("played"), score.getString("points"), score.getString("goal_average")});
					break;
				case 4:
					// Fifteen placeholders, one for each key read below, in table column order.
					mDB.execSQL("INSERT INTO stats VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {
						score.getString("team"), score.getString("played"), score.getString("points"),
						score.getString("goal_average"), score.getString("win"), score.getString("null"),
						score.getString("loose"), score.getString("buts_p_dom"), score.getString("buts_c_dom"),
						score.getString("buts_p_ext"), score.getString("buts_c_ext"), score.getString("buts_p"),
						score.getString("buts_c"), score.getString("crtj"), score.getString("crtr")});
					break;
				default:
					break;
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Returns an open cursor over the whole table chosen by sb (same numbering as
	 * clearScoreBoard); the caller must close it. The result is null for an unknown sb or when the
	 * database cannot be opened. No ordering is requested, so rows come in table order.
	 */
	public Cursor getScoreBoard(int sb) {
		Cursor cursor = null;

		if (mDB == null) {
			try {
				DBOpenHelper dbOpenHelper = new DBOpenHelper(this.context);
				mDB = dbOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				return cursor;
			}
		}

		if (mDB != null) {
			switch (sb) {
				case 1:
					cursor = mDB.query("scoreboard", new String[] {"clubId", "played", "points", "goal_average"}, null,
						null, null, null, null);
					break;
				case 2:
					cursor = mDB.query("scoreboard_d", new String[] {"clubId", "played", "points", "goal_average"},
						null, null, null, null, null);
					break;
				case 3:
					cursor = mDB.query("scoreboard_e", new String[] {"clubId", "played", "points", "goal_average"},
						null, null, null, null, null);
					break;
				case 4:
					cursor = mDB.query("stats",
						new String[] {"played", "points", "goal_average", "match_won", "match_null", "match_lost",
									  "buts_p_dom", "buts_c_dom", "buts_p_ext", "buts_c_ext", "buts_p", "buts_c",
									  "yellow_cards", "red_cards"}, null, null, null, null, null);
					break;
				default:
					break;
			}
		}
		return cursor;
	}

	public void clearNews() {
		deleteTable("news");
	}

	/**
	 * A null date is replaced by the current time. Apostrophes in feed, title and description are
	 * stored as "§" and getNews turns them back. A null in any of those three throws inside the
	 * try and the item is skipped.
	 */
	public void addNews(String feed, String source, String type, String title, String link, String description,
										Date date, String picture) {

		if (mDB == null) {
			try {
				DBOpenHelper dbOpenHelper = new DBOpenHelper(this.context);
				mDB = dbOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				return;
			}
		}
		if (date == null) {
			Calendar cal = Calendar.getInstance();
			date = cal.getTime();
		}
		try {
			mDB.execSQL("INSERT INTO news VALUES (?,?,?,?,?,?,?,?)", new Object[] {feed.replace("'", "§"),
				String.valueOf(source), String.valueOf(type), title.replace("'", "§"), String.valueOf(link),
				description.replace("'", "§"), DateTimeFormatters.US_FROM_FR.format(date),
				String.valueOf(picture)});
		} catch (Exception ignored) {
		}
	}

	/**
	 * Appends a row with SQLite's local time and never replaces earlier rows; getLastDBUpdate
	 * picks the newest one.
	 */
	public void dbUpdates(String table) {
		if (mDB == null) {
			try {
				DBOpenHelper dbOpenHelper = new DBOpenHelper(this.context);
				mDB = dbOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				return;
			}
		}
		try {
			if (mDB != null) {
				mDB.execSQL("INSERT INTO updates VALUES (?,DATETIME('now','localtime'))",
					new Object[] {String.valueOf(table)});
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null only when the database cannot be opened. It returns an empty string when no row
	 * matches or the query throws; otherwise it returns the newest "updated" text. The descending
	 * sort works because DATETIME produces YYYY-MM-DD HH:MM:SS text, which sorts in time order.
	 */
	public String getLastDBUpdate(String table) {
		String d = null;
		if (mDB == null) {
			try {
				DBOpenHelper dbOpenHelper = new DBOpenHelper(this.context);
				mDB = dbOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				return d;
			}
		}
		d = "";
		Cursor c = null;
		try {
			if (mDB != null) {
				c = mDB.query("updates", new String[] {"updated"}, "table_name=?", new String[] {String.valueOf(table)},
					null, null, "updated DESC");
			}
			if (c != null) {
				// On an empty cursor moveToFirst fails and isFirst stays false, so d keeps its
				// empty value.
				c.moveToFirst();
				if (c.isFirst()) {
					d = c.getString(0);
				}
				if (!c.isClosed()) {
					c.close();
				}
			}

		} catch (Exception e) {
			return d;
		}
		return d;
	}

	/**
	 * Returns a map with "name" and "city". For an unknown id the map is empty, so get("name")
	 * gives null and a pairing label reads "null - X". The result is null only when the database
	 * cannot be opened.
	 */
	public HashMap<String, String> getClub(int id) {
		HashMap<String, String> club = null;
		if (mDB == null) {
			try {
				DBOpenHelper dbOpenHelper = new DBOpenHelper(this.context);
				mDB = dbOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				return club;
			}
		}
		club = new HashMap<String, String>();
		Cursor c = null;
		// The int id is written into the selection as a number; the ordering matters only if
		// several clubs share an id.
		c = mDB.query("clubs", new String[] {"name", "city"}, "id=" + id, null, null, null, "name");
		if (c != null) {
			int idName = c.getColumnIndex("name");
			int idCity = c.getColumnIndex("city");
			c.moveToFirst();
			if (c.isFirst()) {
				club.put("name", c.getString(idName));
				club.put("city", c.getString(idCity));
			}
			if (!c.isClosed()) {
				c.close();
			}
		}
		return club;
	}

	/**
	 * "id" holds the given int, while clubId, lat and lon come back as strings read from the
	 * cursor. The map is empty when no stadium has that id.
	 */
	public HashMap<String, Object> getStadium(int id) {
		HashMap<String, Object> stadium = null;
		if (mDB == null) {
			try {
				DBOpenHelper dbOpenHelper = new DBOpenHelper(this.context);
				mDB = dbOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				return stadium;
			}
		}
		stadium = new HashMap<String, Object>();
		Cursor c = null;
		c = mDB.query("stadiums", new String[] {"name", "clubId", "lat", "lon"}, "id=" + id, null, null, null, "name");
		if (c != null) {
			int idName = c.getColumnIndex("name");
			int idClubId = c.getColumnIndex("clubId");
			int idLat = c.getColumnIndex("lat");
			int idLong = c.getColumnIndex("lon");
			c.moveToFirst();
			if (c.isFirst()) {
				stadium.put("id", id);
				stadium.put("name", c.getString(idName));
				stadium.put("clubId", c.getString(idClubId));
				stadium.put("lat", c.getString(idLat));
				stadium.put("lon", c.getString(idLong));
			}
			if (!c.isClosed()) {
				c.close();
			}
		}
		return stadium;
	}

	/**
	 * When a club has several stadiums, the first one by name is returned. Here "id" is a string
	 * and "clubId" is the given int, the reverse of getStadium's types.
	 */
	public HashMap<String, Object> getStadiumForClub(int clubId) {
		HashMap<String, Object> stadium = null;
		if (mDB == null) {
			try {
				DBOpenHelper dbOpenHelper = new DBOpenHelper(this.context);
				mDB = dbOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				return stadium;
			}
		}
		stadium = new HashMap<String, Object>();
		Cursor c = null;
		c = mDB
			.query("stadiums", new String[] {"id", "name", "lat", "lon"}, "clubId=" + clubId, null, null, null, "name");
		if (c != null) {
			int idName = c.getColumnIndex("name");
			int idId = c.getColumnIndex("id");
			int idLat = c.getColumnIndex("lat");
			int idLong = c.getColumnIndex("lon");
			c.moveToFirst();
			if (c.isFirst()) {
				stadium.put("id", c.getString(idId));
				stadium.put("name", c.getString(idName));
				stadium.put("clubId", clubId);
				stadium.put("lat", c.getString(idLat));
				stadium.put("lon", c.getString(idLong));
			}
			if (!c.isClosed()) {
				c.close();
			}
		}
		return stadium;
	}

	/**
	 * Builds one display map per calendar row, earliest mDate text first, with club names
	 * resolved, a French date label, a score and an alarm icon id. The result is null only when
	 * the database cannot be opened. A row that fails stops the loop, so rows after it are
	 * missing.
	 */
	public ArrayList<HashMap<String, Object>> getCalendar() {
		ArrayList<HashMap<String, Object>> dates = null;

		if (mDB == null) {
			try {
				DBOpenHelper dbOpenHelper = new DBOpenHelper(this.context);
				mDB = dbOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				return dates;
			}
		}
		dates = new ArrayList<HashMap<String, Object>>(1);
		@SuppressWarnings("ConstantConditions")
		Cursor c = mDB.query("calendar",
			new String[] {"day", "mDate", "home", "visitor", "tv", "gh", "gv", "cjh", "cjv", "crh", "crv", "stadium",
						  "ticket_url"}, null, null, null, null, "mDate ASC");

		//Alarm set
		File alarmsFile = new File(this.context.getDir("data", Context.MODE_PRIVATE), "map");
		// Starts empty, so a missing or unreadable map file just means no match shows an alarm
		// icon.
		HashMap<String, Serializable> alarms = new HashMap<String, Serializable>();
		if (alarmsFile.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(alarmsFile);
				ObjectInputStream ois = new ObjectInputStream(in);
				// The file must hold a serialized HashMap; any other content makes the cast throw,
				// which is reported below.
				alarms = (HashMap<String, Serializable>) ois.readObject();
				ois.close();
			} catch (Exception e) {
				L1Tracker.trackException(this.context, e);
				// Only the failure path closes the file stream here; on success ois.close() closes
				// it through the wrapper.
				try {
					if (in != null)
						in.close();
				} catch (Exception ignored) {
				}
			}
		}

		if (c != null) {
			int idDay = c.getColumnIndex("day");
			int idDate = c.getColumnIndex("mDate");
			int idHome = c.getColumnIndex("home");
			int idVisitor = c.getColumnIndex("visitor");
			int idTv = c.getColumnIndex("tv");
			int idGh = c.getColumnIndex("gh");
			int idGv = c.getColumnIndex("gv");
			int idCjh = c.getColumnIndex("cjh");
			int idCjv = c.getColumnIndex("cjv");
			int idCrh = c.getColumnIndex("crh");
			int idCrv = c.getColumnIndex("crv");
			int idStadium = c.getColumnIndex("stadium");
			int idTicketUrl = c.getColumnIndex("ticket_url");

			c.moveToFirst();

			if (c.isFirst()) {
				do {
					try {
						HashMap<String, Object> map = new HashMap<String, Object>();
						Date d = DateTimeFormatters.US_FROM_FR.parse(c.getString(idDate));
						map.put("day", c.getString(idDay));
						final String sd = DateTimeFormatters.TO_FRENCH_STRING.format(d);
						// Only the first character is upper-cased in the French locale, so "abc"
						// becomes "Abc".
						map.put("mDate", sd.substring(0, 1).toUpperCase(Locale.FRENCH) + sd.substring(1));
						map.put("dateObject", d);
						map.put("picture", null);
						HashMap<String, String> home = this.getClub(c.getInt(idHome));
						HashMap<String, String> visitor = this.getClub(c.getInt(idVisitor));
						map.put("home", home.get("name"));
						map.put("visitor", visitor.get("name"));
						map.put("vs", home.get("name") + " - " + visitor.get("name"));
						map.put("tv", c.getString(idTv));
						map.put("gh", c.getString(idGh));
						map.put("gv", c.getString(idGv));
						map.put("cjh", c.getString(idCjh));
						map.put("cjv", c.getString(idCjv));
						map.put("crh", c.getString(idCrh));
						map.put("crv", c.getString(idCrv));
						map.put("stadium", c.getInt(idStadium));
						map.put("ticket_url", c.getString(idTicketUrl));

						// Matches already started show "gh - gv", for example "2 - 1"; later ones
						// get an empty score.
						if (d.before(new Date())) {
							map.put("scoreString", c.getString(idGh) + " - " + c.getString(idGv));
						} else {
							map.put("scoreString", "");
						}

						//Alarm ?
						if (alarms.containsKey(c.getString(idDay))) {
							// The alarm map is keyed by the day text; the value stored is a
							// drawable resource id, a reminder icon or a one-pixel image.
							map.put("hasAlarm", android.R.drawable.ic_popup_reminder);
						} else {
							map.put("hasAlarm", R.drawable.bg1px);
						}
						dates.add(map);
					} catch (Exception e) {
						// Any failure while building a row closes both the cursor and the whole
						// database, and ends the list there.
						c.close();
						close();
						break;
					}
				} while (c.moveToNext());
			}
			if (!c.isClosed()) {
				c.close();
			}
		}
		return dates;
	}

	/**
	 * Looks up the calendar row for one day number, taking the earliest by mDate when there are
	 * several. Returns an empty map when none matches, and null only when the database cannot be
	 * opened.
	 */
	public HashMap<String, Object> getContest(int day) {
		HashMap<String, Object> contest = null;

		if (mDB == null) {
			try {
				DBOpenHelper dbOpenHelper = new DBOpenHelper(this.context);
				mDB = dbOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				return contest;
			}
		}

		assert mDB != null;
		Cursor c = mDB.query("calendar",
			new String[] {"day", "mDate", "home", "visitor", "stadium", "ticket_url"}, "day=" + day, null, null, null,
			"mDate ASC");
		contest = new HashMap<String, Object>();

		if (c != null) {
			int idDay = c.getColumnIndex("day");
			int idDate = c.getColumnIndex("mDate");
			int idHome = c.getColumnIndex("home");
			int idVisitor = c.getColumnIndex("visitor");
			int idStadium = c.getColumnIndex("stadium");
			int idTicketUrl = c.getColumnIndex("ticket_url");

			c.moveToFirst();
			if (c.isFirst()) {
				try {
					Date d = DateTimeFormatters.US_FROM_FR.parse(c.getString(idDate));
					contest.put("day", c.getString(idDay));
					final String sd = DateTimeFormatters.TO_FRENCH_STRING.format(d);
					contest.put("mDate", sd.substring(0, 1).toUpperCase(Locale.FRENCH) + sd.substring(1));
					contest.put("dateObject", d);
					contest.put("picture", null);
					contest.put("stadium", c.getInt(idStadium));
					contest.put("ticket_url", c.getString(idTicketUrl));
					HashMap<String, String> home = this.getClub(c.getInt(idHome));
					HashMap<String, String> visitor = this.getClub(c.getInt(idVisitor));
					contest.put("vs", home.get("name") + " - " + visitor.get("name"));
				} catch (Exception e) {
					// Keys put before the failure stay in the returned map, and the shared
					// database is closed.
					c.close();
					close();
				}
			}
			if (!c.isClosed()) {
				c.close();
			}
		}
		return contest;
	}

	/**
	 * Returns the earliest match whose stored mDate text is not before SQLite's current UTC time
	 * minus 90 minutes, so a match stays next until about 90 minutes after its start time. The map
	 * is empty when none qualifies.
	 */
	public HashMap<String, Object> getNextContest() {
		HashMap<String, Object> contest = null;

		if (mDB == null) {
			try {
				DBOpenHelper dbOpenHelper = new DBOpenHelper(this.context);
				mDB = dbOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				return contest;
			}
		}
		assert mDB != null;
		Cursor c = mDB.query("calendar",
			new String[] {"day", "mDate", "home", "visitor", "gh", "gv", "stadium", "ticket_url"},
			"mDate>=datetime('now','-90 minutes')", null, null, null, "mDate ASC");
		contest = new HashMap<String, Object>();

		if (c != null) {
			int idDay = c.getColumnIndex("day");
			int idDate = c.getColumnIndex("mDate");
			int idHome = c.getColumnIndex("home");
			int idVisitor = c.getColumnIndex("visitor");
			int idStadium = c.getColumnIndex("stadium");
			int idTicketUrl = c.getColumnIndex("ticket_url");
			int idGh = c.getColumnIndex("gh");
			int idGv = c.getColumnIndex("gv");

			c.moveToFirst();
			if (c.isFirst()) {
				try {
					Date d = DateTimeFormatters.US_FROM_FR.parse(c.getString(idDate));
					contest.put("day", c.getString(idDay));
					final String sd = DateTimeFormatters.TO_FRENCH_STRING.format(d);
					contest.put("mDate", sd.substring(0, 1).toUpperCase(Locale.FRENCH) + sd.substring(1));
					contest.put("dateObject", d);
					contest.put("picture", null);
					HashMap<String, String> home = this.getClub(c.getInt(idHome));
					HashMap<String, String> visitor = this.getClub(c.getInt(idVisitor));
					contest.put("home", home.get("name"));
					contest.put("visitor", visitor.get("name"));
					contest.put("vs", home.get("name") + " - " + visitor.get("name"));
					contest.put("gh", c.getString(idGh));
					contest.put("gv", c.getString(idGv));
					contest.put("stadium", c.getInt(idStadium));
					contest.put("ticket_url", c.getString(idTicketUrl));

				} catch (Exception e) {
					c.close();
					close();
				}
			}
			if (!c.isClosed()) {
				c.close();
			}
		}
		return contest;
	}

	/**
	 * The caller's selection and arguments go straight to the query; limit is a row count as text,
	 * such as "10". Rows come newest first, and the caller must close the cursor.
	 */
	public Cursor searchNews(String selection, String[] selectionArgs, String limit) {
		Cursor cursor = null;

		if (mDB == null) {
			try {
				DBOpenHelper dbOpenHelper = new DBOpenHelper(this.context);
				mDB = dbOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				return cursor;
			}
		}
		assert mDB != null;
		cursor = mDB.query("news",
			new String[] {"feed", "source", "type", "title", "link", "description", "pubDate", "picture"}, selection,
			selectionArgs, null, null, "pubDate DESC", limit);

		return cursor;
	}

	/**
	 * Returns a two-element array: [0] is a List of L1Message objects and [1] the matching list of
	 * display maps, both newest first. It is null only when the database cannot be opened. Any row
	 * error closes the database and is rethrown, wrapped in a plain Exception.
	 */
	public Object[] getNews() throws Exception {
		Object[] news = null;

		if (mDB == null) {
			try {
				DBOpenHelper dbOpenHelper = new DBOpenHelper(this.context);
				mDB = dbOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				return news;
			}
		}
		List<L1Message> msgs = new ArrayList<>();

		Cursor c = mDB.query("news",
			new String[] {"feed", "source", "type", "title", "link", "description", "pubDate", "picture"}, null, null,
			null, null, "pubDate DESC");
		ArrayList<HashMap<String, Object>> titles = new ArrayList<HashMap<String, Object>>();

		if (c != null) {
			// Capacity matches the row count, since at most one map is added per row.
			titles = new ArrayList<HashMap<String, Object>>(c.getCount());
			int idFeed = c.getColumnIndex("feed");
			int idType = c.getColumnIndex("type");
			int idSource = c.getColumnIndex("source");
			int idTitle = c.getColumnIndex("title");
			int idLink = c.getColumnIndex("link");
			int idDesc = c.getColumnIndex("description");
			int idDate = c.getColumnIndex("pubDate");
			int idPic = c.getColumnIndex("picture");

			c.moveToFirst();
			if (c.isFirst()) {
				do {
					try {
						L1Message currentMessage = new L1Message();
						String feed = c.getString(idFeed);
						String title = c.getString(idTitle);
						String desc = c.getString(idDesc);
						if (feed != null) {
							// Reverses the apostrophe-to-"§" substitution done in addNews.
							currentMessage.setFeed(feed.replace("§", "'"));
						}
						currentMessage.setFeedType(c.getString(idType));
						currentMessage.setFeedSource(c.getString(idSource));
						if (title != null) {
							currentMessage.setTitle(title.replace("§", "'"));
						}
						currentMessage.setLink(c.getString(idLink));
						if (desc != null) {
							currentMessage.setDescription(desc.replace("§", "'"));
						}
						currentMessage.setDate(DateTimeFormatters.US_FROM_FR.parse(c.getString(idDate)));
						// A null or empty picture column leaves the message's picture unset.
						if (c.getString(idPic) != null && !c.getString(idPic).equals("")) {
							currentMessage.setPicture(c.getString(idPic));
						}
						msgs.add(currentMessage.copy());

						HashMap<String, Object> map = new HashMap<String, Object>();
						// Strips every tag from the title; the non-greedy match removes each tag
						// on its own, so "<b>Goal</b> now" becomes "Goal now".
						Pattern p = Pattern.compile("<.*?>", Pattern.MULTILINE);
						Matcher m = p.matcher(currentMessage.getTitle());
						map.put("title", m.replaceAll(""));
						map.put("picture", currentMessage.getPicture());
						map.put("description", currentMessage.getDescription());
						map.put("link", currentMessage.getLink());
						map.put("feed", currentMessage.getFeed());
						map.put("pubDate", currentMessage.getDateObject());

						titles.add(map);
					} catch (Exception e) {
						c.close();
						close();
						throw new Exception(e);
					}
				} while (c.moveToNext());
			}
			if (!c.isClosed()) {
				c.close();
			}
		}
		// Built even when the cursor is null, in which case both lists are empty.
		news = new Object[2];
		news[0] = msgs;
		news[1] = titles;

		return news;
	}
}
