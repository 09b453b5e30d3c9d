/*
 * Runs a subtitle search on the control view's player whenever the SearchView text changes, with a
 * new SubtitleSearchResultListener per query that shows the hits or an error.
 */
package com.ralronia.aegis.ui.view.internal

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import com.ralronia.aegis.core.audio.Priority

internal class SubtitleQueryListener(private val playerControlView: PlayerControlView,
                                     private val subtitleSearchRvAdapter: SubtitleResultAdapter,
                                     private val tvErrorMsg: AppCompatTextView):
    SearchView.OnQueryTextListener {
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        if (newText.isNotEmpty()) {
            playerControlView.sendCationSearchStep(Priority.SEARCH)
            playerControlView.player?.searchInSelectedSubtitle(newText,
                SubtitleSearchResultListener(tvErrorMsg, subtitleSearchRvAdapter, playerControlView.context))
        } else {
            // An empty query starts no search; clearing the cues and hiding the error leaves an
            // empty list with no message.
            subtitleSearchRvAdapter.clearCues()
            tvErrorMsg.visibility = View.GONE
        }
        return true
    }
}
