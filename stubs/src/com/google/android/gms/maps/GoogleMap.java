// Stands in for Google Play services' Maps API (com.google.android.gms.maps), which no registry
// here serves. It draws nothing: it keeps what the app gives it and fires the app's listeners.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the markers added to the map and the info window click listener.
 */
public final class GoogleMap {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private int nextMarkerId = 0;
	private OnInfoWindowClickListener infoWindowClickListener;

	GoogleMap() {
	}

	/**
	 * Marker ids are "m0", "m1", ... in the order of adding, unique for the map (clear() does not
	 * reuse them).
	 */
	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + nextMarkerId++, options);
		markers.add(marker);
		return marker;
	}

	public final void clear() {
		markers.clear();
	}

	/** Nothing is drawn, so there is no camera to move. */
	public final void moveCamera(CameraUpdate update) {
	}

	public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	/**
	 * Not in the real API: the markers now on the map, in the order they were added, so a test can
	 * find one.
	 */
	public final List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	/**
	 * Not in the real API: the user's tap on the info window of a marker. It reaches the listener
	 * only for a marker that is still on the map.
	 */
	public final void performInfoWindowClick(Marker marker) {
		if (infoWindowClickListener != null && markers.contains(marker)) {
			infoWindowClickListener.onInfoWindowClick(marker);
		}
	}
}
