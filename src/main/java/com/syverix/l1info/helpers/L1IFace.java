/*
 * Operations the activities call on the bound L1InfoService: the service itself, the update check,
 * radio play and stop with their listeners, the messages, titles and dates lists, the next
 * contest, and the score board views keyed by int.
 */
package com.syverix.l1info.helpers;

import android.util.SparseArray;

import com.syverix.l1info.L1InfoService;
import com.syverix.l1info.ui.ScoreBoardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * L1IFace
 * What the activities bound to L1InfoService ask of it
 */
public interface L1IFace {
	L1InfoService getService();

	void checkUpdate();

	boolean getRadioStatus();

	void radioPlayPause();

	void radioStop();

	void addRadioPlayerListenerService(RadioPlayerListener radioPlayerListener);

	void removeRadioPlayerListenerService(RadioPlayerListener radioPlayerListener);

	List<L1Message> getMessages();

	/**
	 * The boolean argument is passed as forceUpdate; the same goes for getDates and getSBViews.
	 */
	ArrayList<HashMap<String,Object>> getTitles(boolean forceUpdate);

	ArrayList<HashMap<String,Object>> getDates(boolean forceUpdate);

	HashMap<String,Object> getNextContest();

	SparseArray<ScoreBoardView> getSBViews(boolean forceUpdate);
}
