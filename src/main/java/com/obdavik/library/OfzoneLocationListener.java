package com.obdavik.library;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.obdavik.service.OfZoneService;

/**
 * One of OfZoneService's location listeners; it hands fixes and NMEA sentences on to the service.
 * The name ("PASSIVE", "GPS" or "CELL") only tells the three apart at the call site.
 */
public class OfzoneLocationListener implements LocationListener, GpsStatus.NmeaListener {
	private OfZoneService service;

	public OfzoneLocationListener(OfZoneService service, String name) {
		this.service = service;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Fixes and sentences are passed on unchanged, on whatever thread delivers them.
		service.OnLocationChanged(location);
	}

	@Override
	public void onNmeaReceived(long timestamp, String nmea) {
		service.OnNmeaSentence(timestamp, nmea);
	}

	/**
	 * Status and provider changes are ignored; only fixes and NMEA sentences reach the service.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
