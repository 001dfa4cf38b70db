package com.google.firebase.remoteconfig;

/** Test helper: values as a fetch would bring them; the app's own fetch/activate path applies them. */
public final class RemoteValues {
    private RemoteValues() {
    }

    public static void fetched(String key, String value) {
        FirebaseRemoteConfig.getInstance().fetched.put(key, value);
    }
}
