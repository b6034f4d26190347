// Stand-in for Firebase Remote Config's settings (com.google.firebase:firebase-config), which is not served here.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigSettings {

    /**
     * Nothing exposes these two values, as the real class does through its getters.
     */
    private final long mMinimumFetchIntervalInSeconds;
    private final long mFetchTimeoutInSeconds;

    private FirebaseRemoteConfigSettings(Builder builder) {
        mMinimumFetchIntervalInSeconds = builder.mMinimumFetchIntervalInSeconds;
        mFetchTimeoutInSeconds = builder.mFetchTimeoutInSeconds;
    }

    public static final class Builder {
        private long mMinimumFetchIntervalInSeconds = 12 * 3600;
        private long mFetchTimeoutInSeconds = 60;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            mMinimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public Builder setFetchTimeoutInSeconds(long seconds) {
            mFetchTimeoutInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
