/*
 * Holds one crash report as plain fields with a getter and setter each and no validation or
 * defaults, so strings stay null and both flags stay false until set.
 */
package com.ralronia.aegis.core.model;

public class CrashRecord {
    private String timestamp;
    private String message;
    private String stackTrace;
    /**
     * fatal and handled are independent flags; nothing here keeps them consistent with each other.
     */
    private boolean fatal;
    private String appVersion;
    /**
     * Written by setCrashData and read by getData, so the accessor names do not match each other
     * or the field.
     */
    private String crashData;
    private boolean handled;
    private String sdkVersion;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public boolean isFatal() {
        return fatal;
    }

    public void setFatal(boolean fatal) {
        this.fatal = fatal;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getData() {
        return crashData;
    }

    public void setCrashData(String crashData) {
        this.crashData = crashData;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }
}
