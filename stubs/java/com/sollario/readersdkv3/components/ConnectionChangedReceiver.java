package com.sollario.readersdkv3.components;

// Stands in for the maker's reader SDK com.sollario.readersdkv3.components.ConnectionChangedReceiver:
// on a connectivity broadcast, tells its listener whether the device is now connected.

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionChangedReceiver extends BroadcastReceiver {

	public interface ConnectionChangeListener {
		void connected();
		void disconnected();
	}

	private ConnectionChangeListener listener;

	public void setListener(ConnectionChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener == null) return;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) listener.connected();
		else listener.disconnected();
	}
}
