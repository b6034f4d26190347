/*
 * A WorkManager worker that fetches a user id from a server and stores it under "userId" in shared
 * preferences named after the app package. The URL, JSON body and timeout come from the work's
 * input data. doWork skips the network when an id is already stored. Otherwise it posts the body
 * and asks for a retry on a failed request or an unparsable response.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPUserIdWorker extends Worker
{
    public final String url;
    public final String jsonParams;
    public final int timeoutMs;
    public final HttpConnector httpConnector;
    public final SharedPreferences preferences;

    public TTPUserIdWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
    {
        super(context, workerParams);

        Data data = workerParams.getInputData();
        this.url = data.getString("urlParamsKey");
        this.jsonParams = data.getString("jsonParamsKey");
        // The timeout defaults to 4000 ms when the key is absent.
        this.timeoutMs = data.getInt("timeoutParamsKey", 4000);
        this.httpConnector = new HttpConnector(true);
        // The cast requires the context passed in to be the Application itself; any other Context
        // type throws ClassCastException.
        Application application = (Application)context;
        this.preferences = application.getSharedPreferences(application.getPackageName(), Context.MODE_PRIVATE);

        Log.d("TTPUserIdWorker", "created user id worker. URL: " + url + ", params: " + jsonParams);
    }

    @NonNull
    @Override
    public final Result doWork()
    {
        Log.d("TTPUserIdWorker", "doWork::");
        String userId = preferences.getString("userId", "");

        // A stored non-empty id ends the work as a success without any request.
        if (!userId.isEmpty()) {
            Log.d("TTPUserIdWorker", "doWork::ttId exists, quit worker");
            return Result.success();
        }

        Pair<Integer, String> responsePair = httpConnector.postData(url, jsonParams, timeoutMs, true);
        Log.d("TTPUserIdWorker", "processAnswerFromServer::responsePair=" + responsePair);

        // A null pair, any status other than 200, or a null body all return retry, so WorkManager
        // schedules another attempt.
        if (responsePair == null || responsePair.first != HttpURLConnection.HTTP_OK || responsePair.second == null) {
            Log.d("TTPUserIdWorker", "processAnswerFromServer::getUserIdFromServer:failed request");
            return Result.retry();
        }

        JSONObject response;
        try {
            response = new JSONObject(responsePair.second);
        } catch (JSONException e) {
            Log.d("TTPUserIdWorker", "processAnswerFromServer::failed to parse response pair="+e.getMessage());
            return Result.retry();
        }

        // optString yields an empty string when the key is missing. An empty id is then stored,
        // and the next run will fetch again because the check above treats it as absent.
        String serverUserId = response.optString("userId");
        Log.d("TTPUserIdWorker", "processAnswerFromServer::serverUserId=" + serverUserId);
        preferences.edit().putString("userId", serverUserId).apply();

        return Result.success();
    }
}
