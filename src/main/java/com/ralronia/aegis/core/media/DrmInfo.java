/*
 * Reads the properties of the device's Widevine DRM module through MediaDrm and returns them as a
 * JSON object. The device's unique ID is stored as the hex form of a digest instead of as raw
 * bytes. Each property is fetched on its own, so one that fails is logged and left out while the
 * rest are still collected.
 */
package com.ralronia.aegis.core.media;

import android.media.MediaDrm;
import android.util.Log;

import androidx.media3.common.C;

import org.json.JSONException;
import org.json.JSONObject;

abstract class DrmInfo {

    public static String getSecurityLevel(MediaDrm mediaDrm)
    {
        // Reads the same property that getDeviceInfo collects, using a MediaDrm that the caller
        // owns and must release.
        return mediaDrm.getPropertyString("securityLevel");
    }

    public static JSONObject getDeviceInfo()
    {
        try {
            MediaDrm mediaDrm;
            mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
            String[] propertiesToFetch = {
                    "description",
                    "vendor",
                    "version",
                    "algorithms",
                    "systemId",
                    "securityLevel",
                    "appId",
                    "maxHdcpLevel",
                    "hdcpLevel",
                    "maxNumberOfSessions",
                    "numberOfOpenSessions",
                    "oemCryptoApiVersion",
            };
            JSONObject jsonObject = new JSONObject();
            try {
                for (String property : propertiesToFetch) {
                    try {
                        jsonObject.put(property, mediaDrm.getPropertyString(property));
                    } catch (JSONException | IllegalArgumentException | IllegalStateException e) {
                        VdoUtils.logError("WSU", Log.getStackTraceString(e));
                    }
                }
                // The deviceUniqueId bytes go through VdoUtils.md5Digest and then bytesToHex, so
                // the stored value is a hex string of the digest result.
                try {
                    jsonObject.put("deviceUniqueId", VdoUtils.bytesToHex(
                            VdoUtils.md5Digest(mediaDrm.getPropertyByteArray("deviceUniqueId"))));
                } catch (JSONException | IllegalArgumentException | IllegalStateException e) {
                    VdoUtils.logError("WSU", Log.getStackTraceString(e));
                }
                return jsonObject;
            } finally {
                // Runs on every exit from the inner block, including the normal return, so the
                // MediaDrm is released once the JSON is built.
                mediaDrm.release();
            }
        } catch (Throwable throwable) {
            // Failures from the MediaDrm constructor, such as an unsupported scheme, reach the
            // caller unchanged and undeclared.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
