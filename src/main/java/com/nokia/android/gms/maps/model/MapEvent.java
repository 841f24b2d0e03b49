/*
 * Runs a map task, passing the task's map and its argument to run, but only once the map can take
 * it; until then it retries on a Handler every DELAY_IN_MILLISECONDS. Without a MapView, run gets
 * a null map as soon as MapFactory.getMapEngine() is non-null. With a view, it waits for getMap()
 * to be non-null and for any Condition to pass.
 */
package com.nokia.android.gms.maps.model;

import android.os.Handler;

import com.here.android.mapping.MapFactory;
import com.here.android.mapping.MapView;
import com.here.android.restricted.mapping.Map;

public abstract class MapEvent {

	public interface Condition {
		boolean test();
	}

	public MapEvent() {
		this(null);
	}
	
	public MapEvent(MapView mapView) {
		m_mapView = mapView;
	}

	public MapEvent(MapView mapView, Object arg) {
		this(mapView);
		m_arg = arg;
	}
	
	abstract public void run(Object arg, Map map);

	public Map map() {
		return (Map) m_mapView.getMap();
	}

	public void post() {
		post(null);
	}

	/**
	 * Each retry passes the same condition back in, so a test that never passes keeps the retries
	 * going.
	 */
	public void post(Condition condition) {
		if (m_mapView == null) {
			if (MapFactory.getMapEngine() != null) {
				run(m_arg,null);
			}
			else {
				tryAgainLater(condition);
			}
		}
		else {
			Map map = map();
			if (map != null && (condition == null || condition.test())) {
				run(m_arg, map);
			} else {
				tryAgainLater(condition);
			}
		}
	}

	private void tryAgainLater(final Condition condition) {
		m_handler.postDelayed(
				new Runnable() {
					@Override
					public void run() {
						post(condition);
					}
				}, DELAY_IN_MILLISECONDS);
	}

	private static final int DELAY_IN_MILLISECONDS = 100;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the event, so retries
	 * run on that thread.
	 */
	private Handler m_handler = new Handler();

	private MapView m_mapView;
	private Object m_arg;
}
