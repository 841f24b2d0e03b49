package com.syverix.l1info;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.syverix.l1info.helpers.L1IFace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (see README): opens the app as a user does, from the manifest's launcher
 * intent, or the screen named by -Dscreen (with -Ddata), prints the texts on screen and saves
 * target/screen.png. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		L1IFace service = (L1IFace) AppHost.boot().onBind(null);
		String screen = System.getProperty("screen", "");
		Intent intent;
		if (screen.isEmpty()) {
			intent = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		} else {
			intent = new Intent(Intent.ACTION_VIEW).setClassName(RuntimeEnvironment.getApplication(),
					screen.contains(".") ? screen : "com.syverix.l1info." + screen);
			if (!System.getProperty("data", "").isEmpty()) {
				intent.setData(Uri.parse(System.getProperty("data")));
			}
		}
		Activity activity = AppHost.open(intent);
		// the service's first update, then the screen's own timers
		AppHost.runUntil(() -> !service.getMessages().isEmpty());
		AppHost.run(Duration.ofSeconds(Long.getLong("seconds", 20)));

		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		for (String text : AppHost.texts(root)) {
			System.out.println(text);
		}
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
	}
}
