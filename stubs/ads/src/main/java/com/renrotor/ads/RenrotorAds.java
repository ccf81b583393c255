// Stand-in for the maker's ads SDK (see README.md).
package com.renrotor.ads;

/** Keeps the ad project; this stand-in reaches no ad service. */
public final class RenrotorAds {

    private static volatile AdsOptions options;

    private RenrotorAds() {
    }

    public static void initialize(AdsOptions adsOptions) {
        options = adsOptions;
    }
}
