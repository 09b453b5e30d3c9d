/*
 * Immutable, serializable holder for a numeric player error code, its readable message and an
 * ErrorInfo detail, built by the players' error mapping.
 */
package com.ralronia.aegis.core.playback;

import java.io.Serializable;

/** Code, message and details of a player error. */
public final class LoadError implements Serializable {
    public final int code;
    public final String message;
    public final ErrorInfo detail;
    public LoadError(int errorCode, String message, ErrorInfo errorInfo) {
        this.code = errorCode;
        this.message = message;
        this.detail = errorInfo;
    }
}
