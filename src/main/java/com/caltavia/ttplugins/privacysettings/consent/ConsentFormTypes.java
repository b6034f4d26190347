package com.caltavia.ttplugins.privacysettings.consent;

/**
 * Names of the consent form types: 1 NONE, 2 ANY, 3 NO_PURCHASE ("null" for any other value).
 */
public final class ConsentFormTypes {
    private ConsentFormTypes() {}

    public static String toName(int type) {
        switch (type) {
            case 1:
                return "NONE";
            case 2:
                return "ANY";
            case 3:
                return "NO_PURCHASE";
            default:
                return "null";
        }
    }
}
