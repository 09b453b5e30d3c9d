/*
 * Shows the outcome of a subtitle search in a results list and an error text view: hits replace
 * the adapter's cues and hide the error, while failures make the error visible with a localized
 * message chosen by error kind.
 */
package com.ralronia.aegis.ui.view.internal

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.ralronia.aegis.R
import com.ralronia.aegis.core.config.PlayerUtils
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener

internal class SubtitleSearchResultListener(private val tvErrorMsg: AppCompatTextView,
                                            private val subtitleSearchRvAdapter: SubtitleResultAdapter,
                                            private val context: Context): SubtitleSearchListener {
        /**
         * The error is hidden first, so a message from an earlier failed search does not stay
         * beside the new cues.
         */
        override fun onResult(searchResults: List<SubtitleCue>) {
            tvErrorMsg.visibility = View.GONE
            subtitleSearchRvAdapter.setCues(searchResults)
        }

        override fun onError(error: SubtitleSearchListener.Error?) {
            tvErrorMsg.visibility = View.VISIBLE
            // Each listed error passes its own key name and string resource to
            // PlayerUtils.getLocalizedString; a null or any other error leaves the view visible
            // with empty text.
            when (error) {
                SubtitleSearchListener.Error.CAPTION_NOT_SELECTED -> tvErrorMsg.text =
                    PlayerUtils.getLocalizedString(context,
                    "CAPTION_NOT_SELECTED", R.string.vdo_caption_not_selected)

                SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE -> tvErrorMsg.text =
                    PlayerUtils.getLocalizedString(context,
                    "UNABLE_TO_PARSE_CAPTION_FILE", R.string.vdo_unable_to_parse_caption_file)

                SubtitleSearchListener.Error.INVALID_FILE_URL -> tvErrorMsg.text =
                    PlayerUtils.getLocalizedString(context,
                    "INVALID_FILE_URL", R.string.vdo_invalid_file_url)

                SubtitleSearchListener.Error.NETWORK_ERROR -> tvErrorMsg.text =
                    PlayerUtils.getLocalizedString(context,
                    "NETWORK_ERROR", R.string.vdo_network_error)

                else -> tvErrorMsg.text = ""
            }
        }
    }
