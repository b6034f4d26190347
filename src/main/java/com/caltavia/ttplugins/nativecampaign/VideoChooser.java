/*
 * Ranks campaign video entries, as built by NativeCampaignVideoManager.buildVideosJson, to pick
 * one video to show and one to download. Both methods copy the array, sort it by ascending
 * "priority" (missing counts as 0), skip installed apps, and scan in that order. A video with a
 * "display" or "click" switchVideo condition stays eligible until its counter reaches the
 * condition's count. The methods are static and keep no state between calls.
 */
package com.caltavia.ttplugins.nativecampaign;

import android.util.Log;

import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideoChooser {
	
	private static final String TAG = "VideoChooser";
	
	/**
	 * Returns the first on-disk video that has no condition or is still under its count. When
	 * every candidate has reached its count, it returns the one with the lowest counter-to-count
	 * ratio, and a tie goes to the earlier entry. Returns null when nothing qualifies or reading
	 * an entry throws JSONException.
	 */
	public static String chooseShowVideo(JSONArray arr) {
		String res = null;
		String defaultChoice = null;
		
		JSONObject[] sortedArray = new JSONObject[arr.length()]; 
		try {
			for (int i = 0, len = arr.length(); i < len; i++) {
				sortedArray[i] = (JSONObject)arr.get(i);
			}
		}
		catch (JSONException e) {
			Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: malformed JSONArray.");
			e.printStackTrace();
			return null;
		}

		// Arrays.sort is stable, so entries with equal priority keep the order they had in the
		// input array.
		Arrays.sort(sortedArray, new Comparator<Object>() {
		    public int compare(Object o1, Object o2) {
		        JSONObject first = (JSONObject) o1;
		        JSONObject second = (JSONObject) o2;
		        
		        int x = first.optInt("priority");
		        int y = second.optInt("priority");
		        
		        return (x < y) ? -1 : ((x == y) ? 0 : 1);
		    }
		});
		
		int minRate = Integer.MAX_VALUE;
		mainloop: for (int i = 0, len = sortedArray.length; i < len; i++) {
			JSONObject current = sortedArray[i];
			String videoId = current.optString("videoId");

			// A missing isInstalled counts as installed, so only entries that say false are
			// considered.
			if (current.optBoolean("isInstalled", true)) 
				continue;

			// only videos already on disk can be shown
			boolean existsOnDisk = current.optBoolean("existsOnDisk", false);
			if (!existsOnDisk)
				continue;

			// Integer.MAX_VALUE - 1 is below the starting minRate, so a used-up video with count 0
			// can still become defaultChoice when no lower rate was seen.
			int rate = Integer.MAX_VALUE - 1;
			
			// if has switch condition.
			JSONObject switchVideo = current.optJSONObject("switchVideo");
			// A condition other than "display" or "click" matches neither branch below, so that
			// video is passed over and never becomes the default.
			if (switchVideo != null && !switchVideo.optString("condition").isEmpty()) {
				String condition = switchVideo.optString("condition");
				int targetCount;
				int currentCount;
				if (condition.compareTo("display") == 0) {
					try {
						targetCount = switchVideo.getInt("count");
					} catch (JSONException e) {
						Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: bad structure - switch condition was display but had no 'count' property. Treating as if no condition.");
						res = videoId;
						break mainloop;
					}
	
					try {
						currentCount = current.getInt("display");
					} catch (JSONException e) {
						Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: No actual display count. Treating as 0. (pass).");
						res = videoId;
						break mainloop;
					}
	
					// With count 3, a display of 2 is chosen at once. A display of 7 gives rate 7
					// / 3 = 2 by integer division, which is kept only if it is lower than every
					// earlier rate.
					if (currentCount < targetCount) {
						res = videoId;
						break mainloop;
					} else {
						// A count of 0 skips the division, which would otherwise divide by zero.
						if (targetCount == 0) {
							if (rate < minRate) {
								defaultChoice = videoId;
								minRate = rate;
							}
							continue mainloop;
						}
						
						rate = currentCount / targetCount;
						if (rate < minRate) {
							defaultChoice = videoId;
							minRate = rate;
						}
					}
					
				} else if (condition.compareTo("click") == 0) {
					try {
						targetCount = switchVideo.getInt("count");
					} catch (JSONException e) {
						Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: bad structure - switch condition was click but had no 'click' property. Treating as if no condition.");
						res = videoId;
						break mainloop;
					}
	
					try {
						currentCount = current.getInt("click");
					} catch (JSONException e) {
						Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: No actual click count. Treating as 0. (pass).");
						res = videoId;
						break mainloop;
					}
	
					if (currentCount < targetCount) {
						res = videoId;
						break mainloop;
					}
					else {
						if (targetCount == 0) {
							if (rate < minRate) {
								defaultChoice = videoId;
								minRate = rate;
							}
							continue mainloop;
						}
						
						rate = currentCount / targetCount;
						if (rate < minRate) {
							defaultChoice = videoId;
							minRate = rate;
						}
					}
				}
			} else {
				res = videoId;
				break mainloop;
			}
		}
		
		if (res != null) {
			return res;
		}
		else {
			return defaultChoice;
		}
	}
	
	/**
	 * Returns the id of the first uninstalled video, in priority order, that has no condition or
	 * is still under its count, and only when that video is not on disk; otherwise it returns
	 * null. Videos with an unknown condition or a reached count are passed over. A missing display
	 * or click counter counts as under the count.
	 */
	public static String chooseDownloadVideo(JSONArray arr) {
		String res = null;
		
		JSONObject[] sortedArray = new JSONObject[arr.length()]; 
		try {
			for (int i = 0, len = arr.length(); i < len; i++) {
				sortedArray[i] = (JSONObject)arr.get(i);
			} 
		}
		catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		Arrays.sort(sortedArray, new Comparator<Object>() {
		    public int compare(Object o1, Object o2) {
		        JSONObject first = (JSONObject) o1;
		        JSONObject second = (JSONObject) o2;
		        
		        int x = first.optInt("priority");
		        int y = second.optInt("priority");
		        
		        return (x < y) ? -1 : ((x == y) ? 0 : 1);
		    }
		});
		
		mainloop: for (int i = 0, len = sortedArray.length; i < len; i++) {
			JSONObject current = sortedArray[i];			
			String videoId = current.optString("videoId");
			if (current.optBoolean("isInstalled", true)) {
				continue;
			}

			boolean existsOnDisk = current.optBoolean("existsOnDisk", false);
			
			// if has switch condition.
			JSONObject switchVideo = current.optJSONObject("switchVideo");
			if (switchVideo != null && !switchVideo.optString("condition").isEmpty()) {
				String condition = switchVideo.optString("condition");
				
				if (condition.compareTo("display") == 0) {
					int targetCount;
					
					try {
						targetCount = switchVideo.getInt("count");
					} catch (JSONException e) {
						Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: bad structure - switch condition was display but had no 'count' property. Treating as if no condition.");
						// A malformed condition ends the scan at this video, which is returned
						// only if it is missing from disk.
						if (!existsOnDisk) {
							res = videoId;
						}
						break mainloop;							
					}

					try {
						if (current.getInt("display") >= targetCount) {
							continue;
						}
					} catch (JSONException e) {
						Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: No actual display count. Treating as 0. (pass).");
					}
				}
				else if (condition.compareTo("click") == 0) {
					int targetCount;
					
					try {
						targetCount = switchVideo.getInt("count");
					} catch (JSONException e) {
						Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: bad structure - switch condition was click but had no 'count' property. Treating as if no condition.");
						if (!existsOnDisk) {
							res = videoId;
						}
						break mainloop;							
					}
	
					try {
						if (current.getInt("click") >= targetCount) {
							continue;
						}
					}
					catch (JSONException e) {
						Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: No actual click count. Treating as 0. (pass).");
					}
				}
				else {
					continue;
				}
			} 

			// the first eligible video decides: nothing to download if it is already on disk
			if (!existsOnDisk) {
				res = videoId;
			}
			break mainloop;
		}
		
		return res;
	}
}
