/*
 * Holds a fixed table of eight named video codec profiles, keyed by names such as
 * "h264_main_1080p30", which callers read through a single static getter. Each CodecProfile is
 * built from a MIME type carrying a codecs parameter, a width, a height, a frame rate and a final
 * integer. The width, height and rate always match the resolution and rate named in the entry's
 * key.
 */
package com.ralronia.aegis.core.media;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public abstract class CodecProfiles {
    /**
     * Kotlin's mapOf keeps entries in the order written here, so iteration visits the h264 keys
     * first, then hevc, then av1. Adding a profile means adding one more pair to this call.
     */
    private static final Map<String, CodecProfile> codecProfiles = MapsKt.mapOf(
            TuplesKt.to(
                "h264_baseline_720p30",
                new CodecProfile(
                    "video/mp4; codecs=\"avc1.42E01F\"",
                    1280,
                    720,
                    30f,
                    1500
                )
            ),
            TuplesKt.to(
                "h264_main_1080p30",
                new CodecProfile(
                    "video/mp4; codecs=\"avc1.4D4028\"",
                    1920,
                    1080,
                    30f,
                    4000
                )
            ),
            TuplesKt.to(
                "h264_high_1080p60",
                new CodecProfile(
                    "video/mp4; codecs=\"avc1.64002A\"",
                    1920,
                    1080,
                    60f,
                    8000
                )
            ),
            TuplesKt.to(
                "h264_high_4k30",
                new CodecProfile(
                    "video/mp4; codecs=\"avc1.640033\"",
                    3840,
                    2160,
                    30f,
                    25000
                )
            ),
            TuplesKt.to(
                "hevc_main_1080p30",
                new CodecProfile(
                    "video/mp4; codecs=\"hvc1.1.6.L120.B0\"",
                    1920,
                    1080,
                    30f,
                    3000
                )
            ),
            TuplesKt.to(
                "hevc_main_4k30",
                new CodecProfile(
                    "video/mp4; codecs=\"hvc1.1.6.L150.B0\"",
                    3840,
                    2160,
                    30f,
                    12000
                )
            ),
            TuplesKt.to(
                "av1_main_1080p30",
                new CodecProfile(
                    "video/mp4; codecs=\"av01.0.08M.08\"",
                    1920,
                    1080,
                    30f,
                    2000
                )
            ),
            TuplesKt.to(
                "av1_main_4k30",
                new CodecProfile(
                    "video/mp4; codecs=\"av01.0.12M.08\"",
                    3840,
                    2160,
                    30f,
                    10000
                )
            )
    );

    public static final Map<String, CodecProfile> getCodecProfiles() {
        // Returns the shared map itself rather than a copy, so every caller sees the same
        // instance.
        return codecProfiles;
    }
}
