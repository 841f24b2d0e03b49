/*
 * Forwards each scroll position change of this ScrollView to one optional listener, after the base
 * class has handled it.
 */
package com.syverix.l1info.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.syverix.l1info.helpers.ScrollViewListener;

/**
 * A ScrollView that reports every scroll change to its ScrollViewListener.
 */
public class ExtendedScrollView extends ScrollView {

	private ScrollViewListener scrollViewListener = null;

	public ExtendedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(ScrollViewListener listener) {
		scrollViewListener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		// The base call comes first so the view's own scroll handling is done before the listener
		// runs; with no listener set, it scrolls like a plain ScrollView.
		super.onScrollChanged(x, y, oldX, oldY);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
		}
	}
}
