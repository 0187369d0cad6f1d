/*
 * Shows one list row per vendor in a cursor: its rating, name, top offer, discount badge, read and
 * new markers, offer count and logo. newView inflates the row layout once and caches its child
 * views and fonts in a VendorHolder stored as the row's tag. bindView takes that holder back and
 * has it fill the row from the current cursor position, then asks the image loader for the logo.
 * The requestType given at construction is passed into every fill, where it picks the offer query
 * and the offer-count column. One DBHelper serves every row, and each fill opens and closes a
 * second cursor for the vendor's top offer.
 */
package com.obdavik.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavik.R;
import com.obdavik.library.DBHelper;
import com.obdavik.library.Global;
import com.obdavik.library.ImageLoader;

public class VendorAdapter extends CursorAdapter {
	Context context;
	DBHelper helper;
	ImageLoader imageLoader;

	int requestType;// requestType -> 0 -> main offers , requestType -> 1 ->
					// other offers

	public VendorAdapter(Context context, Cursor cur, int requestType) {
		// The flag registers a content observer on the cursor, so the adapter is told when the
		// cursor's data changes.
		super(context.getApplicationContext(), cur,
				CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		this.context = context;
		this.requestType = requestType;
		roboto_light = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Light.ttf");
		roboto_regular = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Regular.ttf");
		roboto_Bold = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Bold.ttf");

		helper = new DBHelper(context);
		imageLoader = new ImageLoader(context.getApplicationContext());
	}

	Typeface roboto_light, roboto_regular, roboto_Bold;

	@Override
	public void bindView(View row, Context ctxt, Cursor cur) {
		// newView sets a VendorHolder as the tag of every row this adapter inflates, so the cast
		// holds for recycled rows too.
		VendorHolder holder = (VendorHolder) row.getTag();
		holder.populateFrom(cur, helper, requestType, ctxt);

		String url = "http://www.vendorlogos.example/Handler.ashx?requestfor=0&vendorid=";
		int DEFAULT_IMG_ID = R.drawable.no_logo;
		// The logo is keyed by the vendor id of the same cursor row, and the no_logo drawable is
		// the default image.
		imageLoader.DisplayImage(url, holder.icon, DEFAULT_IMG_ID,
				helper.getVendorID(cur), Global.LOGO);
	}

	@Override
	public View newView(Context ctxt, Cursor cur, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) ctxt
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.list_row, parent, false);
		// The view lookups and font loads are done once per inflated row, not on every bind.
		VendorHolder holder = new VendorHolder(row, ctxt);
		row.setTag(holder);

		return (row);
	}

	static class VendorHolder {
		Typeface roboto_regular, roboto_Bold, roboto_light;
		private RatingBar ratingBar = null;
		private TextView vendor = null;
		private TextView offer = null;
		private ImageView icon = null;
		private TextView discPercentage = null;
		private TextView offerCount = null;
		private ImageView flag_new = null;

		VendorHolder(View row, Context context) {
			ratingBar = (RatingBar) row.findViewById(R.id.ConsumerRating);
			vendor = (TextView) row.findViewById(R.id.vendor);
			offer = (TextView) row.findViewById(R.id.offer);
			icon = (ImageView) row.findViewById(R.id.list_image);
			discPercentage = (TextView) row.findViewById(R.id.discPercentage);
			flag_new = (ImageView) row.findViewById(R.id.flag_new);
			offerCount = (TextView) row.findViewById(R.id.txtOfferCount);

			roboto_regular = Typeface.createFromAsset(context.getAssets(),
					"fonts/Roboto-Regular.ttf");
			roboto_Bold = Typeface.createFromAsset(context.getAssets(),
					"fonts/Roboto-Bold.ttf");
			roboto_light = Typeface.createFromAsset(context.getAssets(),
					"fonts/Roboto-Light.ttf");

			vendor.setTypeface(roboto_regular);
			offer.setTypeface(roboto_light);
			discPercentage.setTypeface(roboto_Bold);
			offerCount.setTypeface(roboto_light);
			// The discount badge starts hidden; populateFrom shows it only when an offer has a
			// positive discount.
			discPercentage.setVisibility(View.GONE);
		}

		/**
		 * If any helper call throws, the message is shown as a long toast and the fields not yet
		 * reached keep the text and styles left from the row's earlier vendor.
		 */
		void populateFrom(Cursor c, DBHelper helper, int req, Context ctx) {
			try {
				ratingBar.setRating(helper.getRating(c));
				vendor.setText(helper.getVendorName(c));

				Cursor curr = helper.getHighestProiorityOffer(
						helper.getVendorID(c), req);
				// With no offer row, the offer text and discount badge are cleared, so a recycled
				// row shows nothing of its previous vendor.
				if (curr.getCount() > 0) {
					curr.moveToFirst();

					offer.setText(helper.getOfferDescription(curr));

					// A discount of 15 is shown as "15%". Zero or a negative value hides the
					// badge.
					int disc = helper.getDiscount(curr);
					if (disc > 0) {
						discPercentage.setVisibility(View.VISIBLE);
						discPercentage.setText(String.valueOf(disc) + "%");
					} else {
						discPercentage.setVisibility(View.GONE);
					}
				} else {
					offer.setText("");
					discPercentage.setVisibility(View.GONE);
				}
				curr.close();

				// A read flag of 0 gets the orange, bold, size-12 style, and any other value gets
				// grey, light, size 11. Both branches set colour, size and font, so a recycled row
				// never keeps the other style.
				if (helper.getReadFlag(c) == 0) {
					offerCount.setTextColor(Color.parseColor("#D75600"));
					offerCount.setTypeface(roboto_Bold);
					offerCount.setTextSize(12);
				} else {
					offerCount.setTextColor(Color.parseColor("#ababab"));
					offerCount.setTextSize(11);
					offerCount.setTypeface(roboto_light);
				}

				// The new marker shows only for the exact value 1.
				if (helper.getNewOffer(c) == 1) {
					flag_new.setVisibility(View.VISIBLE);
				} else {
					flag_new.setVisibility(View.GONE);
				}

				int offercount;
				// Only OFZONEREQUESTTYPE_MAIN reads the main count; every other request type reads
				// the other-offer count.
				if (req == Global.OFZONEREQUESTTYPE_MAIN) {
					offercount = helper.getMainOfferCount(c);
				} else {
					offercount = helper.getOtherOfferCount(c);
				}

				// A count of 3 gives "3 OFFERS". Any count of 1 or less, including 0, uses the
				// singular "OFFER".
				if (offercount > 1) {
					offerCount.setText(String.valueOf(offercount) + " OFFERS");
				} else {
					offerCount.setText(String.valueOf(offercount) + " OFFER");
				}
			} catch (Exception ex) {
				Toast.makeText(ctx, ex.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
}
