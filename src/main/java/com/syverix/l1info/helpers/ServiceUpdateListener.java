package com.syverix.l1info.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * UpdateListener interface.
 */
public interface ServiceUpdateListener {
	/**
	 * Called when calendar is updated.
	 *
	 * @param dates Result.
	 * @param nc    Next game.
	 * @return True on success.
	 */
	boolean onCalendarUpdate(final ArrayList<HashMap<String, Object>> dates, HashMap<String, Object> nc);

	/**
	 * Called when news messages are received.
	 *
	 * @param messages MessagesList.
	 * @return True on success.
	 */
	boolean onNewsUpdate(final List<L1Message> messages);

	/**
	 * Called when theme is changed.
	 *
	 * @return True on success.
	 */
	boolean onThemeUpdate();
}
