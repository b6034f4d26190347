/*
 * Downloads a zip archive named by a config JSON, checks its MD5, unpacks it under the app's
 * internal files folder, and returns a JSON map from archive entry names to file paths.
 * downloadFeatureFiles reads the url and checksum from the config and calls downloadAndUnzipFile.
 * That method first looks in local storage for a path map saved under the checksum, and only when
 * none is usable does it call downloadFileInInternalStorage, which checks the file with
 * isMd5Valid. Download and unpacking share the folder from getDownloadCacheDir. On success the
 * path map, with the cache folder name swapped for featureFiles, is saved so a later call with the
 * same checksum can skip the download.
 */
package com.caltavia.ttplugins.analyticsagents.firebase.models

import android.content.Context
import android.util.Log
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.zip.ZipFile

/**
 *
 *  Helper to download remote files referenced by a config and keep them in internal storage.
 */
object FilesConfigDownloader {

    internal val LOCK = Object()

    internal fun getDownloadCacheDir(context: Context): String {
        // The same folder-name literal is replaced with featureFiles in downloadFeatureFiles, so
        // changing it here means changing it there too.
        val uniqueID = "downloadCache36738814"
        val dir = "${context.filesDir.path}${File.separator}$uniqueID"
        val fdir = File(dir)
        if (!fdir.exists()) {
            // mkdir creates only this last level, which works because filesDir already exists; its
            // return value is ignored, so a failed create shows up later as a failed download or
            // unzip.
            fdir.mkdir()
        }
        return dir
    }

    /**
     * Returns false rather than throwing on any read or digest error, so the caller treats an
     * unreadable file the same as a corrupted one.
     */
    private fun isMd5Valid(file: File, md5: String): Boolean {
        var fis: FileInputStream? = null
        try {
            val md = MessageDigest.getInstance("MD5")
            fis = FileInputStream(file)
            val byteArray = ByteArray(8192)
            var bytesCount: Int
            // The file is read in 8 KB chunks so large archives are never fully loaded into
            // memory; the loop stops once read returns -1 at end of file.
            while (fis.read(byteArray).also { bytesCount = it } > 0) {
                md.update(byteArray, 0, bytesCount)
            }
            val bytes = md.digest()
            // Each byte becomes two lowercase hex digits, giving a 32-character string, and the
            // comparison is case-sensitive, so the expected checksum must be lowercase hex.
            val hexString = bytes.joinToString("") { "%02x".format(it) }
            return hexString == md5
        } catch (e: Exception) {
            Log.w("FilesConfigDownloader", "validateMD5: file: failed to validate md5 because: ${e.message}.")
            TTPBreadCrumbs.reportNonFatalException(e)
            return false
        } finally {
            runCatching { fis?.close() }
        }
    }

    private suspend fun downloadAndUnzipFile(url: String,
                                             md5: String,
                                             context: Context,
                                             localStorage: TTPLocalStorage,
                                             httpConnectorFactory: TTPHttpConnectorFactory
    ) : Result<HashMap<String, String>> {
        Log.d("FilesConfigDownloader", "downloadAndUnzipFile: $url")
        Log.d("FilesConfigDownloader", "downloadAndUnzipFile: check if file is already downloaded: $url")
        val downloadedFilesNames = try {
            // The cache key depends only on the checksum, so two urls with the same checksum share
            // one saved entry, while a new checksum always forces a fresh download.
            val storageKey = "downloaded_files_locations_key$md5"
            val localStorageValue = localStorage.getString(storageKey)
            if (localStorageValue != null) {
                val savedFilesMap = JSONObject(localStorageValue)
                val files = HashMap<String, String>()
                var failedToGetSavedFilesNames = false
                for (key in savedFilesMap.keys()) {
                    val fileLocation = savedFilesMap.getString(key)
                    // A single missing file marks the whole saved map as unusable, so the archive
                    // is fetched and unpacked again rather than returning a partial set.
                    if (!(File(fileLocation).exists())) {
                        Log.w("FilesConfigDownloader", "getZipContentsLocationsIfAlreadyDownloaded: file $fileLocation not found in storage, will re-download zip")
                        failedToGetSavedFilesNames = true
                        break
                    }
                    files[key] = savedFilesMap.getString(key)
                }
                if (failedToGetSavedFilesNames) {
                    null
                } else {
                    files
                }
            } else {
                Log.w("FilesConfigDownloader", "getZipContentsLocationsIfAlreadyDownloaded: error getting saved files list, will re-download zip")
                null
            }
        } catch (e: Throwable) {
            TTPBreadCrumbs.reportNonFatalException(e)
            Log.w("FilesConfigDownloader", "getZipContentsLocationsIfAlreadyDownloaded: error getting saved files list, will re-download zip")
            null
        }

        // An empty saved map counts as not downloaded, the same as a missing or unreadable one.
        if (downloadedFilesNames?.isNotEmpty() == true) {
            Log.d("FilesConfigDownloader", "downloadAndUnzipFile: file already downloaded, will use that; for file: $url")
            return Result.success(downloadedFilesNames)
        }

        // On a cache miss the archive is downloaded and checked first; only a successful Result
        // holding the file name reaches the unzip step.
        downloadFileInInternalStorage(url, md5, context, httpConnectorFactory).run {
            when {
                isSuccess -> {
                    val fileName = getOrThrow()
                    val zipFile = "${getDownloadCacheDir(context)}${File.separator}${fileName}"
                    val file = File(zipFile)
                    // Every ".zip" in the name is removed to name the target folder, e.g.
                    // "pack.zip" unpacks into downloadCache36738814/pack.
                    var unzippedFileDir = fileName.replace(".zip", "")
                    unzippedFileDir = "${getDownloadCacheDir(context)}${File.separator}${unzippedFileDir}"
                    val unzippedFiles = hashMapOf<String, String>()
                    // create folder for unzipped files
                    val unzippedDir = File(unzippedFileDir)
                    if (!unzippedDir.exists()) {
                        unzippedDir.mkdirs()
                    }
                    try {
                        ZipFile(file).use { zip ->
                            zip.entries().asSequence().forEach { entry ->
                                val entryDestination = unzippedFileDir + File.separator + entry.name
                                // skip entries that would be written outside the target folder
                                if (!File(entryDestination).canonicalPath.startsWith(unzippedDir.canonicalPath + File.separator)) {
                                    // Only this entry is skipped; the remaining entries are still
                                    // unpacked.
                                    return@forEach
                                }
                                zip.getInputStream(entry).use { input ->
                                    if (!entry.isDirectory) {
                                        val subFile = File(entryDestination)
                                        subFile.parentFile?.mkdirs()
                                        subFile.createNewFile()
                                        BufferedOutputStream(FileOutputStream(subFile)
                                        ).use { output ->
                                            val buffer = ByteArray(4096)
                                            var bufferLength: Int
                                            while (input.read(buffer).also { bufferLength = it } != -1) {
                                                output.write(buffer, 0, bufferLength)
                                            }
                                        }
                                        // Only regular files go into the result map, keyed by
                                        // their path inside the archive, so an archive holding
                                        // only folders ends up empty and is reported as a failure
                                        // below.
                                        unzippedFiles[entry.name] = entryDestination
                                    } else {
                                        File(entryDestination).mkdir()
                                    }
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        Log.w("FilesConfigDownloader", "unzipFile: error unzipping file: ${e.message}")
                        TTPBreadCrumbs.reportNonFatalException(e)
                        // a partly unzipped archive counts as failed
                        unzippedFiles.clear()
                    }
                    // The zip is deleted whether or not unpacking succeeded, so a failed attempt
                    // leaves no archive behind to retry from.
                    file.delete()
                    if (unzippedFiles.isEmpty()) {
                        Log.w("FilesConfigDownloader", "downloadAndUnzipFile: no unzipped files found")
                        return Result.failure(Exception("failed to unzip file"))
                    }
                    return Result.success(unzippedFiles)
                }
                else -> {
                    // Passes on the download error when one exists; the fallback message below is
                    // used only if the failed Result carries no exception.
                    exceptionOrNull()?.let { return Result.failure(it) }
                    return Result.failure(Exception("json file object doesn't contain 'url' or 'md5checksum'"))
                }
            }
        }
    }

    /**
     *
     * Downloads a file into the internal download cache and validates its md5 checksum.
     *
     * @param url url of the file to download
     * @param md5 expected md5 checksum of the downloaded file
     * @param context context used to locate internal storage
     * @param httpConnectorFactory http connector to use for downloading
     *
     * @return the downloaded file name on success
     *
     * */
    private suspend fun downloadFileInInternalStorage(url: String,
                                                      md5: String,
                                                      context: Context,
                                                      httpConnectorFactory: TTPHttpConnectorFactory
    ) : Result<String> {
        Log.d("FilesConfigDownloader", "downloadFileInInternalStorage: $url")
        // The name is the last path segment of the url, with spaces turned into underscores and
        // runs of dots collapsed to one, e.g. ".../my pack..zip" becomes "my_pack.zip". It must
        // match the name startDownload uses, or the file-not-found branch is taken.
        var fileName = url.split(File.separator).last().replace(" ", "_")
        fileName = fileName.replace(Regex("[.][.]+"), ".")
        var result: Result<String>
        httpConnectorFactory.createHttpConnector().run {
            // The connector writes into the cache folder, and its boolean result only says whether
            // the download finished; the file's presence is checked separately below.
            val gotFile = startDownload(url, getDownloadCacheDir(context))
            val file = File("${getDownloadCacheDir(context)}${File.separator}${fileName}")
            when {
                gotFile.not() -> {
                    Log.w("FilesConfigDownloader", "downloadFileInInternalStorage: file: $url failed failed to download.")
                    result = Result.failure(Exception("file download failed"))
                }
                file.exists().not() -> {
                    Log.w("FilesConfigDownloader", "downloadFileInInternalStorage: file: $url download success but file not found.")
                    result = Result.failure(Exception("file downloaded but not found"))
                }
                else -> {
                    val fileSize = file.length()
                    val fileSizeInKB: Long = fileSize / 1024
                    // The limit is in KB: 1024 * 1024 * 2 = 2,097,152 KB, about 2 GB. Going over
                    // it only logs a warning and does not stop the checksum check.
                    if (fileSizeInKB > (1024 * 1024 * 2)) {
                        Log.w("FilesConfigDownloader", "downloadFileInInternalStorage: file: $url is larger than max recommended file size.")
                    }
                    when {
                        isMd5Valid(file, md5).not() -> {
                            Log.w("FilesConfigDownloader", "downloadFileInInternalStorage: file: $url failed md5 validation, is corrupted.")
                            result = Result.failure(Exception("file md5 validation failed for $url"))
                        }
                        else -> {
                            result = Result.success(fileName)
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     *
     * Download all files referenced inside a config json.
     *
     * @param jsonFile config json holding the file url and its md5 checksum
     * @param context context used to locate internal storage
     * @param localStorage local storage instance
     * @param httpConnectorFactory http connector to use for downloading
     *
     * */
    suspend fun downloadFeatureFiles(jsonFile: JSONObject,
                                     context: Context,
                                     localStorage: TTPLocalStorage,
                                     httpConnectorFactory: TTPHttpConnectorFactory
    ) : Result<JSONObject> {
        Log.d("FilesConfigDownloader", "downloadFeatureFiles: for config: $jsonFile")
        val featureFilesInfo = JSONObject()
        var url: String
        var md5: String
        // optString returns an empty string for a missing key, so null here only happens when
        // "parameters" or "metadata" itself is absent; both cases are caught by the check below.
        val parameters = jsonFile.optJSONObject("parameters")

        val resultUrl = parameters?.optString("url")
        val resultMd5 = jsonFile.optJSONObject("metadata")?.optString("md5checksum")

        when {
            resultUrl == null || resultMd5 == null || resultUrl.isEmpty() || resultMd5.isEmpty() -> {
                Log.e("FilesConfigDownloader", "downloadFeatureFiles: Url and/or md5 not found")
                // A config with metadata but no usable url or checksum still succeeds, returning
                // just the metadata without downloading anything.
                if(jsonFile.has("metadata")) {
                    val metadata = jsonFile.getJSONObject("metadata")
                    featureFilesInfo.put("metadata", metadata)
                    return Result.success(featureFilesInfo)
                } else {
                    return Result.failure(Exception("Url and/or md5 not found"))
                }
            }
            else -> {
                url = resultUrl
                md5 = resultMd5
            }
        }

        // Each step below depends on the Result: a success saves the path map and fills
        // featureFilesInfo, while a failure returns early through exceptionOrNull.
        downloadAndUnzipFile(url, md5, context, localStorage, httpConnectorFactory).run {
            if (isSuccess) {
                // Point file paths at the feature files folder instead of the download cache folder
                val files = HashMap<String, String>()
                getOrThrow().forEach { entry ->
                    files[entry.key] = entry.value.replace("downloadCache36738814", "featureFiles")
                }
                val storageFiles = JSONObject().apply {
                    files.forEach {
                        // A put that throws is swallowed, so that entry is left out of the saved
                        // map instead of failing the whole call.
                        runCatching { put(it.key, it.value) }
                    }
                }
                // Saving under the checksum key is what lets the cache lookup in
                // downloadAndUnzipFile skip later downloads of the same archive.
                localStorage.setString("downloaded_files_locations_key$md5", storageFiles.toString())
                files.forEach {
                    runCatching { featureFilesInfo.put(it.key, files[it.key]?.replace("downloadCache36738814", "featureFiles")) }
                }
            }

            // After a success exceptionOrNull is null, so control falls through to the metadata
            // step.
            exceptionOrNull()?.let {
                Log.e("FilesConfigDownloader", "downloadFeatureFiles: Failed to download/unzip file: $it")
                return Result.failure(it)
            }
        }

        // also include metadata from the json itself in case it is needed
        if(jsonFile.has("metadata")) {
            // The config's metadata is added under the key "metadata", so it replaces any archive
            // entry with that exact name in the returned object.
            val metadata = jsonFile.getJSONObject("metadata")
            featureFilesInfo.put("metadata", metadata)
        }

        return Result.success(featureFilesInfo)
    }
}
