/*
 * Sends status intents through the app-local LocalBroadcastManager, so they reach only receivers
 * registered with that manager in this process. State updates go out under Global.BROADCAST_ACTION
 * and terminations under Global.BROADCAST_ACTION_II, each carrying a status and the request type.
 */
package com.obdavik.library;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Sends the local status broadcasts the lists listen for (action, category and extras from Global).
 */
public class BroadcastNotifier {
	private LocalBroadcastManager mBroadcaster;

	public BroadcastNotifier(Context context) {
		mBroadcaster = LocalBroadcastManager.getInstance(context);
	}

	public void broadcastIntentWithState(int state, int requestType) {
		Intent intent = new Intent(Global.BROADCAST_ACTION);
		// A receiver's filter must also list this category, because every category on an intent
		// has to appear in the filter for it to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Global.EXTENDED_DATA_STATUS, state);
		intent.putExtra(Global.EXTENDED_REQUEST_TYPE, requestType);
		mBroadcaster.sendBroadcast(intent);
	}

	public void broadcastIntentForTermination(int state, int requestType) {
		Intent intent = new Intent(Global.BROADCAST_ACTION_II);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Terminations carry their state under their own key, but share the request type key with
		// state updates.
		intent.putExtra(Global.EXTENDED_DATA_STATUS_II, state);
		intent.putExtra(Global.EXTENDED_REQUEST_TYPE, requestType);
		mBroadcaster.sendBroadcast(intent);
	}
}
