/*
 * Gives a synchronous getLocation over the fused location provider. The constructor builds and
 * connects a Google API client. onConnected seeds the location from the last known fix and, only
 * when one exists, requests high-accuracy updates. The first update is stored here and in Global,
 * then updates stop and the client disconnects.
 */
package com.obdavik.service;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.obdavik.library.Global;

public class GPSTracker implements LocationListener, 
GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {
    /**
     * Update intervals in milliseconds: 10 s preferred, 1 s fastest.
     */
    private static final long INTERVAL = 1000 * 10;
    private static final long FASTEST_INTERVAL = 1000 * 1;
    
    private Location location;
	private FusedLocationProviderApi fusedLocationProviderApi= LocationServices.FusedLocationApi;
	private GoogleApiClient googleApiClient;
	private LocationRequest locationRequest = LocationRequest.create();
	Context context;
	/**
	 * connect is asynchronous, so location stays null until onConnected or onLocationChanged runs.
	 */
	public GPSTracker(Context context) {
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval(INTERVAL);
		locationRequest.setFastestInterval(FASTEST_INTERVAL);
		googleApiClient = new GoogleApiClient.Builder(context)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
		if(googleApiClient != null)
		{	
			googleApiClient.connect();	
		}
		this.context = context;			 
	}
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}	
	
	@Override
	public void onConnected(Bundle connectionHint) {
	Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(
	googleApiClient);
	 if (currentLocation != null) {	
		LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
		this.location = currentLocation;
	}
	
	}	
	@Override
	public void onConnectionSuspended(int i) {
	}	
	
	@Override
	public void onLocationChanged(Location location) { 
		this.location = location;
		Global.UserCurrentLocation = location;
		Global.setUserCurrentLocation(context, location);
		// Stops after the first fix so one update refreshes both the cached and persisted
		// location, and releases the client.
		fusedLocationProviderApi.removeLocationUpdates(googleApiClient, this);
		googleApiClient.disconnect();
	}
	
	/**
	 * Tries the held fix, then the provider's last location, then Global.UserCurrentLocation, and
	 * returns null only when all three are empty. A fix already held is copied to
	 * Global.UserCurrentLocation.
	 */
	public Location getLocation()
	{
		if(this.location == null)
		{
			this.location = LocationServices.FusedLocationApi.getLastLocation(
					googleApiClient);
		}
		else{
			Global.UserCurrentLocation = this.location;
		}
		// Fall back to the last location stored globally
		if(this.location == null) this.location = Global.UserCurrentLocation;
		return this.location;
	}
}
