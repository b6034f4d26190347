/*
 * Holds one campaign video built from its JSON config entry. It reads the services it needs from
 * the service map, finds a playable copy of the video, restores its per-video counters from local
 * storage, and formats tracking URLs and analytics events for it. The constructor calls
 * locateVideo, which tries two asset names and then the download cache, and sets filePath on the
 * first copy whose CRC32 matches (plus localFile for assets). The manager reads the public fields
 * and config when it builds the JSON its chooser ranks. It sets adSet before logInteraction and
 * appendTrackingParams report the placement.
 */
package com.caltavia.ttplugins.nativecampaign;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.Elephant;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativeCampaignVideo {
	final public TTPAppInfo appInfo;
	final public TTPLocalStorage localStorage;
	final public Elephant elephant;
	final public AppsFlyer appsFlyer;
	final public Analytics analytics;
	final public TTPHttpConnectorFactory httpConnectorFactory;

	final public TTPFileUtils fileUtils;
	
	final public String cacheDirPath;
	final public String source;
	
	/**
	 * filePath stays null until locateVideo finds a copy. It holds an asset-relative name when
	 * localFile is true and a path under cacheDirPath otherwise, and the manager treats null as
	 * not on disk.
	 */
	public String filePath;
	public boolean localFile;
	
	final public String bundleId;	
	final public String videoUrl;
	final public String trackingUrl;
	/**
	 * adSet is null until showVideo records a placement, and "NA" when it was shown without one;
	 * appendTrackingParams leaves out af_adset in both cases.
	 */
	public String adSet;
	final public String videoId;
	final public String impressionUrl;
	
	final public JSONObject config;
	final public String videoFileName;
	/**
	 * A videoCRC32 of 0, which is also the default when the key is missing, makes locateVideo and
	 * tryAssetVideo accept any file content.
	 */
	final public long videoCRC32;
	
	/**
	 * The counters are loaded from local storage under "click_" + videoId and "display_" +
	 * videoId, and the chooser compares them against a switchVideo count.
	 */
	public int clickCount;
	public int displayCount;
	public long lastSeen;
	/**
	 * findShownVideo only returns videos with this flag set.
	 */
	public boolean wasShown;
	
	public NativeCampaignVideo(TTPServiceManager.ServiceMap serviceMap, JSONObject config, boolean newConfig) {
		this.appInfo = serviceMap.getService(TTPAppInfo.class);
		this.localStorage = serviceMap.getService(TTPLocalStorage.class);
		this.elephant = serviceMap.getService(Elephant.class);
		this.appsFlyer = serviceMap.getService(AppsFlyer.class);
		this.analytics = serviceMap.getService(Analytics.class);
		this.httpConnectorFactory = serviceMap.getService(TTPHttpConnectorFactory.class);

		fileUtils = new TTPFileUtils();
		
		// Downloads are looked up at cacheDirPath/videoId/videoFileName, as locateVideo shows.
		cacheDirPath = appInfo.getCacheDir() + "/ttp/nativeCampaign"; 
		
		source = "google";
		this.localFile = false;
		
		// Configuration
		this.config = config;
		// optString with a null fallback leaves a field null when its key is missing, and
		// locateVideo then finds nothing if videoFileName is null.
		this.bundleId = config.optString("bundleId", null);
		this.videoUrl = config.optString("videoUrl", null);
		this.trackingUrl = config.optString("trackingUrl", null);
		this.videoId = config.optString("videoId", null);
		this.videoFileName = config.optString("videoFileName", null);
		this.videoCRC32 = config.optLong("videoCRC32", 0);
		this.impressionUrl = config.optString("impressionUrl", null);
		
		// locateVideo must stay after the config fields above, because it reads videoFileName,
		// videoId and videoCRC32.
		locateVideo();
		this.lastSeen = this.localStorage.getLong("lastSeen_" + this.videoId, 0);

		// A new config resets both counters to 0 in memory only and leaves the stored values as
		// they are. Otherwise the stored longs are cast to int and written straight back.
		if (newConfig) {
			this.displayCount = 0;
			this.clickCount = 0;
		} else {			
			this.displayCount = (int) this.localStorage.getLong("display_" + this.videoId, 0);			
			this.clickCount = (int) this.localStorage.getLong("click_" + this.videoId, 0);
			
			this.localStorage.setLong("display_" + this.videoId, this.displayCount);			
			this.localStorage.setLong("click_" + this.videoId, this.clickCount);
		}
	}
	
	// ----------------------------------------- HELPERS -----------------------------------------//
	
	public final String appendTrackingParams(String url) {
		// Without an AppsFlyer service the result is null, not the unchanged URL; a null url also
		// gives null.
		if (this.appsFlyer == null) {
			return null;
		}
		
		String res = url;
		if (res != null) {
			String advertisingId = TTPUtils.getAdvertisingId();

			if (advertisingId != null) {
				// Each parameter joins with '?' while the URL has no query yet and with '&' after
				// that. So on a URL without '?' the first added parameter gets '?' and every later
				// one gets '&'.
				res += (res.contains("?") ? "&" : "?") + "advertising_id=" + advertisingId;
			}
			
			if (this.adSet != null && !this.adSet.equals("NA")) {
				res += (res.contains("?") ? "&" : "?") + "af_adset=" + this.adSet;
			}
			
			// creativeSet is the file name without its directory or extension. For example,
			// ".../id/promo.mp4" gives "promo"; a name without an extension is taken whole.
			String creativeSet = null;
			if (this.filePath != null) {
				int ind = this.filePath.lastIndexOf("/");
				int dot = this.filePath.lastIndexOf(".");
				// dot <= ind catches a dot that belongs to a directory. For "a.b/promo", ind is 3
				// and dot is 1, so dot becomes the length and the result is "promo".
				if (dot <= ind) {
					dot = this.filePath.length();
				}
				if (ind < 0) {
					creativeSet = this.filePath.substring(0, dot);
				} else {
					creativeSet = this.filePath.substring(ind + 1, dot);
				}
			}
			
			if (creativeSet != null) {
				res += (res.contains("?") ? "&" : "?") + "af_ad=" + creativeSet;
			}
		}
			
		return res;
	}
	
	/**
	 * Returns true on the first match in this order: the asset videoFileName, the asset
	 * "nativeCampaign/" + videoFileName, then the cached download. It returns false and leaves
	 * filePath unchanged when videoFileName is null or nothing matches.
	 */
	public final boolean locateVideo() {
		AssetManager assetMngr = TTPFileUtils.getAssetManager(this.appInfo.getActivity());
		
		if (this.videoFileName != null) {
			if (this.tryAssetVideo(assetMngr, this.videoFileName))
				return true;
				
			if (this.tryAssetVideo(assetMngr, "nativeCampaign/" + this.videoFileName))
				return true;
	
			String savePath = cacheDirPath + "/" + this.videoId + "/" + this.videoFileName;
			
			// A cached file whose CRC differs is reported as not found, so the manager starts a
			// VideoDownloadTask for it again.
			if (fileUtils.isFileExist(savePath)) {
				long fileCRC = fileUtils.calcFileCRC(savePath);
				if (this.videoCRC32 == 0 || this.videoCRC32 == fileCRC) {
					this.filePath = savePath;
					return true;
				}
			}
		}
	
		return false;
	}
	
	/**
	 * Opens fileName through the asset manager and compares its CRC32; on a match it marks the
	 * video as a local asset. An IOException, such as a missing asset, is logged and gives false.
	 */
	public final boolean tryAssetVideo(AssetManager assetMngr, String fileName) {
		if (fileName != null) {
			try {
				InputStream current = assetMngr.open(fileName);
				if (current != null) {							
					long fileCRC = this.fileUtils.calcCRC(current);
					if (this.videoCRC32 == 0 || this.videoCRC32 == fileCRC) {
						Log.v("NativeCampaignVideo", "found " + this.videoFileName + " that matches given crc(or crc was not given). will play video from assets.");
						this.filePath = fileName;
						this.localFile = true;
						return true;
					}

				}
			}
			catch (IOException e) {
				Log.e("NativeCampaignVideo", "failed to get video from assets manager. exception - " + e.getMessage());
			}
		}
		
		return false;
	}
	
	// ----------------------------------------- API -----------------------------------------//

	public final void logInteraction(String uiAction) {	
		// Sends a uiInteraction event to both analytics targets, named after the file without its
		// extension. It then sends a promotion-page event, but only for the actions "Impression"
		// and "Click".
		if (this.analytics == null) return;
		
		Uri uri = Uri.parse(this.filePath);
		final String fileName = uri.getLastPathSegment();

		try {
			JSONObject params = new JSONObject();
			params.put("UIAction", uiAction);
			params.put("UILocation", this.adSet);
			// Only the last extension is removed, so "promo.v2.mp4" gives "promo.v2".
			int dot = fileName.lastIndexOf('.');
			params.put("UIName", dot < 0 ? fileName : fileName.substring(0, dot));
			params.put("UIType", "Native");
			params.put("platform", "ANDROID");
			
			this.analytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS | Analytics.ANALYTICS_TARGET_DELTA_DNA, "uiInteraction",  params, false, true);
		}
		catch (JSONException e) {
			Log.e("NativeCampaignVideo", "failed to create params json. exception - " + e.getMessage());
		}

		try {			
			JSONObject params = new JSONObject();
			params.put("psdk in app location", this.adSet);
			params.put("promoted app bundle id", this.bundleId);
			params.put("ad unit id", this.videoId);
			params.put("promotion page name", this.videoId);
			params.put("ad unit name", this.videoId);
			params.put("promotion page id", this.videoId);
			params.put("automation mode", "manual");
			params.put("promotion page type", "native_campaign");
			params.put("ad unit type", "native_campaign_video");
			params.put("ad unit creative set", this.bundleId);
        	
        	// Any other action builds the params but logs nothing in this block.
        	String event = null;
        	if (uiAction.equals("Impression")) {
        		event = "Promotion Page Ad Unit View";
        	} 
        	else if (uiAction.equals("Click")) {
        		event = "Promotion Page Ad Unit Click";
        	} 
        	
        	if (event != null) {
        		this.analytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, event, params, false, true);
        	}		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The manager passes implementations to VideoDownloadTask, and calls onResult(true) itself
	 * when locateVideo already finds the video.
	 */
	public interface VideoCallback {
		public void onResult(boolean res);
	}
}
