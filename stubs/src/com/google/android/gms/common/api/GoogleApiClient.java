/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (a device
 * service, plain stand-in): connect() reports onConnected(null) on the main looper after it returns;
 * the client keeps its Context for the location API.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			this.context = context;
		}

		// Only the location API exists here
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		// The stand-in connection never fails, so the listener is never called
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, callbacks);
		}
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean connected;

	private final Runnable reportConnected = new Runnable() {
		@Override
		public void run() {
			for (ConnectionCallbacks callback : callbacks) {
				callback.onConnected(null);
			}
		}
	};

	private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
		this.context = context;
		this.callbacks = callbacks;
	}

	public void connect() {
		// Already connected (or connecting): nothing to do, as with the real client
		if (connected) return;
		// isConnected() turns true here, before onConnected runs; the real client reports true
		// only once the connection is made.
		connected = true;
		handler.post(reportConnected);
	}

	public void disconnect() {
		connected = false;
		handler.removeCallbacks(reportConnected);
	}

	/** true from connect() to disconnect() */
	public boolean isConnected() {
		return connected;
	}

	public Context getContext() {
		return context;
	}
}
