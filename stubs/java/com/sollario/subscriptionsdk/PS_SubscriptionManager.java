package com.sollario.subscriptionsdk;

// Stands in for the maker's subscription SDK (store billing) com.sollario.subscriptionsdk.PS_SubscriptionManager.
// There is no store here: verification finds no subscription, every purchase fails, a restore
// restores nothing. Answers come on the main thread, after the call returns. Only a test's own
// setPurchaseForTest marks something as bought.

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

import java.util.HashSet;

public class PS_SubscriptionManager {

	private final PS_LoginManager loginManager;
	private final HashSet<String> purchases = new HashSet<String>();
	private final Handler main = new Handler(Looper.getMainLooper());

	public PS_SubscriptionManager(Context context, PS_LoginManager loginManager) {
		this.loginManager = loginManager;
	}

	public PS_LoginManager getLoginManager() {
		return loginManager;
	}

	/** Verifies the store's subscriptions (finds none), then tells the listener. */
	public void initialize(final PS_Misc.SubscriptionsVerifiedListener listener) {
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onSubscriptionsVerified();
			}
		});
	}

	public void requestSinglePurchase(Activity activity, String productId, String editionGuid, PS_Misc.PurchaseListener listener) {
		fail(listener);
	}

	public void requestSubscriptionPurchase(Activity activity, String productId, String publicationGuid, PS_Misc.PurchaseListener listener) {
		fail(listener);
	}

	private void fail(final PS_Misc.PurchaseListener listener) {
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onPurchaseFail();
			}
		});
	}

	public void restoreTransactions(final PS_Misc.TransactionRestoreListener listener) {
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onTransactionsRestored();
			}
		});
	}

	/** true when guid (a publication or an edition) was bought; only setPurchaseForTest buys. */
	public boolean hasPurchase(String guid) {
		return purchases.contains(guid);
	}

	public void setPurchaseForTest(String guid) {
		purchases.add(guid);
	}
}
