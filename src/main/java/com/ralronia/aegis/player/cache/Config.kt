/*
 * Holds a single mutable cache size, set to five by default.
 */
package com.ralronia.aegis.player.cache

class Config {
    var cacheSize: Long = 5
}
