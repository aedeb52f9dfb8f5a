/*
 * Stand-in for Google Mobile Ads' AdMob mediation adapter (com.google.ads.mediation.admob.AdMobAdapter),
 * which this build cannot reach. Only its class literal is used (network extras of an AdRequest).
 */
package com.google.ads.mediation.admob;

/**
 * Has no members, unlike the library's adapter class.
 */
public class AdMobAdapter {
}
