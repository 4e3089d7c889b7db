package com.sollario.subscriptionsdk.managers.login;

// Stands in for the maker's subscription SDK login manager
// com.sollario.subscriptionsdk.managers.login.PS_LoginManager: keeps the signed-in state in
// SharedPreferences "ps_login", key "loggedIn". Signing in itself is the app's subclass's job.

import android.content.Context;

public class PS_LoginManager {

	public interface LoginListener {
		void success();
		void failure(String reason);
	}

	protected final Context context;

	public PS_LoginManager(Context context) {
		this.context = context;
	}

	public boolean isLoggedIn() {
		return context.getSharedPreferences("ps_login", Context.MODE_PRIVATE).getBoolean("loggedIn", false);
	}

	protected void setLoggedIn(boolean loggedIn) {
		context.getSharedPreferences("ps_login", Context.MODE_PRIVATE).edit().putBoolean("loggedIn", loggedIn).commit();
	}

	public void logout() {
		setLoggedIn(false);
	}
}
