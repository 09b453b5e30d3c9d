/*
 * Holds caption appearance: optional text and background colors, per-side padding, and font size
 * limits.
 */
package com.ralronia.aegis.core.meta

data class CaptionGlobalStyle(
    val color: String?,
    val backgroundColor: String?,
    val paddingLeft: Float,
    val paddingTop: Float,
    val paddingRight: Float,
    val paddingBottom: Float,
    val captionMaxFont: Float,
    val captionScaleFactor: Float,
)
