// Stand-in for Firebase Remote Config's value (com.google.firebase:firebase-config), which is not served here.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigValue {

    private final String mValue;
    private final int mSource;

    FirebaseRemoteConfigValue(String value, int source) {
        mValue = value;
        mSource = source;
    }

    public int getSource() {
        return mSource;
    }

    public String asString() {
        return mValue;
    }

    /**
     * Only "true" or "false" convert here, while the real class also accepts forms such as "1",
     * "yes" or "on".
     */
    public boolean asBoolean() {
        if (mValue.equalsIgnoreCase("true")) {
            return true;
        }
        if (mValue.equalsIgnoreCase("false")) {
            return false;
        }
        throw new IllegalArgumentException("[Value: " + mValue + "] cannot be converted to a boolean.");
    }

    public long asLong() {
        return Long.parseLong(mValue);
    }

    public double asDouble() {
        return Double.parseDouble(mValue);
    }
}
