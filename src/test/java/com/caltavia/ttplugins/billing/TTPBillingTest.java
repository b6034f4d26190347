package com.caltavia.ttplugins.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.interfaces.Billing;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TTPBillingTest {

    @Test
    public void noAdsIsKeptAndToldAndValidationParamsNameTheUser() throws Exception {
        TestGame game = new TestGame();
        Settings.Secure.putString(game.activity.getContentResolver(), "advertising_id", "ad-id-1");
        game.setup(new JSONObject("{\"additionalConfig\":{}}"));
        Billing billing = game.manager.getBilling();
        List<Boolean> told = new ArrayList<>();
        billing.registerNoAdsItemPurchasedListener(told::add);

        assertFalse(billing.isNoAdsItemPurchased());
        billing.setNoAdsItemPurchased(true);
        billing.setNoAdsItemPurchased(true);
        assertTrue(billing.isNoAdsItemPurchased());
        assertEquals(Collections.singletonList(true), told);

        // The advertising id is read on a background thread at setup.
        JSONObject params = new JSONObject(billing.getPurchaseValidationParams());
        for (int i = 0; i < 40 && !"ad-id-1".equals(params.optString("googleAdvertisingId")); i++) {
            Thread.sleep(50);
            params = new JSONObject(billing.getPurchaseValidationParams());
        }
        assertEquals("ad-id-1", params.getString("googleAdvertisingId"));
        assertEquals(((TTPLocalStorage) game.manager.getService(TTPLocalStorage.class)).getString("ttClientId"),
                params.getString("customerUserId"));

        Billing next = new TestGame().setup(new JSONObject("{\"global\":{\"store\":\"amazon\"},\"additionalConfig\":{}}"))
                .manager.getBilling();
        assertTrue(next.isNoAdsItemPurchased());
        assertEquals("ad-id-1", new JSONObject(next.getPurchaseValidationParams()).getString("amazonAdvertisingId"));
    }
}
