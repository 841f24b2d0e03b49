/*
 * Creates the schema through DBOpenHelper, inserts one club, then calls onUpgrade from 15 to 16
 * and checks that both the clubs and the players tables exist and are empty.
 */
package com.syverix.l1info.helpers;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBOpenHelperTest {

	@Test
	public void createsTheSchemaAndAnUpgradeEmptiesIt() {
		DBOpenHelper helper = new DBOpenHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("id", 1);
		v.put("name", "Club");
		v.put("city", "City");
		db.insert("clubs", null, v);
		assertEquals(1, count(db, "clubs"));

		helper.onUpgrade(db, 15, 16);
		assertEquals(0, count(db, "clubs"));
		assertEquals(0, count(db, "players"));
	}

	private static int count(SQLiteDatabase db, String table) {
		// COUNT(*) yields exactly one row, even for an empty table; the table name is joined into
		// the SQL, so only fixed names are passed.
		try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}
}
