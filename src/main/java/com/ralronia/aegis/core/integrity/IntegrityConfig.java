/*
 * Holds the context, project number, request hash and retry flag given to the constructor.
 * PlayIntegrityHelper parses getRequestHash() as the numeric cloud project number and builds the
 * token request hash from getProjectNumber().
 */
package com.ralronia.aegis.core.integrity;

import android.content.Context;

public class IntegrityConfig {
    private final Context context;
    private final String projectNumber;
    private final String requestHash;
    private final boolean retryEnabled;

    public IntegrityConfig(Context context, String projectNumber, String requestHash, String host, boolean retryEnabled) {
        this.context = context;
        this.projectNumber = projectNumber;
        this.requestHash = requestHash;
        this.retryEnabled = retryEnabled;
    }

    public Context getContext() {
        return context;
    }

    public String getRequestHash() {
        return requestHash;
    }

    public String getProjectNumber() {
        return projectNumber;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }
}
