/*
 * Gathers the player's UI and behavior switches into one immutable value whose fields all have
 * defaults, so callers name only the settings they change. Flags choose visible controls and
 * features such as auto-resume, picture-in-picture and casting, while the last fields carry speed
 * options, quality track labels and an optional caption style.
 */
package com.ralronia.aegis.core.meta

import com.ralronia.PlaybackInfo

/**
 * Most flags are nullable, so an explicit null replaces the default and readers must handle null
 * apart from true or false; only showClearStorageOption is non-null, and each list defaults to a
 * new empty list.
 */
data class PlayerOptions(
    val primaryColor: String? = "",
    val showTimeText: Boolean? = true,
    val showPlayPauseBtn: Boolean? = true,
    val showProgressBar: Boolean? = true,
    val showSpeedControl: Boolean? = true,
    val showQualityControl: Boolean? = true,
    val showCaptionsControl: Boolean? = true,
    val enableCaptionSearch: Boolean? = true,
    val showFullScreen: Boolean? = true,
    val showVolume: Boolean? = true,
    val showForward: Boolean? = true,
    val showBackward: Boolean? = true,
    val hideControlsOnPause: Boolean? = false,
    val enableLockControls: Boolean? = true,
    val enableDoubleTapSkip: Boolean? = true,
    val enableAutoResume: Boolean? = true,
    val confirmBeforeAutoResume: Boolean? = true,
    val enableSaveOffline: Boolean? = false,
    val skipDuration: Int? = 10000,
    val showReplayAtEnd: Boolean? = true,
    val showScrubbingPreview: Boolean? = false,
    val showChapters: Boolean? = true,
    val enablePip: Boolean? = false,
    val enableChromecast: Boolean? = false,
    val showCastWhenDeviceReady: Boolean? = false,
    val conserveQualityAcrossSession: Boolean? = false,
    val conserveSpeedAcrossSession: Boolean? = false,
    val conserveSelectedCaptionLanguage: Boolean? = false,
    val showClearStorageOption: Boolean = false,
    val collapseInSettings: ArrayList<Any> = arrayListOf(),
    val playbackSpeedOptions: ArrayList<Any> = arrayListOf(),
    val qualityTrackLabel: PlaybackInfo.QualityTrackLabels = PlaybackInfo.QualityTrackLabels.newBuilder().build(),
    val captionGlobalStyle: CaptionGlobalStyle? = null
)
