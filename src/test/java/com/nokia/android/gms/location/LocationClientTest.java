/*
 * Exercises LocationClient under Robolectric: it connects, delivers simulated network fixes to a
 * registered listener until that listener is removed, adds a geofence and reports its request id,
 * and tells from a result Intent whether an error is present. Fixes go in through the shadow
 * LocationManager, and the main looper is drained so that callbacks posted to it have run before
 * each check.
 */
package com.nokia.android.gms.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.nokia.android.gms.common.ConnectionResult;
import com.nokia.android.gms.common.GooglePlayServicesClient;
import com.nokia.android.gms.maps.MapsInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationClientTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Returns only after the main looper is drained, so listeners have received the fix by then.
	 */
	private void fix(double lat, double lng) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds an Intent shaped like a location result: a Bundle under the client class name plus
	 * ".IntentData" holding LocationErrorCode.
	 */
	private static Intent result(int errorCode) {
		Bundle data = new Bundle();
		data.putInt("LocationErrorCode", errorCode);
		return new Intent().putExtra(LocationClient.class.getName() + ".IntentData", data);
	}

	@Test
	public void aConnectedClientDeliversLocationsAndAddsGeofences() {
		MapsInitializer.initialize(app);
		final List<Location> seen = new ArrayList<Location>();
		LocationClient client = new LocationClient(app, new GooglePlayServicesClient.ConnectionCallbacks() {
			@Override
			public void onConnected(Bundle hint) {
				// A null entry just counts the onConnected call.
				seen.add(null);
			}

			@Override
			public void onDisconnected() {
			}
		}, new GooglePlayServicesClient.OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(ConnectionResult result) {
				// Any connection failure fails the test at once.
				throw new AssertionError();
			}
		});
		client.connect();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(client.isConnected());
		assertEquals(1, seen.size());
		// Cleared so the list now counts location fixes only.
		seen.clear();
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				seen.add(location);
			}
		};
		client.requestLocationUpdates(LocationRequest.create(), listener);
		fix(44.84, -0.58);
		assertEquals(1, seen.size());
		assertEquals(LocationManager.NETWORK_PROVIDER, seen.get(0).getProvider());
		// getLastLocation gives the latest fix, here longitude -0.58.
		assertEquals(-0.58, client.getLastLocation().getLongitude(), 1e-9);
		client.removeLocationUpdates(listener);
		// After removeLocationUpdates a new fix must not reach the listener, so the count stays 1.
		fix(45, 0);
		assertEquals(1, seen.size());

		Geofence fence = new Geofence.Builder().setRequestId("stade").setCircularRegion(43.27, 5.39, 300)
				.setExpirationDuration(Geofence.NEVER_EXPIRE).setLoiteringDelay(0)
				.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
		final String[][] added = new String[1][];
		client.addGeofences(Arrays.asList(fence), PendingIntent.getBroadcast(app, 0, new Intent("fence"), PendingIntent.FLAG_IMMUTABLE),
				new LocationClient.OnAddGeofencesResultListener() {
					@Override
					public void onAddGeofencesResult(int status, String[] ids) {
						added[0] = ids;
					}
				});
		// The result is checked straight after addGeofences with no idling, so its listener must
		// have run during the call.
		assertArrayEquals(new String[] { "stade" }, added[0]);

		// hasError is true for code 1000, false for code 0, and false for an Intent with no result
		// Bundle at all.
		assertTrue(LocationClient.hasError(result(1000)));
		assertFalse(LocationClient.hasError(result(0)));
		assertFalse(LocationClient.hasError(new Intent()));
	}
}
