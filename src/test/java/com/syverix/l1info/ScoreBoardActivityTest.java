/*
 * Exercises the scoreboard section. Before each test the service is booted and polled through
 * AppHost until the database records an update for both stats and scoreboard, so the screens open
 * over fetched tables. Tests open ScoreBoardActivity, wait until the team table has text, then
 * read the ranking rows, colours, statistics and team texts. They move the ViewFlipper's five
 * boards with flings, buttons and menu items, clear tables to check refresh and the empty season,
 * and register fake packages to choose the map fragment. await is the shared wait: up to 150
 * one-second runs, followed by a hard assertion.
 */
package com.syverix.l1info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.nokia.android.gms.maps.SupportMapFragment;
import com.nokia.android.gms.maps.model.LatLng;
import com.syverix.l1info.helpers.DataBase;
import com.syverix.l1info.ui.fragments.MapsFragmentGoogle;
import com.syverix.l1info.ui.fragments.MapsFragmentHere;
import com.syverix.simplepiechart.PieChartView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ScoreBoardActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The service's first update has fetched the tables, as on a device before the user opens the section. */
	@Before
	public void fetchTables() {
		AppHost.boot();
		await(() -> {
			// The DataBase is opened and closed on each poll, so every check reads the latest
			// stored update times.
			DataBase db = new DataBase(app);
			boolean done = !db.getLastDBUpdate("stats").isEmpty() && !db.getLastDBUpdate("scoreboard").isEmpty();
			db.close();
			return done;
		});
	}

	@Test
	public void opensOnTheSeasonAndTheFiveBoardsOfTheService() throws Exception {
		ScoreBoardActivity sb = open();
		assertNotEquals("2015-2016", L1InfoActivity.SEASON);
		// The season label joins the string resource and SEASON with one space.
		assertEquals(app.getString(R.string.season) + " " + L1InfoActivity.SEASON, text(sb.findViewById(R.id.season)));

		// The general, home and away boards each hold 20 ranked rows, and ranks() filters out all
		// other rows.
		List<TableRow> general = ranks(sb, R.id.sbGeneral);
		assertEquals(20, ranks(sb, R.id.sbHome).size());
		assertEquals(20, ranks(sb, R.id.sbExt).size());
		// The club's row is found by the team name in column 1 and is highlighted in the strong
		// colour, while the top and bottom rows take a green or a red shade.
		TableRow own = general.stream().filter(r -> text(r.getChildAt(1)).equals("Paris Saint-Germain")).findFirst().get();
		assertEquals(app.getColor(R.color.strong), color(own));
		assertTrue(List.of(R.color.green, R.color.lightgreen).stream().anyMatch(c -> app.getColor(c) == color(general.get(0))));
		assertTrue(List.of(R.color.red, R.color.lightred).stream().anyMatch(c -> app.getColor(c) == color(general.get(19))));

		// The stats board holds three pie charts, plus labels whose points and goal difference
		// must equal columns 3 and 4 of the club's general row.
		View stats = sb.findViewById(R.id.sbStatsTable);
		assertEquals(3, AppHost.views(stats, PieChartView.class).size());
		assertTrue(AppHost.allTexts(stats).toString(), AppHost.allTexts(stats).containsAll(List.of("Match Joués : 15",
				"Points : " + text(own.getChildAt(3)), "Différence de buts : " + text(own.getChildAt(4)))));
		assertTrue(AppHost.allTexts(stats).stream().anyMatch(t -> t.startsWith("Cartons rouges : ")));

		View team = sb.findViewById(R.id.sbTeamTable);
		// The team board shows three images along with texts for the squad groups and the stadium.
		assertEquals(3, AppHost.views(team, ImageView.class).size());
		assertTrue(AppHost.allTexts(team).toString(), AppHost.allTexts(team).containsAll(List.of("Gardiens : ", "Moreau", "Lucas", "Attaquants : ",
				app.getString(R.string.maillots), "Parc des Princes")));
	}

	@Test
	public void swipesMoveBetweenTheBoardsWrappingAndTheTipShowsWhenTooltipsAreOn() throws Exception {
		ScoreBoardActivity sb = show();
		// show() does not wait, so the tip is checked before the boards load, and loaded then does
		// the waiting.
		assertTrue(AppHost.texts(sb.getWindow().getDecorView()).contains(app.getString(R.string.scoreboard_swipe_tip)));
		loaded(sb);
		ViewFlipper flipper = sb.findViewById(R.id.mScoreBoardContainer);
		// A left fling from board 0 shows 1; two right flings go 1 → 0 → 4, wrapping to the last
		// of the five boards; one left fling from 4 wraps back to 0.
		fling(sb, 250, 150);
		assertEquals(1, flipper.getDisplayedChild());
		fling(sb, 150, 250);
		fling(sb, 150, 250);
		assertEquals(4, flipper.getDisplayedChild());
		fling(sb, 250, 150);
		assertEquals(0, flipper.getDisplayedChild());

		// With tooltips off, a freshly opened screen shows no tip.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tooltips", false).commit();
		sb = show();
		assertFalse(AppHost.texts(sb.getWindow().getDecorView()).contains(app.getString(R.string.scoreboard_swipe_tip)));
		loaded(sb);
	}

	@Test
	public void menuButtonsAndOptionsMenuShowTheirBoard() throws Exception {
		ScoreBoardActivity sb = open();
		ViewFlipper flipper = sb.findViewById(R.id.mScoreBoardContainer);
		// The buttons select boards directly: stats is board 3 and home is board 1.
		sb.findViewById(R.id.menu_btn_stats).performClick();
		assertEquals(3, flipper.getDisplayedChild());
		sb.findViewById(R.id.menu_btn_domicile).performClick();
		assertEquals(1, flipper.getDisplayedChild());

		// Options item ids map to boards: 3 to 2, 1 to 0 and 4 to 3; item 4 also opens a reload
		// dialog that is waited out.
		shadowOf(sb).clickMenuItem(3);
		assertEquals(2, flipper.getDisplayedChild());
		shadowOf(sb).clickMenuItem(1);
		assertEquals(0, flipper.getDisplayedChild());
		shadowOf(sb).clickMenuItem(4);
		assertEquals(3, flipper.getDisplayedChild());
		Dialog reload = ShadowDialog.getLatestDialog();
		await(() -> !reload.isShowing());
		// the base items go to the base, the board stays
		shadowOf(sb).clickMenuItem(258);
		assertEquals(3, flipper.getDisplayedChild());
		assertEquals(L1InfoActivity.class.getName(), shadowOf(sb).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refreshFetchesAllFourTablesAgain() throws Exception {
		ScoreBoardActivity sb = open();
		DataBase db = new DataBase(app);
		// Tables 1 to 4 are cleared, so only a new fetch can bring their rows back.
		for (int table = 1; table <= 4; table++) {
			db.clearScoreBoard(table);
		}
		db.close();
		sb.findViewById(R.id.refresh).performClick();
		// Refresh shows a progress dialog that closes when fetching ends, and the boards are read
		// only after that.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		await(() -> !progress.isShowing());
		assertTrue(AppHost.allTexts(sb.findViewById(R.id.sbStatsTable)).contains("Match Joués : 15"));
		assertEquals(20, ranks(sb, R.id.sbGeneral).size());
		assertEquals(20, ranks(sb, R.id.sbHome).size());
		assertEquals(20, ranks(sb, R.id.sbExt).size());
	}

	@Test
	public void aSeasonWithNoTableYetShowsTheSeasonStartsSoonRow() throws Exception {
		DataBase db = new DataBase(app);
		// Clearing table 1 empties only the general board, which then holds a season-starts-soon
		// row that ranks() skips because it has no rank digits.
		db.clearScoreBoard(1);
		db.close();
		ScoreBoardActivity sb = open();
		assertEquals(0, ranks(sb, R.id.sbGeneral).size());
		assertTrue(AppHost.allTexts(sb.findViewById(R.id.sbGeneral)).contains(app.getString(R.string.seasonStartSoon)));
		assertEquals(20, ranks(sb, R.id.sbHome).size());
	}

	@Test
	public void theClubStadiumMapTakesTheHerePathWhenTheDeviceHasHere() throws Exception {
		// Registering this shared library name makes the device report that maps library, and the
		// chosen map fragment type follows from it.
		shadowOf(app.getPackageManager()).addSystemSharedLibraryName("com.here.android");
		ScoreBoardActivity sb = open();
		Fragment map = sb.getSupportFragmentManager().findFragmentById(R.id.sbTeamMap);
		assertTrue(String.valueOf(map), map instanceof MapsFragmentHere);
		LatLng target = ((SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.map)).getMap()
				.getCameraPosition().target;
		// A delta of 1e-4 degrees is about 11 m of latitude.
		assertEquals(48.841389, target.latitude, 1e-4);
		assertEquals(2.253056, target.longitude, 1e-4);
	}

	@Test
	public void theClubStadiumMapTakesTheGooglePathWhenTheDeviceHasPlayServices() throws Exception {
		// Installing a package with this name chooses the other map fragment, whose saved state
		// carries the stadium map under the key stadium.
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		ScoreBoardActivity sb = open();
		Fragment map = sb.getSupportFragmentManager().findFragmentById(R.id.sbTeamMap);
		assertTrue(String.valueOf(map), map instanceof MapsFragmentGoogle);
		Bundle state = new Bundle();
		map.onSaveInstanceState(state);
		assertEquals("Parc des Princes", ((Map<?, ?>) state.getSerializable("stadium")).get("name"));
	}

	private ScoreBoardActivity show() throws Exception {
		return AppHost.open(new Intent(app, ScoreBoardActivity.class));
	}

	/** Opens the section and waits for the boards that the service builds. */
	private ScoreBoardActivity open() throws Exception {
		return loaded(show());
	}

	private static ScoreBoardActivity loaded(ScoreBoardActivity sb) {
		// Any TextView in the team table counts as loaded.
		await(() -> AppHost.views(sb.findViewById(R.id.sbTeamTable), TextView.class).size() > 0);
		return sb;
	}

	/** Runs the looper until the condition holds (background threads work in real time meanwhile). */
	private static void await(BooleanSupplier condition) {
		// Runs at most 150 times for one second each, then fails the assertion if the condition
		// still does not hold.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			AppHost.run(Duration.ofSeconds(1));
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void fling(ScoreBoardActivity sb, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// A down, a halfway move and an up within 40 ms at a fixed y of 300; fromX > toX makes it
		// a leftward fling.
		sb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		sb.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		sb.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static int color(View row) {
		return ((ColorDrawable) row.getBackground()).getColor();
	}

	/** The rank rows of a ranking board, rank 1 first. */
	private static List<TableRow> ranks(ScoreBoardActivity sb, int board) {
		List<TableRow> rows = new ArrayList<>();
		for (TableRow row : AppHost.views(sb.findViewById(board), TableRow.class)) {
			// Keeps rows with exactly five cells whose first cell is all digits, dropping headers
			// and message rows.
			if (row.getChildCount() == 5 && text(row.getChildAt(0)).matches("\\d+")) {
				rows.add(row);
			}
		}
		return rows;
	}
}
