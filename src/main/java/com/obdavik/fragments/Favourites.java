/*
 * Shows the vendors the user follows, read from the local database into a list whose rows show a
 * vendor name, a logo and a close button. onCreateView only inflates the layout and finds the list
 * and empty-text views. onActivityCreated then loads the font, database helper and image loader
 * before the first query, because row holders read the font and loader when rows are built.
 * Pressing a row's close button unfollows that vendor and rebuilds the list from a fresh cursor.
 */
package com.obdavik.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavik.R;
import com.obdavik.library.DBHelper;
import com.obdavik.library.Global;
import com.obdavik.library.ImageLoader;

public class Favourites extends Fragment
{
	DBHelper helper;
	/**
	 * Cursor behind the current adapter; it is replaced on every reload and closed in onDestroy.
	 */
	Cursor model;
	ListView lv;
	vendorListAdapter geoAdapter;
	/**
	 * Set in onActivityCreated; every vendorListHolder applies it, so it must exist before the
	 * first adapter is attached.
	 */
	Typeface roboto_light;
	ImageLoader imageLoader;
	TextView txtEmpty;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.activity_follow_list, container, false);
		txtEmpty = (TextView) rootView.findViewById(android.R.id.empty);
		lv = (ListView) rootView.findViewById(android.R.id.list);
		getActivity().getActionBar().setTitle("Favourite vendors");
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		roboto_light = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
		txtEmpty.setTypeface(roboto_light);
		lv.setEmptyView(txtEmpty);
		helper = new DBHelper(getActivity());
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		showFollowedVendors();
	}
	
	/**
	 * Queries again rather than requerying, building a new adapter for the new cursor.
	 */
	public void showFollowedVendors(){
		Cursor old = model;
		model = helper.getFollowedVendors();		
		geoAdapter = new vendorListAdapter(model);
		lv.setAdapter(geoAdapter);
		// The old cursor is closed only after the list has switched to the new adapter, so the
		// list never reads a closed cursor; on the first load it is null.
		if (old != null) old.close();
	}
	
	/**
	 * Removes the vendor through the helper, then reloads so the row disappears.
	 */
	public void unFollow(long ID){
		helper.unfollowVendor(ID);
		Toast.makeText(getActivity().getApplicationContext(), "Removed from favourites", Toast.LENGTH_SHORT).show();
		showFollowedVendors();
	}

	@Override
	public void onDestroy() {
		model.close();
		super.onDestroy();
	}
	
	/**
	 * newView inflates a row and stores a holder in its tag; bindView reuses that holder for
	 * recycled rows, so the view lookups run once per row.
	 */
	class vendorListAdapter extends CursorAdapter{
		vendorListAdapter(Cursor c){
			super(getActivity(),c,FLAG_REGISTER_CONTENT_OBSERVER);
		}
		
		@Override
		public void bindView(View row, Context ctxt, Cursor c) {
			vendorListHolder holder = (vendorListHolder) row.getTag();
			holder.populateFrom(c, helper);
		}
		
		@Override
		public View newView(Context ctxt, Cursor c, ViewGroup parent) {
			View row = getActivity().getLayoutInflater().inflate(R.layout.list_follow, parent, false);
			vendorListHolder holder = new vendorListHolder(row);
			row.setTag(holder);
			return row;
		}
	}
	
	class vendorListHolder{
		private TextView vendor = null;
		private ImageView icon = null;
		private ImageButton closeBtn = null;
		
		vendorListHolder(View row){
			vendor = (TextView) row.findViewById(R.id.txtVendor);
			icon = (ImageView) row.findViewById(R.id.followlist_image);
			closeBtn = (ImageButton) row.findViewById(R.id.imgClose);
			// The font is applied once per holder, since rows are recycled rather than recreated.
			vendor.setTypeface(roboto_light);
		}
		
		void populateFrom(Cursor c, DBHelper helper){
			vendor.setText(helper.getVendorName(c));
			// The vendor id from the cursor row and the no_logo drawable go to imageLoader along
			// with the target ImageView.
			imageLoader.DisplayImage("http://www.vendorapp.example/Handler.ashx?requestfor=0&vendorid=", icon, R.drawable.no_logo, helper.getVendorID(c), Global.LOGO);
			
			// The id is captured per bind and the listener is replaced each time, so a recycled
			// row unfollows the vendor it currently shows.
			final long ID = helper.getVendorID(c);
			closeBtn.setOnClickListener(new View.OnClickListener()
			{			
				@Override
				public void onClick(View v) {
					unFollow(ID);
				}
			});
		}
	}
}
