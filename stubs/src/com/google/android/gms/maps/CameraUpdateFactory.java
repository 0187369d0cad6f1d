// Stands in for Google Play services' Maps API (com.google.android.gms.maps), which no registry
// here serves. It draws nothing: it keeps what the app gives it and fires the app's listeners.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate();
	}
}
