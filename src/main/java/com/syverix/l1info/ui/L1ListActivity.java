/*
 * Base screen for the app's list activities. onCreate reads the theme and tooltip preferences,
 * builds the shared chrome in initContentView and binds L1InfoService; subclasses learn of the
 * connection through onServiceBound and onServiceUnBound. initContentView measures the sliding
 * menu once after layout, stores its height in MENU_HEIGHT and collapses it to zero height, and
 * openMenu and closeMenu animate between those two heights. Header and menu buttons are routed
 * through onHomeButtonClick, which starts section activities, finishes the screen or toggles the
 * radio on the bound service. Analytics tracking is started in onStart and stopped in onStop.
 */
package com.syverix.l1info.ui;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import com.syverix.l1info.AboutActivity;
import com.syverix.l1info.CalendarActivity;
import com.syverix.l1info.FlickrActivity;
import com.syverix.l1info.L1InfoActivity;
import com.syverix.l1info.L1InfoService;
import com.syverix.l1info.L1PreferenceActivity;
import com.syverix.l1info.NewsActivity;
import com.syverix.l1info.R;
import com.syverix.l1info.ScoreBoardActivity;
import com.syverix.l1info.YoutubeActivity;
import com.syverix.l1info.anims.Flip3DAnimation;
import com.syverix.l1info.anims.ResizeAnimation;
import com.syverix.l1info.helpers.AdMobLoader;
import com.syverix.l1info.helpers.L1IFace;
import com.syverix.l1info.helpers.L1Tracker;
import com.google.android.gms.ads.AdView;

public abstract class L1ListActivity extends ListActivity {
	protected static String TAG;
	protected Context context;
	protected SharedPreferences prefs = null;
	protected Vibrator vibe;
	protected ViewGroup mMenu;
	/**
	 * Static, so one measured height is shared by every instance of every subclass, and the last
	 * menu measured wins. It stays 0 until the posted measurement in initContentView runs, so an
	 * earlier openMenu animates to zero height.
	 */
	private static int MENU_HEIGHT = 0;
	// @info: Bound service
	protected L1IFace mBoundService;
	/**
	 * Set as soon as bindService accepts the request, not when the connection arrives, and cleared
	 * only by doUnbindService or a refused bind.
	 */
	protected boolean mIsBound = false;
	/**
	 * Toggled by openMenu and closeMenu and cleared by onOptionsMenuClosed; mOnMenuButtonClick
	 * reads it to pick the direction.
	 */
	protected boolean mIsMenuOpen = false;
	private AdView adView;
	protected LinearLayout mainLayout;
	/**
	 * Both flags are read from preferences in onCreate and again in onRestart, so changes made on
	 * the settings screen apply when the user comes back.
	 */
	protected boolean useTheme = false;
	protected boolean SHOW_TOOLTIPS = true;
	/**
	 * Set in onRestart and never cleared here; subclasses can read it to tell a return from a
	 * first start.
	 */
	protected boolean activityRestarted = false;
	private com.adsdk.sdk.banner.AdView mobfoxView;
	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {

			// onServiceBound runs only with a non-null binder.
			mBoundService = (L1IFace) service;
			if (mBoundService != null) {
				mIsBound = true;
				onServiceBound();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// The subclass hook runs before the reference is cleared, so it can still use the old
			// binder; mIsBound stays true, so doUnbindService still unbinds later.
			onServiceUnBound();
			mBoundService = null;
		}
	};
	// @info Menu stuff
	protected static final int MENU_CONFIG = 0x101;
	protected static final int MENU_HOME = 0x102;

	/**
	 * Public so subclasses or layouts can attach it to any button; all dispatch is done in
	 * onHomeButtonClick by view id.
	 */
	public View.OnClickListener OnHomeButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			onHomeButtonClick(v);
		}

	};

	protected abstract void onServiceBound();

	protected abstract void onServiceUnBound();

	/**
	 * Returns false, and leaves mIsBound false, when the system refuses the binding. On success
	 * mIsBound becomes true at once, so doUnbindService unbinds even before onServiceConnected.
	 */
	private boolean doBindService() {
		boolean bound = true;
		if (!(bindService(
				new Intent(context, L1InfoService.class), mConnection, Context.BIND_AUTO_CREATE) == true)) {
			mIsBound = false;
			bound = false;
		}
		mIsBound = bound;
		return bound;
	}

	/**
	 * The mIsBound guard makes repeated calls and calls after a refused bind do nothing, since
	 * unbindService on a connection that is not bound throws IllegalArgumentException.
	 */
	void doUnbindService() {
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	// @info: Activity Override.

	@Override
	public void onStart() {
		super.onStart();
		L1Tracker.startTracker(context, this);
	}

	@Override
	protected void onRestart() {
		// Preferences are re-read and the theme reapplied before super.onRestart, so colors picked
		// on the preference screen are visible as soon as the screen returns.
		useTheme = prefs.getBoolean("useTheme", false);
		SHOW_TOOLTIPS = prefs.getBoolean("tooltips", true);
		applyTheme();
		activityRestarted = true;
		super.onRestart();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		// Only called when the activity declares in its manifest that it handles the change
		// itself; the theme is reapplied to the views that were kept.
		useTheme = prefs.getBoolean("useTheme", false);
		applyTheme();
		super.onConfigurationChanged(config);
	}

	@Override
	public void onStop() {
		super.onStop();
		L1Tracker.stopTracker(context, this);
	}

	@Override
	protected void onDestroy() {
		// Both ad views are released before super.onDestroy while the activity still exists;
		// either may be null if it was never created.
		if(adView!=null)
			adView.destroy();
		if(mobfoxView!=null)
			mobfoxView.release();

		super.onDestroy();
		// Unbinds only if the bind was accepted. See mIsBound.
		doUnbindService();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// @info: Init
		super.onCreate(savedInstanceState);
		// Assigned first because the preference lookup, the vibrator lookup and applyTheme all go
		// through context.
		context = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		useTheme = prefs.getBoolean("useTheme", false);
		SHOW_TOOLTIPS = prefs.getBoolean("tooltips", true);
		vibe = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
		// @info: Load layout
		initContentView();
		doBindService();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// @info: Custom

	protected void initContentView() {
		// The content view must already contain mainLayout, Header and HeaderContainer; applyTheme
		// calls methods on each lookup without a null check.
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		applyTheme();
		mMenu = (ViewGroup) findViewById(R.id.menu_view);
		if (mMenu != null) {
			// WRAP_CONTENT lets the first layout pass measure the menu at its full natural height
			// before it is collapsed.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			mMenu.setLayoutParams(layoutParams);
			// Posted so it runs after layout, when getHeight returns real sizes. The stored height
			// is capped at half the parent. For example, with a parent of 800 and a menu of 300,
			// MENU_HEIGHT becomes 300; a menu of 500 is capped to 400. With no parent the cap is
			// 32. The menu is then collapsed to height 0.
			mMenu.post(new Runnable() {
				public void run() {

					// The cast works because LinearLayout.LayoutParams, set just above, extends
					// MarginLayoutParams.
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mMenu
							.getLayoutParams();
					if (params != null) {
						int pHeight = 32;
						ViewGroup menuParent = (ViewGroup) mMenu.getParent();
						if (menuParent != null) {
							pHeight = menuParent.getHeight() / 2;
						}
						int mHeight = mMenu.getHeight();
						MENU_HEIGHT = mHeight > pHeight ? pHeight : mHeight;
						params.height = 0;
						mMenu.setLayoutParams(params);
					}
				}
			});
		}
		Button mMenuButton = (Button) findViewById(R.id.main_btn_menu);
		if (mMenuButton != null) {
			mMenuButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mOnMenuButtonClick(v);
				}
			});
		}
		// On API 21 and up the main layout and header are raised by 8; the menu stays at 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mainLayout.setElevation(8);
			findViewById(R.id.HeaderContainer).setElevation(8);
			if (mMenu != null)
				mMenu.setElevation(0);
		}

		adView = new AdMobLoader(this, null, mainLayout).getAdView();

	}

	/**
	 * With the theme on, each color changes only if its preference key exists, so an absent key
	 * leaves the current color in place. With the theme off, the background, header, header
	 * container and status bar are all reset to the resource defaults.
	 */
	private void applyTheme() {
		if (useTheme) {
			// @info: Background color
			if (prefs.contains("custom_bg_color")) {
				mainLayout.setBackgroundColor(prefs.getInt("custom_bg_color",
						context.getResources().getColor(
								R.color.background)));
				View tabletLayout = findViewById(R.id.tabletMainLayout);
				if (tabletLayout != null)
					tabletLayout.setBackgroundColor(prefs.getInt(
							"custom_bg_color", context.getResources().getColor(
									R.color.background)));

			}

			// @info: Header color
			if (prefs.contains("custom_fg_bold_color")) {
				findViewById(R.id.Header).setBackgroundColor(
						prefs.getInt("custom_fg_bold_color", context
								.getResources().getColor(R.color.strong)));
			}

			// @info: Header container and status bar color
			if (prefs.contains("custom_fg_accent_color")) {
				findViewById(R.id.HeaderContainer).setBackgroundColor(
						prefs.getInt("custom_fg_accent_color", context
								.getResources().getColor(R.color.accent)));

				// setStatusBarColor exists only from API 21, hence the guard here and in the
				// default branch.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					getWindow().setStatusBarColor(prefs.getInt("custom_fg_accent_color",context.getResources().getColor(R.color.accent)));
				}
			}
		} else {


			mainLayout.setBackgroundColor(context.getResources().getColor(
					R.color.background));
			findViewById(R.id.Header).setBackgroundResource(
					R.drawable.header_background);
			findViewById(R.id.HeaderContainer).setBackgroundColor(
					context.getResources().getColor(R.color.accent));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(context.getResources().getColor(R.color.accent));
			}
		}
	}

	/**
	 * The view argument is ignored, which lets onKeyUp call this with null.
	 */
	public void mOnMenuButtonClick(View v) {

		if (mIsMenuOpen) {
			closeMenu();
		} else {
			openMenu();
		}
	}

	protected void openMenu() {
		Animation a = new ResizeAnimation(mMenu, ViewGroup.LayoutParams.MATCH_PARENT,
				MENU_HEIGHT, true);
		// The flag flips before the 500 ms animation runs, so a second tap during the animation
		// starts the opposite animation at once.
		mIsMenuOpen = true;
		a.setInterpolator(new AccelerateDecelerateInterpolator());
		a.setDuration(500);
		mMenu.startAnimation(a);
		// The parent is cast to LinearLayout; any other parent type throws ClassCastException.
		LinearLayout menuParent = (LinearLayout) mMenu.getParent();
		if (menuParent != null) {
			menuParent.invalidate();
		}
	}

	protected void closeMenu() {
		Animation a = new ResizeAnimation(mMenu, ViewGroup.LayoutParams.MATCH_PARENT, 0,
				false);
		mIsMenuOpen = false;
		a.setInterpolator(new AccelerateDecelerateInterpolator());
		a.setDuration(500);
		mMenu.startAnimation(a);
		LinearLayout menuParent = (LinearLayout) mMenu.getParent();
		if (menuParent != null) {
			menuParent.invalidate();
		}
	}

	/**
	 * Views whose id matches no case only get the spin. Each launch is tracked only after
	 * startActivity returns; if it throws, the exception is reported to the tracker and the event
	 * is skipped.
	 */
	public void onHomeButtonClick(View v) {
		String name = "";
		String action = "ui_action";
		String category = "button_press";
		Intent i = null;

		// @info: Spin every button except home
		if (v.getId() != R.id.main_btn_home)
			applyRotation(v, 0, -360);

		switch (v.getId()) {
		case R.id.main_btn_home:
			L1Tracker.trackEvent(this, action, category, "main_btn_home",
					null);
			// Finishing returns to whatever activity is below this one on the back stack.
			finish();
			break;
		case R.id.menu_btn_config:
			i = new Intent(this, L1PreferenceActivity.class);
			try {
				startActivity(i);
				name = "menu_btn_config";
				L1Tracker.trackEvent(this, action, category, name, null);
			} catch (Exception e) {
				L1Tracker.trackException(this, e);
			}
			break;
		case R.id.menu_btn_about:
			i = new Intent(this, AboutActivity.class);
			try {
				startActivity(i);
				name = "menu_btn_about";
				L1Tracker.trackEvent(this, action, category, name, null);
			} catch (Exception e) {
				L1Tracker.trackException(this, e);
			}
			break;
		case R.id.main_btn_info:
			i = new Intent(this, NewsActivity.class);
			// The section screens open with the system window transition suppressed, unlike the
			// settings and about screens.
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			try {
				startActivity(i);
				name = "main_btn_info";
				L1Tracker.trackEvent(this, action, category, name, null);
			} catch (Exception e) {
				L1Tracker.trackException(this, e);
			}
			break;
		case R.id.main_btn_calendar:
			i = new Intent(this, CalendarActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			try {
				startActivity(i);
				name = "main_btn_calendar";
				L1Tracker.trackEvent(this, action, category, name, null);
			} catch (Exception e) {
				L1Tracker.trackException(this, e);
			}
			break;
		case R.id.main_btn_scoreboard:
			i = new Intent(this, ScoreBoardActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			try {
				startActivity(i);
				name = "main_btn_scoreboard";
				L1Tracker.trackEvent(this, action, category, name, null);
			} catch (Exception e) {
				L1Tracker.trackException(this, e);
			}
			break;
		case R.id.main_btn_photos:
			i = new Intent(this, FlickrActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			try {
				startActivity(i);
				name = "main_btn_photos";
				L1Tracker.trackEvent(this, action, category, name, null);
			} catch (Exception e) {
				L1Tracker.trackException(this, e);
			}
			break;
		case R.id.main_btn_video:
			i = new Intent(this, YoutubeActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			try {
				startActivity(i);
				name = "main_btn_video";
				L1Tracker.trackEvent(this, action, category, name, null);
			} catch (Exception e) {
				L1Tracker.trackException(this, e);
			}
			break;
		case R.id.main_btn_radio:
			// mBoundService is null until onServiceConnected and after onServiceDisconnected;
			// the tap then starts nothing.
			vibe.vibrate(50);
			if (mBoundService != null)
				mBoundService.radioPlayPause();
			name = "main_btn_radio";
			L1Tracker.trackEvent(this, action, category, name, null);
			break;

		}

	}

	private void applyRotation(View v, float start, float end) {
		// Find the center of the view
		final float centerX = v.getWidth() / 2.0f;
		final float centerY = v.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		final Flip3DAnimation rotation = new Flip3DAnimation(start, end,
				centerX, centerY);
		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		v.startAnimation(rotation);

	}

	/**
	 * The spin repeats until stopUpdateAnim is called with the same id. resId must name a Button
	 * in the current layout, otherwise the lookup or the cast fails.
	 */
	protected void startUpdateAnim(int resId) {
		Button mButton = (Button) findViewById(resId);
		Animation myRotation = AnimationUtils.loadAnimation(context,
				R.anim.rotate_cw);
		if (myRotation != null) {
			myRotation.setRepeatMode(Animation.RESTART);
			myRotation.setRepeatCount(Animation.INFINITE);
			mButton.startAnimation(myRotation);
		}
	}

	protected void stopUpdateAnim(int resId) {
		Button mButton = (Button) findViewById(resId);
		mButton.clearAnimation();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean returnValue = false;
		// The hardware menu key toggles the sliding menu instead of the options menu; returning
		// true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mOnMenuButtonClick(null);
			returnValue = true;
		} else {
			returnValue = super.onKeyUp(keyCode, event);
		}
		return returnValue;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		// Clearing the flag means the next menu button tap calls openMenu.
		mIsMenuOpen = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids MENU_HOME (0x102) and MENU_CONFIG (0x101) are the values matched in
		// onOptionsItemSelected.
		menu.add(0, MENU_HOME, 0, getString(R.string.home)).setIcon(
				R.drawable.ic_menu_home).setAlphabeticShortcut('a');
		menu.add(0, MENU_CONFIG, 0, getString(R.string.settings)).setIcon(
				android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('p');
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		Intent i;
		switch (item.getItemId()) {
		case MENU_CONFIG:
			i = new Intent(this, L1PreferenceActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			break;
		case MENU_HOME:
			// Unlike main_btn_home, which finishes this screen, this starts L1InfoActivity as a
			// new activity.
			i = new Intent(this, L1InfoActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}
}
