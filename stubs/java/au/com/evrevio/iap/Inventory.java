package au.com.evrevio.iap;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the billing stand-in (see IabHelper): the items owned and their store details.
 */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
	public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
}
