/*
 * Exception carrying an error code, a sub-code and detail text, with the message built as
 * "[errorCode, subCode, detail]", e.g. "[5, 2, timeout]".
 */
package com.ralronia.aegis.core.database;

public class OptionsException extends Exception {

    public final int errorCode;
    public final int subCode;
    public final String detail;

    public OptionsException(int errorCode, int subCode, String detail, Throwable cause) {
        super("[" + errorCode + ", " + subCode + ", " + detail + "]", cause);
        this.errorCode = errorCode;
        this.subCode = subCode;
        this.detail = detail;
    }
}
