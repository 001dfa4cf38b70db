package com.google.android.gms.ads;

/** Stand-in for the ads SDK's listener: the stand-in views never load, so it is never called. */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
