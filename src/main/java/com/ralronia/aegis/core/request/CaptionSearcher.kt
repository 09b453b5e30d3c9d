/*
 * Searches the cues of a WebVTT caption file for a query off the main thread. search checks the
 * caption and starts a worker thread, and searchCues parses each url once, caches it, filters the
 * cues and posts results or an error to the main looper.
 */
package com.ralronia.aegis.core.request

import android.os.Handler
import android.os.Looper
import com.ralronia.aegis.core.media.VdoUtils
import com.ralronia.aegis.core.subtitle.SubtitleCueList
import com.ralronia.aegis.media.Caption
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener
import com.ralronia.aegis.player.internal.subtitle.WebVttParser
import java.net.MalformedURLException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap

internal class CaptionSearcher {

    private val tag = "Caption Search"
    // Parsed caption files, keyed by their url
    private val cache = ConcurrentHashMap<String, SubtitleCueList>()

    private fun searchAsync(
        url: String,
        query: String?,
        listener: SubtitleSearchListener
    ) {
        // Each call starts a new thread, but the listener is never called on it because every
        // outcome is posted to the main looper.
        Thread { searchCues(url, query, listener) }.start()
    }

    private fun reportError(e: Exception, listener: SubtitleSearchListener) {
        // Unresolved hosts map to a network error and bad urls to an invalid file; any other
        // failure, including read and parse errors, counts as a parse failure.
        when(e) {
            is UnknownHostException -> listener.onError(SubtitleSearchListener.Error.NETWORK_ERROR)
            is MalformedURLException -> listener.onError(SubtitleSearchListener.Error.INVALID_FILE_URL)
            else -> listener.onError(SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE)
        }
    }

    private fun deliverResults(listener: SubtitleSearchListener, list: List<SubtitleCue>) {
        listener.onResult(list)
    }

    private fun searchCues(
        url: String,
        query: String?,
        listener: SubtitleSearchListener
    ) {
        val list = ArrayList<SubtitleCue>()
        // Only successful parses are cached, so a url that failed is fetched and parsed again on
        // the next search.
        if (!this.cache.containsKey(url)) {
            val cueList = try {
                // Urls without an http(s) scheme are read as local files
                val platformURL = if (url.contains("https://").or(url.contains("http://"))) {
                    URL(url)
                } else
                    URL("file://$url")
                WebVttParser().parse(platformURL.openStream())
            } catch (e: Exception) {
                VdoUtils.logDebug(tag, "Subtitle parser failed with msg:" + e.message)
                // Returning here means an error is never followed by a result callback.
                Handler(Looper.getMainLooper()).post { reportError(e, listener) }
                return
            }
            list.addAll(cueList.cues)
            this.cache[url] = cueList
        } else if (this.cache[url] != null) {
            list.addAll(cache[url]!!.cues)
        }
        val result = ArrayList<SubtitleCue>()
        for (i in list) {
            // A null query or null cue text matches nothing; matching is case-insensitive
            // substring, so "hello" matches "Say HELLO".
            i.text?.let { cueText ->
                query?.let {
                    if (cueText.contains(it, ignoreCase = true)) {
                        result.add(i)
                    }
                }
            }
        }
        Handler(Looper.getMainLooper()).post { deliverResults(listener, result) }
    }

    fun search(caption: Caption?, query: String?, captionSearchResult: SubtitleSearchListener) {
        // This error arrives synchronously on the caller's thread; a caption whose url is null
        // triggers no callback at all.
        if (caption == null) {
            captionSearchResult.onError(SubtitleSearchListener.Error.CAPTION_NOT_SELECTED)
            return
        }
        caption.url?.let { searchAsync(it, query, captionSearchResult) }
    }

}
