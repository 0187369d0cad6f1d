/*
 * Lists offers the user has redeemed, read from the local database, and collects a star rating for
 * each one. Tapping a row opens a dialog whose star touches set the shared rating field, which the
 * OK button then reads. If a star was chosen, AsyncCall sends vendor, location, offer and rating
 * to the web service off the UI thread. A positive reply sets the offer's redeem flag to 2 and
 * reloads the list. A row's close button instead sets the flag to 3 and reloads. Each reload swaps
 * in a new helper, cursor and adapter, and the holders and task use whichever helper is current.
 */
package com.obdavik.fragments;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavik.R;
import com.obdavik.library.DBHelper;
import com.obdavik.library.Global;
import com.obdavik.library.ImageLoader;
import com.obdavik.objectitem.DataObject;
import com.obdavik.service.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Feedback extends Fragment
{
	DBHelper helper;
	Cursor model;
	ListView lv;
	FeedbackAdapter adapter;
	Typeface roboto_light;
	ImageLoader imageLoader;
	TextView txtEmpty;
	/**
	 * Shared between the dialog's touch listener (writer) and OK button (reader); 0 means no star
	 * has been picked.
	 */
	int rating = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.activity_feedback, container, false);
		txtEmpty = (TextView) rootView.findViewById(android.R.id.empty);
		lv = (ListView) rootView.findViewById(android.R.id.list);
		getActivity().getActionBar().setTitle("Feedback");
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		roboto_light = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
		txtEmpty.setTypeface(roboto_light);
		lv.setEmptyView(txtEmpty);
		// Tapping a row opens the rating dialog for its offer (the row id is the offer id)
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showRatingDialog(id);
			}
		});
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		showFeedback();
	}
	
	/**
	 * A new helper, cursor and adapter are made on every reload, including after a rating or a
	 * dismissal; the previous cursor and helper are closed once the new adapter is set.
	 */
	public void showFeedback(){
		DBHelper oldHelper = helper;
		Cursor oldModel = model;
		helper = new DBHelper(getActivity());
		model = helper.getRedeemedOffers();
		adapter = new FeedbackAdapter(model);
		lv.setAdapter(adapter);
		// Both old values are null on the first load, so only later reloads close the previous
		// cursor and helper.
		if(oldModel != null)
		{
			oldModel.close();
			oldHelper.close();
		}
	}
	
	@SuppressWarnings("deprecation")
	public void showRatingDialog(long id){
		// Reset so a choice left over from an earlier dialog cannot pass the rating > 0 check.
		rating = 0;
		final Dialog dialog = new Dialog(getActivity());
		final long ID = id;
		dialog.setContentView(R.layout.vendor_rating);
		dialog.setTitle("ofzone");
		final RatingBar vendorRating = (RatingBar) dialog.findViewById(R.id.ratingbarVendor);
		
		dialog.show();
		Button declineButton = (Button) dialog.findViewById(R.id.btnCancel);
		declineButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Cancel closes the dialog and also pops this fragment's back stack entry at once,
				// leaving the screen.
				getActivity().getSupportFragmentManager().popBackStackImmediate();
			}
		});
		Button btnOk = (Button) dialog.findViewById(R.id.btnRate);
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// The tapped offer's row supplies the vendor, location and offer ids; moveToFirst
				// expects the id to exist.
				Cursor c = helper.getOfferById(ID);
				c.moveToFirst();
				// With no star chosen the dialog stays open and only a toast is shown.
				if(rating > 0){
					// Argument order is call name, vendor id, location id, offer id and rating,
					// matching indexes 0 to 4 read in doInBackground.
					new AsyncCall().execute("setRating", String.valueOf(helper.getVendorID(c)), String.valueOf(helper.getLocationID(c)), String.valueOf(helper.getOfferID(c)), String.valueOf(rating));
					dialog.dismiss();
				}
				else{
					Toast.makeText(getActivity().getApplicationContext(), "Please select a star", Toast.LENGTH_SHORT).show();
				}
				c.close();
			}
		});
		
		vendorRating.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				TextView txtRating = (TextView) dialog.findViewById(R.id.txtRating);
				txtRating.setTypeface(roboto_light);
				// The cast drops any fraction, so 3.5 becomes 3 and shows "Average"; 0 matches no
				// case and leaves the label unchanged.
				rating = (int) ((RatingBar) v).getRating();
				switch(rating)
				{
					case 1: txtRating.setText("Very Poor");
							break;
					case 2: txtRating.setText("Poor");
							break;
					case 3: txtRating.setText("Average");
							break;
					case 4: txtRating.setText("Good");
							break;
					case 5: txtRating.setText("Very Good");
							break;
				}
				v.performClick();
				// Returning false leaves the touch for the RatingBar itself to handle, so the
				// stars still move.
				return false;
			}
		});
	}
	
	class AsyncCall extends AsyncTask<String, Void, String>
	{
		/**
		 * Kept so onPostExecute knows which call produced the result.
		 */
		String callParam = "";
		// offer being rated, so the right row is flagged once the call succeeds
		String offerId = "";
		@Override
		protected String doInBackground(String... params) {
			callParam = params[0];
			ArrayList<DataObject> param = new ArrayList<DataObject>();
			
			// Only "setRating" fills the parameter list; any other call name is sent with an empty
			// list.
			if(callParam.equals("setRating"))
			{
				offerId = params[3];
				param.add(new DataObject("customerId", helper.getUserId()));
				param.add(new DataObject("vendorId",params[1]));
				param.add(new DataObject("locId",params[2]));
				param.add(new DataObject("offerId",params[3]));
				param.add(new DataObject("rating",params[4]));
			}
			
			// The returned string is handed to onPostExecute on the UI thread.
			return WebService.invokeOzService(param, callParam);
		}

		@Override
		public void onPreExecute() {
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onPostExecute(String result) {
			// A "NONE" result is ignored entirely.
			if(!result.equals("NONE"))
			{
				if(callParam.equals("setRating"))
				{
					// A positive result marks the offer with redeem flag 2 and, while the screen
					// is still shown, reloads the list. "0" only shows a toast. Negative numbers
					// do nothing.
					if(Integer.parseInt(result) > 0)
					{
						helper.setRedeemFlag(offerId,2);
						// The flag is written even after the fragment is detached; the isAdded
						// check only guards the toast and reload, which need getActivity.
						if(!isAdded())
							return;
						Toast.makeText(getActivity().getApplicationContext(), "Thanks for your feedback", Toast.LENGTH_SHORT).show();
						showFeedback();
					}
					else if(result.equals("0") && isAdded())
					{
						Toast.makeText(getActivity().getApplicationContext(), "unable to give rating.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
	
	class FeedbackAdapter extends CursorAdapter
	{

		public FeedbackAdapter(Cursor c) {
			super(getActivity(), c, FLAG_REGISTER_CONTENT_OBSERVER);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View row = getActivity().getLayoutInflater().inflate(R.layout.list_feedback, parent, false);
			FeedbackHolder holder = new FeedbackHolder(row);
			row.setTag(holder);
			return row;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			FeedbackHolder holder = (FeedbackHolder) view.getTag();
			holder.populateFrom(cursor);
		}
	}
	
	class FeedbackHolder
	{
		private ImageView icon = null;
		private TextView txtVendor = null;
		private TextView txtOffer = null;
		private TextView txtRedeemDate = null;
		private ImageButton closeBtn = null;
		private RatingBar ratingBar = null;
		
		FeedbackHolder(View row){
			icon = (ImageView) row.findViewById(R.id.list_image);
			txtVendor = (TextView) row.findViewById(R.id.txtVendor);
			txtOffer = (TextView) row.findViewById(R.id.txtOffer);
			txtRedeemDate = (TextView) row.findViewById(R.id.redeemDate);
			closeBtn = (ImageButton) row.findViewById(R.id.imgClose);
			ratingBar = (RatingBar) row.findViewById(R.id.ConsumerRating);
			txtVendor.setTypeface(roboto_light);
			txtOffer.setTypeface(roboto_light);
			txtRedeemDate.setTypeface(roboto_light);
		}
		
		public void populateFrom(Cursor c){
			// A second cursor, found by the row's vendor id, supplies the vendor name and average
			// rating; it is closed as soon as those are read.
			Cursor vc = helper.getVendorById(helper.getVendorID(c));
			vc.moveToFirst();
			imageLoader.DisplayImage("http://www.vendorapp.example/Handler.ashx?requestfor=0&vendorid=", icon, R.drawable.no_logo, helper.getVendorID(c), Global.LOGO);
			txtVendor.setText(helper.getVendorName(vc));
			ratingBar.setRating(helper.getRating(vc));
			vc.close();
			// The stored redeem timestamp is parsed with the first pattern and shown in
			// day-month-year form; on a parse failure the stack trace is printed and the date text
			// is left unchanged.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
			SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
			try {
				Date redeemDate = sdf.parse(helper.getRedeemDate(c));
				txtRedeemDate.setText(sdfDate.format(redeemDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			txtOffer.setText(helper.getOfferDescription(c));
			// Captured per bind, so a recycled row's close button always acts on the offer it now
			// shows.
			final long ofrId = helper.getOfferID(c);
			closeBtn.setOnClickListener(new View.OnClickListener()
			{			
				@Override
				public void onClick(View v) {
					// Flag 3 is written for this offer before the list is reloaded from a fresh
					// query.
					helper.setRedeemFlag(String.valueOf(ofrId), 3);
					showFeedback();
				}
			});
		}
	}
}
