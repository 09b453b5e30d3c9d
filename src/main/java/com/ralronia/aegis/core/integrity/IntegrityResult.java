package com.ralronia.aegis.core.integrity;

import java.io.Serializable;

/**
 * Outcome of one Play Integrity check: either a token, or an error code and message.
 */
public final class IntegrityResult implements Serializable {
    public final String token;
    public final String nonce;
    /**
     * PlayIntegrityHelper sets this to true on error results and false on a fresh token.
     */
    public final boolean cached;
    public final int errorCode;
    public final String errorMessage;

    public IntegrityResult(String token, String nonce, boolean cached, int errorCode, String errorMessage) {
        this.token = token;
        this.nonce = nonce;
        this.cached = cached;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * @return the Play Integrity token; {@code null} if no token was obtained
     */
    public String getToken() {
        return token;
    }

    /**
     * @return {@code true} if both the nonce and the token available through {@link #getToken()}
     * are non-empty; {@code false} otherwise
     */
    public boolean isValid() {
        return nonce != null && !nonce.isEmpty() && getToken() != null && !getToken().isEmpty();
    }

    /**
     * @return the cached flag if a non-empty nonce is present; {@code false} otherwise
     */
    public boolean isCached() {
        return nonce != null && !nonce.isEmpty() && cached;
    }

    @Override
    public String toString() {
        // Only the token is printed, so the error code and message never appear here.
        return token != null ? token : "null";
    }
}
