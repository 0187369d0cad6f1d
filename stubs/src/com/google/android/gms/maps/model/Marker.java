// Stands in for Google Play services' Maps API (com.google.android.gms.maps), which no registry
// here serves. It draws nothing: it keeps what the app gives it and fires the app's listeners.
package com.google.android.gms.maps.model;

/**
 * A marker on the map, made by GoogleMap.addMarker from its options.
 */
public final class Marker {

	private final String id;
	private final String title;
	private final String snippet;

	public Marker(String id, MarkerOptions options) {
		this.id = id;
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
