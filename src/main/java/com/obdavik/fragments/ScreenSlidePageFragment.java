package com.obdavik.fragments;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdavik.R;
import com.obdavik.library.DBHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One page of ScreenSlideActivity: the offer of one offer group of the vendor, with its validity
 * and discount.
 */
public class ScreenSlidePageFragment extends Fragment {

	public static final String ARG_PAGE = "page";
	public static final String ARG_GROUPID = "groupId";

	/**
	 * The page number and group id go into the arguments bundle, which Android keeps and restores
	 * when the fragment is recreated.
	 */
	public static ScreenSlidePageFragment create(int pageNumber, long groupId) {
		ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
		Bundle args = new Bundle();
		// ARG_PAGE and ARG_GROUPID are the only keys the page's arguments carry.
		args.putInt(ARG_PAGE, pageNumber);
		args.putLong(ARG_GROUPID, groupId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not attached here, because the pager adds the page's view itself.
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page, container, false);
		Typeface roboto_light = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
		TextView txtOffer = (TextView) rootView.findViewById(R.id.txtOfrList);
		TextView txtDuration = (TextView) rootView.findViewById(R.id.txtOfrDuration);
		TextView txtDiscount = (TextView) rootView.findViewById(R.id.txtDiscount);
		txtOffer.setTypeface(roboto_light);
		txtDuration.setTypeface(roboto_light);

		// The helper lives only for this call and is closed before returning.
		DBHelper helper = new DBHelper(getActivity());
		// The query groups by groupid, so a group gives a single row.
		Cursor c = helper.getOfferByGroupId(getArguments().getLong(ARG_GROUPID));
		// With no row for the group, the views keep what the layout gives them.
		if (c.moveToFirst()) {
			txtOffer.setText(helper.getOfferDescription(c));
			// Same format as the offer details rows: "2024-03-05" is shown as "05-Mar".
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			// Locale.US keeps the month names English, whatever the device language.
			SimpleDateFormat ssdf = new SimpleDateFormat("dd-MMM", Locale.US);
			try {
				Date sDate = sdf.parse(helper.getStartDate(c));
				Date eDate = sdf.parse(helper.getValidDate(c));
				txtDuration.setText(new StringBuilder().append(ssdf.format(sDate)).append(" To ").append(ssdf.format(eDate)).toString());
			} catch (ParseException e) {
				// An unparsable date leaves only the duration line unset; the offer text and
				// discount are still filled.
				e.printStackTrace();
			}
			int disc = helper.getDiscount(c);
			// A discount of 0 or less is not shown.
			if (disc > 0) {
				txtDiscount.setVisibility(View.VISIBLE);
				// For example, 25 shows as "25%".
				txtDiscount.setText(String.valueOf(disc) + "%");
			} else txtDiscount.setVisibility(View.GONE);
		}
		c.close();
		helper.close();
		return rootView;
	}
}
