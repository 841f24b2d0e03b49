package com.syverix.l1info.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapDownloaderTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void showsThePictureOrThePlaceholderWhenItIsMissing() throws Exception {
		StubServer.ensureStarted();
		Bitmap picture = shown("http://127.0.0.1:8765/pictures/pic1.jpg");
		Bitmap missing = shown("http://127.0.0.1:8765/pictures/none.jpg");
		int placeholder = 0xff9e9e9e;
		assertNotEquals(placeholder, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
		assertEquals(placeholder, missing.getPixel(missing.getWidth() / 2, missing.getHeight() / 2));
	}

	private Bitmap shown(String url) throws Exception {
		ImageView view = new ImageView(context);
		new BitmapDownloader().download(context, new URL(url), view);
		for (int i = 0; i < 400 && view.getDrawable() == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}
}
