/*
 * Shows a five-page scoreboard in a ViewFlipper, plus a map fragment for the club's stadium. When
 * the service binds, onServiceBound either reattaches the scoreboard views it already holds or
 * starts updateScoreBoardDBTask. That task fetches the views from the bound service on a worker
 * thread, and loadScoreBoard then places them into their containers on the UI thread. Swipes, menu
 * items and menu buttons all move between pages through the shared 1-based CURRENT_VIEW counter.
 * The SWIPE flag blocks a new fling while a swipe is being handled, and UPDATE asks the service
 * for fresh data on the next fetch only.
 */
package com.syverix.l1info;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.syverix.l1info.helpers.DataBase;
import com.syverix.l1info.helpers.L1Tracker;
import com.syverix.l1info.helpers.MyWrapper;
import com.syverix.l1info.helpers.ScrollViewListener;
import com.syverix.l1info.ui.ExtendedScrollView;
import com.syverix.l1info.ui.L1BaseActivity;
import com.syverix.l1info.ui.ScoreBoardView;
import com.syverix.l1info.ui.fragments.MapsFragmentGoogle;
import com.syverix.l1info.ui.fragments.MapsFragmentHere;
import com.syverix.l1info.ui.fragments.MapsFragmentLegacy;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;

public class ScoreBoardActivity extends L1BaseActivity {

	private MapsFragmentLegacy mMapFragment;
	private LinearLayout mMapContainer;

	private ViewFlipper mViewFlipper;
	public final static int LTR_SWIPE = 1;
	public final static int RTL_SWIPE = 2;
	private GestureDetector gestureDetector;
	private boolean tipViewed = false;
	/**
	 * Scoreboard views keyed 1 to 5: general, home, away, stats and team. Keys 1 to 5 line up with
	 * the containers filled in loadScoreBoard.
	 */
	private SparseArray<ScoreBoardView> scoreboard = new SparseArray<ScoreBoardView>();
	/**
	 * Static fields, so the page position is shared by every instance of the activity.
	 * CURRENT_VIEW is 1-based, while ViewFlipper child indexes are 0-based.
	 */
	public static int PREVIOUS_VIEW = -1;
	public static int CURRENT_VIEW = 1;
	protected ProgressDialog dialog;

	/**
	 * Set only by the refresh button and passed to getSBViews. updateScoreBoardDB clears it after
	 * each fetch, so a forced refresh applies to one request.
	 */
	private boolean UPDATE = false;

	OnSwipeListener onSwipeListener = null;
	/**
	 * True from the moment a fling is accepted until the swipe listener or loadScoreBoard clears
	 * it. While it is true, onFling ignores new gestures.
	 */
	private boolean SWIPE = false;

	@Override
	protected void onServiceBound() {
		// Views already held are attached again without a fetch, and an empty array triggers a
		// background fetch.
		if (scoreboard != null && scoreboard.size() > 0) {
			loadScoreBoard();
		} else {
			// Run the update in the background
			new updateScoreBoardDBTask().execute();
		}
	}

	@Override
	protected void onServiceUnBound() {
		
	}

	// saving map
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapFragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			// Stored under the key "map", which setUpMapIfNeeded reads back when the activity is
			// recreated.
			fragmentManager.putFragment(outState, "map", mMapFragment);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_scoreboard);
		super.onCreate(savedInstanceState);
		// Set the view to show on screen
		mViewFlipper = (ViewFlipper) this.findViewById(R.id.mScoreBoardContainer);
		mViewFlipper.setMeasureAllChildren(false);
		// View first tip to swipe
		if (!tipViewed && SHOW_TOOLTIPS) {
			mMenu.post(new Runnable() {
				public void run() {
					Snackbar.make(mainLayout, R.string.scoreboard_swipe_tip, Snackbar.LENGTH_LONG).show();
					tipViewed = true;
				}
			});
		}
		dialog = new ProgressDialog(this);
		gestureDetector = new GestureDetector(context, new MyGestureListener());
		// register a swipe listener
		if (onSwipeListener == null)
			setOnSwipeListener(new OnSwipeListener() { // Here for initial registering
				@Override
				public void onSwipe(int way) {
					ViewFlipper vf = (ViewFlipper) findViewById(R.id.mScoreBoardContainer);
					switch (way) {
						case RTL_SWIPE:

							PREVIOUS_VIEW = CURRENT_VIEW;
							// Wraps around within 1 to 5: from page 5 a right-to-left swipe goes
							// to 1, and from 3 it goes to 4.
							CURRENT_VIEW = (CURRENT_VIEW + 1 < 6) ? CURRENT_VIEW + 1 : 1;

							vf.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_rtl));
							vf.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_rtl));
							vf.showNext();

							break;

						case LTR_SWIPE:

							PREVIOUS_VIEW = CURRENT_VIEW;
							// Wraps the other way: from page 1 a left-to-right swipe goes to 5,
							// and from 4 it goes to 3.
							CURRENT_VIEW = (CURRENT_VIEW - 1 > 0) ? CURRENT_VIEW - 1 : 5;

							vf.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_ltr));
							vf.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_ltr));
							vf.showPrevious();

							break;
					}
					// Clears the guard set in onFling so the next fling can be accepted.
					SWIPE = false;
				}
			});
		// Load the map when Google Play Services or HERE maps are available
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		// The map is set up when either map provider can serve it. Any failure is only reported to
		// the tracker, so the scoreboard still loads without a map.
		if (status == ConnectionResult.SUCCESS || MyWrapper.hasHere(context)) {
			try {
				setUpMapIfNeeded(savedInstanceState);
			} catch (Exception e) {
				L1Tracker.trackException(this, e);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 1, 0, getString(R.string.general)).setIcon(R.drawable.ic_menu_agenda).setAlphabeticShortcut('g');
		menu.add(Menu.NONE, 2, 0, getString(R.string.domicile)).setIcon(R.drawable.ic_menu_home).setAlphabeticShortcut('d');
		menu.add(Menu.NONE, 3, 0, getString(R.string.exterieur)).setIcon(R.drawable.ic_menu_directions).setAlphabeticShortcut('e');
		menu.add(Menu.NONE, 4, 0, getString(R.string.stats)).setIcon(R.drawable.ic_menu_sort_by_size).setAlphabeticShortcut('s');
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void mOnMenuButtonClick(View v) {
		super.mOnMenuButtonClick(v);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		mIsMenuOpen = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu item ids 1 to 4 match the CURRENT_VIEW numbering used in onHomeButtonClick:
		// general, home, away, stats. The base items (Home, Settings) go straight to super.
		if (item.getItemId() > 4)
			return super.onOptionsItemSelected(item);
		CURRENT_VIEW = item.getItemId();
		// Item id n selects ViewFlipper child n-1, and the task then refetches and reattaches the
		// views.
		mViewFlipper.setDisplayedChild(CURRENT_VIEW - 1);
		new updateScoreBoardDBTask().execute();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void initContentView() {
		super.initContentView();
		// Add scroll listener to auto close menu
		ExtendedScrollView scrollView = (ExtendedScrollView) findViewById(R.id.mScrollView);

		TextView seasonTxt = (TextView) findViewById(R.id.season);
		seasonTxt.setText(getString(R.string.season) + " " + L1InfoActivity.SEASON);
		// Initialise the map container layout once
		if (mMapContainer == null) {
			mMapContainer = (LinearLayout) findViewById(R.id.sbTeamMap);
			// The height is given in raw pixels, so the map's on-screen size changes with screen
			// density.
			mMapContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 896));
		}
		// Really basic theme support
		if (useTheme && prefs.contains("custom_bg_color")) {
			scrollView.setBackgroundColor(prefs.getInt("custom_bg_color", context.getResources().getColor(R.color.background)));
			seasonTxt.setBackgroundColor(prefs.getInt("custom_bg_color", context.getResources().getColor(R.color.background)));
			seasonTxt.setTextColor(prefs.getInt("custom_fg_color", context.getResources().getColor(R.color.foreground)));
		}
		scrollView.setOnScrollListener(new ScrollViewListener() {
			@Override
			public void onScrollChanged(ExtendedScrollView scrollView, int x, int y, int oldx, int oldy) {
				// The menu closes only when y grows, that is when the content is scrolled
				// downward, and not on upward scrolls.
				if (mIsMenuOpen && oldy < y) {
					closeMenu();
				}
			}
		});
		Button mButton = (Button) findViewById(R.id.refresh);
		mButton.setOnClickListener(mOnRefresh);
		// Before Jelly Bean the menu buttons need their click listeners set by hand
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			Button mButtonConfig = (Button) findViewById(R.id.menu_btn_config);
			Button mButtonAbout = (Button) findViewById(R.id.menu_btn_about);
			Button mButtonSBGen = (Button) findViewById(R.id.menu_btn_general);
			Button mButtonSBHome = (Button) findViewById(R.id.menu_btn_domicile);
			Button mButtonSBExt = (Button) findViewById(R.id.menu_btn_exterieur);
			Button mButtonSBStats = (Button) findViewById(R.id.menu_btn_stats);
			Button mButtonHome = (Button) findViewById(R.id.main_btn_home);
			mButtonConfig.setOnClickListener(OnHomeButtonClickListener);
			mButtonAbout.setOnClickListener(OnHomeButtonClickListener);
			mButtonHome.setOnClickListener(OnHomeButtonClickListener);
			mButtonSBGen.setOnClickListener(OnHomeButtonClickListener);
			mButtonSBHome.setOnClickListener(OnHomeButtonClickListener);
			mButtonSBExt.setOnClickListener(OnHomeButtonClickListener);
			mButtonSBStats.setOnClickListener(OnHomeButtonClickListener);
		}
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground, which runs on a
	 * worker thread. The progress dialog and the refresh animation therefore wrap exactly one
	 * fetch.
	 */
	private class updateScoreBoardDBTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			startUpdateAnim(R.id.refresh);
			dialog.setMessage(getString(R.string.scoreboard_update_in_progress));
			// The user can dismiss the dialog, but the fetch keeps running and onPostExecute still
			// loads the views.
			dialog.setCancelable(true);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			updateScoreBoardDB();
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			// Insert data into view
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			stopUpdateAnim(R.id.refresh);
			loadScoreBoard();
		}
	}

	final View.OnClickListener mOnRefresh = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Makes the next getSBViews call request new data instead of views the service may
			// already hold.
			UPDATE = true;
			new updateScoreBoardDBTask().execute();
		}
	};

	/* --------------------------------------- GESTION DU SWIPE --------------------------------------- */

	public interface OnSwipeListener {
		void onSwipe(int way);
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		onSwipeListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A fling that the detector consumes never reaches the child views. Any exception thrown
		// by normal dispatch is swallowed, and the event is reported as handled.
		if (!gestureDetector.onTouchEvent(ev)) {
			try {
				return super.dispatchTouchEvent(ev);
			} catch (Exception e) {
				return true;
			}
		}
		return true;
	}

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MIN_DISTANCE = 50;
		private static final int SWIPE_MAX_DISTANCE = 500;
		private static final int SWIPE_THRESHOLD_VELOCITY = 100;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Return false immediately if a swipe is running or the listener is not set
			if (SWIPE || onSwipeListener == null) {
				return false;
			}

			// Only one of these is positive for a given fling. Example: going from x=300 to x=200
			// gives xRTL=100 and xLTR=-100.
			float xRTL = e1.getX() - e2.getX(); // Swiped to LEFT (Right to Left)
			float xLTR = e2.getX() - e1.getX(); // Swiped to RIGHT (Left to Right)
			float yScroll = Math.abs(e2.getY() - e1.getY());

			// Return false immediately if horizontal distance exceed maximum distance (a real swipe must not do that)
			if (xRTL > SWIPE_MAX_DISTANCE || xLTR > SWIPE_MAX_DISTANCE || yScroll > SWIPE_MIN_DISTANCE) {
				return false;
			}

			float absVelocityX = Math.abs(velocityX);
			// Check velocity first
			if (absVelocityX > SWIPE_THRESHOLD_VELOCITY) {
				// Check from RTL
				if (xRTL > SWIPE_MIN_DISTANCE) {
					SWIPE = true;
					onSwipeListener.onSwipe(RTL_SWIPE);
				}
				// Check from LTR
				else if (xLTR > SWIPE_MIN_DISTANCE) {
					SWIPE = true;
					onSwipeListener.onSwipe(LTR_SWIPE);
				} else {
					return false;
				}
			} else {
				return false;
			}
			return true;
		}
	}

	@Override
	public void onRestart() {
		// Preferences may have changed while the activity was stopped, so the background is read
		// again: the custom colour when theming is on, and the default colour otherwise.
		useTheme = prefs.getBoolean("useTheme", false);
		if (useTheme) {
			if (prefs.contains("custom_bg_color")) {
				findViewById(R.id.mScrollView).setBackgroundColor(
						prefs.getInt("custom_bg_color", context.getResources().getColor(R.color.background)));
			}
		} else {
			findViewById(R.id.mScrollView).setBackgroundColor(context.getResources().getColor(R.color.background));
		}
		super.onRestart();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	public void onHomeButtonClick(View v) {
		// Buttons map to pages 1 to 4, the same numbering as the options menu. Page 5 is reached
		// only by swiping.
		switch (v.getId()) {
			case R.id.menu_btn_general:
				CURRENT_VIEW = 1;
				closeMenu();
				mViewFlipper.setDisplayedChild(CURRENT_VIEW - 1);
				L1Tracker.trackEvent(context, "ui_action", "button_press", "menu_btn_general", null);
				break;
			case R.id.menu_btn_domicile:
				CURRENT_VIEW = 2;
				closeMenu();
				mViewFlipper.setDisplayedChild(CURRENT_VIEW - 1);
				L1Tracker.trackEvent(context, "ui_action", "button_press", "menu_btn_domicile", null);
				break;
			case R.id.menu_btn_exterieur:
				CURRENT_VIEW = 3;
				closeMenu();
				mViewFlipper.setDisplayedChild(CURRENT_VIEW - 1);
				L1Tracker.trackEvent(context, "ui_action", "button_press", "menu_btn_exterieur", null);
				break;
			case R.id.menu_btn_stats:
				CURRENT_VIEW = 4;
				closeMenu();
				mViewFlipper.setDisplayedChild(CURRENT_VIEW - 1);
				L1Tracker.trackEvent(context, "ui_action", "button_press", "menu_btn_stats", null);
				break;
			default:
				super.onHomeButtonClick(v);
				break;
		}
	}

	@Override
	public void onStop() {
		// Dismisses the progress dialog so it is not left showing while the activity is stopped.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onStop();
	}

	private void setUpMapIfNeeded(Bundle savedInstanceState) {
		try {
			FragmentManager fragmentManager = getSupportFragmentManager();
			// On a fresh start a new fragment is created, using HERE when it is available and
			// Google otherwise. After recreation the instance saved in onSaveInstanceState is
			// reused instead.
			if (savedInstanceState == null) {
				if (MyWrapper.hasHere(context)) {
					mMapFragment = new MapsFragmentHere();
				} else {
					mMapFragment = new MapsFragmentGoogle();
				}
				fragmentManager.beginTransaction().add(mMapContainer.getId(), mMapFragment).commit();
			} else {
				mMapFragment = (MapsFragmentLegacy) fragmentManager.getFragment(savedInstanceState, "map");
			}
			DataBase DB = new DataBase(this);
			// The club id comes from the myClub string resource, so that resource must hold a
			// parseable integer. Otherwise the exception is only tracked, and setStadium is never
			// called.
			HashMap<String, Object> stadium = DB.getStadiumForClub(Integer.parseInt(context.getString(R.string.myClub)));
			DB.close();
			mMapFragment.setStadium(stadium);
		} catch (Exception e) {
			L1Tracker.trackException(this, e);
		}
	}

	/**
	 * Puts the loaded scoreboard views into their containers
	 */
	private void loadScoreBoard() {
		//We set the respective views
		if (scoreboard != null && scoreboard.get(1).view != null) {
			// The five containers are emptied before each view is added. A view can have only one
			// parent, and emptying first avoids stacking a new table onto an old one.
			LinearLayout sbGeneral = (LinearLayout) findViewById(R.id.sbGeneral);
			sbGeneral.removeAllViews();
			sbGeneral.addView(scoreboard.get(1).view);
			LinearLayout sbHome = (LinearLayout) findViewById(R.id.sbHome);
			sbHome.removeAllViews();
			sbHome.addView(scoreboard.get(2).view);
			LinearLayout sbExt = (LinearLayout) findViewById(R.id.sbExt);
			sbExt.removeAllViews();
			sbExt.addView(scoreboard.get(3).view);
			TableLayout tb_stats = scoreboard.get(4).view;
			LinearLayout sbStatsTable = (LinearLayout) findViewById(R.id.sbStatsTable);
			sbStatsTable.removeAllViews();
			sbStatsTable.addView(tb_stats);
			TableLayout tb_team = scoreboard.get(5).view;
			LinearLayout sbTeamTable = (LinearLayout) findViewById(R.id.sbTeamTable);
			sbTeamTable.removeAllViews();
			sbTeamTable.addView(tb_team);
		}
		// Clears the swipe guard after each load, whether or not any views were attached.
		SWIPE = false;
	}

	/**
	 * This retrieves the scoreboard views from the bound service
	 **/
	private void updateScoreBoardDB() {
		// Runs on the task's worker thread and replaces the whole array with the service's result.
		// loadScoreBoard then reads it on the UI thread.
		scoreboard = mBoundService.getSBViews(UPDATE);
		UPDATE = false;
	}
}
