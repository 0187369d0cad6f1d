/*
 * Shows the user's saved offers from the local database as a list, and gives each row actions to
 * redeem, open a map, expand details or remove the offer. onActivityCreated builds the database
 * helper, adapter and image loader, then setAdapterData copies each saved-offer row into an Offer
 * for the adapter. getView queries the vendor, location and offer rows again for every row it
 * draws. A connectivity receiver slides a header message in when the network drops and out when it
 * returns. onCreateView must run first, because onActivityCreated uses lv and btnCloseMsg.
 */
package com.obdavik.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdavik.R;
import com.obdavik.Redeem;
import com.obdavik.library.DBHelper;
import com.obdavik.library.Global;
import com.obdavik.library.ImageLoader;
import com.obdavik.objectitem.Offer;
import com.obdavik.service.NetworkReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SavedOffersFragment extends Fragment implements NetworkReceiver.NetworkReceiverListener {
	
	ListView lv;
	SavedOfferAdapter adapter; 
	/**
	 * Opened in onActivityCreated and closed in onDestroyView. Every query from setAdapterData,
	 * getView and the click listeners goes through it.
	 */
	DBHelper helper;
	
	ImageLoader imageLoader;
	Typeface roboto_light;
	
	private NetworkReceiver networkStateReceiver;
	View mv;
	TextView msgText;
	ImageButton btnCloseMsg;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);		
		View rootView = inflater.inflate(R.layout.activity_saved_offer, container, false);		
		// Loaded once per view creation and applied to every text view the rows fill in.
		roboto_light = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");		
		
		lv = (ListView)rootView.findViewById(R.id.savelist);
		TextView txtEmpty = (TextView)rootView.findViewById(android.R.id.empty);
		txtEmpty.setTypeface(roboto_light);
		// The list shows txtEmpty whenever the adapter holds zero offers, for example after the
		// last saved offer is removed.
		lv.setEmptyView(txtEmpty);
		
		mv = rootView.findViewById(R.id.msgLayout);
		msgText = (TextView)rootView.findViewById(R.id.MsgText);
		btnCloseMsg = (ImageButton)rootView.findViewById(R.id.imgBtnMsgClose);
		
		getActivity().getActionBar().setTitle("Saved offers");
		
		return rootView;		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// Registered here and unregistered in onDestroyView; the two must stay paired or the
		// receiver leaks from the activity.
		networkStateReceiver = new NetworkReceiver(getActivity());
		networkStateReceiver.addListener(this);		
		getActivity().registerReceiver(networkStateReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

		helper = new DBHelper(getActivity());
		adapter = new SavedOfferAdapter(getActivity());
		
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
			
		lv.setAdapter(adapter);
		setAdapterData();
		
		btnCloseMsg.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				hideHeaderMsg();
			}
		});
	}

	/**
	 * Rebuilds the list from scratch. Clearing first keeps repeated calls, such as the one after a
	 * removal, from duplicating rows. IDs are stored as strings and parsed back with
	 * Long.parseLong in getView, so a non-numeric value would throw there.
	 */
	public void setAdapterData()
	{
		adapter.clear();
		
		Cursor c = helper.getSavedOffers();
		
		// The count check is needed because the do-while reads the current row before testing
		// moveToNext, and an empty cursor has no first row.
		if(c.getCount() > 0)
		{
			c.moveToFirst();
			
			do 
			{
				Offer ofr = new Offer();
				
				ofr.OfferID = String.valueOf(helper.getOfferID(c));
				ofr.OfferDesc = String.valueOf(helper.getOfferDescription(c));
				ofr.LocationID = String.valueOf(helper.getLocationID(c));
				ofr.VendorID = String.valueOf(helper.getVendorID(c));
				// Kept as raw strings; getView parses both as yyyy-MM-dd.
				ofr.StartDate = helper.getStartDate(c);
				ofr.ValidTill = helper.getValidDate(c);
				
				adapter.add(ofr);
				
			}while(c.moveToNext());
		}
		c.close();
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Passes simple_list_item_1 to the base class, but getView inflates list_save itself, so that
	 * base layout is never used for rows.
	 */
	class SavedOfferAdapter extends ArrayAdapter<Offer> {

		public SavedOfferAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
			// Defaults to "POST", so a row whose vendor row is missing gets a disabled redeem
			// button.
			String mrcType = "POST";
			
			if(v == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				v = inflater.inflate(R.layout.list_save, parent, false);				
			}
			
			final Offer savedOffer = getItem(position);
			
			// Two cursors are opened for each row drawn, and each is closed once its fields are
			// read.
			Cursor VC = helper.getVendorById(Long.parseLong(savedOffer.VendorID));
			Cursor LC = helper.getLocationsById(Long.parseLong(savedOffer.LocationID));
			
			// Vendor and location fields are set from their rows when they exist; otherwise they are
			// cleared, so a recycled row does not keep the previous offer's vendor and location.
			if(VC.getCount() > 0)
			{
				VC.moveToFirst();
				
				ImageView icon = (ImageView) v.findViewById(R.id.list_image);
				// Keyed by vendor ID and Global.LOGO, with no_logo shown as the fallback image.
				imageLoader.DisplayImage("http://www.offers-portal.example/Handler.ashx?requestfor=0&vendorid=", icon, R.drawable.no_logo, Long.parseLong(savedOffer.VendorID), Global.LOGO);
				
				TextView txtVendor = (TextView) v.findViewById(R.id.vendor);
				txtVendor.setText(helper.getVendorName(VC));
				txtVendor.setTypeface(roboto_light);
				
				mrcType =  helper.getVendorType(VC);
			}
			else
			{
				((ImageView) v.findViewById(R.id.list_image)).setImageResource(R.drawable.no_logo);
				((TextView) v.findViewById(R.id.vendor)).setText("");
			}
			VC.close();
			
			if(LC.getCount() > 0)
			{
				LC.moveToFirst();
				
				TextView txtLocation = (TextView) v.findViewById(R.id.location);
				txtLocation.setText(helper.getLocationName(LC));
				txtLocation.setTypeface(roboto_light);
				
				TextView txtAddress = (TextView) v.findViewById(R.id.txtAddress);
				txtAddress.setText(helper.getAddress(LC));
				txtAddress.setTypeface(roboto_light);

				TextView txtPhone = (TextView) v.findViewById(R.id.txtPhoneNumber);
				txtPhone.setText(helper.getContact(LC));
				txtPhone.setTypeface(roboto_light);
			}
			else
			{
				((TextView) v.findViewById(R.id.location)).setText("");
				((TextView) v.findViewById(R.id.txtAddress)).setText("");
				((TextView) v.findViewById(R.id.txtPhoneNumber)).setText("");
			}
			LC.close();
			
			final TextView txtOffer = (TextView) v.findViewById(R.id.offer);
			txtOffer.setText(savedOffer.OfferDesc);
			txtOffer.setTypeface(roboto_light);
			
			final RelativeLayout layoutDetails = (RelativeLayout) v.findViewById(R.id.layout_details);
			
			ImageButton imgRedeem = (ImageButton) v.findViewById(R.id.imgBtnRedeem);
			imgRedeem.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					// Re-reads the redeem flag at tap time instead of trusting the state from when
					// the row was drawn, so an offer redeemed since then does not start Redeem
					// again.
					Cursor cur = helper.getOfferById(Long.parseLong(savedOffer.OfferID));
	            	cur.moveToFirst();
	            	
	            	if(helper.getRedeemFlag(cur) == 0)
	            	{
						// The three IDs are passed as strings under the keys offerId, locId and
						// vendorId.
						Intent iRedeem = new Intent(getActivity(), Redeem.class); 					
						iRedeem.putExtra("offerId", String.valueOf(helper.getOfferID(cur)));
						iRedeem.putExtra("locId", String.valueOf(helper.getLocationID(cur)));
						iRedeem.putExtra("vendorId", String.valueOf(helper.getVendorID(cur)));
						startActivity(iRedeem);	
	            	}
	            	cur.close();
				}
			});
			
			Cursor cur = helper.getOfferById(Long.parseLong(savedOffer.OfferID));
        	cur.moveToFirst();
        	
			// Redeeming is only offered for non-"POST" vendors and offers not yet redeemed
			if(mrcType.equals("POST") || helper.getRedeemFlag(cur) > 0)
			{
				imgRedeem.setImageResource(R.drawable.redeem_off);
				// setOnClickListener above makes the button clickable, so this must come after it
				// to take effect.
				imgRedeem.setClickable(false);
			}
			else
			{
				imgRedeem.setImageResource(R.drawable.redeem_on);
				imgRedeem.setClickable(true);
			}
			cur.close();
			
			TextView txtValidTill = (TextView) v.findViewById(R.id.validTill);
			txtValidTill.setTypeface(roboto_light);
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			SimpleDateFormat ssdf = new SimpleDateFormat("dd-MMM", Locale.US);
			
			try 
			{
				Date sDate = sdf.parse(savedOffer.StartDate);
				Date validDate = sdf.parse(savedOffer.ValidTill);
				
				// Formatting and re-parsing drops the time of day, leaving today at midnight.
				// Because the test is after(), an offer stays valid through the whole of its
				// ValidTill day and shows as expired from the next day on.
				Date CurrDate = sdf.parse(sdf.format(new Date()));
				
				if(CurrDate.after(validDate))
				{
					ImageView eImg = ((ImageView) v.findViewById(R.id.expiredInd));
					eImg.setVisibility(View.VISIBLE);
					
					// An expired offer hides the redeem button entirely, whatever its redeem flag
					// says.
					imgRedeem.setVisibility(View.GONE);
				}
				else
				{
					ImageView eImg = ((ImageView) v.findViewById(R.id.expiredInd));
					eImg.setVisibility(View.GONE);
					
					imgRedeem.setVisibility(View.VISIBLE);
				}
				
				// Both dates are shown as day plus a short US-English month name, joined by " To
				// ".
				txtValidTill.setText(ssdf.format(sDate) + " To " + ssdf.format(validDate));
				
			} catch (Exception e) {
				// A parse failure is only printed, and the rest of the row setup still runs.
				e.printStackTrace();
			}
			
			final ImageButton imgExpand = (ImageButton) v.findViewById(R.id.imgBtnExpand);
			imgExpand.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					// The button's own activated state records whether the row is expanded, and
					// each tap flips it.
					v.setActivated(!v.isActivated());
					
					if(v.isActivated())
					{						
						((ImageButton)v).setImageResource(R.drawable.slideup);
							
						txtOffer.setSingleLine(false);
						layoutDetails.setVisibility(View.VISIBLE);
					}
					else
					{
						((ImageButton)v).setImageResource(R.drawable.slidedown);
							
						txtOffer.setSingleLine(true);
						layoutDetails.setVisibility(View.GONE);
					}
				}
			});
			
			ImageButton imgMap = (ImageButton)v.findViewById(R.id.imgBtnMap);
			imgMap.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					Cursor lc = helper.getLocationsById(Long.parseLong(savedOffer.LocationID));
					lc.moveToFirst();
					
					double latitude = helper.getLatitude(lc);
					double longitude = helper.getLongitude(lc);
					lc.close();
					
					// Locale.ENGLISH keeps a decimal point rather than a comma in the coordinates,
					// so the URI stays parseable.
					String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f", latitude, longitude);
					  
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
						
					// Without this check, startActivity would throw ActivityNotFoundException when
					// no installed app can view the URI.
					if(intent.resolveActivity(getActivity().getPackageManager()) != null)
					{
						startActivity(intent);
					}						
				}
			});
			
			ImageButton imgRemove = (ImageButton)v.findViewById(R.id.imgBtnRemove);
			imgRemove.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					showConfirmationAlert(savedOffer.OfferID);
				}
			});
			
			return v;
		}
	}

	/**
	 * "Yes" deletes the saved row and reloads the whole list through setAdapterData. "No" only
	 * dismisses the dialog.
	 */
	public void showConfirmationAlert(final String offerid)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("ofzone");
        builder.setMessage("Are you sure you want to remove this offer ?");
        
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				helper.unsaveOffer(Long.parseLong(offerid));
				setAdapterData();
			}
		});
        
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
        
        builder.create().show();
	}

	@Override
	public void onDestroyView() {
		
		// Runs before helper is closed and before super.onDestroyView, while getActivity() is still
		// available.
		getActivity().unregisterReceiver(networkStateReceiver);
		
		if(helper != null)
	    {
	    	helper.close();
	    }
	    
	    super.onDestroyView();
	}
	
	/**
	 * Animates only while the message is visible, so repeated network-available events or close
	 * taps do nothing. The view slides up by its own height and ends as GONE.
	 */
	public void hideHeaderMsg() 
    {
        if (mv.getVisibility() == View.VISIBLE)
        	Global.slideToTop(mv, View.GONE, -mv.getHeight());
    }

    /**
     * The text is set and the view made visible before the slide, so it animates in with its new
     * message and ends at offset 0.
     */
    public void showHeaderMsg(String Msg) 
    {
        msgText.setText(Msg);
        
        mv.setVisibility(View.VISIBLE);
        Global.slideToBottom(mv, View.VISIBLE, 0);
    }
    
	/**
	 * Called by NetworkReceiver, which this fragment registered with in onActivityCreated.
	 */
	public void onNetworkAvailable() {
		hideHeaderMsg();
	}

	public void onNetworkUnavailable() {
		showHeaderMsg("Not connected to Internet");
	}
}
