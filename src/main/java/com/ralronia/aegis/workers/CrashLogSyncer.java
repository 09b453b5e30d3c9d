/*
 * Uploads stored crash records. It reads them from the local database, wraps each one with device,
 * app and upload-time fields into a JSON array, posts the whole array in one request, and clears
 * the crash log only on success. The framework info and the upload time are computed once before
 * the loop, so every record in a run carries the same values for them. Errors while building or
 * sending are logged, and doWork still reports success.
 */
package com.ralronia.aegis.workers;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.BuildConfig;
import com.ralronia.aegis.core.config.PlayerUtils;
import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.device.ClientIdentity;
import com.ralronia.aegis.core.device.DeviceInfo;
import com.ralronia.aegis.core.http.HttpClient;
import com.ralronia.aegis.core.model.CrashRecord;
import com.ralronia.aegis.core.responses.ApiResponse;

import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashLogSyncer extends Worker {

    private static final String TAG = CrashLogSyncer.class.getName();

    public CrashLogSyncer(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Same pattern as the usage upload, but the path "/api/crash/log" has no trailing slash.
     * Returns the response's success flag, and IOException reaches the caller.
     */
    private boolean uploadCrashes(JSONArray crashes) throws IOException {
        final URL url = new URL(BuildConfig.baseUrl("https://telemetry.example") + "/api/crash/log");
        HttpClient client = new HttpClient(getApplicationContext());
        ApiResponse response = client.post(url, crashes.toString());
        Log.i(TAG, response.toString());
        return response.isSuccessful();
    }

    /**
     * @return {@link Worker.Result#success()} in all cases
     */
    @NonNull
    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        DbAdapter dba = DbAdapter.getInstance(context);
        List<CrashRecord> crashRecords = dba.getCrashLogs();
        String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String appPackage = getApplicationContext().getPackageName();

        JSONArray uploadCrashes = new JSONArray();

        // this is the crash upload time, may be different from the actual crash time
        final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
        // Formats the time in UTC with a literal 'T' and 'Z'. For example, 14:05:09 UTC renders
        // its time part as "T14:05:09Z". Setting the zone before format is what makes the literal
        // Z match the value.
        final DateFormat dateToISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateToISO.setTimeZone(utcTimeZone);
        final String uploadTime = dateToISO.format(new Date());

        // add data to send to server in JSON object
        JSONObject toolkit = null;
        // Fetched once outside the loop. If it throws, toolkit stays null and every record is sent
        // without a "toolkit" field.
        try {
            toolkit = PlayerUtils.INSTANCE.getFrameworkInfoJson();
        } catch (JSONException je) {
            Log.e(TAG, Log.getStackTraceString(je));
        }
        for(CrashRecord crashRecord : crashRecords) {
            JSONObject crashData = new JSONObject();
            // Putting into the array is the last step, so a JSONException on any field drops that
            // whole record from the batch, and the loop moves on to the next one.
            try {
                crashData.put("device_id", deviceId);
                crashData.put("package_name", appPackage);
                // Taken from each record rather than a constant, so every crash keeps the version
                // that was stored with it.
                crashData.put("sdk_version", crashRecord.getSdkVersion());
                // device info
                crashData.put("dev", DeviceInfo.device);
                crashData.put("man", DeviceInfo.manufacturer);
                crashData.put("model", DeviceInfo.model);
                crashData.put("brand", DeviceInfo.brand);
                crashData.put("prod", DeviceInfo.product);
                crashData.put("type", DeviceInfo.getDeviceType(context));
                crashData.put("primary_abi", DeviceInfo.getPrimaryAbi());
                crashData.put("secondary_abi", DeviceInfo.getSecondaryAbi());
                // app info
                crashData.put("is_debug", DeviceInfo.isDebuggable(context));
                crashData.put("is_signed", DeviceInfo.isNotDebuggable(context));
                crashData.put("vendor", DeviceInfo.getInstallerName(context));
                crashData.put("api_level", android.os.Build.VERSION.SDK_INT);
                // crash specific info
                crashData.put("stack_trace", crashRecord.getStackTrace());
                crashData.put("crash_time", crashRecord.getTimestamp());
                crashData.put("crash_data", crashRecord.getData());
                crashData.put("upload_time", uploadTime);
                crashData.put("is_handled",crashRecord.isHandled());
                crashData.put("sdkSessionId", ClientIdentity.getInstance().getShortUuid());
                if(toolkit != null)
                    crashData.put("toolkit", toolkit);

                uploadCrashes.put(crashData);
            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }

        // Covers both the no-records case and the case where every record failed to build. Either
        // way the upload is skipped and the database is left as is.
        if(uploadCrashes.length() == 0) return Result.success();

        // upload data to server
        try {
            // The crash log is cleared only when the server reports success, so a failed request
            // leaves all stored crashes for a later run.
            if(uploadCrashes(uploadCrashes)) {
                // delete uploaded records from db
                dba.clearCrashLog();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        // Always success, even when the upload failed, so WorkManager does not retry this work.
        return Result.success();
    }
}
