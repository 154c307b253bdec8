package au.com.evrevio.iap;

/**
 * Part of the billing stand-in (see IabHelper): an owned item.
 */
public class Purchase {
	String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() { return mSku; }
}
