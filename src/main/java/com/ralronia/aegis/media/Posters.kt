/*
 * Pairs an optional image URL with a height defaulting to zero.
 */
package com.ralronia.aegis.media

data class Posters(val  url:String? = null, val height:Int? = 0)
