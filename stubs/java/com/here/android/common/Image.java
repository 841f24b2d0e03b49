// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.common;

import android.graphics.Bitmap;

public class Image {
	private Bitmap m_bitmap;

	public void setBitmap(Bitmap bitmap) {
		m_bitmap = bitmap;
	}

	public long getWidth() {
		return m_bitmap == null ? 0 : m_bitmap.getWidth();
	}

	public long getHeight() {
		return m_bitmap == null ? 0 : m_bitmap.getHeight();
	}
}
