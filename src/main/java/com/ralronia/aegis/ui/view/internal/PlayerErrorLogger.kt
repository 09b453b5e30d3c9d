/*
 * Prints the stack trace of each playback error the attached Player reports.
 */
package com.ralronia.aegis.ui.view.internal

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

internal class PlayerErrorLogger : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        error.printStackTrace()
    }
}
