package com.caltavia.ttplugins.ads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caltavia.ttplugins.TestGame;
import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl;
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPConnectivityManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.PopupNotifier;
import com.caltavia.ttplugins.core.interfaces.RevenueTracker;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterBackfillAdListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.core.revenueTracker.TTPRevenueTracker;
import com.caltavia.ttplugins.interstitials.TTPInterstitialImpl;
import com.caltavia.ttplugins.openads.TTPOpenAdsImpl;
import com.caltavia.ttplugins.rewardedads.TTPRewardedAdsServiceImpl;
import com.caltavia.ttplugins.rewardedinterstitials.TTPRewardedInterstitialsImpl;

import org.json.JSONObject;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ad modules joined as setup joins them, on the services of a set-up game, with the modules
 * that have not joined yet (popup manager, analytics, AppsFlyer) played by recorders.
 */
final class AdModules {
    final List<String> calls = new ArrayList<>();
    /** What the popup manager answers, by method name. */
    final Map<String, Object> popupAnswers = new HashMap<>();
    final TTPRewardedAdsServiceImpl rewardedAds;
    final TTPInterstitialImpl interstitials;
    final TTPOpenAdsImpl openAds;
    final TTPRewardedInterstitialsImpl rewardedInterstitials;

    /** popupMgrBackfill: interBackfillEnabled and interBackfillMaxValueEnabled, or null for no popup manager. */
    AdModules(TestGame game, JSONObject configuration, boolean[] popupMgrBackfill) {
        HashMap<Class<?>, Object> services = new HashMap<>();
        for (Class<?> type : new Class<?>[]{TTPAdsManager.class, TTPLocalStorage.class, TTPSessionMgr.class,
                TTPAppInfo.class, TTPAppLifeCycleMgr.class, PopupNotifier.class, TTPUnityMessenger.class,
                TTPConnectivityManager.class}) {
            services.put(type, game.manager.getService(type));
        }
        TTPAppInfo appInfo = (TTPAppInfo) services.get(TTPAppInfo.class);
        services.put(TTPConfiguration.class, new TTPConfiguration(appInfo) {
            @Override
            public JSONObject getConfiguration(String key) {
                return configuration.optJSONObject(key);
            }
        });
        services.put(Analytics.class, recorder(Analytics.class, new HashMap<>()));
        services.put(AppsFlyer.class, recorder(AppsFlyer.class, new HashMap<>()));
        if (popupMgrBackfill != null) {
            popupAnswers.put("shouldShow", true);
            popupAnswers.put("shouldShowStatus", PopupMgr.ShouldShowStatus.SHOULD_SHOW);
            popupAnswers.put("appOpenBackFromBackground", true);
            popupAnswers.put("interBackfillEnabled", popupMgrBackfill[0]);
            popupAnswers.put("interBackfillMaxValueEnabled", popupMgrBackfill[1]);
            services.put(PopupMgr.class, recorder(PopupMgr.class, popupAnswers));
        }
        TTPServiceManager.ServiceMap map = new TTPServiceManager.ServiceMap(services);
        services.put(RevenueTracker.class, new TTPRevenueTracker(map));
        services.put(TTPAdProvider.class, new TTPAdProviderImpl(map, null));
        rewardedAds = new TTPRewardedAdsServiceImpl(map, null);
        services.put(TTPInterBackfillAdListener.class, rewardedAds);
        interstitials = new TTPInterstitialImpl(map, null);
        rewardedAds.setInterstitialService(interstitials);
        openAds = new TTPOpenAdsImpl(map, null);
        rewardedInterstitials = new TTPRewardedInterstitialsImpl(map, null);
        idle();
    }

    private <T> T recorder(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            synchronized (calls) {
                calls.add(type.getSimpleName() + "." + method.getName() + (args == null ? "[]" : Arrays.toString(args)));
            }
            if (answers.containsKey(method.getName())) return answers.get(method.getName());
            Class<?> result = method.getReturnType();
            if (result == boolean.class) return false;
            if (result == float.class) return 0f;
            if (result == double.class) return 0d;
            if (result == int.class) return 0;
            if (result == long.class) return 0L;
            return null;
        }));
    }

    /** The recorded calls whose text starts with the prefix, like "Analytics.logEvent[4, adShow". */
    List<String> calls(String prefix) {
        List<String> found = new ArrayList<>();
        synchronized (calls) {
            for (String call : calls) {
                if (call.startsWith(prefix)) found.add(call);
            }
        }
        return found;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JSONObject config(String rewardedKey, String interstitialKey) throws Exception {
        return new JSONObject().put("additionalConfig", new JSONObject())
                .put("rewardedAds", new JSONObject().put("rewardedAdsAdMobKey", rewardedKey))
                .put("interstitials", new JSONObject().put("interstitialsAdMobKey", interstitialKey))
                .put("rewardedInterstitials", new JSONObject().put("rewardedInterstitialsAdMobKey", "ri-unit"))
                .put("openAds", new JSONObject().put("openAdsAdMobKey", "open-unit"));
    }

    /** Messages Unity received for that method, as their payloads. */
    static List<String> received(String method) {
        List<String> found = new ArrayList<>();
        for (String message : TestGame.messages()) {
            int at = message.indexOf("." + method + "(");
            if (at >= 0) found.add(message.substring(at + method.length() + 2, message.length() - 1));
        }
        return found;
    }
}
