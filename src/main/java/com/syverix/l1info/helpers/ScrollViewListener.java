/*
 * Callback that reports an ExtendedScrollView's new scroll offsets, followed by its previous ones.
 */
package com.syverix.l1info.helpers;

import com.syverix.l1info.ui.ExtendedScrollView;

public interface ScrollViewListener {
	void onScrollChanged(final ExtendedScrollView scrollView,
						 final int x, final int y,
						 final int oldX, final int oldY);
}
