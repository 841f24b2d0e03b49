/*
 * Builds the in-app browser with a tickets_url extra and checks, through the WebView shadow, that
 * the page it loaded last is exactly that address.
 */
package com.syverix.l1info;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class L1BrowserActivityTest {

	@Test
	public void showsTheTicketsUrlItIsGiven() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), L1BrowserActivity.class);
		intent.putExtra("tickets_url", "http://127.0.0.1:8765/tickets?match=1");
		// setup() runs create, start and resume, so any load made during startup is done before
		// the check.
		L1BrowserActivity activity = Robolectric.buildActivity(L1BrowserActivity.class, intent).setup().get();
		WebView webView = activity.findViewById(R.id.WebView);
		assertEquals("http://127.0.0.1:8765/tickets?match=1", Shadows.shadowOf(webView).getLastLoadedUrl());
	}
}
