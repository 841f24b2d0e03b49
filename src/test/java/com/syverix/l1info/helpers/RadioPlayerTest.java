/*
 * Tests RadioPlayer against Robolectric's ShadowMediaPlayer, with the radio URL from resources
 * registered either as a playable stream or as one that throws on open. RADIO_IS_ON is static, so
 * a state set by startRadio on one RadioPlayer is seen and changed by stopRadio on another. The
 * listener appends each status change and each error message to heard in the order they arrive.
 */
package com.syverix.l1info.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.syverix.l1info.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RadioPlayerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final DataSource stream = DataSource.toDataSource(context.getString(R.string.radio_url));
	private final List<Object> heard = new ArrayList<>();
	private final RadioPlayerListener listener = new RadioPlayerListener() {
		@Override
		public boolean onRadioStatusChange(boolean isOn) {
			heard.add(isOn);
			return false;
		}

		@Override
		public void onRadioPlayerError(Exception e) {
			heard.add(e.getMessage());
		}
	};

	@Test
	public void reportsTheStreamPlayingOnceBufferedAndStopped() {
		// MediaInfo(60000, 0) registers the stream as a 60-second clip that prepares with no
		// delay.
		ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo(60000, 0));
		new RadioPlayer(context, listener).startRadio();
		// The status stays off right after startRadio; it only turns on once idling the main
		// looper runs what startRadio queued.
		assertFalse(RadioPlayer.RADIO_IS_ON);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(RadioPlayer.RADIO_IS_ON);

		new RadioPlayer(context, listener).stopRadio();
		assertFalse(RadioPlayer.RADIO_IS_ON);
		// Exactly one on and one off must be heard, in that order, across the two instances.
		assertEquals(List.of(true, false), heard);
	}

	@Test
	public void reportsAStreamThatCannotOpenAsAnErrorAndOff() {
		// addException makes opening the stream throw this IOException, so its message must reach
		// the listener before the off status.
		ShadowMediaPlayer.addException(stream, new IOException("stream down"));
		new RadioPlayer(context, listener).startRadio();
		assertFalse(RadioPlayer.RADIO_IS_ON);
		assertEquals(List.of("stream down", false), heard);
	}
}
