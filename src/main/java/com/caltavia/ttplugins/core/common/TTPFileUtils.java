package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * File helpers over absolute paths, plus reading and copying the game's assets.
 */
public class TTPFileUtils {

    private static final String TAG = "TTPFileUtils";
    private static final int BUFFER_SIZE = 8192;

    public static AssetManager getAssetManager(Activity activity) {
        return activity.getAssets();
    }

    /**
     * Parses a JSON asset. Null when the asset is missing or is not a JSON object.
     */
    public JSONObject getConfiguration(String assetPath, TTPAppInfo appInfo) {
        InputStream in = null;
        try {
            in = getAssetManager(appInfo.getActivity()).open(assetPath);
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "getConfiguration:: asset not found - " + assetPath);
        } catch (JSONException e) {
            Log.e(TAG, "getConfiguration:: failed to parse " + assetPath + " - " + e.getMessage());
        } finally {
            closeQuietly(in);
        }
        return null;
    }

    /**
     * Absolute path of the activity's cache directory, without a trailing "/".
     */
    public String getCacheDir(Activity activity) {
        String path = activity.getCacheDir().getAbsolutePath();
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    public boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * The file's text, or null when it does not exist or cannot be read.
     */
    public String getStringFromFile(String path) {
        if (!isFileExist(path)) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "getStringFromFile:: failed to read " + path + " - " + e.getMessage());
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Writes the text, replacing the file, and creates missing parent directories.
     */
    public boolean saveStringToFile(String path, String content) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            Log.e(TAG, "saveStringToFile:: failed to create " + parent);
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file, false);
            out.write((content != null ? content : "").getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "saveStringToFile:: failed to write " + path + " - " + e.getMessage());
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Deletes a file, or a directory with all it holds. True when nothing is left at the path.
     */
    public boolean removeFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            return true;
        }
        deleteRecursively(file);
        return !file.exists();
    }

    public boolean rename(String from, String to) {
        File source = new File(from);
        File target = new File(to);
        if (!source.exists()) {
            Log.e(TAG, "rename:: " + from + " does not exist");
            return false;
        }
        if (target.exists()) {
            deleteRecursively(target);
        }
        boolean renamed = source.renameTo(target);
        if (!renamed) {
            Log.e(TAG, "rename:: failed to rename " + from + " to " + to);
        }
        return renamed;
    }

    /**
     * Creates the directory and any missing parents. True when the directory exists afterwards.
     */
    public boolean makeDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Deletes everything inside the directory and keeps the directory itself.
     */
    public boolean clearDir(String path) {
        File[] children = listFiles(path);
        if (children == null) {
            return false;
        }
        boolean cleared = true;
        for (File child : children) {
            cleared &= deleteRecursively(child);
        }
        return cleared;
    }

    /**
     * Copies everything inside fromDir into toDir, subdirectories included. toDir is created when
     * missing.
     */
    public boolean copyDirContent(String fromDir, String toDir) {
        File[] children = listFiles(fromDir);
        if (children == null) {
            Log.e(TAG, "copyDirContent:: " + fromDir + " is not a directory");
            return false;
        }
        if (!makeDir(toDir)) {
            Log.e(TAG, "copyDirContent:: failed to create " + toDir);
            return false;
        }
        for (File child : children) {
            String target = toDir + "/" + child.getName();
            boolean copied;
            if (child.isDirectory()) {
                copied = copyDirContent(child.getAbsolutePath(), target);
            } else {
                copied = copyFile(child, new File(target));
            }
            if (!copied) {
                return false;
            }
        }
        return true;
    }

    /**
     * The files and directories inside the directory, or null when it is not a directory.
     */
    public File[] listFiles(String path) {
        return path != null ? new File(path).listFiles() : null;
    }

    /**
     * Copies an asset to the cache directory; cachePath is relative to it and starts with "/".
     */
    public boolean copyFromAssets(String assetPath, String cachePath, Activity activity) {
        InputStream in = null;
        try {
            in = getAssetManager(activity).open(assetPath);
            return writeStream(in, new File(getCacheDir(activity) + cachePath));
        } catch (IOException e) {
            Log.e(TAG, "copyFromAssets:: failed to open asset " + assetPath + " - " + e.getMessage());
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    public boolean copyFromAssets(String assetPath, String cachePath, TTPAppInfo appInfo) {
        return copyFromAssets(assetPath, cachePath, appInfo.getActivity());
    }

    /**
     * CRC32 of the file's bytes, or -1 when it cannot be read.
     */
    public long calcFileCRC(String path) {
        try {
            return calcCRC(new FileInputStream(path));
        } catch (IOException e) {
            Log.e(TAG, "calcFileCRC:: failed to open " + path + " - " + e.getMessage());
            return -1;
        }
    }

    /**
     * CRC32 of the stream's remaining bytes, or -1 on a read error. The stream is closed.
     */
    public long calcCRC(InputStream in) {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                crc.update(buffer, 0, read);
            }
            return crc.getValue();
        } catch (IOException e) {
            Log.e(TAG, "calcCRC:: failed to read stream - " + e.getMessage());
            return -1;
        } finally {
            closeQuietly(in);
        }
    }

    private boolean copyFile(File from, File to) {
        InputStream in = null;
        try {
            in = new FileInputStream(from);
            return writeStream(in, to);
        } catch (IOException e) {
            Log.e(TAG, "copyFile:: failed to open " + from + " - " + e.getMessage());
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Writes the stream to the file, creating parent directories. A partial file is deleted.
     */
    private boolean writeStream(InputStream in, File target) {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            Log.e(TAG, "writeStream:: failed to create " + parent);
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writeStream:: failed to write " + target + " - " + e.getMessage());
            closeQuietly(out);
            target.delete();
            return false;
        }
    }

    private static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete() || !file.exists();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
