/*
 * Wraps HttpURLConnection for three kinds of call: body-only GETs that give null on any non-2xx
 * code or error, GET and POST that return the code with the body, and a download into a file.
 * Every call goes through open, which adds the scheme, method, timeouts and headers; the response
 * headers are then stored in mLastHeaders before any body is read, and the connection is
 * disconnected in finally. The header map is shared by all calls on one instance, so getHeader
 * reflects whichever response arrived last, even one from another thread.
 */
package com.caltavia.ttplugins.core.common.httpconnector;

import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Blocking HTTP requests over HttpURLConnection; call it off the main thread. An address without a
 * scheme gets https:// (http:// when the connector does not work with https). The headers of the
 * last response are kept for getHeader.
 */
public class HttpConnector {

    private static final String TAG = "HttpConnector";
    /**
     * Used as both the connect and the read timeout by overloads that take none; the read timeout
     * applies per read, so a slow body can take longer than 15 s in total.
     */
    private static final int DEFAULT_TIMEOUT_MS = 15000;
    private static final int BUFFER_SIZE = 8192;

    private final boolean mWorkWithHttps;
    /**
     * Case-insensitive keys, so getHeader("etag") finds "ETag"; guarded by the map's own monitor
     * in keepHeaders and getHeader.
     */
    private final Map<String, String> mLastHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public HttpConnector(boolean workWithHttps) {
        mWorkWithHttps = workWithHttps;
    }

    /**
     * GET; the body of a 2xx response, otherwise null.
     */
    public String startDownload(String url) {
        return download(url, DEFAULT_TIMEOUT_MS, null);
    }

    public String startDownload(String url, int timeoutMs) {
        return download(url, timeoutMs, null);
    }

    /**
     * GET with request headers (may be null). A 304 answer to If-None-Match gives null.
     */
    public String startDownload(String url, Map<String, String> headers) {
        return download(url, DEFAULT_TIMEOUT_MS, headers);
    }

    /**
     * Downloads into destDir, created when missing, under the last segment of the URL's path
     * (query dropped, spaces turned to "_", runs of dots to one dot). True on a 2xx answer fully
     * written.
     */
    public boolean startDownload(String url, String destDir) {
        // The name comes from the raw url before any request, so a space becomes "_" in the file
        // name while the request sends it as %20.
        String fileName = fileNameOf(url);
        if (fileName == null || destDir == null) {
            Log.e(TAG, "startDownload:: no file name in url - " + url);
            return false;
        }
        File dir = new File(destDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "startDownload:: failed to create " + destDir);
            return false;
        }
        File target = new File(dir, fileName);
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            connection = open(url, "GET", DEFAULT_TIMEOUT_MS, null);
            int code = connection.getResponseCode();
            // Headers are stored even for error codes, so getHeader still works after a failed
            // answer.
            keepHeaders(connection);
            if (code < 200 || code >= 300) {
                Log.e(TAG, "startDownload:: " + url + " answered " + code);
                return false;
            }
            InputStream in = connection.getInputStream();
            // The file is opened only after a 2xx answer, so a failed answer leaves an existing
            // file untouched; a success truncates and replaces it.
            out = new FileOutputStream(target);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
            // A failure before this point, including in out.close, leaves out set, so the catch
            // removes the partial file.
            out = null;
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "startDownload:: failed to download " + url + " - " + e);
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                // Only a file this call began writing is deleted; failures before the stream
                // opened leave an earlier file in place.
                target.delete();
            }
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * POST; the response code and body (the error body for a non-2xx code), or null when no
     * answer came. json sends the body as application/json.
     */
    public Pair<Integer, String> postData(String url, String body, int timeoutMs, boolean json) {
        return request(url, "POST", body, timeoutMs, json);
    }

    /**
     * GET; the response code and body (the error body for a non-2xx code), or null when no answer
     * came. json asks for application/json.
     */
    public Pair<Integer, String> getData(String url, int timeoutMs, boolean json) {
        return request(url, "GET", null, timeoutMs, json);
    }

    /**
     * A header of the last response, or null.
     */
    public String getHeader(String name) {
        synchronized (mLastHeaders) {
            return name != null ? mLastHeaders.get(name) : null;
        }
    }

    private String download(String url, int timeoutMs, Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            connection = open(url, "GET", timeoutMs, headers);
            int code = connection.getResponseCode();
            keepHeaders(connection);
            // Unlike request, no body is returned here, so a 304 and a 500 look the same to the
            // caller.
            if (code < 200 || code >= 300) {
                Log.w(TAG, "startDownload:: " + url + " answered " + code);
                return null;
            }
            return readBody(connection.getInputStream());
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "startDownload:: request to " + url + " failed - " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Pair<Integer, String> request(String url, String method, String body, int timeoutMs, boolean json) {
        HttpURLConnection connection = null;
        try {
            connection = open(url, method, timeoutMs, null);
            // Accept is sent only when json is true; otherwise the server picks the type.
            if (json) {
                connection.setRequestProperty("Accept", "application/json");
            }
            // A null body writes nothing, even for POST; the request then goes out when
            // getResponseCode is called.
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Type", json
                        ? "application/json; charset=utf-8"
                        : "application/x-www-form-urlencoded; charset=utf-8");
                connection.setDoOutput(true);
                // Content-Length is the UTF-8 byte count, not the character count; e.g. "é" counts
                // as 2.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int code = connection.getResponseCode();
            keepHeaders(connection);
            // getErrorStream can be null, e.g. for an error answer with no body, which gives a
            // pair with a null body rather than a failure.
            InputStream in = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
            return new Pair<>(code, in != null ? readBody(in) : null);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, method + " " + url + " failed - " + e);
            // Null means no code was obtained or the body could not be read after it.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private HttpURLConnection open(String url, String method, int timeoutMs, Map<String, String> headers)
            throws IOException {
        if (url == null || url.isEmpty()) {
            // An IOException so every caller's existing catch turns a missing url into its usual
            // failure result.
            throw new IOException("no url");
        }
        // A malformed address throws MalformedURLException, an IOException, which reaches the
        // callers' catch.
        HttpURLConnection connection = (HttpURLConnection) new URL(withScheme(url)).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        // Caching is off so a stored response is not returned in place of a fresh one.
        connection.setUseCaches(false);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    private String withScheme(String url) {
        String address = url.trim().replace(" ", "%20");
        if (address.contains("://")) {
            return address;
        }
        return (mWorkWithHttps ? "https://" : "http://") + address;
    }

    private void keepHeaders(HttpURLConnection connection) {
        synchronized (mLastHeaders) {
            // Cleared first so headers of an earlier response never mix with the new one.
            mLastHeaders.clear();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                List<String> values = header.getValue();
                // getHeaderFields lists the status line under a null key; that entry is skipped.
                if (header.getKey() != null && values != null && !values.isEmpty()) {
                    // When a header repeats, only the last value in its list is kept.
                    mLastHeaders.put(header.getKey(), values.get(values.size() - 1));
                }
            }
        }
    }

    private static String readBody(InputStream in) throws IOException {
        // The stream is closed even when a read fails; the IOException still reaches the caller.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoded as UTF-8 whatever charset the response declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * The last path segment without query or fragment, e.g. "a/my file..zip?v=2" gives
     * "my_file.zip". Null when there is none.
     */
    private static String fileNameOf(String url) {
        if (url == null) {
            return null;
        }
        String path = url;
        // The cut is at whichever of '?' or '#' comes first; e.g. "a/f.zip#x?y" ends at the '#',
        // giving "a/f.zip".
        int end = path.length();
        int query = path.indexOf('?');
        if (query != -1) {
            end = query;
        }
        int fragment = path.indexOf('#');
        if (fragment != -1 && fragment < end) {
            end = fragment;
        }
        path = path.substring(0, end);
        int scheme = path.indexOf("://");
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash == -1 || (scheme != -1 && lastSlash == scheme + 2)) {
            return null;
        }
        // Runs of two or more dots collapse to one, so a lone ".." shrinks to "." and is rejected
        // by the check below.
        String name = path.substring(lastSlash + 1)
                .replace(' ', '_')
                .replaceAll("\\.\\.+", ".");
        return name.isEmpty() || name.equals(".") ? null : name;
    }
}
