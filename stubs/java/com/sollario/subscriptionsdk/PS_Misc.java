package com.sollario.subscriptionsdk;

// Stands in for the maker's subscription SDK listener holder com.sollario.subscriptionsdk.PS_Misc.

public class PS_Misc {

	public interface SubscriptionsVerifiedListener {
		void onSubscriptionsVerified();
	}

	public interface PurchaseListener {
		void onPurchaseSuccess();
		void onPurchaseFail();
	}

	public interface TransactionRestoreListener {
		void onTransactionsRestored();
	}
}
