/*
 * Builds ScoreBoardView in its ranking, statistics and squad modes over rows written straight into
 * DataBase, then inspects the resulting view tree. The board helper makes a fresh view, calls init
 * with the mode and returns its public view field. Texts are gathered with AppHost helpers so the
 * checks do not depend on exact view positions, except in the ranking test.
 */
package com.syverix.l1info.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.syverix.l1info.AppHost;
import com.syverix.l1info.R;
import com.syverix.l1info.helpers.DataBase;
import com.syverix.simplepiechart.PieChartView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScoreBoardViewTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final DataBase db = new DataBase(context);

	@Test
	public void rankingShowsClubsInOrderWithTheOwnClubHighlighted() throws Exception {
		for (int id = 1; id <= 3; id++) {
			db.addClub(id, "Club " + id, "City");
		}
		// Scores for board type 1 go in with points 9, 6 and 0 for teams 2, 1 and 3, so the
		// ranking must list Club 2, Club 1, Club 3.
		db.addScore(new JSONObject("{team:'2',played:'3',points:'9',goal_average:'4'}"), 1);
		db.addScore(new JSONObject("{team:'1',played:'3',points:'6',goal_average:'0'}"), 1);
		db.addScore(new JSONObject("{team:'3',played:'3',points:'0',goal_average:'-4'}"), 1);

		ViewGroup table = board(ScoreBoardView.SB_GENERAL);
		assertEquals(context.getString(R.string.general), ((TextView) table.findViewById(R.id.Title)).getText());
		// separator, head row, separator, then the ranks
		TableRow first = (TableRow) table.getChildAt(3), own = (TableRow) table.getChildAt(4);
		assertEquals("Club 2", ((TextView) first.getChildAt(1)).getText());
		// A positive goal average is shown with an explicit sign: 4 becomes "+4".
		assertEquals("+4", ((TextView) first.getChildAt(4)).getText());
		// Club 1 is the highlighted row here. Its name carries a drawable on the left or start
		// side and its row has the strong colour. Other rows keep a ColorDrawable of a different
		// colour.
		assertEquals("Club 1", ((TextView) own.getChildAt(1)).getText());
		assertNotNull(((TextView) own.getChildAt(1)).getCompoundDrawables()[0]);
		assertEquals(context.getColor(R.color.strong), ((ColorDrawable) own.getBackground()).getColor());
		assertTrue(first.getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) first.getBackground()).getColor() != context.getColor(R.color.strong));
	}

	@Test
	public void statisticsShowPieChartsWithTheirLegends() throws Exception {
		// 'null' is quoted because null is a JSON literal. The legend values follow these fields,
		// such as 10 played, 5 won, 2 drawn, 3 lost and 1 red card under crtr.
		db.addScore(new JSONObject("{team:'1',played:'10',points:'17',goal_average:'5',win:'5','null':'2',loose:'3',"
				+ "buts_p_dom:'9',buts_c_dom:'4',buts_p_ext:'6',buts_c_ext:'6',buts_p:'15',buts_c:'10',crtj:'12',crtr:'1'}"), 4);

		ViewGroup table = board(ScoreBoardView.SB_STATS);
		// This one statistics row for team 1 on board type 4 must yield three pie charts.
		assertEquals(3, AppHost.views(table, PieChartView.class).size());
		List<String> texts = AppHost.allTexts(table);
		// The list of texts is the failure message, so a mismatch shows what the board did render.
		assertTrue(texts.toString(), texts.containsAll(List.of("Match Joués : 10", "Gagnés : 5", "Nulls : 2",
				"Perdus : 3", "Différence de buts : +5", "À domicile : 9", "À l'extérieur : 6", "Cartons rouges : 1")));
	}

	@Test
	public void squadListsPlayersByPositionAndTheStadium() {
		// A goalkeeper, a forward and stadium 5 of club 1. The squad must group players under
		// position headings and name the stadium.
		db.addPlayer(1, "Jean", "Dupont", "gardien", "1");
		db.addPlayer(2, "Paul", "Martin", "attaquant", "9");
		db.addStadium(5, 1, "Stade Un", 48.8, 2.3);

		List<String> texts = AppHost.allTexts(board(ScoreBoardView.SB_TEAM));
		assertTrue(texts.toString(), texts.containsAll(List.of("Gardiens : ", "Dupont", "Attaquants : ", "Martin", "Stade Un")));
		// Goalkeepers come first: Dupont must appear before the forwards heading.
		assertTrue(texts.indexOf("Dupont") < texts.indexOf("Attaquants : "));
	}

	/**
	 * init must run before view is read; each call builds a new ScoreBoardView over the same
	 * database.
	 */
	private ViewGroup board(int type) {
		ScoreBoardView sbv = new ScoreBoardView(context);
		sbv.init(type);
		return sbv.view;
	}
}
