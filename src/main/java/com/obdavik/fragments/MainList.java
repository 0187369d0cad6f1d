/*
 * Shows a list of nearby vendor offers read from the local database through VendorAdapter, and
 * refreshes it by starting DataPullService and listening for its local broadcasts. onCreateView
 * binds the views, onActivityCreated creates the DBHelper and wires receivers and listeners, and
 * onResume fills the list from stored data before Load decides whether a network pull is due.
 * DataPullReceiver reports progress and, on completion, calls populateList, which swaps in a new
 * adapter and, unless a category filter is applied, runs ConfigureList to set up the category bar,
 * footers and refresh button. The fields activityState, index, top and isRefreshing are shared by
 * all of these steps, along with static state in Global.
 */
package com.obdavik.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import com.obdavik.library.DBHelper;
import com.obdavik.library.Global;
import com.obdavik.library.InfiniteScrollListener;
import com.obdavik.objectitem.ButtonItem;
import com.obdavik.service.DataPullService;
import com.obdavik.service.GPSTracker;
import com.obdavik.service.NetworkReceiver;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Implements NetworkReceiverListener so the header message slides in or out when connectivity
 * changes while the view exists.
 */
public class MainList extends Fragment implements NetworkReceiver.NetworkReceiverListener {

	Context context;
	ListView lv;
	View mv;
	TextView emptyTxt,msgText,msg;
	ImageButton btnLoad,btnCloseMsg;
	RelativeLayout li,bottomView;
	VendorAdapter vAdapter;
	Typeface roboto_light;
	ImageButton imgBtnRefresh = null,imgBtnShowMore=null,btnLoadMore = null;
	View emptyView,footerView;
	DBHelper helper;
	/**
	 * True while a pull is running; loadMore does nothing while it is set. ConfigureList clears
	 * it, and so does each early-exit branch of RefreshOffers.
	 */
	boolean isRefreshing = false;
	ListView lvButtons;
	Location loc;
	/**
	 * activityState picks the query getDataCursor runs: CURRENT by default, ALL after a "show all"
	 * button. index and top hold the first visible row and its pixel offset; they are saved before
	 * the list is left or rebuilt and restored at the end of populateList.
	 */
	int activityState = 0,index = 0,top = 0;
	Intent mServiceIntent;	
	DataPullReceiver mMessageReceiver;
    private NetworkReceiver networkStateReceiver;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
    	View rootView = inflater.inflate(R.layout.mainlist, container, false);
       
        context=getActivity();
        setHasOptionsMenu(true);
        
        lv=(ListView)rootView.findViewById(android.R.id.list);
        li=(RelativeLayout)rootView.findViewById(R.id.buttonBar);
        lvButtons = (ListView)rootView.findViewById(R.id.listButtonBar);
        msgText = (TextView)rootView.findViewById(R.id.MsgText);
        msg = (TextView)rootView.findViewById(R.id.msg);
        mv=rootView.findViewById(R.id.msgLayout);
        emptyTxt = (TextView)rootView.findViewById(R.id.txtEmpty);
        emptyView = rootView.findViewById(R.id.emptyView);
        imgBtnRefresh = (ImageButton)rootView.findViewById(R.id.ImgBtnRefresh);
        bottomView = (RelativeLayout)rootView.findViewById(R.id.loading);
        btnCloseMsg = (ImageButton)rootView.findViewById(R.id.imgBtnMsgClose);
        // Inflated without a parent because it is only ever attached as a list footer, by
        // loadMore, and removed again by ConfigureList.
        footerView = inflater.inflate(R.layout.loading_listfooter, null);
        emptyTxt.setText("Waiting for location...");
        
        return rootView;
	}
	
	/**
	 * Needs GPS enabled and at least one user category; with show true, a missing category also
	 * raises the category alert. With no recorded last-call time it refreshes at once. Otherwise
	 * it refreshes only when the list has more than two rows and more than Global.TIME_LIMIT
	 * seconds have passed.
	 */
	public void Load(boolean show){
		if(Global.CheckGPS(context)){
			if(CheckForCategory(show)){
				Date LastCalledTime = Global.getLastCalledTime(context);
				if(LastCalledTime!=null){
					if(lv.getCount()>2)
					{
						// Elapsed milliseconds become whole seconds by truncation; for example,
						// 90500 ms counts as 90 s.
						long diff = new Date().getTime() - LastCalledTime.getTime();
						if(TimeUnit.MILLISECONDS.toSeconds(diff)>Global.TIME_LIMIT){
							Log.d("CUSTOM MESSAGE","called on time completion : " + Global.msdf.format(new Date()));
							RefreshOffers();
						}
					}
				}else{
					RefreshOffers();
					Log.d("CUSTOM MESSAGE","called as no data available : " + Global.msdf.format(new Date()));
				}
			}else{
				emptyTxt.setText("No category selected");
				Log.d("CUSTOM MESSAGE","called for first time : " + Global.msdf.format(new Date()));
			}
		}else{
			emptyTxt.setText("Location service is disabled. Please unable location service to get relevent offers.");
		}
	}
	
	/**
	 * Checks network, then category, then location, in that order. Any failure shows a toast,
	 * hides the loading bar and clears isRefreshing, so a later refresh or load-more can start. On
	 * success the results arrive later through DataPullReceiver.
	 */
	public void RefreshOffers(){
		if(Global.isNetworkAvailable(context)){
			if(CheckForCategory(false)){
				// A new tracker is made on each refresh, and the location is kept in loc; a null
				// location stops the refresh.
				GPSTracker gps = new GPSTracker(context);
				loc = gps.getLocation();
				if(loc!=null){
					// activityState goes back to 0 so the list returned by this pull is read with
					// the default query, not the "show all" one chosen by the load-more buttons.
					Global.isInit = false;
					activityState = Global.OFZONEACTIVITYSTATE_CURRENT;
					mServiceIntent = new Intent(getActivity(), DataPullService.class);
					mServiceIntent.putExtra("com.obdavik.REQUEST", Global.OFZONEREQUEST_MAIN);
					mServiceIntent.putExtra("com.obdavik.REQUEST_TYPE", Global.OFZONEREQUESTTYPE_MAIN);
					getActivity().startService(mServiceIntent);
				}else{
					Toast.makeText(context,"Unable to get location. please try again",Toast.LENGTH_SHORT).show();
					showLoading(false);
					isRefreshing=false;
				}
			}else{
	            Toast.makeText(context, "Please select any category", Toast.LENGTH_LONG).show();
	            showLoading(false);
				isRefreshing=false;
			}
		}else{
			Toast.makeText(context, "Not Connected to Internet", Toast.LENGTH_SHORT).show();
			showLoading(false);
			isRefreshing=false;
		}
	}
		
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The helper must exist before onResume, because CheckForCategory and populateList both
        // query it; setup errors are shown as a toast.
        try{
	        msg.setText("Refreshing...");
	        getActivity().getActionBar().setTitle("ofzone");
			helper = new DBHelper(context);
			setUpReceiversAndList();       }
        catch(Exception ex)
        {
        	Toast.makeText(getActivity(),ex.getMessage(),Toast.LENGTH_LONG).show();
        }
	}
	
	public void setUpReceiversAndList(){
        // Both receivers are registered here and unregistered in onDestroyView, so the two pair up
        // each time the view is built, also on return from the back stack.
        networkStateReceiver = new NetworkReceiver(context);
        networkStateReceiver.addListener(this);
        context.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

	    IntentFilter statusIntentFilter = new IntentFilter("com.obdavik.BROADCAST");
	    statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    mMessageReceiver = new DataPullReceiver();
	    LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, statusIntentFilter);
		
		Global.numMessages=0;
		
		setListView();
		
		// Stays hidden until ConfigureList finds an empty list while categories are selected.
		imgBtnRefresh.setVisibility(View.GONE);
	    imgBtnRefresh.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	Global.toastMsg = "";
		    	showLoading(true);
		    	isRefreshing = true;
		    	RefreshOffers();
		    	// Resetting the saved position makes the refreshed list open at its first row when
		    	// populateList restores it.
		    	index=0;
		    	top=0;
				}
			});
		
		roboto_light =  Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Light.ttf");
		activityState = Global.OFZONEACTIVITYSTATE_CURRENT;
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				// The position is saved before leaving, so that populateList in onResume brings
				// the user back to the same row; top is the first child's offset past the padding,
				// or 0 when no child is laid out.
				View ve = lv.getChildAt(0);
				index = lv.getFirstVisiblePosition();
				top = (ve == null) ? 0 : ve.getTop() - lv.getPaddingTop();

				Intent iDetails =new Intent(getActivity(),OfferDetailsActivity.class);
				iDetails.putExtra("VendorId", vAdapter.getItemId(position));
				iDetails.putExtra("RequestType", Global.OFZONEREQUESTTYPE_MAIN);
				iDetails.putExtra("Source",Global.OFZONEDETAILSOURCE_LIST);
				iDetails.putExtra("vPosition", position);

				// Every row id is passed as a string, in list order, so the details screen can
				// page through the same list starting at vPosition.
				ArrayList<String> vList = new ArrayList<String>();
				int limit=vAdapter.getCount();
				for(int i=0;i<limit;i++)
				{
					vList.add(String.valueOf(vAdapter.getItemId(i)));
				}
				iDetails.putExtra("vendorList", vList);
				startActivity(iDetails);
			}
		});
		
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View v, int position,long id) {
				View ve = lv.getChildAt(0);
				index = lv.getFirstVisiblePosition();
				top = (ve == null) ? 0 : ve.getTop() - lv.getPaddingTop();

				Intent iPager =new Intent(getActivity(),ScreenSlideActivity.class);
				iPager.putExtra("com.obdavik.vendorId", parent.getAdapter().getItemId(position));
				startActivity(iPager);
				return true;
			}
		});

		lv.setOnScrollListener(scrollListener);
			
		btnCloseMsg.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
		    	hideHeaderMsg();
			}
		});
	}
	
	/**
	 * Starts a SEEMORE pull only when Global reports more offers and no pull is running. The
	 * loading footer added here is removed by ConfigureList once the result is listed.
	 */
	private InfiniteScrollListener scrollListener = new InfiniteScrollListener(1) {

        @Override
        public void loadMore(int page, int totalItemsCount) {
            
        	if(Global.hasMoreOffer(context) && !isRefreshing){
        		lv.addFooterView(footerView);
        		Global.toastMsg = "";
        		isRefreshing = true;
				View ve = lv.getChildAt(0);
				index = lv.getFirstVisiblePosition();
				top = (ve == null) ? 0 : ve.getTop() - lv.getPaddingTop();
				// Reset to CURRENT so the extended result is read with the default query.
				activityState = Global.OFZONEACTIVITYSTATE_CURRENT;
				mServiceIntent = new Intent(getActivity(), DataPullService.class);
				mServiceIntent.putExtra("com.obdavik.REQUEST", Global.OFZONEREQUEST_SEEMORE);
				mServiceIntent.putExtra("com.obdavik.REQUEST_TYPE", Global.OFZONEREQUESTTYPE_MAIN);
		    	context.startService(mServiceIntent);
	        }
        }
     };

	/**
	 * Shows Global.toastMsg, the timing lines that populateList and DataPullReceiver append to it.
	 */
	public void showDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage(Global.toastMsg);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		dialog.create().show();
	}
	
	/**
	 * Both buttons set activityState to 1 before rebuilding the list, which selects the broader
	 * query. btnLoadMore is created in code; ConfigureList adds it below the rows when it
	 * applies.
	 */
	public void setListView(){
		try{	
			emptyTxt.setTypeface(roboto_light);
			btnLoad = (ImageButton)emptyView.findViewById(R.id.btnLoadMore);
			btnLoad.setOnClickListener(new View.OnClickListener() {
				@Override
			    public void onClick(View v) {
			    	activityState = Global.OFZONEACTIVITYSTATE_ALL;
			    	populateList(false,0);
					}
				});
			lv.setEmptyView(emptyView);
			
			btnLoadMore = new ImageButton(getActivity());
			btnLoadMore.setImageResource(R.drawable.show_all);
			btnLoadMore.setBackgroundColor(Color.TRANSPARENT);
			btnLoadMore.setOnClickListener(new View.OnClickListener() {
				@Override
			    public void onClick(View v) {
			    	activityState = Global.OFZONEACTIVITYSTATE_ALL;
			    	populateList(false,0);
			    	lv.removeFooterView(btnLoadMore);
					}
				});
		}catch(Exception ex){
			Toast.makeText(context, 
			         ex.getMessage(), Toast.LENGTH_LONG)
			       .show(); 
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Only the map action is handled here; any other item returns false so normal menu
	    // processing continues.
	    boolean bMenuResult = false;
	    switch (item.getItemId()) {
	        case R.id.action_map:
	        	ToggleToMapView();
	        	bMenuResult = true;
	        	break;
	    }
	    return bMenuResult;
	}

	/**
	 * Passes every listed vendor id to the map as strings; an empty or not-yet-created adapter
	 * only shows a toast.
	 */
	private void ToggleToMapView(){
		if(vAdapter!=null && !vAdapter.isEmpty())
		{
			int listLimit =vAdapter.getCount();
			ArrayList<String> vList = new ArrayList<String>();
			for(int i=0;i<listLimit;i++)
			{
				vList.add(String.valueOf(vAdapter.getItemId(i)));
			}
			Intent iMap = new Intent(getActivity(),MapActivity.class);
			iMap.putExtra("SOURCE", Global.OFZONEREQUESTTYPE_MAIN);
			iMap.putExtra("vendorList", vList);
			startActivity(iMap);
		}else{
			Toast.makeText(context,"No offer in list to show in Map", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Counts the user's categories and closes the cursor at once. A zero count returns false, and
	 * also raises the category alert when show is true.
	 */
	public boolean CheckForCategory(boolean show){
		Cursor c  = helper.getUserCategories();
		int count = c.getCount();
		c.close();
		if(count!=0)
		{
			return true;
		}else{
			if(show)
				showCategoryAlert();
			return false;
		}
	}
	
	public void showCategoryAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("ofzone");
		builder.setMessage("Please select categories of your interest to get relevant offers.");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		        Fragment fragment = new CategorySettings();
		        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		        // Goes on the back stack so Back returns to this list, which then rebuilds its
		        // view and registers its receivers again.
		        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
			}
		});
		builder.setNegativeButton("No",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Runs after an unfiltered populateList and ends the refreshing state. When the list is empty,
	 * the category bar is hidden and the refresh button shows only if categories exist. When it
	 * has rows, the bar is shown and its buttons are rebuilt.
	 */
	public void ConfigureList(){
		
		isRefreshing=false;
		showLoading(false);
		if(vAdapter.isEmpty())
		{
			li.setVisibility(View.GONE);
			if(CheckForCategory(false)){
				imgBtnRefresh.setVisibility(View.VISIBLE);
			}else
			{
				emptyTxt.setText("No category selected");
				imgBtnRefresh.setVisibility(View.GONE);
			}
		}else{
			if(li.getVisibility() == View.GONE)
			{
				li.setVisibility(View.VISIBLE);
			}
			// Removed first so a rebuilt list never carries the "show all" footer twice; it is
			// added back below only when it applies.
			lv.removeFooterView(btnLoadMore);
			setButtonBar();
			try{
				// Results are in, so the loading footer goes. When the service reports no further
				// pages, "show all" is offered only if earlier vendors are stored and the list was
				// read with the default query.
				lv.removeFooterView(footerView);
				if(!Global.hasMoreOffer(context)){
					Cursor previous = helper.getPreviousVendors();
					int previousCount = previous.getCount();
					previous.close();
					if(previousCount>0 && activityState==Global.OFZONEACTIVITYSTATE_CURRENT)
					{
						lv.addFooterView(btnLoadMore);
					}
				}
			}
			catch(Exception e){
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	public void setButtonBar(){
		// Cleared because the button adapter is recreated below, and any old selection points into
		// the previous item list.
		Global.SELECTEDCATBTN = null;
		try{
			li.setAlpha(0.9f);
		 ArrayList<ButtonItem> icons = new ArrayList<ButtonItem>();
		   Cursor c = helper.getOfferCategories();
		  
		   // With an empty cursor, isAfterLast is true straight away, so no buttons are added.
		   c.moveToFirst();
		   while(!c.isAfterLast())
		   {
			   icons.add(new ButtonItem(helper.getCatId(c),false));
			   c.moveToNext();
		   }
		    c.close();
		    ButtonListAdapter btnAdapter =new ButtonListAdapter(context, icons);
		    lvButtons.setAdapter(btnAdapter);
		    lvButtons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    	@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					try{
						index=0;
						top=0;
					ButtonItem btnItem = (ButtonItem)parent.getAdapter().getItem(position);
					// The row position is stored on the item so that a later tap can find it and
					// unmark it.
					btnItem.position = position;
					
					// Tapping the selected button again drops the filter; tapping any other button
					// filters by its category id and moves the selection mark to it.
					if(Global.SELECTEDCATBTN!=null && Global.SELECTEDCATBTN.id == btnItem.id)
					{
						// The unfiltered populateList runs ConfigureList, and for a non-empty list
						// that rebuilds this bar's adapter and sets SELECTEDCATBTN to null before
						// the lines below run.
						populateList(false,0);
						if(Global.SELECTEDCATBTN!=null)
							((ButtonItem)parent.getAdapter().getItem(Global.SELECTEDCATBTN.position)).setIsSelected(false);
						Global.SELECTEDCATBTN=null;
						view.setSelected(false);
						((BaseAdapter)parent.getAdapter()).notifyDataSetChanged();
					}else{
						// A filtered populateList skips ConfigureList, so the bar and its adapter
						// stay in place while the mark moves.
						populateList(true,btnItem.id);
						if(Global.SELECTEDCATBTN!=null)
							((ButtonItem)parent.getAdapter().getItem(Global.SELECTEDCATBTN.position)).setIsSelected(false);
						btnItem.setIsSelected(true);
						Global.SELECTEDCATBTN = btnItem;
						view.setSelected(true);
						((BaseAdapter)parent.getAdapter()).notifyDataSetChanged();
					}
					}catch(Exception ex)
					{
						Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			});
		 
		}catch(Exception ex)
		{
			Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Acts only on broadcasts whose RESULT is the main request type. Each progress status replaces
	 * the empty-view text, so the user sees the stages while the list has no rows.
	 */
	private class DataPullReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	try{
	    		int source = intent.getExtras().getInt("com.obdavik.RESULT");
	    		int status = intent.getExtras().getInt("com.obdavik.STATUS");
	    		if(source==Global.OFZONEREQUESTTYPE_MAIN)
	    		{
	    			switch (status) {
						case Global.STATE_ACTION_STARTED:
							emptyTxt.setText("Checking your preferences...");
							break;
						case Global.STATE_ACTION_CONNECTING:
							emptyTxt.setText("Searching for offers near your location...");
							break;
						case Global.STATE_ACTION_PARSING:
							emptyTxt.setText("Generating offers list...");
							break;
						case Global.STATE_ACTION_WRITING:
							emptyTxt.setText("Personalizing your offers...");
							break;
						// The scroll position is saved before repopulating. The text set after
						// populateList is what the empty view shows if the pull found nothing.
						case Global.STATE_ACTION_COMPLETE:
							emptyTxt.setText("Publishing offers for you...");
							View ve = lv.getChildAt(0);
							index = lv.getFirstVisiblePosition();
							top = (ve == null) ? 0 : ve.getTop() - lv.getPaddingTop();
							Log.d("CUSTOM MESSAGE","0 Complete : " + Global.msdf.format(new Date()));
							Global.toastMsg+="\n 0 Complete : " + new Date().toString();
							populateList(false,0);
							emptyTxt.setText("No offers available near you present location.");
							break;
						// Only the loading bar is hidden here.
						case Global.STATE_ACTION_FAILED:
							showLoading(false);
							break;
						default:
							break;
					}
	    		}
	    	}catch(Exception ex)
	    	{
	    	}
	    }
	}
	
	/**
	 * With flag true the rows are limited to catid; otherwise they depend only on activityState. A
	 * new adapter is built for each call and the saved scroll position is restored at the end.
	 */
	public void populateList(boolean flag, int catid){
	Log.d("CUSTOM MESSAGE","0 Pre fetch : " + Global.msdf.format(new Date()));
	Global.toastMsg+="\n 0 Pre fetch : " + new Date().toString();
	Cursor c = helper.getDataCursor(Global.OFZONEREQUESTTYPE_MAIN, activityState,flag, catid);
	Log.d("CUSTOM MESSAGE","0 Post fetch : " + Global.msdf.format(new Date()));
	Global.toastMsg+="\n 0 Post fetch : " + new Date().toString();
	Cursor old = (vAdapter == null) ? null : vAdapter.getCursor();
	vAdapter = new VendorAdapter(getActivity(), c,Global.OFZONEREQUESTTYPE_MAIN);
	lv.setAdapter(vAdapter);
	// The old cursor is closed only after the list switches to the new adapter, so the list never
	// reads a closed cursor.
	if (old != null) old.close();
	
	// Only the unfiltered view reconfigures the bar and footers; a filtered view that comes back
	// empty gets its own message and no refresh button.
	if(!flag)
		ConfigureList();
	else{
		if(vAdapter.isEmpty())
		{
			emptyTxt.setText("No offers available for the selected\ncategory near you");
			imgBtnRefresh.setVisibility(View.GONE);
		}
	}
	Log.d("CUSTOM MESSAGE","0 Populate complete : " + Global.msdf.format(new Date()));
	
	//restore listview position we saved earlier
	lv.setSelectionFromTop(index, top);
	}
	
	@Override
    public void onDestroyView() {
		// These unregister calls pair with the registrations in setUpReceiversAndList.
		context.unregisterReceiver(networkStateReceiver);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
		helper.close();
		super.onDestroyView();
	}
	
	/**
	 * Animates only on a real change of visibility, so repeated calls with the same flag only
	 * reset the alpha. Hiding slides the bar down by its own height.
	 */
	public void showLoading(boolean flag){
		bottomView.setAlpha(0.8f);
		if(flag)
		{
			if(bottomView.getVisibility() == View.GONE)
				Global.slideToTop(bottomView,View.VISIBLE,0);
		}else{
			if(bottomView.getVisibility() == View.VISIBLE)
				Global.slideToBottom(bottomView,View.GONE, bottomView.getHeight());	
		}
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Stored data is shown first; Load then decides whether a pull is due, and show true lets
		// a missing category raise the alert.
		populateList(false, 0);
		Load(true);
		Global.IsActive = true;
	}

	@Override
	public void onStop() {
		// The new-offers tag is removed through the helper each time the screen stops, and
		// IsActive goes false so other code sees the list as inactive.
		helper.removeNewOffersTag();
		Global.IsActive = false;
        super.onStop();
    }
    
    /**
     * Sets the text and slides the header into view; used when connectivity is lost.
     */
    public void showHeaderMsg(String Msg){
    	msgText.setText(Msg);
    	mv.setVisibility(View.VISIBLE);
		Global.slideToBottom(mv,View.VISIBLE,0);
    }
    
    public void hideHeaderMsg(){
		// Slides the header up by its own height, and only when it is showing.
		if(mv.getVisibility() == View.VISIBLE)
			Global.slideToTop(mv,View.GONE, -mv.getHeight());
    }
    
	@Override
	public void onNetworkAvailable() {
        hideHeaderMsg();
	}

	@Override
	public void onNetworkUnavailable() {
		showHeaderMsg("Not connected to Internet");
	}
}
