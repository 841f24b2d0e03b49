/*
 * A single shared entry point that hands each event straight to the event's own post; nothing is
 * queued or held here.
 */
package com.nokia.android.gms.maps.model;

public class MapEventQueue {

	/**
	 * The second null check inside s_mutex stops a caller that waited on the lock from replacing
	 * an instance made meanwhile.
	 */
	public static MapEventQueue getInstance() {
		if (s_queue == null) {
			synchronized (s_mutex) {
				if (s_queue == null) {
					s_queue = new MapEventQueue();
				}
			}
		}
		return s_queue;
	}
	
	public void post(MapEvent event) {
		event.post();
	}
	
	public void post(MapEvent event, MapEvent.Condition condition) {
		event.post(condition);
	}

	private static MapEventQueue s_queue;
	
	private static Object s_mutex = new Object();
	
	private MapEventQueue() {
	}
	
}
