/*
 * Holds the user, session, tenant and license key strings given at construction. The fields are
 * package-private, so classes in this package can read or change them directly.
 */
package com.ralronia.aegis.core.session;

public class ServerConfig {
    String userId, sessionId, tenant, licenseKey;

    public ServerConfig(String userId, String sessionId, String tenant, String licenseKey) {
        this.userId = userId;
        this.sessionId = sessionId;
        this.tenant = tenant;
        this.licenseKey = licenseKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getTenant() {
        return tenant;
    }

    public String getLicenseKey() {
        return licenseKey;
    }
}
