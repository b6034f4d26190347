/*
 * Callback for a pending-set download. On success it runs the chooser on the manager's pending
 * videos again, and if one is now showable it announces the new config and swaps it in as the
 * active set, or sets pendingSwitch while a video is showing. It repeats the switch steps of
 * onVideosStateChange, working on the manager's public fields directly. A false result does
 * nothing.
 */
package com.caltavia.ttplugins.nativecampaign;

import android.util.Log;

import java.util.Map;

	public final class PendingConfigListener implements NativeCampaignVideo.VideoCallback {
		
		private static final String TAG = "NativeCampaignVideoMgr";
		
		public final NativeCampaignVideoManager manager;
	
		public PendingConfigListener(NativeCampaignVideoManager manager) {
			this.manager = manager;
		}
		
		@Override
		public final void onResult(boolean res) {
			// when new version is available.
			// make switch eventually.
			if (res) {							
				String shouldShow = manager.chooser.chooseShowVideo(manager.buildVideosJson(manager.pendingVideos));
				Log.d(TAG, "Updating pending config (onVideosStateChange) - available video: " + shouldShow);
				
				if (shouldShow != null) {									
					Log.d(TAG, "Updating pending config (onVideosStateChange) video was available");
					Log.d(TAG, "Updating config");
					manager.listener.onNewConfigSet();
					
					if (!manager.showing) {
						Log.d(TAG, "Updating config. Video not showing. updating is ready if needed.");
						
						// switch current and pending.
						Map<String, NativeCampaignVideo> tmp = manager.activeVideos;
						manager.activeVideos = manager.pendingVideos;
						manager.pendingVideos = tmp;
						manager.pendingVideos.clear();
						
						manager.updateReadiness();
					}
					else {
						Log.d(TAG, "Updating config, but waiting for video end to actually switch");
						manager.pendingSwitch = true;
					}
				}
			}			
		}
		
	}
