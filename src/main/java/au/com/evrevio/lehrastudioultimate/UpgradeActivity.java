/*
 * Buys the pro item or restores earlier purchases through the billing helper, and records each
 * unlocked item as a flag in the settings.xml preferences. Setup begins on creation and only
 * reports failure. Both button handlers send any success into unlock, which writes the flag and
 * sets the status text, and the helper is disposed with the screen.
 */
package au.com.evrevio.lehrastudioultimate;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import au.com.evrevio.iap.IabHelper;
import au.com.evrevio.iap.IabResult;
import au.com.evrevio.iap.Inventory;
import au.com.evrevio.iap.Purchase;

import java.util.Arrays;

/**
 * Buys the pro item, or restores what was bought, and stores it in settings.xml for LehraApp.
 */
public class UpgradeActivity extends Activity {

	String proId = "au.com.evrevio.lehrastudioultimate.pro";
	String studioId = "au.com.evrevio.lehrastudioultimate.studio";
	IabHelper mHelper;
	TextView statusText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrade);
		statusText = (TextView)findViewById(R.id.upgradeStatus);
		mHelper = new IabHelper(this, null);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) statusText.setText(R.string.upgrade_unavailable);
			}
		});
	}

	public void purchasePressed(View v) {
		mHelper.launchPurchaseFlow(this, proId, 10001, new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				// A null purchase counts as unpaid even when the result reports success.
				if (result.isFailure() || purchase == null) statusText.setText(R.string.upgrade_unpaid);
				else unlock(purchase.getSku());
			}
		});
	}

	public void restorePressed(View v) {
		mHelper.queryInventoryAsync(false, Arrays.asList(proId, studioId), new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				if (result.isFailure()) {
					statusText.setText(R.string.upgrade_unavailable);
					return;
				}
				// Shown first and replaced by unlock when either item is owned; owning both writes
				// both flags.
				statusText.setText(R.string.upgrade_none);
				if (inventory.hasPurchase(studioId)) unlock(studioId);
				if (inventory.hasPurchase(proId)) unlock(proId);
			}
		});
	}

	private void unlock(String sku) {
		SharedPreferences.Editor editor = getSharedPreferences("settings.xml", MODE_PRIVATE).edit();
		// Any sku other than proId, here only studioId, maps to StudioUnlocked.
		editor.putBoolean(sku.equals(proId) ? "ProUnlocked" : "StudioUnlocked", true);
		// commit writes synchronously, so the flag is stored before the status changes.
		editor.commit();
		statusText.setText(R.string.upgrade_done);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHelper.dispose();
	}
}
