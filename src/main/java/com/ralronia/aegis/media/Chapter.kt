/*
 * A mutable, serializable chapter entry pairing a title with an integer start time.
 */
package com.ralronia.aegis.media

import java.io.Serializable

data class Chapter(var title: String, var startTime: Int) : Serializable
