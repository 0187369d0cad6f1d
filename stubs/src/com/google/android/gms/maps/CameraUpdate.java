// Stands in for Google Play services' Maps API (com.google.android.gms.maps), which no registry
// here serves. It draws nothing: it keeps what the app gives it and fires the app's listeners.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move made by CameraUpdateFactory: the target and the zoom.
 */
public final class CameraUpdate {

	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
