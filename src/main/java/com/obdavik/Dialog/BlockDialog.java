/*
 * Lets the user block a store for a chosen period. showDialog refuses once the helper counts 25
 * blocked stores. Otherwise it asks the helper whether blocking would touch favourites or saved
 * offers, shows a Yes/No warning when it would, and then opens a single-choice list of periods.
 * Picking a period records it through setBlockUnblock, and then, as the constructor flags say,
 * broadcasts to the lists and finishes the hosting Activity. One DBHelper, built in the
 * constructor, serves every step.
 */
package com.obdavik.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.ContextThemeWrapper;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavik.R;
import com.obdavik.library.BroadcastNotifier;
import com.obdavik.library.DBHelper;
import com.obdavik.library.Global;

public class BlockDialog {

	Context context;
	int requestType;
	DBHelper helper;
	/**
	 * Both flags are read only after a period is picked: isBroadCast leads to broadCastData and
	 * closeAfterBlock leads to finish().
	 */
	boolean isBroadCast = false;
	boolean closeAfterBlock = false;

	/**
	 * requestType is not sent: ScreenSlideActivity, the only caller, cannot tell which list opened
	 * it, so the broadcast goes to every list; closeAfterBlock casts context to Activity, so it
	 * must then be an Activity.
	 */
	public BlockDialog(Context context, int requestType, boolean isBroadCast,
			boolean closeAfterBlock) {
		this.context = context;
		this.requestType = requestType;
		helper = new DBHelper(context);
		this.isBroadCast = isBroadCast;
		this.closeAfterBlock = closeAfterBlock;
	}

	public void showDialog(final long VID) {

		// With 24 stores blocked the flow goes on; with 25 or more only the toast appears.
		if (helper.getBlockedCount() < 25) {
			// block warning check
			if (showBlockConfirmDialog(VID)) {
				// showBlockConfirmDialog returns true only when no warning was needed. When it
				// shows the warning it returns false, and its Yes button opens the period list
				// itself, so the list never opens twice or before the user answers.
				showBlockDialog(VID);
			}
		} else {
			Toast.makeText(context,
					"You cannot block more then 25 stores.",
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean showBlockConfirmDialog(final long vid) {
		String msg = "";
		boolean flag = false;
		// Zero or less means there is nothing to warn about; a positive value other than 1 to 3
		// leaves msg empty.
		int blockInt = helper.blockWarning(vid);
		if (blockInt > 0) {
			flag = false;
			switch (blockInt) {
			case 1:
				// vendorFav Present
				msg = "Store is added to favorites. Blocking will remove store from favorites.\n\nAre you sure you want to block this store ?";
				break;
			case 2:
				// vendorSaved Present
				msg = "You have saved an offer of this store. Blocking will delete the saved offer.\n\nAre you sure you want to block this store ?";
				break;
			case 3:
				// both Present
				msg = "Store is added to favorites. Blocking will remove store from favorites and saved offers.\n\nAre you sure you want to block this store ?";
				break;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.cust_dialog));
			builder.setMessage(msg);
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showBlockDialog(vid);
				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			android.app.AlertDialog dialog = builder.show();
			// The message view exists only after show(), so the Roboto Light font from the assets
			// is applied once the dialog is up.
			TextView messageText = (TextView) dialog
					.findViewById(android.R.id.message);
			Typeface face = Typeface.createFromAsset(context.getAssets(),	"fonts/Roboto-Light.ttf");
			messageText.setTypeface(face);

		} else {
			flag = true;
		}
		return flag;
	}

	private void showBlockDialog(final long vid) {
		// The click handler matches the tapped label by its text, so a label renamed here must
		// also be renamed there, or taps on it do nothing.
		final CharSequence[] items = { "1 Week", "2 Week", "1 Month" };
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.cust_dialog));
		builder.setTitle("Block this store for...");
		// A button click only dismisses the dialog, so this empty handler closes it silently; the
		// CANCEL toast below fires only on a cancel, such as from the back key.
		builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
				Toast.makeText(context, "CANCEL",
						Toast.LENGTH_SHORT).show();
			}
		});
		// -1 preselects nothing, and a tap acts at once with no confirm step. The stored period
		// codes are 1 for 1 Week, 2 for 2 Week and 3 for 1 Month.
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if ("1 Week".equals(items[item])) {
					helper.setBlockUnblock(vid, 1);
					Toast.makeText(context,
							"Store blocked for 1 Week",
							Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					if (isBroadCast) {
						broadCastData();
					}
					if (closeAfterBlock) {
						((Activity) context).finish();
					}
				} else if ("2 Week".equals(items[item])) {
					helper.setBlockUnblock(vid, 2);
					Toast.makeText(context,
							"Store blocked for 2 Week",
							Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					if (isBroadCast) {
						broadCastData();
					}
					if (closeAfterBlock) {
						((Activity) context).finish();
					}

				} else if ("1 Month".equals(items[item])) {
					helper.setBlockUnblock(vid, 3);
					Toast.makeText(context,
							"Store blocked for 1 Month",
							Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					if (isBroadCast) {
						broadCastData();
					}
					if (closeAfterBlock) {
						((Activity) context).finish();
					}

				}
			}
		});
		builder.show();
		
	}

	/**
	 * Sends the lists' own status broadcast with state 4 for each of the four lists (main, search,
	 * near by, favourites), so the one shown reads its rows again and the blocked store leaves it.
	 */
	private void broadCastData() {
		BroadcastNotifier notifier = new BroadcastNotifier(context);
		for (int list = 0; list < 4; list++) {
			notifier.broadcastIntentWithState(Global.STATE_ACTION_COMPLETE, list);
		}
	}

}
