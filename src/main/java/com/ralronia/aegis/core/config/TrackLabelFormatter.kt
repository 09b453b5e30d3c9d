/*
 * Turns video tracks into readable quality labels and writes them into each track's label.
 * applyQualityLabels walks the configured label types in order. For each type it builds a list of
 * strings that matches the tracks by index, and appendLabels merges that list into the labels
 * already there. Bitrate labels first add bitrateOffset, and the hourly and rounded-kbps labels
 * pass through roundToDistinct so that different tracks keep different numbers.
 */
package com.ralronia.aegis.core.config

import com.ralronia.PlaybackInfo.QualityLabels
import com.ralronia.PlaybackInfo.QualityTrackLabels
import com.ralronia.aegis.media.Track
import kotlin.math.roundToInt

internal class TrackLabelFormatter(
        private val bitrateOffset: Int
) {

    /*-----------------------------------------------*/
    /* Label formatters: bitrate, dimension and data */
    /*-----------------------------------------------*/

    private fun hourlyDataLabels(tracks: List<Track>): List<String> {

        // Turns bitrate into kilobytes per minute, then megabytes per hour rounded to one decimal;
        // bitrate 1,000,000 with zero offset comes to about 429 MB/hr.
        val dataKbphrs = tracks.asSequence()
                .map { (bitrateOffset + it.bitrate) * 60 / (8 * 1024) }
                .map { it.toDouble() * 60 / 1024 }
                .map { it * 10 }
                .map { it.roundToInt() }
                .map { it/10.0 }
                .toList()

        // For that single track, two significant digits already give 430.0, printed as "430
        // MB/hr".
        val distinctRoundedDataKbphrs = roundToDistinct(dataKbphrs)

        // Values of 1024 MB/hr or more switch to GB/hr, e.g. 2048 becomes "2 GB/hr".
        return distinctRoundedDataKbphrs.asSequence()
                .map { if (it.toFloat() >= 1024) { "${NumberFormatUtil.formatOneDecimal((it.toFloat() / 1024).toDouble())} GB/hr"  } else { "${NumberFormatUtil.formatOneDecimal(it)} MB/hr" } }
                .toList()
    }

    private fun resolutionLabels(tracks: List<Track>) = tracks.map { "${it.width}x${it.height}" }

    private fun pixelLabels(tracks: List<Track>) = tracks.map { "${Math.min(it.width, it.height)}p" }

    private fun definitionLabels(tracks: List<Track>) = tracks.map {
        // Classifies by the shorter side: 720 is HD, 1080 FHD, 1440 2K, 2160 4K, and anything up
        // to 700 SD.
        Math.min(it.width, it.height).let { minHD ->  when (minHD) {
            in Int.MIN_VALUE..700 -> "SD"
            in 701 until 1080 -> "HD"
            in 1080 until 1301 -> "FHD"
            in 1301 until 1901 -> "2K"
            else -> "4K"
        }}
    }

    /**
     * Math.rint rounds half to even; bitrate 1,000,000 gives 976.5625, labelled "977 kbps".
     */
    private fun kbpsLabels(tracks: List<Track>) = tracks.map { "${Math.rint((it.bitrate + bitrateOffset) / 1024.toDouble()).toInt()} kbps" }

    private fun standardQualityLabels(tracks: List<Track>): List<String> {
        val sortedBitrates = tracks.asSequence()
            .map { ((it.bitrate + bitrateOffset) / 1024.toDouble()) }
            .sorted()
            .toList()
        return tracks.map {
            val bitrate = ((it.bitrate + bitrateOffset) / 1024.toDouble())
            // The highest value is HQ and the lowest LQ, and a lone track is HQ because last is
            // tested first. Equal bitrates get equal labels. Middle tracks get SD, or, when there
            // are more than three tracks, SD followed by their 1-based rank among the middle
            // values: 100, 200, 300, 400 kbps give LQ, SD 1, SD 2, HQ.
            when {
                bitrate == sortedBitrates.last() -> "HQ"
                bitrate == sortedBitrates.first() -> "LQ"
                sortedBitrates.size == 3 -> "SD"
                else -> "SD ${(sortedBitrates.subList(1, sortedBitrates.size-1).indexOf(bitrate) + 1)}"
            }
        }
    }

    private fun relativeQualityLabels(tracks: List<Track>): List<String> {
        val sortedBitrates = tracks.asSequence()
            .map { ((it.bitrate + bitrateOffset) / 1024.toDouble()) }
            .sorted()
            .toList()
        return tracks.map {
            val bitrate = ((it.bitrate + bitrateOffset) / 1024.toDouble())
            // Ranks exactly as standardQualityLabels does, with the names High, Low and Medium.
            when {
                bitrate == sortedBitrates.last() -> "High"
                bitrate == sortedBitrates.first() -> "Low"
                sortedBitrates.size == 3 -> "Medium"
                else -> "Medium ${(sortedBitrates.subList(1, sortedBitrates.size-1).indexOf(bitrate) + 1)}"
            }
        }
    }

    private fun roundedKbpsLabels(tracks: List<Track>): List<String> {
        // Rounds to whole kbps, then to the fewest significant digits that keep tracks apart; 977
        // and 1465 become 980 and 1500.
        val roundedBitratesKbps = tracks.asSequence().map { Math.rint((it.bitrate + bitrateOffset) / 1024.toDouble()) }.toList()
        val distinctRoundedBitratesKbps = roundToDistinct(roundedBitratesKbps)
        return distinctRoundedBitratesKbps.map { "${NumberFormatUtil.formatOneDecimal(it)} kbps"}
    }

    private fun dataSizeLabels(tracks: List<Track>, durationMillis: Long): List<String>? {
        // Zero duration returns null, so applyQualityLabels skips the MB label.
        if (durationMillis == 0L) {
            return null
        }
        // Duration is cut to whole seconds first; 60,000 ms at bitrate 1,000,000 gives 60 *
        // 1,000,000 / 8,388,608 ≈ 7.15, shown as "7 MB".
        return tracks.map { "${Math.round(((durationMillis/1000).toDouble() * (it.bitrate + bitrateOffset) / (8 * 1024 * 1024)).toDouble())} MB"}
    }

    private fun appendLabels(tracks: List<Track>, labels: List<String>, separator: String) {
        tracks.forEachIndexed { index, track ->
            if (track.label.isNullOrEmpty().not()) {
                // Splitting on "" yields single characters plus empty ends, which the filter
                // drops; the first character separates and the second, if present, closes.
                val separatorTokens = separator.trim().split("").filter { it.isNotEmpty() }
                val ch1 = if (separatorTokens.size >= 1) separatorTokens[0] else ""
                val ch2 = if (separatorTokens.size >= 2) separatorTokens[1] else ""
                // Label "720p" with separator "()" and new text "7 MB" becomes "720p ( 7 MB )";
                // separator " | " gives "720p | 7 MB".
                track.label = track.label + " " + ch1 + " " + labels[index]
                if (ch2.isNotEmpty()) {
                    track.label = track.label + " " + ch2
                }
            } else {
                // A null or empty label simply takes the new text.
                track.label = labels[index]
            }
        }
    }

    /*----------------------------*/
    /* Add labels to video tracks */
    /*----------------------------*/

    fun applyQualityLabels(videoTracks: List<Track>, qualityTrackLabel: QualityTrackLabels, durationMillis: Long) {
        // A null labelList leaves every label unchanged; later types append after earlier ones.
        val labelList = qualityTrackLabel.labelList ?: return
        for (labelType in labelList) {
            when (labelType) {
                QualityLabels.PIXELS -> appendLabels(videoTracks, pixelLabels(videoTracks), qualityTrackLabel.separator)
                QualityLabels.DIMENSION -> appendLabels(videoTracks, resolutionLabels(videoTracks), qualityTrackLabel.separator)
                QualityLabels.STANDARD_HD -> appendLabels(videoTracks, definitionLabels(videoTracks), qualityTrackLabel.separator)
                QualityLabels.kbps -> appendLabels(videoTracks, kbpsLabels(videoTracks), qualityTrackLabel.separator)
                QualityLabels.ROUNDED_kbps -> appendLabels(videoTracks, roundedKbpsLabels(videoTracks), qualityTrackLabel.separator)
                QualityLabels.MB -> dataSizeLabels(videoTracks, durationMillis)?.let { appendLabels(videoTracks, it, qualityTrackLabel.separator) }
                QualityLabels.STANDARD_HQ -> appendLabels(videoTracks, standardQualityLabels(videoTracks), qualityTrackLabel.separator)
                QualityLabels.NATURAL -> appendLabels(videoTracks, relativeQualityLabels(videoTracks), qualityTrackLabel.separator)
                QualityLabels.GB_PER_HOUR -> appendLabels(videoTracks, hourlyDataLabels(videoTracks), qualityTrackLabel.separator)
                else -> {}
            }
        }
    }

    companion object DistinctRounder {

        /**
         * Tries 2 significant digits and upward, to the smallest digit count among the inputs, and
         * returns the first rounding in which all values differ. If none works, the unrounded
         * doubles come back; that includes a smallest count below 2 and inputs that are already
         * equal. An empty list returns empty on the first try.
         */
        fun roundToDistinct(numbers: List<Number>): List<Double> {
            val doubles = numbers.map { it.toDouble() }

            val minNumOfSignificantDigits = doubles.asSequence().map { NumberFormatUtil.countSignificantDigits(it) }.minOrNull() ?: Int.MAX_VALUE

            for (significantDigits in 2..minNumOfSignificantDigits) {
                val roundedDoubles = numbers.map { NumberFormatUtil.roundToSignificant(it.toDouble(), significantDigits) }
                if (allDistinct(roundedDoubles)) return roundedDoubles
            }

            return doubles
        }

        private fun allDistinct(numbers: List<Double>): Boolean {
            return numbers.toSet().size == numbers.size
        }
    }
}
