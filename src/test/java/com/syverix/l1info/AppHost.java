package com.syverix.l1info;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Plays Android's part for the tests and the start command: the replacement server is up, the
 * service that the app starts and binds is created and handed the intents started at it, and the
 * main looper runs while the service's threads do their work.
 */
public final class AppHost {
	public static ServiceController<L1InfoService> service;
	/** The intents started at the service, in order. */
	public static final List<Intent> started = new ArrayList<>();

	private AppHost() {
	}

	/** Starts the replacement server and creates the service, as a bind with BIND_AUTO_CREATE does. */
	public static L1InfoService boot() {
		StubServer.ensureStarted();
		System.setProperty("l1info.youtube.root", "http://127.0.0.1:8765/youtube/v3/");
		System.setProperty("l1info.directions.url", "http://127.0.0.1:8765/maps/api/directions/");
		Application app = RuntimeEnvironment.getApplication();
		// the device plays the radio stream
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.radio_url)),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		started.clear();
		if (service != null) {
			// the previous service is not destroyed: its timer must not tick into this run
			((Timer) ReflectionHelpers.getField(service.get(), "timer")).cancel();
		}
		service = Robolectric.buildService(L1InfoService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, L1InfoService.class),
				service.get().onBind(new Intent(app, L1InfoService.class)));
		return service.get();
	}

	/** Opens the activity that the intent names, through its whole start. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		run(Duration.ofSeconds(2));
		return activity;
	}

	/** Runs the main looper for the given (looper) time, delivering the intents started at the service. */
	public static void run(Duration time) {
		Application app = RuntimeEnvironment.getApplication();
		for (long t = 0; t < time.toMillis(); t += 250) {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				started.add(intent);
				if (service != null && intent.getComponent() != null && L1InfoService.class.getName().equals(intent.getComponent().getClassName())) {
					service.withIntent(intent).startCommand(0, 1);
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most a minute of real time. */
	public static void runUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			run(Duration.ofMillis(500));
		}
	}

	/** The texts shown under a view, in drawing order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				out.addAll(texts(group.getChildAt(i)));
			}
		}
		return out;
	}

	/** All texts under a view, shown or not (the boards not displayed are hidden). */
	public static List<String> allTexts(View root) {
		List<String> texts = new ArrayList<>();
		for (TextView t : views(root, TextView.class)) {
			texts.add(t.getText().toString());
		}
		return texts;
	}

	/** The views of a type under a view, the view itself included. */
	public static <T extends View> List<T> views(View v, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) v).getChildAt(i), type));
			}
		}
		return found;
	}

	/** The titles of a list's rows, as its adapter holds them. */
	public static List<Object> titles(ListView list) {
		List<Object> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("title"));
		}
		return out;
	}
}
