/*
 * Callback for an active-set download that recomputes the manager's readiness whether the download
 * succeeded or not.
 */
package com.caltavia.ttplugins.nativecampaign;

	public final class ReadyDownloadListener implements NativeCampaignVideo.VideoCallback {
		public final NativeCampaignVideoManager manager;
		
		public ReadyDownloadListener(NativeCampaignVideoManager manager) {
			this.manager = manager;
		}
		
		@Override
		public final void onResult(boolean res) {
			manager.updateReadiness();
		}
	}
