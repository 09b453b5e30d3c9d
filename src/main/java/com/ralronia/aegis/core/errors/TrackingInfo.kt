/*
 * Holds a token and a playback info string; toString writes the token under the "otp" key.
 */
package com.ralronia.aegis.core.errors

internal class TrackingInfo(private val token: String, private val playbackInfo: String) {

    override fun toString(): String {
        return "{\"otp\":"+ "\""+token+"\""+","+"\"playbackInfo\":"+ "\"" + playbackInfo + "\"" +"}"
    }

    override fun hashCode(): Int {
        // Uses the same combination as equals, so equal instances hash alike.
        return token.hashCode() * 31 + playbackInfo.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrackingInfo) return false
        if (token != other.token) return false
        if (playbackInfo != other.playbackInfo) return false

        return true
    }
}
