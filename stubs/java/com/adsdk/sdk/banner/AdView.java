// Stand-in for the MobFox banner view (an ad service, not rebuilt): a plain empty view that shows no ad.
package com.adsdk.sdk.banner;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}
}
