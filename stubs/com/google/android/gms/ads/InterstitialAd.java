package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's full-screen ad: only the type that AdPresenter declares.
 */
public class InterstitialAd {
}
