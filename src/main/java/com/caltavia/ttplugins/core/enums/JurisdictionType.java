package com.caltavia.ttplugins.core.enums;

public enum JurisdictionType {
    GDPR("GDPR")
    ,CCPA("CCPA")
    ,NONE("NONE");

    private final String mText;

    JurisdictionType(final String text) {
        this.mText = text;
    }

    /**
     * The text that is stored locally and sent to the server.
     */
    @Override
    public String toString() {
        return mText;
    }

    /**
     * Case-insensitive match on the text. Never returns null: null, "" or an unknown string gives
     * GDPR, the same jurisdiction a new consent state starts with.
     */
    public static JurisdictionType fromString(String text) {
        if (text != null) {
            for (JurisdictionType b : JurisdictionType.values()) {
                if (text.equalsIgnoreCase(b.mText)) {
                    return b;
                }
            }
        }
        return GDPR;
    }
}
