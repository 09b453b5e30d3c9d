/*
 * Supplies per-request CMCD settings for the CMCD factory in PlayerSession, passing the measured
 * throughput through unchanged as the requested maximum.
 */
package com.ralronia.aegis.core.playback;

import androidx.media3.exoplayer.upstream.CmcdConfiguration;

class CmcdRequestConfig implements CmcdConfiguration.RequestConfig {
    final PlayerSession playerSession;
    CmcdRequestConfig(PlayerSession playerSession) {
        this.playerSession = playerSession;
    }
    @Override
    public int getRequestedMaximumThroughputKbps(int throughputKbps) {
        return throughputKbps;
    }
}
