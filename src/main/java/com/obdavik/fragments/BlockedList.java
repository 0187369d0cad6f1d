/*
 * Lists blocked vendors with their logo, name, block date and block duration, and gives each row a
 * button that unblocks that vendor. onCreateView only finds the list and its empty view.
 * onActivityCreated then loads the font, helper and image loader before the first query. unBlock
 * writes the new flag through the helper and rebuilds the list from a fresh cursor. The adapter
 * and holder are inner classes, so they use the fragment's font, helper, image loader and unBlock
 * directly.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BlockedList extends Fragment {
	/**
	 * The cursor behind the current adapter; showBlockedList swaps it for a new one and closes the
	 * old one.
	 */
	Cursor model;
	ListView lv;
	BlockedListAdapter adp;
	DBHelper helper;
	ImageLoader imageLoader;
	Typeface roboto_light;

	TextView txtEmpty;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.activity_blocked_list,
				container, false);
		lv = (ListView) rootView.findViewById(android.R.id.list);
		txtEmpty = (TextView) rootView.findViewById(android.R.id.empty);
		getActivity().getActionBar().setTitle("Blocked vendors");
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		roboto_light = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Roboto-Light.ttf");

		txtEmpty.setTypeface(roboto_light);
		// With an empty view set, the list shows txtEmpty whenever the adapter has zero rows.
		lv.setEmptyView(txtEmpty);

		helper = new DBHelper(getActivity());
		imageLoader = new ImageLoader(getActivity().getApplicationContext());

		// This must run after helper and imageLoader are assigned, because the query and every row
		// bind use them.
		showBlockedList();
	}

	public void showBlockedList() {
		// The old cursor is closed only after the new adapter is set, so the list never binds
		// against a closed cursor during the swap.
		Cursor old = model;
		model = helper.getBlockedVendors();

		adp = new BlockedListAdapter(model);
		lv.setAdapter(adp);
		if (old != null) old.close();
	}

	public void unBlock(long ID) {
		Toast.makeText(getActivity().getApplicationContext(), "Unblocked",
				Toast.LENGTH_SHORT).show();

		// The value 0 is written for this vendor id, and the list is then queried again so the
		// rows match the new state.
		helper.setBlockUnblock(ID, 0);

		showBlockedList();
	}

	class BlockedListAdapter extends CursorAdapter {
		BlockedListAdapter(Cursor c) {
			// getActivity() is used as the context, so the adapter has to be built while the
			// fragment is attached.
			super(getActivity(), c, FLAG_REGISTER_CONTENT_OBSERVER);
		}

		@Override
		public View newView(Context ctxt, Cursor cur, ViewGroup parent) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View row = inflater.inflate(R.layout.list_blocked, parent, false);
			BlockedListHolder holder = new BlockedListHolder(row);
			row.setTag(holder);

			return (row);
		}

		@Override
		public void bindView(View convertView, Context context, Cursor c) {
			BlockedListHolder holder = (BlockedListHolder) convertView.getTag();
			holder.populateForm(c, helper);
		}
	}

	/**
	 * The holder is non-static so it can read roboto_light and imageLoader and call unBlock on the
	 * fragment.
	 */
	class BlockedListHolder {
		private TextView txtVendor = null;
		private TextView txtBlockedTill = null;
		private TextView txtBlockedDate = null;
		private TextView txtBlockedFor = null;
		private ImageView imgLogo = null;
		private ImageButton btnClose = null;

		BlockedListHolder(View row) {
			txtVendor = (TextView) row.findViewById(R.id.txtVendorblock);
			txtBlockedTill = (TextView) row.findViewById(R.id.txtBlockedTill);
			txtBlockedDate = (TextView) row.findViewById(R.id.txtBlockedDate);
			txtBlockedFor = (TextView) row.findViewById(R.id.txtBlockedFor);
			imgLogo = (ImageView) row.findViewById(R.id.blocklist_image);
			btnClose = (ImageButton) row.findViewById(R.id.btnClose);

			txtVendor.setTypeface(roboto_light);
			txtBlockedTill.setTypeface(roboto_light);
			txtBlockedDate.setTypeface(roboto_light);
			txtBlockedFor.setTypeface(roboto_light);
		}

		void populateForm(Cursor c, DBHelper helper) {

			txtVendor.setText(helper.getVendorName(c));

			// The stored block date must match this pattern to be parsed. A parsed date is shown
			// as day-month-year. If parsing fails, the stack trace is printed and the date line
			// keeps its earlier text.
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd hh:mm:ss", Locale.US);
			try {
				Date blockdate = sdf.parse(helper.getBlockDate(c));

				SimpleDateFormat ssdf = new SimpleDateFormat(
						"dd-MM-yyyy", Locale.US);
				txtBlockedDate.setText("Blocked on : " + ssdf.format(blockdate));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// The duration text comes from passing the row's block flag to getDurationOfBlock.
			txtBlockedFor.setText("Blocked for : "
					+ helper.getDurationOfBlock(helper.getBlockFlag(c)));

			String url = "http://www.vendorlogos.example/Handler.ashx?requestfor=0&vendorid=";
			int DEFAULT_IMG_ID = R.drawable.no_logo;
			imageLoader.DisplayImage(url, imgLogo, DEFAULT_IMG_ID,
					helper.getVendorID(c), Global.LOGO);

			// The id is copied into a final local while the cursor is on this row, so the click
			// still unblocks this vendor after the cursor moves on. The listener is replaced on
			// every bind, so a recycled row drops its earlier vendor's id.
			final long ID = helper.getVendorID(c);

			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					unBlock(ID);
				}
			});
		}
	}
}
