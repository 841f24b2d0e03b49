// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.nokia.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/**
 * The SDK's bundled files. Of these only the default marker icons are asked for: a PNG of a
 * plain red pin shape, sized for the density named in the file name.
 */
public final class ResourceManager {
	private ResourceManager() {
	}

	public static byte[] getResourceData(Context context, String path) {
		int scale = path.contains("xhdpi") ? 4 : path.contains("hdpi") ? 3 : path.contains("ldpi") ? 1 : 2;
		Bitmap bitmap = Bitmap.createBitmap(12 * scale, 18 * scale, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
