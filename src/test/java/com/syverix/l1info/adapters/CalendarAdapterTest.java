/*
 * Builds a calendar of three contests between clubs 1 and 2 in a DataBase: a 2-0 game two weeks
 * ago, a 0-1 game one week ago and an unplayed match a week ahead. It also writes an alarm map for
 * the third contest. Each row is then bound through CalendarAdapter, checking the teams, the
 * score, the color of the result dot and the alarm icon. The alarm map is a serialized HashMap in
 * file "map" of the app's private "data" directory, keyed by contest id.
 */
package com.syverix.l1info.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syverix.l1info.R;
import com.syverix.l1info.helpers.DataBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CalendarAdapterTest {

	@Test
	public void bindsCalendarRowsWithResultDotsScoreAndAlarm() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DataBase db = new DataBase(activity);
		db.addClub(1, "Paris", "Paris");
		db.addClub(2, "Lyon", "Lyon");
		// One day is 24 * 3600 * 1000 = 86,400,000 ms; the L suffix makes the product a long.
		long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
		// After the date come the home and visitor club ids, then one field, then the home and
		// visitor goals (here 2 and 0); the last argument is the ticket URL as the text "null".
		db.addContest(1, "1", new Date(now - 14 * day), "1", "2", "1", "2", "0", "0", "0", "0", "0", 1, "null");
		db.addContest(2, "2", new Date(now - 7 * day), "1", "2", "1", "0", "1", "0", "0", "0", "0", 1, "null");
		// Empty goal fields mark an unplayed match, whose row gets no result dot.
		db.addContest(3, "3", new Date(now + 7 * day), "2", "1", "1", "", "", "", "", "", "", 1, "null");
		HashMap<String, Serializable> alarms = new HashMap<>();
		// Only contest "3" has an entry, so only its row shows the reminder icon; the list value
		// is empty.
		alarms.put("3", new ArrayList<Serializable>());
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
				new File(activity.getDir("data", Context.MODE_PRIVATE), "map")))) {
			out.writeObject(alarms);
		}
		CalendarAdapter adapter = new CalendarAdapter(activity, db.getCalendar());
		adapter.setHighlightedRow(2);

		LinearLayout list = new LinearLayout(activity);
		// A null convertView makes the adapter inflate a new row each time; the LinearLayout
		// serves only as the parent for inflation.
		View win = adapter.getView(0, null, list), loss = adapter.getView(1, null, list), next = adapter.getView(2, null, list);
		assertEquals("Paris - Lyon", ((TextView) win.findViewById(R.id.VS)).getText().toString());
		assertEquals("2 - 0", ((TextView) win.findViewById(R.id.Score)).getText().toString());
		// PorterDuffColorFilter equality compares color and mode, so the expected filter is built
		// by dot and compared.
		assertEquals(dot(activity, R.color.green), ((TextView) win.findViewById(R.id.Date)).getCompoundDrawablesRelative()[0].getColorFilter());
		assertEquals(dot(activity, R.color.red), ((TextView) loss.findViewById(R.id.Date)).getCompoundDrawablesRelative()[0].getColorFilter());
		assertEquals(null, ((TextView) next.findViewById(R.id.Date)).getCompoundDrawablesRelative()[0]);
		ImageView alarm = next.findViewById(R.id.alarm);
		assertEquals(android.R.drawable.ic_popup_reminder, shadowOf(alarm.getDrawable()).getCreatedFromResId());
		// A row without an alarm shows bg1px in the alarm slot.
		assertEquals(R.drawable.bg1px, shadowOf(((ImageView) win.findViewById(R.id.alarm)).getDrawable()).getCreatedFromResId());
	}

	/**
	 * The filter a result dot is expected to carry: the given color resource applied with
	 * SRC_ATOP.
	 */
	private static PorterDuffColorFilter dot(Context context, int color) {
		return new PorterDuffColorFilter(context.getColor(color), PorterDuff.Mode.SRC_ATOP);
	}
}
