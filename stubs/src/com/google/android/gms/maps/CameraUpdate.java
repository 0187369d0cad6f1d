// Stands in for Google Play services' Maps API (com.google.android.gms.maps), which no registry
// here serves. It draws nothing: it keeps what the app gives it and fires the app's listeners.
package com.google.android.gms.maps;

/**
 * A camera move made by CameraUpdateFactory; the stand-in has no camera, so it holds nothing.
 */
public final class CameraUpdate {

	CameraUpdate() {
	}
}
