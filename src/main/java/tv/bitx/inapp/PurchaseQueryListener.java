package tv.bitx.inapp;

/**
 * InAppController keeps this only through a weak reference, so the caller must keep a strong
 * reference until a callback arrives.
 */
public interface PurchaseQueryListener {
    /**
     * When the item or subscription with the <code>sku</code> given to
     * {@link IabHelper#launchPurchaseFlow} is successfully purchased, this
     * method is called.
     */
    public void onPurchaseSuccess();

    /**
     * When this method is called item or subscription has not been purchased,
     * with the given <code>result</code> corresponding with no-purchase reason.
     *
     * @param iabResult
     *            the reason the purchase failed
     */
    public void onPurchaseFail(IabResult iabResult);
}
