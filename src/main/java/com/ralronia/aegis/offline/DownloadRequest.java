package com.ralronia.aegis.offline;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Captures download request details: selections, storage folder and notification settings.
 */
public final class DownloadRequest {

    /** Tracks and other items that should be downloaded */
    @NonNull
    public final DownloadSelections downloadSelections;

    /**
     * Local storage folder for the download
     */
    @NonNull
    public final String localStorageFolder;

    /**
     * True to show a download notification
     */
    public final boolean showNotification;

    /**
     * Title to be used in the download notification
     */
    @Nullable
    public final String notificationTitle;

    /**
     * Description to be used in the download notification
     */
    @Nullable
    public final String notificationDescription;

    /**
     * App Gallery app id to be used in download request if not {@code null}
     */
    @Nullable
    public final String appGalleryAppId;

    /**
     * Shows a notification by default, with no title, description or app id.
     */
    public DownloadRequest(@NonNull DownloadSelections downloadSelections, @NonNull String downloadFolder) {
        this(downloadSelections, downloadFolder, true, null, null, null);
    }

    private DownloadRequest(@NonNull DownloadSelections downloadSelections, @NonNull String localStorageFolder, boolean showNotification, @Nullable String notificationTitle, @Nullable String notificationDescription, @Nullable String appGalleryAppId) {
        this.downloadSelections = downloadSelections;
        this.localStorageFolder = localStorageFolder;
        this.showNotification = showNotification;
        this.notificationTitle = notificationTitle;
        this.notificationDescription = notificationDescription;
        this.appGalleryAppId = appGalleryAppId;
    }

    /**
     * There is no setter for showNotification, so requests built here always have it true, as
     * the two-argument DownloadRequest constructor does. appGalleryAppId is always null
     * from the builder.
     */
    public static class Builder {
        private final DownloadSelections selections;
        private final String folder;
        private boolean showNotification = true;
        private String notificationTitle;
        private String notificationDescription;

        /**
         * The folder is an empty string rather than null, so localStorageFolder stays non-null.
         */
        public Builder(@NonNull DownloadSelections selections) {
            this(selections, "");
        }

        /**
         * @deprecated Use {@link #Builder(DownloadSelections)}
         */
        @Deprecated
        public Builder(@NonNull DownloadSelections selections, @NonNull String folder) {
            // Arguments are stored without null checks despite the annotations.
            this.selections = selections;
            this.folder = folder;
        }

        public Builder setNotificationTitle(String title) {
            this.notificationTitle = title;
            return this;
        }

        public Builder setNotificationDescription(String description) {
            this.notificationDescription = description;
            return this;
        }

        public DownloadRequest build() {
            return new DownloadRequest(selections, folder, showNotification, notificationTitle, notificationDescription, null);
        }
    }
}
