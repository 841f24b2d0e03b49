/*
 * Boots the service, opens the home screen and picks options-menu item 259, which must start
 * AboutActivity. It then opens that intent and checks that the shown text holds the app name and
 * version, and that the about text has been laid out.
 */
package com.syverix.l1info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void opensFromTheHomeOptionsMenuWithNameAndVersion() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppHost.boot();
		L1InfoActivity home = AppHost.open(new Intent(app, L1InfoActivity.class));

		assertTrue(shadowOf(home).clickMenuItem(259));
		Intent fromOptions = shadowOf(home).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), fromOptions.getComponent().getClassName());

		AboutActivity about = AppHost.open(fromOptions);
		// texts skips hidden views, so only text the user can see is matched.
		String text = String.join("\n", AppHost.texts(about.findViewById(R.id.mainLayout)));
		assertTrue(text, text.contains("L1 Info, version 2.4.14"));
		assertTrue(about.findViewById(R.id.about_text).getHeight() > 0);
	}
}
