/*
 * Reads the stored usage counters from the local database, folds them into one JSON payload, posts
 * it to the usage log endpoint, and clears the stored log only when the server reports success.
 * doWork drives the whole flow and calls uploadUsage for the HTTP step. JSON and network errors
 * are logged rather than thrown. Because the job still reports success, WorkManager does not retry
 * it, and records that were not sent stay in the database.
 */
package com.ralronia.aegis.workers;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.BuildConfig;
import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.device.DeviceInfo;
import com.ralronia.aegis.core.http.HttpClient;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.model.UsageRecord;
import com.ralronia.aegis.core.responses.ApiResponse;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiUsageDataSyncer extends Worker {

    private static final String TAG = ApiUsageDataSyncer.class.getName();

    public ApiUsageDataSyncer(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Builds the endpoint by appending "/api/usage/log/" to BuildConfig.baseUrl with the given
     * default host, posts the payload as JSON text, and returns whether the response was
     * successful. An IOException propagates to doWork, which logs it.
     */
    private boolean uploadUsage(JSONObject usage) throws IOException {
        final URL url = new URL(BuildConfig.baseUrl("https://telemetry.example") + "/api/usage/log/");
        HttpClient client = new HttpClient(getApplicationContext());
        ApiResponse response = client.post(url, usage.toString());
        Log.i(TAG, "response: " + response);
        return response.isSuccessful();
    }

    /**
     * @return {@link Result#success()} in all cases
     */
    @NonNull
    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        final DbAdapter dba = DbAdapter.getInstance(getApplicationContext());
        final List<UsageRecord> usageEntries = dba.getUsageLog();

        // construct data given to server
        JSONObject data = new JSONObject();
        JSONObject fns = new JSONObject();

        // construct fns map
        for(UsageRecord u: usageEntries) {
            try {
                // Each record becomes one entry named by its key and value joined with a dot. For
                // example, key "video", value "play" and count 3 give "video.play": 3. Two records
                // with the same key and value share one name, so the later put replaces the
                // earlier count.
                fns.put(String.format(Locale.US, "%s.%s", u.getKey(), u.getValue()), u.count);
            } catch (JSONException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
        }

        // The empty check runs after the loop, so with no records nothing is sent and the database
        // is left untouched.
        if(usageEntries.isEmpty()) return Result.success();

        // add data to send to server in JSON object
        String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String appPackage = getApplicationContext().getPackageName();

        try {
            data.put("device_id", deviceId);
            data.put("package_name", appPackage);
            // Unlike the crash upload, this sends a fixed literal rather than a version read from
            // the records.
            data.put("sdk_version", "1.29.10");
            data.put("os", "android");
            data.put("device_type", DeviceInfo.getDeviceType(context));
            data.put("api_level", android.os.Build.VERSION.SDK_INT);
            data.put("fns", fns);
        } catch (JSONException e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }

        // upload data to server
        try {
            // The log is cleared only after a successful response, so a rejected or failed request
            // keeps every record in the database.
            if(uploadUsage(data)) {
                // remove uploaded records from db
                dba.clearUsageLog();
            }
        } catch (IOException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }

        // Success is returned even after a failure, so WorkManager never reschedules this run on
        // its own.
        return Result.success();
    }
}
