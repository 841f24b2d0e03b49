/*
 * Base map fragment that inflates the layout named by the static FRAGMENT_LAYOUT and keeps the
 * stadium data across recreation. Once the view exists, it hands map setup to the subclass through
 * setUpMapIfNeeded. TAG, FRAGMENT_LAYOUT and directionLoaded are static, so subclass changes apply
 * to every instance.
 */
package com.syverix.l1info.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syverix.l1info.R;

import java.util.HashMap;

public abstract class MapsFragmentLegacy extends Fragment {
    protected static String TAG;
    protected HashMap<String, Object> mStadium;
    protected static final int FRAGMENT_ID = R.id.map;
    protected static int FRAGMENT_LAYOUT = R.layout.fragment_maps;
    /**
     * Cleared on every resume so that the next location fix can request a route again.
     */
    protected static boolean directionLoaded = false;

    public MapsFragmentLegacy () {
        // Required empty public constructor
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (TAG == null)
            TAG = getString(R.string.app_name) + "/" + MapsFragmentLegacy.class.getSimpleName();

        // A stadium saved in the bundle replaces any value given earlier through setStadium.
        if (savedInstanceState != null)
            mStadium = (HashMap<String, Object>) savedInstanceState.getSerializable("stadium");

        // Inflate the layout for this fragment
        return inflater.inflate(FRAGMENT_LAYOUT, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        directionLoaded = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("stadium", mStadium);
        // The fragment's reference is also stored in the bundle under the "map" key.
        getFragmentManager().putFragment(outState, "map", this);
    }

    /**
     * Call this before the view is created, since setUpMapIfNeeded runs from onViewCreated and
     * subclasses read the stadium there.
     */
    public void setStadium(HashMap<String, Object> stadium) {
        this.mStadium = stadium;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpMapIfNeeded(savedInstanceState);
    }

    public abstract void setUpMapIfNeeded(Bundle savedInstanceState);
}
