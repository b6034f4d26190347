/*
 * Holds the ad units of one promotion page and chooses which of them to show. parsePromotionJson
 * fills adUnits and the per-type min/max limits from a server response. loadPromotion then walks
 * the units by ascending priority and downloads a weighted-random creative set for each until the
 * type limits are met, reporting through PromotionPageListener. isReady and filterInstalledAdUnits
 * re-check the selected units (installed state and canShow) before display, and toJson writes the
 * current state back into the stored JSON, which filterInstalledAdUnits saves to the cache
 * directory. Every synchronized block here locks on the adUnits list itself.
 */
package com.caltavia.ttplugins.promotion;

import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPEnums;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PromotionPage {
    /**
     * Units from the last parse, in server order; also serves as the lock object for the
     * synchronized blocks in this class.
     */
    public final ArrayList<AdUnit> adUnits;
    /**
     * Builds or reuses AdUnit instances in parsePromotionJson; a null result is skipped.
     */
    public AdUnitManager adUnitFactory;
    /**
     * Root of this page's on-disk cache; filterInstalledAdUnits writes cacheDirPath + location +
     * "/content.json".
     */
    public String cacheDirPath;
    public TTPFileUtils fileUtils;
    public TTPHttpConnectorFactory httpConnectorFactory;
    public PromotionPageListener listener;
    /**
     * Ad type to (min, max) count of units to select: first is the minimum that hasMinimumAdUnits
     * and isReady require, second is the cap that loadPromotion enforces.
     */
    public HashMap<String, Pair<Integer, Integer>> minMaxByType;
    /**
     * Private copy of the parsed server JSON; toJson edits its promotionPage object in place and
     * returns it.
     */
    public JSONObject json;
    /**
     * Set by loadPromotion the first time onPromotionLoaded fires inside its loop; no method here
     * resets it.
     */
    public boolean loaded;
    public String location;
    /**
     * Defaults to "campaign" when the JSON has no type; only non-campaign pages get the fallback
     * pass in loadPromotion.
     */
    public String promotionType;
    public String skinUrl;

    public interface PromotionPageListener {
        void onClick(String str);

        void onImpression(String str);

        void onPromotionLoadFailed(String str);

        void onPromotionLoaded(String str);
    }

    /**
     * Leaves all fields except adUnits unset; the three-argument constructor is the one that wires
     * in services, the cache path and the listener.
     */
    public PromotionPage() {
        this.adUnits = new ArrayList<>();
    }

    public PromotionPage(TTPServiceManager.ServiceMap services, AdUnitManager adUnitFactory, PromotionPageListener listener) {
        this.adUnitFactory = adUnitFactory;
        TTPAppInfo appInfo = services.getService(TTPAppInfo.class);
        this.httpConnectorFactory = services.getService(TTPHttpConnectorFactory.class);
        this.adUnits = new ArrayList<>();
        this.fileUtils = new TTPFileUtils();
        // Example: a cache dir of /data/x/cache gives /data/x/cache/ttpsdk/promoPage/.
        this.cacheDirPath = appInfo.getCacheDir() + "/ttpsdk/promoPage/";
        this.minMaxByType = new HashMap<>();
        this.loaded = false;
        this.listener = listener;
    }

    /**
     * Re-checks only selected units: each is marked installed when its bundle is a local app, and
     * any unit whose canShow then fails is dropped, after which the cached content.json is
     * rewritten. Unselected units are left alone, and an empty list returns at once.
     */
    public final void filterInstalledAdUnits() {
        if (this.adUnits.isEmpty()) {
            return;
        }
        ArrayList<AdUnit> removedAdUnits = new ArrayList<>();
        synchronized (this.adUnits) {
            Iterator<AdUnit> it = this.adUnits.iterator();
            while (it.hasNext()) {
                AdUnit temp = it.next();
                if (temp.selected) {
                    if (temp.bundleId != null && temp.elephant != null && temp.elephant.isLocalApp(temp.bundleId)) {
                        temp.installed = true;
                    } else {
                        temp.installed = false;
                    }
                    if (!temp.canShow()) {
                        removedAdUnits.add(temp);
                    }
                }
            }
        }
        // The file is rewritten only when something was removed, so the cache then matches the
        // shortened list.
        if (removedAdUnits.size() > 0) {
            Log.v("PromotionPage", "filterInstalledAdUnits: remove " + removedAdUnits.size() + " AdUnit[s].");
            synchronized (this.adUnits) {
                this.adUnits.removeAll(removedAdUnits);
            }
            String json = toJson().toString();
            this.fileUtils.saveStringToFile(this.cacheDirPath + this.location + "/content.json", json);
        }
    }

    /**
     * Logs a click on the first unit whose id matches, then notifies the listener for the location
     * even if no unit matched. adUnitId must be non-null, because compareTo is called on it.
     */
    public final void handleClick(String location, String adUnitId) {
        synchronized (this.adUnits) {
            for (AdUnit temp : this.adUnits) {
                if (adUnitId.compareTo(temp.adUnitId) == 0) {
                    temp.logClick();
                    break;
                }
            }
        }
        this.listener.onClick(location);
    }

    /**
     * Selects and downloads ad units for a location. In the strict pass (ignorePromotionRules
     * false) it clears all selections, keeps only units whose canShow holds after refreshing
     * installed, and caps each type at its max. In the fallback pass it keeps earlier selections
     * and counts, skips units that are already selected and any unit for this app, and stops a
     * type at its min. It ends with onPromotionLoaded, a single fallback retry, or
     * onPromotionLoadFailed.
     */
    public final synchronized void loadPromotion(String location, boolean ignorePromotionRules, HashMap<String, Integer> adUnitAmountsByType) {
        if (!ignorePromotionRules) {
            synchronized (this.adUnits) {
                Iterator<AdUnit> it = this.adUnits.iterator();
                while (it.hasNext()) {
                    AdUnit adUnit = it.next();
                    adUnit.selected = false;
                }
            }
        }
        // Eligible units are grouped by priority so that lower numbers are tried first; within one
        // priority the order is random.
        HashMap<Integer, ArrayList<AdUnit>> adUnitsByPriority = new HashMap<>();
        Iterator<AdUnit> it = this.adUnits.iterator();
        while (it.hasNext()) {
            AdUnit adUnit = it.next();
            if (!ignorePromotionRules) {
                if (adUnit.bundleId != null && adUnit.elephant != null && adUnit.elephant.isLocalApp(adUnit.bundleId)) {
                    adUnit.installed = true;
                } else {
                    adUnit.installed = false;
                }
                if (!adUnit.canShow()) {
                    continue;
                }
            } else if (adUnit.bundleId != null && adUnit.bundleId.equals(adUnit.appInfo.getAppId())) {
                // In the fallback pass, a unit whose bundle is this app itself is never chosen.
                continue;
            }
            int priority = adUnit.priority;
            ArrayList<AdUnit> list = adUnitsByPriority.get(Integer.valueOf(priority));
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(adUnit);
            adUnitsByPriority.put(Integer.valueOf(priority), list);
        }
        // The fallback call receives the strict pass's counts, so units counted there still count
        // toward the limits.
        HashMap<String, Integer> amountsByType = adUnitAmountsByType == null ? new HashMap<>() : adUnitAmountsByType;
        ArrayList<Integer> priorityList = new ArrayList<>(adUnitsByPriority.keySet());
        Collections.sort(priorityList);
        Iterator<Integer> priorityIt = priorityList.iterator();
        while (priorityIt.hasNext()) {
            Integer priority = priorityIt.next();
            List<AdUnit> list = adUnitsByPriority.get(priority);
            assert list != null;
            while (!list.isEmpty()) {
                // Takes a random unit out of the bucket; with a single entry, index 0 is taken
                // directly.
                AdUnit adUnit = list.remove(list.size() > 1 ? new Random().nextInt(list.size()) : 0);
                Pair<Integer, Integer> minMaxPerType = this.minMaxByType.get(adUnit.adType);
                // A type missing from minMaxByType is never selected.
                if (minMaxPerType == null) {
                    continue;
                }
                Integer value = amountsByType.get(adUnit.adType);
                Integer amount = value == null ? 0 : value;
                // Skips the unit when its type already holds its max, or, in the fallback pass,
                // when it already holds its min. Example: with min 1, max 2 and a count of 1, the
                // strict pass continues but the fallback pass skips.
                if (minMaxPerType.second.intValue() <= amount.intValue() || (ignorePromotionRules && minMaxPerType.first.intValue() <= amount.intValue())) {
                    continue;
                }
                // Starts as FAILED, so a unit with no downloaded creative is not counted.
                TTPEnums.DownloadStatus downloadStatus = TTPEnums.DownloadStatus.FAILED;
                // The fallback pass keeps earlier selections and does not count them twice.
                if (ignorePromotionRules && adUnit.selected) {
                    continue;
                }
                boolean canDownload;
                if (ignorePromotionRules && (adUnit.bundleId == null || !adUnit.bundleId.equals(adUnit.appInfo.getAppId()))) {
                    canDownload = true;
                } else {
                    canDownload = adUnit.canShow();
                }
                if (canDownload) {
                    int sdkInt = Build.VERSION.SDK_INT;
                    // A unit that needs a newer Android API level than the device has is not
                    // downloaded.
                    if (adUnit.minOS <= sdkInt) {
                        // Clears earlier creative choices; the loop below selects at most one set.
                        Iterator<CreativeSet> creativeIt = adUnit.creativeSets.iterator();
                        while (creativeIt.hasNext()) {
                            CreativeSet creative = creativeIt.next();
                            creative.selected = false;
                        }
                        // Working copy: a set that fails to download is removed and the pick
                        // repeats until one succeeds or none remain.
                        HashSet<CreativeSet> creativeSets = new HashSet<>(adUnit.creativeSets);
                        while (true) {
                            // Pick a creative set at random, weighted by its share for the current creative-set priority.
                            CreativeSet creativeSet;
                            // With zero or one candidate, the weighting step is skipped.
                            if (creativeSets.isEmpty()) {
                                creativeSet = null;
                            } else if (creativeSets.size() == 1) {
                                creativeSet = creativeSets.iterator().next();
                            } else {
                                int csPriority;
                                // Limits are cumulative bands over the unit's impression count.
                                // Example: limits {3,2} give priority 1 for count 0-2, 2 for 3-4
                                // and 3 from 5 on.
                                if (adUnit.switchPriorities.length > 0) {
                                    int index = 0;
                                    int sum = 0;
                                    while (index < adUnit.switchPriorities.length) {
                                        sum += adUnit.switchPriorities[index];
                                        if (sum > adUnit.impressionCount) {
                                            break;
                                        }
                                        index++;
                                    }
                                    csPriority = index + 1;
                                } else {
                                    csPriority = 1;
                                }
                                ArrayList<Pair<CreativeSet, Integer>> weightedSets = new ArrayList<>();
                                float totalWeight = 0.0F;
                                // Sums the weight of each remaining set at csPriority; a set
                                // without that key counts as 0.
                                for (CreativeSet candidate : creativeSets) {
                                    totalWeight += (float) (candidate.priorities.keySet().contains(Integer.valueOf(csPriority))
                                            ? ((Integer) candidate.priorities.get(Integer.valueOf(csPriority))).intValue() : 0);
                                }
                                // No remaining set has a weight at the current priority, so the
                                // unit gets no creative and stays FAILED.
                                if (totalWeight == 0.0F) {
                                    Log.e("AdUnit", "there are no creative sets for cs priority " + csPriority + "will not show.");
                                    creativeSet = null;
                                } else {
                                    for (CreativeSet candidate : creativeSets) {
                                        int weight = candidate.priorities.keySet().contains(Integer.valueOf(csPriority))
                                                ? ((Integer) candidate.priorities.get(Integer.valueOf(csPriority))).intValue() : 0;
                                        if (weight > 0) {
                                            // Each weight becomes a rounded percent share.
                                            // Example: weights 1 and 3 give 25 and 75.
                                            weightedSets.add(new Pair<>(candidate, Integer.valueOf((int) (weight / totalWeight * 100.0F + 0.5))));
                                        }
                                    }
                                    if (weightedSets.size() == 0) {
                                        creativeSet = null;
                                    } else if (weightedSets.size() == 1) {
                                        creativeSet = weightedSets.get(0).first;
                                    } else {
                                        // Rolls 1..100 and takes the first set whose running
                                        // percent total reaches the roll. With 25/75, rolls 1-25
                                        // pick the first set and 26-100 the second.
                                        int roll = new Random().nextInt(100) + 1;
                                        int accumulated = 0;
                                        boolean found = false;
                                        creativeSet = null;
                                        for (Pair<CreativeSet, Integer> weightedSet : weightedSets) {
                                            accumulated += weightedSet.second.intValue();
                                            if (accumulated >= roll) {
                                                creativeSet = weightedSet.first;
                                                found = true;
                                                break;
                                            }
                                        }
                                        // Rounding can leave the total below 100 (three equal
                                        // weights give 33 each, total 99), so a roll of 100
                                        // matches nothing; the last element of the HashSet's array
                                        // is taken instead.
                                        if (!found) {
                                            Object[] creativeSetsArr = creativeSets.toArray();
                                            assert creativeSetsArr != null;
                                            creativeSet = (CreativeSet) creativeSetsArr[creativeSetsArr.length - 1];
                                        }
                                    }
                                }
                            }
                            if (creativeSet == null) {
                                downloadStatus = TTPEnums.DownloadStatus.FAILED;
                                break;
                            }
                            // SUCCEEDED or ALREADY_EXISTS ends the loop with this set selected;
                            // any other status moves on to another set.
                            downloadStatus = creativeSet.download(adUnit.adUnitId);
                            if (downloadStatus == TTPEnums.DownloadStatus.SUCCEEDED || downloadStatus == TTPEnums.DownloadStatus.ALREADY_EXISTS) {
                                creativeSet.selected = true;
                                break;
                            }
                            // The failed set is dropped so the next pick chooses among the rest.
                            creativeSets.remove(creativeSet);
                        }
                    } else {
                        Log.e("AdUnit", "Do not download, the device sdk is " + sdkInt + ", but the minimum required sdk is " + adUnit.minOS);
                    }
                    // Only a unit with a downloaded creative is selected and counted toward its
                    // type.
                    if (downloadStatus == TTPEnums.DownloadStatus.ALREADY_EXISTS || downloadStatus == TTPEnums.DownloadStatus.SUCCEEDED) {
                        adUnit.selected = true;
                        amountsByType.put(adUnit.adType, Integer.valueOf(amount.intValue() + 1));
                    }
                }
                // Fires once, as soon as every type's min is met by a unit whose status is not
                // ALREADY_EXISTS. The strict pass then goes on filling up to each max, while the
                // fallback pass returns at once.
                if (hasMinimumAdUnits(amountsByType) && !this.loaded && downloadStatus != TTPEnums.DownloadStatus.ALREADY_EXISTS) {
                    this.loaded = true;
                    this.listener.onPromotionLoaded(location);
                    if (ignorePromotionRules) {
                        return;
                    }
                }
            }
        }
        // Runs once all buckets are done; this call happens whenever the minimum is met here,
        // whether or not the in-loop call already fired.
        if (hasMinimumAdUnits(amountsByType)) {
            this.listener.onPromotionLoaded(location);
            return;
        }
        // The recursive call passes true, so it recurses at most once; campaign pages, and a
        // fallback pass that still falls short, go straight to failure.
        if (!ignorePromotionRules && !this.promotionType.equalsIgnoreCase("campaign")) {
            Log.v("PromotionPage", "could not load ad units that apply to " + location + " rules. Will now select any adUnit according to priority.");
            loadPromotion(location, true, amountsByType);
            return;
        }
        Log.e("PromotionPage", "failed to load PromotionPage for location: " + location + ", because the minimum adunits of all types wasn't reached");
        this.listener.onPromotionLoadFailed(location);
    }

    /**
     * Logs one impression on each unit matching each id, so a repeated id logs more than once and
     * an unknown id is ignored. The list lock is taken once per id.
     */
    public final void sendImpressions(ArrayList<String> adUnitIds) {
        Iterator<String> it = adUnitIds.iterator();
        while (it.hasNext()) {
            String id = it.next();
            synchronized (this.adUnits) {
                Iterator<AdUnit> it2 = this.adUnits.iterator();
                while (it2.hasNext()) {
                    AdUnit temp = it2.next();
                    if (id.compareTo(temp.adUnitId) == 0) {
                        temp.logImpression();
                    }
                }
            }
        }
    }

    /**
     * True when each type in minMaxByType has at least its min in the given counts, treating a
     * missing count as 0. With no limits at all it returns true.
     */
    public final boolean hasMinimumAdUnits(HashMap<String, Integer> adUnitAmountsByType) {
        for (Map.Entry<String, Pair<Integer, Integer>> item : this.minMaxByType.entrySet()) {
            Integer manyOfType = adUnitAmountsByType.get(item.getKey());
            if (manyOfType == null) {
                manyOfType = 0;
            }
            if (manyOfType.intValue() < item.getValue().first.intValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds all state from a server response. It returns false when promotionPage is missing,
     * skinUrl is empty, adUnits is empty, or any JSON error occurs. Units and limits are cleared
     * first, so a failed parse leaves them empty.
     */
    public final boolean parsePromotionJson(JSONObject promotionPageJson) {
        synchronized (this.adUnits) {
            this.adUnits.clear();
        }
        this.minMaxByType.clear();
        try {
            // The string round-trip makes a separate copy, so later edits by toJson do not reach
            // the caller's object.
            this.json = new JSONObject(promotionPageJson.toString());
            // A missing key makes getJSONObject throw JSONException, which the catch below
            // handles.
            JSONObject pageJson = this.json.getJSONObject("promotionPage");
            if (pageJson == null) {
                Log.e("PromotionPage", "a promotion page was set without a valid json - missing the promotionPage json object. Will not load promotion page for this location");
                return false;
            }
            this.promotionType = pageJson.optString("type");
            if (this.promotionType.isEmpty()) {
                this.promotionType = "campaign";
            }
            this.skinUrl = pageJson.optString("skinUrl");
            if (this.skinUrl.isEmpty()) {
                Log.e("PromotionPage", "skin url is empty");
                return false;
            }
            JSONArray minMaxAdUnitToDownload = pageJson.optJSONArray("minMaxAdUnitToDownload");
            // When no limits are given, a single type "campaign" with min 1 and max 2 is used.
            if (minMaxAdUnitToDownload != null && minMaxAdUnitToDownload.length() != 0) {
                for (int i = 0; i < minMaxAdUnitToDownload.length(); i++) {
                    // An entry missing type, min or max throws here and aborts the whole parse.
                    JSONObject minMaxObj = minMaxAdUnitToDownload.getJSONObject(i);
                    String type = minMaxObj.getString("type");
                    int min = minMaxObj.getInt("min");
                    int max = minMaxObj.getInt("max");
                    this.minMaxByType.put(type, new Pair<>(Integer.valueOf(min), Integer.valueOf(max)));
                }
            } else {
                this.minMaxByType.put("campaign", new Pair<>(1, 2));
            }
            JSONArray adUnitsJson = pageJson.optJSONArray("adUnits");
            if (adUnitsJson == null || adUnitsJson.length() <= 0) {
                Log.e("PromotionPage", "adUnits component null or empty in server response. Will not continue to handle promotion page for promotion type - " + this.location);
                return false;
            }
            synchronized (this.adUnits) {
                for (int i = 0; i < adUnitsJson.length(); i++) {
                    // A unit the factory cannot build comes back null and is skipped.
                    AdUnit adUnit = this.adUnitFactory.getOrCreateAdUnit(adUnitsJson.getJSONObject(i));
                    if (adUnit != null) {
                        this.adUnits.add(adUnit);
                    }
                }
            }
            return true;
        } catch (JSONException jSONException) {
            Log.e("PromotionPage", "faild to read AdUnit from json object, exception: " + jSONException.getMessage());
            return false;
        }
    }

    /**
     * True when, after dropping selected units that can no longer show, every type in minMaxByType
     * has at least its min of units that are both selected and showable. An empty list gives
     * false.
     */
    public final boolean isReady() {
        if (this.adUnits.isEmpty()) {
            return false;
        }
        filterInstalledAdUnits();
        HashMap<String, Integer> selectedAdUnitsForApp = new HashMap<>();
        synchronized (this.adUnits) {
            Iterator<AdUnit> it = this.adUnits.iterator();
            while (it.hasNext()) {
                AdUnit adUnit = it.next();
                if (adUnit.selected && adUnit.canShow()) {
                    int amount = selectedAdUnitsForApp.get(adUnit.adType) != null ? selectedAdUnitsForApp.get(adUnit.adType).intValue() : 0;
                    selectedAdUnitsForApp.put(adUnit.adType, Integer.valueOf(amount + 1));
                }
            }
        }
        for (String minMaxType : this.minMaxByType.keySet()) {
            // A type with no selected, showable unit fails even when its min is 0.
            if (!selectedAdUnitsForApp.containsKey(minMaxType)) {
                Log.e("AlexSample", "isAdUnitReady return false 2 minMaxType: " + minMaxType);
                return false;
            } else if (selectedAdUnitsForApp.get(minMaxType).intValue() < this.minMaxByType.get(minMaxType).first.intValue()) {
                Log.e("AlexSample", "isAdUnitReady return false 3");
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the current skinUrl, type, limits and units into the stored promotionPage object and
     * returns that same object. It returns an empty object before any parse and null on a JSON
     * error; units whose toJson is null are left out.
     */
    public final JSONObject toJson() {
        if (this.json == null) {
            return new JSONObject();
        }
        try {
            JSONObject pageJson = this.json.getJSONObject("promotionPage");
            pageJson.put("skinUrl", this.skinUrl);
            pageJson.put("type", this.promotionType);
            JSONArray minMaxArr = new JSONArray();
            // Limits come out in HashMap order, which may differ from the order they were parsed
            // in.
            for (Map.Entry<String, Pair<Integer, Integer>> kv : this.minMaxByType.entrySet()) {
                JSONObject temp = new JSONObject();
                temp.put("type", kv.getKey());
                temp.put("min", kv.getValue().first);
                temp.put("max", kv.getValue().second);
                minMaxArr.put(temp);
            }
            pageJson.put("minMaxAdUnitToDownload", minMaxArr);
            JSONArray adUnitsArr = new JSONArray();
            synchronized (this.adUnits) {
                Iterator<AdUnit> it = this.adUnits.iterator();
                while (it.hasNext()) {
                    AdUnit adUnit = it.next();
                    JSONObject adUnitJson = adUnit.toJson();
                    if (adUnitJson != null) {
                        adUnitsArr.put(adUnitJson);
                    }
                }
            }
            pageJson.put("adUnits", adUnitsArr);
            return this.json;
        } catch (JSONException e) {
            Log.e("PromotionPage", "failed to build json object, exception: " + e.getMessage());
            return null;
        }
    }
}
