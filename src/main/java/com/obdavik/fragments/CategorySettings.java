/*
 * Lets the user pick, for each subcategory, up to three types offered by its parent category, and
 * saves those picks. prepareListData builds the header and child models from the database and sets
 * the expandable list's adapter. A header is checked for a type only when every child is. Done
 * runs AsyncCall, which turns each child's three check states into SQL statements and runs them in
 * bulk. It then updates offers, closes the fragment and may start DataPullService. Clear All
 * clears every selection in the database and reloads the list. It then runs AsyncCall in a mode
 * that skips writing selections. A connectivity receiver registered in onActivityCreated and
 * removed in onDestroy shows or hides a message bar.
 */
package com.obdavik.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavik.MainActivity;
import com.obdavik.R;
import com.obdavik.adapter.ExpandableListAdapter;
import com.obdavik.library.DBHelper;
import com.obdavik.library.Global;
import com.obdavik.objectitem.ChildDataModel;
import com.obdavik.objectitem.HeaderDataModel;
import com.obdavik.service.DataPullService;
import com.obdavik.service.GPSTracker;
import com.obdavik.service.NetworkReceiver;
import com.obdavik.service.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CategorySettings extends Fragment implements
		NetworkReceiver.NetworkReceiverListener {
	DBHelper helper;
	ExpandableListAdapter listAdapter;
	ExpandableListView expListView;
	List<HeaderDataModel> listDataHeader;
	HashMap<String, List<ChildDataModel>> listDataChild;
	Context context;
	Button btnClearAll;
	Button btnDone;
	int width;
	View mv;
	TextView msgText;
	ImageButton btnCloseMsg;
	private NetworkReceiver networkStateReceiver;

	WebService webService;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.category_settings, container,
				false);
		// The application context is what the receiver registration, helper, toasts, list adapter
		// and service start use.
		context = getActivity().getApplicationContext();
		// get the listview
		expListView = (ExpandableListView) rootView.findViewById(R.id.lvExp);
		btnClearAll = (Button) rootView.findViewById(R.id.btnClearall);
		btnDone = (Button) rootView.findViewById(R.id.btnDone);

		mv = rootView.findViewById(R.id.msgLayout);
		msgText = (TextView) rootView.findViewById(R.id.MsgText);
		btnCloseMsg = (ImageButton) rootView.findViewById(R.id.imgBtnMsgClose);

		getActivity().getActionBar().setTitle("Categories");
		return rootView;
	}

	/**
	 * Static, so the value is shared by every instance of this fragment and outlives any one of
	 * them. -1 means no group has been expanded yet.
	 */
	private static int lastExpandedGroupPosition = -1;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		networkStateReceiver = new NetworkReceiver(context);
		networkStateReceiver.addListener(CategorySettings.this);
		// Registered on the application context, the same one onDestroy unregisters from.
		context.registerReceiver(networkStateReceiver, new IntentFilter(
				android.net.ConnectivityManager.CONNECTIVITY_ACTION));

		expListView
				.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
					@Override
					public void onGroupExpand(int groupPosition) {
						// This keeps one group open at a time. On the first expand of group 0,
						// collapseGroup(-1) is called and the value becomes 0; expanding group 2
						// then collapses group 0.
						if (groupPosition != lastExpandedGroupPosition) {
							expListView.collapseGroup(lastExpandedGroupPosition);
						}
						lastExpandedGroupPosition = groupPosition;
					}
				});

		helper = new DBHelper(context);
		btnClearAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					helper.clearUserCategoriesSelection();
					Toast.makeText(context,
							"All your preferences have been deselected",
							Toast.LENGTH_SHORT).show();
					// The list is rebuilt so the checkboxes show the cleared state. "NONE" makes
					// AsyncCall skip updateCategories and only run the offer update.
					prepareListData();
					new AsyncCall().execute(new String[] { "NONE" });
				} catch (Exception ex) {
					Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG)
							.show();
				}
			}
		});
		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AsyncCall().execute(new String[] { "DONE" });
			}
		});

		// preparing list data
		prepareListData();
		btnCloseMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideHeaderMsg();
			}
		});
	}

	private void prepareListData() {
		try {
			listDataHeader = new ArrayList<HeaderDataModel>();
			listDataChild = new HashMap<String, List<ChildDataModel>>();

			// For each category, one cursor gives its types, one gives its subcategories, and one
			// per subcategory gives the stored types.
			Cursor c = helper.getCategories();

			// all categories
			c.moveToFirst();
			while (!c.isAfterLast()) {
				HeaderDataModel hModel = new HeaderDataModel(helper.getCatID(c),
						helper.getCatName(c), helper.getGroupId(c));

				// all typeids present for this category
				Cursor curr = helper.getType(helper.getGroupId(c));
				curr.moveToFirst();
				// At most the first three type rows are taken. With 2 rows, slots 1 and 2 are
				// filled and slot 3 keeps its defaults.
				if (curr.getCount() >= 1) {
					hModel.chk1TypeId = helper.getTypeId(curr);
					hModel.chk1TypeDesc = helper.getTypeDesc(curr);
					hModel.isChk1Type = true;
					if (curr.getCount() >= 2) {
						curr.moveToNext();
						hModel.chk2TypeId = helper.getTypeId(curr);
						hModel.chk2TypeDesc = helper.getTypeDesc(curr);
						hModel.isChk2Type = true;

						if (curr.getCount() >= 3) {
							curr.moveToNext();
							hModel.chk3TypeId = helper.getTypeId(curr);
							hModel.chk3TypeDesc = helper.getTypeDesc(curr);
							hModel.isChk3Type = true;
						}
					}
				}
				curr.close();

				// all sub categories of this category
				Cursor child = helper.getSubCategories(helper.getCatID(c));
				List<ChildDataModel> lc = new ArrayList<ChildDataModel>();
				child.moveToFirst();
				while (!child.isAfterLast()) {
					ChildDataModel childModel = new ChildDataModel(
							helper.getCatID(c), helper.getScatId(child),
							helper.getScatName(child));

					// all type ids selected for this sub category
					Cursor uc = helper.getTypeFromCategories(helper
							.getScatId(child));
					uc.moveToFirst();
					while (!uc.isAfterLast()) {
						String typeid = helper.getTypeId(uc);

						// Slots are compared in order 1, 2, 3 and only the first match sets a
						// flag.
						if (hModel.chk1TypeId.equals(typeid))
							childModel.isChecked1 = true;
						else if (hModel.chk2TypeId.equals(typeid))
							childModel.isChecked2 = true;
						else if (hModel.chk3TypeId.equals(typeid))
							childModel.isChecked3 = true;

						uc.moveToNext();
					}
					uc.close();
					lc.add(childModel);
					child.moveToNext();
				}
				child.close();
				// check if all subcategories of this category have
				// selected type 1 , then header must be marked as checked for
				// that typeid
				for (ChildDataModel childItem : lc) {
					hModel.isChecked1 = childItem.isChecked1;
					if (!childItem.isChecked1)
						break;
				}

				for (ChildDataModel childItem : lc) {
					hModel.isChecked2 = childItem.isChecked2;
					if (!childItem.isChecked2)
						break;
				}

				for (ChildDataModel childItem : lc) {
					hModel.isChecked3 = childItem.isChecked3;
					if (!childItem.isChecked3)
						break;
				}

				// adding to array list
				listDataHeader.add(hModel);
				// Children are keyed by the category id, the same key updateCategories reads back
				// through hm.cat_id.
				listDataChild.put(helper.getCatID(c), lc);
				c.moveToNext();
			}
			c.close();

			listAdapter = new com.obdavik.adapter.ExpandableListAdapter(
					context, listDataHeader, listDataChild);

			expListView.setAdapter(listAdapter);
		} catch (Exception ex) {
			Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Three statements are made per child, one per header type slot, so 4 children give 12. All of
	 * them go to BulkExecuteQuery in one call.
	 */
	public void updateCategories() {
		ArrayList<String> sqllist = new ArrayList<String>();
		for (HeaderDataModel hm : listDataHeader) {
			List<ChildDataModel> cm = listDataChild.get(hm.cat_id);
			for (ChildDataModel cModel : cm) {
				sqllist.add(generateQuery(cModel.scat_id, hm.chk1TypeId,
						cModel.isChecked1));
				sqllist.add(generateQuery(cModel.scat_id, hm.chk2TypeId,
						cModel.isChecked2));
				sqllist.add(generateQuery(cModel.scat_id, hm.chk3TypeId,
						cModel.isChecked3));
			}
		}
		helper.BulkExecuteQuery(sqllist);
	}

	/**
	 * A checked pair is upserted with flag 1, keeping its earlier updatedon if it has one and
	 * stamping the current time if not. An unchecked pair is deleted if its updatedon is after its
	 * senton; otherwise only its flag is set to 0.
	 */
	public String generateQuery(String scat_id, String type_id,
			boolean isChecked) {
		String sql = null;
		// sqlEscapeString wraps the value in single quotes and doubles any quote inside, so a'b
		// becomes 'a''b'. A null becomes SQL NULL.
		String scatLiteral = toSqlLiteral(scat_id);
		String typeLiteral = toSqlLiteral(type_id);
		// A 24-hour pattern, so the stored times compare correctly as text in the updatedon >
		// senton test.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.US);
		if (isChecked) {
			sql = "INSERT OR REPLACE INTO usercategories (scatid, typeid, flag, updatedon, senton) VALUES";
			sql += "(" + scatLiteral + ", " + typeLiteral + ", 1,";
			sql += "COALESCE((select updatedon from usercategories where scatid = "
					+ scatLiteral + " and typeid = " + typeLiteral + " ), '"
					+ sdf.format(new Date()) + "'),";
			// A row already chosen keeps its senton; any other gets a fixed past time, so
			// updatedon later than senton marks the row as not yet sent.
			sql += "COALESCE((select senton from usercategories where scatid = "
					+ scatLiteral + " and typeid = " + typeLiteral + " and flag = 1), '2015-01-01 12:00:00'))";
		} else {
			// This read runs while the statements are being built, before any of the batch
			// executes. Each delete-or-update choice therefore reflects the table as it was before
			// this save.
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = db.rawQuery("select * from usercategories where scatid = " + scatLiteral
					+ " and typeid = " + typeLiteral + " and updatedon > senton",
					null);
			if (c.getCount() > 0) {
				sql = "DELETE from usercategories where scatid = " + scatLiteral
						+ " and typeid = " + typeLiteral;
			} else {
				sql = "UPDATE usercategories SET flag = 0 WHERE scatid = "
						+ scatLiteral + " AND typeid = " + typeLiteral;
			}
			c.close();
		}
		return sql;
	}

	private static String toSqlLiteral(String value) {
		return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onActivityCreated, on the same context.
		context.unregisterReceiver(networkStateReceiver);
		super.onDestroy();

	}

	public void hideHeaderMsg() {
		// The slide runs only when the bar is visible, so repeated network-available events do not
		// animate again.
		if (mv.getVisibility() == View.VISIBLE)
			Global.slideToTop(mv, View.GONE, -mv.getHeight());
	}

	public void showHeaderMsg(String Msg) {
		msgText.setText(Msg);
		mv.setVisibility(View.VISIBLE);
		// The bar is made visible before sliding, so the animation has a view to show.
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



	// Applies the category settings in the background
	class AsyncCall extends AsyncTask<String, Void, String> {

		/**
		 * Created and shown on the UI thread in onPreExecute, and dismissed in onPostExecute.
		 */
		private ProgressDialog progress = null;
		String toast = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = new ProgressDialog(getActivity());
			progress.setMessage("Please wait while applying your category settings");
			progress.setIndeterminate(false);
			progress.setCancelable(false);
			progress.show();
		}

		@Override
		protected String doInBackground(String... src) {
			// Global.isInit is set before any database work in either mode.
			Global.isInit = true;

			// Only "DONE" writes the selections. The argument is returned as the result so
			// onPostExecute can tell which button started the task.
			if (src[0].equals("DONE")) {
				updateCategories();
			}
			helper.updateOffersNotInUserCateogries();
			return src[0];
		}

		@Override
		protected void onPostExecute(String result) {
			progress.dismiss();
			if (result.equals("DONE")) {
				// The fragment is popped before the category check; the helper and the application
				// context stay usable afterwards.
				getActivity().getSupportFragmentManager()
						.popBackStackImmediate();
				MainActivity.doesActionIconNeeded = true;

				Cursor c = helper.getUserCategories();
				// The pull service starts only if at least one user category row exists and
				// GPSTracker returns a location. The extras ask for the main request with the main
				// request type.
				if (c.getCount() > 0) {
					GPSTracker gps = new GPSTracker(context);
					Location loc = gps.getLocation();
					if (loc != null) {
						Intent mServiceIntent = new Intent(context,
								DataPullService.class);
						mServiceIntent.putExtra(
								"com.obdavik.REQUEST", Global.OFZONEREQUEST_MAIN);
						mServiceIntent
								.putExtra(
										"com.obdavik.REQUEST_TYPE",
										Global.OFZONEREQUESTTYPE_MAIN);
						context.startService(mServiceIntent);
					}
				}
				c.close();

			}
		}

	}
}
