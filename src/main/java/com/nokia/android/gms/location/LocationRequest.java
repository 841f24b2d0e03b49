/*
 * Holds location request settings through chained setters that store each value unchecked and
 * return the same instance, so calls can be strung together. create is the only factory and leaves
 * every field at Java's default of zero. Getters return the stored values as they are.
 */
package com.nokia.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationRequest implements Parcelable {

	/**
	 * Priority codes for setPriority, which stores any int without checking it against these.
	 */
	public final static int PRIORITY_BALANCED_POWER_ACCURACY  = 102;
	public final static int PRIORITY_HIGH_ACCURACY  = 100;
	public final static int PRIORITY_NO_POWER  = 105;
	
	/**
	 * Package-private fields; anything never set reads back as 0.
	 */
	long m_expirationTime;
	long m_expirationDuration;
	float m_smallestDisplacement;
	long m_interval;
	int m_numUpdates;
	long m_fastestInterval;
	int m_priority;

	public static LocationRequest create() {
		return new LocationRequest();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public LocationRequest setFastestInterval(long millis) {
		m_fastestInterval = millis;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		m_interval = millis;
		return this;
	}

	public LocationRequest setNumUpdates(int numUpdates) {
		m_numUpdates = numUpdates;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		m_priority = priority;
		return this;
	}

	public long getExpirationTime() {
		return m_expirationTime;
	}

	public long getFastestInterval() {
		return m_fastestInterval;
	}

	public long getInterval() {
		return m_interval;
	}

   public int getNumUpdates() {
		return m_numUpdates;
	}

	public int getPriority() {
		return m_priority;
	}

	public float getSmallestDisplacement() {
		return m_smallestDisplacement;
	}

	/**
	 * Stored unchecked; no getter returns it.
	 */
	public LocationRequest setExpirationDuration(long millis) {
		m_expirationDuration = millis;
		return this;
	}

	public LocationRequest setExpirationTime(long millis) {
		m_expirationTime = millis;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float smallestDisplacementMeters) {
		m_smallestDisplacement = smallestDisplacementMeters;
		return this;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
