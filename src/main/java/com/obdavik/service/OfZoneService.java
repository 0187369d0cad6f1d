/*
 * Collects location fixes in short bursts and starts DataPullService when a pull is due. Each
 * start command registers three OfzoneLocationListener instances with LocationManager: passive,
 * plus GPS and network when those providers are enabled. A 60-second timer runs for an enabled GPS
 * or network provider. A burst ends either when OnLocationChanged processes a fix or when that
 * timer fires. Both paths go through StopManagerAndResetAlarm, which unregisters the listeners and
 * sets an alarm that starts this service again 15 minutes later. OnLocationChanged applies the
 * same category, network, time and distance checks as the fused-provider service before it starts
 * a pull.
 */
package com.obdavik.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.obdavik.library.DBHelper;
import com.obdavik.library.Global;
import com.obdavik.library.OfzoneLocationListener;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class OfZoneService extends Service {

    // ................................Decleration.................................//
    // use to bind the service with activity    
    private final IBinder binder = new GpsLoggingBinder(); 
    /**
     * Created on the thread that constructs the service, so stopManagerRunnable runs on that
     * thread's looper.
     */
    private Handler handler = new Handler();

    /**
     * Reloaded from Global on every qualifying fix, so it only holds a working copy.
     */
    private Location UserLastLocation = null; 
	Intent mServiceIntent;    
	/**
	 * The same instance must be posted and removed, because removeCallbacks matches by reference.
	 */
	private Runnable stopManagerRunnable;
	
	AlarmManager nextPointAlarmManager;
	protected LocationManager gpsLocationManager;
	private LocationManager passiveLocationManager;
	private LocationManager towerLocationManager;
	/**
	 * Listeners are created once and reused across bursts, so removeUpdates in StopGpsManager
	 * unregisters exactly the instances that were registered.
	 */
	private OfzoneLocationListener gpsLocationListener;
    private OfzoneLocationListener towerLocationListener;
    private OfzoneLocationListener passiveLocationListener;

    GoogleApiClient googleApiClient;	
    PendingIntent activityRecognitionPendingIntent;

	DBHelper helper;
	
    // ............................Life Cylce Methods.............................//



    @Override
    public void onCreate() {
    	helper = new DBHelper(this);
    	// ............................LOCATION RELEATED.............................//
        stopManagerRunnable = new Runnable() {
                
                public void run() {
                       // Fires 60 s into a burst that has seen no processed fix and ends it the
                       // same way a fix would.
                       StopManagerAndResetAlarm();
                }
        };
        
        // Get a reference to the AlarmManager
        nextPointAlarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);             
    }
 
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            // The intent's contents are ignored, so every start, including the one from the alarm,
            // begins a new burst.
            HandleIntent(intent);
            // After a kill, the system restarts the service with the last intent, which resumes
            // the burst cycle.
            return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
            super.onDestroy();
    }
    @Override
    public void onLowMemory()
    {    	
        super.onLowMemory();        
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the service instance and can call its public methods, such as
        // OnLocationChanged.
        return binder;
    }
    /**
     * class used for the client Binder. 
     */
    public class GpsLoggingBinder extends Binder 
    {
            public OfZoneService getService() {            
                    // return this instance of the service so clients can call publicmethods
                    return OfZoneService.this;
            }
    }
    
    // Handle Intent
    private void HandleIntent(Intent intent)
    {               
    	    StartGpsManager();
    }    
        
    // ................................Methods.....................................//   
    // this method will be used to start gps manager,
    private void StartGpsManager()
    {   
        	// Create three logging listeners and start them in parallel(PASSIVE/GPS/CELL)
        	if (passiveLocationListener == null) passiveLocationListener =new OfzoneLocationListener(OfZoneService.this, "PASSIVE");
        	// The null checks keep one listener per source across repeated starts.
        	if (gpsLocationListener == null) gpsLocationListener =new OfzoneLocationListener(OfZoneService.this, "GPS");
        	if (towerLocationListener == null) towerLocationListener =new OfzoneLocationListener(OfZoneService.this, "CELL");
        	
        	// All three fields come from the same LOCATION_SERVICE lookup; only the provider and
        	// the listener passed to each differ.
        	passiveLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            gpsLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);          
            towerLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            
            // The passive provider is registered unconditionally with a 1000 ms minimum time and 0
            // m distance. It starts no timer, so if GPS and network are both disabled, only a fix
            // ends the burst.
            passiveLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, 0, passiveLocationListener);
            
            if(gpsLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
            	gpsLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsLocationListener);
            	// The GPS listener also receives NMEA sentences.
            	gpsLocationManager.addNmeaListener(gpsLocationListener);
            	// When both GPS and network are enabled, the runnable is posted twice; the first
            	// run calls stopAbsoluteTimer, which removes the pending second post.
            	startAbsoluteTimer();
            }
            
            if(towerLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            {
            	towerLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, towerLocationListener);
            	startAbsoluteTimer();
            }            
    }

    private void startAbsoluteTimer()
    {
    	    // 1000 * 60 = 60000 ms.
    	    handler.postDelayed(stopManagerRunnable, 1000 * 60 ); // Stop the manager in 60 seconds
    	
    }
    private void stopAbsoluteTimer()
    {
            // Removes every pending post of this runnable, including duplicates from two enabled
            // providers.
            handler.removeCallbacks(stopManagerRunnable);	    
    }
       
    /**
     * Unregisters the listeners so no provider keeps delivering fixes between bursts.
     */
    private void StopGpsManager()
    {         
        if(passiveLocationManager != null) passiveLocationManager.removeUpdates(passiveLocationListener);
        if(towerLocationListener != null) towerLocationManager.removeUpdates(towerLocationListener);
        if(gpsLocationListener != null)
        {
        	gpsLocationManager.removeUpdates(gpsLocationListener);
        }        
    }
	
    void RestartGpsManagers()
    {        
        StopGpsManager();
        StartGpsManager();
    }
	
    /**
     * Receives a fix. Whatever happens inside the try block, the burst ends afterwards.
     */
    public void OnLocationChanged(Location Loc)
	{		
		try{	
			Global.UserCurrentLocation = Loc; 			
			Global.setUserCurrentLocation(getApplicationContext(), Loc);			
			// The category count only decides whether a pull may happen; the current location is
			// recorded regardless.
			Cursor selected = helper.getUserCategories();
			int selectedCount = selected.getCount();
			selected.close();
			if (selectedCount > 0){
				Date LastCalledTime = Global.getLastCalledTime(getApplicationContext());
				UserLastLocation  = Global.GetUserLastLocation(getApplicationContext());	     	    
				long duration;
				long seconds;
				float distance;
				// A missing stored time or location sends the fix to the first-pull branch below.
				if (LastCalledTime != null && UserLastLocation != null)
				{
					Date today = new Date();
					duration  = today.getTime() - LastCalledTime.getTime();
					seconds = TimeUnit.MILLISECONDS.toSeconds(duration);
					distance = UserLastLocation.distanceTo(Loc);
					if (seconds >= Global.TIME_LIMIT || distance >= Global.DISTANCE_LIMIT)//1 hr || 1km
					{  
						// Offline fixes leave the baseline unchanged, so the next burst compares
						// against the same stored pull.
						if (Global.isNetworkAvailable(getApplicationContext()))
						{					  	
							UserLastLocation = Loc;     	            
	    		            // The baseline is stored before the pull starts, so the next fix
	    		            // measures from this request.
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
		}
		catch( Exception ex )
		{
			// Unlike the fused-provider service, failures are only logged here.
			Log.d("CUSTOM MESSAGE", "location fix not processed", ex);
		}	
		
		// Called outside the try block, so even a fix whose processing threw still stops the
		// listeners and schedules the next burst.
		StopManagerAndResetAlarm();   	
	}
  
	protected void StopManagerAndResetAlarm()
	{      	                    	
	    	// The timer is cancelled first so the runnable cannot fire later and repeat the
	    	// stop-and-reschedule.
	    	stopAbsoluteTimer();
	    	StopGpsManager();
	    	SetAlarmForNextPoint();
	}
	
	/**
	 * NMEA sentences are accepted and discarded.
	 */
	public void OnNmeaSentence(long timestamp, String nmeaSentence)
	{
		
	}	
	private void SetAlarmForNextPoint()
	{
			// An explicit intent back to this service; HandleIntent does not read the
			// "getnextpoint" extra.
			Intent i = new Intent(this, OfZoneService.class);
	        i.putExtra("getnextpoint", true);          
	        // With request code 0 and the same target, getService matches the earlier
	        // PendingIntent, because extras are not compared. cancel therefore clears any alarm
	        // set by a previous burst.
	        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);        
	        nextPointAlarmManager.cancel(pi); // cancel any existing alarms
	        // 1000 * 60 * 15 = 900000 ms, or 15 minutes of elapsed realtime. The WAKEUP type wakes
	        // the device to deliver it.
	        nextPointAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() +(1000 * 60 *15) ,pi);
	}     
	
	
	
}
