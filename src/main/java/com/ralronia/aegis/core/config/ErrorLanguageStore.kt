/*
 * Keeps error-message languages as JSON strings in a private SharedPreferences file and finds them
 * again by key with fallbacks. init must run first, because until then save and put do nothing and
 * load and get return null.
 */
package com.ralronia.aegis.core.config

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.ralronia.PlaybackInfo
import com.ralronia.aegis.core.media.VdoUtils
import com.ralronia.aegis.core.playback.LanguageCache
import org.json.JSONException
import org.json.JSONObject

internal object ErrorLanguageStore {
    private var prefs: SharedPreferences? = null
    private var store: LanguageCache? = null

    /**
     * Tries the exact key, then its base, then any key starting with the base plus '-'. For
     * "abc-2" that is "abc-2", then "abc", then keys such as "abc-1". Empty stored values are
     * skipped at every step.
     */
    private fun lookup(otp: String?): String? {
        if (otp.isNullOrEmpty()) return null
        prefs?.getString(otp, null)?.let { if (it.isNotEmpty()) return it }
        val base = baseKey(otp)
        prefs?.getString(base, null)?.let { if (it.isNotEmpty()) return it }
        return findByPrefix(base)?.takeIf { it.isNotEmpty() }
    }

    private fun baseKey(otp: String): String = otp.substringBefore('-')

    private fun findByPrefix(base: String): String? {
        val pfx = "$base-"
        val all = prefs?.all ?: return null
        for ((k, v) in all) {
            // The first matching entry in whatever order the map iterates wins.
            if (k.startsWith(pfx) && v is String && v.isNotEmpty()) return v
        }
        return null
    }

    fun init(context: Context) {
        // Only the first call opens the preferences and the cache, and later calls keep them.
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(
                "vdo_language_config", Context.MODE_PRIVATE
            )
            store = LanguageCache(context)
        }
    }

    fun save(language: PlaybackInfo.ErrorMessageLanguage) {
        try {
            val json = JSONObject().apply {
                put("id", language.id)
                put("url", language.url)
            }
            // The id's text is the key, so a later save with the same id overwrites the earlier
            // entry.
            prefs?.edit()?.putString("" + language.id, json.toString())?.apply()
        } catch (e: JSONException) {
            // nothing is stored when the JSON cannot be built
        }
    }

    fun load(otp: String?): PlaybackInfo.ErrorMessageLanguage? {
        val jsonStr = lookup(otp) ?: return null

        return try {
            val json = JSONObject(jsonStr)
            // Missing fields come back as empty strings rather than failing the parse.
            val id = json.optString("id")
            val url = json.optString("url")

            PlaybackInfo.ErrorMessageLanguage.newBuilder()
                .setId(id)
                .setUrl(url)
                .build()

        } catch (e: JSONException) {
            VdoUtils.logError(ErrorLanguageStore::class.java.name, Log.getStackTraceString(e))
            null
        }
    }

    fun put(key: String, language: String) {
        store?.put(key, language)
    }

    fun get(key: String): String? =
        store?.get(key)
}
