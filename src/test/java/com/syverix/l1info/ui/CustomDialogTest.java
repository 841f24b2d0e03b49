/*
 * Shows a CustomDialog over a Robolectric activity and feeds it three horizontal drags. Its swipe
 * listener must get 2 for the leftward drag, 1 for the rightward one and nothing for the short
 * one.
 */
package com.syverix.l1info.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {

	@Test
	public void reportsASwipeLeftAs2AndASwipeRightAs1() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomDialog dialog = new CustomDialog.Builder(activity).setCustomTitle(new TextView(activity)).create();
		dialog.show();
		final List<Integer> swipes = new ArrayList<>();
		dialog.setOnSwipeListener(new CustomDialog.OnSwipeListener() {
			@Override
			public void onSwipe(int direction) {
				swipes.add(direction);
			}
		});

		// 300 to 150 moves 150 px left and must give 2. 100 to 250 moves 150 px right and must
		// give 1. The third drag covers only 20 px.
		swipe(dialog, 300, 150);
		swipe(dialog, 100, 250);
		swipe(dialog, 100, 120); // too short: no swipe
		assertEquals(Arrays.asList(2, 1), swipes);
	}

	private static void swipe(CustomDialog dialog, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Down, a move at the midpoint, then up over 100 ms, with y drifting only 4 px so the
		// gesture stays horizontal.
		dialog.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		dialog.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 102, 0));
		dialog.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 104, 0));
		// Under Robolectric this sleep advances the clock by 200 ms, spacing each gesture apart
		// from the next.
		SystemClock.sleep(200);
	}
}
