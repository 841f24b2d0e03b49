/*
 * Drives the app's home screen. onCreate starts the background service and inflates the layout,
 * and initContentView wires the six home buttons and the menu button and staggers their spin
 * animations. Once the service is bound, the activity registers as its radio listener and shows
 * the playing animation if the radio already plays; later status changes repaint the radio button.
 * Between onStart and onStop, a runnable posted on the menu button shows a random recent message
 * every 15 seconds, and the static PAUSED flag stops it. Theme colors come from preferences
 * whenever useTheme is set.
 */
package com.syverix.l1info;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syverix.l1info.helpers.BitmapDownloader;
import com.syverix.l1info.helpers.L1Message;
import com.syverix.l1info.helpers.L1Tracker;
import com.syverix.l1info.helpers.RadioPlayerListener;
import com.syverix.l1info.helpers.ScrollViewListener;
import com.syverix.l1info.ui.ExtendedScrollView;
import com.syverix.l1info.ui.HomeButtonView;
import com.syverix.l1info.ui.L1BaseActivity;

import java.net.URL;
import java.util.List;

/**
 * Implements RadioPlayerListener so the bound service can report radio start, stop and errors back
 * to this screen.
 */
public class L1InfoActivity extends L1BaseActivity implements RadioPlayerListener {
	public static final String APP_ID = "YOUR_APP_ID";
	public static final String PRODUCT = "psginfo";
	public static final String VERSION = "2.4.14";
	public static final boolean DEBUG = false;
	public static String SEASON = "2015-2016";
	/**
	 * Static, so it is shared by every instance; onStart clears it and onStop sets it, and
	 * getHeadlines checks it so a run already in progress does not reschedule itself.
	 */
	private static boolean PAUSED = false;
	/**
	 * Assigned in initContentView and used as the handler for headline posts in onStart and
	 * onStop, so it must be set before those run.
	 */
	protected Button mMenuButton;

	@Override
	protected void onServiceBound() {
		// Defaults to true, so the update check runs unless the preference has been stored as
		// false.
		boolean checkUpdate = prefs.getBoolean("checkUpdate", true);
		if (checkUpdate) {
			mBoundService.checkUpdate();
		}
		// Registering before reading the status means a change after this point still reaches
		// onRadioStatusChange.
		mBoundService.addRadioPlayerListenerService(this);
		// Check if radio is playing
		if (mIsBound && mBoundService.getRadioStatus()) {
			Button mButtonRadio = (Button) findViewById(R.id.main_btn_radio);
			// The play background must be an AnimationDrawable whose frames are each a
			// LayerDrawable with a GradientDrawable as layer 0, or the casts below throw.
			mButtonRadio.setBackgroundResource(R.drawable.bg_main_radio_play);
			/*
			 * Start the animation.
			 */
			AnimationDrawable animationDrawable = (AnimationDrawable) mButtonRadio.getBackground();
			// Only themed mode recolors the frames; otherwise the colors from the drawable
			// resource stay.
			if (useTheme) {
				int frameCount = animationDrawable.getNumberOfFrames();

				for (int i = 0; i < frameCount; i++) {
					LayerDrawable frameDrawable = (LayerDrawable) animationDrawable.getFrame(i);
					GradientDrawable shape = (GradientDrawable) frameDrawable.getDrawable(0);
					shape.setColor(prefs.getInt("custom_fg_bold_color",
							context.getResources().getColor(R.color.strong)));
				}
			}
			((AnimationDrawable) mButtonRadio.getBackground()).start();
		}
	}

	@Override
	protected void onServiceUnBound() {
	}

	/**
	 * The layout is set and the service started before super.onCreate, so the views already exist
	 * when the base class continues setup.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflate your view
		setContentView(R.layout.activity_main);
		// Start l1 info service
		startService(new Intent(this, L1InfoService.class));
		// Let super create rest
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initContentView() {
		super.initContentView();
		ExtendedScrollView scrollView = (ExtendedScrollView) findViewById(R.id.main_view);
		// The stored background color is applied only when one exists; otherwise the layout's own
		// background stays.
		if (useTheme && prefs.contains("custom_bg_color")) {
			scrollView.setBackgroundColor(
					prefs.getInt("custom_bg_color", context.getResources().getColor(R.color.background)));
		}

		// Set home logo padding
		findViewById(R.id.main_icon_home).setPadding(8, 0, 0, 0);

		// Init vibe
		vibe = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);

		// Scrolling down (y growing, e.g. oldy 100 to y 140) closes an open menu; scrolling up
		// leaves it open.
		scrollView.setOnScrollListener(new ScrollViewListener() {
			@Override
			public void onScrollChanged(ExtendedScrollView scrollView, int x, int y, int oldx, int oldy) {
				if (mIsMenuOpen) {
					if (oldy < y) {
						closeMenu();
					}
				}
			}
		});

		if (mIsBound) {
		}

		// Initiate main button for animation
		final Button mButtonInfo = (Button) findViewById(R.id.main_btn_info);
		final Button mButtonCalendar = (Button) findViewById(R.id.main_btn_calendar);
		final Button mButtonScoreboard = (Button) findViewById(R.id.main_btn_scoreboard);
		final Button mButtonPhotos = (Button) findViewById(R.id.main_btn_photos);
		final Button mButtonVideo = (Button) findViewById(R.id.main_btn_video);
		final Button mButtonRadio = (Button) findViewById(R.id.main_btn_radio);
		// Main menu bar
		final Button mButtonMenuButton = mMenuButton = (Button) findViewById(R.id.main_btn_menu);
		// Set onTouchListener
		mButtonInfo.setOnTouchListener(OnHomeButtonTouchListener);
		mButtonCalendar.setOnTouchListener(OnHomeButtonTouchListener);
		mButtonScoreboard.setOnTouchListener(OnHomeButtonTouchListener);
		mButtonPhotos.setOnTouchListener(OnHomeButtonTouchListener);
		mButtonVideo.setOnTouchListener(OnHomeButtonTouchListener);
		mButtonRadio.setOnTouchListener(OnHomeButtonTouchListener);
		// If version is less than JellyBean, set onClickListener
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			mButtonInfo.setOnClickListener(OnHomeButtonClickListener);
			mButtonCalendar.setOnClickListener(OnHomeButtonClickListener);
			mButtonScoreboard.setOnClickListener(OnHomeButtonClickListener);
			mButtonPhotos.setOnClickListener(OnHomeButtonClickListener);
			mButtonVideo.setOnClickListener(OnHomeButtonClickListener);
			mButtonRadio.setOnClickListener(OnHomeButtonClickListener);
			// Menu bar
			final Button mButtonConfig = (Button) findViewById(R.id.menu_btn_config);
			final Button mButtonAbout = (Button) findViewById(R.id.menu_btn_about);
			mButtonConfig.setOnClickListener(OnHomeButtonClickListener);
			mButtonAbout.setOnClickListener(OnHomeButtonClickListener);
		}

		mButtonMenuButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnMenuButtonClick(v);
			}
		});

		// Launch animation
		mMenu.postDelayed(new Runnable() {
			@Override
			public void run() {
				applyRotation(mButtonInfo, 0, -360f);
			}
		}, 250);
		mMenu.postDelayed(new Runnable() {
			@Override
			public void run() {
				applyRotation(mButtonCalendar, 0, -360f);
			}
		}, 500);
		mMenu.postDelayed(new Runnable() {
			@Override
			public void run() {
				applyRotation(mButtonScoreboard, 0, -360f);
			}
		}, 750);
		mMenu.postDelayed(new Runnable() {
			@Override
			public void run() {
				applyRotation(mButtonPhotos, 0, -360f);
			}
		}, 1000);
		mMenu.postDelayed(new Runnable() {
			@Override
			public void run() {
				applyRotation(mButtonVideo, 0, -360f);
			}
		}, 1250);
		mMenu.postDelayed(new Runnable() {
			@Override
			public void run() {
				applyRotation(mButtonRadio, 0, -360f);
			}
		}, 1500);
	}

	/**
	 * Spins the touched button and returns false so the event still goes on to click handling.
	 */
	final View.OnTouchListener OnHomeButtonTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			applyRotation(v, 0, -360f);
			return false;
		}
	};

	/**
	 * Unlike onConfigurationChanged, this also resets to the default background when the theme is
	 * off, so a theme turned off elsewhere takes effect on return.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		// Load new custom theme
		if (useTheme) {
			if (prefs.contains("custom_bg_color")) {
				findViewById(R.id.main_view).setBackgroundColor(
						prefs.getInt("custom_bg_color", context.getResources().getColor(R.color.background)));
			}
		} else {
			findViewById(R.id.main_view).setBackgroundColor(context.getResources().getColor(R.color.background));
		}
	}

	/**
	 * The six ids are cast to HomeButtonView here, so the layout must use that view for each of
	 * them.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Refresh background
		HomeButtonView mButtonInfo = (HomeButtonView) findViewById(R.id.main_btn_info);
		mButtonInfo.refreshBackground();
		HomeButtonView mButtonCalendar = (HomeButtonView) findViewById(R.id.main_btn_calendar);
		mButtonCalendar.refreshBackground();
		HomeButtonView mButtonScoreboard = (HomeButtonView) findViewById(R.id.main_btn_scoreboard);
		mButtonScoreboard.refreshBackground();
		HomeButtonView mButtonPhotos = (HomeButtonView) findViewById(R.id.main_btn_photos);
		mButtonPhotos.refreshBackground();
		HomeButtonView mButtonVideo = (HomeButtonView) findViewById(R.id.main_btn_video);
		mButtonVideo.refreshBackground();
		HomeButtonView mButtonRadio = (HomeButtonView) findViewById(R.id.main_btn_radio);
		mButtonRadio.refreshBackground();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Load new custom theme
		if (useTheme && prefs.contains("custom_bg_color")) {
			findViewById(R.id.main_view)
					.setBackgroundColor(prefs.getInt("custom_bg_color",
							context.getResources().getColor(R.color.background)));
		}
	}

	/**
	 * Paired with onKeyDown, which swallows the back key's down event; the up event finishes the
	 * activity.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Handles quit button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Consuming the back key's down event leaves the action to onKeyUp, which
	 * finishes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Return true so Android ignores the key
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	// ------- Menu ----------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds an About entry with the 'p' shortcut, handled in onOptionsItemSelected.
		menu.add(0, MENU_ABOUT, 0, getString(R.string.about)).setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('p');
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ABOUT:
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		PAUSED = false;
		// Start headlines rotation
		mMenuButton.postDelayed(getHeadlines, 1000);
		// Check if first run
		if (prefs.getBoolean("isFirstRun", true)) {
			new AlertDialog.Builder(this).setTitle(R.string.cookie_help_title)
					.setMessage(R.string.cookie_help_message)
					.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							prefs.edit().putBoolean("isFirstRun", false).apply();
						}
					}).setPositiveButton(R.string.read_more, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							prefs.edit().putBoolean("isFirstRun", false).apply();
							String url = "http://www.google.com/intl/fr/policies/privacy/partners/";
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							startActivity(intent);
						}
					}).show();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		PAUSED = true;
		// Removes a pending post; a run already under way is stopped by PAUSED instead.
		mMenuButton.removeCallbacks(getHeadlines);
	}

	@Override
	public void onHomeButtonClick(View v) {
		// Only the radio id has work here; every id then falls through to super.onHomeButtonClick.
		int resId = v.getId();
		switch (resId) {
		case R.id.main_btn_info:
			break;
		case R.id.main_btn_calendar:
			break;
		case R.id.main_btn_scoreboard:
			break;
		case R.id.main_btn_photos:
			break;
		case R.id.main_btn_video:
			break;
		case R.id.main_btn_radio:
			// Before the service is connected there is no radio to start, so nothing is animated.
			if (mBoundService == null)
				break;
			Button mButtonRadio = (Button) findViewById(R.id.main_btn_radio);
			// When not playing, the seek animation is shown; when playing, the current play
			// animation is recolored and restarted.
			if (!mBoundService.getRadioStatus()) {
				mButtonRadio.setBackgroundResource(R.drawable.bg_main_radio_seek);
			}
			/*
			 * Start the animation.
			 */
			AnimationDrawable animationDrawable = (AnimationDrawable) mButtonRadio.getBackground();
			int frameCount = animationDrawable.getNumberOfFrames();

			for (int i = 0; i < frameCount; i++) {
				LayerDrawable frameDrawable = (LayerDrawable) animationDrawable.getFrame(i);
				GradientDrawable shape = (GradientDrawable) frameDrawable.getDrawable(0);
				// Unlike the other radio paths, frames are recolored even without a theme, using
				// the default strong color.
				if (useTheme) {
					shape.setColor(prefs.getInt("custom_fg_bold_color", context.getResources().getColor(R.color.strong)));
				} else {
					shape.setColor(context.getResources().getColor(R.color.strong));
				}
			}
			animationDrawable.start();
			break;
		}
		super.onHomeButtonClick(v);
	}

	@Override
	public void mOnMenuButtonClick(View v) {
		super.mOnMenuButtonClick(v);
	}

	/**
	 * Shows one of the service's messages in the headline area and reschedules itself every 15
	 * seconds on every path except when paused.
	 */
	private final Runnable getHeadlines = new Runnable() {
		@Override
		public void run() {
			if (PAUSED) {
				return;
			}
			// Any exception in this block is reported to the tracker and the rotation is still
			// rescheduled.
			try {
				List<L1Message> titles = mBoundService.getMessages();
				// With no messages yet, nothing changes and the next try is 15 seconds later.
				if (titles == null || titles.isEmpty()) {
					mMenuButton.postDelayed(getHeadlines, 15000);
					return;
				}
				// Picks only from the first ten messages: with 4 messages, limit is 4 and the
				// index is 0 to 3; with 25, it is 0 to 9.
				double limit = 10;
				if (titles.size() < 10) {
					limit = titles.size();
				}
				int newsId = (int) (Math.random() * limit);

				L1Message title = titles.get(newsId);
				TextView headline = (TextView) findViewById(R.id.Headline);
				headline.setText(Html.fromHtml("<b>" + title.getFeed() + ":</b> " + title.getTitle()));
				final Intent intent = new Intent(context, NewsActivity.class);
				// The list index becomes the last path segment, e.g. index 3 gives the package
				// name plus ".news/3", which NewsActivity receives as its data.
				Uri data = Uri
						.parse("content://" + context.getPackageName() + ".news/" + newsId);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(data);

				ImageView headlineImage = (ImageView) findViewById(R.id.HeadlineImage);
				URL picUrl = title.getPicture();
				// Layouts without the image view get an accent-colored headline instead of a
				// picture.
				if (headlineImage != null) {
					if (picUrl != null) {
						// The image loads through BitmapDownloader, and center-crop is set for the
						// downloaded picture; messages without a picture show the placeholder
						// fitted to center.
						BitmapDownloader bitmapDownloader = new BitmapDownloader();
						bitmapDownloader.download(context, picUrl, headlineImage);
						headlineImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
					} else {
						headlineImage.setImageResource(R.drawable.nopic);
						headlineImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}

					// The image and the text both open the same news intent.
					headlineImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(intent);
						}
					});
				} else {
					if (useTheme) {
						headline.setTextColor(
								prefs.getInt("custom_fg_accent_color", context.getResources().getColor(R.color.accent)));
					} else {
						headline.setTextColor(context.getResources().getColor(R.color.accent));
					}
				}
				headline.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(intent);
					}
				});
				mMenuButton.postDelayed(getHeadlines, 15000);
			} catch (Exception e) {
				L1Tracker.trackException(context, e);
				mMenuButton.postDelayed(getHeadlines, 15000);
			}
		}
	};

	@Override
	public boolean onRadioStatusChange(final boolean status) {
		// runOnUiThread lets the service report from any thread while the button changes happen on
		// the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Button mButtonRadio = (Button) findViewById(R.id.main_btn_radio);
				if (status) {// Set to playing
					mButtonRadio.setBackgroundResource(R.drawable.bg_main_radio_play);
					/*
					 * Start the animation.
					 */
					AnimationDrawable animationDrawable = (AnimationDrawable) mButtonRadio.getBackground();
					if (useTheme) {
						int frameCount = animationDrawable.getNumberOfFrames();

						for (int i = 0; i < frameCount; i++) {
							LayerDrawable frameDrawable = (LayerDrawable) animationDrawable.getFrame(i);
							GradientDrawable shape = (GradientDrawable) frameDrawable.getDrawable(0);
							shape.setColor(prefs.getInt("custom_fg_bold_color",
									context.getResources().getColor(R.color.strong)));
						}
					}
					((AnimationDrawable) mButtonRadio.getBackground()).start();
				} else {// Set to stopped
					// Stopped shows the static radio background, so no animation runs.
					mButtonRadio.setBackgroundResource(R.drawable.home_btn_radio);
				}
			}
		});
		return false;
	}

	public void onRadioPlayerError(Exception exception) {

	}

}
