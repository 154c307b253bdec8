package au.com.evrevio.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the in-app billing helper: the billing service can't be had here. It answers through
 * the main looper as the service does: setup succeeds, the inventory owns nothing and has no store
 * details, and a purchase ends unpaid. Only a test's own call may mark an item owned (ownedSkus).
 * It checks no key.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	/** Items the stand-in reports owned; only tests add to it. */
	public static final Set<String> ownedSkus = new HashSet<String>();

	Handler mHandler = new Handler(Looper.getMainLooper());
	boolean mDebugLog = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * Both arguments are ignored.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/**
	 * querySkuDetails and moreSkus are ignored, so getSkuDetails gives null for every item even
	 * when details are asked for.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		for (String sku : ownedSkus) inventory.mPurchaseMap.put(sku, new Purchase(sku));
		mHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener) {
		if (mDebugLog) Log.d("IabHelper", "Purchase of " + sku + " ends unpaid");
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid."), null);
			}
		});
	}

	public void dispose() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
