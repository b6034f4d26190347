/*
 * Callbacks for a video starting, finishing and being clicked.
 */
package com.caltavia.ttplugins.nativecampaign;

public interface VideoEventListener {
	public void onVideoStarted();
	public void onVideoFinished();
	public void onVideoClicked();
}
