package com.syverix.l1info.anims;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height from its height when the animation is built to the given
 * height, with the given layout width. expand tells whether it opens (true) or closes (false);
 * the heights already give the direction.
 */
public class ResizeAnimation extends Animation {

	private final View mView;
	private final int mWidth;
	private final int mFromHeight;
	private final int mToHeight;

	public ResizeAnimation(View view, int width, int height, boolean expand) {
		mView = view;
		mWidth = width;
		mFromHeight = view.getHeight();
		mToHeight = height;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams lp = mView.getLayoutParams();
		lp.width = mWidth;
		lp.height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
		mView.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
