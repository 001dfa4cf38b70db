package com.google.ads.consent;

import android.content.Context;

/**
 * Stand-in for the ads consent library, which is not rebuilt here: no network. The status is
 * UNKNOWN until the stand-in form has been closed in this process, then what it answered.
 */
public class ConsentInformation {
    private static final ConsentInformation instance = new ConsentInformation();
    ConsentStatus status = ConsentStatus.UNKNOWN;

    public static ConsentInformation getInstance(Context context) {
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(status);
    }
}
