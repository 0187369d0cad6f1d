/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices (a device
 * service, plain stand-in): the location API token and the fused provider.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
	public static final Api API = new Api();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
