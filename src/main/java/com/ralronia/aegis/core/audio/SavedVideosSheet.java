/*
 * Shows a bottom sheet that reports how much space saved downloads use and deletes them in three
 * groups: last played over 7 days ago, over 30 days ago, or all. onViewCreated sets the texts and
 * calls loadMediaItems, which merges two download queries and hands ids and statuses to
 * updateUsageViews. That method drops ids with deletion entries, builds a DownloadUsage from
 * last-played times and fills the size and count views; only then are the delete buttons bound.
 * deleteMedia removes files through the download manager, but the id given as currently playing is
 * only given a deletion entry and a delayed worker, and the views are then recomputed from the
 * stored lists.
 */
package com.ralronia.aegis.core.audio;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.binding.ClearStorageSheetBinding;
import com.ralronia.aegis.core.config.PlayerUtils;
import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.workers.DeleteOfflineMediaWorker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SavedVideosSheet extends BottomSheetDialogFragment {
    private ClearStorageSheetBinding binding;
    /**
     * Ids counted in the current stats, after ids with deletion entries are removed; deleteMedia
     * shrinks it and recomputes from it.
     */
    private final List mediaIds = new ArrayList<>();
    /**
     * Merged statuses from the last load, kept so deleteMedia can recompute without querying
     * again; ids no longer in mediaIds are skipped by categorizeDownloads.
     */
    private final List downloadStatuses = new ArrayList<>();
    /**
     * Null until the first load finishes, which is why the click handlers check it.
     */
    private DownloadUsage usageStats;
    private VdoDownloadManager downloadManager;
    /**
     * Id passed in the arguments; null when the argument is missing, in which case deleteMedia
     * removes every selected id at once.
     */
    private String currentMediaId;

    /**
     * Sums bytes and collects ids per age group in one pass over the statuses; a fresh instance is
     * built on each update, so totals never carry over.
     */
    private static class DownloadUsage {
        private final List allMediaIds = new ArrayList<>();
        private final List weekUnusedIds = new ArrayList<>();
        private final List monthUnusedIds = new ArrayList<>();
        /**
         * Media id to last-played Date; ids without an entry count only toward the totals.
         */
        private final Map lastPlayedTimes;
        private long totalBytes = 0, weekUnusedBytes = 0, monthUnusedBytes = 0;

        public DownloadUsage(Map lastPlayedTimes) {
            this.lastPlayedTimes = lastPlayedTimes;
        }

        /**
         * Whole days from the last play to now, truncated: 7 days 23 hours gives 7, which is not
         * above 7. A play time in the future gives a negative count, and a failed parse returns
         * Integer.MAX_VALUE, which puts the item in both unused groups.
         */
        private long daysSince(Date playbackTime) {
            Calendar thisCalendar = Calendar.getInstance();

            // Round-trip through the format to drop the milliseconds of the current time
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String dateString = inputFormat.format(thisCalendar.getTime());
            Date now = null;
            try {
                now = inputFormat.parse(dateString);
            } catch (ParseException e) {
                VdoUtils.logError("csbsf", Log.getStackTraceString(e));
            }
            if (now == null)
                return Integer.MAX_VALUE;

            long diff = now.getTime() - playbackTime.getTime();

            return diff / 1000 / 60 / 60 / 24;
        }

        /**
         * Only statuses whose id is in existing are counted. Since any count above 30 is also
         * above 7, each month-unused item is also in the week group and its bytes are in both
         * sums. A status listed twice is counted twice.
         */
        public void categorizeDownloads(List statuses, List existing) {
            for (Object entry : statuses) {
                DownloadStatus status = (DownloadStatus) entry;
                if (!existing.contains(status.mediaInfo.mediaId))
                    continue;
                Date lastPlayed = (Date) lastPlayedTimes.get(status.mediaInfo.mediaId);

                if (lastPlayed != null) {
                    long daysSinceLastPlayback = daysSince(lastPlayed);
                    if (daysSinceLastPlayback > 7) {
                        weekUnusedBytes += status.bytesDownloaded;
                        weekUnusedIds.add(status.mediaInfo.mediaId);
                    }
                    if (daysSinceLastPlayback > 30) {
                        monthUnusedBytes += status.bytesDownloaded;
                        monthUnusedIds.add(status.mediaInfo.mediaId);
                    }
                }

                totalBytes += status.bytesDownloaded;
                allMediaIds.add(status.mediaInfo.mediaId);
            }
        }

        public String getWeekUnusedSize() {
            return formatSize(weekUnusedBytes);
        }

        public String getMonthUnusedSize() {
            return formatSize(monthUnusedBytes);
        }

        public String getTotalSize() {
            return formatSize(totalBytes);
        }

        /**
         * The largest unit with a value of at least 1 is chosen from the exact size, which is then
         * rounded to one decimal. For example, 629,145,600 bytes is shown as "600.0 MB". Under 52
         * bytes shows "0.0 KB".
         */
        public String formatSize(long size) {
            double sizeInKb = size / 1024.0;
            double sizeInMb = sizeInKb / 1024.0;
            double sizeInGb = sizeInMb / 1024.0;

            if (sizeInGb >= 1)
                return Math.round(sizeInGb * 10) / 10.0 + " GB";

            return (sizeInMb >= 1) ? Math.round(sizeInMb * 10) / 10.0 + " MB" : Math.round(sizeInKb * 10) / 10.0 + " KB";
        }

        public List getMonthUnusedIds() {
            return monthUnusedIds;
        }

        public List getWeekUnusedIds() {
            return weekUnusedIds;
        }

        public List getAllIds() {
            return allMediaIds;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        binding = ClearStorageSheetBinding.inflate(inflater, container, false);

        // The layout direction PlayerUtils resolves from the activity window's direction is set on
        // the root so the sheet follows it.
        int rtlValue = PlayerUtils.INSTANCE.resolveCustomInt(requireContext(), requireActivity().getWindow().getDecorView().getLayoutDirection());
        ((View) binding.getRoot())
                .setBackgroundResource(R.drawable.vdo_rounded_dialog);
        binding.getRoot().setLayoutDirection(rtlValue);

        return binding.getRoot();
    }

    @Override
    public int getTheme() {
        return R.style.NoBackgroundDialogTheme;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), getTheme());
        // Opening expanded shows the whole sheet at once instead of the peek height.
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        downloadManager = VdoDownloadManager.getInstance(requireContext());
        binding.closeIcon.setOnClickListener(v -> dismiss());

        // requireArguments throws if the fragment was created without arguments.
        currentMediaId = requireArguments().getString("current_playing_media_id");

        // Each text is looked up by a key, with a string resource passed alongside it.
        String clearOfflineVideosTitle = PlayerUtils.INSTANCE.getLocalizedString(requireContext(), "CLEAR_OFFLINE_VIDEOS", R.string.vdo_clear_storage);
        binding.titleText.setText(clearOfflineVideosTitle);

        String manageYourSavedVideoFilesSubTitle = PlayerUtils.INSTANCE.getLocalizedString(requireContext(), "MANAGE_YOUR_SAVED_VIDEO_FILES", R.string.vdo_manage_your_saved_video_files);
        binding.subtitleText.setText(manageYourSavedVideoFilesSubTitle);

        String deleteVideosUnusedFromLast7DaysTitle = PlayerUtils.INSTANCE.getLocalizedString(requireContext(), "DELETE_VIDEOS_UNUSED_FROM_LAST_7_DAYS", R.string.vdo_delete_videos_unused_from_last_7_days);
        binding.lastSevenDaysText.setText(deleteVideosUnusedFromLast7DaysTitle);

        String savedFilesTitle = PlayerUtils.INSTANCE.getLocalizedString(requireContext(), "SAVED_FILES", R.string.vdo_saved_file_s);
        binding.savedVideoText.setText(savedFilesTitle);

        String usedSpaceTitle = PlayerUtils.INSTANCE.getLocalizedString(requireContext(), "USED_SPACE", R.string.vdo_used_space);
        binding.usedSpaceText.setText(usedSpaceTitle);

        String deleteVideosUnusedFromOneMonthTitle = PlayerUtils.INSTANCE.getLocalizedString(requireContext(), "DELETE_VIDEOS_UNUSED_FROM_LAST_ONE_MONTH", R.string.vdo_delete_videos_unused_from_last_one_month);
        binding.deleteUnusedText.setText(deleteVideosUnusedFromOneMonthTitle);

        String deleteAllSavedVideosTitle = PlayerUtils.INSTANCE.getLocalizedString(requireContext(), "DELETE_ALL_SAVED_VIDEOS", R.string.vdo_delete_all_saved_videos);
        binding.deleteAllText.setText(deleteAllSavedVideosTitle);

        // Called last, as it uses downloadManager set above and the bound views.
        loadMediaItems();
    }

    public void loadMediaItems() {
        // Saved items are fetched first and then the general query. Items of the second result not
        // already saved are appended to the first list, so both sets feed one status list.
        downloadManager.getSavedMediaItems(new VdoDownloadManager.Query(), complete -> downloadManager.query(new VdoDownloadManager.Query(), statuses -> {
            List listedIds = new ArrayList<>();
            for (Object entry : complete) {
                DownloadStatus status = (DownloadStatus) entry;
                listedIds.add(status.mediaInfo.mediaId);
            }
            for (Object entry : statuses) {
                DownloadStatus status = (DownloadStatus) entry;
                if (listedIds.contains(status.mediaInfo.mediaId)) continue;
                listedIds.add(status.mediaInfo.mediaId);
                complete.add(status);
            }
            // complete has been extended in place, so the status list passed on is the query's own
            // list; listeners are bound only once the first stats exist.
            updateUsageViews(listedIds, complete);
            bindClickListeners();
        }));
    }

    /**
     * A deletion entry makes getPlayingMediaIds return this id, so updateUsageViews leaves it out
     * of every count and group.
     */
    public void hideMedia(String mediaId) {
        DbAdapter dbAdapter = DbAdapter.getInstance(requireContext());
        dbAdapter.insertDeletionEntry(mediaId, true);
    }

    public void scheduleMediaDeletion(String mediaId) {
        hideMedia(mediaId);

        // Empty constraints put no conditions on when the worker may run.
        Constraints constraints = new Constraints.Builder().build();

        Data data = new Data.Builder()
                .putString("media_id", mediaId)
                .build();

        OneTimeWorkRequest deletionWork;
        // The worker gets the id under media_id, starts after 30 minutes and, when retried, waits
        // a delay growing linearly from 30 minutes. The tag holds the id, so each media item's
        // deletion work can be told apart.
        deletionWork = new OneTimeWorkRequest.Builder(DeleteOfflineMediaWorker.class)
                .addTag(String.format(Locale.US, "deletingSavedMedia_%s", mediaId))
                .setConstraints(constraints)
                .setInputData(data)
                .setInitialDelay(30, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.MINUTES)
                .build();

        WorkManager
                .getInstance(requireContext())
                .enqueue(deletionWork);
    }

    public void bindClickListeners() {
        // The handlers pass the stats' own lists, which deleteMedia may change; the stats are
        // rebuilt right after, so the change does not reach later counts.
        binding.deleteLast7Icon.setOnClickListener(v -> {
            if (usageStats != null)
                deleteMedia(usageStats.getWeekUnusedIds());
        });

        binding.deleteLastMonthIcon.setOnClickListener(v -> {
            if (usageStats != null)
                deleteMedia(usageStats.getMonthUnusedIds());
        });

        binding.deleteAllIcon.setOnClickListener(v -> {
            if (usageStats != null)
                deleteMedia(usageStats.getAllIds());
        });
    }

    public void updateUsageViews(List mediaIds, List downloadStatuses) {
        // Mutates the caller's list: ids with deletion entries, such as hidden media, are dropped
        // before anything is counted.
        mediaIds.removeAll(getPlayingMediaIds());
        // The fields are cleared before copying from the arguments, so callers must pass copies,
        // not these fields.
        this.mediaIds.clear();
        this.mediaIds.addAll(mediaIds);
        this.downloadStatuses.clear();
        this.downloadStatuses.addAll(downloadStatuses);

        // Last-played times are fetched only for the remaining ids.
        Map lastPlayedTimes = downloadManager.getMediaIdLastPlayedTimeMap((String[]) this.mediaIds.toArray(new String[0]));
        usageStats = new DownloadUsage(lastPlayedTimes);
        usageStats.categorizeDownloads(downloadStatuses, this.mediaIds);
        binding.videoSize7Text.setText(usageStats.getWeekUnusedSize());
        binding.videoSizeOneMonthText.setText(usageStats.getMonthUnusedSize());
        binding.videoSizeAllText.setText(usageStats.getTotalSize());
        // Both total views show the same value.
        binding.totalSizeText.setText(usageStats.getTotalSize());

        String singularVideo = PlayerUtils.INSTANCE.getLocalizedString(requireContext(), "VIDEO", R.string.vdo_video);
        String pluralVideos = PlayerUtils.INSTANCE.getLocalizedString(requireContext(), "VIDEOS", R.string.vdo_videos);

        // Count labels use the singular word only for exactly 1; 0 and 2 both take the plural.
        binding.savedFilesCountText.setText(String.format(Locale.US, "%s", usageStats.allMediaIds.size()));
        int sevenDaysFilesCount = usageStats.weekUnusedIds.size();
        binding.lastSevenDaysCountText.setText(String.format(Locale.US, "%s %s", sevenDaysFilesCount, sevenDaysFilesCount != 1 ? pluralVideos : singularVideo));
        int monthFilesCount = usageStats.monthUnusedIds.size();
        binding.lastMonthCountText.setText(String.format(Locale.US, "%s %s", monthFilesCount, monthFilesCount != 1 ? pluralVideos : singularVideo));
        int totalFilesCount = usageStats.allMediaIds.size();
        binding.filesCountText.setText(String.format(Locale.US, "%s %s", totalFilesCount, totalFilesCount != 1 ? pluralVideos : singularVideo));
    }

    /**
     * The given list is changed by this method.
     */
    public void deleteMedia(List mediaIds) {
        // The media currently playing is hidden now and deleted later by a worker
        if (currentMediaId != null && mediaIds.contains(currentMediaId)) {
            // Removing it first keeps downloadManager.remove from deleting the playing file now;
            // the deletion entry set by scheduleMediaDeletion then keeps it out of the recomputed
            // stats.
            mediaIds.remove(currentMediaId);
            scheduleMediaDeletion(currentMediaId);
        }
        downloadManager.remove((String[]) mediaIds.toArray(new String[0]));
        // Statuses are not pruned; the deleted ids drop out because categorizeDownloads skips ids
        // not in mediaIds.
        this.mediaIds.removeAll(mediaIds);
        // Copies are passed because updateUsageViews clears these same fields before adding from
        // its arguments; passing the fields would leave them empty.
        updateUsageViews(new ArrayList(this.mediaIds), new ArrayList(downloadStatuses));
    }

    /**
     * Returns the ids that have deletion entries, such as those written by hideMedia.
     */
    private List getPlayingMediaIds() {
        DbAdapter dbAdapter = DbAdapter.getInstance(requireContext());
        return dbAdapter.getDeletionEntryIds();
    }
}
