/*
 * Static helpers for an ad and analytics plugin: hashing, connectivity checks, JSON diffing and
 * merging, time and version-string parsing, client-ID storage, ad-load latency reporting and
 * ad-network name normalization. compareJsons, compareJsonArrays and getJsonsKeysChanged call one
 * another to walk nested JSON to any depth. Three static fields hold shared state: an advertising
 * ID written by initAdvertisingId, a PackageManager cached under a lock, and a debug flag.
 * sendAdLoadedInfo splits latency pairs into batched analytics events, building each batch's
 * header with createJsonObjectForAdLoadedInfo, and hands an empty list to sendEmptyAdLoadedInfo.
 * Client IDs live in TTPLocalStorage under two keys, and the legacy key wins on read.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.caltavia.ttplugins.core.interfaces.Analytics;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TTPUtils {
    private static final String TAG = "TTPUtils";
    /**
     * Stays null until initAdvertisingId or its delegate stores an AdInfo id; getAdvertisingId
     * returns it as is.
     */
    private static String mAdvertisingId;
    /**
     * Taken from the first Context passed to isPackageInstalled and reused afterwards; it is read
     * and written only while holding mLock.
     */
    private static PackageManager mPackageManager;
    private static final Object mLock = new Object();

    /**
     * Joda-Time pattern used by timeStampToSeconds when no pattern is given: date, 'T', time with
     * milliseconds, then a numeric zone offset such as +0000.
     */
    public static final String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    
    // App Debug mode
    private static Boolean mIsDebugMode = false;

    /**
     * Private so the class, which has only static members, is never instantiated.
     */
    private TTPUtils() {}

    public enum BannerSize {
        BannerSizeSmall,
        BannerSizeMedium,
        BannerSizeLarge
    }

    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            // The bytes come from the platform default charset, unlike SHA256, which encodes as
            // UTF-8.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            // Each byte appends two hex digits, so 0x0a adds "0a" and 0xff adds "ff".
            for (byte aMessageDigest : messageDigest) {
                hexString.append(String.format("%02x", 0xFF & aMessageDigest));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the algorithm is unavailable; callers get an empty string here,
        // whereas SHA256 returns null on failure.
        return "";
    }

    public static String SHA256(final String base) {

        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder();

            for (byte aHash : hash) {
                // Offset by 256 so every byte yields two hex digits after dropping the leading one
                String hex = Integer.toString((0xff & aHash) + 256, 16);
                hexString.append(hex.substring(1));
            }

            return hexString.toString();
        } catch(Exception ex){
            ex.printStackTrace();
            // Any failure, including a null input or an unsupported encoding, yields null instead
            // of a hash.
            return null;
        }
    }

    /**
     * All three connectivity checks share getActiveNetworkInfo and return false when no network is
     * active, since that call then returns null.
     */
    public static boolean isNetworkAvailable(Activity activity) {
        NetworkInfo networkInfo = getActiveNetworkInfo(activity);
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isConnectedMobile(Activity activity) {
        NetworkInfo networkInfo = getActiveNetworkInfo(activity);
        // Only the type of the active network counts, so with Wi-Fi active this returns false even
        // if mobile data also exists.
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isConnectedWifi(Activity activity) {
        NetworkInfo networkInfo = getActiveNetworkInfo(activity);
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity
                .getSystemService(Activity.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Equality is order-sensitive and type-strict: [1,2] vs [2,1] is false, and Integer 1 vs
     * Double 1.0 is false because the classes differ. Nested objects and arrays recurse through
     * compareJsons and this method.
     */
    public static boolean compareJsonArrays(JSONArray array1, JSONArray array2) {
        if (array1 == null || array2 == null || array1.length() != array2.length()) {
            return false;
        }
        for (int i = 0; i < array1.length(); i++) {
            Object object1 = array1.opt(i);
            Object object2 = array2.opt(i);
            if (!object1.getClass().equals(object2.getClass())) {
                return false;
            }
            if (object1 instanceof JSONObject || object1 instanceof JSONArray) {
                if (object1 instanceof JSONObject) {
                    if (!compareJsons((JSONObject) object1, (JSONObject) object2)) {
                        return false;
                    }
                } else {
                    if (!compareJsonArrays((JSONArray) object1, (JSONArray) object2)) {
                        return false;
                    }
                }
            } else if (!object1.equals(object2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two objects are equal when no key is added, removed or changed in either direction.
     */
    public static boolean compareJsons(JSONObject json1, JSONObject json2) {
        return getJsonsKeysChanged(json1, json2).length == 0;
    }

    /**
     * Values are ignored; only presence counts. For {a,b} and {b,c} the result is [a, c], with
     * json1's extras first.
     */
    public static String[] getJsonsMutuallyExclusiveKeys(JSONObject json1, JSONObject json2) {
        List<String> differentKeys = new ArrayList<>();

        Iterator<String> json1Keys = json1.keys();
        while (json1Keys.hasNext()) {
            String key = json1Keys.next();
            if (!json2.has(key)) {
                differentKeys.add(key);
            }
        }
        Iterator<String> json2Keys = json2.keys();
        while (json2Keys.hasNext()) {
            String key = json2Keys.next();
            if (!json1.has(key)) {
                differentKeys.add(key);
            }
        }
        return differentKeys.toArray(new String[differentKeys.size()]);
    }

    /**
     * Collects keys missing from json2, keys whose values differ in class or content (compared
     * recursively), and, from the second loop, keys present only in json2. The second loop skips
     * keys json1 has, so each key is listed at most once.
     */
    public static String[] getJsonsKeysChanged(JSONObject json1, JSONObject json2) {
        List<String> differentKeys = new ArrayList<>();

        Iterator<String> json1Keys = json1.keys();
        while (json1Keys.hasNext()) {
            String key = json1Keys.next();
            Object oldObject = json2.opt(key);
            // opt returns null only for an absent key; an explicit JSON null is JSONObject.NULL
            // and falls through to the class comparison.
            if (oldObject == null) {
                differentKeys.add(key);
                continue;
            }
            Object newObject = json1.opt(key);
            if (!newObject.getClass().equals(oldObject.getClass())) {
                differentKeys.add(key);
                continue;
            }
            if (!(newObject instanceof JSONObject || newObject instanceof JSONArray)) {
                if (!newObject.equals(oldObject)) {
                    differentKeys.add(key);
                }
                continue;
            }
            if (newObject instanceof JSONObject) {
                if (!compareJsons((JSONObject) newObject, (JSONObject) oldObject)) {
                    differentKeys.add(key);
                }
            } else {
                if (!compareJsonArrays((JSONArray) newObject, (JSONArray) oldObject)) {
                    differentKeys.add(key);
                }
            }
        }
        Iterator<String> json2Keys = json2.keys();
        while (json2Keys.hasNext()) {
            String key = json2Keys.next();
            if (!json1.has(key)) {
                differentKeys.add(key);
            }
        }
        return differentKeys.toArray(new String[differentKeys.size()]);
    }

    /**
     * Like getJsonsKeysChanged but limited to keys present in both objects, so added or removed
     * keys are never reported, only conflicting values.
     */
    public static String[] getJsonsConflictKeysChanged(JSONObject json1, JSONObject json2) {
        List<String> differentKeys = new ArrayList<>();
        Iterator<String> json1Keys = json1.keys();
        while (json1Keys.hasNext()) {
            String key = json1Keys.next();
            Object oldObject = json2.opt(key);
            if (oldObject == null) {
                continue;
            }
            Object newObject = json1.opt(key);
            if (!newObject.getClass().equals(oldObject.getClass())) {
                differentKeys.add(key);
                continue;
            }
            if (!(newObject instanceof JSONObject || newObject instanceof JSONArray)) {
                if (!newObject.equals(oldObject)) {
                    differentKeys.add(key);
                }
                continue;
            }
            if (newObject instanceof JSONObject) {
                if (!compareJsons((JSONObject) newObject, (JSONObject) oldObject)) {
                    differentKeys.add(key);
                }
            } else {
                if (!compareJsonArrays((JSONArray) newObject, (JSONArray) oldObject)) {
                    differentKeys.add(key);
                }
            }
        }
        return differentKeys.toArray(new String[differentKeys.size()]);
    }

    public static long now() {
        DateTime now = new DateTime();
        // Integer division truncates to whole seconds, so 1999 ms counts as 1 second.
        return now.getMillis() / 1000;
    }

    public static long nowInMillis() {
        DateTime now = new DateTime();
        return now.getMillis();
    }

    /**
     * Parsing uses the US locale so month and day names in the pattern don't depend on the device
     * language; an input that does not match the pattern makes DateTime.parse throw. The result is
     * truncated to whole seconds.
     */
    public static long timeStampToSeconds(String timestamp, String formatStr) {
        if (formatStr == null) {
            formatStr = DEFAULT_TIMESTAMP_FORMAT;
        }

        DateTime date;
        date = DateTime.parse(timestamp,
                DateTimeFormat
                        .forPattern(formatStr).withLocale(Locale.US));
        return date.getMillis() / 1000;
    }

    /**
     * Returns the part before the first ';', so "x;y" gives "x"; input without ';' or a null input
     * gives "undefined".
     */
    public static String parseTTPluginsVersion(String version) {
        String versionToParse = "undefined";
        if (version != null) {
            if (version.contains(";")) {
                versionToParse = version.substring(0, version.indexOf(";"));
            }
        }
        return versionToParse;
    }

    /**
     * Returns the part after the first ';', so "x;y" gives "y" and "x;y;z" gives "y;z"; input
     * without ';' is returned whole, and null gives "undefined".
     */
    public static String parseServiceVersion(String version) {
        String versionToParse = "undefined";
        if (version != null) {
            versionToParse = version;
            if (version.contains(";")) {
                versionToParse = version.substring(version.indexOf(";") + 1);
            }
        }
        return versionToParse;
    }

    /**
     * array1's entries come first, then array2's; duplicates are kept and each element is taken in
     * its string form via optString. A single null array is skipped.
     */
    public static String[] mergeJSONArrayToStringArray(JSONArray array1, JSONArray array2) {
        if (array1 == null && array2 == null) {
            return new String[0];
        }
        List<String> strings = new ArrayList<>();
        if (array1 != null) {
            for (int i = 0; i < array1.length(); i++) {
                String s = array1.optString(i);
                if (s != null) {
                    strings.add(s);
                }
            }
        }
        if (array2 != null) {
            for (int i = 0; i < array2.length(); i++) {
                String s = array2.optString(i);
                if (s != null) {
                    strings.add(s);
                }
            }
        }
        return strings.toArray(new String[strings.size()]);
    }

    /**
     * When one argument is null the other is returned itself, not a copy. For {a:1,b:2} and
     * {b:3,c:4} the result is {a:1,b:2,c:4} with json1Priority true and {a:1,b:3,c:4} with it
     * false.
     */
    public static JSONObject mergeJsons(JSONObject json1, JSONObject json2, boolean json1Priority) {
        if (json1 == null) {
            return json2;
        }
        if (json2 == null) {
            return json1;
        }
        JSONObject result = new JSONObject();
        try {
            Iterator<String> json1Keys = json1.keys();
            while (json1Keys.hasNext()) {
                String key = json1Keys.next();
                if (!json2.has(key)) {
                    result.putOpt(key, json1.opt(key));
                } else {
                    if (json1Priority) {
                        result.putOpt(key, json1.opt(key));
                    } else {
                        result.putOpt(key, json2.opt(key));
                    }
                }
            }
            Iterator<String> json2Keys = json2.keys();
            while (json2Keys.hasNext()) {
                String key = json2Keys.next();
                if (!json1.has(key)) {
                    result.putOpt(key, json2.opt(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    public static String getAdvertisingId() {
        return mAdvertisingId;
    }

    /**
     * Both paths, the AdInfo returned directly and the delegate callback, store through
     * updateAdvertisingID into the same field. If the call throws, the exception is printed and
     * the previous ID is kept.
     */
    public static void initAdvertisingId(final Context context) {

        TTPAdvertisingIdClient.AdInfo adInfo = null;
        try {
            adInfo = TTPAdvertisingIdClient.getAdvertisingIdInfo(
                    context,
                    new TTPAdvertisingIdClient.AdvertisingIdUpdateDelegate() {
                        @Override
                        public void updateAdvertisingId(TTPAdvertisingIdClient.AdInfo adInfo) {
                            updateAdvertisingID(adInfo);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (adInfo != null) {
            updateAdvertisingID(adInfo);
        }
    }

    private static void updateAdvertisingID(TTPAdvertisingIdClient.AdInfo adInfo) {
        mAdvertisingId = adInfo.getId();
    }

    /**
     * Expects a non-empty array sorted ascending and returns the first bucket that numOf does not
     * exceed. With {5,10,20}: 7 gives "10", 20 gives "20", and 25 gives "20+".
     */
    public static String roundTo(int numOf, int[] values) {
        // Falls back to the last (largest) bucket, marked with "+"
        int theIndex = values.length - 1;
        boolean last = true;

        for (int index = 0; index < values.length; index++) {
            if (numOf <= values[index]) {
                theIndex = index;
                last = false;
                break;
            }
        }

        return String.valueOf(values[theIndex]) + (last ? "+" : "");
    }

    /**
     * An element that getString rejects is printed and skipped, so the list can be shorter than
     * the array.
     */
    public static List<String> jsonArrayToStringList(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                list.add(array.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Accepts an optional leading '-' followed by at least one digit: "-12" is true, "-", "" and
     * "1a" are false. Only characters are checked, so a digit string longer than an int can hold
     * still returns true.
     */
    public static boolean isInteger(String s) {
        boolean isValidInteger = false;
        if (s == null) {
            return isValidInteger;
        }
        int len = s.length();
        if (len == 0) {
            return isValidInteger;
        }
        int i = 0;
        if (s.charAt(i) == '-') {
            if (len == 1) {
                return isValidInteger;
            }
            i = 1;
        }
        // Check that strings consist of digits only
        while (i < len) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                isValidInteger = false;
                break;
            }
            i++;
            isValidInteger = true;
        }
        return isValidInteger;
    }

    public static boolean isMainThread() {
        // A thread with no Looper gets null from myLooper, which never equals the main looper, so
        // the result is false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isKindle() {
        // Exact, case-sensitive match on the build manufacturer string.
        return Build.MANUFACTURER.equals("Amazon");
    }

    /**
     * The lock serializes both the lazy caching of the PackageManager and the lookup itself. Any
     * exception, not only a name-not-found, is reported as not installed.
     */
    public static boolean isPackageInstalled(String packageName, Context context) {

        synchronized(mLock){
            if(mPackageManager == null){
                mPackageManager = context.getPackageManager();
            }

            try {
                mPackageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                Log.d(TAG, "TTPUtils::isPackageInstalled: " + packageName + " is Installed");
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, "TTPUtils::isPackageInstalled: " + packageName + " is not Installed");
                return false;
            }
            catch (Exception e){
                Log.d(TAG, "TTPUtils::isPackageInstalled: " + packageName + " is not Installed");
                return false;
            }
        }
    }

    // get app to is in debug mode
    public static Boolean isDebugMode(){
        return mIsDebugMode;
    }

    public static void setAppIsDebugMode(Boolean isDebug){
        mIsDebugMode = isDebug;
    }

    /**
     * Each pair is an adapter name and its latency. Entries are written as "<shortName>_<index>"
     * keys, and an event is logged each time a batch fills. The index runs across batches, so keys
     * stay unique overall: 23 entries with no unit ID produce events holding keys 0-9, 10-19 and
     * 20-22.
     */
    public static void sendAdLoadedInfo(String adType, List<Pair<String, Long>> adLoadedInfo, Analytics analytics, @Nullable String adUnitID) {

        if (analytics == null){
            Log.v(TAG, "sendAdLoadedInfo:: analytics null");
            return;
        }

        int dataSize = adLoadedInfo.size();

        Log.d(TAG, "sendAdLoadedInfo::adType=" + adType
                + " numOfAdapterResponses=" + dataSize);

        if (dataSize == 0){
            sendEmptyAdLoadedInfo(adType, analytics, adUnitID);
            return;
        }

        // One batch slot goes to the adUnitId key when a unit ID is present, so each event carries
        // 9 latencies instead of 10.
        int pakageSize = 10;
        if (adUnitID != null && !adUnitID.isEmpty()) {
            pakageSize = 9;
        }

        // A shared random tag is added only when the data spans more than one event, so the pieces
        // of one report can be grouped; a report that fits one event carries no tag.
        boolean addAdTTPTagKey = dataSize > pakageSize;

        String adTTPTag = null;

        int index = 0;
        try {

            if (addAdTTPTagKey) {
                adTTPTag = UUID.randomUUID().toString();
            }

            JSONObject logObject = createJsonObjectForAdLoadedInfo(
                    adType, adTTPTag, adUnitID);

            for (Pair<String, Long> entry : adLoadedInfo) {
                String adapterName = entry.first;
                // Keeps only the text after the last dot, so "a.b.FooAdapter" becomes
                // "FooAdapter"; a name whose only dot is at position 0 is left unchanged.
                if (adapterName.contains(".")) {
                    int pos = adapterName.lastIndexOf(".");
                    if (pos > 0) {
                        adapterName = adapterName.substring(pos + 1);
                    }
                }
                Log.v(TAG, "sendAdLoadedInfo:: " + "adapter name: " + adapterName +
                        ", adapter latency: " + entry.second);

                logObject.put(adapterName + "_" + String.valueOf(index), entry.second);
                index ++;

                if (index % pakageSize == 0)
                {
                    analytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "adLoadedResponseInfo", logObject, false);
                    // A fresh header replaces the sent object so the next batch starts with only
                    // adType, tag and unit ID.
                    logObject = createJsonObjectForAdLoadedInfo(adType, adTTPTag, adUnitID);
                }
            }

            // Sends the partial last batch; when the count is an exact multiple of the batch size,
            // the loop has already sent everything and nothing extra goes out.
            if (index % pakageSize != 0)
            {
                analytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "adLoadedResponseInfo", logObject, false);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the header shared by every batch: adType always, ttpTag only when tagging is on, and
     * adUnitId only when non-empty.
     */
    private static JSONObject createJsonObjectForAdLoadedInfo(String adType, @Nullable String adTTPTag, @Nullable String adUnitID)
    {
        JSONObject logObject = new JSONObject();
        try {
            logObject.put("adType", adType);
            if (adTTPTag != null) {
                logObject.put("ttpTag", adTTPTag);
            }

            if (adUnitID != null && !adUnitID.isEmpty()){
                logObject.put("adUnitId", adUnitID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  logObject;
    }

    /**
     * Logs the same event name as sendAdLoadedInfo, but with an error field instead of latency
     * keys, so empty results stay visible in analytics.
     */
    public static void sendEmptyAdLoadedInfo(String adType, Analytics analytics, @Nullable String adUnitID) {

        Log.d(TAG, "sendEmptyAdLoadedInfo::adType=" + adType);

        if (analytics == null){
            Log.v(TAG, "sendEmptyAdLoadedInfo:: analytics null");
            return;
        }

        try {
            JSONObject errorObject = new JSONObject();
            errorObject.put("adType", adType);
            errorObject.put("ttpError", "waterfall was empty");
            if (adUnitID != null && !adUnitID.isEmpty()){
                errorObject.put("adUnitID", adUnitID);
            }
            analytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "adLoadedResponseInfo", errorObject, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The copy is shallow: nested values stay JSONObject, JSONArray or JSONObject.NULL instead of
     * being converted to maps or lists.
     */
    public static Map<String, Object> jsonKeyValueToMap(JSONObject jsonobj) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = jsonobj.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            map.put(key, jsonobj.get(key));
        }
        return map;
    }

    /**
     * The legacy key takes precedence whenever it holds a value. Only when neither key is set is a
     * new random ID made and stored under "ttClientId", so later calls return the same ID.
     */
    public static String getTTClientId(TTPLocalStorage ttpLocalStorage) {
        String ttClientId = ttpLocalStorage.getString("ttClientId");
        String ttClientIdLegacy = ttpLocalStorage.getString("ttAnalyticsClientId");

        if (ttClientIdLegacy != null) {
            ttClientId = ttClientIdLegacy;
        } else if (ttClientId == null) {
            ttClientId = UUID.randomUUID().toString();
            ttpLocalStorage.setString("ttClientId", ttClientId);
        }
        return ttClientId;
    }

    /**
     * The two keys get different random IDs; since getTTClientId prefers the legacy key, the one
     * stored under "ttAnalyticsClientId" is what it returns afterwards.
     */
    public static void replaceClientId(TTPLocalStorage ttpLocalStorage) {
        ttpLocalStorage.setString("ttClientId", UUID.randomUUID().toString());
        ttpLocalStorage.setString("ttAnalyticsClientId", UUID.randomUUID().toString());
    }

    /**
     * Writing both keys keeps getTTClientId's result equal to clientId whichever key it reads.
     */
    public static void setClientId(TTPLocalStorage ttpLocalStorage, String clientId) {
        ttpLocalStorage.setString("ttClientId", clientId);
        ttpLocalStorage.setString("ttAnalyticsClientId", clientId);

    }


    /**
     * Existence is judged by whether the asset opens; the stream is closed right away and any
     * IOException means false.
     */
    public static boolean fileExistsInAssets(String fileName, AssetManager assetManager) {

        boolean retVal = false;

        try {
            InputStream ims = assetManager.open(fileName);
            if (ims != null) {
                retVal = true;
                ims.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "fileExistsInAssets:: " + fileName + " could not open. Exception - " + e.getMessage());
        }

        return retVal;
    }

    /**
     * Normalizes through the one-argument overload, then changes the plain platform result to
     * "mediated house ads" when the ad source name matches that exact, case-sensitive text.
     */
    public static String convertAdMobMedName(String admobMedName, String admobAdSourceName) {

        Log.d(TAG, "convertAdMobMedName received " + admobMedName + " adSourceName=" + admobAdSourceName);

        String adNetworkName = TTPUtils.convertAdMobMedName(admobMedName);

        if (adNetworkName != null && adNetworkName.equals("admob")){
            if (admobAdSourceName != null &&
                    admobAdSourceName.equals("Mediated house ads")){
                adNetworkName = "mediated house ads";
            }
        }

        return adNetworkName;
    }

    /**
     * Substring tests run in the order written, and the first hit wins. The first test is
     * case-sensitive; the rest compare against a lower-cased name. The test for the platform's own
     * keyword comes late, so a name that also contains an earlier network keyword maps to that
     * network. Some keywords share one result. Unmatched names are returned unchanged and null
     * returns null.
     */
    public static String convertAdMobMedName(String admobMedName) {
        String ttMedName = "";
        if (admobMedName == null){
            ttMedName = null;
            Log.d(TAG, "convertAdMobMedName got null name.");
        }
        else {
            Log.d(TAG, "convertAdMobMedName received " + admobMedName + " string from admob mediation.");
            if (admobMedName.contains("TTPHouseInterstitialAdmobAdapter") || admobMedName.contains("TTPHouseRVAdmobAdapter"))

            {
                ttMedName = "admob-localcrosspromo"; //admob mediation for local cross promotion
                Log.d(TAG, "convertAdMobMedName returned: " + ttMedName);
            } else if (admobMedName.toLowerCase().contains("applovin")) {
                ttMedName = "admob-applovin";
                Log.d(TAG, "convertAdMobMedName returned: " + ttMedName);
            } else if (admobMedName.toLowerCase().contains("mopub")) {
                ttMedName = "admob-mopub";
                Log.d(TAG, "convertAdMobMedName returned: " + ttMedName);
            } else if (admobMedName.toLowerCase().contains("adcolony")) {
                ttMedName = "admob-adcolony";
                Log.d(TAG, "convertAdMobMedName returned: " + ttMedName);
            } else if (admobMedName.toLowerCase().contains("vungle")) {
                ttMedName = "admob-vungle";
                Log.d(TAG, "convertAdMobMedName returned: " + ttMedName);
            } else if (admobMedName.toLowerCase().contains("unity")) {
                ttMedName = "admob-unityads";
                Log.d(TAG, "convertAdMobMedName returned: " + ttMedName);
            } else if (admobMedName.toLowerCase().contains("facebook")) {
                ttMedName = "admob-facebook";
                Log.d(TAG, "convertAdMobMedName returned: " + ttMedName);
            } else if (admobMedName.toLowerCase().contains("inmobi")) {
                ttMedName = "admob-inmobi";
                Log.d(TAG, "convertAdMobMedName returned: " + ttMedName);
            } else if (admobMedName.toLowerCase().contains("ironsource")) {
                ttMedName = "admob-ironsource";
                Log.d(TAG, "convertAdMobMedName returned: " + ttMedName);
            } else if (admobMedName.toLowerCase().contains("chartboost")) {
                ttMedName = "admob-chartboost";
                Log.d(TAG, "convertAdMobMedName returned: " + ttMedName);
            }
            else if (admobMedName.toLowerCase().contains("pangle")) {
                ttMedName = "admob-tiktok";
                Log.d(TAG, "convertAdMobMedName returned: " + ttMedName);
            }
            else if (admobMedName.toLowerCase().contains("tiktok")) {
                ttMedName = "admob-tiktok";
                Log.d(TAG, "convertAdMobMedName returned: " + ttMedName);
            }
            else if (admobMedName.toLowerCase().contains("mtgtoadmob") || admobMedName.toLowerCase().contains("mintegral") ||
                    admobMedName.toLowerCase().contains("mbrg.adapter.custom"))
            {
                ttMedName = "admob-mintegral";
                Log.d(TAG, "convertAdMobMedName returned: " + ttMedName);
            }
            else if (admobMedName.toLowerCase().contains("ogury")) {
                ttMedName = "admob-ogury";
                Log.d(TAG, "convertAdMobMedName returned: " + ttMedName);
            } else if (admobMedName.toLowerCase().contains("fyber") || admobMedName.toLowerCase().contains("exchange")) {
                ttMedName = "admob-dtexchange";
                Log.d(TAG, "convertAdMobMedName returned: " + ttMedName);
            } else if (admobMedName.toLowerCase().contains("bigo")) {
                ttMedName = "admob-bigo";
                Log.d(TAG, "convertAdMobMedName returned: " + ttMedName);
            } else if (admobMedName.toLowerCase().contains("yandex")) {
                ttMedName = "admob-yandex";
                Log.d(TAG, "convertAdMobMedName returned: " + ttMedName);
            } else if (admobMedName.toLowerCase().contains("admob")) {
                ttMedName = "admob";
                Log.d(TAG, "convertAdMobMedName returned: " + ttMedName);
            } else if (admobMedName.toLowerCase().contains("moloco")) {
                ttMedName = "admob-moloco";
                Log.d(TAG, "convertAdMobMedName returned: " + ttMedName);
            } else {
                ttMedName = admobMedName;
                Log.d(TAG, "convertAdMobMedName returned: " + ttMedName);
            }
        }
        return ttMedName;
    }

    /**
     * Tests run in order against the lower-cased name, and the first hit wins. The "manager" test
     * comes before the platform-keyword test, so a name containing both maps to the ad-manager
     * label. Unmatched names become "max-unknown", though the log line prints the original input;
     * null returns null.
     */
    public static String convertMaxMedName(String maxMedName) {
        String ttMedName = "";
        if (maxMedName == null){
            ttMedName = null;
            Log.d(TAG, "convertMaxMedName got null name.");
        }
        else {
            Log.d(TAG, "convertMaxMedName received " + maxMedName + " string from max mediation.");
            if (maxMedName.toLowerCase().contains("applovin")) {
                ttMedName = "max-applovin";
                Log.d(TAG, "convertMaxMedName returned: " + ttMedName);
            } else if (maxMedName.toLowerCase().contains("liftoff")) {
                ttMedName = "max-vungle";
                Log.d(TAG, "convertMaxMedName returned: " + ttMedName);
            } else if (maxMedName.toLowerCase().contains("unity")) {
                ttMedName = "max-unity";
                Log.d(TAG, "convertMaxMedName returned: " + ttMedName);
            } else if (maxMedName.toLowerCase().contains("facebook")) {
                ttMedName = "max-facebook";
                Log.d(TAG, "convertMaxMedName returned: " + ttMedName);
            } else if (maxMedName.toLowerCase().contains("inmobi")) {
                ttMedName = "max-inmobi";
                Log.d(TAG, "convertMaxMedName returned: " + ttMedName);
            } else if (maxMedName.toLowerCase().contains("ironsource")) {
                ttMedName = "max-ironsource";
                Log.d(TAG, "convertMaxMedName returned: " + ttMedName);
            } else if (maxMedName.toLowerCase().contains("mintegral")) {
                ttMedName = "max-mintegral";
                Log.d(TAG, "convertMaxMedName returned: " + ttMedName);
            } else if (maxMedName.toLowerCase().contains("dt exchange") || maxMedName.toLowerCase().contains("dtexchange")) {
                ttMedName = "max-dtexchange";
                Log.d(TAG, "convertMaxMedName returned: " + ttMedName);
            } else if (maxMedName.toLowerCase().contains("manager")) {
                ttMedName = "max-googleadmanager";
                Log.d(TAG, "convertMaxMedName returned: " + ttMedName);
            } else if (maxMedName.toLowerCase().contains("admob")) {
                ttMedName = "max-admob";
                Log.d(TAG, "convertMaxMedName returned: " + ttMedName);
            } else if (maxMedName.toLowerCase().contains("pangle")) {
                ttMedName = "max-tiktok";
                Log.d(TAG, "convertMaxMedName returned: " + ttMedName);
            } else if (maxMedName.toLowerCase().contains("bigo")) {
                ttMedName = "max-bigo";
                Log.d(TAG, "convertMaxMedName returned: " + ttMedName);
            } else if (maxMedName.toLowerCase().contains("amazon")) {
                ttMedName = "max-amazon";
                Log.d(TAG, "convertMaxMedName returned: " + ttMedName);
            } else if (maxMedName.toLowerCase().contains("yandex")) {
                ttMedName = "max-yandex";
                Log.d(TAG, "convertMaxMedName returned: " + ttMedName);
            } else if (maxMedName.toLowerCase().contains("machine")) {
                ttMedName = "max-bidmachine";
                Log.d(TAG, "convertMaxMedName returned: " + ttMedName);
            } else if (maxMedName.toLowerCase().contains("moloco")) {
                ttMedName = "max-moloco";
                Log.d(TAG, "convertMaxMedName returned: " + ttMedName);
            } else if (maxMedName.toLowerCase().contains("pubmatic")) {
                ttMedName = "max-pubmatic";
                Log.d(TAG, "convertMaxMedName returned: " + ttMedName);
            } else if (maxMedName.toLowerCase().contains("yso")) {
                ttMedName = "max-yso";
                Log.d(TAG, "convertMaxMedName returned: " + ttMedName);
            }
            else {
                ttMedName = "max-unknown";
                Log.d(TAG, "convertMaxMedName returned: " + maxMedName);
            }
        }
        return ttMedName;
    }

}
