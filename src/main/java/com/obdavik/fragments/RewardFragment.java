/*
 * Shows the user's accumulated and redeemable reward points and a list of rewards, and lets the
 * user redeem one for a phone recharge. onActivityCreated starts three AsyncCall tasks
 * ("getUserPoints", "getUserPointsRed", "getRewards") and registers a connectivity receiver whose
 * callbacks slide a status header in or out. Each task keeps its own callParam, and onPostExecute
 * uses it to update the point labels, userPoints and the DBHelper, or to build the reward list
 * with generateList. Tapping a reward compares its cost with userPoints, then either opens a
 * phone-number dialog that sends "setRewardRequest" or shows a shortfall message. A successful
 * request triggers both point fetches again.
 */
package com.obdavik.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavik.R;
import com.obdavik.library.DBHelper;
import com.obdavik.library.Global;
import com.obdavik.objectitem.DataObject;
import com.obdavik.service.NetworkReceiver;
import com.obdavik.service.WebService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardFragment extends Fragment implements
		NetworkReceiver.NetworkReceiverListener {
	ListView lv;
	/**
	 * Backs the adapter. Because of the header row, list position n maps to index n-1.
	 */
	List<RewardItem> rewardItem = new ArrayList<RewardItem>();
	RewardAdapter rewardAdapter;
	DBHelper helper;
	/**
	 * Redeemable points, set only from the "getUserPointsRed" reply. It stays 0 until that reply
	 * arrives, so earlier taps are refused unless a reward costs 0 or less.
	 */
	int userPoints;
	ProgressDialog pDialog;
	TextView emptyTxt,msgText;
	TextView txtTitleRed, txtTitleAcc, txtRedPoints, txtAccPoints;
	Typeface roboto_light, roboto_Bold;
	ProgressBar progressBar1;
	View mv;
	ImageButton btnCloseMsg;
	private NetworkReceiver networkStateReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.activity_reward_points,
				container, false);

		helper = new DBHelper(getActivity());

		roboto_light = Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/Roboto-Light.ttf");
		roboto_Bold = Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/Roboto-Bold.ttf");
		txtTitleRed = (TextView) rootView.findViewById(R.id.txtTitleRed);
		txtTitleAcc = (TextView) rootView.findViewById(R.id.txtTitleAcc);
		txtRedPoints = (TextView) rootView.findViewById(R.id.txtRedPoints);
		txtAccPoints = (TextView) rootView.findViewById(R.id.txtAccPoints);
		progressBar1 = (ProgressBar) rootView.findViewById(R.id.progressBar1);
		emptyTxt = (TextView) rootView.findViewById(android.R.id.empty);
		TextView txtTag = (TextView) rootView.findViewById(R.id.txtTag);
		lv = (ListView)rootView.findViewById(android.R.id.list);
		
		txtTag.setTypeface(roboto_light);		
		
		//Set header for alert message
		mv = rootView.findViewById(R.id.msgLayout);
		msgText = (TextView) rootView.findViewById(R.id.MsgText);
		
		// The header is inflated with lv as its parent but not attached; addHeaderView then makes
		// it list position 0, which the item click handler skips.
		View v = inflater.inflate(R.layout.reward_header, lv, false);
		TextView txtHeaderlbl = (TextView)v.findViewById(R.id.txtHeader);		
		TextView txtPointlbl = (TextView)v.findViewById(R.id.txtPoints);
		txtHeaderlbl.setTypeface(roboto_Bold);
		txtPointlbl.setTypeface(roboto_Bold);
		lv.addHeaderView(v);
		
		btnCloseMsg=(ImageButton) rootView.findViewById(R.id.imgBtnMsgClose);
		
		getActivity().getActionBar().setTitle("Rewards");

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		networkStateReceiver = new NetworkReceiver(getActivity());
		networkStateReceiver.addListener(this);
		// Registered here and unregistered in onDestroyView; the two calls must stay paired, or the
		// receiver is unregistered twice or never.
		getActivity().registerReceiver(networkStateReceiver,
				new IntentFilter(
						ConnectivityManager.CONNECTIVITY_ACTION));

		// The three requests run as separate tasks and are handled independently when each
		// completes.
		if (Global.isNetworkAvailable(getActivity())) {
			new AsyncCall().execute("getUserPoints");
			new AsyncCall().execute("getUserPointsRed");
			new AsyncCall().execute("getRewards");
		} else {
			Toast.makeText(getActivity(), "Network not available.",
					Toast.LENGTH_SHORT).show();
		}

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position 0 is the list header
				if (position < 1)
					return;
				// For example, tapping position 3 selects rewardItem.get(2).
				RewardItem rItem = rewardItem.get(position-1);

				// For example, with 500 redeemable points, a 300-point reward opens the
				// confirmation dialog and a 600-point reward shows the shortfall message.
				if (userPoints >= rItem.Points)
					showConfirmationDialog(rItem.offerId);
				else
					displayDialog("We are sorry, but you do not have enough points to redeem.\nPlease try again when you have accumulated more points");
			}

		});

		txtTitleRed.setTypeface(roboto_light);
		txtTitleAcc.setTypeface(roboto_light);
		txtRedPoints.setTypeface(roboto_Bold);
		txtAccPoints.setTypeface(roboto_Bold);
		emptyTxt.setTypeface(roboto_light);
		// The empty view stays visible while the adapter is empty, and its text is replaced when
		// no rewards can be loaded.
		lv.setEmptyView(emptyTxt);
		
		btnCloseMsg.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				hideHeaderMsg();			
			}
		});
	}

	private void generateList(String values) {
		// "NO_REWARD" is the reply for no rewards. Otherwise the reply must be a JSON object with
		// a "REWARD" array of OFFER_ID, REWARD_DESC and REQ_POINT entries.
		if (!values.equals("NO_REWARD")) {
			try {
				JSONObject obj = new JSONObject(values);
				JSONArray rewardArr = obj.getJSONArray("REWARD");

				// An empty array leaves the current list untouched. A non-empty one clears the
				// list first, so repeated loads do not duplicate entries.
				if (rewardArr.length() > 0) {
					rewardItem.clear();
					for (int index = 0; index < rewardArr.length(); index++) {
						JSONObject rObj = rewardArr.getJSONObject(index);

						rewardItem.add(new RewardItem(rObj.getLong("OFFER_ID"), rObj
								.getString("REWARD_DESC"), rObj
								.getInt("REQ_POINT")));
					}

					rewardAdapter = new RewardAdapter(getActivity(), rewardItem);
					lv.setAdapter(rewardAdapter);
				}

			} catch (JSONException e) {

				e.printStackTrace();
				// A JSON parse failure shows the same empty-list text as the "NO_REWARD" case.
				emptyTxt.setText("Rewards coming soon. Please come back later.");
			}
		} else
			emptyTxt.setText("Rewards coming soon. Please come back later.");
	}

	public void showConfirmationDialog(final long offerid) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.dialog_rewardrc);
		dialog.setTitle("ofzone");

		Button btnOk = (Button) dialog.findViewById(R.id.btnSubmit);
		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		final EditText txtPhone = (EditText) dialog.findViewById(R.id.txtPhone);
		TextView txtTag = (TextView) dialog.findViewById(R.id.txtTag);
		
		txtTag.setTypeface(roboto_light);
		btnOk.setTypeface(roboto_light);
		btnCancel.setTypeface(roboto_light);
		txtPhone.setTypeface(roboto_light);
		// The phone field is pre-filled with the number stored in DBHelper, and the user can edit
		// it.
		txtPhone.setText(helper.getUserNumber());
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String phone = txtPhone.getText().toString().trim();				
				
				// Exactly 10 characters are required after trimming the ends. Inner spaces count,
				// so "98765 43210" (11 characters) is rejected.
				if(phone.trim().length() == 10){
					// The argument order must match the params[1] to params[3] reads in
					// doInBackground: customer id, offer id, phone.
					new AsyncCall().execute("setRewardRequest",helper.getUserId(),String.valueOf(offerid),phone);					
							
					pDialog = new ProgressDialog(getActivity());
			        pDialog.setMessage("Please wait...");
			        pDialog.setIndeterminate(false);
			        pDialog.setCancelable(false);
			        pDialog.show();
			        
					// The confirmation dialog closes at once, while the progress dialog stays
					// until onPostExecute handles "setRewardRequest".
					dialog.dismiss();
				}				
				else
					Toast.makeText(getActivity(),"Invalid phone number", Toast.LENGTH_SHORT).show();				
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();				
			}
		});
		
		dialog.show();
	}
	
	public void displayDialog(String msg) {
		AlertDialog.Builder msgDialog = new AlertDialog.Builder(getActivity());
		msgDialog.setMessage(msg);
		// With cancelling off, only the OK button closes the dialog.
		msgDialog.setCancelable(false);
		msgDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		msgDialog.create().show();

	}
	
	@Override
	public void onDestroyView() {
		// This pairs with the registration in onActivityCreated. The DBHelper created in
		// onCreateView is closed here as well.
		getActivity().unregisterReceiver(networkStateReceiver);
		if (helper != null)
			helper.close();
		super.onDestroyView();
	}
	
	public void hideHeaderMsg(){
		// The slide runs only when the header is visible. It moves the header up by its own height
		// and ends in GONE.
		if (mv.getVisibility() == View.VISIBLE)
			Global.slideToTop(mv, View.GONE, -mv.getHeight());		
	}

	public void showHeaderMsg(String Msg) {
		msgText.setText(Msg);
		// The header is made visible before the slide so it can be animated into place at offset
		// 0.
		mv.setVisibility(View.VISIBLE);
		Global.slideToBottom(mv, View.VISIBLE, 0);		
	}

	@Override
	public void onNetworkAvailable() {
		hideHeaderMsg();
	}

	@Override
	public void onNetworkUnavailable() {
		showHeaderMsg("Not connected to Internet");
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById; the fonts are set once,
	 * when the holder is built.
	 */
	class RewardHolder {
		ImageView imgCode;
		TextView txtReward, txtPoints;

		public RewardHolder(View row) {
			imgCode = (ImageView) row.findViewById(R.id.imgIcon);
			txtReward = (TextView) row.findViewById(R.id.txtRewardName);
			txtPoints = (TextView) row.findViewById(R.id.txtPointWorth);

			txtReward.setTypeface(roboto_light);
			txtPoints.setTypeface(roboto_light);

		}

		public void populate(RewardItem rItem) {
			txtReward.setText(rItem.OfferDesc);
			txtPoints.setText(String.valueOf(rItem.Points));
		}
	}

	class RewardAdapter extends ArrayAdapter<RewardItem> {

		RewardHolder holder;

		public RewardAdapter(Context context, List<RewardItem> rewardList) {
			// The layout passed to super is never used, because getView always inflates
			// list_rewarditem itself.
			super(context, android.R.layout.simple_list_item_1, rewardList);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row gets a new holder stored in its tag, and a recycled row reuses the holder
			// from its tag.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.list_rewarditem, parent, false);
				holder = new RewardHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (RewardHolder) convertView.getTag();
			}

			holder.populate(getItem(position));
			return convertView;
		}

	}

	class RewardItem {
		long offerId;
		String OfferDesc;
		int Points;

		RewardItem(long offerId, String OfferDesc, int Points) {
			this.offerId = offerId;
			this.OfferDesc = OfferDesc;
			this.Points = Points;
		}
	}

	class AsyncCall extends AsyncTask<String, Void, String> {

		String callParam = "";
		ArrayList<DataObject> arrList;

		@Override
		protected String doInBackground(String... params) {
			callParam = params[0];			
			arrList = new ArrayList<DataObject>();
			
			// Both point queries send only the stored customer id; "getRewards" sends an empty
			// list.
			if (callParam.equals("getUserPoints")) {
				arrList.add(new DataObject("customerId", helper.getUserId()));
			} else if (callParam.equals("getUserPointsRed")) {
				arrList.add(new DataObject("customerId", helper.getUserId()));
			} else if (callParam.equals("setRewardRequest")) {
				arrList.add(new DataObject("customerId", params[1]));
				arrList.add(new DataObject("offerId", params[2]));
				arrList.add(new DataObject("phoneno", params[3]));
			}

			return WebService.invokeOzService(arrList,
					callParam);
		}

		@Override
		protected void onPostExecute(String result) {
			if (callParam.equals("getUserPoints")) {
				if (!result.equals("NONE")) {					
					// Integer.parseInt throws if the reply is not an integer string. On "NONE" the
					// label shows "[0]", while the redeemable label below shows "0".
					helper.setTotalPoints(Integer.parseInt(result));
					txtAccPoints.setText(result);
				} else {
					Toast.makeText(getActivity(),
							"Unable to get Points.", Toast.LENGTH_SHORT).show();
					helper.setTotalPoints(0);
					txtAccPoints.setText("[0]");
				}
			}

			if (callParam.equals("getUserPointsRed")) {
				if (!result.equals("NONE")) {					
					// This is the value the item click handler compares against each reward's
					// cost.
					userPoints = Integer.parseInt(result);
					helper.setAvailPoints(Integer.parseInt(result));					
					txtRedPoints.setText(result);
				} else {
					Toast.makeText(getActivity(),
							"Unable to get Points.", Toast.LENGTH_SHORT).show();
					helper.setAvailPoints(0);				
					txtRedPoints.setText("0");
				}
			} else if (callParam.equals("getRewards")) {
				try {
					if (!result.equals("NONE")) {
						generateList(result);
					} else {						
						emptyTxt.setText("Rewards coming soon. Please come back later.");
					}
				} catch (Exception e) {
					emptyTxt.setText("Rewards coming soon. Please come back later.");
				}

			}else if(callParam.equals("setRewardRequest")){
				// pDialog was created in showConfirmationDialog before this task started, so it is
				// set by the time this reply arrives.
				pDialog.dismiss();
				
				if(result.equals("1"))
				{
					displayDialog("We have received your recharge request. Your number will be recharged within 24 hours.\nIf due to some technical issue, your recharge is not done successfully, the reward points will be credited back to your account.");
					// Both point values are fetched again so the labels and userPoints reflect the
					// redemption.
					new AsyncCall().execute("getUserPoints");
					new AsyncCall().execute("getUserPointsRed");
				}
				else
				{
					Toast.makeText(getActivity(), "Unable to process your request", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
