/*
 * Receives caption search results for the caption search dialog and writes them into its list and
 * error text. A result hides the error and hands the cues to the adapter. An error shows the
 * localized message for its kind, or blank text for any other or null error, with the activity
 * supplying the strings.
 */
package com.ralronia.aegis.cast.internal

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.ralronia.aegis.R
import com.ralronia.aegis.core.config.PlayerUtils
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener
import com.ralronia.aegis.ui.view.internal.SubtitleResultAdapter

class SubtitleSearchResultListener(
    private val tvErrorMsg: AppCompatTextView,
    private val subtitleSearchRvAdapter: SubtitleResultAdapter,
    private val receiver: CustomExpandedControlsActivity

):SubtitleSearchListener{
    override fun onResult(searchResults: MutableList<SubtitleCue>?) {
        tvErrorMsg.visibility = View.GONE
        // Replaces the listed cues with the new search results.
        subtitleSearchRvAdapter.setCues(searchResults)
    }

    override fun onError(error: SubtitleSearchListener.Error?) {
        tvErrorMsg.visibility = View.VISIBLE
        // Each known error maps to its own localized string key and fallback resource.
        when (error) {
            SubtitleSearchListener.Error.CAPTION_NOT_SELECTED -> tvErrorMsg.text =
                PlayerUtils.getLocalizedString(receiver, "CAPTION_NOT_SELECTED",R.string.vdo_caption_not_selected)
            SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE -> tvErrorMsg.text =
                PlayerUtils.getLocalizedString(receiver, "UNABLE_TO_PARSE_CAPTION_FILE", R.string.vdo_unable_to_parse_caption_file)
            SubtitleSearchListener.Error.INVALID_FILE_URL -> tvErrorMsg.text =
                PlayerUtils.getLocalizedString(receiver, "INVALID_FILE_URL",R.string.vdo_invalid_file_url)
            SubtitleSearchListener.Error.NETWORK_ERROR -> tvErrorMsg.text =
                PlayerUtils.getLocalizedString(receiver, "NETWORK_ERROR",R.string.vdo_network_error)
            else -> tvErrorMsg.text =""
        }
    }
}
