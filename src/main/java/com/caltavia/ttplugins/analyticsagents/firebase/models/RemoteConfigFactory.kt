/*
 * Downloads the feature-file configurations listed under fileConfig_ keys of a JSON object, one
 * coroutine per key in the caller's scope, and turns the results into AnalyticsModel entries.
 * createFileConfigs drives the flow: it starts every download through downloadFileConfig, checks
 * for cancellation, waits for all of them, and fails as a whole if any single download failed. On
 * success it moves the download cache directory into filesDir/featureFiles while holding
 * FilesConfigDownloader.LOCK, then returns one model per key.
 */
package com.caltavia.ttplugins.analyticsagents.firebase.models

import android.app.Activity
import android.content.Context
import android.util.Log
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

internal object RemoteConfigFactory {

    private const val TAG = "RemoteConfigFactory"

    /**
     * Returns null when the key has no JSONObject value, which lets the caller's mapNotNull drop
     * it; the async job is a child of the receiving scope, so cancelling that scope cancels the
     * download.
     */
    private fun CoroutineScope.downloadFileConfig(
        fileConfigs: JSONObject,
        context: Context,
        localStorage: TTPLocalStorage,
        httpConnectorFactory: TTPHttpConnectorFactory,
        key: String,
    ): Deferred<Pair<String, Result<JSONObject>>>? {
        ensureActive()
        return fileConfigs.optJSONObject(key)?.let { fileConfig ->
            async {
                // Checked again inside the job because it may only start after the scope has
                // already been cancelled.
                this@downloadFileConfig.ensureActive()
                key to FilesConfigDownloader.downloadFeatureFiles(
                    jsonFile = fileConfig,
                    context = context,
                    localStorage = localStorage,
                    httpConnectorFactory = httpConnectorFactory,
                )
            }
        }
    }

    private fun isFileConfigKey(key: String) = key.startsWith("fileConfig_")

    suspend fun createFileConfigs(
        fileConfigs: JSONObject,
        activity: Activity,
        localStorage: TTPLocalStorage,
        httpConnectorFactory: TTPHttpConnectorFactory,
        ctx: CoroutineScope,
    ): Result<List<AnalyticsModel>> {
        // Download feature_files.
        Log.d(TAG, "createFileConfigs: start download")
        // toList launches every download before any of them is awaited, so they run concurrently.
        val downloadRequests = fileConfigs.keys().asSequence()
            .filter { isFileConfigKey(it) }
            .mapNotNull { key ->
                ctx.downloadFileConfig(
                    fileConfigs = fileConfigs,
                    context = activity,
                    localStorage = localStorage,
                    httpConnectorFactory = httpConnectorFactory,
                    key = key,
                )
            }.toList()

        ctx.ensureActive()

        Log.d(TAG, "createFileConfigs:: files downloaded, ctx is still active.")

        val downloadedFeatureFiles = downloadRequests.awaitAll()
        ctx.ensureActive()

        // If several downloads fail, the last one in key order decides the returned error; the
        // generic exception is used only when that Result carries none.
        downloadedFeatureFiles.lastOrNull { it.second.isFailure }?.let {
            return Result.failure(it.second.exceptionOrNull() ?: Exception("Download error occurred"))
        }

        val featureFilesDir = File(activity.filesDir.path + File.separator + "featureFiles")
        val downloadCacheDir = File(FilesConfigDownloader.getDownloadCacheDir(activity))
        if (!featureFilesDir.exists()) {
            featureFilesDir.mkdirs()
        }
        // The copy overwrites existing files and is followed by the delete, both as one step for
        // any code synchronizing on the same lock.
        synchronized(FilesConfigDownloader.LOCK) {
            downloadCacheDir.copyRecursively(featureFilesDir, true)
            downloadCacheDir.deleteRecursively()
        }

        return Result.success(
            downloadedFeatureFiles.map { (key, value) ->
                AnalyticsModel(key, value.getOrNull() ?: JSONObject())
            },
        )
    }
}
