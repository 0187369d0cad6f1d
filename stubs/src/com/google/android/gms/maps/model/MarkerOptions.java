// Stands in for Google Play services' Maps API (com.google.android.gms.maps), which no registry
// here serves. It draws nothing: it keeps what the app gives it and fires the app's listeners.
package com.google.android.gms.maps.model;

/**
 * What a marker is made from, set by chained calls; the stand-in keeps its title and snippet.
 */
public final class MarkerOptions {

	private String title;
	private String snippet;

	public MarkerOptions position(LatLng position) {
		// The position is dropped; the real options keep it.
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
