/*
 * Loads Unity asset bundles either as bytes from the app's assets or by installing them as
 * on-demand Play Core split modules. installBundle reports to Unity through a delegate built
 * around the messenger. For a module already present it calls onInstalled at once. Otherwise it
 * starts a split install and reports onInstalled or onFailed from a listener made for that
 * install. isBundleInstalled answers from the bundle set filled by that listener together with the
 * manager's installed-module list, and installBundle consults it first.
 */
package com.caltavia.ttplugins.core;

import android.app.Activity;
import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.core.unity.TTPOnDemandResourcesDelegate;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.android.play.core.splitinstall.SplitInstallException;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

public class TTPOnDemandResources {

    private static final String TAG = "TTPOnDemandResources";
    private Activity mActivity;
    private SplitInstallManager mSplitInstallManager;
    private TTPOnDemandResourcesDelegate mDelegate;
    /**
     * Holds the modules whose INSTALLED update this instance received; isBundleInstalled also asks
     * the split install manager for modules installed before.
     */
    private HashSet<String> mBundles = new HashSet<>();

    public TTPOnDemandResources(Activity activity, TTPUnityMessenger unityMessenger) {
        mActivity = activity;
        mSplitInstallManager = SplitInstallManagerFactory.create(activity);
        mDelegate = new TTPOnDemandResourcesDelegate(unityMessenger);
    }

    /**
     * Reads AssetBundles/<assetName> from the assets in 8192-byte chunks into memory. Returns null
     * when the asset can't be opened or read, for example for an unknown name. try-with-resources
     * closes the stream on both paths.
     */
    public byte[] getBundleData(String assetName) {
        Log.v(TAG, "getBundleData:: " + assetName);
        try (InputStream inputStream = TTPFileUtils.getAssetManager(mActivity).open("AssetBundles" + File.separator + assetName)) {
            byte[] buffer = new byte[8192];
            int read;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            while ((read = inputStream.read(buffer)) != -1) {
                stream.write(buffer, 0, read);
            }
            return stream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void installBundle(final String bundleName) {
        Log.v(TAG, "installBundle:: " + bundleName);
        // An installed module is reported without a new request, so a repeated call for the same
        // module still gets a callback.
        if (isBundleInstalled(bundleName)) {
            Log.v(TAG, "installBundle:: " + bundleName + "already installed");
            mDelegate.onInstalled(bundleName);
        } else {
            SplitInstallRequest request = SplitInstallRequest.newBuilder().addModule(bundleName).build();
            // Each install registers its own listener. Updates are handled only when their session
            // ID equals this install's sessionId, which is set when startInstall succeeds. The
            // listener is unregistered once its install ends.
            final int[] sessionId = {0};
            final SplitInstallStateUpdatedListener listener = new SplitInstallStateUpdatedListener() {
                @Override
                public void onStateUpdate(SplitInstallSessionState splitInstallSessionState) {
                    if (splitInstallSessionState.sessionId() == sessionId[0]) {
                        switch (splitInstallSessionState.status()) {
                            case SplitInstallSessionStatus.DOWNLOADED:
                                // Makes the newly downloaded module's code and resources reachable
                                // from this activity. INSTALLED arrives later as a separate
                                // update.
                                SplitCompat.install(mActivity);
                                break;
                            case SplitInstallSessionStatus.INSTALLED:
                                mSplitInstallManager.unregisterListener(this);
                                // Recorded locally so that isBundleInstalled answers true for this
                                // module at once.
                                mBundles.add(bundleName);
                                mDelegate.onInstalled(bundleName);
                                break;
                            // FAILED and CANCELED both end the install and pass the session's
                            // error code to Unity.
                            case SplitInstallSessionStatus.FAILED:
                            case SplitInstallSessionStatus.CANCELED:
                                mSplitInstallManager.unregisterListener(this);
                                mDelegate.onFailed(bundleName, splitInstallSessionState.errorCode());
                                break;
                            default:
                                Log.v(TAG, "installBundle::onStateUpdate: status = " + splitInstallSessionState.status());
                        }
                    }
                }
            };
            mSplitInstallManager.registerListener(listener);
            mSplitInstallManager.startInstall(request).addOnCompleteListener(new OnCompleteListener<Integer>() {
                @Override
                public void onComplete(Task<Integer> task) {
                    Log.v(TAG, "installBundle::onComplete");
                }
            }).addOnSuccessListener(new OnSuccessListener<Integer>() {
                @Override
                public void onSuccess(Integer startedSessionId) {
                    Log.v(TAG, "installBundle::onSuccess");
                    sessionId[0] = startedSessionId;
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.v(TAG, "installBundle::onFailure - " + e.getMessage());
                    mSplitInstallManager.unregisterListener(listener);
                    mDelegate.onFailed(bundleName, ((SplitInstallException) e).getErrorCode());
                }
            });
        }
    }

    public boolean isBundleInstalled(String bundleName) {
        Log.v(TAG, "isBundleInstalled:: " + bundleName);
        // The local set is checked first. The manager's list covers modules installed in earlier
        // runs or outside this class.
        return mBundles.contains(bundleName) || mSplitInstallManager.getInstalledModules().contains(bundleName);
    }

}
