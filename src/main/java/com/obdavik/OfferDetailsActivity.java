package com.obdavik;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;

import com.obdavik.fragments.OfferScreenSlideFragment;
import com.obdavik.library.DBHelper;
import com.obdavik.library.Global;

import java.util.ArrayList;

/**
 * Offer details: pages through the vendors of the list it was opened from, one
 * OfferScreenSlideFragment per vendor, starting at the tapped one ("vendorList", "vPosition").
 * Opened from the map (Source 1) it shows the one vendor "VendorId"; the page itself reads
 * "RequestType", "Source" and "LocId" from this intent.
 */
public class OfferDetailsActivity extends FragmentActivity {

	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	ArrayList<String> vendorList;
	DBHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_offer_details);
		helper = new DBHelper(this);
		Bundle extras = getIntent().getExtras();
		int position = 0;
		// extras must be non-null. Any Source other than the map's reads the list and start
		// position.
		if (extras.getInt("Source") == Global.OFZONEDETAILSOURCE_MAP) {
			// The map sends no list: a single page for the tapped vendor.
			vendorList = new ArrayList<String>();
			vendorList.add(String.valueOf(extras.getLong("VendorId")));
		} else {
			vendorList = getIntent().getStringArrayListExtra("vendorList");
			// A missing vPosition reads as 0, the first vendor.
			position = extras.getInt("vPosition");
		}

		mPager = (ViewPager) findViewById(R.id.pager);
		mPagerAdapter = new OfferPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Each page shown, revisits included, retitles the screen and marks its vendor
				// read again.
				showVendor(position);
			}
		});
		mPager.setCurrentItem(position);
		// setCurrentItem calls no listener for the first page shown, so the title is set here, for
		// the page the pager shows (a tapped loading row is one past the last vendor).
		showVendor(mPager.getCurrentItem());
	}

	/**
	 * Titles the screen with the vendor of the page and marks the vendor as read, which the lists
	 * show as a grey offer count.
	 */
	private void showVendor(int position) {
		// Entries must be numeric vendor ids, or parseLong throws.
		long vendorId = Long.parseLong(vendorList.get(position));
		Cursor c = helper.getVendorById(vendorId);
		if (c.moveToFirst()) {
			setTitle(helper.getVendorName(c));
		}
		c.close();
		// The flag is set whether or not the vendor row was found.
		helper.setReadFlag(vendorId);
	}

	@Override
	protected void onDestroy() {
		helper.close();
		super.onDestroy();
	}

	/**
	 * A pager adapter that shows one OfferScreenSlideFragment per vendor, in list order.
	 */
	private class OfferPagerAdapter extends FragmentStatePagerAdapter {
		public OfferPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentStatePagerAdapter calls this again for pages it destroyed off-screen, so the
			// page must be rebuilt from position alone.
			return OfferScreenSlideFragment.create(position, Long.parseLong(vendorList.get(position)));
		}

		@Override
		public int getCount() {
			return vendorList.size();
		}
	}
}
