/*
 * Holds the data of one license, set once in the constructor; getters expose the key data, license
 * URL, session id and offline flag.
 */
package com.ralronia.aegis.core.database;

public final class LicenseInfo {

    private byte[] keyData;
    private String licenseUrl;
    private String sessionId;

    private long expiry;

    private long duration;

    private String label;

    private boolean offlineAllowed;

    public LicenseInfo(byte[] keyData, String licenseUrl, String sessionId, long expiry, long duration, String label, boolean offlineAllowed) {
        this.keyData = keyData;
        this.licenseUrl = licenseUrl;
        this.sessionId = sessionId;
        this.expiry = expiry;
        this.duration = duration;
        this.label = label;
        this.offlineAllowed = offlineAllowed;
    }

    /**
     * Returns the array given to the constructor itself, not a copy, so a caller that writes to it
     * changes what later calls see.
     */
    public final byte[] getKeyData()  {
        return this.keyData;
    }

    public final String getLicenseUrl() {
        return this.licenseUrl;
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    public final boolean isOfflineAllowed() {
        return this.offlineAllowed;
    }
}
