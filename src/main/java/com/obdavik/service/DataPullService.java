/*
 * Runs one background pull of vendor, location and offer data for each incoming Intent. It reads
 * the request and request type extras, gets a device location through GPSTracker, calls a web
 * service, parses the JSON reply into batches of ContentValues and writes them through DBHelper.
 * Progress is broadcast as a sequence of states: started, connecting, parsing, writing, then
 * complete or failed. Each state is tagged with the request type so listeners can tell the kinds
 * of pull apart. The request, request type, helper, broadcaster and offer list are instance fields
 * set in onHandleIntent, so parseData and its helpers work only after onHandleIntent has run. The
 * static OfferCount carries the number of distinct offer groups from a main pull to
 * showNotification.
 */
package com.obdavik.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obdavik.MainActivity;
import com.obdavik.R;
import com.obdavik.library.BroadcastNotifier;
import com.obdavik.library.DBHelper;
import com.obdavik.library.Global;
import com.obdavik.objectitem.DataObject;
import com.obdavik.objectitem.Offer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataPullService extends IntentService {
	
	private BroadcastNotifier mBroadcaster;
	/**
	 * Chooses the endpoint. OFZONEREQUEST_MAIN sends location and filters to getVendorsJSON1 and
	 * makes parseData reset vendor status first. Any other value sends only user and type to
	 * getVendorsJSONNext1.
	 */
	int request = 0;
	DBHelper helper;
	/**
	 * Selects where the filter parameter comes from and is sent to the server. It is stored as
	 * disttype or reqtype on the parsed rows and decides the main-versus-other flag values.
	 */
	int requestType = 0;
	/**
	 * Offer ids parsed in the current pull, recreated for each request that has a location.
	 */
	ArrayList<String> offerList; 
	/**
	 * Static so the value outlives the service instance. After a main pull it holds the number of
	 * distinct GROUP_ID values, and showNotification zeroes it once it has been added to
	 * Global.numMessages.
	 */
	public static int OfferCount = 0;
	
	/*
     * An IntentService must always have a constructor that calls the super
     * constructor. The string supplied to the super constructor is used to give a
     * name to the IntentService's background thread.
     */
    public DataPullService() {
        super("DataPullService");
    }

	/**
	 * Runs on the IntentService worker thread. Both extras are read with getInt, which gives 0 for
	 * a missing key. Without a location no request is made and FAILED is broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Gets data from the incoming Intent
        request = workIntent.getExtras().getInt("com.obdavik.REQUEST");
        requestType = workIntent.getExtras().getInt("com.obdavik.REQUEST_TYPE");
        mBroadcaster = new BroadcastNotifier(getBaseContext());
        mBroadcaster.broadcastIntentWithState(Global.STATE_ACTION_STARTED, requestType);
        helper = new DBHelper(getBaseContext());
        Log.d("CUSTOM MESSAGE",  requestType +" Started : " + Global.msdf.format(new Date()));
        Global.toastMsg += "\n "+requestType+" Started : " + new Date().toString();
        
        // The tracker starts connecting in its constructor and getLocation is called straight
        // away. The result therefore often comes from the provider's last known fix or from the
        // globally stored location rather than a fresh update.
        GPSTracker gps = new GPSTracker(getBaseContext());
        Location location =  gps.getLocation();
          
        if(location != null){  
        	String param="";
        	ArrayList<DataObject> objParam;
        	 // Only main, search and following set param, and any other type leaves it empty.
        	 // param is sent only on the main request path, as CommonParam1.
        	 switch(requestType)
            {
	            case Global.OFZONEREQUESTTYPE_MAIN:
	            	param = getCategories();
	            	break;
	            case Global.OFZONEREQUESTTYPE_SEARCH:
	            	param = workIntent.getExtras().getString("com.obdavik.SEARCH_KEY");
	            	break;
	            case Global.OFZONEREQUESTTYPE_FOLLOWING:
	            	param = workIntent.getExtras().getString("com.obdavik.VENDOR_LIST");
	            	break;
            }
        	 objParam = new ArrayList<DataObject>();
        	 offerList = new ArrayList<String>();
             Global.toastMsg += "\n "+requestType+" Connecting : " + new Date().toString();
             Log.d("CUSTOM MESSAGE",  requestType +" Connecting : " + Global.msdf.format(new Date()));

             mBroadcaster.broadcastIntentWithState(Global.STATE_ACTION_CONNECTING, requestType);
             String result ;
            
             if(request == Global.OFZONEREQUEST_MAIN)
             {
             objParam.add(new DataObject("customerId",helper.getUserId()));
             objParam.add(new DataObject("latitude",String.valueOf(location.getLatitude())));
             objParam.add(new DataObject("longitude",String.valueOf(location.getLongitude())));
             objParam.add(new DataObject("type",String.valueOf(requestType)));
             objParam.add(new DataObject("CommonParam1",param));
             objParam.add(new DataObject("CommonParam2",""));
             result =  WebService.invokeOzService(objParam,"getVendorsJSON1");
             }
             else
             {
            	 objParam.add(new DataObject("customerId",helper.getUserId()));
                 objParam.add(new DataObject("type",String.valueOf(requestType)));
                 result =  WebService.invokeOzService(objParam,"getVendorsJSONNext1");
             }
             Log.d("CUSTOM MESSAGE",  requestType +" response received on : " + Global.msdf.format(new Date()));

             // The literal reply "NONE" counts as a failed call. Any other string goes to
             // parseData, which handles "NO_OFFER" itself.
             if(!result.equals("NONE"))
             {
            	 parseData(result);
             }
             else{	
        		mBroadcaster.broadcastIntentWithState(Global.STATE_ACTION_FAILED, requestType);
        	}
        } 
        else
        {
        	mBroadcaster.broadcastIntentWithState(Global.STATE_ACTION_FAILED, requestType);
        }
	}
	
	/**
	 * Builds the filter string "selected;deselected", each side a comma-joined list of
	 * (scatId,typeId) pairs. For example, selected rows (3,1) and (5,2) with no deselected rows
	 * give "(3,1),(5,2);". Both sides empty leaves a lone ";", which becomes "". Exceptions can
	 * only arise before scatlist is assigned, so any failure returns "".
	 */
	public String  getCategories()
	{
		String scatlist =""; 
		try
		{
			
			Cursor c = helper.getSelectedCategories();
			ArrayList<String> scatList = new ArrayList<String>();
			// getCount is checked first because the do/while body runs once before moveToNext is
			// tested, which would read a row from an empty cursor.
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				do{
					scatList.add("("+helper.getScatId(c)+","+helper.getTypeId(c)+")");
				}while(c.moveToNext());

			}
			if(c != null) c.close();
			c = helper.getDeSelectedCategories();
			ArrayList<String> DscatList = new ArrayList<String>();
			if(c.getCount() > 0)
	   		{
				c.moveToFirst();
				do{
					DscatList.add("("+helper.getScatId(c)+","+helper.getTypeId(c)+")");
				}while(c.moveToNext());

	   		}
			if(c != null) c.close();
			
			// ArrayList.toString gives "[a, b]". Stripping the brackets and the ", " separators
			// leaves "a,b".
			scatlist = scatList.toString().replace("[", "").replace("]", "").replace(", ", ",");
			scatlist = scatlist + ";" + DscatList.toString().replace("[", "").replace("]", "").replace(", ", ",");
			if(scatlist.equals(";")) scatlist = "";
		}
		catch(Exception ex)
		{
			
		}
		return scatlist;
	}
	
	/**
	 * Clears earlier vendor flags before a main pull writes new ones. The main type calls
	 * ResetCurrentVendorStatus, and other types call ResetVendorStatus limited to their own
	 * request type.
	 */
	public void vendorStatus()
	{
			if(requestType == Global.OFZONEREQUESTTYPE_MAIN)
				helper.ResetCurrentVendorStatus();
			else
				helper.ResetVendorStatus(requestType);
	}
	
	/**
	 * The status reset and OfferCount reset for a main request happen before any parsing, so they
	 * take effect even if the reply then fails to parse. The table rows are gathered into lists
	 * first and written only after the required VENDOR arrays and MORE have parsed. Any exception
	 * in that span broadcasts FAILED and writes no batches. "NO_OFFER" skips everything and
	 * broadcasts COMPLETE.
	 */
	public void parseData(String result)
	{
		mBroadcaster.broadcastIntentWithState(Global.STATE_ACTION_PARSING, requestType);

		Global.toastMsg += "\n "+requestType+" Parsing : " + new Date().toString();
		Log.d("CUSTOM MESSAGE",  requestType +" Parsing : " + Global.msdf.format(new Date()));

		if(request == Global.OFZONEREQUEST_MAIN) 
		{
			vendorStatus();
			OfferCount=0;
		}
		
		if(!result.equals("NO_OFFER"))
		{
			
		ArrayList<ContentValues> listCVVendorUpdate = new ArrayList<ContentValues>();
		ArrayList<ContentValues> listCVOfferInsert = new ArrayList<ContentValues>();
		ArrayList<ContentValues> listCVVendorInsert = new ArrayList<ContentValues>();
		ArrayList<ContentValues> listCVSubcatInsert = new ArrayList<ContentValues>();
		ArrayList<ContentValues> listCVLocInsert = new ArrayList<ContentValues>();
		ArrayList<ContentValues> listCVLocUpdate = new ArrayList<ContentValues>();
		ArrayList<ContentValues> listCVOfferUpdate = new ArrayList<ContentValues>();												
		Set<String> uniqueVendor = new HashSet<String>();
		Set<String> uniqueLoc = new HashSet<String>();
		Set<String> uniqueOffer = new HashSet<String>();

		try
		{
		JSONObject reader = new JSONObject(result);
		JSONObject jObject = reader.getJSONObject("VENDOR");
        // All four arrays are required, and a missing one throws JSONException, which ends in
        // FAILED.
        JSONArray vcArray = jObject.getJSONArray("VENDORCURR");
        JSONArray vnArray = jObject.getJSONArray("VENDORNEW");
        JSONArray lArray = jObject.getJSONArray("LOCATION");
        JSONArray oArray = jObject.getJSONArray("OFFER");
        int limit = 0;
        int index=0;
        
        limit = vcArray.length();
        
        if(limit > 0)
        {
        	
	        // Current vendors only add an update with rating and disttype, and main pulls also set
	        // currentoffer to 1.
	        for(index=0;index<limit;index++)
	    	{
	    		JSONObject vObj = vcArray.getJSONObject(index);
	    		ContentValues cv = new ContentValues();
	    		cv.put("vendorid", vObj.getString("MRC_ID"));
	    		cv.put("rating", vObj.getString("RATING"));
	    		cv.put("disttype", requestType);
	    		if(requestType == Global.OFZONEREQUESTTYPE_MAIN)
	    			cv.put("currentoffer",1);
	    		listCVVendorUpdate.add(cv);
	    	}
        }
        
        Log.d("CUSTOM MESSAGE",  requestType +" Parsed Current Vendor : " + Global.msdf.format(new Date()));
 
        limit = vnArray.length();
        
        // Each new vendor goes into both the update and the insert batch. For the main type the
        // same object, with currentoffer 1, sits in both lists. For other types the update gets a
        // copy taken before currentoffer 2 is set, so only the inserted row carries that column.
        if(limit > 0)
        {
        	// A fixed pattern with Locale.US keeps the stored timestamp in ASCII digits whatever
        	// the device locale.
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
        	for(index=0;index<limit;index++)
	    	{
        		JSONObject vObj = vnArray.getJSONObject(index);
	    		ContentValues cv = new ContentValues();
	    		cv.put("vendorid", vObj.getString("MRC_ID"));
	    		cv.put("vendorname", vObj.getString("COMPANY_NAME"));
	    		cv.put("mrc_type", vObj.getString("MRC_TYPE"));
	    		cv.put("readflag", 0);
	    		cv.put("disttype", requestType);
	    		cv.put("rating", vObj.getString("RATING"));
	    		cv.put("updatedon", sdf.format(new Date()));
	    		
	    		if(requestType == Global.OFZONEREQUESTTYPE_MAIN)
	    		{
	    			cv.put("currentoffer",1);
	    			listCVVendorUpdate.add(cv);
	    		}	
	    		else
	    		{
	    			ContentValues cvs = new ContentValues();
	    			cvs.putAll(cv);
	    			listCVVendorUpdate.add(cvs);
	    			cv.put("currentoffer",2);
	    		}
	    		
	    		listCVVendorInsert.add(cv); 
	    	}
        	
        }
        
        Log.d("CUSTOM MESSAGE",  requestType +" Parsed New Vendor : " + Global.msdf.format(new Date()));
        limit = lArray.length();
        if(limit > 0)
        {
        	for(index=0;index<limit;index++)
	    	{
        		ContentValues cv = new ContentValues();
        		JSONObject LObj = lArray.getJSONObject(index);
        		String locid = LObj.getString("LOC_ID");
        		cv.put("locid", locid);
        		cv.put("locname", LObj.getString("LOC_NAME"));
        		cv.put("latitude", LObj.getString("LATITUDE"));
        		cv.put("longitude", LObj.getString("LONGITUDE"));
        		cv.put("address", LObj.getString("ADDRESS"));
        		cv.put("contact", LObj.getString("CONTACT_NO"));
        		cv.put("vendorid", LObj.getString("MRC_ID"));
        		cv.put("disttype", requestType);
        		// Same split as for new vendors: main puts one object with mainloc 0 in both
        		// lists. Other types give the update a copy without mainloc and the insert a row
        		// with mainloc 1.
        		if(requestType == Global.OFZONEREQUESTTYPE_MAIN)
        		{
        			cv.put("mainloc", 0);
        			listCVLocUpdate.add(cv);
        		}
        		else
        		{
        			ContentValues cvs = new ContentValues();
        			cvs.putAll(cv);
        			listCVLocUpdate.add(cvs);
        			cv.put("mainloc", 1);
        		}
        		listCVLocInsert.add(cv);
	    	}
        }
        Log.d("CUSTOM MESSAGE",  requestType +" Parsed location : " + Global.msdf.format(new Date()));
        limit = oArray.length();
        
        if(limit > 0)
        {
        	
        	for(index=0;index<limit;index++)
	    	{
        		JSONObject ofrObj = oArray.getJSONObject(index);
        		Offer ofr = new Offer();
        		ofr.OfferID = ofrObj.getString("OFFER_ID");
        		ofr.OfferDesc = ofrObj.getString("OFFER_DESC");
        		ofr.VendorID = ofrObj.getString("MRC_ID");
        		ofr.LocationID =ofrObj.getString("LOC_ID");
        		ofr.GroupID = ofrObj.getString("GROUP_ID");
        		ofr.StartDate = ofrObj.getString("OFFER_START_DATE");
        		ofr.ValidTill = ofrObj.getString("OFFER_VALID_TILL");
        		ofr.FlashDate = ofrObj.getString("OFFER_FLASH_DATE");
        		ofr.Score = ofrObj.getString("OFFER_SCORE");
        		ofr.ScatID = ofrObj.getString("OFRSCAT"); 
        		ofr.Discount = ofrObj.getString("DISCOUNT");
        		ofr.ReqType =  String.valueOf(requestType);
        		// OFRSCAT is a comma list, and the regex also drops whitespace around each comma.
        		// For example, "4, 7" gives offer_subcat rows (offer,4) and (offer,7). An empty
        		// OFRSCAT still yields one row with an empty scatid.
        		List<String> scatIds = Arrays.asList(ofr.ScatID.split("\\s*,\\s*"));
        		for(String scatid : scatIds)
        		{
        			ContentValues cvs = new ContentValues();
        			cvs.put("offerid", ofr.OfferID);
                	cvs.put("scatid", scatid);
                	listCVSubcatInsert.add(cvs);
        		}
        		// Distinct vendor and location ids feed the stats updates. OfferCount counts
        		// distinct GROUP_ID values, so two offers in one group count once.
        		uniqueVendor.add(ofr.VendorID);
        		uniqueLoc.add(ofr.LocationID);
        		uniqueOffer.add(ofr.GroupID);
        		offerList.add(ofr.OfferID);
        		ContentValues cv = new ContentValues();
        		cv.put("offerid", ofr.OfferID);
        		cv.put("offerdesc", ofr.OfferDesc);
        		cv.put("locid", ofr.LocationID);
        		cv.put("vendorid", ofr.VendorID);
        		cv.put("groupid", ofr.GroupID);
        		cv.put("startdate", ofr.StartDate);
        		cv.put("validtill", ofr.ValidTill);
        		cv.put("reqtype", ofr.ReqType);
        		cv.put("flashdate", ofr.FlashDate);
        		cv.put("discount", ofr.Discount);
        		cv.put("score", ofr.Score);
        		// Main offers carry mainoffer 0 in both lists. Other types give the update a copy
        		// without mainoffer and insert the row with mainoffer 1.
        		if(requestType == Global.OFZONEREQUESTTYPE_MAIN)
        		{
        			cv.put("mainoffer", 0);
        			listCVOfferUpdate.add(cv);
        		}
        		else
        		{
        			ContentValues cvs = new ContentValues();
        			cvs.putAll(cv);
        			listCVOfferUpdate.add(cvs);
        			cv.put("mainoffer", 1);
        		}
        		listCVOfferInsert.add(cv); 
	    	}
        }
        
        Log.d("CUSTOM MESSAGE",  requestType +" Parsed offer : " + Global.msdf.format(new Date()));

        // SCORE is optional, and any exception stops reading it. Rows added before the failure
        // stay in the update batch. Each score row updates by offerid and adds its vendor to the
        // stats set.
        try{
        	JSONArray scoreJson = jObject.getJSONArray("SCORE");
        	limit = scoreJson.length();
        	if(limit > 0)
            {
    	        for(index=0;index<limit;index++)
    	    	{
    	    		JSONObject scrObj = scoreJson.getJSONObject(index);
    	    		String vId = scrObj.getString("MRC_ID");
    	    		String offerId = scrObj.getString("OFFER_ID");
    	    		String score = scrObj.getString("OFFER_SCORE");
    	    		ContentValues cvs = new ContentValues();
        			cvs.put("vendorid", vId);
                	cvs.put("offerid", offerId);
                	cvs.put("score", score);
                	listCVOfferUpdate.add(cvs);
                	uniqueVendor.add(vId);
    	    	}
            }
        }
        catch(Exception ex)
        {
        	
        }
        
        Log.d("CUSTOM MESSAGE",  requestType +" Parsed score : " + Global.msdf.format(new Date()));
        
        // MESSAGE is optional and is written at once, ahead of the batched writes, so it stays
        // stored even if a later step fails.
        try{
        	JSONObject msgObj = jObject.getJSONObject("MESSAGE");
        	String mid = msgObj.getString("MID");
        	String msg = msgObj.getString("MSG");
        	helper.insertMessage(mid,msg);
        }
        catch(JSONException ex)
        {
        	
        }
        
        // TOFFER is optional; each listed offer gets flag 2 through the offer update batch.
        try{
        	JSONArray TofferJson = jObject.getJSONArray("TOFFER");
        	limit = TofferJson.length();
        	if( limit > 0)
        	{
        		for(index=0;index<limit;index++)
    	    	{
        			JSONObject ofrObj = TofferJson.getJSONObject(index);
        			ContentValues cv = new ContentValues();
            		cv.put("offerid", ofrObj.getString("OFFER_ID"));
            		cv.put("flag", 2);
            		listCVOfferUpdate.add(cv);
    	    	}
        	}
        }
        catch(JSONException ex)
        {
        	Log.d("CUSTOM MESSAGE", ex.getMessage());
        }
        
        
        // Unlike SCORE, MESSAGE and TOFFER, MORE is required. Its COUNT goes to the main indicator
        // or to the indicator for other types.
        JSONObject moreObj = jObject.getJSONObject("MORE");
        String count = moreObj.getString("COUNT");
        if(requestType == Global.OFZONEREQUESTTYPE_MAIN)
        	Global.setMoreIndicator(getApplicationContext(),count);
        else
        	Global.setMoreIndicatorOthers(getApplicationContext(),count);
		
		Global.toastMsg += "\n "+requestType+" Saving : " + new Date();
		Log.d("CUSTOM MESSAGE",  requestType +" Saving : "+ Global.msdf.format(new Date()));
		mBroadcaster.broadcastIntentWithState(Global.STATE_ACTION_WRITING, requestType);
		
		// Write order: vendor update then insert, location insert then update, offer insert,
		// subcategory links, then offer updates. Score and TOFFER changes are therefore applied
		// after this reply's offers have been inserted.
		helper.updateBulkData("Vendor", listCVVendorUpdate,"vendorid");
		Log.d("CUSTOM MESSAGE",  requestType +" updated vendor : " + Global.msdf.format(new Date()));
		helper.insertBulkData("Vendor", "vendorid", listCVVendorInsert);
		Log.d("CUSTOM MESSAGE",  requestType +" inserted vendor : " + Global.msdf.format(new Date()));
		helper.insertBulkData("Location", "locid", listCVLocInsert);
		Log.d("CUSTOM MESSAGE",  requestType +" inserted location : " + Global.msdf.format(new Date()));
		helper.updateBulkData("Location", listCVLocUpdate, "locid");
		Log.d("CUSTOM MESSAGE",  requestType +" updated location : " + Global.msdf.format(new Date()));
		helper.insertBulkOffer("Offer", "offerid", listCVOfferInsert);
		Log.d("CUSTOM MESSAGE",  requestType +" inserted offer : " + Global.msdf.format(new Date()));
		helper.insertBulkData("offer_subcat", "offerid", listCVSubcatInsert);
		Log.d("CUSTOM MESSAGE",  requestType +" inserted offer sub cat : " + Global.msdf.format(new Date()));
		helper.updateBulkData("Offer", listCVOfferUpdate, "offerid");
		 Log.d("CUSTOM MESSAGE",  requestType +" updated offer : " + Global.msdf.format(new Date()));
		// Stats are recomputed only for vendors and locations named in this reply.
		helper.updateVendorStats(uniqueVendor,requestType);
		Log.d("CUSTOM MESSAGE",  requestType +" set vendor stats : " + Global.msdf.format(new Date()));
		helper.updateLocationStats(uniqueLoc,requestType);
		Log.d("CUSTOM MESSAGE",  requestType +" set location stats : " + Global.msdf.format(new Date()));
		updatePreferences();
		Log.d("CUSTOM MESSAGE",  requestType +" updated preferences : " + Global.msdf.format(new Date()));
		helper.close();
		if(requestType == Global.OFZONEREQUESTTYPE_MAIN) OfferCount = uniqueOffer.size();
		// A notification is raised only for a main pull while Global.IsActive is false.
		if(!Global.IsActive && requestType == Global.OFZONEREQUESTTYPE_MAIN)
		{
			showNotification();
		}
		mBroadcaster.broadcastIntentWithState(Global.STATE_ACTION_COMPLETE, requestType);
		}
		catch (Exception ex)
		{
			mBroadcaster.broadcastIntentWithState(Global.STATE_ACTION_FAILED, requestType);
			Log.d("CUSTOM MESSAGE",  String.valueOf(ex));
		}
		
		}
		else
		{
			mBroadcaster.broadcastIntentWithState(Global.STATE_ACTION_COMPLETE, requestType);
		}
	}
	
	/**
	 * Runs only when notifications are enabled and OfferCount is positive. OfferCount is added to
	 * the running Global.numMessages total and then zeroed. For example, 3 earlier plus 2 new
	 * shows "5 new offer." with number 5. The fixed id replaces any earlier notification rather
	 * than adding another, and FLAG_UPDATE_CURRENT refreshes the existing PendingIntent.
	 */
	public void showNotification()
	{
		if(Global.isNotifyActive(getBaseContext()) && OfferCount>0)
		{
			Intent resultIntent = new Intent(getBaseContext(),
	                MainActivity.class);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(getBaseContext())
			        .setContentInfo("notification")
			        .setSmallIcon(R.drawable.app_ico)
			        .setContentTitle("ofzone")
			        .setAutoCancel(true);
			// The default notification sound is attached only when the sound setting is on.
			if(Global.isNotifySoundActive(getBaseContext()))
			{
				Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				mBuilder.setSound(alarmSound);
			}
			NotificationManager mNotifyMgr =
			        (NotificationManager) getBaseContext().getSystemService(NOTIFICATION_SERVICE);
			// Builds the notification and issues it.
			Global.numMessages = Global.numMessages + OfferCount;
			OfferCount = 0;
			String msg = String.valueOf(Global.numMessages) + " new offer.";
			mBuilder.setContentText(msg).setNumber(Global.numMessages);
			PendingIntent resultPendingIntent =
					 PendingIntent.getActivity(
			                getBaseContext(),
			                0,
			                resultIntent,
			                PendingIntent.FLAG_UPDATE_CURRENT
			            );
					
			mBuilder.setContentIntent(resultPendingIntent);
			
			int mNotificationId = 001;
			mNotifyMgr.notify(mNotificationId, mBuilder.build());
		}
	}
	
	
	/**
	 * Marks the user's brand and category choices as sent and then deletes them. It is called only
	 * after a successful write, and any failure is ignored.
	 */
	public void updatePreferences()
	{
		try{
		helper.setUserBrandSentOn();
		helper.setUserCategoriesSentOn();
		helper.deleteUserCategories();
		helper.deleteUserBrand();
		}
		catch(Exception ex)
		{}
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}
}
