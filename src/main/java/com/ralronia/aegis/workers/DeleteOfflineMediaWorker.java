/*
 * Removes one downloaded media item, named by the "media_id" input, but only once the database
 * reports it can be deleted. Otherwise it asks WorkManager to retry later. On deletion it removes
 * the media through the download manager first and then drops its pending-deletion entry.
 */
package com.ralronia.aegis.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.offline.VdoDownloadManager;

public class DeleteOfflineMediaWorker extends Worker {

    private final String mediaId;

    public DeleteOfflineMediaWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // Read once at construction. It is null when the input data has no "media_id".
        mediaId = workerParams.getInputData().getString("media_id");
    }

    @NonNull
    @Override
    public Result doWork() {
        DbAdapter dba = DbAdapter.getInstance(getApplicationContext());
        VdoDownloadManager downloadManager = VdoDownloadManager.getInstance(getApplicationContext());

        // delete media if ready to be deleted
        if(dba.canDelete(mediaId)) {
            downloadManager.remove(mediaId);
            // remove entry from deletions db table
            dba.deleteDeletionEntry(mediaId);
            return Result.success();
        } else {
            // Retry makes WorkManager run this work again later under its backoff policy.
            return Result.retry();
        }
    }
}
