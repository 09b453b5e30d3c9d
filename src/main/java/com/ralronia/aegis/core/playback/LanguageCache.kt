/*
 * Keeps up to 40 string values in a private SharedPreferences file and evicts the least recently
 * used. A separate lru_order entry stores the keys joined by a separator, oldest first. Both put
 * and get rewrite it, and @Synchronized keeps their read-modify-write steps from interleaving on
 * one instance.
 */
package com.ralronia.aegis.core.playback

import android.content.Context
import android.content.SharedPreferences

internal class LanguageCache(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("vdo_language_translation", Context.MODE_PRIVATE)
    private val MAX_ENTRIES = 40

    private fun readLruOrder(): List<String> {
        val orderStr = prefs.getString("lru_order", null)
        return if (orderStr.isNullOrEmpty()) {
            listOf()
        } else {
            orderStr.split("‖")
        }
    }

    @Synchronized
    fun put(key: String, value: String) {
        var lru = readLruOrder().toMutableList()

        // If key already exists, move to end (most recently used)
        lru.remove(key)
        lru.add(key)

        // Evict oldest entries while over capacity
        val editor = prefs.edit()
        // Adding a 41st distinct key removes the first key in the order along with its value.
        while (lru.size > MAX_ENTRIES) {
            val oldestKey = lru.removeAt(0)
            editor.remove(oldestKey)
        }

        editor.putString(key, value)
                .putString("lru_order", lru.joinToString("‖"))

        editor.apply()
    }

    @Synchronized
    fun get(key: String): String? {
        val result = prefs.getString(key, null)
        // An empty stored value counts as missing and leaves the order unchanged.
        if (result == null || result.isEmpty()) {
            return null
        }

        // Move key to end (most recently used)
        var lru = readLruOrder().toMutableList()
        if (lru.remove(key)) {
            lru.add(key)
            val editor = prefs.edit()
            editor.putString("lru_order", lru.joinToString("‖"))
            editor.apply()
        }

        return result
    }
}
