/*
 * Creates and versions the app's SQLite database. getHelper hands out one shared helper, which
 * opens the file. onCreate builds eleven tables through bootstrapDB. Any change of VERSION makes
 * onUpgrade drop those same eleven tables and build them again empty, so all stored data is lost
 * on every upgrade.
 */
package com.syverix.l1info.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syverix.l1info.R;

public class DBOpenHelper extends SQLiteOpenHelper {
	
	private final static String MY_DATABASE = "l1InfoDB.db";
	/**
	 * SQLiteOpenHelper compares this number with the one stored in the database file. Raising it
	 * makes the next open run onUpgrade, which wipes and recreates every table.
	 */
	private final static int VERSION = 16;
	private static DBOpenHelper instance = null;
	protected static String TAG;

    /**
     * Synchronized so that two threads cannot both see null and build two helpers. The helper
     * built from the first caller's context is returned to every later caller, whatever context
     * they pass.
     */
    public static synchronized DBOpenHelper getHelper(Context context)
    {
        if (instance == null)
            instance = new DBOpenHelper(context);

        return instance;
    }
    
	public DBOpenHelper(Context context) {
		super(context, MY_DATABASE, null, VERSION);
		// TAG is static, so each construction overwrites it for the whole class.
		TAG = context.getString(R.string.app_name) + "/DBOpenHelper";
	}
    
    /**
     * Every statement uses IF NOT EXISTS, so running it on a database that already has some tables
     * only adds the missing ones and never changes existing columns. SQLite reads sizes such as
     * INT(3) or DOUBLE(8,6) as type affinities and ignores the numbers.
     */
    private void bootstrapDB(SQLiteDatabase db) {
        //Initialize the SQLite database or update the structure.
		db.execSQL("CREATE TABLE IF NOT EXISTS updates (table_name VARCHAR, updated DATE)");
		db.execSQL("CREATE TABLE IF NOT EXISTS clubs (id INT(3), name VARCHAR, city VARCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS news (feed VARCHAR, source VARCHAR, type VARCHAR, title VARCHAR, link VARCHAR, description TEXT, pubDate DATE, picture VARCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS calendar (id INT(3), day VARCHAR, mDate DATE, home VARCHAR, visitor VARCHAR, tv VARCHAR, gh VARCHAR, gv VARCHAR, cjh VARCHAR, cjv VARCHAR, crh VARCHAR, crv VARCHAR, stadium INT(3), ticket_url TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS calendarCL (id INT(3), mDate DATE, home VARCHAR, visitor VARCHAR, tv VARCHAR, gh VARCHAR, gv VARCHAR, cjh VARCHAR, cjv VARCHAR, crh VARCHAR, crv VARCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS scoreboard (clubId VARCHAR, played VARCHAR, points VARCHAR, goal_average VARCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS scoreboard_d (clubId VARCHAR, played VARCHAR, points VARCHAR, goal_average VARCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS scoreboard_e (clubId VARCHAR, played VARCHAR, points VARCHAR, goal_average VARCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS stats (clubId VARCHAR, played VARCHAR, points VARCHAR, goal_average VARCHAR, match_won VARCHAR, match_null VARCHAR, match_lost VARCHAR, buts_p_dom VARCHAR, buts_c_dom VARCHAR, buts_p_ext VARCHAR, buts_c_ext VARCHAR, buts_p VARCHAR, buts_c VARCHAR, yellow_cards VARCHAR, red_cards VARCHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS stadiums (id INT(3), clubId INT(3), name VARCHAR, lat DOUBLE(8,6), lon DOUBLE(8,6))");
		db.execSQL("CREATE TABLE IF NOT EXISTS players (id INT(3), first VARCHAR, last VARCHAR, type VARCHAR, number INT(3))");
    }
	
	@Override
	public void onCreate(SQLiteDatabase db) {		
		bootstrapDB(db);
	}

	/**
	 * oldVersion and newVersion are not read, so every upgrade path ends in the same empty schema.
	 * A table added to bootstrapDB also needs a DROP here; otherwise its old layout survives,
	 * because CREATE IF NOT EXISTS skips it.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops the old database
		db.execSQL("DROP TABLE IF EXISTS calendar");
		db.execSQL("DROP TABLE IF EXISTS calendarCL");
		db.execSQL("DROP TABLE IF EXISTS clubs");
		db.execSQL("DROP TABLE IF EXISTS stadiums");
		db.execSQL("DROP TABLE IF EXISTS scoreboard");
		db.execSQL("DROP TABLE IF EXISTS scoreboard_d");
		db.execSQL("DROP TABLE IF EXISTS scoreboard_e");
		db.execSQL("DROP TABLE IF EXISTS stats");
		db.execSQL("DROP TABLE IF EXISTS updates");
		db.execSQL("DROP TABLE IF EXISTS news");
		db.execSQL("DROP TABLE IF EXISTS players");
		// Creates a new one
		bootstrapDB(db);
	}
}
