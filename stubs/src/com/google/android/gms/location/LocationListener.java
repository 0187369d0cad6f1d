/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationListener (a device
 * service, plain stand-in): receives the fixes requested from FusedLocationProviderApi.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
