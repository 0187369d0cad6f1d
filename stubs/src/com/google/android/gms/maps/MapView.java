// Stands in for Google Play services' Maps API (com.google.android.gms.maps), which no registry
// here serves. It draws nothing: it keeps what the app gives it and fires the app's listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The map view of a layout. It stays an empty frame; getMap() gives the map that holds the markers.
 */
public class MapView extends FrameLayout {

	private final GoogleMap map = new GoogleMap();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final GoogleMap getMap() {
		return map;
	}

	// The host forwards its lifecycle as the real view requires; with no map drawn there is
	// nothing to start or stop.
	public final void onCreate(Bundle savedInstanceState) {
	}

	public final void onResume() {
	}

	public final void onPause() {
	}

	public final void onDestroy() {
	}
}
