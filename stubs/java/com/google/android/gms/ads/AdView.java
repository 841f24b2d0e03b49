// Stand-in for the Google Mobile Ads banner view (an ad service, not rebuilt): a plain empty view that shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	private AdSize adSize;
	private String adUnitId;
	private AdListener adListener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// no ad, so it takes no room
		setMeasuredDimension(resolveSize(0, widthMeasureSpec), 0);
	}

	public void loadAd(AdRequest request) {
		// no ad is fetched nor shown
	}

	public void destroy() {
		adListener = null;
	}
}
