/*
 * Runs in the background and feeds location fixes from the Play services fused provider into
 * Global, starting DataPullService when a pull is due. onCreate builds the client and request,
 * onStartCommand connects, and onConnected registers this service for updates and seeds
 * Global.UserCurrentLocation with the last known fix. On each later fix, onLocationChanged starts
 * a pull only if the user has selected categories, the network is up, and either no earlier pull
 * is stored or enough time or distance has passed since the stored one.
 */
package com.obdavik.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.obdavik.library.DBHelper;
import com.obdavik.library.Global;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the client's connection callback, failure listener and location listener, so all three
 * kinds of callback arrive on this instance.
 */
public class OfZoneLocationService extends Service implements GoogleApiClient.ConnectionCallbacks, 
										GoogleApiClient.OnConnectionFailedListener, LocationListener{	
	private GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest;
	
	/**
	 * Reloaded from Global on every qualifying fix, so it is only a working copy; the value stored
	 * through Global is the baseline for later fixes.
	 */
	private Location UserLastLocation = null; 
	public static  boolean ShowToast = false; 	

	Intent mServiceIntent;
	DBHelper helper;
	
	/**
	 * Preferred update interval in milliseconds: 60000 ms is 60 s.
	 */
	private final int MIN_TIME = 60000;//1 min
    /**
     * Smallest displacement in metres: a fix less than 100 m from the last delivered one is not
     * reported.
     */
    private final int MIN_DISTANCE = 100;
    
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service only runs when started.
		return null;
	} 
	
	@Override
	public void onCreate(){
		// Both the client and the request must exist before onStartCommand connects, because
		// onConnected passes mLocationRequest to requestLocationUpdates.
		buildGoogleApiClient();
		createLocationRequest();
		
		helper = new DBHelper(this);
	}
	protected void createLocationRequest() {
	    mLocationRequest = LocationRequest.create();
	    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	    mLocationRequest.setInterval(MIN_TIME);
	    // Fixes that other apps request may arrive as often as every 5000 ms, which is faster than
	    // the 60 s preferred interval.
	    mLocationRequest.setFastestInterval(5 * 1000);
	    mLocationRequest.setSmallestDisplacement(MIN_DISTANCE);
	}
	protected synchronized void buildGoogleApiClient() {
	    mGoogleApiClient = new GoogleApiClient.Builder(this)
	        .addApi(LocationServices.API)
	        .addConnectionCallbacks(this)
	        .addOnConnectionFailedListener(this)
	        .build();
	}	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if (mGoogleApiClient != null) 
	    {
	      // connect is asynchronous, so updates are requested only later in onConnected.
	      mGoogleApiClient.connect();
	    }
		// If the process is killed, the system restarts the service and redelivers the intent,
		// which connects the client again.
		return Service.START_REDELIVER_INTENT;
	}	

	@Override
	public void onDestroy() {
		mGoogleApiClient.disconnect();
		super.onDestroy();
	}

	private FusedLocationProviderApi fusedLocationProviderApi = LocationServices.FusedLocationApi;
	@Override
	public void onConnected(Bundle bundle) {
		fusedLocationProviderApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest,
				this);
		// The last known fix can be null, for example before any provider has produced a fix,
		// hence the check.
		Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(
	            mGoogleApiClient);
		if (currentLocation != null)
		{
			Global.UserCurrentLocation = currentLocation;
		}
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		// Reconnecting leads to onConnected, which registers for updates again.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult){}

	@Override
	public void onLocationChanged(Location Loc){	
		try
		{	
			Global.UserCurrentLocation = Loc; 			
			Global.setUserCurrentLocation(getApplicationContext(), Loc);			
			// The cursor is only counted and then closed. With zero categories the current
			// location is still recorded, but no pull is started.
			Cursor selected = helper.getUserCategories();
			int selectedCount = selected.getCount();
			selected.close();
			if (selectedCount > 0){
				Date LastCalledTime = Global.getLastCalledTime(getApplicationContext());
				UserLastLocation  = Global.GetUserLastLocation(getApplicationContext());	     	    
				long duration;
				long seconds;
				float distance;
				// Elapsed time and distance both need a stored baseline; if either value is
				// missing, the branch below treats the fix as a first pull.
				if (LastCalledTime != null && UserLastLocation != null)
				{
					Date today = new Date();
					duration  = today.getTime() - LastCalledTime.getTime();
					seconds = TimeUnit.MILLISECONDS.toSeconds(duration);
					distance = UserLastLocation.distanceTo(Loc);
					// seconds comes from milliseconds and distanceTo returns metres. For example,
					// a fix 1200 s after the last pull and 300 m from it triggers only if 1200 ≥
					// TIME_LIMIT or 300 ≥ DISTANCE_LIMIT.
					if (seconds >= Global.TIME_LIMIT || distance >= Global.DISTANCE_LIMIT)//1 hr || 1km
					{  
						// When offline, the stored time and location stay untouched, so later
						// fixes are still measured from the old baseline and a pull follows once
						// the network is back.
						if (Global.isNetworkAvailable(getApplicationContext()))
						{					  	
							UserLastLocation = Loc;     	            
	    		            // The baseline is updated before DataPullService starts, so the next
	    		            // fix is measured from this request whatever the pull's outcome.
	    		            Global.setLastCalledTime(this.getApplicationContext()); 			            
	    		            Global.setUserLastLocation(getApplicationContext(), Loc);			
	    		            mServiceIntent = new Intent(this,  DataPullService.class);		            		            		           
	    		            mServiceIntent.putExtra("com.obdavik.REQUEST", Global.OFZONEREQUEST_MAIN);
	    		            mServiceIntent.putExtra("com.obdavik.REQUEST_TYPE", Global.OFZONEREQUESTTYPE_MAIN);
	    		            startService(mServiceIntent);
						}
					}
				}else if (Global.isNetworkAvailable(getApplicationContext())) //never downloaded before
				{					  	
					UserLastLocation = Loc;     	            
		            Global.setLastCalledTime(this.getApplicationContext()); 			            
		            Global.setUserLastLocation(getApplicationContext(), Loc);			
		            mServiceIntent = new Intent(this,  DataPullService.class);		            		            		           
		            mServiceIntent.putExtra("com.obdavik.REQUEST", Global.OFZONEREQUEST_MAIN);
		            mServiceIntent.putExtra("com.obdavik.REQUEST_TYPE", Global.OFZONEREQUESTTYPE_MAIN);
		            startService(mServiceIntent);
				}				
			} 
        }catch(Exception ex){
        	// Any exception from the database or Global drops this fix and shows its message as a
        	// long toast.
        	Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
	}
	
	
  
}
