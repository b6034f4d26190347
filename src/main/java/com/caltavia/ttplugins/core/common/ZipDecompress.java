/*
 * Extracts a zip file into a target directory and creates folders as needed. The constructor
 * creates the target directory at once. If setActivity was called and the path contains "/cache/",
 * unzip first moves the target under the app's cache directory. Entries whose canonical path falls
 * outside the target are skipped.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipDecompress {

    private static final String CACHE_DIR = "/cache/";
    private static final String TAG = ZipDecompress.class.getCanonicalName();

    private final String mZipFile;

    private String mLocation;
    private TTPAppInfo mAppInfo;

    public ZipDecompress(String zipFile, String location) {
        mZipFile = zipFile;
        mLocation = location;
        dirChecker("");
    }

    /**
     * dir is appended directly to mLocation, so mLocation must end with '/' for subfolders to land
     * inside it. A failure is only logged.
     */
    private void dirChecker(String dir) {
        File f = new File(mLocation + dir);
        if (!f.isDirectory())
            if (!f.mkdirs())
                Log.v(TAG, "mkdir of : " + dir +" failed!");
    }

    public void setActivity(Activity a) {
        mAppInfo = new TTPAppInfo(a);

    }
    /**
     * Example: with location "/data/app/cache/assets", the part after the last "/cache" is
     * "/assets", which gives cacheDir + "/assets/". Any exception during extraction makes the
     * method return false.
     */
    public boolean unzip() {
        // handle location
        if(mAppInfo != null && mLocation.contains(CACHE_DIR)) {
            // add to location cacheDir
            mLocation = mAppInfo.getCacheDir() + mLocation.substring(mLocation.lastIndexOf(CACHE_DIR) + CACHE_DIR.length() - 1) +  (mLocation.charAt(mLocation.length() - 1) != '/' ? "/" : "");
        }
        else {
            // Ensures a trailing '/', so entry names can be appended directly.
            mLocation += (mLocation.charAt(mLocation.length() - 1) != '/' ? "/" : "");
        }

        try  {
            FileInputStream fin = new FileInputStream(mZipFile);
            ZipInputStream zin = new ZipInputStream(fin);
            // The canonical form resolves "..", symbolic links and the like, so the prefix test
            // below compares real paths.
            String targetDir = new File(mLocation).getCanonicalPath() + File.separator;
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("ZipDecompress", "Unzipping " + ze.getName());

                // An entry such as "../x" resolves outside targetDir and is skipped.
                String entryName = ze.getName();

                // skip entries that would resolve outside the target directory
                if (!new File(mLocation + entryName).getCanonicalPath().startsWith(targetDir)) {
                    Log.e("ZipDecompress", "skipping entry outside target dir: " + entryName);
                    zin.closeEntry();
                    continue;
                }

                int lastSlash = entryName.lastIndexOf('/');

                // Parent folders are created for file entries, because a zip need not list
                // directory entries before their files.
                if (lastSlash > 0) {
                    String dirName = entryName.substring(0, lastSlash);
                    dirChecker(dirName);
                }
                if(ze.isDirectory()) {
                    dirChecker(ze.getName());
                } else {
                    FileOutputStream fout = new FileOutputStream(mLocation + ze.getName());
                    byte [] buffer = new byte[1024];
                    int len;
                    // read returns -1 at the end of the current entry, which ends the copy.
                    while ((len = zin.read(buffer, 0, buffer.length)) >= 0)
                        fout.write(buffer, 0, len);
                    zin.closeEntry();
                    fout.close();
                }

            }
            zin.close();
            return true;
        } catch(Exception e) {
            Log.e("ZipDecompress", "unzip", e);
            return false;
        }

    }
}
