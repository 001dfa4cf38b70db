package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the ads consent library, which is not rebuilt here: no network. Like the service,
 * it keeps the status on the device: UNKNOWN until the stand-in form has been closed once, then
 * what it answered, also at later starts.
 */
public class ConsentInformation {
    private final SharedPreferences store;

    private ConsentInformation(Context context) {
        store = context.getApplicationContext().getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    void setStatus(ConsentStatus status) {
        store.edit().putString("status", status.name()).apply();
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(ConsentStatus.valueOf(store.getString("status", ConsentStatus.UNKNOWN.name())));
    }
}
