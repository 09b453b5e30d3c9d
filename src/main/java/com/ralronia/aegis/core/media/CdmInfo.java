package com.ralronia.aegis.core.media;

/**
 * The device's Widevine CDM (content decryption module) as {@link DrmInfo} reads it.
 */
public final class CdmInfo {
    private static final CdmInfo instance = new CdmInfo();

    private CdmInfo() {
    }

    public static CdmInfo getInstance() {
        return instance;
    }

    /**
     * The CDM's properties as JSON text. Throws when the device has no Widevine CDM.
     */
    public String getSummary() {
        return DrmInfo.getDeviceInfo().toString();
    }
}
