/*
 * Shows search-result offers from a local database in a list, refreshing whenever the background
 * data service broadcasts progress for search requests. onCreateView binds the views;
 * onActivityCreated creates the database helper, registers a connectivity receiver and a local
 * broadcast receiver, and wires the click, long-click and infinite-scroll listeners. When the
 * scroll listener asks for more, the data service is started for another page, and its COMPLETE
 * broadcast calls populateList, which swaps in a new cursor-backed adapter and restores the scroll
 * position saved in the shared index and top fields. A category button bar filters the list
 * through the same populateList path.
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
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.obdavik.service.NetworkReceiver;

import java.util.ArrayList;
import java.util.Date;

public class SearchList extends Fragment implements NetworkReceiver.NetworkReceiverListener {

    /**
     * Replaced on every populateList call, after which the previous adapter's cursor is closed;
     * the click, map and ConfigureList paths read it and assume a load has already happened.
     */
    VendorAdapter vAdapter;
    DBHelper helper;
    DataPullReceiver mMessageReceiver;
    Intent mServiceIntent;
    Context context;

    ListView lv, lvButtons;
    TextView emptyTxt;
    TextView msg;
    RelativeLayout bottomView, li;
    View footerView;
    private NetworkReceiver networkStateReceiver;
    /**
     * Together with top, holds the first visible position and its pixel offset; these are captured
     * before leaving the list or requesting more data, and reapplied at the end of populateList.
     */
    int index;

    Typeface roboto_light;
    ImageButton imgBtnShowMore = null;

    int top = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.mainlist, container, false);
        context = getActivity();
        setHasOptionsMenu(true);

        // Get ListView object from xml
        lv = (ListView) rootView.findViewById(android.R.id.list);
        li = (RelativeLayout) rootView.findViewById(R.id.buttonBar);
        lvButtons = (ListView) rootView.findViewById(R.id.listButtonBar);
        emptyTxt = (TextView) rootView.findViewById(R.id.txtEmpty);
        bottomView = (RelativeLayout) rootView.findViewById(R.id.loading);

        roboto_light = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        emptyTxt.setTypeface(roboto_light);

        getActivity().getActionBar().setTitle("Search");

        emptyTxt.setText("Please wait while we get the \"best offers, for you, near you.\"");
        // Inflated without a parent so loadMore can add it as a list footer and ConfigureList can
        // remove it later.
        footerView = inflater.inflate(R.layout.loading_listfooter, null);
        msg = (TextView) rootView.findViewById(R.id.msg);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        helper = new DBHelper(context);
        // The loading bar is shown before any data exists and is hidden again by ConfigureList or
        // by a FAILED broadcast.
        showLoading(true);
        // While the adapter is empty the list shows emptyTxt instead, which is where
        // DataPullReceiver writes its progress messages.
        lv.setEmptyView(emptyTxt);
        networkStateReceiver = new NetworkReceiver(context);
        networkStateReceiver.addListener(this);
        // Registered on the activity context and unregistered in onDestroy, so its lifetime
        // matches the fragment's.
        context.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));


        // Only local broadcasts with this action and the default category reach DataPullReceiver;
        // the search-type check happens inside onReceive.
        IntentFilter statusIntentFilter = new IntentFilter(
                "com.obdavik.BROADCAST");
        statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mMessageReceiver = new DataPullReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, statusIntentFilter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, final long id) {
                View v = lv.getChildAt(0);
                index = lv.getFirstVisiblePosition();
                // The offset is measured from the list's top padding, e.g. a first child at -30 px
                // with 10 px padding gives top = -40, so setSelectionFromTop(index, -40) later
                // restores the partly scrolled row.
                top = (v == null) ? 0 : (v.getTop() - lv.getPaddingTop());
                // Getting values from selected ListItem
                Intent iDetails = new Intent(getActivity(), OfferDetailsActivity.class);
                iDetails.putExtra("VendorId", vAdapter.getItemId(position));
                iDetails.putExtra("RequestType", Global.OFZONEREQUESTTYPE_SEARCH);
                iDetails.putExtra("Source", Global.OFZONEDETAILSOURCE_LIST);
                iDetails.putExtra("vPosition", position);

                // Passes every id in current adapter order as strings so the details screen can
                // page through the same list, starting at vPosition.
                ArrayList<String> vList = new ArrayList<>();
                int limit = vAdapter.getCount();
                for (int i = 0; i < limit; i++) {
                    vList.add(String.valueOf(vAdapter.getItemId(i)));
                }

                iDetails.putExtra("vendorList", vList);
                startActivity(iDetails);
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> adapter, final View v,
                                           final int position, long id) {

                View vPrev = lv.getChildAt(0);
                index = lv.getFirstVisiblePosition();
                top = (vPrev != null) ? vPrev.getTop() - lv.getPaddingTop() : 0;
                // Getting values from selected ListItem
                Intent iPager = new Intent(getActivity(), ScreenSlideActivity.class);
                iPager.putExtra("com.obdavik.vendorId", adapter.getAdapter().getItemId(position));
                startActivity(iPager);
                return true;
            }
        });
        lv.setOnScrollListener(scrollListener);
        Global.IsSearchOpen = false;
    }

    /**
     * loadMore acts only while Global reports more offers, so scrolling after the last page does
     * nothing.
     */
    private InfiniteScrollListener scrollListener = new InfiniteScrollListener(1) {

        @Override
        public void loadMore(int page, int totalItemsCount) {
            if (Global.hasMoreOfferOthers(context)) {
                // The loading footer is added once, before the service starts. ConfigureList
                // removes it only once no more offers remain, so it stays visible while later
                // pages are pending.
                if (lv.getFooterViewsCount() == 0) lv.addFooterView(footerView);
                // Clears the timing log for this fetch cycle; populateList and DataPullReceiver
                // append to it.
                Global.toastMsg = "";

                View v = lv.getChildAt(0);
                index = lv.getFirstVisiblePosition();
                top = (v == null) ? 0 : (v.getTop() - lv.getPaddingTop());
                // Requests the next page for the search type; the result comes back as broadcasts
                // handled by DataPullReceiver.
                mServiceIntent = new Intent(getActivity(), DataPullService.class);
                mServiceIntent.putExtra("com.obdavik.REQUEST", Global.OFZONEREQUEST_SEEMORE);
                mServiceIntent.putExtra("com.obdavik.REQUEST_TYPE", Global.OFZONEREQUESTTYPE_SEARCH);
                context.startService(mServiceIntent);
            }
        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_map:
                ToggleToMapView();
                return true;

            default:
                // Returning false lets the activity or other fragments handle menu items other
                // than the map action.
                return false;

        }

    }

    /**
     * Sends the ids of every listed offer to the map screen; with no adapter yet, or an empty one,
     * only a toast is shown.
     */
    private void ToggleToMapView() {

        if (vAdapter != null && !vAdapter.isEmpty()) {

            int listLimit = vAdapter.getCount();
            ArrayList<String> vList = new ArrayList<>();
            for (int i = 0; i < listLimit; i++) {
                vList.add(String.valueOf(vAdapter.getItemId(i)));
            }

            Intent iMap = new Intent(getActivity(), MapActivity.class);
            iMap.putExtra("SOURCE", Global.OFZONEREQUESTTYPE_SEARCH);
            iMap.putExtra("vendorList", vList);
            startActivity(iMap);
        } else
            Toast.makeText(context, "No offer in list to show in Map", Toast.LENGTH_SHORT).show();

    }


    /**
     * Queries current search offers, filtered by catId only when filterByCat is true, and builds a
     * fresh adapter rather than swapping cursors on the old one. Unfiltered loads go through
     * ConfigureList, which hides the loading bar, rebuilds the button bar and manages the footer;
     * filtered loads only set a category-specific empty message when nothing matches.
     */
    public void populateList(boolean filterByCat, int catId) {
        Log.d("CUSTOM MESSAGE", "1 Pre fetch : " + Global.msdf.format(new Date()));
        Global.toastMsg += "\n 1 Pre fetch : " + new Date().toString();
        Cursor c = helper.getDataCursor(Global.OFZONEREQUESTTYPE_SEARCH, Global.OFZONEACTIVITYSTATE_CURRENT, filterByCat, catId);
        Log.d("CUSTOM MESSAGE", "1 Post fetch : " + Global.msdf.format(new Date()));
        Global.toastMsg += "\n 1 Post fetch : " + new Date().toString();

        // The old cursor is captured before replacement and closed only after the list holds the
        // new adapter, so the list never reads a closed cursor.
        Cursor old = (vAdapter == null) ? null : vAdapter.getCursor();
        vAdapter = new VendorAdapter(getActivity(), c, Global.OFZONEREQUESTTYPE_SEARCH);
        lv.setAdapter(vAdapter);
        if (old != null) old.close();
        if (!filterByCat)
            ConfigureList();
        else if (vAdapter.isEmpty()) {
            emptyTxt.setText("No offers available for the selected\ncategory near you");

        }
        Log.d("CUSTOM MESSAGE", "1 Populate complete : " + Global.msdf.format(new Date()));
        // After a category tap index and top are both 0, so a filtered list opens at its top;
        // otherwise the saved position is restored.
        lv.setSelectionFromTop(index, top);
    }


    /**
     * Builds a message-only dialog with no buttons; cancelling it, for example with the back key,
     * dismisses it.
     */
    public void showDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        final AlertDialog alert = builder.create();

        alert.show();

    }

    /**
     * Ignores broadcasts whose RESULT extra is not the search type and maps each status to a
     * message shown while the list is empty. Any exception, including one from a broadcast without
     * extras, is swallowed without feedback.
     */
    private class DataPullReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                int source = intent.getExtras().getInt("com.obdavik.RESULT");
                int status = intent.getExtras().getInt("com.obdavik.STATUS");

                if (Global.OFZONEREQUESTTYPE_SEARCH == source)
                    switch (status) {
                        case Global.STATE_ACTION_STARTED:
                            emptyTxt.setText("Please wait while we get the \"best offers, for you, near you.\"");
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
                        case Global.STATE_ACTION_COMPLETE:
                            emptyTxt.setText("Publishing offers for you...");

                            Global.toastMsg += "\n 1 Complete : " + new Date().toString() + "\n";

                            // Reloads unfiltered data, so any selected category is dropped;
                            // ConfigureList then rebuilds the button bar, which clears
                            // Global.SELECTEDCATBTN.
                            populateList(false, 0);
                            Global.toastMsg += "\n 1 Done : " + new Date().toString();

                            break;
                        case Global.STATE_ACTION_FAILED:
                            Global.toastMsg += "\n 1 Failed : " + new Date().toString() + "\n";
                            // A failed pull only hides the loading bar; the list and its empty
                            // text stay as they were.
                            showLoading(false);

                            break;
                        default:
                            break;
                    }

            } catch (Exception ex) {
            }
        }
    }

    /**
     * Called only for unfiltered loads; an empty result hides the category bar, otherwise the bar
     * is shown and rebuilt.
     */
    public void ConfigureList() {
        showLoading(false);
        if (vAdapter.isEmpty()) {
            li.setVisibility(View.GONE);
            emptyTxt.setText("cannot find searched text");
        } else {
            if (li.getVisibility() == View.GONE)
                li.setVisibility(View.VISIBLE);
            setButtonBar();
            try {
                // The footer is removed only once Global reports no more offers; while pages
                // remain it stays as the loading indicator.
                if (!Global.hasMoreOfferOthers(context)) {
                    lv.removeFooterView(footerView);
                }

            } catch (Exception ex) {
                Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Animates only when the visibility actually changes, so repeated calls with the same flag do
     * nothing beyond resetting the alpha.
     */
    public void showLoading(boolean needShow) {

        bottomView.setAlpha(0.8f);
        if (needShow) {

            if (bottomView.getVisibility() == View.GONE) {
                Global.slideToTop(bottomView, View.VISIBLE, 0);
            }
        } else {
            if (bottomView.getVisibility() == View.VISIBLE)
                Global.slideToBottom(bottomView, View.GONE, bottomView.getHeight());
        }
    }

    /**
     * Clears the global selected category and rebuilds one unselected button per row of the
     * offer-category cursor; an empty cursor yields an empty bar.
     */
    public void setButtonBar() {
        Global.SELECTEDCATBTN = null;
        try {
            li.setAlpha(0.9f);
            ArrayList<ButtonItem> icons = new ArrayList<ButtonItem>();
            Cursor c = helper.getOfferCategories();
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                icons.add(new ButtonItem(helper.getCatId(c), false));
            }
            c.close();

            ButtonListAdapter btnAdapter = new ButtonListAdapter(context, icons);
            lvButtons.setAdapter(btnAdapter);
            lvButtons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
                    final ButtonItem btnItem;
                    try {
                        btnItem = ((ButtonItem) parent.getAdapter().getItem(position));
                        // The stored position lets the next tap find this item in the adapter and
                        // deselect it.
                        btnItem.position = position;

                        // Tapping the already selected category clears the filter
                        if (Global.SELECTEDCATBTN != null && Global.SELECTEDCATBTN.id == btnItem.id) {
                            // The unfiltered reload runs ConfigureList, which rebuilds the button
                            // bar and resets Global.SELECTEDCATBTN whenever the list is not empty.
                            populateList(false, 0);
                            if (Global.SELECTEDCATBTN != null)
                                ((ButtonItem) parent.getAdapter().getItem(Global.SELECTEDCATBTN.position)).setIsSelected(false);
                            Global.SELECTEDCATBTN = null;
                            view.setSelected(false);
                            ((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
                        } else {
                            // Resets the saved scroll so the filtered list opens at its top.
                            index = 0;
                            top = 0;
                            populateList(true, btnItem.id);
                            // The previous selection is found by its stored position and
                            // deselected before the new one is marked, keeping at most one button
                            // highlighted.
                            if (Global.SELECTEDCATBTN != null)
                                ((ButtonItem) parent.getAdapter().getItem(Global.SELECTEDCATBTN.position)).setIsSelected(false);
                            btnItem.setIsSelected(true);
                            Global.SELECTEDCATBTN = btnItem;
                            view.setSelected(true);
                            ((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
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

    @Override
    public void onStop() {
        // Clears the new-offer tag in the database each time the fragment stops, not only when it
        // is destroyed.
        helper.removeNewOffersTag();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Both receivers registered in onActivityCreated are unregistered before helper.close(),
        // so no later broadcast handled here starts a query on the closed helper.
        getActivity().unregisterReceiver(networkStateReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
        helper.close();
        // Set false both at the end of onActivityCreated and here, so this fragment never sets it
        // true.
        Global.IsSearchOpen = false;
        super.onDestroy();
    }

    /**
     * Both network callbacks are empty; the connectivity receiver is registered, but changes in
     * connectivity have no effect on this list.
     */
    @Override
    public void onNetworkAvailable() {

    }

    @Override
    public void onNetworkUnavailable() {

    }
}
