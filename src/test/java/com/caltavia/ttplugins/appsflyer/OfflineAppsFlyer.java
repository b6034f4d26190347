package com.caltavia.ttplugins.appsflyer;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;

import org.mockito.Mockito;
import org.mockito.stubbing.Answer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The AppsFlyer SDK runs for real, but on the JVM none of its requests ever ends: a class it
 * needs to build each request fails in its static initialiser here (the SDK's own threads print
 * the ExceptionInInitializerError), so no callback comes. This gives the SDK the reply it makes on
 * a device without network: each start and logEvent runs for real, then its request listener gets
 * the error, from another thread, a moment later.
 */
final class OfflineAppsFlyer {

    static AppsFlyerLib install() throws Exception {
        AppsFlyerLib real = AppsFlyerLib.getInstance();
        AppsFlyerLib sdk = Mockito.spy(real);
        Answer<Object> offline = call -> {
            Object result = call.callRealMethod();
            AppsFlyerRequestListener listener = call.getArgument(call.getArguments().length - 1);
            new Thread(() -> {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
                listener.onError(40, "network unavailable");
            }).start();
            return result;
        };
        doAnswer(offline).when(sdk).start(any(), any(), any(AppsFlyerRequestListener.class));
        doAnswer(offline).when(sdk).logEvent(any(), any(), any(), any(AppsFlyerRequestListener.class));
        singleton(real).set(null, sdk);
        return sdk;
    }

    static void uninstall(AppsFlyerLib sdk) throws Exception {
        singleton(sdk.getClass()).set(null, Mockito.mockingDetails(sdk).getMockCreationSettings().getSpiedInstance());
    }

    private static Field singleton(Object sdk) {
        Class<?> type = sdk instanceof Class ? (Class<?>) sdk : sdk.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType().isAssignableFrom(c) && field.getType() != Object.class) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new IllegalStateException("no SDK instance field");
    }
}
