/*
 * Feeds ScoreWatcher four successive next-game maps through onCalendarUpdate and records every
 * game its listener hears about. A goal on matchday 1 must alert once, and the same score again
 * must not. A new game at 0-0 on matchday 2 must stay silent.
 */
package com.syverix.l1info.helpers;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScoreWatcherTest {

	@Test
	public void reportsEachGoalOnceAndNoneWhenTheNextGameKicksOff() {
		final List<String> alerts = new ArrayList<>();
		ScoreWatcher watcher = new ScoreWatcher(RuntimeEnvironment.getApplication(), new ScoreWatcherListener() {
			@Override
			public boolean onScoreChange(HashMap<String, Object> game) {
				alerts.add(game.get("day") + ":" + game.get("gh") + "-" + game.get("gv"));
				return true;
			}
		});
		watcher.onCalendarUpdate(null, game("1", "0", "0"));
		watcher.onCalendarUpdate(null, game("1", "1", "0"));
		watcher.onCalendarUpdate(null, game("1", "1", "0"));
		watcher.onCalendarUpdate(null, game("2", "0", "0"));
		assertEquals(List.of("1:1-0"), alerts);
	}

	private static HashMap<String, Object> game(String day, String gh, String gv) {
		HashMap<String, Object> nc = new HashMap<>();
		nc.put("day", day);
		nc.put("gh", gh);
		nc.put("gv", gv);
		// Kick-off is 30 minutes ago (30 * 60 * 1000 = 1,800,000 ms), so every map describes a
		// game already started.
		nc.put("dateObject", new Date(System.currentTimeMillis() - 30 * 60 * 1000));
		return nc;
	}
}
