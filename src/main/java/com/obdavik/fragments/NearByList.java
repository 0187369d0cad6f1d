/*
 * Shows the offers near the device's location as a list read from the local database, filled once
 * a background service has pulled fresh data. After the activity is created, the fragment
 * registers a connectivity receiver and a local broadcast receiver, and loadList starts
 * DataPullService if GPS, network and a location fix are all present. The service's status
 * broadcasts update the empty-list text, and on completion populateList puts a new VendorAdapter
 * over a database cursor, after which ConfigureList rebuilds the category button bar. Scrolling to
 * the end asks for the next page, with isRefreshing keeping requests from overlapping. Category
 * buttons filter the list, and the selected button is kept in Global.SELECTEDCATBTN.
 */
package com.obdavik.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavik.MapActivity;
import com.obdavik.OfferDetailsActivity;
import com.obdavik.R;
import com.obdavik.ScreenSlideActivity;
import com.obdavik.adapter.ButtonListAdapter;
import com.obdavik.adapter.VendorAdapter;
import com.obdavik.library.BroadcastNotifier;
import com.obdavik.library.DBHelper;
import com.obdavik.library.Global;
import com.obdavik.library.InfiniteScrollListener;
import com.obdavik.objectitem.ButtonItem;
import com.obdavik.service.DataPullService;
import com.obdavik.service.GPSTracker;
import com.obdavik.service.NetworkReceiver;

import java.util.ArrayList;
import java.util.Date;

public class NearByList extends ListFragment implements NetworkReceiver.NetworkReceiverListener{
	Context context;
	VendorAdapter vAdapter;
	ListView lv;
	ImageButton imgBtnShowMore = null;
	TextView emptyTxt, msg, msgText;
	View footerView, mv;
	/**
	 * index and top are the first visible row and its pixel offset from the list's top padding;
	 * they are saved before leaving, paging or filtering, and populateList reapplies them through
	 * setSelectionFromTop.
	 */
	int index, top = 0;
	/**
	 * True while a DataPullService request is pending; loadList and loadMore set it, and
	 * ConfigureList and loadList's failure branches clear it.
	 */
	boolean isRefreshing = false;
	DBHelper helper;
	RelativeLayout li, bottomView;
	ListView lvButtons;
	ImageButton btnCloseMsg;
	Intent mServiceIntent;
	Typeface roboto_light;
	BroadcastNotifier mBroadcaster;
	DataPullReceiver mMessageReceiver;
    private NetworkReceiver networkStateReceiver;
	
	 @Override   
	 public View onCreateView (LayoutInflater inflater, 
			  ViewGroup container,  Bundle savedInstanceState) { 		 
		 super.onCreateView(inflater, container, savedInstanceState);
		 View rootView = inflater.inflate(R.layout.mainlist, container, false);
		 context = getActivity();
		 setHasOptionsMenu(true);		 	 
		 // The android.R.id.list id is what lets ListFragment treat this view as its list.
		 lv = (ListView) rootView.findViewById(android.R.id.list);
		 li = (RelativeLayout) rootView.findViewById(R.id.buttonBar);		
		 lvButtons = (ListView) rootView.findViewById(R.id.listButtonBar);
		 emptyTxt = (TextView) rootView.findViewById(R.id.txtEmpty);
		 bottomView = (RelativeLayout) rootView.findViewById(R.id.loading);
		 // While the list has no rows the ListView shows emptyTxt, so the code also uses it as a
		 // status line for location, network and progress messages.
		 lv.setEmptyView(emptyTxt);
		 
		 mv = rootView.findViewById(R.id.msgLayout);		 
		 msgText =(TextView) rootView.findViewById(R.id.MsgText);
		 msg = (TextView) rootView.findViewById(R.id.msg);			
		 emptyTxt.setText("Confirming your location...");
		 
		 // Inflated with no parent and attached only when loadMore fetches another page.
		 footerView = inflater.inflate(R.layout.loading_listfooter, null);
		 btnCloseMsg = (ImageButton) rootView.findViewById(R.id.imgBtnMsgClose);
		 getActivity().getActionBar().setTitle("Near by");
		 return rootView;		 
	 }
     
	/**
	 * Checks three things in order: GPS enabled, network available, then a non-null fix. Only when
	 * all three pass does it start the main nearby request. Each failure hides the loading bar,
	 * writes the reason into emptyTxt and clears isRefreshing. The fix is only tested for null
	 * here and is not put into the intent.
	 */
	public void loadList(){		 
		showLoading(true);
		
		if (Global.CheckGPS(context) == true){
			if(Global.isNetworkAvailable(context)){
				GPSTracker gps = new GPSTracker(getActivity());				
				Location loc = gps.getLocation();
				
				if(loc != null){ 				    
				    isRefreshing = true;
					mServiceIntent = new Intent(getActivity(), DataPullService.class);
					mServiceIntent.putExtra("com.obdavik.REQUEST", Global.OFZONEREQUEST_MAIN);
					mServiceIntent.putExtra("com.obdavik.REQUEST_TYPE", Global.OFZONEREQUESTTYPE_NEARBY);
					context.startService(mServiceIntent);
				}
				else{
					Toast.makeText(getActivity(), "Unable to get your location", Toast.LENGTH_LONG).show();
					showLoading(false);
					emptyTxt.setText("Unable to get your location");
					isRefreshing = false;
				}
			}
			else{
				Toast.makeText(getActivity(), "Not connected to Internet", Toast.LENGTH_LONG).show();
				showLoading(false);
				emptyTxt.setText("Not connected to Internet");
				isRefreshing = false;
			}
		}
		else{
			emptyTxt.setText("Location service is disabled. Please unable location service to get relevent offers.");		
			showLoading(false);
			isRefreshing = false;			
		}
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {			
		super.onActivityCreated(savedInstanceState);
		// The receiver is registered on the activity context, and onDestroy unregisters it through
		// getActivity().
		this.networkStateReceiver = new NetworkReceiver(context);
		this.networkStateReceiver.addListener(this);
		context.registerReceiver(this.networkStateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		roboto_light = Typeface.createFromAsset(getActivity().getAssets(), 
		         "fonts/Roboto-Light.ttf");	
		emptyTxt.setTypeface(roboto_light);
		mBroadcaster = new BroadcastNotifier(context);
		// The first request is started before the local receiver and helper are created.
		// populateList needs helper, and it runs when DataPullReceiver sees the completion status.
		loadList();
		
		// Listens on LocalBroadcastManager, so only broadcasts sent inside this process with this
		// action and the default category reach DataPullReceiver.
		IntentFilter statusIntentFilter = new IntentFilter("com.obdavik.BROADCAST");
        statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);        
        mMessageReceiver = new DataPullReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, statusIntentFilter);

		helper = new DBHelper(context);
			
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			 @Override
			 public void onItemClick(AdapterView<?> parent, View view,            
             int position, long id) {				 
				// Saves the scroll position for populateList to restore. For example, first
				// visible row 12 whose top sits 30px above the padding gives index 12, top -30.
				View v = lv.getChildAt(0);
				index = lv.getFirstVisiblePosition();
				top = (v == null) ? 0 : (v.getTop() - lv.getPaddingTop());
				
				Intent iDetails = new Intent(getActivity(), OfferDetailsActivity.class);				
				iDetails.putExtra("VendorId", vAdapter.getItemId(position));
		     	iDetails.putExtra("RequestType", Global.OFZONEREQUESTTYPE_NEARBY);
		     	iDetails.putExtra("Source", Global.OFZONEDETAILSOURCE_LIST);
		     	iDetails.putExtra("vPosition", position);
		     	// The detail screen gets the id of every row in adapter order, as strings, and
		     	// vPosition indexes into this list.
		     	ArrayList<String> vList = new ArrayList<String>();
		     	int limit = vAdapter.getCount();
		     	for (int i = 0; i < limit; i++){
		     		vList.add(String.valueOf(vAdapter.getItemId(i)));
		     	}
		     	iDetails.putExtra("vendorList", vList);
		     	startActivity(iDetails);
							  
		    }
		});
		
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			 @Override
			 public boolean onItemLongClick(AdapterView<?> parent, View view,            
             int position, long id) {								
				 View v = lv.getChildAt(0);
					index = lv.getFirstVisiblePosition();
					top = (v == null) ? 0 : (v.getTop() - lv.getPaddingTop());
					
					Intent iPager = new Intent(getActivity(), ScreenSlideActivity.class);						
					// The long-press path sends only the one vendor id, taken from the parent's
					// adapter.
					iPager.putExtra("com.obdavik.vendorId", parent.getAdapter().getItemId(position));
					startActivity(iPager);
							  
					return true;
		    }
		});		
		
		lv.setOnScrollListener(scrollListener);
		
		btnCloseMsg.setOnClickListener(new View.OnClickListener(){
			@Override
     	    public void onClick(View v) {
     		hideHeaderMsg();    		
     		}
    	});
		
	}
	
	/**
	 * Shows the text gathered in Global.toastMsg, to which populateList and the receiver append
	 * fetch-timing lines; back or an outside tap cancels it.
	 */
	public void showDialog(){ 
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());	       
	    dialog.setMessage(Global.toastMsg);
	    dialog.setCancelable(true);
	    dialog.setOnCancelListener(
    			new DialogInterface.OnCancelListener() {
    			@Override
    			public void onCancel(DialogInterface dialog) {
    			dialog.dismiss(); 
    			}
    			});
	    dialog.create().show();
	}
		
	// Requests the next page of offers when the list is scrolled to its end
	private InfiniteScrollListener scrollListener = new InfiniteScrollListener(1) {

        @Override
        public void loadMore(int page, int totalItemsCount) {
                     
           if(Global.hasMoreOfferOthers(context)){
        	   if (!isRefreshing){
        		   	        	   	
            		// The count check keeps repeated loadMore calls from attaching the footer
            		// twice.
            		if (lv.getFooterViewsCount() == 0) lv.addFooterView(footerView);
            		Global.toastMsg = "";
     		    	isRefreshing = true;    			    	
     		    	mServiceIntent = new Intent(getActivity(), DataPullService.class);
     		    	mServiceIntent.putExtra("com.obdavik.REQUEST", Global.OFZONEREQUEST_SEEMORE);
					mServiceIntent.putExtra("com.obdavik.REQUEST_TYPE", Global.OFZONEREQUESTTYPE_NEARBY);
     				context.startService(mServiceIntent);
     		    	
     		    	View v = lv.getChildAt(0);
     				index = lv.getFirstVisiblePosition();
     				top = (v == null) ? 0 : (v.getTop() - lv.getPaddingTop());
            	}
            }
           else
           try{
        	   lv.removeFooterView(footerView);
           }
           catch(Exception ex){}
	       }
	   };
    
	   /**
	    * Runs after each non-user populate: it ends the refresh, hides the loading bar, hides the
	    * button bar for an empty list and otherwise rebuilds it. It drops the footer once no more
	    * offers remain. emptyTxt is set last so an empty result reads as no offers instead of a
	    * progress message.
	    */
	   public void ConfigureList(){		    
			isRefreshing = false;
			showLoading(false);		 
			if (vAdapter.isEmpty()){
				li.setVisibility(View.GONE);				
			}			
			else{
				if (li.getVisibility() == View.GONE){
					li.setVisibility(View.VISIBLE);
				}
				
				setButtonBar();
				try{
					if (Global.hasMoreOfferOthers(context) == false){
						lv.removeFooterView(footerView);				
					}								
				}
				catch (Exception ex){
					Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			
			 emptyTxt.setText("No offers nearby your location");
		}
	
	  
		/**
		 * Clears the stored selection because the buttons are rebuilt unselected, with one
		 * ButtonItem per category row that the helper returns for the nearby type.
		 */
		public void setButtonBar(){
		 Global.SELECTEDCATBTN = null;
		 try{
			li.setAlpha((float) 0.9);
			ArrayList<ButtonItem> icons = new ArrayList<ButtonItem>();
			Cursor c = helper.getAvailableCategories(Global.OFZONEREQUESTTYPE_NEARBY);
			c.moveToFirst();
			while(!c.isAfterLast()){
				icons.add(new ButtonItem(helper.getCatId(c), false));
				c.moveToNext();
			}
			// The cursor is only needed to build the items, so it is closed before the adapter is
			// made.
			c.close();
			
			ButtonListAdapter btnAdapter = new ButtonListAdapter(context, icons);
			lvButtons.setAdapter(btnAdapter);
			lvButtons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			 @Override
			 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				 try{
    				 ButtonItem btnItem;
    				 // Zeroing the saved position makes a filtered or unfiltered reload start at
    				 // the top row.
    				 index = 0;
    				 top = 0;
    				
    				 btnItem = (ButtonItem)parent.getAdapter().getItem(position);
    				 // The position is stored on the item so a later tap can find and unmark it
    				 // through the adapter.
    				 btnItem.position = position;
    				 
    				 // Tapping the selected button again reloads the unfiltered list.
    				 // populateList(false, 0) runs ConfigureList and setButtonBar, which rebuild
    				 // the bar and set SELECTEDCATBTN to null, so the following null check guards
    				 // that case.
    				 if (Global.SELECTEDCATBTN != null && Global.SELECTEDCATBTN.id == btnItem.id){
    					 populateList(false, 0);
    					 if (Global.SELECTEDCATBTN != null)
    						 ((ButtonItem)parent.getAdapter().getItem(Global.SELECTEDCATBTN.position)).setIsSelected(false);
    					 Global.SELECTEDCATBTN = null;				    				 
    					 view.setSelected(false);
    					 ((BaseAdapter)parent.getAdapter()).notifyDataSetChanged();					    		
    				 }
    				 else{
    					 // Filtering passes true so populateList skips ConfigureList and the bar
    					 // stays in place; the previously selected item is then unmarked and this
    					 // one marked.
    					 populateList(true, btnItem.id);					    		
    					 
    					 if (Global.SELECTEDCATBTN != null)
    						 ((ButtonItem)parent.getAdapter().getItem(Global.SELECTEDCATBTN.position)).setIsSelected(false);
    					 
    					 btnItem.setIsSelected(true);
					    	
						 Global.SELECTEDCATBTN = btnItem;
						 view.setSelected(true);
						 ((BaseAdapter)parent.getAdapter()).notifyDataSetChanged();
    				 }					   
    			 }
				 catch (Exception ex) {
    				 Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
    			 }				
			 	}
			});
		 }
		 catch (Exception ex)
		 {
			 Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
		 }
		 
	}
	
	@Override
	public void onDestroy() {		
		// Undoes both receiver registrations, stops the service if a request was started,
		// broadcasts a kill for the nearby type and closes the database helper.
		getActivity().unregisterReceiver(this.networkStateReceiver);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);				
		if (mServiceIntent != null){
			getActivity().stopService(mServiceIntent);
		}
		mBroadcaster.broadcastIntentForTermination(Global.STATE_ACTION_KILL, Global.OFZONEREQUESTTYPE_NEARBY);
		helper.close();		
	    super.onDestroy();
	}
	
	@Override
    public void onDetach() {
         super.onDetach();
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar actions click
        switch (item.getItemId()) {
        case R.id.action_map:
                ToggleToMapView();
                return true;
        default:
                return false;
        }
	}
	
	/**
	 * Fetches a cursor for nearby offers in the current state, filtered by catid when the user
	 * picked a category. It swaps it into a new adapter, runs ConfigureList only for non-user
	 * loads, and then restores the saved scroll position.
	 */
	public void populateList(boolean isInitiatedByUser, int catid){
		Log.d("CUSTOM MESSAGE", "2 Pre fetch : " + Global.msdf.format(new Date()));
 		Global.toastMsg += "\n 2 Pre fetch : " + new Date().toString();
 		Cursor c = helper.getDataCursor(Global.OFZONEREQUESTTYPE_NEARBY, Global.OFZONEACTIVITYSTATE_CURRENT, isInitiatedByUser, catid);
 		Log.d("CUSTOM MESSAGE", "2 Post fetch : " + Global.msdf.format(new Date()));
 		Global.toastMsg += "\n 2 Post fetch : " + new Date().toString();
 		
 		// The old cursor is read before vAdapter is replaced and closed only after the list holds
 		// the new adapter, so the list is never left on a closed cursor.
 		Cursor old = (vAdapter == null) ? null : vAdapter.getCursor();
 		vAdapter = new VendorAdapter(getActivity(), c, Global.OFZONEREQUESTTYPE_NEARBY);			    		 		
 		lv.setAdapter(vAdapter);					
 		if (old != null) old.close();
 		
 		if (!(isInitiatedByUser)){
 			ConfigureList();
 		}
 		else if (vAdapter.isEmpty()){				 
 		}
 		
 		Log.d("CUSTOM MESSAGE", "2 Populate complete : " + Global.msdf.format(new Date()));
 		lv.setSelectionFromTop(index, top);
	}

	/**
	 * Passes the ids of all listed rows to the map; a null or empty adapter shows a toast instead.
	 */
	private void ToggleToMapView() {				
		 if(vAdapter != null && !vAdapter.isEmpty()){ 						
			int listLimit = vAdapter.getCount();			
			ArrayList<String> vList = new ArrayList<String>();
			for (int i = 0; i < listLimit; i++){
				vList.add(String.valueOf(vAdapter.getItemId(i)));
			}	
			Intent iMap = new Intent (getActivity(), MapActivity.class);
			iMap.putExtra("SOURCE", Global.OFZONEREQUESTTYPE_NEARBY);
			iMap.putExtra("vendorList", vList);           
		    startActivity(iMap);			
		 }
		 else{
			 Toast.makeText(context, "No offer in list to show in Map", Toast.LENGTH_SHORT).show();
		 } 
	 }
	 
	 /**
	  * The visibility checks stop repeated calls from replaying the slide. Hiding resets msg to
	  * "Loading..." for the next time the bar appears, and the bar slides down by its own height.
	  */
	 public void showLoading(boolean flag){ 
		 	bottomView.setAlpha((float) 0.8);
		 	if (flag == true){
		 		if (bottomView.getVisibility() == View.GONE){
		 			Global.slideToTop(bottomView, View.VISIBLE, 0);
		 		}
		 	}
		 	else{ 
		 		msg.setText("Loading...");		 		
	 			if(bottomView.getVisibility() == View.VISIBLE)
	 			Global.slideToBottom(bottomView, View.GONE, bottomView.getHeight());
	 		}
		    
		 }
	    
	    /**
	     * Slides the header up by its own height, and only when it is showing.
	     */
	    public void hideHeaderMsg(){
	 	   if(mv.getVisibility() == View.VISIBLE)
	 	    Global.slideToTop(mv, View.GONE, mv.getHeight() * -1);
	    }
	    
	    public void showHeaderMsg(String Msg){ 
	 	   msgText.setText(Msg);
	 	   // Made visible before the animation so the slide-in is drawn.
	 	   mv.setVisibility(View.VISIBLE);
	 	   Global.slideToBottom(mv, View.VISIBLE, 0);
	    }

	   /**
	    * NetworkReceiver calls these two methods when connectivity changes; they hide or show the
	    * header warning.
	    */
	   @Override
	   public void onNetworkAvailable() {
		   hideHeaderMsg();
	   }

	   @Override
	   public void onNetworkUnavailable() {
		   showHeaderMsg("Not connected to Internet");
	   }

	   /**
	    * RESULT carries the request type and STATUS the stage. Broadcasts for other request types
	    * are ignored. Stages before completion only change the status text, COMPLETE loads the
	    * unfiltered list and FAILED hides the loading bar. Exceptions, for example from an intent
	    * without extras, are swallowed.
	    */
	   private class DataPullReceiver extends BroadcastReceiver
	    {	
	        @Override
	        public void onReceive (Context context, Intent intent)
	        {    	
		    	try{
	        		int source = intent.getExtras().getInt("com.obdavik.RESULT");
	        		int status = intent.getExtras().getInt("com.obdavik.STATUS");
	        		
	        		if (Global.OFZONEREQUESTTYPE_NEARBY == source){
	        			
		        		switch (status){
			        		case Global.STATE_ACTION_CONNECTING:
			        			emptyTxt.setText("Searching for offers near your location...");			        			
		        			break;
		        			case Global.STATE_ACTION_PARSING:
		        				emptyTxt.setText("Generating offers list...");
		        			break;			
		        			case Global.STATE_ACTION_WRITING:	
		        				emptyTxt.setText("Personalizing your offers...");		        				
		        			break; 
		        			case Global.STATE_ACTION_COMPLETE:	
		        				
		        				emptyTxt.setText("Publishing offers for you...");	
		        				Global.toastMsg += "\n 2 Complete : " + new Date().toString();	        					
	            				populateList(false, 0);
	            				Global.toastMsg += "\n 2 Done : " + new Date().toString();
	        				break;
	        			case Global.STATE_ACTION_FAILED:
		        			showLoading(false);    
	        			break;
		        		}
	        		}
		    	}
		    	catch (Exception ex){}
	        }
	    }
}
