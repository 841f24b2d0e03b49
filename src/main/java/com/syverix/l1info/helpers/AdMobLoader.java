/*
 * Builds a banner AdView, attaches it to the given layout and starts an ad load, all inside the
 * constructor. If the activity already has a view with the admobview id, that view is reused
 * instead of a new one being created. Its background comes from the theme preferences, and the
 * request carries a fixed keyword list plus the tags from a string resource. The caller's listener
 * receives the load events, and getAdView returns the view afterwards.
 */
package com.syverix.l1info.helpers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.syverix.l1info.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdMobLoader {

    private static final String ADMOB_ID = "ca-app-pub-0000000000000000/0000000000";
    private AdView adView;

    public AdMobLoader(Activity activity, AdListener listener, ViewGroup layout) {

        // use theme ?
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The theme flag defaults to false, so without a stored preference the
        // transparent-background branch below runs.
        boolean useTheme = prefs.getBoolean("useTheme", false);

        AdSize bannerSize = AdSize.BANNER;
        // Choose banner size according to screensize
        Resources res = activity.getResources();
        if ((res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            bannerSize = AdSize.BANNER;
        }

        // Look for an existing AdView element ;
        // enables later reuse
        adView = (AdView) activity.findViewById(R.id.admobview);
        // When no view with that id exists, a new one is created and given the id, so a later
        // findViewById on the same activity finds it.
        if (adView == null) {
            adView = new AdView(activity);
            adView.setId(R.id.admobview);
        }

        adView.setAdSize(bannerSize);
        adView.setAdUnitId(ADMOB_ID);

        // Background color from the theme preferences
        if (useTheme) {
            // With the theme on, the background changes only when a custom colour has been stored;
            // otherwise the view keeps its current background.
            if (prefs.contains("custom_bg_color")) {
                adView
                        .setBackgroundColor(prefs.getInt("custom_bg_color", res.getColor(android.R.color.transparent)));
            }
        } else {
            adView.setBackgroundColor(res.getColor(android.R.color.transparent));
        }

        adView.setAdListener(listener);
        layout.addView(adView);

        // Requests from the emulator are marked as test requests. The resource tags below are
        // added after these fixed keywords.
        AdRequest.Builder myAdRequestBuilder = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addKeyword("sport")
                .addKeyword("gambling")
                .addKeyword("paris")
                .addKeyword("football")
                .addKeyword("france");

        final String[] tags = res.getStringArray(R.array.adMobTags);
        for (String tag : tags) {
            myAdRequestBuilder.addKeyword(tag);
        }

        AdRequest myAdRequest = myAdRequestBuilder.build();
        // The load runs asynchronously, and its outcome reaches the listener set above.
        adView.loadAd(myAdRequest);
    }

    public AdView getAdView() {
        return adView;
    }
}
