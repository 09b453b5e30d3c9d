/*
 * Builds Android notifications for offline video downloads from DownloadStatus values, using one
 * shared NotificationCompat.Builder. buildProgressNotification reduces a list of statuses to a
 * title, an average percentage and an indeterminate flag, and shows them in an ongoing progress
 * notification. The completed and failed builders go through buildEndStateNotification, which
 * gives a dismissible notification with no progress bar. Every path ends in buildNotification,
 * which sets each builder field it uses again before calling build.
 */
package com.ralronia.aegis.offline.exoplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;

import com.ralronia.aegis.R;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;

import java.util.List;

/**
 * Helper for creating download notifications.
 *
 */
public class VdoDownloadNotificationHelper {

    /**
     * Marks that no title should be shown; buildNotification turns this value into a null content
     * title instead of looking up a resource.
     */
    @StringRes
    private static final int NULL_STRING_ID = 0;

    /**
     * Reused by every build call, so a field keeps its value from the previous notification unless
     * buildNotification sets it again.
     */
    private final NotificationCompat.Builder notificationBuilder;

    /**
     * @param context A context.
     * @param channelId The id of the notification channel to use.
     */
    public VdoDownloadNotificationHelper(
            Context context,
            String channelId
    ) {
        notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext(), channelId);
    }

    /**
     * Returns a progress notification for the given downloads.
     *
     * @param context A context.
     * @param downloadStatuses The downloads.
     * @return The notification.
     */
    public Notification buildProgressNotification(
            Context context,
            List<DownloadStatus> downloadStatuses
    ) {

        // These summarise the list: removal tasks only set haveRemoveTasks, restarting and
        // downloading tasks feed the rest, and statuses in any other state are skipped.
        float totalPercentage = 0;
        int downloadingCount = 0;
        boolean allDownloadPercentagesUnknown = true;
        boolean haveDownloadedBytes = false;
        boolean haveDownloadTasks = false;
        boolean haveRemoveTasks = false;
        for (int i = 0; i < downloadStatuses.size(); i++) {
            DownloadStatus dStatus = downloadStatuses.get(i);
            if (dStatus.status == VdoDownloadManager.STATUS_REMOVING) {
                haveRemoveTasks = true;
            } else if (
                    ( dStatus.status == VdoDownloadManager.STATUS_RESTARTING) ||
                            ( dStatus.status == VdoDownloadManager.STATUS_DOWNLOADING)) {
                haveDownloadTasks = true;
                // A download with an unset percentage still counts in downloadingCount but adds
                // nothing to the total, so it pulls the average down.
                if (dStatus.downloadPercent != DownloadStatus.PERCENTAGE_UNSET) {
                    allDownloadPercentagesUnknown = false;
                    totalPercentage += dStatus.downloadPercent;
                }
                // Tracks whether any active download has received bytes; below, this decides
                // between an indeterminate bar and a 0% bar when no percentage is known.
                haveDownloadedBytes |= dStatus.bytesDownloaded > 0;
                downloadingCount++;
            }
        }

        // Downloading takes precedence over removing in the title; with neither, the notification
        // gets no title.
        int titleStringId = NULL_STRING_ID;
        if (haveDownloadTasks) {
            titleStringId = R.string.exo_download_downloading;
        } else if (haveRemoveTasks) {
            titleStringId = R.string.exo_download_removing;
        }
        int progress = 0;
        // Without active downloads the bar stays indeterminate at 0, for example when only
        // removals are running.
        boolean indeterminate = true;
        if (haveDownloadTasks) {
            // downloadingCount is at least 1 here because haveDownloadTasks is set only alongside
            // its increment. Example: percentages 40 and 80 give (40 + 80) / 2 = 60; 80 and an
            // unset one give 80 / 2 = 40.
            progress = (int) (totalPercentage / downloadingCount);
            indeterminate = allDownloadPercentagesUnknown && haveDownloadedBytes;
        }
        String contentText = null;
        // The body shows only the first status's display title, whatever its state; an empty list
        // gives no message, so no big-text style is set.
        if (downloadStatuses.size() > 0)
            contentText = downloadStatuses.get(0).displayTitle;

        // Progress runs on a 0 to 100 scale; the notification is ongoing and hides its timestamp.
        return buildNotification(
                context,
                R.drawable.vdo_ic_download,
                /* contentIntent= */ null,
                contentText,
                titleStringId,
                100,
                progress,
                indeterminate, true, false);
    }

    /**
     * Returns a notification for a completed download.
     *
     * @param context A context.
     * @param downloadStatus The download.
     * @return The notification.
     */
    public Notification buildDownloadCompletedNotification(Context context,
                                                           DownloadStatus downloadStatus
                                                           ) {

        int titleStringId = R.string.exo_download_completed;
        return buildEndStateNotification(
                context,
                R.drawable.vdo_ic_download_done,
                /* contentIntent= */ null,
                downloadStatus.displayTitle,
                titleStringId);
    }

    /**
     * Returns a notification for a failed download.
     *
     * @param context A context.
     * @param downloadStatus The download.
     * @return The notification.
     */
    public Notification buildDownloadFailedNotification(Context context,
                                                        DownloadStatus downloadStatus
                                                        ) {

        int titleStringId = R.string.exo_download_failed;
        return buildEndStateNotification(
                context,
                R.drawable.vdo_ic_download_done,
                /* contentIntent= */ null,
                downloadStatus.displayTitle,
                titleStringId);
    }

    /**
     * Final-state notifications pass 0 as maximum and current progress with indeterminate off,
     * which removes the progress bar. They are not ongoing and show their timestamp.
     */
    protected Notification buildEndStateNotification(
            Context context,
            @DrawableRes int smallIcon,
            @Nullable PendingIntent contentIntent,
            @Nullable String message,
            @StringRes int titleStringId) {

        return buildNotification(
                context,
                smallIcon,
                contentIntent,
                message,
                titleStringId,
                0,
                0,
                false,
                false,
                true);
    }

    protected Notification buildNotification(
            Context context,
            @DrawableRes int smallIcon,
            @Nullable PendingIntent contentIntent,
            @Nullable String message,
            @StringRes int titleStringId,
            int maxProgress,
            int currentProgress,
            boolean indeterminateProgress,
            boolean ongoing,
            boolean showWhen) {

        notificationBuilder.setSmallIcon(smallIcon);
        // Resolves the title string only when an id was given; passing null clears any title left
        // on the shared builder.
        notificationBuilder.setContentTitle(titleStringId == NULL_STRING_ID ? null : context.getResources().getString(titleStringId));
        notificationBuilder.setContentIntent(contentIntent);
        // A null message clears the style left from an earlier call rather than keeping its old
        // text.
        notificationBuilder.setStyle(message == null ? null : new NotificationCompat.BigTextStyle().bigText(message));
        notificationBuilder.setProgress(maxProgress, currentProgress, indeterminateProgress);
        notificationBuilder.setOngoing(ongoing);
        notificationBuilder.setShowWhen(showWhen);
        return notificationBuilder.build();
    }
}
