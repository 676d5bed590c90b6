package com.fenveto;

/**
 * Interface fields are implicitly public static final, so ADS_LOADING_INITIATED and
 * MIN_AD_DELAY_NOT_REACHED are constants just like AD_READY and NO_ADS_READY, even without the
 * modifier.
 */
public interface LoadAdsListener {

    /**
     * All loading reached the end of loading which is the first step of the
     * ads flows
     *
     * @param code the framework will set integer correspond with proper value
     *             if reached the end of loading with or without ads
     */
    public void onLoadResult(int code);

    /**
     * <code>adReadyCode</code> will have one of the next values:
     * <li><code>ADS_LOADING_INITIATED</code>
     * <li><code>MIN_AD_DELAY_NOT_REACHED</code>
     * <li><code>AD_READY</code>
     * <li><code>NO_ADS_READY</code>
     *
     * @param adReadyCode
     */
    public void onAdRequestResult(int adReadyCode, String message);

    /**
     * If library fails onError callback will be triggered
     *
     * @param error message that should be displayed on the proper page
     */
    public void onError(String error);

    /**
     * Flag of Ads initiated
     */
    public static int ADS_LOADING_INITIATED = 100;

    /**
     * Flag of ready ad
     */
    public final static int AD_READY = 200;

    /**
     * Flag of NOT ready ad
     */
    public final static int NO_ADS_READY = 201;

    /**
     * Flag of timeout ads
     */
    public static int MIN_AD_DELAY_NOT_REACHED = 101;

}
