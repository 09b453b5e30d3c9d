/*
 * Holds a player's id, theme and options; nullable fields with non-null defaults.
 */
package com.ralronia.aegis.core.meta

data class PlayerConfig(
    val id: String? = "",
    val theme: String? = "",
    val options: PlayerOptions? = PlayerOptions(),
)
