package com.google.firebase.remoteconfig;

/** Stand-in for the remote config settings; the app sets none. */
public class FirebaseRemoteConfigSettings {

    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
