/*
 * Shows offers from the user's followed vendors as a list, reading rows from a local database and
 * refreshing them through a background DataPullService. When the activity is created it reads the
 * followed vendor ids, shows any cached rows, then starts the service with those ids if a network
 * and a location are available. The service reports progress through local broadcasts, which
 * DataPullReceiver turns into status text and, on completion, a rebuilt list. populateList swaps
 * in a new VendorAdapter and restores the saved scroll position, while ConfigureList and
 * setButtonBar show a category bar that filters the list. Scrolling to the end asks the service
 * for more rows, and isRefreshing keeps requests from overlapping.
 */
package com.obdavik.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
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

/**
 * Implements the network listener so a header bar can report lost connectivity; every receiver
 * registered in onActivityCreated is unregistered in onDestroy.
 */
public class FollowList extends ListFragment implements
        NetworkReceiver.NetworkReceiverListener {
    /**
     * True while a fetch is outstanding; loadMore checks it so a second request cannot start, and
     * ConfigureList or a failed fetch clears it.
     */
    boolean isRefreshing = false;
    VendorAdapter vAdapter;
	ListView lv;
    ListView lvButtons;
    RelativeLayout li,bottomView;
	Location loc;
	View mv, footerView;
	TextView msgText,txtEmpty;
	ImageButton btnCloseMsg, imgBtnShowMore;
	Intent mServiceIntent;
	private NetworkReceiver networkStateReceiver;
	DataPullReceiver mMessageReceiver;
	BroadcastNotifier mBroadcaster;
	Typeface roboto_light;
    Context context;
    DBHelper helper;
    /**
     * index and top hold the first visible position and its pixel offset, saved before leaving the
     * list or loading more; populateList applies them last so the rebuilt adapter keeps the scroll
     * place, and picking a category resets both to 0.
     */
    int index = 0;
    int top;
    /**
     * Text put into the empty view by ConfigureList; it starts as the fetching message, becomes
     * the no-offers text on completion, or holds an error text.
     */
    String msg = "";

    /**
     * Registered with LocalBroadcastManager in onActivityCreated, so it only sees broadcasts sent
     * within this app.
     */
    private class DataPullReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Only broadcasts whose source is 3 are handled, so progress meant for other lists
                // that share the "com.obdavik.BROADCAST" action is ignored. Any missing extras
                // or view errors are swallowed here.
                int source = intent.getExtras().getInt(
                        "com.obdavik.RESULT");
                int status = intent.getExtras().getInt("com.obdavik.STATUS");
                if (Global.OFZONEREQUESTTYPE_FOLLOWING == source) {
                    switch (status) {
                        case Global.STATE_ACTION_STARTED:
                            txtEmpty.setText("Checking your preferences...");
                            break;
                        case Global.STATE_ACTION_CONNECTING:
                            txtEmpty.setText("Searching for offers near your location...");
                            break;
                        case Global.STATE_ACTION_PARSING:
                            txtEmpty.setText("Generating offers list...");
                            break;
                        case Global.STATE_ACTION_WRITING:
                            txtEmpty.setText("Personalizing your offers...");
                            break;
                        case Global.STATE_ACTION_COMPLETE:
                            txtEmpty.setText("Publishing offers for you...");
                            // The timing marks appended around populateList build up a log string
                            // in Global.toastMsg, which loadMore resets to empty.
                            Global.toastMsg += "\n 3 Complete : "  + new Date();
                            // Set before populateList so that ConfigureList writes this text into
                            // the empty view if the rebuilt list has no rows.
                            msg = "No offers available for your favourite stores";
                            populateList(false,0);
                            Global.toastMsg += "\n 3 Done : "  + new Date();
                            break;
                    }
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * loadMore only requests a page when Global.hasMoreOfferOthers reports more rows, and only
     * when no refresh is pending.
     */
    private InfiniteScrollListener scrollListener = new
            InfiniteScrollListener(1) {
                @Override
                public void loadMore(int page, int totalItemsCount) {
                    if(Global.hasMoreOfferOthers(context)) {
                        if(!isRefreshing) {
                            // The count check adds the loading footer once, however often loadMore
                            // fires.
                            if (lv.getFooterViewsCount() == 0) lv.addFooterView(footerView);
                            Global.toastMsg = "";
                            View ve = lv.getChildAt(0);
                            index = lv.getFirstVisiblePosition();
                            // Saves the scroll place so the list rebuilt after completion returns
                            // to it; a first child at top 40 with padding 8 gives top 32, and an
                            // empty list gives 0.
                            top = (ve == null) ? 0 : ve.getTop() - lv.getPaddingTop();
                            isRefreshing = true;
                            mServiceIntent = new Intent(getActivity(), DataPullService.class);
                            // The see-more request carries no vendor list extra, unlike the main
                            // request in getOffers.
                            mServiceIntent.putExtra("com.obdavik.REQUEST", Global.OFZONEREQUEST_SEEMORE);
                            mServiceIntent.putExtra("com.obdavik.REQUEST_TYPE", Global.OFZONEREQUESTTYPE_FOLLOWING);
                            context.startService(mServiceIntent);
                        }
                        // This toast shows on each call with more rows, even while a refresh is
                        // already running.
                        Toast.makeText(getActivity(), "scroll called",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		// Only looks up views here; listeners and data loading wait for onActivityCreated, which
		// relies on context being set below.
		super.onCreateView(inflater, container, bundle);
		View rootView = inflater.inflate(R.layout.mainlist, container, false);
        context = getActivity();
	    setHasOptionsMenu(true);
		lv = (ListView) rootView.findViewById(android.R.id.list);
        li = (RelativeLayout) rootView.findViewById(R.id.buttonBar);
        lvButtons = (ListView) rootView.findViewById(R.id.listButtonBar);
        bottomView = (RelativeLayout) rootView.findViewById(R.id.loading);
		txtEmpty = (TextView) rootView.findViewById(R.id.txtEmpty);
        txtEmpty.setText("");
        // Inflated with no parent so it can be attached later with addFooterView.
        footerView = inflater.inflate(
                R.layout.loading_listfooter, null);
		mv = rootView.findViewById(R.id.msgLayout);
		msgText = (TextView)rootView.findViewById(R.id.MsgText);
		btnCloseMsg =(ImageButton)rootView.findViewById(R.id.imgBtnMsgClose);
        getActivity().getActionBar().setTitle("Favourites");
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registered on the activity context for connectivity changes; its callbacks drive the
		// header message bar.
		networkStateReceiver = new NetworkReceiver(context);
		networkStateReceiver.addListener(this);
		context.registerReceiver(networkStateReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

		// A broadcast must carry this action and the default category to reach DataPullReceiver.
		IntentFilter statusIntentFilter = new IntentFilter(
				"com.obdavik.BROADCAST");

		statusIntentFilter
				.addCategory(Intent.CATEGORY_DEFAULT);

		// Instantiates a new DataPullReceiver
		mMessageReceiver = new DataPullReceiver();
		// Registers the DataPullReceiver and its intent filters

		LocalBroadcastManager.getInstance(context).registerReceiver(
				mMessageReceiver, statusIntentFilter);
		msg = "Fetching offers from your favourite store(s)";
        roboto_light = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Roboto-Light.ttf");
        txtEmpty.setTypeface(roboto_light);
        mBroadcaster = new BroadcastNotifier(context);

        // With txtEmpty as the empty view, the status texts are seen only while the adapter has no
        // rows.
        lv.setEmptyView(txtEmpty);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The scroll place is saved before leaving, so the list can return to it when it
                // is rebuilt.
                View v = lv.getChildAt(0);
                index = lv.getFirstVisiblePosition();
                top = (v == null) ? 0 : v.getTop() - lv.getPaddingTop();


                Intent iDetails = new Intent(getActivity(),
                        OfferDetailsActivity.class);

                // The adapter's item id is passed as the vendor id.
                iDetails.putExtra("VendorId", vAdapter.getItemId(position));
                iDetails.putExtra("RequestType", Global.OFZONEREQUESTTYPE_FOLLOWING);
                iDetails.putExtra("Source", Global.OFZONEDETAILSOURCE_LIST);
                iDetails.putExtra("vPosition", position);
                // All ids in adapter order go with vPosition, so the details screen knows the
                // clicked item and its neighbours.
                ArrayList<String> vList = new ArrayList<String>();
                int limit =vAdapter.getCount();
                for(int i=0;i<limit;i++){
                    vList.add(String.valueOf(vAdapter.getItemId(i)));
                }
                iDetails.putExtra("vendorList",vList);
                startActivity(iDetails);
            }

        });
        // Returning true consumes the long press, so the normal click handler does not also open
        // the details screen.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                View v = lv.getChildAt(0);
                index = lv.getFirstVisiblePosition();
                top = (v != null) ? v.getTop() - lv.getPaddingTop() : 0;
                Intent iPager = new Intent(getActivity(),
                        ScreenSlideActivity.class);
                iPager.putExtra("com.obdavik.vendorId", parent.getAdapter().getItemId(position));
                startActivity(iPager);
                return true;
            }
        });
        lv.setOnScrollListener(scrollListener);
        // The helper must exist before getFollowedVendors, and isRefreshing is set first so a
        // scroll during the first load cannot trigger loadMore.
        helper = new DBHelper(context);
        isRefreshing = true;
            getFollowedVendors();
		btnCloseMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideHeaderMsg();
			}
		});

	}

    /**
     * Reads the followed vendors from the database; with none it clears the loading state and
     * shows a hint, otherwise it shows the cache and starts a fetch.
     */
    public void getFollowedVendors(){

        Cursor fv = helper.getFollowedVendors();
        try {
            if (fv.getCount() > 0) {
                ArrayList<String> vList = new ArrayList<String>();
                fv.moveToFirst();
                while (!fv.isAfterLast()) {
                    vList.add(String.valueOf(helper.getVendorID(fv)));
                    fv.moveToNext();
                }
                // Comma-separated vendor ids without brackets or spaces
                String vendorList = vList.toString().replace("[", "").replace("]", "").replace(", ", ",");
                // This shows cached rows straight away, before the fetch starts, so the fetch's
                // loading state stands. The list is rebuilt again when the service broadcasts
                // status 4.
                populateList(false, 0);
                getOffers(vendorList);
            }else{
                isRefreshing = false;
                showLoading(false);
                txtEmpty.setText("You currently have no favorite store." +
                        "\nYou can add your preferred stores to favorites");
            }
        } catch (Exception ex) {
            // Any failure is shown as a long toast, and the finally block closes the cursor on
            // both paths.
            Toast.makeText(context,ex.getMessage(),Toast.LENGTH_LONG).show();
        } finally {
                fv.close();
        }
    }
    /**
     * Network and location are both required; the location is only checked for null and is not
     * sent with the request.
     */
    public void getOffers(String vendorList) {
        if (Global.isNetworkAvailable(context)) {
                // The loading panel is shown before the location lookup and hidden again if no
                // location is found.
                showLoading(true);
                txtEmpty.setText("Searching for offers. Please wait...");
                GPSTracker gps = new GPSTracker(context);
                loc = gps.getLocation();
                if (loc != null) {
                    isRefreshing = true;
                    mServiceIntent = new Intent(getActivity(),
                            DataPullService.class);
                    mServiceIntent.putExtra("com.obdavik.REQUEST", Global.OFZONEREQUEST_MAIN);
                    mServiceIntent.putExtra("com.obdavik.REQUEST_TYPE", Global.OFZONEREQUESTTYPE_FOLLOWING);
                    mServiceIntent.putExtra("com.obdavik.VENDOR_LIST", vendorList);
                    context.startService(mServiceIntent);

                } else {
                    showLoading(false);
                    Toast.makeText(context, "Cannot get your location", Toast.LENGTH_SHORT).show();
                    msg = "Cannot get your location";
                    txtEmpty.setText("Cannot get your location");
                    isRefreshing = false;
                }
            } else {
                Toast.makeText(context, "Internet not available", Toast.LENGTH_SHORT).show();
                msg = "Internet not available";
                txtEmpty.setText("Internet not available");
                isRefreshing = false;
            }
    }
    /**
     * Returns true only for the map action, so other menu items are left to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        switch (item.getItemId()) {
            case R.id.action_map:
                flag = true;
                ToggleToMapView();
                break;
            default:
                flag = false;
                break;

        }
        return flag;
    }
    /**
     * Opens the map with the ids of every row now in the adapter, or toasts when there is no
     * adapter or it is empty.
     */
    private void ToggleToMapView() {

        if (vAdapter != null && vAdapter.isEmpty() == false) {

            int listLimit = vAdapter.getCount();
            ArrayList<String> vList = new ArrayList<String>();
            for (int i = 0; i < listLimit; i++) {
                vList.add(String.valueOf(vAdapter.getItemId(i)));
            }
            Intent iMap = new Intent(getActivity(), MapActivity.class);
            iMap.putExtra("SOURCE", Global.OFZONEREQUESTTYPE_FOLLOWING);
            iMap.putExtra("vendorList", vList);
            startActivity(iMap);

        } else {
            Toast.makeText(context, "No offer in list to show in Map", Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * With flag false the list is unfiltered and ConfigureList runs; with flag true only rows of
     * category catid are shown, and the bar and msg are left as they are.
     */
    public void populateList(boolean flag,int catid) {
        Log.d("CUSTOM MESSAGE", "3 Pre fetch : " + Global.msdf.format(new Date()));
        Global.toastMsg += "\n 3 Pre fetch : "  + new Date().toString();
        Cursor c =helper.getDataCursor(Global.OFZONEREQUESTTYPE_FOLLOWING,Global.OFZONEACTIVITYSTATE_CURRENT,flag,catid);
        Log.d("CUSTOM MESSAGE", "3 Post fetch : " + Global.msdf.format(new Date()));
        Global.toastMsg += "\n 3 Post fetch : "  + new Date().toString();
        // The old cursor is closed only after the new adapter is set, so the list never holds a
        // closed cursor.
        Cursor old = (vAdapter == null) ? null : vAdapter.getCursor();
        vAdapter = new VendorAdapter(getActivity(), c,Global.OFZONEREQUESTTYPE_FOLLOWING);
        lv.setAdapter(vAdapter);
        if (old != null) old.close();
        if(!flag)
            ConfigureList();
        else if(vAdapter.isEmpty()){
            // Filtered results get their own empty text, because ConfigureList is skipped on this
            // path.
            txtEmpty.setText("No offers available for the selected\ncategory near you");
        }

        Log.d("CUSTOM MESSAGE", "3 Populate complete : " + Global.msdf.format(new Date()));

        // Restores the saved scroll place on the new adapter.
        lv.setSelectionFromTop(index, top);

    }

    /**
     * Ends a refresh: clears isRefreshing, hides the loading panel, shows the category bar only
     * when there are rows, and puts msg into the empty view.
     */
    public void ConfigureList() {
        isRefreshing = false;
        showLoading(false);
      if (vAdapter.isEmpty()) {
            li.setVisibility(View.GONE);
        } else {
          if (li.getVisibility() == View.GONE) {
              li.setVisibility(View.VISIBLE);
          }
            setButtonBar();
          try {
              // The loading footer is removed once Global.hasMoreOfferOthers reports nothing more,
              // and failures here become a toast.
              if(!Global.hasMoreOfferOthers(context)) {
                  lv.removeFooterView(footerView);
              }
              } catch (Exception ex) {
              Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
          }
        }
        txtEmpty.setText(msg);
    }

    public void setButtonBar() {
        // Rebuilding the bar clears the selected category, since the new buttons start unselected.
        Global.SELECTEDCATBTN = null;
        try {
            li.setAlpha(0.9f);
            ArrayList<ButtonItem> icons = new ArrayList<ButtonItem>();
            // One ButtonItem is made for each category row, in cursor order.
            Cursor c = helper.getOfferCategories();
            c.moveToFirst();
            while (!c.isAfterLast()) {
                icons.add(new ButtonItem(helper.getCatId(c), false));
                c.moveToNext();
            }
            c.close();
            ButtonListAdapter btnAdapter = new ButtonListAdapter(context, icons);
            lvButtons.setAdapter(btnAdapter);

            lvButtons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    try {
                        ButtonItem btnItem = (ButtonItem) adapterView.getAdapter().getItem(position);

                        // Stores the position so a later tap can find this item and unmark it.
                        btnItem.position = position;

                        // Tapping the selected button again clears the filter; tapping another
                        // button resets the scroll to the top, filters by its id, and moves the
                        // selection mark.
                        if (Global.SELECTEDCATBTN != null && Global.SELECTEDCATBTN.id == btnItem.id) {
                            // populateList(false, 0) runs ConfigureList, which can rebuild the bar
                            // through setButtonBar and reset Global.SELECTEDCATBTN, so the null
                            // check below is needed.
                            populateList(false, 0);
                            if (Global.SELECTEDCATBTN != null) {
                                ((ButtonItem) adapterView.getAdapter().getItem(
                                        Global.SELECTEDCATBTN.position)).setIsSelected(false);
                            }
                            Global.SELECTEDCATBTN = null;
                            view.setSelected(false);
                            ((BaseAdapter) adapterView.getAdapter()).notifyDataSetChanged();
                        } else {
                            top = 0;
                            index = 0;
                            populateList(true, btnItem.id);
                            if (Global.SELECTEDCATBTN != null) {
                                ((ButtonItem) adapterView.getAdapter().getItem(Global.SELECTEDCATBTN.position)).setIsSelected(false);
                            }
                            btnItem.setIsSelected(true);

                            Global.SELECTEDCATBTN = btnItem;
                            view.setSelected(true);
                            ((BaseAdapter) adapterView.getAdapter()).notifyDataSetChanged();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                }
            });
        } catch (Exception ex) {
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Slides the panel only when its visibility would change, so repeated calls do not replay the
     * animation; hiding slides it down by its own height.
     */
    public void showLoading(boolean flag){
        bottomView.setAlpha(0.8f);
        if(flag){
            if(bottomView.getVisibility()== View.GONE){
                Global.slideToTop(bottomView, View.VISIBLE, 0);
            }
        }else{
            if(bottomView.getVisibility()== View.VISIBLE){
                Global.slideToBottom(bottomView, View.GONE, bottomView.getHeight());
            }
        }
    }

	@Override
	public void onDestroy() {
		// Undoes both registrations made in onActivityCreated, stops the service if it was
		// started, sends a termination broadcast and closes the database helper.
		getActivity().unregisterReceiver(networkStateReceiver);
		LocalBroadcastManager.getInstance(context)
				.unregisterReceiver(mMessageReceiver);
		if (mServiceIntent != null)
			getActivity().stopService(mServiceIntent);
		mBroadcaster.broadcastIntentForTermination(Global.STATE_ACTION_KILL, 2);
        if(helper!=null){
            helper.close();
        }
		super.onDestroy();
	}

	// Method to hide the top message bar
	public void hideHeaderMsg() {
		// Slides the bar up by its own height, and only when it is visible.
		if (mv.getVisibility() == View.VISIBLE)
			Global.slideToTop(mv, View.GONE, -mv.getHeight());
	}

	// Method to show the top message bar
	public void showHeaderMsg(String Msg) {

		// The bar is made visible before it slides in, so the animation can be seen.
		msgText.setText(Msg);
		mv.setVisibility(View.VISIBLE);
		Global.slideToBottom(mv, View.VISIBLE, 0);
	}

	@Override
	public void onNetworkAvailable() {
		// Called by NetworkReceiver when connectivity returns; hides the no-connection bar.
		hideHeaderMsg();
	}

	@Override
	public void onNetworkUnavailable() {
		// Called by NetworkReceiver when connectivity is lost.
		showHeaderMsg("Not connected to Internet");
	}
}
