/*
 * On each connectivity broadcast, checks the network once and tells every listener the result, in
 * the order they were added. A listener added twice is called twice.
 */
package com.obdavik.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdavik.library.Global;

import java.util.ArrayList;

/**
 * Registered for ConnectivityManager.CONNECTIVITY_ACTION; tells every listener whether the
 * network is now available.
 */
public class NetworkReceiver extends BroadcastReceiver {

	public interface NetworkReceiverListener {
		void onNetworkAvailable();
		void onNetworkUnavailable();
	}

	private ArrayList<NetworkReceiverListener> listeners = new ArrayList<NetworkReceiverListener>();

	public NetworkReceiver(Context context) {
	}

	public void addListener(NetworkReceiverListener listener) {
		listeners.add(listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// One check per broadcast, so all listeners get the same answer even if connectivity
		// changes during the loop.
		boolean connected = Global.isNetworkAvailable(context);
		for (NetworkReceiverListener listener : listeners) {
			if (connected)
				listener.onNetworkAvailable();
			else
				listener.onNetworkUnavailable();
		}
	}
}
