/*
 * Exposes one shared ReasonList whose getReasonIds gives the string resource ids of six report
 * reasons, in a fixed order.
 */
package com.ralronia.aegis.core.audio;

import com.ralronia.aegis.R;

public interface ReportReasons {
    public static final ReasonList reasons = ReasonList.INSTANCE;

    final class ReasonList {
        static final ReasonList INSTANCE = new ReasonList();
        private static final Integer[] reasonIds = {R.string.vdo_report_does_not_start_playing, R.string.vdo_report_got_an_error_message, R.string.vdo_report_video_frame_dropping, R.string.vdo_report_audio_quality_poor, R.string.vdo_report_audio_video_out_of_sync, R.string.vdo_report_other};

        private ReasonList() {}

        /**
         * Returns the static array itself, not a copy, so a write by any caller changes it for all
         * callers.
         */
        public final Integer[] getReasonIds() {
            return reasonIds;
        }
    }
}
