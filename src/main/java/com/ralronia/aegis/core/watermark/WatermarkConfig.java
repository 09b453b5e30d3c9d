/*
 * Holds the settings for one watermark, which WatermarkView reads directly through package-visible
 * final fields. The position strings are parsed later by WatermarkView.parsePercent.
 */
package com.ralronia.aegis.core.watermark;

public class WatermarkConfig {

    final String text;
    final int color;
    final int alpha;
    final int fontSize;
    final int showDuration;
    final int hideDuration;
    final String xPercent;
    final String yPercent;

    @SuppressWarnings({"WeakerAccess", "UnnecessaryThis"})
    public WatermarkConfig(String text, int color, double alpha, int fontSize,
                           int showDuration, int hideDuration, String xPercent, String yPercent) {
        this.text = text;
        this.color = color;
        // alpha between [0,1], store as 0-255
        if (alpha >= 0 && alpha <= 1) {
            // For example, 0.5 becomes 127 after truncation. Any value outside the range,
            // including NaN, fails the check and falls back to 255.
            this.alpha = (int) (alpha * 255);
        } else {
            this.alpha = 255;
        }
        this.fontSize = fontSize;
        this.showDuration = showDuration;
        this.hideDuration = hideDuration;
        this.xPercent = xPercent;
        this.yPercent = yPercent;
    }
}
