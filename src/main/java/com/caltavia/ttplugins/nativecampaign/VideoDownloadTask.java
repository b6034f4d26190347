/*
 * Downloads a video's zip into a folder named by video id under the cache folder, unzips it there
 * and records the extracted .mp4 path on the video. Both paths are checked to stay inside their
 * parent folders before anything is cleared or written. The folder is emptied before the download,
 * and the downloaded zip plus any extracted zips are removed afterwards. The callback gets exactly
 * one result: true once an .mp4 is found, otherwise false.
 */
package com.caltavia.ttplugins.nativecampaign;

import android.net.Uri;
import android.util.Log;

import com.caltavia.ttplugins.core.common.ZipDecompress;

import java.io.File;
import java.io.IOException;

public final class VideoDownloadTask implements Runnable {
    public final NativeCampaignVideo video;
    public final NativeCampaignVideo.VideoCallback callback;

    public VideoDownloadTask(NativeCampaignVideo video, NativeCampaignVideo.VideoCallback callback) {
        this.video = video;
        this.callback = callback;
    }

    @Override
    public final void run() {
        boolean succeded = false;
        String videoUrl = this.video.videoUrl;
        // A null URL falls through to the single false result at the end.
        if (videoUrl != null) {
            Uri url = Uri.parse(videoUrl);

            // For video id "v1" and URL path ending "clip.zip", the zip is expected at
            // cacheDir/v1/clip.zip.
            String targetPath = this.video.cacheDirPath + "/" + this.video.videoId;
            String targetFilePath = targetPath + "/" + url.getLastPathSegment();


            // Just in case its got a query parameter pulling the string off...
            int marIdx = targetFilePath.indexOf('?');
            if (marIdx != -1) {
                targetFilePath = targetFilePath.substring(0, marIdx);
            }

            // The video folder must lie inside the cache folder and the file inside the video folder
            if (!isChildOf(this.video.cacheDirPath + "/", targetPath) || !isChildOf(targetPath, targetFilePath)) {
                Log.e("NativeCampaignVideo", "downloadVideo: invalid video path");
                this.callback.onResult(false);
                return;
            }

            // Remove it if it exists
            this.video.fileUtils.clearDir(targetPath);

            // Create the directory
            this.video.fileUtils.makeDir(targetPath);

            // Download the package zip file
            if (this.video.httpConnectorFactory.createHttpConnector().startDownload(this.video.videoUrl, targetPath)) {
                ZipDecompress unzip = new ZipDecompress(targetFilePath, targetPath);
                if (!unzip.unzip()) {
                    Log.e("NativeCampaignVideo", "downloadVideo: failed to unzip video zip");
                } else {
                    // Find the extracted video file
                    File[] listFiles = this.video.fileUtils.listFiles(targetPath);
                    if (listFiles != null && listFiles.length > 0) {
                        for (File file : listFiles) {
                            // The callback fires on the first .mp4 only; a later .mp4 still
                            // overwrites filePath, so the last one listed is kept.
                            if (file.getName().endsWith(".mp4")) {
                                this.video.filePath = file.getAbsolutePath();

                                if (!succeded) {
                                    this.callback.onResult(true);
                                    succeded = true;
                                }
                            } else if (file.getName().endsWith(".zip")) {
                                this.video.fileUtils.removeFile(file.getAbsolutePath());
                            }
                        }
                    }
                }
                // The downloaded zip is removed whether or not unzipping succeeded.
                this.video.fileUtils.removeFile(targetFilePath);
            } else {
                Log.e("NativeCampaignVideo", "downloadVideo: failed to download video file");
            }
        }
        if (!succeded) {
            this.callback.onResult(false);
        }
    }

    /**
     * Resolves both paths canonically, adds a trailing separator to the base, and requires the
     * child to be strictly longer. For example "/c" is not a child of "/c/", while "/c/v1" is; an
     * IOException counts as not a child.
     */
    private static boolean isChildOf(String basePath, String childPath) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String child = new File(childPath).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return child.startsWith(base) && child.length() > base.length();
        } catch (IOException e) {
            return false;
        }
    }
}
