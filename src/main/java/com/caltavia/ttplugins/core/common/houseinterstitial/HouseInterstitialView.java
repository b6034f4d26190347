/*
 * Full-screen black overlay that plays one video inside a given parent layout, with a close button
 * that appears after a set delay. The caller sets the delay, close image, delegate and click
 * listener, then calls show, which attaches the view and starts playback. close detaches it and
 * reports onClosed. pause and resume keep the playback position across interruptions.
 */
package com.caltavia.ttplugins.core.common.houseinterstitial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.caltavia.ttplugins.core.R;
import com.caltavia.ttplugins.core.interfaces.delegates.TTPHouseInterstitialListener;

public class HouseInterstitialView extends RelativeLayout {

    private VideoView mVideoView;
    private ImageButton mCloseButton;
    private ViewGroup mParent;
    private TTPHouseInterstitialListener mDelegate;
    /**
     * Milliseconds from show until the close button appears; at 0 the button shows as soon as the
     * handler's queue runs the post.
     */
    private long mCloseButtonDelay = 0;
    /**
     * Playback position in milliseconds, saved by pause and restored by resume.
     */
    private int stopPosition;

    public HouseInterstitialView(Context context, ViewGroup parent) {
        super(context);

        mParent = parent;

        inflate(getContext(), R.layout.view_houseinterstitial, this);
        // Starts hidden; only show or resume makes it visible.
        setVisibility(View.GONE);
        setBackgroundColor(Color.parseColor("#000000"));
        // Being clickable makes the overlay take touches, so they do not reach views beneath it,
        // and lets a listener from setOnVideoClickListener fire anywhere on it.
        setClickable(true);

        initVideoView();
        initCloseButton();
    }

    private void initCloseButton() {
        mCloseButton = findViewById(R.id.closeBtn);
        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Stays hidden until startCloseButtonTimer's post runs.
        mCloseButton.setVisibility(View.GONE);
    }

    private void initVideoView() {
        mVideoView = findViewById(R.id.videoView);
        mVideoView.setZOrderMediaOverlay(true);
    }

    private void startCloseButtonTimer() {
        // A Handler built this way binds to the calling thread's looper, so this must run on a
        // thread with a looper; TTPHouseInterstitial reaches it on the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (mCloseButton != null)
                    mCloseButton.setVisibility(View.VISIBLE);
            }
        }, mCloseButtonDelay);
    }

    public void close() {
        setVisibility(View.GONE);
        // Playback stops before the view is detached, and the delegate hears onClosed only after
        // removal.
        mVideoView.stopPlayback();
        mParent.removeView(this);

        if (mDelegate != null) mDelegate.onClosed();
    }

    public void pause() {
        mVideoView.pause();
        // Read after pausing so the stored position matches the frame left on screen.
        stopPosition = mVideoView.getCurrentPosition();
    }

    public void resume() {
        mVideoView.seekTo(stopPosition);
        mVideoView.start();
        // Also makes the view visible, so resume can follow a pause without a separate show.
        setVisibility(VISIBLE);
    }

    public void setCloseButtonDelay(long delay) {
        mCloseButtonDelay = delay;
    }

    public void setCloseButtonImage(Bitmap image) {
        mCloseButton.setImageBitmap(image);
    }

    public void setInterstitialDelegate(TTPHouseInterstitialListener delegate) {
        mDelegate = delegate;
    }

    public void setOnVideoClickListener(OnClickListener listener) {
        // The listener is set on the whole overlay, not only the VideoView, so any tap outside the
        // close button counts.
        setOnClickListener(listener);
    }

    public void show(Uri uri) {
        mVideoView.setVideoURI(uri);

        // The timer starts here, so the close delay counts from show.
        startCloseButtonTimer();

        setVisibility(View.VISIBLE);
        // An instance can be shown once: addView throws IllegalStateException for a child that
        // already has a parent.
        mParent.addView(this);

        mVideoView.start();

        //Broadcast
        if (mDelegate != null) mDelegate.onShown();
    }
}
