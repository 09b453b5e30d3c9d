/*
 * Holds the offline flag, asset id, token and init params for starting a session; all are set once
 * in the constructor, and no setters exist.
 */
package com.ralronia.aegis.core.session;

import com.ralronia.aegis.player.VdoInitParams;

public class InitRequest {
    private boolean offline;
    private String assetId;
    private String token;
    private VdoInitParams params;

    public InitRequest(boolean offline, String assetId, String token, VdoInitParams params) {
        this.offline = offline;
        this.assetId = assetId;
        this.token = token;
        this.params = params;
    }

    public boolean isOffline() {
        return offline;
    }

    public String getToken() {
        return token;
    }

    public VdoInitParams getParams() {
        return params;
    }
}
