/*
 * Exercises the home screen as a launcher opens it. Each test boots the service through the app
 * host, launches the activity and then taps views. After running the scheduler for a set time, it
 * reads the next started intent or the state of a view. Covered are service start and binding, the
 * flipping section buttons, the headline ticker and the first-run notice kept in default
 * preferences. Also covered are the slide-out menu, the options menu, and the radio button's seek,
 * play and stop backgrounds.
 */
package com.syverix.l1info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.syverix.l1info.anims.Flip3DAnimation;
import com.syverix.l1info.helpers.L1IFace;
import com.syverix.l1info.helpers.L1Message;
import com.syverix.l1info.helpers.RadioPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class L1InfoActivityTest {
	/**
	 * Default preferences of the test application; the first-run test reads and resets its
	 * isFirstRun flag here.
	 */
	private final SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private L1InfoService service;

	@Before
	public void boot() {
		// The booted service is kept so the headline test can ask its binder for the message list.
		service = AppHost.boot();
	}

	private L1InfoActivity launch() throws Exception {
		// Opening through the package's launch intent reaches the home screen the way a launcher
		// does, rather than by naming the class.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return AppHost.open(launcher);
	}

	private static Intent clicked(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// One second of scheduled work lets delayed handlers and animations before the next screen
		// finish; the result is null if nothing was started.
		AppHost.run(Duration.ofSeconds(1));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startStartsAndBindsTheServiceAndFlipsTheSixSectionButtons() throws Exception {
		L1InfoActivity home = launch();
		// The first intent recorded by the app host must be the service start, and exactly one
		// service connection must be bound.
		assertEquals(L1InfoService.class.getName(), AppHost.started.get(0).getComponent().getClassName());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		for (int id : new int[] { R.id.main_btn_info, R.id.main_btn_calendar, R.id.main_btn_scoreboard,
				R.id.main_btn_photos, R.id.main_btn_video, R.id.main_btn_radio }) {
			assertTrue(home.findViewById(id).getAnimation() instanceof Flip3DAnimation);
		}
	}

	@Test
	public void headlineShowsANewsItemOfTheServiceAndItsTapOpensIt() throws Exception {
		L1InfoActivity home = launch();
		TextView ticker = home.findViewById(R.id.Headline);
		// The ticker text comes from the service after startup, so the test waits for it before
		// reading.
		AppHost.runUntil(() -> ticker.getText().length() > 0);
		String headline = ticker.getText().toString();
		Intent open = clicked(home, R.id.Headline);
		assertEquals(NewsActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getDataString().startsWith("content://com.syverix.l1info.news/"));
		// The last path segment of the content URI is an index into the service's messages; the
		// headline must read feed, colon, space, title, e.g. feed "A" and title "B" give "A: B".
		L1Message item = ((L1IFace) service.onBind(null)).getMessages().get(Integer.parseInt(open.getData().getLastPathSegment()));
		assertEquals(item.getFeed() + ": " + item.getTitle(), headline);
	}

	@Test
	public void firstRunNoticeClosesOrReadsMoreAndThenStaysAway() throws Exception {
		launch();
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		// First pass: the neutral button closes the notice, and after a short run the stored flag
		// must be false.
		notice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppHost.run(Duration.ofMillis(250));
		assertFalse(prefs.getBoolean("isFirstRun", true));

		// Second pass resets the flag so the notice returns; its positive button opens a view
		// intent and also clears the flag.
		prefs.edit().putBoolean("isFirstRun", true).apply();
		L1InfoActivity home = launch();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(Duration.ofMillis(250));
		assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
		assertFalse(prefs.getBoolean("isFirstRun", true));

		// Third pass: with the flag cleared no new dialog is created, so the latest dialog is
		// still the earlier one.
		Object before = ShadowDialog.getLatestDialog();
		launch();
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void menuOpensByButtonClosesByMenuKeyAndLeadsToSettingsAndAbout() throws Exception {
		L1InfoActivity home = launch();
		View menu = home.findViewById(R.id.menu_view);
		// The menu starts at zero height; the menu button expands it and the menu key collapses
		// it, each given a second to animate.
		assertEquals(0, menu.getHeight());
		home.findViewById(R.id.main_btn_menu).performClick();
		AppHost.run(Duration.ofSeconds(1));
		assertTrue(menu.getHeight() > 0);
		home.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		AppHost.run(Duration.ofSeconds(1));
		assertEquals(0, menu.getHeight());

		assertEquals(L1PreferenceActivity.class.getName(),
				clicked(home, R.id.menu_btn_config).getComponent().getClassName());
		assertEquals(AboutActivity.class.getName(), clicked(home, R.id.menu_btn_about).getComponent().getClassName());
	}

	@Test
	public void optionsMenuAndSectionButtonsOpenTheirScreens() throws Exception {
		L1InfoActivity home = launch();
		// Item ids pair by index with the screens expected from them, so both arrays must keep the
		// same order and length.
		int[] items = { 259, 258, 257 };
		Class<?>[] screens = { AboutActivity.class, L1InfoActivity.class, L1PreferenceActivity.class };
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(home).clickMenuItem(items[i]));
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		// The five section buttons pair with their screens by index; the radio button is left out
		// because it starts playback, not a screen.
		int[] buttons = { R.id.main_btn_info, R.id.main_btn_calendar, R.id.main_btn_scoreboard, R.id.main_btn_photos,
				R.id.main_btn_video };
		Class<?>[] sections = { NewsActivity.class, CalendarActivity.class, ScoreBoardActivity.class,
				FlickrActivity.class, YoutubeActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			assertEquals(sections[i].getName(), clicked(home, buttons[i]).getComponent().getClassName());
		}
	}

	@Test
	public void radioButtonSeeksThenPlaysThroughTheServiceAndStops() throws Exception {
		L1InfoActivity home = launch();
		View radio = home.findViewById(R.id.main_btn_radio);
		Drawable idle = radio.getBackground();
		// A tap first shows a running seek animation; after a second the radio is on and the
		// background is a different animation drawable, the playing one.
		radio.performClick();
		Drawable seek = radio.getBackground();
		assertTrue(seek instanceof AnimationDrawable && ((AnimationDrawable) seek).isRunning());
		AppHost.run(Duration.ofSeconds(1));
		assertTrue(RadioPlayer.RADIO_IS_ON);
		Drawable play = radio.getBackground();
		assertTrue(play instanceof AnimationDrawable);
		assertNotSame(seek, play);

		// A second tap stops the radio and leaves a background that is not animated.
		radio.performClick();
		AppHost.run(Duration.ofSeconds(1));
		assertFalse(RadioPlayer.RADIO_IS_ON);
		assertFalse(radio.getBackground() instanceof AnimationDrawable);
		assertNotSame(idle, play);
	}

	@Test
	public void theRadioTappedBeforeTheServiceIsConnectedStartsNothing() throws Exception {
		// Unlike launch(), the activity is built by Robolectric alone and the scheduler is not run
		// before the tap.
		L1InfoActivity home = Robolectric.buildActivity(L1InfoActivity.class).create().start().resume().get();
		View radio = home.findViewById(R.id.main_btn_radio);
		Drawable idle = radio.getBackground();
		radio.performClick(); // the service connection is not delivered yet
		assertSame(idle, radio.getBackground());
		AppHost.run(Duration.ofSeconds(1));
		assertFalse(RadioPlayer.RADIO_IS_ON);
	}
}
