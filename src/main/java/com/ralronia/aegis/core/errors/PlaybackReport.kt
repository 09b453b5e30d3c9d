/*
 * Renders a video ID with the nested tracking and report objects, whose toString output goes in
 * unquoted.
 */
package com.ralronia.aegis.core.errors

internal class PlaybackReport(
    private val videoID: String,
    private val trackingInfo: TrackingInfo,
    private val report: ErrorDetail
) {

    override fun toString(): String {
        return "{\"videoID\":" + "\"" + videoID + "\"" + "," + "\"trackingInfo\":" + trackingInfo.toString() + "," + "\"report\":" + report.toString() + "}"
    }
}
