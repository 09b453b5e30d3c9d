/*
 * Gets an offline DRM license for one OfflineRequest by building its parameters and downloading it
 * through OfflineLicenseDownloader, then reports the result to an optional callback. An
 * OptionsException with error code 2036 or 2039 is retried once; other OptionsExceptions go to
 * onLicenseError. Any other exception is only logged. storeLicense passes a key set id to
 * releaseOfflineLicense for the same request.
 */
package com.ralronia.aegis.core.download;

import android.content.Context;
import android.util.Log;

import androidx.media3.exoplayer.drm.DrmSession;

import com.ralronia.aegis.core.database.LicenseInfo;
import com.ralronia.aegis.core.database.OfflineLicenseDownloader;
import com.ralronia.aegis.core.database.OfflineRequest;
import com.ralronia.aegis.core.database.OptionsException;
import com.ralronia.aegis.core.integrity.IntegrityConfig;
import com.ralronia.aegis.core.media.VdoUtils;

import org.json.JSONException;

public class OfflineLicenseHelper2 {
    /**
     * Never reset, so a helper retries only once in its lifetime, even if fetchLicense is called
     * again.
     */
    private int retryCount = 0;
    private final OfflineRequest request;
    private final LicenseCallback callback;
    private final Context context;

    public OfflineLicenseHelper2(Context context, OfflineRequest request, LicenseCallback callback) {
        this.context = context;
        this.request = request;
        this.callback = callback;
    }

    /**
     * Without a callback, results and errors are only logged or dropped.
     */
    public OfflineLicenseHelper2(Context context, OfflineRequest request) {
        this.context = context;
        this.request = request;
        this.callback = null;
    }

    /**
     * Everything runs on the calling thread, and the retry is a recursive call.
     */
    public void fetchLicense() {
        try {
            IntegrityConfig licenseParams =
                    OfflineLicenseDownloader.buildLicenseParams(context, request);
            LicenseInfo licenseInfo =
                    OfflineLicenseDownloader.downloadLicense(context, request, licenseParams);
            if (callback != null)
                callback.onLicenseReceived(licenseInfo);
            VdoUtils.logDebug("OffLicHlpr", "lic done");
        } catch (OptionsException optionsException) {
            // retry once for these error codes
            if (retryCount == 0 && (
                    optionsException.errorCode == 2036 ||
                            optionsException.errorCode == 2039)) {
                retryCount += 1;
                fetchLicense();
            } else if (callback != null)
                callback.onLicenseError(optionsException);
        } catch (Exception exception) {
            // The callback is not told about these, so a caller waiting on it hears nothing.
            Log.e("OffLicHlpr", Log.getStackTraceString(exception));
        }
    }

    public void storeLicense(byte[] keySetId) throws JSONException, DrmSession.DrmSessionException {
        OfflineLicenseDownloader.releaseOfflineLicense(context, keySetId, request);
    }

    interface LicenseCallback {
        void onLicenseReceived(LicenseInfo licenseInfo);

        void onLicenseError(OptionsException optionsException);
    }
}
