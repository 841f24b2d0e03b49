/*
 * Watches the next-game map that arrives with each calendar update. While that game is live, it
 * notifies a listener whenever the home or visitor goals change. The last seen score lives in
 * static fields and is also saved in the default shared preferences under the game's day, so a new
 * instance on the same day does not announce an unchanged score again.
 */
package com.syverix.l1info.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syverix.l1info.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ScoreWatcher implements ServiceUpdateListener {

	private static String TAG;
	/**
	 * The last next-game map received; the no-argument isInGame() reads it.
	 */
	private HashMap<String, Object> nc;
	private final ScoreWatcherListener scoreWatcherListener;

	/**
	 * Last known score as strings, static so every instance shares it.
	 */
	private static String SCORE_HOME = "0";
	private static String SCORE_VISITOR = "0";

	protected final SharedPreferences prefs;

	/**
	 * ScoreWatcher constructor.
	 *
	 * @param context              Context.
	 * @param scoreWatcherListener Score Watcher listener.
	 */
	public ScoreWatcher(final Context context, final ScoreWatcherListener scoreWatcherListener) {
		this.scoreWatcherListener = scoreWatcherListener;
		TAG = context.getString(R.string.app_name) + "/ScoreWatcher";

		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Stores the game so that later no-argument checks use it, then tests it.
	 */
	public boolean isInGame(final HashMap<String, Object> nc) {
		this.nc = nc;
		return isInGame();
	}

	/**
	 * Check if there's a game in progress.
	 *
	 * @return True if game is in progress.
	 */
	public boolean isInGame() {
		if (nc != null) {
			final Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MILLISECOND, 600000); // +10min
			final Date d = (Date) nc.get("dateObject");
			if (d == null) return false;
			// Example: kickoff 20:00 and now 19:55 gives 20:05, which is after kickoff; minus 130
			// minutes gives 17:55, before kickoff, so the result is true.
			if (cal.getTime().compareTo(d) > 0) {
				cal.add(Calendar.MILLISECOND, -7800000); // De 10min avant à 120min après le coup d'envoi
				if (cal.getTime().compareTo(d) < 0) return true;
			}
		}
		return false;
	}

	@Override
	public boolean onCalendarUpdate(final ArrayList<HashMap<String, Object>> dates, HashMap<String, Object> nc) {
		this.nc = nc;
		if (isInGame()) {
			final String pDay = this.prefs.getString("currentDay", null);
			// Saved scores are restored only if saved for this same day; a new game starts at 0 - 0.
			if (pDay != null && pDay.equals(nc.get("day"))) {
				SCORE_HOME = this.prefs.getString("currentScoreHome", "0");
				SCORE_VISITOR = this.prefs.getString("currentScoreVisitor", "0");
			} else {
				SCORE_HOME = SCORE_VISITOR = "0";
			}
			final String gh = (String) nc.get("gh");
			final String gv = (String) nc.get("gv");
			// A change on either side saves the new score with its day before notifying, so each
			// change is reported once.
			if (!gh.equals(SCORE_HOME) || !gv.equals(SCORE_VISITOR)) {
				SCORE_HOME = gh;
				SCORE_VISITOR = gv;
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putString("currentDay", (String) nc.get("day"));
				editor.putString("currentScoreHome", gh);
				editor.putString("currentScoreVisitor", gv);
				editor.apply();
				scoreWatcherListener.onScoreChange(nc);
			}
		}
		// Returns true whether or not a game is live.
		return true;
	}

	@Override
	public boolean onNewsUpdate(final List<L1Message> messages) {
		// News and theme updates are not handled here.
		return false;
	}

	@Override
	public boolean onThemeUpdate() {
		return false;
	}
}
