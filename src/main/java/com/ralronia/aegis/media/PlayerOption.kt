/*
 * Holds one media item's descriptive fields and player settings; every field has a default, so
 * callers can pass any subset.
 */
package com.ralronia.aegis.media

import com.ralronia.aegis.core.meta.PlayerConfig

/**
 * Unlike the other fields, the three list fields are var, so they can be swapped after
 * construction.
 */
data class PlayerOption(
    val mediaId: String? = "",
    val title: String? = "",
    val duration: Long? = 0,
    val aspectRatio: Double? = 0.0,
    val audioOnly: Boolean = false,
    var chapters: ArrayList<Chapter>? = ArrayList(),
    var captions: ArrayList<Caption>? = ArrayList(),
    var posters: ArrayList<Posters>? = ArrayList(),
    val playerConfig: PlayerConfig? = PlayerConfig(),
    val scrubbingPreviewUrl: String? = ""
)
