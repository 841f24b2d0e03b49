/*
 * Runs ResizeAnimation by hand on a zero-height child of a 400 by 800 LinearLayout. It first opens
 * the child to 200 pixels and then closes it to 0, checking the height halfway and the width at
 * the end. Each run lasts 500 ms with an accelerate-decelerate interpolator, which gives 0.5 at
 * 250 ms. So the height is 100 halfway both ways: 0 + 0.5 × 200 when opening and 200 - 0.5 × 200
 * when closing.
 */
package com.syverix.l1info.anims;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResizeAnimationTest {

	@Test
	public void animatesTheMenuHeightOpenAndClosed() {
		LinearLayout parent = new LinearLayout(RuntimeEnvironment.getApplication());
		View menu = new View(parent.getContext());
		parent.addView(menu, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		layout(parent);

		run(new ResizeAnimation(menu, ViewGroup.LayoutParams.MATCH_PARENT, 200, true), menu, 100);
		// Lays the parent out again so getHeight reflects the new layout params.
		layout(parent);
		assertEquals(200, menu.getHeight());

		run(new ResizeAnimation(menu, ViewGroup.LayoutParams.MATCH_PARENT, 0, false), menu, 100);
		layout(parent);
		assertEquals(0, menu.getHeight());
	}

	/** Runs the animation as the menu callers set it up, checking its height half way. */
	private static void run(Animation a, View menu, int halfWay) {
		a.setInterpolator(new AccelerateDecelerateInterpolator());
		a.setDuration(500);
		// Passes the view's current size and the 400 by 800 parent size.
		a.initialize(menu.getWidth(), menu.getHeight(), 400, 800);
		// With start time 0, the times passed to getTransformation are elapsed milliseconds.
		a.setStartTime(0);
		a.getTransformation(250, new Transformation());
		assertEquals(halfWay, menu.getLayoutParams().height);
		a.getTransformation(500, new Transformation());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, menu.getLayoutParams().width);
	}

	private static void layout(View parent) {
		parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 400, 800);
	}
}
