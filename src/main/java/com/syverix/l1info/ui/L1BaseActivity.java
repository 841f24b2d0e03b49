/*
 * Abstract base activity that reads shared preferences, colors the header, main layout and status
 * bar, binds to L1InfoService, runs a collapsible menu panel animated by height, routes button
 * clicks to the app's other screens and loads an AdMob banner. onCreate reads the preferences,
 * calls initContentView and then binds. initContentView and applyTheme look up mainLayout, Header
 * and HeaderContainer, so a layout holding those ids must already be the content view when they
 * run. The subclass learns about the service through onServiceBound and onServiceUnBound.
 * onRestart and onConfigurationChanged re-read the theme preference and re-apply it, and onRestart
 * also collapses an open menu.
 */
package com.syverix.l1info.ui;

import android.annotation.TargetApi;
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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

/**
 * Subclasses supply the layout and implement the two service callbacks; everything else, from
 * lifecycle handling to theming, menu and navigation, is shared here.
 */
public abstract class L1BaseActivity extends FragmentActivity {
    /**
     * Set to this in onCreate and null before it, so none of the helpers below may run earlier.
     */
    protected Context context;
    protected LinearLayout mainLayout;
    protected SharedPreferences prefs;
    protected Vibrator vibe;

    /**
     * Set when the connection delivers the binder and cleared on disconnect; the radio button
     * checks it for null because binding is asynchronous.
     */
    protected L1IFace mBoundService;
    protected boolean mIsBound = false;
    /**
     * Item ids given to menu.add in onCreateOptionsMenu and matched again in
     * onOptionsItemSelected.
     */
    protected static final int MENU_CONFIG = 257;
    protected static final int MENU_HOME = 258;
    protected static final int MENU_ABOUT = 259;

    /**
     * Static, so every activity instance shares it; each onCreate overwrites it, and it holds the
     * name of the most recently created screen.
     */
    protected static String TAG;
    /**
     * Static and shared by all screens; refreshed from the "tooltips" preference, default true, in
     * onCreate and onRestart.
     */
    protected static boolean SHOW_TOOLTIPS = true;

    // flag to know if the activity was just restarted
    protected boolean activityRestarted = false;
    /**
     * Mirrors the "useTheme" preference; applyTheme picks custom or default colors by it.
     */
    protected boolean useTheme = false;

    /**
     * Read only in initContentView, so a subclass must clear it before that runs to skip the
     * banner.
     */
    protected boolean showAd = true;

    // the collapsible menu layout
    protected ViewGroup mMenu;
    /**
     * Target height for openMenu, measured once after the first layout; it stays 0 until that
     * posted measurement has run.
     */
    private int menuHeight;
    /**
     * Toggle state for the panel; openMenu and closeMenu set it without waiting for their
     * animations to end.
     */
    protected boolean mIsMenuOpen = false;

    // admob AdView
    private AdView adView;

    // mobfox AdView
    private com.adsdk.sdk.banner.AdView mobfoxView;

    private boolean doBindService() {
        // mIsBound becomes true once the bind is accepted, so doUnbindService unbinds even before
        // onServiceConnected. A failed bind leaves it false, so unbindService is never called for it.
        if (!bindService(new Intent(context, L1InfoService.class),
                mConnection, Context.BIND_AUTO_CREATE)) {
            mIsBound = false;
            return false;
        }
        mIsBound = true;
        return true;
    }

    protected abstract void onServiceBound();

    protected abstract void onServiceUnBound();

    /**
     * The connection callbacks run on the main thread, after onCreate has returned.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service's binder must implement L1IFace, or this cast throws.
            mBoundService = (L1IFace) service;
            if (mBoundService != null) {
                mIsBound = true;
                onServiceBound();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The subclass is told before the reference is cleared, so it can still use
            // mBoundService inside the callback.
            onServiceUnBound();
            mBoundService = null;
        }
    };

    /**
     * Clearing the flag makes a second call a no-op, so an unbindService call is never repeated
     * for one binding.
     */
    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with stopTracker in onStop, so tracking covers only the visible period.
        L1Tracker.startTracker(context, this);
    }

    @Override
    protected void onRestart() {

        // check the preference again
        useTheme = prefs.getBoolean("useTheme", false);

        SHOW_TOOLTIPS = prefs.getBoolean("tooltips", true);

        applyTheme();

        // A panel left open is collapsed to height 0 over one second on return; the flag is
        // cleared at once so the next toggle opens it.
        if (mIsMenuOpen) {
            Animation resize = new ResizeAnimation(mMenu, ViewGroup.LayoutParams.MATCH_PARENT, 0,
                    false);
            mIsMenuOpen = false;
            resize.setInterpolator(new AccelerateDecelerateInterpolator());
            resize.setDuration(1000);
            mMenu.startAnimation(resize);
        }
        // Set here and never reset in this class, so it stays true for the rest of this instance's
        // life.
        activityRestarted = true;

        super.onRestart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the theme flag is refreshed here; the tooltip flag keeps its last value.
        useTheme = prefs.getBoolean("useTheme", false);

        applyTheme();

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStop() {
        super.onStop();
        L1Tracker.stopTracker(context, this);
    }

    @Override
    protected void onDestroy() {

        // The ad view is released before super.onDestroy, and the service is unbound after it.
        if (adView != null)
            adView.destroy();
        if (mobfoxView != null)
            mobfoxView.release();

        super.onDestroy();
        this.doUnbindService();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = this;
        // Builds the tag as the app_name string, a slash and the runtime subclass name, for
        // example "<app name>/NewsActivity".
        TAG = context.getString(R.string.app_name) + "/" + getClass().getSimpleName();

        // get the preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        useTheme = prefs.getBoolean("useTheme", false);
        SHOW_TOOLTIPS = prefs.getBoolean("tooltips", true);

        // init the vibrator
        this.vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // set the content view
        this.initContentView();

        // bind to the service
        this.doBindService();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    /**
     * Init the (default) content view
     */
    protected void initContentView() {
        // get the main layout
        this.mainLayout = (LinearLayout) this.findViewById(R.id.mainLayout);

        this.applyTheme();

        // get the menu layout
        mMenu = (ViewGroup) this.findViewById(R.id.menu_view);
        if (mMenu != null) {
            // WRAP_CONTENT lets the first layout pass measure the panel at its natural height
            // before it is collapsed.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mMenu.setLayoutParams(layoutParams);

            // measure the menu once laid out, then collapse it
            mMenu.post(new Runnable() {
                @Override
                public void run() {
                    // The cast holds because LinearLayout.LayoutParams extends MarginLayoutParams.
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mMenu
                            .getLayoutParams();
                    if (lp != null) {
                        ViewGroup pView = (ViewGroup) mMenu.getParent();
                        // The open height is capped at half the parent's height, or at 32 px
                        // without a parent. A 500 px menu in an 800 px parent gives 400, and a 300
                        // px menu gives 300.
                        int pHeight = 32;
                        if (pView != null) {
                            pHeight = pView.getHeight() / 2;
                        }
                        int mHeight = mMenu.getHeight();
                        menuHeight = mHeight > pHeight ? pHeight : mHeight;
                        // Height 0 collapses the panel; openMenu later animates it back up to
                        // menuHeight.
                        lp.height = 0;
                        mMenu.setLayoutParams(lp);
                    }
                }
            });
        }

        // get the menu button
        Button mMenuButton = (Button) this.findViewById(R.id.main_btn_menu);
        if (mMenuButton != null) {
            mMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnMenuButtonClick(v);
                }
            });
        }

        // Elevation exists only from Lollipop on; the main layout and header are raised 8 px, and
        // the menu is kept flat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainLayout.setElevation(8);
            this.findViewById(R.id.HeaderContainer).setElevation(8);

            if (mMenu != null) {
                mMenu.setElevation(0);
            }
        }

        // load the adView
        if (showAd) {
            // load the admob ad
            this.adView = new AdMobLoader(this, null, mainLayout).getAdView();
        }
    }

    /**
     * With the theme on, each color is applied only when its key exists, and a missing key leaves
     * whatever color the view had. With it off, the resource defaults are restored, and Header
     * gets its drawable back instead of a plain color.
     */
    private void applyTheme() {
        if (useTheme) {
            if (prefs.contains("custom_bg_color")) {
                mainLayout.setBackgroundColor(prefs.getInt("custom_bg_color",
                        context.getResources().getColor(R.color.background)));

                // set the tablet-layout too, if found
                View tabletLayout = this.findViewById(R.id.tabletMainLayout);
                if (tabletLayout != null) {
                    tabletLayout.setBackgroundColor(prefs.getInt("custom_bg_color", context
                            .getResources().getColor(R.color.background)));
                }
            }
            if (prefs.contains("custom_fg_bold_color")) {
                // In theme mode the header gets a flat color in place of the header_background
                // drawable used by default.
                this.findViewById(R.id.Header).setBackgroundColor(
                        prefs.getInt("custom_fg_bold_color",
                                context.getResources().getColor(R.color.strong)));
            }
            if (prefs.contains("custom_fg_accent_color")) {
                this.findViewById(R.id.HeaderContainer).setBackgroundColor(
                        prefs.getInt("custom_fg_accent_color",
                                context.getResources().getColor(R.color.accent)));
                // The status bar follows the accent color only on Lollipop and later, where
                // setStatusBarColor exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.getWindow().setStatusBarColor(
                            prefs.getInt("custom_fg_accent_color",
                                    context.getResources().getColor(R.color.accent)));
                }
            }
        } else {
            mainLayout.setBackgroundColor(context.getResources().getColor(R.color.background));

            this.findViewById(R.id.Header).setBackgroundResource(R.drawable.header_background);
            this.findViewById(R.id.HeaderContainer).setBackgroundColor(
                    context.getResources().getColor(R.color.accent));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.getWindow().setStatusBarColor(
                        context.getResources().getColor(R.color.accent));
            }
        }
    }

    /**
     * The view argument is ignored; onKeyUp passes null.
     */
    public void mOnMenuButtonClick(View v) {
        if (mIsMenuOpen) {
            this.closeMenu();
        } else {
            this.openMenu();
        }
    }

    /**
     * Animates from the current height to menuHeight in 500 ms; if the measuring runnable has not
     * run yet, the target is 0.
     */
    protected void openMenu() {
        if (mMenu != null) {

            LinearLayout tempLayout = (LinearLayout) mMenu.getParent();

            Animation resize = new ResizeAnimation(mMenu, ViewGroup.LayoutParams.MATCH_PARENT,
                    menuHeight, true);
            resize.setInterpolator(new AccelerateDecelerateInterpolator());
            resize.setDuration(500);
            mMenu.startAnimation(resize);
            if (tempLayout != null) {
                tempLayout.invalidate();
            }
            mIsMenuOpen = true;
        }
    }

    /**
     * mMenu is not checked here; the toggle calls this only while mIsMenuOpen is true, and
     * openMenu sets that only when mMenu exists.
     */
    protected void closeMenu() {
        LinearLayout tempLayout = (LinearLayout) mMenu.getParent();
        Animation resize = new ResizeAnimation(mMenu, ViewGroup.LayoutParams.MATCH_PARENT, 0, false);
        resize.setInterpolator(new AccelerateDecelerateInterpolator());
        resize.setDuration(500);
        mMenu.startAnimation(resize);
        if (tempLayout != null) {
            tempLayout.invalidate();
        }
        mIsMenuOpen = false;
    }

    /**
     * Lets layouts or subclasses attach the shared navigation handler to their own buttons.
     */
    public View.OnClickListener OnHomeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onHomeButtonClick(v);
        }
    };

    /**
     * Handles the OnClick Events of all buttons on the default menu
     * 
     * @param view
     */
    public void onHomeButtonClick(View view) {

        // get current item
        int id = view.getId();

        Intent tempIntent;

        // Each navigation case logs its event only after startActivity succeeds. A failure, such
        // as an unresolvable activity, is reported to the tracker instead of crashing. The five
        // main-screen targets start without a transition animation, while settings and about keep
        // the default.
        switch (id) {
        case R.id.menu_btn_config:
            tempIntent = new Intent(this, L1PreferenceActivity.class);
            try {
                this.startActivity(tempIntent);
                L1Tracker.trackEvent(this, "ui_action", "button_press", "menu_btn_config", null);
            } catch (Exception e) {
                L1Tracker.trackException(this, e);
            }
            break;
        case R.id.menu_btn_about:
            tempIntent = new Intent(this, AboutActivity.class);

            try {
                this.startActivity(tempIntent);
                L1Tracker.trackEvent(this, "ui_action", "button_press", "menu_btn_about", null);
            } catch (Exception e) {
                L1Tracker.trackException(this, e);
            }
            break;
        case R.id.main_btn_info:
            tempIntent = new Intent(this, NewsActivity.class);
            tempIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            try {
                this.startActivity(tempIntent);
                L1Tracker.trackEvent(this, "ui_action", "button_press", "main_btn_info", null);
            } catch (Exception e) {
                L1Tracker.trackException(this, e);
            }
            break;
        case R.id.main_btn_calendar:
            tempIntent = new Intent(this, CalendarActivity.class);
            tempIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            try {
                this.startActivity(tempIntent);
                L1Tracker.trackEvent(this, "ui_action", "button_press", "main_btn_calendar", null);
            } catch (Exception e) {
                L1Tracker.trackException(this, e);
            }
            break;
        case R.id.main_btn_scoreboard:
            tempIntent = new Intent(this, ScoreBoardActivity.class);
            tempIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            try {
                this.startActivity(tempIntent);
                L1Tracker
                        .trackEvent(this, "ui_action", "button_press", "main_btn_scoreboard", null);
            } catch (Exception e) {
                L1Tracker.trackException(this, e);
            }
            break;
        case R.id.main_btn_photos:
            tempIntent = new Intent(this, FlickrActivity.class);
            tempIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            try {
                this.startActivity(tempIntent);
                L1Tracker.trackEvent(this, "ui_action", "button_press", "main_btn_photos", null);
            } catch (Exception e) {
                L1Tracker.trackException(this, e);
            }
            break;
        case R.id.main_btn_video:

            tempIntent = new Intent(this, YoutubeActivity.class);
            tempIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            try {
                this.startActivity(tempIntent);
                L1Tracker.trackEvent(this, "ui_action", "button_press", "main_btn_video", null);
            } catch (Exception e) {
                L1Tracker.trackException(this, e);
            }
            break;
        case R.id.main_btn_radio:
            // vibrate
            vibe.vibrate(50);
            // play/pause the service radio playback, if available
            if (mBoundService != null) {
                mBoundService.radioPlayPause();
            }
            // Logged on every press, even when no service is connected and nothing toggled.
            L1Tracker.trackEvent(this, "ui_action", "button_press", "main_btn_radio", null);
            break;
        case R.id.main_btn_home:
            L1Tracker.trackEvent(this, "ui_action", "button_press", "main_btn_home", null);
            // Finishing returns to the screen below on the back stack, whereas MENU_HOME starts a
            // fresh L1InfoActivity.
            this.finish();
            break;
        default:
            break;
        }
    }

    /**
     * Pivots the flip on the view's center, for example (100, 50) for a 200x100 view; fillAfter
     * keeps the end angle once the animation stops.
     */
    protected void applyRotation(View v, float start, float end) {
        // Find the center of image
        final float centerX = v.getWidth() / 2.0f;
        final float centerY = v.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        final Flip3DAnimation rotation = new Flip3DAnimation(start, end, centerX, centerY);
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        v.startAnimation(rotation);
    }

    /**
     * The rotation repeats without end until stopUpdateAnim is called with the same id; the id
     * must name a Button in the current layout.
     */
    protected void startUpdateAnim(int id) {
        // set the refresh anim
        Animation mAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_cw);
        if (mAnimation != null) {
            mAnimation.setRepeatMode(Animation.RESTART);
            mAnimation.setRepeatCount(Animation.INFINITE);
            Button mButton = (Button) this.findViewById(id);
            mButton.startAnimation(mAnimation);
        }
    }

    protected void stopUpdateAnim(int id) {
        Button mButton = (Button) this.findViewById(id);
        mButton.clearAnimation();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;

        switch (keyCode) {
        // The hardware menu key toggles the collapsible panel and consumes the key.
        case KeyEvent.KEYCODE_MENU:
            this.mOnMenuButtonClick(null);
            result = true;
            break;
        default:
            result = super.onKeyUp(keyCode, event);
            break;
        }

        return result;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        // After the options menu closes, the next toggle therefore calls openMenu.
        mIsMenuOpen = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        /* Add home and settings items */
        menu.add(0, MENU_HOME, 0, this.getString(R.string.home)).setIcon(R.drawable.ic_menu_home)
                .setAlphabeticShortcut('a');

        menu.add(0, MENU_CONFIG, 0, this.getString(R.string.settings))
                .setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('p');

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent tempIntent;

        // Handle item selection
        switch (item.getItemId()) {
        // Both options items start a new activity instance without an animation.
        case MENU_CONFIG:
            tempIntent = new Intent(this, L1PreferenceActivity.class);
            tempIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            this.startActivity(tempIntent);
            return true;
        case MENU_HOME:
            tempIntent = new Intent(this, L1InfoActivity.class);
            tempIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            this.startActivity(tempIntent);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
