package com.obdavik;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obdavik.adapter.ButtonListAdapter;
import com.obdavik.library.DBHelper;
import com.obdavik.library.Global;
import com.obdavik.objectitem.ButtonItem;
import com.obdavik.objectitem.MapData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map of the listed offers: a marker per location of the vendors in "vendorList" for request type
 * "SOURCE", titled with the vendor name, and a category bar that filters the markers. Tapping a
 * marker's info window opens that vendor's offers at that location.
 */
public class MapActivity extends Activity {

	MapView mapView;
	GoogleMap map;
	ListView lvButtons;
	DBHelper helper;
	int requestType;
	ArrayList<String> locList;
	// Per-marker data, keyed by marker id.
	HashMap<String, MapData> markerData = new HashMap<String, MapData>();
	// The selected category button; kept here, not in Global.SELECTEDCATBTN, which belongs to the
	// lists' own button bars.
	ButtonItem selectedBtn = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		setTitle("Map");
		helper = new DBHelper(this);
		// The intent must carry extras. The "SOURCE" value filters the vendor locations, the
		// category bar and the details page opened from a marker.
		requestType = getIntent().getExtras().getInt("SOURCE");
		ArrayList<String> vendorList = getIntent().getStringArrayListExtra("vendorList");

		// The locations of the listed vendors for this request type, as the details page lists them.
		locList = new ArrayList<String>();
		// vendorList must be present. A vendor with no location for this request type adds
		// nothing, and an empty list gives a map with no markers and no buttons.
		for (String vid : vendorList) {
			Cursor c = helper.getLocationOfVendor(vid, requestType);
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				// Location ids are kept as strings because locList is the list the location
				// queries below take.
				locList.add(String.valueOf(helper.getLocationID(c)));
			}
			c.close();
		}

		mapView = (MapView) findViewById(R.id.map);
		// MapView needs the activity's lifecycle calls forwarded to it. The first of them goes in
		// here, before the map is asked for.
		mapView.onCreate(savedInstanceState);
		map = mapView.getMap();
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// Every marker on the map has an entry here, because showMarkers always clears the
				// markers and markerData together.
				MapData data = markerData.get(marker.getId());
				Intent iDetails = new Intent(MapActivity.this, OfferDetailsActivity.class);
				// Sent as longs, because OfferDetailsActivity reads VendorId with getLong. An int
				// extra would read back as 0.
				iDetails.putExtra("VendorId", Long.parseLong(data.VendorID));
				iDetails.putExtra("LocId", Long.parseLong(data.LocationID));
				iDetails.putExtra("RequestType", requestType);
				// With this Source, OfferDetailsActivity builds a one-page list from VendorId
				// instead of reading vendorList.
				iDetails.putExtra("Source", Global.OFZONEDETAILSOURCE_MAP);
				startActivity(iDetails);
			}
		});
		lvButtons = (ListView) findViewById(R.id.listButtonBar);
		// 0 shows every category. It runs before the bar exists, so no button starts selected.
		showMarkers(0);
		setButtonBar();
	}

	/**
	 * Puts a marker on each location of the list in category catid (0 for all) and moves the
	 * camera to the first one.
	 */
	public void showMarkers(int catid) {
		// The markers and their data are rebuilt together, so marker ids in markerData always
		// belong to markers now on the map.
		map.clear();
		markerData.clear();
		LatLng first = null;
		Cursor c = helper.getLocationsOfMapFilteredCategory(locList, catid);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			Cursor vc = helper.getVendorById(helper.getVendorID(c));
			// The vendor is expected to have a row. Its name titles the marker.
			vc.moveToFirst();
			String vendorName = helper.getVendorName(vc);
			float rating = helper.getRating(vc);
			vc.close();
			// ImageCode holds the category of the location.
			String imageCode = "";
			Cursor cc = helper.getCategoryMarkerForLocation(helper.getLocationID(c));
			if (cc.moveToFirst()) {
				imageCode = helper.getCatID(cc);
			}
			cc.close();

			LatLng position = new LatLng(helper.getLatitude(c), helper.getLongitude(c));
			Marker marker = map.addMarker(new MarkerOptions().position(position)
					.title(vendorName).snippet(helper.getLocationName(c)));
			// The info-window handler parses VendorID and LocationID back with Long.parseLong, so
			// both must stay numeric strings.
			markerData.put(marker.getId(), new MapData(new String[] {
					String.valueOf(c.getPosition()), marker.getId(), String.valueOf(helper.getVendorID(c)),
					vendorName, imageCode, String.valueOf(helper.getLocationID(c)), helper.getLocationName(c),
					helper.getAddress(c), helper.getContact(c), String.valueOf(position.latitude),
					String.valueOf(position.longitude), String.valueOf(rating)}));
			// The camera goes to the query's first row. With no rows it stays where it was.
			if (first == null) first = position;
		}
		c.close();
		if (first != null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(first, 13));
	}

	/**
	 * One button per category of the shown locations. Tapping a button shows only its category's
	 * markers; tapping the selected one again shows all.
	 */
	public void setButtonBar() {
		ArrayList<ButtonItem> icons = new ArrayList<ButtonItem>();
		Cursor c = helper.getCategoryForMapCurrentVendors(locList, requestType);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			// Each button's id is the category id that showMarkers filters on.
			icons.add(new ButtonItem(helper.getCatId(c), false));
		}
		c.close();
		lvButtons.setAdapter(new ButtonListAdapter(this, icons));
		lvButtons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ButtonItem btnItem = (ButtonItem) parent.getAdapter().getItem(position);
				btnItem.position = position;
				// A tap on the selected category turns the filter off.
				if (selectedBtn != null && selectedBtn.id == btnItem.id) {
					showMarkers(0);
					selectedBtn.setIsSelected(false);
					selectedBtn = null;
				} else {
					showMarkers(btnItem.id);
					// Only one button is selected at a time.
					if (selectedBtn != null)
						selectedBtn.setIsSelected(false);
					btnItem.setIsSelected(true);
					selectedBtn = btnItem;
				}
				((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		// The map is paused before the activity, the reverse of the order in onResume.
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		// The map is released first, then the database helper this activity owns.
		helper.close();
		super.onDestroy();
	}
}
