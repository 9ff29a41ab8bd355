/*
 * Stand-in for the ad-mediation SDK (not served by any registry, and ad services are not rebuilt):
 * what an ads manager reports about a shown interstitial. See the README.
 */
package com.cleversolutions.ads;

public interface AdCallback {
    void onShown();

    void onClicked();

    void onClosed();
}
