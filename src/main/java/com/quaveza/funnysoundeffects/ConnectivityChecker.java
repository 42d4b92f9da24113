/*
 * Checks whether the device reports a connected network at the moment of the call.
 */
package com.quaveza.funnysoundeffects;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityChecker
{
	/**
	 * Whether ConnectivityManager reports a connected network.
	 */
	static boolean isAvailable() {
		ConnectivityManager manager = (ConnectivityManager) FunnySoundEffectsApp.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service, no active network, or a network that is not connected all count as
		// unavailable.
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
