/*
 * Callback that receives the next-game map after its score has changed.
 */
package com.syverix.l1info.helpers;

import java.util.HashMap;

public interface ScoreWatcherListener {
	boolean onScoreChange(final HashMap<String, Object> game);
}
