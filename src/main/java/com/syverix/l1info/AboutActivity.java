/*
 * Shows one text, the about_text string with the app name and the installed version name filled
 * in. The service hooks of its base activity are left empty.
 */
package com.syverix.l1info;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.syverix.l1info.helpers.L1Tracker;
import com.syverix.l1info.ui.L1BaseActivity;

/**
 * About screen: the app's name and version.
 */
public class AboutActivity extends L1BaseActivity {

	@Override
	protected void onServiceBound() {
	}

	@Override
	protected void onServiceUnBound() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_about);
		super.onCreate(savedInstanceState);
		String version = "";
		try {
			// If the package manager cannot find this package, the version stays "" and the
			// exception is only written to the log.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			L1Tracker.trackException(context, e);
		}
		TextView text = (TextView) findViewById(R.id.about_text);
		text.setText(getString(R.string.about_text, getString(R.string.app_name), version));
	}
}
