package au.com.evrevio.iap;

/**
 * Part of the billing stand-in (see IabHelper): an item's store listing. The stand-in has none.
 */
public class SkuDetails {
	String mPrice;

	public String getPrice() { return mPrice; }
}
