/*
 * Redeems one offer by sending a 4-character code to the web service, then asks the user for a 1–5
 * star vendor rating and sends that too. The submit button starts an AsyncCall with "redeemOffer";
 * a positive reply sets the offer's local redeem flag to 1 and opens the rating dialog, whose Rate
 * button starts an AsyncCall with "setRating"; a positive reply there sets the flag to 2 and
 * closes the screen. The offer, location and vendor ids come from the launching intent's extras,
 * and the customer id comes from DBHelper. A connectivity receiver shows or hides a header banner
 * while the screen is open.
 */
package com.obdavik;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavik.library.DBHelper;
import com.obdavik.library.Global;
import com.obdavik.objectitem.DataObject;
import com.obdavik.service.NetworkReceiver;
import com.obdavik.service.WebService;

import java.util.ArrayList;

public class Redeem extends Activity implements NetworkReceiver.NetworkReceiverListener {

	/**
	 * Registered in onCreate and unregistered in onDestroy, so each registration has exactly one
	 * matching unregister.
	 */
	private NetworkReceiver networkStateReceiver;
	EditText txtCode;
	Typeface roboto_light;
	/**
	 * The rating dialog; onPostExecute of a "setRating" call dismisses it, which works because
	 * that call is only started from this dialog's Rate button.
	 */
	Dialog dialog;
	/**
	 * Written by the star bar's touch listener and read by doInBackground as the "rating" value;
	 * it stays 0 until the bar is touched, and the Rate button refuses 0.
	 */
	int rating = 0;
	DBHelper helper;

	@Override
     protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.redeem);
    	
    	networkStateReceiver = new NetworkReceiver(this);
		networkStateReceiver.addListener(this);
	    // Connectivity broadcasts reach onNetworkAvailable and onNetworkUnavailable, which hide or
	    // show the "Not connected" banner.
	    this.registerReceiver(networkStateReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

    	helper = new DBHelper(this);
    	txtCode = (EditText) findViewById(R.id.txtCode);
    	roboto_light = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
    	Button btnCancel = (Button) findViewById(R.id.btnCancel);
    	btnCancel.setTypeface(roboto_light);
    	btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Redeem.this.finish();
			}
		});
    	ImageButton iClose = (ImageButton) findViewById(R.id.imgBtnMsgClose);
		 iClose.setOnClickListener(new OnClickListener(){
			 public void onClick(View v){
				 hideHeaderMsg();
			}			
		 });
		 
		 Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
		 btnSubmit.setTypeface(roboto_light);
		 btnSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trimmed text must be exactly 4 characters: " 12AB " passes, while "123" or
				// "12345" gets the toast and no request is made.
				if(txtCode.getText().toString().trim().length() == 4){
					new AsyncCall().execute("redeemOffer");					
				}else{
					Toast toast = Toast.makeText(getApplicationContext(), "Invalid offer code", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
					toast.show();
				}
			}
		});
    }
	/**
	 * Cancel closes both the dialog and the activity without rating; Rate sends the rating only
	 * once a star has been picked.
	 */
	public void showRatingDialog() {
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.vendor_rating);
		dialog.setTitle("ofzone");
		RatingBar vendorRating = (RatingBar) dialog
				.findViewById(R.id.ratingbarVendor);
		dialog.show();
		Button dButton = (Button) dialog.findViewById(R.id.btnCancel);
		dButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				Redeem.this.finish();
			}
		});

		Button btnOk = (Button) dialog.findViewById(R.id.btnRate);
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (rating > 0) {
					new AsyncCall().execute("setRating");					
				} else {
					Toast.makeText(getApplicationContext(),
							"Please select a star", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// The cast to int drops any fraction, so 3.5 stars becomes 3 and shows "Average". This
		// listener runs before the bar's own touch handling, so each event reads the rating left
		// by the previous event. Returning false lets the bar still process the touch and redraw
		// its stars.
		vendorRating.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				TextView txtRating = (TextView) dialog.findViewById(R.id.txtRating);
				txtRating.setTypeface(roboto_light);
				rating = (int) ((RatingBar) v).getRating();				
				switch(rating){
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
			 	// Any other value, such as 0, leaves the label unchanged.
			 	default:
			 				
				}
				v.performClick();
				return false;
			}
		});
	}

	@Override
	public void onDestroy() {
		// Unregistering here pairs with the registerReceiver call in onCreate.
		unregisterReceiver(networkStateReceiver);
		if(helper != null){
			helper.close();
		}
		super.onDestroy();
	}

	@Override
	public void onNetworkAvailable() {
		hideHeaderMsg();		
	}

	@Override
	public void onNetworkUnavailable() {
		showHeaderMsg("Not connected to Internet");		
	}
	public void showHeaderMsg(String Msg)
	{
		TextView msgText = (TextView)findViewById(R.id.MsgText);
		msgText.setTypeface(roboto_light);
		  msgText.setText(Msg);
		   View v = findViewById(R.id.msgLayout);
		   // Slides the banner in from the top and makes it visible.
		   Global.slideToBottom(v,View.VISIBLE,0);		
	}
	public void hideHeaderMsg(){
		
		View mv = findViewById(R.id.msgLayout);
		// Hides the banner only if it is showing, sliding it up by its own height so it moves
		// fully out of view.
		if(mv.getVisibility() == View.VISIBLE){
			Global.slideToTop(mv,View.GONE,-mv.getHeight());
		}		
	}
	/**
	 * Each instance runs one request, and its argument selects the request type. onPreExecute
	 * shows a progress dialog that cannot be cancelled, doInBackground builds the parameter list
	 * and calls the service, and onPostExecute reads the reply on the UI thread.
	 */
	class AsyncCall extends AsyncTask<String, Void, String> {

		private ProgressDialog progressDialog = null ;
		String callParam = "";

		@Override
		protected String doInBackground(String... params) {
			// Kept in a field so onPostExecute knows which request the result belongs to.
			callParam = params[0];
			ArrayList<DataObject> param = new ArrayList<DataObject>();

			// Both requests send the same customer, offer, location and vendor ids; "redeemOffer"
			// adds the typed code and "setRating" adds the star count.
			if(callParam.equals("redeemOffer")){
				param.add(new DataObject("customerId", helper.getUserId()));
				param.add(new DataObject("offerId", getIntent().getStringExtra("offerId")));
				param.add(new DataObject("locId", getIntent().getStringExtra("locId")));
				param.add(new DataObject("vendorId",getIntent().getStringExtra("vendorId")));
				param.add(new DataObject("code", txtCode.getText().toString()));
				
			}else if(callParam.equals("setRating")){
				param.add(new DataObject("customerId", helper.getUserId()));
				param.add(new DataObject("locId", getIntent().getStringExtra("locId")));
				param.add(new DataObject("vendorId",getIntent().getStringExtra("vendorId")));
				param.add(new DataObject("offerId",getIntent().getStringExtra("offerId")));				
				param.add(new DataObject("rating", String.valueOf(rating)));
				
			}
			// The same string names the service method; any other argument sends an empty
			// parameter list.
			return WebService.invokeOzService(param, callParam);
		}

		@Override
		public void onPreExecute() {
			progressDialog = new ProgressDialog(Redeem.this);
			progressDialog.setMessage("Processing...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public void onPostExecute(String result) {			
			// The progress dialog is dismissed before any branch, so it closes whether the call
			// succeeds or fails.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// "NONE" gives the generic failure toast. Any other reply is read as an integer: a
			// value above 0 means success and "0" means rejection, while a negative number shows
			// nothing.
			if(!result.equals("NONE")){
				if(callParam.equals("redeemOffer")){
					if (Integer.parseInt(result) > 0) {
						// Flag 1 marks the offer as redeemed; the rating step later raises it to
						// 2.
						helper.setRedeemFlag(getIntent().getStringExtra("offerId"), 1);
						showRatingDialog();
						
					} else if (result.equals("0")) {
						Toast toast = Toast.makeText(getApplicationContext(), "Invalid offer code", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
						toast.show();
					} 
				}else if(callParam.equals("setRating")){
					if (Integer.parseInt(result) > 0) {
						Toast.makeText(getApplicationContext(), "Thanks for your feedback",Toast.LENGTH_SHORT).show();
						helper.setRedeemFlag(getIntent().getStringExtra("offerId"), 2);
						dialog.dismiss();
						Redeem.this.finish();
					}else if (result.equals("0")) {
						// The dialog closes but the activity stays open, so the user remains on
						// the redeem screen.
						dialog.dismiss();
						Toast.makeText(getApplicationContext(), "unable to give rating.", Toast.LENGTH_SHORT).show();
					}											
				}
			}else{
				Toast.makeText(getApplicationContext(), "Problem occured.", Toast.LENGTH_SHORT).show();
			}			
		}
	}
}
