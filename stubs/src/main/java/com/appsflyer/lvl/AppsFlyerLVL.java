package com.appsflyer.lvl;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for AppsFlyer's optional licence verification add-on (com.appsflyer:lvl, not served
 * here), which asks the Play store's licensing service about the install. The AppsFlyer SDK calls
 * it at init. Here it looks for that store service and, as no store is installed, reports a
 * failure: nothing is ever verified as licensed.
 */
public final class AppsFlyerLVL {

    public interface resultListener {
        void onLvlResult(String signedData, String signature);

        void onLvlFailure(Exception e);
    }

    private AppsFlyerLVL() {
    }

    public static void checkLicense(long nonce, Context context, resultListener listener) {
        Intent service = new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending");
        if (context.getPackageManager().resolveService(service, 0) == null) {
            listener.onLvlFailure(new IllegalStateException("licensing service not available"));
            return;
        }
        listener.onLvlFailure(new UnsupportedOperationException("licensing service binding is not part of this stand-in"));
    }
}
