/*
 * Shows one stadium on a map fragment. handleIntent runs before super.onCreate and loads the
 * stadium from the database: by the stadiumId extra when the intent has extras, otherwise by the
 * club id in the myClub string resource. setUpMapIfNeeded then either creates a Here or Google map
 * fragment, or recovers the one saved by onSaveInstanceState. It passes the stadium to the
 * fragment in both cases.
 */
package com.syverix.l1info;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

import com.syverix.l1info.helpers.DataBase;
import com.syverix.l1info.helpers.L1Tracker;
import com.syverix.l1info.helpers.MyWrapper;
import com.syverix.l1info.ui.L1BaseActivity;
import com.syverix.l1info.ui.fragments.MapsFragmentGoogle;
import com.syverix.l1info.ui.fragments.MapsFragmentHere;
import com.syverix.l1info.ui.fragments.MapsFragmentLegacy;

import java.util.HashMap;

public class StadiumAccessActivity extends L1BaseActivity {

	private MapsFragmentLegacy mMapFragment;
	private HashMap<String, Object> mStadium;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_map);
		handleIntent(getIntent());
		super.onCreate(savedInstanceState);
		setUpMapIfNeeded(savedInstanceState);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			Button mButtonConfig = (Button) findViewById(R.id.menu_btn_config);
			Button mButtonAbout = (Button) findViewById(R.id.menu_btn_about);
			Button mButtonHome = (Button) findViewById(R.id.main_btn_home);
			mButtonConfig.setOnClickListener(OnHomeButtonClickListener);
			mButtonAbout.setOnClickListener(OnHomeButtonClickListener);
			mButtonHome.setOnClickListener(OnHomeButtonClickListener);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mMapFragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.putFragment(outState, "map", mMapFragment);
		}
	}

	@Override
	protected void onServiceBound() {
	}

	@Override
	protected void onServiceUnBound() {
	}

	@Override
	public void onHomeButtonClick(View v) {
		super.onHomeButtonClick(v);
	}

	private void handleIntent(Intent intent){
		Bundle b = intent.getExtras();
		DataBase DB = new DataBase(this);
		if(b != null){
			// If extras exist but lack stadiumId, getInt returns 0 and that id is looked up.
			mStadium = DB.getStadium(b.getInt("stadiumId"));
		} else {
			// The myClub resource must hold an integer, or parseInt throws.
			mStadium = DB.getStadiumForClub(Integer.parseInt(getString(R.string.myClub)));
		}
		DB.close();
	}

	private void setUpMapIfNeeded(Bundle savedInstanceState) {
		try {
			FragmentManager fragmentManager = getSupportFragmentManager();
			// Only a fresh start adds a fragment. After recreation the saved one is reused, so no
			// second map is stacked in the container.
			if (savedInstanceState == null)
			{
				// The Here fragment is used when MyWrapper.hasHere reports it available, and
				// Google otherwise.
				if(MyWrapper.hasHere(context)){
					mMapFragment = new MapsFragmentHere();
				} else {
					mMapFragment = new MapsFragmentGoogle();
				}
				fragmentManager.beginTransaction().add(R.id.map_container, mMapFragment).commit();
			} else {
				mMapFragment = (MapsFragmentLegacy) fragmentManager.getFragment(savedInstanceState, "map");
			}
			mMapFragment.setStadium(mStadium);
		} catch (Exception e){
			L1Tracker.trackException(this, e);
		}
	}
}
