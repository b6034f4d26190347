package com.caltavia.ttplugins.core.common;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * QA log of the events the modules send. Each event is one JSON line,
 * {"event": name, "level": source, "data": ..., "time": millis}, in a file under the cache
 * directory that each setup starts afresh. Callers write (event name, source, data), for example
 * ("af_purchase", "AppsFlyer", values); the level of a query is the source.
 */
public class TTPEventsFileHandler {

    private static final String TAG = "TTPEventsFileHandler";
    private static final String EVENTS_FILE = "/ttp/events/events.log";
    private static final long MAX_FILE_SIZE = 2 * 1024 * 1024;

    private static TTPEventsFileHandler sInstance;

    private File mFile;

    private TTPEventsFileHandler() {}

    public static synchronized TTPEventsFileHandler getInstance() {
        if (sInstance == null) {
            sInstance = new TTPEventsFileHandler();
        }
        return sInstance;
    }

    public synchronized void init(TTPServiceManager.ServiceMap serviceMap) {
        TTPAppInfo appInfo = serviceMap.getService(TTPAppInfo.class);
        if (appInfo == null) {
            Log.e(TAG, "init:: no TTPAppInfo, events will not be logged");
            return;
        }
        mFile = new File(appInfo.getCacheDir() + EVENTS_FILE);
        if (mFile.exists() && !mFile.delete()) {
            Log.w(TAG, "init:: failed to clear " + mFile);
        }
    }

    /**
     * Appends one event. data may be a JSONObject, a Map, a collection or any object; an object
     * is stored by its getters, else by its text.
     */
    public synchronized void writeEvent(String eventName, String level, Object data) {
        if (mFile == null) {
            Log.w(TAG, "writeEvent:: not initialized, dropping " + eventName);
            return;
        }
        OutputStream out = null;
        try {
            JSONObject line = new JSONObject();
            line.put("event", eventName);
            line.put("level", level);
            line.put("data", toJson(data));
            line.put("time", System.currentTimeMillis());

            File dir = mFile.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                Log.e(TAG, "writeEvent:: failed to create " + dir);
                return;
            }
            // Past the size limit the log starts over, so the newest events are kept.
            boolean append = mFile.length() < MAX_FILE_SIZE;
            out = new FileOutputStream(mFile, append);
            out.write((line.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | IOException e) {
            Log.e(TAG, "writeEvent:: failed to log " + eventName + " - " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The logged events of that level (all levels when empty) whose name is among events, as a
     * JSON array text. events is a comma-separated list of names, or a JSON array of them; empty
     * means all.
     */
    public synchronized String getEventsFromLogFile(String level, String events) {
        JSONArray result = new JSONArray();
        if (mFile == null || !mFile.exists()) {
            return result.toString();
        }
        Set<String> names = parseNames(events);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(mFile), StandardCharsets.UTF_8));
            String text;
            while ((text = reader.readLine()) != null) {
                if (text.isEmpty()) {
                    continue;
                }
                JSONObject line;
                try {
                    line = new JSONObject(text);
                } catch (JSONException e) {
                    continue;
                }
                boolean levelMatches = level == null || level.isEmpty() || level.equals(line.optString("level"));
                boolean nameMatches = names.isEmpty() || names.contains(line.optString("event"));
                if (levelMatches && nameMatches) {
                    result.put(line);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "getEventsFromLogFile:: failed to read " + mFile + " - " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result.toString();
    }

    private static Set<String> parseNames(String events) {
        Set<String> names = new HashSet<>();
        if (events == null || events.trim().isEmpty()) {
            return names;
        }
        String trimmed = events.trim();
        if (trimmed.startsWith("[")) {
            try {
                JSONArray array = new JSONArray(trimmed);
                for (int i = 0; i < array.length(); i++) {
                    names.add(array.optString(i).trim());
                }
                return names;
            } catch (JSONException e) {
                Log.w(TAG, "parseNames:: not a JSON array, reading as a list - " + events);
            }
        }
        for (String name : trimmed.split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        return names;
    }

    private static Object toJson(Object data) {
        if (data == null) {
            return JSONObject.NULL;
        }
        Object wrapped = JSONObject.wrap(data);
        if (wrapped != null) {
            return wrapped;
        }
        // A plain object, e.g. a user property event: its public getters become the keys.
        JSONObject json = new JSONObject();
        for (Method method : data.getClass().getMethods()) {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class || method.getParameterTypes().length != 0
                    || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            String key = null;
            if (name.startsWith("get") && name.length() > 3) {
                key = name.substring(3);
            } else if (name.startsWith("is") && name.length() > 2 && method.getReturnType() == boolean.class) {
                key = name.substring(2);
            }
            if (key == null) {
                continue;
            }
            try {
                Object value = JSONObject.wrap(method.invoke(data));
                json.put(Character.toLowerCase(key.charAt(0)) + key.substring(1),
                        value != null ? value : String.valueOf(method.invoke(data)));
            } catch (Exception e) {
                Log.w(TAG, "toJson:: failed to read " + name + " - " + e.getMessage());
            }
        }
        return json.length() > 0 ? json : data.toString();
    }
}
