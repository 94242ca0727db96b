/*
 * Holds int constants for interstitial request types; the private constructor allows no instances.
 */
package com.ixlerel.dev636428.app798604;

/**
 * How an interstitial helper requests its ads.
 */
final class InterstitialRequestType {
    /** The helper requests no interstitial. */
    static final int NONE = 0;

    private InterstitialRequestType() {
    }
}
