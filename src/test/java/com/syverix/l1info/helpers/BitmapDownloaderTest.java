/*
 * Tests BitmapDownloader by downloading into an ImageView and reading the center pixel of the
 * bitmap it ends up showing. A real picture differs from the gray placeholder and a missing one
 * shows it. The second test wraps URLs in a handler whose stream records its path when closed.
 * This checks that the stream is closed both for a picture that decodes and for an HTML page that
 * does not. Native graphics mode gives the bitmaps real pixel values.
 */
package com.syverix.l1info.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;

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
		// ARGB value of the placeholder's center pixel.
		int placeholder = 0xff9e9e9e;
		assertNotEquals(placeholder, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
		assertEquals(placeholder, missing.getPixel(missing.getWidth() / 2, missing.getHeight() / 2));
	}

	@Test
	public void closesTheStreamOfEachPictureDecodedOrNot() throws Exception {
		StubServer.ensureStarted();
		final List<String> closed = new ArrayList<>();
		URLStreamHandler watched = new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(final URL u) throws IOException {
				// new URL(String) uses the default handler, so this opens a plain connection
				// rather than going back through watched.
				final URLConnection http = new URL(u.toString()).openConnection();
				return new URLConnection(u) {
					@Override
					public void connect() {
					}

					@Override
					public String getContentType() {
						return http.getContentType();
					}

					@Override
					public InputStream getInputStream() throws IOException {
						return new FilterInputStream(http.getInputStream()) {
							@Override
							public void close() throws IOException {
								// The path is recorded before the real close runs.
								closed.add(u.getPath());
								super.close();
							}
						};
					}
				};
			}
		};
		Bitmap picture = shown(new URL(null, "http://127.0.0.1:8765/pictures/pic2.jpg", watched));
		assertNotEquals(0xff9e9e9e, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
		shown(new URL(null, "http://127.0.0.1:8765/articles/1.html", watched));
		// The order follows the download order, since shown waits for each picture before the next
		// one starts.
		assertEquals(List.of("/pictures/pic2.jpg", "/articles/1.html"), closed);
	}

	private Bitmap shown(String url) throws Exception {
		return shown(new URL(url));
	}

	private Bitmap shown(URL url) throws Exception {
		ImageView view = new ImageView(context);
		new BitmapDownloader().download(context, url, view);
		// Polls up to 400 times, 25 ms apart (about 10 seconds), running the main looper each time
		// so posted results reach the view.
		for (int i = 0; i < 400 && view.getDrawable() == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The cast expects a BitmapDrawable in either case, placeholder included.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}
}
