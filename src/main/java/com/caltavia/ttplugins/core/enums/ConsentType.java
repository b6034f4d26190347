package com.caltavia.ttplugins.core.enums;

public enum ConsentType {
    PA("PA")
    ,NPA("NPA")
    ,NE("NE")
    ,UA("UA")
    ,UNKNOWN("UNKNOWN");

    private final String mText;

    ConsentType(final String text) {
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
     * Case-insensitive match on the text. Null, "" or an unknown string gives UNKNOWN.
     */
    public static ConsentType fromString(String text) {
        if (text != null) {
            for (ConsentType b : ConsentType.values()) {
                if (text.equalsIgnoreCase(b.mText)) {
                    return b;
                }
            }
        }
        return UNKNOWN;
    }
}
