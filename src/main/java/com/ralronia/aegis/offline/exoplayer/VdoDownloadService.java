/*
 * Runs media downloads as a media3 DownloadService that takes its DownloadManager and notification
 * helper from DownloadUtil. While downloads run, getForegroundNotification turns the current
 * Download list into DownloadStatus values for a progress notification. A DownloadNotifier
 * attached to the manager posts a separate notification each time a download completes or fails.
 */
package com.ralronia.aegis.offline.exoplayer;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;

import androidx.media3.common.util.NotificationUtil;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.PlatformScheduler;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.offline.DownloadStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * A service for downloading media
 */
public class VdoDownloadService extends DownloadService {


    /**
     * Listens to the download manager and posts a final-state notification for each completed or
     * failed download, each under a fresh id.
     */
    private static final class DownloadNotifier implements DownloadManager.Listener{
        private final Context context;
        private final VdoDownloadNotificationHelper notificationHelper;

        /**
         * Starts at 2 from getDownloadManager and grows by one per posted notification, so ids
         * stay clear of foreground notification id 1 and earlier end-state notifications are not
         * replaced.
         */
        private int nextNotificationId;

        public DownloadNotifier(Context context, VdoDownloadNotificationHelper notificationHelper, int firstNotificationId) {
            this.context = context.getApplicationContext();
            this.notificationHelper = notificationHelper;
            nextNotificationId = firstNotificationId;
        }

        @Override
        public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
            Notification notification;

            DownloadStatus downloadStatus = DownloadStatus.getDownloadStatus(download);
            switch (download.state) {
                case Download.STATE_COMPLETED:
                    notification = notificationHelper.buildDownloadCompletedNotification(context, downloadStatus);
                    break;

                case Download.STATE_FAILED:
                    notification = notificationHelper.buildDownloadFailedNotification(context, downloadStatus);
                    break;
                // Every other state posts nothing from this listener.
                default:
                    return;
            }
            NotificationUtil.setNotification(context, nextNotificationId++, notification);
        }
    }

    private static boolean isAppForeground() {
        android.app.ActivityManager.RunningAppProcessInfo myProcess = new android.app.ActivityManager.RunningAppProcessInfo();
        android.app.ActivityManager.getMyMemoryState(myProcess);
        // Reads the importance of this process; only a value matching
        // RunningAppProcessInfo.IMPORTANCE_FOREGROUND counts as foreground.
        final boolean isForeground = myProcess.importance == 100;
        return isForeground;
    }

    public VdoDownloadService() {
        // The foreground notification id is chosen once, at construction: 1 when the process is in
        // the foreground, otherwise 0, which DownloadService treats as running without a
        // foreground notification. No channel description is given (0).
        super(isAppForeground() ? 1 : 0,
                DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                "download_channel",
                R.string.exo_download_notification_channel_name,
                0);
    }

    @Override
    protected DownloadManager getDownloadManager() {
        DownloadManager downloadManager = DownloadUtil.getDownloadManager(this);
        VdoDownloadNotificationHelper notificationHelper = DownloadUtil.getNotificationHelper(this);
        downloadManager.addListener(new DownloadNotifier(this, notificationHelper, 2));
        return downloadManager;
    }

    @Override
    protected PlatformScheduler getScheduler() {
        // Below API 21 no scheduler is returned; otherwise jobs are scheduled under job id 1.
        return Util.SDK_INT >= 21 ? new PlatformScheduler(this, 1) : null;

    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
        // Converts each Download into a DownloadStatus so the helper can summarise them in one
        // progress notification.
        List<DownloadStatus>downloadStatuses = new ArrayList<>();
        for (Download download : downloads) {
            downloadStatuses.add(DownloadStatus.getDownloadStatus(download));
        }
        return DownloadUtil.getNotificationHelper(this).buildProgressNotification(
                this,
                downloadStatuses);
    }
}
