/*
 * Carries an error's code, message and HTTP status and turns the code into text for display.
 * getDisplayErrorMessage maps listed codes to fixed English advice behind an "Error: <code>. "
 * prefix. It sends any other code to a generic message that ErrorMessageProvider may translate,
 * and the tail of that message depends on ErrorCodes.RETRYABLE_ERROR_CODES.
 */
package com.ralronia.aegis.media

import com.ralronia.aegis.core.config.ErrorMessageProvider
import kotlin.jvm.JvmField

data class ErrorDescription(
    @JvmField val errorCode: Int,
    @JvmField val errorMsg: String,
    @JvmField val httpStatusCode: Int
) {
    override fun toString(): String {
        // Gives a bracketed triple, so code 5110, message "timeout" and status 0 print as "[5110,
        // timeout, 0]".
        return "[$errorCode, $errorMsg, $httpStatusCode]"
    }

    fun getDisplayErrorMessage(): String {
        // The prefix is built before the code is checked and is used only by listed codes. For
        // 1204 the result is "Error: 1204. Please make sure no external display...". Listed texts
        // are not translated, and errorMsg and httpStatusCode are not shown.
        val msg = StringBuilder("Error: ").append(errorCode).append(". ")
        // Unlisted codes build " An error occurred: <code>" followed by " Tap to retry" when the
        // code is in ErrorCodes.RETRYABLE_ERROR_CODES, or else by a space and errorMsg. For example, a
        // non-retryable 9000 with "bad" gives " An error occurred: 9000 bad". Without a provider
        // instance the English literals are used, leading spaces included.
        when (errorCode) {
            1201, 1202 -> msg.append("Please make sure USB debugging is disabled. In \"Settings > System > Advanced > Developer options > Turn off USB debugging\"")
            1204 -> msg.append("Please make sure no external display is connected, then go back and retry the playback.")
            4102 -> msg.append("Offline downloaded video not found. Please make sure the video was downloaded successfully and not deleted.")
            6102 -> msg.append("Offline video download is not yet complete or it has failed. Please retry and make sure it is successfully downloaded.")
            6101,
            6120,
            6122 -> msg.append("Please try restarting your phone and the mobile app. Then retry the video playback. Error decoding video file.")
            // This text asks the user to retry whether or not the code is in
            // RETRYABLE_ERROR_CODES, which only the generic branch reads.
            5110,
            5124,
            5130,
            5114 -> msg.append("Please check your internet connection and tap to retry")
            4101 -> msg.append("Invalid video parameters. For assistance, please contact the app developer.")
            5160,
            5161 -> msg.append("Downloaded media files have been accidentally deleted by some other app in your mobile. Please download the video again and do not use cleaner apps.")
            5162 -> msg.append("Unable to access media file at resource. Please verify resource is correct and try again.")
            5152,
            5113,
            5123 -> msg.append("Temporary service error. This should automatically resolve quickly. Please try playback again.")
            5154 -> msg.append("Please reset your network settings and try again. Unable to establish connection.")
            // Seventeen codes share this compatibility advice, and adding a code here moves it out
            // of the generic branch.
            1220,
            1250,
            1253,
            2021,
            2022,
            6155,
            6156,
            6157,
            6161,
            6166,
            6172,
            6177,
            6178,
            6181,
            6186,
            6190,
            6196 -> msg.append("Phone is not compatible for secure playback. Kindly update your OS, restart the phone and app. If still not corrected, factory reset can be tried if possible.")
            2100 -> msg.append("Please go back and retry the playback Or refresh the app.")
            // 6197 and 6198 are the only codes given DRM-specific text.
            6197, 6198 -> msg.append("DRM error. Please try the video playback after restarting the phone and app.")
            6187 -> msg.append("Downloaded video has expired. Kindly download the video again and check.")
            // 2100, 2018, 2013, 2049 and 2102 all give the same retry text in separate branches,
            // so changing that text means editing each branch.
            2018, 2013 -> {
                msg.append("Please go back and retry the playback Or refresh the app.")
            }
            5155 -> msg.append("License url failure.")
            2049 -> {
                msg.append("Please go back and retry the playback Or refresh the app.")
            }
            2102 -> msg.append("Please go back and retry the playback Or refresh the app.")
            else -> {
                // the generic message carries no "Error: <code>. " prefix
                return StringBuilder().append(
                    ErrorMessageProvider.peekInstance()?.translate(
                        "ERROR_OCCURRED",
                        " An error occurred"
                    )
                        ?: " An error occurred"
                ).append(": ").append(errorCode).append(
                    if (ErrorCodes.RETRYABLE_ERROR_CODES.contains(
                            errorCode
                        )
                    ) ErrorMessageProvider.peekInstance()?.translate(
                        "TAP_TO_RETRY",
                        " Tap to retry"
                    )
                        ?: " Tap to retry" else " $errorMsg"
                ).toString()
            }
        }
        // Reached only by listed codes, because the else branch returns its own string earlier.
        return msg.toString()
    }
}
