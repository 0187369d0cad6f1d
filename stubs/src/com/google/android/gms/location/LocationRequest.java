/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (a device
 * service, plain stand-in): the interval and smallest displacement go to Android's LocationManager;
 * priority and fastest interval have no counterpart there.
 */
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	// Defaults of the real request
	long interval = 3600000;
	float smallestDisplacement = 0;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}
}
