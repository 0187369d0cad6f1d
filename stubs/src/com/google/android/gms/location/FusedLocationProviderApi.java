/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi (a
 * device service, plain stand-in): hands on to Android's LocationManager of the client's Context,
 * so a location set on the device's LocationManager reaches the app.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };

	private final Map<LocationListener, Forwarder> forwarders = new HashMap<LocationListener, Forwarder>();

	/** The newest last known fix of the GPS, network and passive providers, or null. */
	public Location getLastLocation(GoogleApiClient client) {
		LocationManager manager = manager(client);
		Location newest = null;
		for (String provider : PROVIDERS) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
			} catch (SecurityException e) {
				// no location permission: no fix
			}
		}
		return newest;
	}

	/**
	 * Nothing checks that the client is connected, unlike the real API, which throws
	 * IllegalStateException for a client not yet connected.
	 */
	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		// A new request for the same listener replaces the old one
		removeLocationUpdates(client, listener);
		Forwarder forwarder = new Forwarder(client, listener);
		for (String provider : forwarder.manager.getProviders(true)) {
			forwarder.manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, forwarder);
		}
		forwarders.put(listener, forwarder);
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		Forwarder forwarder = forwarders.remove(listener);
		if (forwarder != null) forwarder.manager.removeUpdates(forwarder);
	}

	private static LocationManager manager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Passes the platform's fixes on to the app's listener while its client is connected. */
	private static class Forwarder implements android.location.LocationListener {
		final GoogleApiClient client;
		final LocationListener listener;
		final LocationManager manager;

		Forwarder(GoogleApiClient client, LocationListener listener) {
			this.client = client;
			this.listener = listener;
			manager = manager(client);
		}

		@Override
		public void onLocationChanged(Location location) {
			if (client.isConnected()) listener.onLocationChanged(location);
		}
	}
}
