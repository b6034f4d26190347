/*
 * Plays bundled house videos as interstitials over the activity's content layout, rotating through
 * them on each show. The constructor copies up to three bundled videos into the cache, loads a
 * JSON configuration and registers lifecycle hooks that close the current view on back press and
 * pause or resume it. show picks the next cached video and builds a new HouseInterstitialView on
 * the UI thread. It gives the view a 5-second close delay, a click handler that launches the
 * configured link through TTPAppLauncher and a close button image, then plays it.
 */
package com.caltavia.ttplugins.core.common.houseinterstitial;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPAppLauncher;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.delegates.TTPHouseInterstitialListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPHouseInterstitial {
    private static final String TAG = TTPHouseInterstitial.class.getName();
    /**
     * Relative path, appended to the directory from getCacheDir both when copying and when
     * building playback URIs.
     */
    private static final String VIDEO_CACHE_DIR = "/houseads/videos";
    /**
     * Static, so the rotation carries on across instances; each findVideo advances it by one.
     */
    private static int lastShownIndex = 0;

    private TTPFileUtils mFileUtils;
    private Activity mActivity;
    private ViewGroup mMainLayout;
    private List<String> mVideoNames;
    private TTPHouseInterstitialListener mDelegate;
    /**
     * Name of the video picked by the last findVideo; the click handler uses it as the key into
     * the configuration.
     */
    private String mCurrentVideo;

    private JSONObject mConfiguration;
    /**
     * Replaced by a new view on each show; the lifecycle hooks act on the latest one.
     */
    private HouseInterstitialView houseInterstitialView;

    TTPHouseInterstitial(Activity activity, TTPAppLifeCycleMgr lifeCycleMgr, TTPHouseInterstitialListener listener) {
        mActivity = activity;
        mDelegate = listener;

        View rootView = activity.getWindow().getDecorView();
        // The overlay is added to the activity's content frame, so it covers the app's own layout.
        mMainLayout = rootView.findViewById(android.R.id.content);

        mFileUtils = new TTPFileUtils();

        mVideoNames = new ArrayList<>();

        // May be null; the click handler checks it before reading entries.
        mConfiguration = mFileUtils.getConfiguration("ttp/houseInterstitial/houseInterstitial.json", new TTPAppInfo(activity));

        lifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override
            public boolean onBackPressed() {
                // Returns true to consume the back press while a view is showing. The close is
                // posted to the UI thread and the field is checked again there, since it may change
                // before the runnable runs.
                if (houseInterstitialView != null && houseInterstitialView.getParent() != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (houseInterstitialView != null) {
                                houseInterstitialView.close();
                            }
                        }
                    });
                    return true;
                }
                return false;
            }

            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                // Resumes only a view that is still attached; close removes the view from its
                // parent, so a closed view is not restarted.
                if (houseInterstitialView != null && houseInterstitialView.getParent() != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            houseInterstitialView.resume();
                        }
                    });
                }
            }

            @Override
            public void onPaused() {
                // Unlike onResume, no attachment check is made before pausing.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (houseInterstitialView != null) {
                            houseInterstitialView.pause();
                        }
                    }
                });
            }
        });

        // Runs during construction on the calling thread, so the constructor returns only after
        // the copies finish.
        cacheVideos();
    }

    /**
     * Copies the bundled videos tt_video_0 to tt_video_2 unless already cached. Only cached videos
     * join the rotation: if tt_video_1 fails, the rotation is tt_video_0, tt_video_2.
     */
    private void cacheVideos() {
        String asset, cacheFile;

        // Indices 0 to 2 give the names tt_video_0, tt_video_1 and tt_video_2.
        for (int i = 0; i < 3; ++i) {
            String videoName = "tt_video_" + i;
            asset = "ttp/houseInterstitial/" + videoName + ".mp4";
            cacheFile = VIDEO_CACHE_DIR + "/" + videoName + ".mp4";

            //videos already cached
            if (mFileUtils.isFileExist(mFileUtils.getCacheDir(mActivity) + cacheFile)
                    || mFileUtils.copyFromAssets(asset, cacheFile, mActivity)) {
                mVideoNames.add(videoName);
            }
        }
    }

    private Uri findVideo() {
        // With mVideoNames [tt_video_0, tt_video_2] and lastShownIndex 3, 3 % 2 = 1 picks
        // tt_video_2, and lastShownIndex becomes 4.
        mCurrentVideo = mVideoNames.get((lastShownIndex++ % mVideoNames.size()));
        return Uri.parse(mFileUtils.getCacheDir(mActivity) + VIDEO_CACHE_DIR + "/" + mCurrentVideo + ".mp4");
    }

    public void show() {
        // With no cached video, the delegate gets onClosed at once, so a caller waiting for the
        // close can go on.
        if (mVideoNames.size() == 0) {
            mDelegate.onClosed();
            return;
        }

        // Picked before posting, so mCurrentVideo already names this video when the click handler
        // reads it.
        final Uri videoUri = findVideo();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new view on each show, because a view can be attached only once.
                houseInterstitialView = new HouseInterstitialView(mActivity, mMainLayout);
                houseInterstitialView.setCloseButtonDelay(5000);
                houseInterstitialView.setInterstitialDelegate(mDelegate);
                houseInterstitialView.setOnVideoClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDelegate.onClicked();
                        try {
                            if (mConfiguration != null) {
                                // The expected shape is {"tt_video_0": {"google": {"link": ...,
                                // "bundleId": ...}}}; a missing entry, google object, link or
                                // bundleId throws JSONException, which the catch logs.
                                JSONObject video = mConfiguration.getJSONObject(mCurrentVideo);
                                if (video != null) {
                                    JSONObject google = video.getJSONObject("google");
                                    if (google != null) {
                                        String url = google.getString("link");
                                        String bundleId = google.getString("bundleId");
                                        if (url != null) {
                                            new TTPAppLauncher().OpenAppImpl("google", bundleId, url, mActivity);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Log.v(TAG, "Can't find configuration for " + mCurrentVideo);
                        }
                    }
                });

                //set close button image
                try {
                    AssetManager assetManager = mActivity.getAssets();
                    // If the image cannot be opened, the stack trace is printed and the button
                    // keeps whatever image it had.
                    InputStream istr = assetManager.open("ttp/houseInterstitial/exit_button.png");
                    Bitmap bitmap = BitmapFactory.decodeStream(istr);
                    houseInterstitialView.setCloseButtonImage(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Attaches the view, starts playback and the close timer, and sends onShown.
                houseInterstitialView.show(videoUri);
            }
        });
    }
}
