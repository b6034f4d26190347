/*
 * Keeps two maps of campaign videos keyed by videoId: an active set used for showing and a pending
 * set for a newer configuration. It drives readiness and downloads from them by serialising a map
 * with buildVideosJson and handing it to VideoChooser. Readiness is reported through
 * ManagerListener.onVideoMgrReady once per transition. State 2 works on the active set and any
 * other state on the pending set, which replaces the active set once it has a showable video,
 * unless a video is showing, in which case pendingSwitch is set instead. Registering as an
 * Elephant listener makes an installed-apps update rerun the active-set pass.
 */
package com.caltavia.ttplugins.nativecampaign;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.Elephant;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeCampaignVideoManager implements Elephant.Listener {
	public interface ManagerListener {
		public void onVideoMgrReady(boolean result);
		public void onNewConfigSet();
	}
	
	private static final String TAG = "NativeCampaignVideoMgr";
	
	public final ManagerListener listener;
	/**
	 * The two maps are swapped by reference during a config switch. findVideo, buildVideosJson and
	 * findShownVideo read them under this manager's lock.
	 */
	public Map<String, NativeCampaignVideo> activeVideos;
	public Map<String, NativeCampaignVideo> pendingVideos;
	public boolean initialized;	
	/**
	 * While showing is true, a ready pending set is not swapped in; pendingSwitch records that the
	 * swap is still owed.
	 */
	public boolean showing;
	public boolean pendingSwitch;
	/**
	 * isReady is the last result of updateReadiness, and the listener is told only when it
	 * changes.
	 */
	public boolean isReady;
	
	public final TTPServiceManager.ServiceMap serviceMap;
	public final VideoChooser chooser;
	
	public NativeCampaignVideoManager(TTPServiceManager.ServiceMap serviceMap, ManagerListener listener) {
		this.listener = listener;
		this.activeVideos = new HashMap<String, NativeCampaignVideo>();
		this.pendingVideos = new HashMap<String, NativeCampaignVideo>();
		
		this.serviceMap = serviceMap;
		this.chooser = new VideoChooser();
		
		Elephant elephant = serviceMap.getService(Elephant.class);

		this.initialized = true;
		this.showing = false;
		
		if (elephant != null) {
			elephant.addListener(this);
		}
		
		pendingSwitch = false;
	}

	// ----------------------------------------- HELPERS -----------------------------------------//
	
	public final NativeCampaignVideo findVideo(String videoId, Map<String, NativeCampaignVideo> source) {
		NativeCampaignVideo res = null;
		
		if (videoId != null) {
			synchronized (NativeCampaignVideoManager.this) {
				res = source.get(videoId);
			}
	
			if (res == null) {
				Log.e(TAG, TAG + "::showLocation no configured video with id " + videoId);
			}
		}
		
		return res;
	}
	
	/**
	 * Copies the key set under the lock, then reads each video outside it and skips keys whose
	 * video has gone. Each entry is a fresh copy of the config with the click, display, lastSeen,
	 * isInstalled and existsOnDisk fields the chooser reads. lastSeen is the current time in
	 * seconds, not the stored value.
	 */
	public final JSONArray buildVideosJson(Map<String, NativeCampaignVideo> source) {
		JSONArray res = new JSONArray();
		HashSet<String> keys = null;
		
		synchronized (NativeCampaignVideoManager.this) {
			keys = new HashSet<String>(source.keySet());
		}
		
		Iterator<String> keyIt = keys.iterator();
		while (keyIt.hasNext()) {
			String curKey = (String) keyIt.next();
			NativeCampaignVideo video = source.get(curKey);
			if (video != null) {
				JSONObject obj = null;
				
				try {
					obj = new JSONObject(video.config.toString());
					obj.put("click", video.clickCount);							
					obj.put("display", video.displayCount);
			
					DateTime now = DateTime.now();
					long lastSeen = now.getMillis() / 1000;
					obj.put("lastSeen", lastSeen);
					
					boolean isInstalled = false;
					// isInstalled stays false when the video has no bundleId or no Elephant
					// service, so the chooser does not skip it for that reason.
					if (video.bundleId != null && video.elephant != null) {
						if (video.elephant.isLocalApp(video.bundleId)) {
							isInstalled = true;
						}
					}
					
					obj.put("isInstalled", isInstalled);
					obj.put("existsOnDisk", video.filePath != null ? true : false); 
				}
				catch (JSONException e) {
					Log.e("NativeCampaignVideo", "failed to create json object. exception - " + e.getMessage());
					// The array then gets null in place of this entry.
					obj = null;
				}
				
				res.put(obj);
			}
		}
		
		return res;
	}
	
	/**
	 * @param location
	 *            - the placement that showVideo recorded as the video's adSet
	 * @return the video shown there, or null
	 */
	public final synchronized NativeCampaignVideo findShownVideo(String location) {
		// If several shown videos share a location, HashMap iteration order decides which one is
		// returned.
		for (NativeCampaignVideo video : activeVideos.values()) {
			if (video.wasShown && video.adSet != null && video.adSet.equals(location)) {
				return video;
			}
		}
		Log.e(TAG, TAG + "::no video shown at " + location);
		return null;
	}
	
	// ----------------------------------------- API -----------------------------------------//
	
	/**
	 * @param location
	 *            - ad location. just for tracking.
	 * @param videoId
	 *            - the videoId as found in the configuration
	 * @return { "videoId":videoId, "path":the video path, "localFile":is video loaded from assets },
	 * 		or null if no video with this id is configured
	 */
	public final JSONObject showVideo(String location, String videoId) {
		String videoPath = null;
		JSONObject res = null;
		
		// When the video is known but has no filePath, the result still holds videoId with a null
		// path, and adSet is left unchanged.
		NativeCampaignVideo video = findVideo(videoId, this.activeVideos);
		if (video != null) {
			res = new JSONObject();
			
			try {
				res.put("videoId", videoId);
				
				if (video.filePath == null) {
					Log.e("NativeCampaignVideo", "showLocation::show failed, video does not exists on disc");
				} else {
					// The adSet recorded here is what findShownVideo, the tracking URL and the
					// analytics events later report.
					video.adSet = location;
					if (location == null) {
						video.adSet = "NA";
					}
									
					videoPath = video.filePath;
				}
				
				res.put("path", videoPath);
				res.put("localFile", video.localFile);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return res;
	}
	
	/**
	 * Ready means the chooser can pick a showable video from the active set right now. A change
	 * from false to true calls onVideoMgrReady(true), true to false calls it with false, and no
	 * change calls nothing.
	 */
	public final void updateReadiness() {
		boolean wasReady = this.isReady;
		
		isReady = chooser.chooseShowVideo(buildVideosJson(this.activeVideos)) != null;
		
		Log.d(TAG, "Updating current is ready. Was Ready:" + wasReady + " isReady:" + isReady);
		if (!wasReady && isReady) {
			Log.d(TAG, "Updating current is ready: true");
			this.listener.onVideoMgrReady(true);
		} 
		else if (wasReady && !isReady) {
			Log.d(TAG, "Updating current is ready: false");
			this.listener.onVideoMgrReady(false);
		}
	}
	
	public final void onVideosStateChange(int state) {
		// State 2 re-checks readiness first, then asks the chooser for at most one active video to
		// download.
		if (state == 2) {
			Log.d(TAG, "Updating current config (onVideosStateChange), config:" + buildVideosJson(this.activeVideos).toString());
			updateReadiness();

			final String toDownload = chooser.chooseDownloadVideo(buildVideosJson(activeVideos));
			if (toDownload != null) {
				NativeCampaignVideo video = findVideo(toDownload, activeVideos);				
				ReadyDownloadListener listener = new ReadyDownloadListener(this);
				// locateVideo runs again so that a file found since construction is used without
				// downloading; the callback then runs at once on this thread.
				if (!video.locateVideo()) {
					new Thread(new VideoDownloadTask(video, listener)).start();
				} else {
					listener.onResult(true);
				}
			}
		} 
		else {
			// The pending set becomes active only when it already has a showable video. Otherwise
			// one of its videos is downloaded, and PendingConfigListener retries the switch when
			// it finishes.
			Log.d(TAG, "Updating pending config (onVideosStateChange): config: " + buildVideosJson(this.pendingVideos).toString());

			String shouldShow = chooser.chooseShowVideo(buildVideosJson(pendingVideos));
			if (shouldShow != null) {									
				Log.d(TAG, "Updating pending config (onVideosStateChange) - available video: " + shouldShow);
				Log.d(TAG, "Updating config");
				listener.onNewConfigSet();
				
				if (!showing) {
					Log.d(TAG, "Updating config. Video not showing. updating is ready if needed.");
					
					// switch current and pending.
					Map<String, NativeCampaignVideo> tmp = activeVideos;
					this.activeVideos = this.pendingVideos;
					this.pendingVideos = tmp;
					pendingVideos.clear();
					
					updateReadiness();
				}
				else {
					Log.d(TAG, "Updating config, but waiting for video end to actually switch");
					pendingSwitch = true;
				}
			}
			else {
				// no show video, so lets try download
				Log.d(TAG, "Updating pending config (onVideosStateChange) - no video. Checking if can download");
				String toDownload = chooser.chooseDownloadVideo(buildVideosJson(pendingVideos));
				if (toDownload != null) {
					Log.d(TAG, "Updating pending config (onVideosStateChange) - downloading video: " + toDownload);						
					NativeCampaignVideo download = findVideo(toDownload, pendingVideos);
					PendingConfigListener listener = new PendingConfigListener(this);
					if (!download.locateVideo()) {
						new Thread(new VideoDownloadTask(download, listener)).start();
					} else {
						listener.onResult(true);
					}
				}

			}
		}
	}

	/**
	 * Installing a promoted app changes isInstalled, so the active set is re-evaluated as state 2.
	 */
	@Override
	public final void onInstalledAppsUpdated() {
		onVideosStateChange(2);
	}
}
