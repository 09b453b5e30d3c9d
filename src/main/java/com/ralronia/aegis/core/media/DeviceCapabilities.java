/*
 * Checks each codec profile against the device's regular decoders and reports the results as JSON
 * booleans keyed by profile name. For each profile, the codecs parameter is taken from the content
 * type, mapped to a MIME type, and built into a video format with the profile's size, frame rate
 * and bitrate, which is then offered to the codec list.
 */
package com.ralronia.aegis.core.media;

import android.media.MediaCodecList;
import android.media.MediaFormat;

import androidx.media3.common.MimeTypes;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Which of the {@link CodecProfiles} the device has a decoder for.
 */
public final class DeviceCapabilities {
    public static final DeviceCapabilities INSTANCE = new DeviceCapabilities();

    private DeviceCapabilities() {
    }

    /**
     * JSON text with one key per profile name and whether a decoder takes that format.
     */
    public String getSummary() {
        JSONObject summary = new JSONObject();
        MediaCodecList codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        for (Map.Entry<String, CodecProfile> entry : CodecProfiles.getCodecProfiles().entrySet()) {
            CodecProfile profile = entry.getValue();
            // Keeps only what sits between codecs=" and the next quote. For example, 'video/mp4;
            // codecs="avc1.640028"' gives "avc1.640028". If the content type has no such
            // parameter, nothing matches and the whole string is passed on unchanged.
            String codecsParam = profile.contentType.replaceAll(".*codecs=\"([^\"]*)\".*", "$1");
            String mimeType = MimeTypes.getMediaMimeType(codecsParam);
            boolean supported = false;
            // When the codecs string maps to no MIME type, the profile is reported as false
            // without asking the codec list.
            if (mimeType != null) {
                MediaFormat format = MediaFormat.createVideoFormat(mimeType, profile.width, profile.height);
                format.setFloat(MediaFormat.KEY_FRAME_RATE, profile.frameRate);
                // MediaFormat takes bits per second, so kbps is scaled. For example, 5000 kbps
                // becomes 5,000,000.
                format.setInteger(MediaFormat.KEY_BIT_RATE, profile.bitrateKbps * 1000);
                supported = codecs.findDecoderForFormat(format) != null;
            }
            try {
                summary.put(entry.getKey(), supported);
            } catch (JSONException ignored) {
            }
        }
        return summary.toString();
    }
}
