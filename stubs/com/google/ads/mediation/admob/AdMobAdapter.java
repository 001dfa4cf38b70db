package com.google.ads.mediation.admob;

/** Stand-in for the ads SDK's network adapter; the app only names its class. */
public class AdMobAdapter {
}
