/*
 * Gathers player-side helpers into one singleton object that other code calls directly, with no
 * setup call required first. Environment checks cover TV mode, Play services and Cast, and
 * reflection detects a Flutter or React Native wrapper so getFrameworkInfoJson can describe it.
 * VdoInitParams round-trips through Parcel and Base64 so it can sit in MediaItem extras. Other
 * helpers format durations, sizes and track labels, pick settings titles and icons, build dialogs,
 * check decoder capabilities and rebase chapters onto a clip, and every user-facing string goes
 * through getLocalizedString. The feedback dialog feeds buildReport, then sendReport, then
 * HttpClient, while playbackSpeed and castState are plain mutable fields on the object that
 * callers share.
 */
package com.ralronia.aegis.core.config

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Parcel
import android.util.Base64
import android.util.Log
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import androidx.appcompat.widget.AppCompatTextView
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralronia.aegis.BuildConfig
import com.ralronia.aegis.R
import com.ralronia.aegis.core.audio.ReportReasons
import com.ralronia.aegis.core.errors.ErrorDetail
import com.ralronia.aegis.core.errors.PlaybackReport
import com.ralronia.aegis.core.errors.TrackingInfo
import com.ralronia.aegis.core.http.HttpClient
import com.ralronia.aegis.core.http.ResponseListener
import com.ralronia.aegis.media.Chapter
import com.ralronia.aegis.media.Track
import com.ralronia.aegis.player.VdoInitParams
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URL
import java.text.DecimalFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object PlayerUtils {

    /**
     * Backing store for playbackSpeedValue; it starts at 1 and holds whatever Int a caller last
     * assigned.
     */
    private var playbackSpeed = 1

    /**
     * The latest cast state (a CastState value) reported to the player UI; 0 until one arrives.
     */
    var castState: Int = 0

    enum class SecurityLevel {
        L1, L3, NOT_SET
    }

    /**
     * True for every UI mode type except television, read from the UiModeManager system service.
     */
    private fun isNotTelevision(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION
    }


    /**
     * All three conditions must hold: not a TV, Play services reporting SUCCESS, and the Cast
     * shared instance obtainable; the Cast probe still runs when an earlier check already failed.
     */
    fun isPlaybackSupported(context: Context): Boolean {
        var isPlaybackSupported = isNotTelevision(context)
        isPlaybackSupported =
            isPlaybackSupported && GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        // Only a probe: the returned context is discarded, and any exception thrown while getting
        // it marks playback unsupported.
        try {
            CastContext.getSharedInstance(context)
        } catch (ex: Exception) {
            isPlaybackSupported = false
        }


        return isPlaybackSupported
    }

    /**
     * Detects framework wrappers (Flutter / React Native) from BuildConfig values baked into
     * their generated wrapper library modules. Stays null when neither wrapper is present.
     */
    private fun detectToolkit(): FrameworkInfo? = runCatching {
        // firstNotNullOf throws when no toolkit resolves, and the outer runCatching turns that
        // into null; entries are tried in declaration order, so React Native wins when both
        // wrapper classes load.
        FrameworkInfo.Toolkit.entries.firstNotNullOf { toolkit -> runCatching { createToolkitInfo(toolkit) }.getOrNull() }
    }.getOrNull()

    /**
     * Throws when the class, either field or the expected type is missing, which is how
     * detectToolkit skips a toolkit; the version code may be any Number and is narrowed to Int.
     */
    private fun createToolkitInfo(toolkit: FrameworkInfo.Toolkit): FrameworkInfo {
        val cls = Class.forName(toolkit.buildConfigClassName)
        return FrameworkInfo(
            toolkit,
            readStaticField(cls, "VDO_VERSION_NAME") as String,
            (readStaticField(cls, "VDO_VERSION_CODE") as Number).toInt()
        )
    }

    /**
     * Passing null as the receiver reads a static field, and getField finds only public fields.
     */
    private fun readStaticField(cls: Class<*>, fieldName: String): Any? {
        return cls.getField(fieldName).get(null)
    }

    /**
     * Builds "major.minor.patch" from the VERSION map, appending "-prerelease" when that entry is
     * a non-empty String, e.g. 0, 72, 4 and "rc.1" give "0.72.4-rc.1"; a missing part returns null
     * straight from the function, and any reflection or cast failure also yields null.
     */
    @Suppress("UNCHECKED_CAST")
    private fun getReactNativeVersion(): String? = runCatching {
        val versionClass = Class.forName("com.facebook.react.modules.systeminfo.ReactNativeVersion")
        val v = readStaticField(versionClass, "VERSION") as Map<String, Any?>
        val major = v["major"]
        val minor = v["minor"]
        val patch = v["patch"]
        if (major == null || minor == null || patch == null) return null
        val base = "$major.$minor.$patch"
        val prerelease = v["prerelease"] as? String
        if (prerelease.isNullOrEmpty()) base else "$base-$prerelease"
    }.getOrNull()

    /**
     * Reads IS_NEW_ARCHITECTURE_ENABLED from the wrapper's BuildConfig.
     * Null means the field wasn't found or wasn't a Boolean.
     */
    private fun readNewArchFlag(): Boolean? = runCatching {
        // Looks only in the React Native wrapper's BuildConfig, so the flag is never read for
        // Flutter.
        val cls = Class.forName(FrameworkInfo.Toolkit.REACT_NATIVE.buildConfigClassName)
        readStaticField(cls, "IS_NEW_ARCHITECTURE_ENABLED") as? Boolean
    }.getOrNull()

    /**
     * Value holder built by createToolkitInfo; the order of Toolkit entries sets detection
     * priority.
     */
    private class FrameworkInfo(
        val toolkit: Toolkit,
        val versionName: String,
        val versionCode: Int,
    ) {
        enum class Toolkit(val displayName: String, val buildConfigClassName: String) {
            REACT_NATIVE("react-native", "com.ralronia.rnbridge.BuildConfig"),
            FLUTTER("flutter", "com.ralronia.flutter.vdoplayer.BuildConfig")
        }
    }

    /**
     * Describes the detected framework wrapper, or returns null when none is present.
     */
    @Throws(JSONException::class)
    fun getFrameworkInfoJson(): JSONObject? {
        // The result has name, version and versionCode, plus React Native extras only when they
        // can be read.
        val info = detectToolkit() ?: return null
        val json = JSONObject()
            .put("name", info.toolkit.displayName)
            .put("version", info.versionName)
            .put("versionCode", info.versionCode)
        // frameworkVersion and newArchEnabled are each left out when their reflective read gives
        // null.
        if (info.toolkit == FrameworkInfo.Toolkit.REACT_NATIVE) {
            val frameworkVersion = getReactNativeVersion()
            if (frameworkVersion != null) {
                json.put("frameworkVersion", frameworkVersion)
            }
            val newArchEnabled = readNewArchFlag()
            if (newArchEnabled != null) {
                json.put("newArchEnabled", newArchEnabled)
            }
        }
        return json
    }


    /**
     * Returns true if the app is in the foreground, false otherwise.
     *
     * @return true if the app is in the foreground, false otherwise
     */
    fun isAppInForeground(): Boolean {
        // getMyMemoryState fills the passed object for the calling process; only an exact
        // IMPORTANCE_FOREGROUND counts, so visible or foreground-service importance returns false.
        val appProcessInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(appProcessInfo)
        return appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    /**
     * Checks stack indexes 1 through 14 only, so deeper callers are missed; the match is by
     * substring, so any frame whose method name contains methodName counts, including frames from
     * Thread and this helper.
     */
    fun isCalledFrom(methodName: String): Boolean {
        val stackTraceElements = Thread.currentThread().stackTrace
        for (i in 1 until min(15, stackTraceElements.size)) {
            val ste = stackTraceElements[i]

            if (ste.methodName.contains(methodName)) {
                return true
            }
        }
        return false
    }


    /**
     * Declared nullable but returns only true or false: true exactly when the Flutter wrapper's
     * BuildConfig class can be loaded.
     */
    fun isFlutterPresent(): Boolean? {
        return try {
            Class.forName(FrameworkInfo.Toolkit.FLUTTER.buildConfigClassName)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Uses the system Resources, so this is the device's first locale rather than any app
     * override, as a BCP 47 tag such as "en-US".
     */
    @JvmStatic
    fun getSystemLanguageTag(): String {
        return Resources.getSystem().configuration.locales.get(0).toLanguageTag()
    }

    /**
     * Tries an object first, then an array; text that parses as neither, such as a bare number,
     * gives false.
     */
    fun isJson(meta: String): Boolean {
        try {
            JSONObject(meta)
        } catch (ex: java.lang.Exception) {
            try {
                JSONArray(meta)
            } catch (ex1: java.lang.Exception) {
                return false
            }
        }
        return true
    }

    /**
     * Each returned function keeps its own job and latestParam; the first call starts a timer,
     * calls during the wait only replace the value, and the destination then gets the latest one,
     * e.g. with 300 ms, calls a at 0, b at 100 and c at 250 give one call with c at about 300 ms.
     */
    fun debounce(
        delayMillis: Long, coroutineScope: CoroutineScope,
        destinationFunction: (input: Any?) -> Unit
    ): (input: Any?) -> Unit {
        var job: Job? = null
        var latestParam: Any? = null
        return { param: Any? ->
            latestParam = param
            if (job == null || (job?.isCompleted == true)) {
                job = coroutineScope.launch {
                    delay(delayMillis)
                    destinationFunction(latestParam)
                }
            }
        }
    }

    /**
     * Build VdoInitParams base64 string.
     */
    @JvmStatic
    fun encodeInitParams(vdoInitParams: VdoInitParams): String {
        // writeParcelable records the class name with the data so decodeInitParams can recreate
        // it, and recycle returns the Parcel to the pool once the bytes are taken.
        val parcel = Parcel.obtain()
        parcel.writeParcelable(vdoInitParams, 0)
        val bytes = parcel.marshall()
        parcel.recycle()
        return Base64.encodeToString(bytes, Base64.DEFAULT)
    }

    /**
     * Parse VdoInitParams base64 string.
     */
    @JvmStatic
    fun decodeInitParams(vdoInitParamsBase64: String): VdoInitParams? {
        // Base64.decode throws on malformed input and nothing here catches it.
        val bytes = Base64.decode(vdoInitParamsBase64, Base64.DEFAULT)
        val parcel = Parcel.obtain()
        parcel.unmarshall(bytes, 0, bytes.size)
        // unmarshall leaves the read position at the end, so it must be reset before
        // readParcelable can see the data.
        parcel.setDataPosition(0)

        // The typed readParcelable overload exists only from API 34, so older releases use the
        // untyped call.
        val initParams =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            parcel.readParcelable(VdoInitParams::class.java.classLoader,VdoInitParams::class.java)
        } else {
            parcel.readParcelable(VdoInitParams::class.java.classLoader)
        }
        parcel.recycle()
        return initParams
    }

    /**
     * Gets VdoInitParams from MediaItem. Returns null if the item doesn't have init params.
     */
    @JvmStatic
    fun getInitParamsFromItem(mediaItem: MediaItem): VdoInitParams? {
        // Expects the Base64 format of encodeInitParams under the "vdoInitParams" key in metadata
        // extras; with no extras or no key the result is null.
        val params = mediaItem.mediaMetadata.extras?.getString("vdoInitParams")
        return if (null != params) decodeInitParams(params) else null
    }

    /**
     * Deletes the file at the given path, logging when it is missing or can't be deleted.
     */
    @JvmStatic
    fun deleteFile(path: String?) {
        // A null path does nothing, and a missing file or failed delete is only logged, never
        // thrown.
        if (path != null) {
            val file = File(path)
            if (!file.exists()) {
                Log.e("Utils", "File does not exist: $path")
                return
            }
            if (!file.delete()) {
                Log.e("Utils", "Failed to delete file: $path")
                return
            }
        }
    }

    /**
     * Matches when settingName is a substring of the literal, not when equal, so "caption" or an
     * empty name resolves to the captions title; checks run top to bottom and unknown names give
     * an empty string.
     */
    fun getSettingTitle(context: Context, settingName: String): String {
        if ("captions".contains(settingName)) return getLocalizedString(context, "CAPTIONS", R.string.vdo_captions)
        if ("aboutPlayer".contains(settingName)) return getLocalizedString(context, "ABOUT_PLAYER", R.string.vdo_about_player)
        if ("speed".contains(settingName)) return getLocalizedString(context , "SPEED", R.string.vdo_video_speed)
        if ("quality".contains(settingName)) return getLocalizedString(context, "VIDEO_QUALITY", R.string.vdo_video_quality)
        if ("chapters".contains(settingName)) return getLocalizedString(context, "CHAPTERS", R.string.vdo_chapters)
        if ("clearOfflineVideos".contains(settingName)) return getLocalizedString(context, "CLEAR_OFFLINE_VIDEOS", R.string.vdo_clear_offline_videos)
        if ("feedback".contains(settingName)) return getLocalizedString(context,"FEEDBACK", R.string.vdo_feedback)
        if ("captionSearch".contains(settingName)) return getLocalizedString(context, "CAPTION_SEARCH", R.string.vdo_caption_search)
        if ("saveOffline".contains(settingName)) return getLocalizedString(context,"SAVE_OFFLINE", R.string.vdo_save_offline)
        return ""
    }

    /**
     * The division yields whole seconds, e.g. 3,725,000 ms gives 3725 s, so h=1, m=2, s=5 and
     * "01:02:05"; with 65,000 ms the hour part is dropped, giving "01:05".
     */
    fun formatDuration(milliSeconds: Int): String {
        val hundredMilliSecond = milliSeconds / 1000
        if (milliSeconds < 0) return "00:00"

        val h = hundredMilliSecond / 3600
        val m = (hundredMilliSecond - h * 3600) / 60
        val s = hundredMilliSecond - (h * 3600 + m * 60)

        var duration = ""
        // Hours appear only when non-zero and are zero-padded below 10, with no upper cap.
        if (h > 0) {
            duration += if (h in 1..9) "0$h:" else (h.toString() + ":")
        }

        if (m > 0) {
            duration += if (m in 1..9) "0$m:" else (m.toString() + ":")
        } else {
            duration += "00:"
        }

        if (s < 10) {
            duration += "0$s"
        } else {
            duration += s
        }
        return duration
    }

    /**
     * Uses the same substring matching and order as getSettingTitle; 0 is returned when nothing
     * matches.
     */
    fun getSettingIcon(settingName: String): Int {

        if ("captions".contains(settingName)) return R.drawable.vdo_ic_outline_closed_caption_off_24
        if ("aboutPlayer".contains(settingName)) return R.drawable.vdo_ic_about
        if ("speed".contains(settingName)) return R.drawable.vdo_ic_video_speed
        if ("quality".contains(settingName)) return R.drawable.vdo_ic_outline_high_quality_24
        if ("chapters".contains(settingName)) return R.drawable.vdo_ic_chapters
        if ("clearOfflineVideos".contains(settingName)) return R.drawable.vdo_ic_outline_delete_forever_24
        if ("feedback".contains(settingName)) return R.drawable.vdo_ic_feedabck
        if ("captionSearch".contains(settingName)) return R.drawable.vdo_ic_baseline_manage_search_24
        if ("saveOffline".contains(settingName)) return R.drawable.vdo_ic_outline_save_offline_24
        return 0
    }

    fun showAboutPlayerDialog(context: Context): Dialog {
        // Shown before returning so the caller can keep the dialog and dismiss it; views that
        // findViewById cannot find are skipped.
        val dialog = BottomSheetDialog(context, R.style.NoBackgroundDialogTheme)
        dialog.setContentView(R.layout.vdo_about_player_dialog_view)
        val closeButton = dialog.findViewById<ImageView>(R.id.iv_close)
        val versionText = dialog.findViewById<AppCompatTextView>(R.id.tvVersion)
        dialog.findViewById<AppCompatTextView>(R.id.tvSecureVideoStreaming)?.text =
            getLocalizedString(context, "SECURE_VIDEO_STREAMING", R.string.vdo_secure_video_ralronia)
        closeButton?.setOnClickListener { dialog.dismiss() }
        versionText?.text = "1.29.10"
        dialog.setOnShowListener {
            // Open the sheet fully expanded
            val bottomSheet = dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            // The Material sheet container must exist when the dialog shows, or the non-null
            // assertion throws; expanding avoids the half-height peek state.
            BottomSheetBehavior.from(bottomSheet!!).state = BottomSheetBehavior.STATE_EXPANDED
        }
        dialog.show()
        return dialog
    }

    fun showFeedbackDialog(context: Context, mOtp: String?, mPlaybackInfo: String): Dialog {
        // Captured by the picker listener and the Submit handler; it stays 0, the first reason, if
        // the picker is never moved.
        var selectedIndex = 0
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        val inputParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Margins and the 400 picker height are raw pixels, so they look different across screen
        // densities.
        inputParams.setMargins(50, 0, 50, 0)
        val pickerParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400)
        pickerParams.setMargins(50, 0, 50, 0)
        val picker = NumberPicker(context)
        picker.layoutParams = pickerParams
        // The picker range 0..size-1 indexes reasonIds directly, and displayedValues has the same
        // length because it is mapped from that list.
        picker.maxValue = ReportReasons.reasons.reasonIds.size - 1
        picker.minValue = 0
        // Each known reason resource has its own translation key; any other id is shown as an
        // empty label.
        picker.displayedValues = ReportReasons.reasons.reasonIds.map { reasonId ->
            when (reasonId) {
                R.string.vdo_report_does_not_start_playing ->
                    getLocalizedString(context, "REPORT_DOES_NOT_START_PLAYING", reasonId)
                R.string.vdo_report_got_an_error_message ->
                    getLocalizedString(context, "REPORT_GOT_AN_ERROR_MESSAGE", reasonId)
                R.string.vdo_report_video_frame_dropping ->
                    getLocalizedString(context, "REPORT_VIDEO_FRAME_DROPPING", reasonId)
                R.string.vdo_report_audio_quality_poor ->
                    getLocalizedString(context, "REPORT_AUDIO_QUALITY_POOR", reasonId)
                R.string.vdo_report_audio_video_out_of_sync ->
                    getLocalizedString(context, "REPORT_AUDIO_VIDEO_OUT_OF_SYNC", reasonId)
                R.string.vdo_report_other ->
                    getLocalizedString(context, "REPORT_OTHER", reasonId)
                else -> ""
            }
        }.toTypedArray()
        picker.wrapSelectorWheel = true
        picker.setOnValueChangedListener { _, _, newVal -> selectedIndex = newVal }

        val input = EditText(context)
        input.layoutParams = inputParams
        input.setBackgroundResource(R.drawable.vdo_input_box_bg)
        input.textSize = 16f
        input.hint = getLocalizedString(context, "ENTER_YOUR_FEEDBACK", R.string.vdo_enter_your_feedback)
        input.maxLines = 2
        layout.addView(picker)
        layout.addView(input)

        // Submit sends the reason's plain resource string, not the translated label, with the
        // typed feedback and a null OTP sent as empty.
        return AlertDialog.Builder(context)
            .setPositiveButton(getLocalizedString(context, "SUBMIT", R.string.vdo_submit)) { dialogInterface, _ ->
                val reason = context.getString(ReportReasons.reasons.reasonIds[selectedIndex])
                sendReport(context, buildReport(reason, input.text.toString(), mOtp ?: "", mPlaybackInfo))
                dialogInterface.dismiss()
            }
            .setNegativeButton(getLocalizedString(context, "DISCARD", R.string.vdo_discard)) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            .setView(layout)
            .setTitle(getLocalizedString(context, "FEEDBACK_ABOUT_PLAYER", R.string.vdo_feedback_about_player))
            .setIcon(R.drawable.vdo_logo_thumb)
            .show()
    }

    /**
     * The report body is whatever PlaybackReport.toString produces, with playbackInfo passed both
     * to it and to TrackingInfo.
     */
    private fun buildReport(reason: String, feedback: String, otp: String, playbackInfo: String): String {
        val trackingInfo = TrackingInfo(otp, playbackInfo)
        val errorDetail = ErrorDetail(reason, feedback)
        return PlaybackReport(playbackInfo, trackingInfo, errorDetail).toString()
    }

    private fun sendReport(context: Context, report: String?) {
        // The endpoint is the BuildConfig.baseUrl result with the report path appended; postAsync
        // goes to a listener that ignores every outcome, and a null report becomes an empty body.
        val url = URL(BuildConfig.baseUrl("https://api.player-service.example") + "/api/playback/report")
        HttpClient(context).postAsync(url, report ?: "", NoOpReportListener())
    }

    // Formats a time in seconds as mm:ss
    fun formatClock(seconds: Int?): String {
        // A null input throws at the non-null assertion and is caught, giving "00:00"; minutes
        // wrap at 60, so 3725 seconds shows "02:05".
        try {
            val minute = seconds!! / 60
            val second = seconds % 60
            return String.format(Locale.US, "%02d:%02d", minute % 60, second)
        } catch (ex: Exception) {
            return "00:00"
        }
    }

    /**
     * Converts file size to String units. Also supports unknown file size.
     */
    fun formatFileSize(bitrate: Int, duration: Long): String {
        // Bitrate in bits per second times whole seconds of the millisecond duration, over 8,
        // gives bytes; zero, from an unknown bitrate or a duration under one second, shows "-".
        val fileSize = bitrate * (duration / 1000) / 8
        if (fileSize == 0L) {
            return "-"
        }

        val mb = fileSize / 1048576F
        // Sizes under 1 MB are rounded up to "1 MB", and those under 1000 MB are shown as whole
        // MB.
        if (mb < 1) {
            return String.format(Locale.US, "%1\$d MB", 1)
        }

        if (mb < 1000) {
            return String.format(Locale.US, "%1\$.0f MB", mb)
        }

        val format = DecimalFormat("#.#").apply {
            roundingMode = RoundingMode.CEILING
        }

        // Rounds to one decimal of GB, e.g. 2,000,000 bps over 7200 s is 1,800,000,000 bytes,
        // about 1716.6 MB, 1.676 GB, ×10 rounds to 17, giving "1.7 GB".
        val decFormat = ((mb / 1024).toDouble() * 10).roundToInt() / 10.0
        return String.format(Locale.US, "%.1f GB", decFormat)
    }

    /**
     * Format the track label consisting of quality and a data rate. In case of unknown
     * data rate, just return the quality.
     */
    @JvmStatic
    fun formatTrackLabel(track: Track, baseVideoRate: Int, duration: Long): String {
        // A non-empty explicit label always wins.
        if (!track.label.isNullOrEmpty()) return track.label!!

        // Dividing by 1024 gives the kbps figure, e.g. 800,000 + 128,000 = 928,000 gives
        // "906kbps", and with 600,000 ms the size is 69,600,000 bytes, giving "906kbps • 66 MB".
        val rate = track.bitrate + baseVideoRate
        val quality = "${rate / 1024}kbps"
        return if (duration == 0L) {
            String.format(Locale.US, "%s", quality)
        } else {
            String.format(Locale.US, "%s  \u2022  %s", quality, formatFileSize(rate, duration))
        }
    }

    /**
     * Returns index of value closest to target amongst array elements.
     */
    @JvmStatic
    fun findClosestIndex(refArray: FloatArray, target: Float): Int {
        // An empty array throws at refArray[0]; on ties the strict comparison keeps the earlier
        // index, e.g. [0.5, 1.0, 1.5] with target 1.25 gives 1.
        var index = 0
        var distDiff = abs(refArray[0] - target)
        val size = refArray.size
        for (i in 1 until size) {
            val newDiff = abs(refArray[i] - target)
            if (newDiff < distDiff) {
                distDiff = newDiff
                index = i
            }
        }
        return index
    }


    fun roundToTwoDecimals(value: Double): Double {
        // BigDecimal(Double) keeps the exact binary value, so 1.005, stored just below 1.005,
        // rounds HALF_UP to 1.0 rather than 1.01.
        val bd = BigDecimal(value)
        val rounded = bd.setScale(2, RoundingMode.HALF_UP)
        return rounded.toDouble()
    }


    /**
     * Passes straight through to playbackSpeed with no range check.
     */
    var playbackSpeedValue: Int
        get() = playbackSpeed
        set(value) {
            playbackSpeed = value
        }


    /**
     * A secure decoder is requested only when the format has DRM init data and hasSecurity is set;
     * any exception while querying, including decoder query failures, counts as supported.
     */
    fun canDecodeFormat(format: Format, hasSecurity: Boolean): Boolean {
        return try {
            // Determine if we need a secure decoder
            val secure = format.drmInitData != null && hasSecurity

            // Assume supported if the format has no sample MIME type
            val mimeType = format.sampleMimeType ?: return true

            // Check if any decoder can handle this format and security requirement
            val defaultSelector = MediaCodecSelector.DEFAULT
            // The third argument is false, so tunneling decoders are not required.
            var decoderInfos = defaultSelector.getDecoderInfos(mimeType, secure, false)

            // Fallback to non-secure decoder if no secure decoder is available
            if (decoderInfos.isEmpty() && secure) {
                decoderInfos = defaultSelector.getDecoderInfos(mimeType, false, false)
            }

            if (decoderInfos.isEmpty()) {
                return false
            }

            // For video formats, check resolution support
            val width = format.width
            val height = format.height
            if (width != Format.NO_VALUE && height != Format.NO_VALUE) {
                // Sides are passed longer first, so a portrait 1080x1920 is checked as 1920x1080.
                val longerSide = max(width, height)
                val shorterSide = min(width, height)

                // A NO_VALUE or non-positive frame rate counts as unspecified, so only size is
                // checked; missing video capabilities count as supported.
                val frameRate = format.frameRate
                val frameRateSpecified = frameRate != Format.NO_VALUE.toFloat() && frameRate > 0

                // Check if any decoder supports this resolution and frame rate
                for (decoderInfo in decoderInfos) {
                    if (decoderInfo.isFormatSupported(format)) {
                        val supported = if (!frameRateSpecified) {
                            // Only check resolution if frame rate not specified
                            decoderInfo.capabilities?.videoCapabilities?.isSizeSupported(longerSide, shorterSide) ?: true
                        } else {
                            // Check both resolution and frame rate support
                            decoderInfo.isVideoSizeAndRateSupportedV21(longerSide, shorterSide, frameRate.toDouble())
                        }
                        if (supported) {
                            return true
                        }
                    }
                }
                // Reached when no decoder passes both the format check and the size or rate check.
                false
            } else {
                // For non-video formats, consider it decodable if a decoder supports it
                decoderInfos.isNotEmpty() && decoderInfos.any { it.isFormatSupported(format) }
            }

        } catch (ex: Exception) {
            // Assume supported if we can't determine capabilities
            true
        }
    }

    /**
     * The resource string is loaded first and passed to translate as the fallback for the key.
     */
    fun getLocalizedString(context: Context, key: String, defaultId: Int): String {
        val defaultValue = context.getString(defaultId)
        return  ErrorMessageProvider.getInstance(context).translate(key, defaultValue);
    }
    /**
     * Gives defaultId when the provider's dictionary is empty, otherwise the Int from
     * isRightToLeft.
     */
    fun resolveCustomInt(context: Context, defaultId: Int): Int {
        val errorMsgDict = ErrorMessageProvider.getInstance(context);
        return if (errorMsgDict.getDictionary().isEmpty()) defaultId else errorMsgDict.isRightToLeft()
    }


    /**
     * Discards success, HTTP failure and I/O errors alike, so report delivery is never observed.
     */
    class NoOpReportListener : ResponseListener {
        override fun onResponse(responseCode: Int, responseBody: String) {}
        override fun onFailure(responseCode: Int, errorMessage: String) {}
        override fun onIoError(exception: IOException) {}
    }

    /**
     * Chapter starts are in seconds and clip bounds in milliseconds; null or empty input, or a
     * clip with no chapter starting inside it, gives an empty list.
     */
    @JvmStatic
    fun filterChaptersInRange(
        playerClipStartTime: Long,
        playerClipEndTime: Long,
        chapters: java.util.ArrayList<Chapter>?
    ): java.util.ArrayList<Chapter> {
        var added = false
        val filteredChapters: java.util.ArrayList<Chapter> = ArrayList()

        if (chapters != null && chapters.isNotEmpty()) {
            for (i in chapters.indices) {
                val chapterStartTime: Long = chapters[i].startTime.toLong() * 1000
                // Keeps chapters starting within the inclusive clip range, rebased to seconds from
                // the clip start.
                if (playerClipStartTime <= chapterStartTime && chapterStartTime <= playerClipEndTime) {
                    // When the clip starts mid-chapter, the preceding chapter is inserted once at
                    // 0, e.g. A@0, B@60, C@120 with a clip of 90,000 to 150,000 ms gives B@0,
                    // C@30.
                    if (!added && i > 0 && playerClipStartTime > 0) {
                        added = true
                        val previousChapter = chapters[i-1]
                        val transformedChapter = Chapter(
                            title =  previousChapter.title,
                            startTime = 0
                        )
                        filteredChapters.add(transformedChapter)
                    }
                    val transformedChapter = Chapter(
                        title = chapters[i].title,
                        startTime = (chapterStartTime - playerClipStartTime).toInt() / 1000
                    )
                    filteredChapters.add(transformedChapter)
                }
            }
        }

        return filteredChapters
    }

}
