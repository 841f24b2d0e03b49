/*
 * Boots the app host, can place both widgets on the emulated home screen, and opens either the
 * launcher activity or a screen built from system properties. It lets the main thread run until
 * the service has its first messages, then for a further fixed number of seconds. It then prints
 * every text in the window and in any dialog still showing, and renders the window to a PNG. Each
 * widget is measured, laid out, printed and saved as its own PNG.
 */
package com.syverix.l1info;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.syverix.l1info.helpers.L1IFace;
import com.syverix.l1info.ui.L1WidgetProvider;
import com.syverix.l1info.ui.L1WidgetProviderLarge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (see README): opens the app as a user does, from the manifest's launcher
 * intent, or the screen named by -Dscreen (with -Ddata and one string -Dextra=name=value), prints the texts on screen and saves
 * target/screen.png. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// onBind(null) returns the service binder, cast to L1IFace so the wait below can poll its
		// message list.
		L1IFace service = (L1IFace) AppHost.boot().onBind(null);
		// -Dwidgets=true: the two widgets are on the home screen, drawn by the service
		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// The ids come from the shadow manager; with the property unset the array is empty and the
		// widget loop at the end does nothing.
		int[] widgets = Boolean.getBoolean("widgets") ? new int[] {home.createWidget(L1WidgetProvider.class, R.layout.widget),
				home.createWidget(L1WidgetProviderLarge.class, R.layout.widget_large)} : new int[0];
		String screen = System.getProperty("screen", "");
		Intent intent;
		if (screen.isEmpty()) {
			intent = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		} else {
			// A name without a dot is taken as a class of the app's package, so
			// -Dscreen=YoutubeActivity becomes com.syverix.l1info.YoutubeActivity; a dotted name
			// is used as given.
			intent = new Intent(Intent.ACTION_VIEW).setClassName(RuntimeEnvironment.getApplication(),
					screen.contains(".") ? screen : "com.syverix.l1info." + screen);
			if (!System.getProperty("data", "").isEmpty()) {
				intent.setData(Uri.parse(System.getProperty("data")));
			}
			String extra = System.getProperty("extra", "");
			// Only the first '=' splits name from value, so -Dextra=q=a=b adds extra "q" with
			// value "a=b"; with no '=' no extra is added.
			if (extra.contains("=")) {
				intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
			}
		}
		Activity activity = AppHost.open(intent);
		// the service's first update, then the screen's own timers
		AppHost.runUntil(() -> !service.getMessages().isEmpty());
		// -Dseconds sets this extra run time, 20 seconds by default.
		AppHost.run(Duration.ofSeconds(Long.getLong("seconds", 20)));

		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		for (String text : AppHost.texts(root)) {
			System.out.println(text);
		}
		// The latest dialog may already be dismissed, so it is printed only while it is showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			for (String text : AppHost.texts(dialog.getWindow().getDecorView())) {
				System.out.println(text);
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== saved target/screen.png");
		for (int id : widgets) {
			View widget = home.getViewFor(id);
			// Each widget is measured at exactly 720 pixels wide and at most 400 high, then laid
			// out at the measured size so it has a size to draw at.
			widget.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
			widget.layout(0, 0, widget.getMeasuredWidth(), widget.getMeasuredHeight());
			System.out.println("== widget " + id + ": " + String.join(" | ", AppHost.texts(widget)));
			bitmap = Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), Bitmap.Config.ARGB_8888);
			widget.draw(new Canvas(bitmap));
			// The file name carries the widget id, so the two widgets do not overwrite each
			// other's picture.
			try (FileOutputStream out = new FileOutputStream("target/widget" + id + ".png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}
}
