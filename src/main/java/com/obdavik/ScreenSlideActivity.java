/*
 * Loads one vendor's offers from DBHelper, keeps each offer's group id in offerList, and adds one
 * radio button per offer. A FragmentStatePagerAdapter builds a page for each position, and the
 * pager and radio group are kept in step in both directions. Buttons on the screen open a block
 * dialog, toggle following the vendor in the local database, and show a report dialog fragment.
 */
package com.obdavik;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Toast;

import com.obdavik.Dialog.BlockDialog;
import com.obdavik.fragments.ReportFragment;
import com.obdavik.fragments.ScreenSlidePageFragment;
import com.obdavik.library.DBHelper;

import java.util.ArrayList;

/**
 * Pages through one vendor's offers, with a row of radio buttons as the page indicator. The vendor
 * comes from the "com.obdavik.vendorId" long extra.
 */
public class ScreenSlideActivity extends FragmentActivity {

	/**
	 * The number of pages to show, one per offer of the vendor.
	 */
	private int NUM_PAGES = 0;
	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	/**
	 * Indexed by page position, which is also the id of the matching radio button.
	 */
	ArrayList<Long> offerList;
	RadioGroup rGroup;
	public long vendorId = 0;
	DBHelper helper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_screen_slide);
		offerList = new ArrayList<Long>();
		vendorId = getIntent().getExtras().getLong("com.obdavik.vendorId");
		rGroup = (RadioGroup) findViewById(R.id.radioGroupOfferIndicator);
		helper = new DBHelper(this);
		Cursor c = helper.getVendorOffers(vendorId);
		// Radio button ids run 0, 1, 2… in cursor order, so with three offers the ids are 0–2 and
		// match the page positions the pager uses.
		int index = 0;
		c.moveToFirst();
		while(!c.isAfterLast()){
			offerList.add(helper.getGroupID(c));
			RadioButton rButton = new RadioButton(this);
			rButton.setId(index++);
			rButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			rButton.setButtonDrawable(R.drawable.radio_button);
			rGroup.addView(rButton);
			c.moveToNext();
		}
		Cursor cur = helper.getVendorById(vendorId);
		cur.moveToFirst();
		setTitle(helper.getVendorName(cur));
		// The first button is checked before the group listener is attached, so this does not try
		// to move the pager, which does not exist yet.
		rGroup.check(0);
		// Page count equals the number of offer rows of this instance's vendor.
		NUM_PAGES = c.getCount();
		c.close();
		cur.close();
		// Instantiate a ViewPager and a PagerAdapter.
		mPager = (ViewPager) findViewById(R.id.pager);
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(new SimpleOnPageChangeListener() {			
			@Override
			public void onPageSelected(int position) {
				// Swiping checks the matching button; the group listener then calls setCurrentItem
				// with the page that is already shown.
				rGroup.check(position);
				invalidateOptionsMenu();
			}
		});
		rGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The checked id is used directly as the page index, which relies on the ids
				// assigned in the loop above.
				mPager.setCurrentItem(checkedId);				
			}
		});
		ImageButton imgBlock = (ImageButton) findViewById(R.id.btnBlock);
		imgBlock.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				BlockDialog bDialog = new BlockDialog(ScreenSlideActivity.this, 0,true,true);
				bDialog.showDialog(vendorId);
			}
		});
		ImageButton imgFav = (ImageButton) findViewById(R.id.btnFav);
		Cursor vcur = helper.getVendorById(vendorId);			
		vcur.moveToFirst();
		// A flag of 0 means the vendor is not followed and picks the empty favourite icon; any
		// other value picks the filled one.
		int followflag  = helper.getFollowFlag(vcur);
		vcur.close();
		if(followflag == 0 ){
			imgFav.setImageResource(R.drawable.fav_deselected);	
		}else{
			imgFav.setImageResource(R.drawable.fav_selected);	
		}
				
		imgFav.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The flag is read again from the database on each click, so the toggle follows
				// the stored state rather than the icon.
				Cursor c = helper.getVendorById(vendorId);
				c.moveToFirst();
				int followflag = helper.getFollowFlag(c);
				c.close();
				if(followflag == 0){
					helper.followVendor(vendorId);
					Toast.makeText(getApplicationContext(),	"Added to favourites", Toast.LENGTH_SHORT).show();					
					((ImageButton)v).setImageResource(R.drawable.fav_selected);
				}else{
					helper.unfollowVendor(vendorId);
					Toast.makeText(getApplicationContext(),	"Removed from favourites",Toast.LENGTH_SHORT).show();
					((ImageButton)v).setImageResource(R.drawable.fav_deselected);					
				}				
			}
		});
		ImageButton imgReport = (ImageButton) findViewById(R.id.btnReport);
		imgReport.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();				       
		        // Because the transaction is on the back stack, pressing Back removes the report
		        // dialog.
		        fragmentTransaction.addToBackStack(null);
		        ReportFragment.newInstance(String.valueOf(vendorId)).show(fragmentTransaction,"new");				
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Closes the database helper that was opened in onCreate.
		helper.close();
		super.onDestroy();
	}

	/**
	 * A pager adapter that shows one ScreenSlidePageFragment per offer,
	 * in sequence.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The adapter may destroy and recreate pages, so each call builds a new fragment from
			// the position and that offer's group id.
			return ScreenSlidePageFragment.create(position,offerList.get(position));
		}

		@Override
		public int getCount() {
			// Set in onCreate before the adapter is attached, so the pager sees the final count.
			return NUM_PAGES;
		}
	}
}
