/*
 * Shows a bottom sheet that fetches the download options for one media item and lets the user
 * choose a track to download. After the view is created, fetchOptions runs on its own
 * HandlerThread, picks a persisted token or the given mediaId as the access credential, and asks
 * OptionsDownloader for options. The callback swaps the loading layout for the scroll view and
 * adds one radio button per video track. The shared selectedTrackIndexes list starts with the
 * first audio track and changes with each radio check; the download button passes the sorted
 * indexes, the fetched options and the usingToken flag to DownloadListener, then dismisses.
 */
package com.ralronia.aegis.core.audio;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.binding.OptionSelectorBinding;
import com.ralronia.aegis.core.config.ErrorMessageProvider;
import com.ralronia.aegis.core.config.PlayerUtils;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.OptionsDownloader;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class OptionSelectorDialog extends BottomSheetDialogFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Both listeners are used only in fetchOptions to look up a persisted token by video id; when
     * both are set, the V2 lookup runs second and its result replaces the first.
     */
    private final VdoPlayerUIFragment.OnSaveOfflineListener offlineListener;
    private final VdoPlayerUIFragment.OnSaveOfflineListenerV2 offlineListenerV2;
    public interface DownloadListener {
        void onDownload(DownloadOptions downloadOptions, int[] downloadIndexes, boolean usingToken);
    }
    private String otp;
    /**
     * Holds Integer positions into downloadOptions.availableTracks; filled by populateTracks and
     * onCheckedChanged, emptied by clearSelection.
     */
    private final List selectedTrackIndexes = new ArrayList<>();
    private DownloadListener downloadListener;
    private String playbackToken;
    private String mediaId;
    private OptionSelectorBinding binding;
    private DownloadOptions downloadOptions;
    /**
     * Set by showOptions before any labels are built, because buildTrackLabel reads it to estimate
     * each track's size.
     */
    private long duration;
    /**
     * Written on the handler thread in fetchOptions and later passed as-is to onDownload.
     */
    private Boolean usingToken = false;
    /**
     * Created per fetchOptions call and quit in onDestroy.
     */
    private HandlerThread handlerThread;

    /**
     * Receives the result of the OptionsDownloader request started in fetchOptions.
     */
    OptionsDownloader.Callback optionsCallback = new OptionsDownloader.Callback() {
        @Override
        public void onOptionsReceived(DownloadOptions options) {
            Log.i("OptionSelectorDialog", "onOptionsReceived");
            binding.scrollView.setVisibility(View.VISIBLE);
            binding.progressLayout.setVisibility(View.GONE);
            // requireContext inside showOptions throws IllegalStateException once the fragment is
            // detached, so a late result is logged instead of crashing.
            try {
                showOptions(options, options.mediaInfo.duration);
            } catch (IllegalStateException e) {
                VdoUtils.logError("OptionSelectorDialog", Log.getStackTraceString(e));
            }
        }

        @Override
        public void onOptionsNotReceived(ErrorDescription error) {
            String message = "onOptionsNotReceived : " + error.toString();
            Log.e("OptionSelectorDialog", message);
            // The error is shown before dismiss, since requireContext would fail after the
            // fragment is detached.
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
            dismiss();
        }
    };

    /**
     * Only stores the arguments; the network fetch waits until onViewCreated so that binding
     * exists when the callback uses it.
     */
    public OptionSelectorDialog(String mediaId, String otp, String playbackToken, DownloadListener downloadListener, VdoPlayerUIFragment.OnSaveOfflineListenerV2 offlineListenerV2, VdoPlayerUIFragment.OnSaveOfflineListener offlineListener) {
        this.downloadListener = downloadListener;
        this.mediaId = mediaId;
        this.otp = otp;
        this.playbackToken = playbackToken;
        this.offlineListener = offlineListener;
        this.offlineListenerV2 = offlineListenerV2;
    }

    /**
     * Resolves the theme's selectableItemBackground to a resource id (0 if the theme lacks it) and
     * recycles the TypedArray at once. No audio buttons are created: the first audio track is
     * preselected and also serves as the reference added to every video label.
     */
    private void populateTracks(ViewGroup layout, Context context, Track[] trackArray) {
        final TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        final int selectorBackground = ta.getResourceId(0, 0);
        ta.recycle();

        int[] audioIndexes = getTrackIndexesByType(trackArray, Track.TYPE_AUDIO);
        Log.i("OptionSelectorDialog", audioIndexes.length + " audio tracks at " + Arrays.toString(audioIndexes));
        // Example: types [video, audio, audio] give audioIndexes [1, 2], so index 1 is preselected
        // alongside whichever video the user checks.
        if (audioIndexes.length != 0)
            selectedTrackIndexes.add(audioIndexes[0]);  // add default selection

        // Despite the name, this is simply the first audio track in array order; null when there
        // is none.
        Track maxBitrateAudioTrack = (audioIndexes.length != 0) ? trackArray[audioIndexes[0]] : null;

        int[] videoIndexes = getTrackIndexesByType(trackArray, Track.TYPE_VIDEO);
        Log.i("OptionSelectorDialog", videoIndexes.length + " video tracks at " + Arrays.toString(videoIndexes));
        addTrackButtons(binding.videoGroup, selectorBackground, trackArray, videoIndexes, maxBitrateAudioTrack);
    }

    /**
     * Tags each button with its position in trackArray so onCheckedChanged can map a check back to
     * a track index.
     */
    private void addTrackButtons(ViewGroup viewGroup, int selectorBackground, Track[] trackArray, int[] indexes, Track refAudioTrack) {
        for (int index : indexes) {
            Track track = trackArray[index];
            RadioButton radioButton = new RadioButton(requireContext());
            radioButton.setText(buildTrackLabel(requireContext(), track, refAudioTrack, duration));
            radioButton.setBackgroundResource(selectorBackground);
            radioButton.setTag(index);
            radioButton.setPadding(10, 10, 10, 10);
            radioButton.setOnCheckedChangeListener(this);
            viewGroup.addView(radioButton);
        }

        // if no video option available, show audio only option
        if (indexes.length == 0 && refAudioTrack != null) {
            RadioButton radioButton = new RadioButton(requireContext());
            radioButton.setText(buildTrackLabel(requireContext(), refAudioTrack, null, duration));
            radioButton.setBackgroundResource(selectorBackground);
            radioButton.setTag(Arrays.asList(trackArray).indexOf(refAudioTrack));
            radioButton.setPadding(10, 10, 10, 10);
            radioButton.setOnCheckedChangeListener(this);
            viewGroup.addView(radioButton);
        }
    }

    /**
     * Returns matching positions in ascending order, or an empty array when no track has the type.
     */
    private static int[] getTrackIndexesByType(Track[] trackArray, int trackType) {
        List<Integer> indexesList = new ArrayList<>();
        for (int i = 0; i < trackArray.length; i++) {
            if (trackType == trackArray[i].type) {
                indexesList.add(i);
            }
        }
        int[] indexArray = new int[indexesList.size()];
        for (int i = 0; i < indexesList.size(); i++) {
            indexArray[i] = indexesList.get(i);
        }
        return indexArray;
    }

    /**
     * Both numbers use the combined video and audio bitrate. Example: 800000 + 128000 = 928000,
     * and 928000 / 1024 with integer division shows 906 kbps.
     */
    private static String buildTrackLabel(Context context, Track track, Track audioTrack, long duration) {
        String buffer = "";
        int audioBitrate = 0;
        if (audioTrack != null) {
            audioBitrate = audioTrack.bitrate;
        }
        buffer += ErrorMessageProvider.getInstance(context).translate("BITRATE", "Bitrate") + " : " + (track.bitrate + audioBitrate)/1024  + " kbps, ";
        buffer += ErrorMessageProvider.getInstance(context).translate("SIZE", "Size") + " : " + PlayerUtils.INSTANCE.formatFileSize(track.bitrate + audioBitrate, duration);
        return buffer;
    }

    /**
     * Emptying the list first means nothing is downloaded when the sheet is closed.
     */
    private void clearSelection() {
        selectedTrackIndexes.clear();
        dismiss();
    }

    /**
     * An empty selection only shows a toast and leaves the sheet open, so the user can still pick
     * a track.
     */
    private void downloadSelected() {
        if (selectedTrackIndexes.size() < 1) {
            Toast.makeText(requireContext(), PlayerUtils.INSTANCE.getLocalizedString(requireContext(), "SELECT_ANY_ONE_TRACK_TO_DOWNLOAD", R.string.vdo_select_any_one_track_to_download), Toast.LENGTH_LONG).show();
            return;
        }

        // Unboxes the raw list into int[]; sorting turns a selection made as [4, 1] into [1, 4] no
        // matter which order the clicks came in.
        int[] trackIndexes = new int[selectedTrackIndexes.size()];
        for (int i = 0; i < selectedTrackIndexes.size(); i++) {
            int index = (int) selectedTrackIndexes.get(i);
            trackIndexes[i] = index;
        }
        Arrays.sort(trackIndexes);
        downloadListener.onDownload(downloadOptions, trackIndexes, usingToken);
        dismiss();
    }

    /**
     * mediaId is the default access token. videoId is decoded from otp; if decoding throws, both
     * videoId and persistedOtp stay null and the mediaId path is used.
     */
    void fetchOptions(final String mediaId, String otp, final String playbackToken) {
        // Do a deferred operation with the Handler.
        handlerThread = new HandlerThread("OptionSelectorDialog");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(() -> {
            String accessToken = mediaId;
            String persistedOtp = null;
            String videoId = null;
            try {
                videoId = VdoUtils.decodeVideoId(otp);
                if(offlineListener != null){
                    persistedOtp = offlineListener.retrievePersistableOtp(videoId);
                }
                if(offlineListenerV2 != null){
                    persistedOtp = offlineListenerV2.retrievePersistableToken(videoId);
                }
            } catch (UnsupportedEncodingException | JSONException e) {
                VdoUtils.logError("OptionSelectorDialog", Log.getStackTraceString(e));
            }
            // usingToken is true only when a listener returned a token, and that token then
            // replaces mediaId.
            usingToken = (persistedOtp != null);
            if (usingToken) {
                accessToken = persistedOtp;
            }
            try {
                // A JWT credential needs the decoded videoId, so a null one throws and reaches the
                // catch below, where it is only logged. Any other credential is sent together with
                // the otp.
                if (VdoUtils.isJwtToken(accessToken)) {
                    if (videoId == null) {
                        throw new IllegalArgumentException("Invalid media id");
                    }
                    OptionsDownloader optionsDownloader = new OptionsDownloader(requireContext());
                    optionsDownloader.downloadOptionsWithToken(accessToken, videoId, playbackToken, optionsCallback);
                } else {
                    OptionsDownloader optionsDownloader = new OptionsDownloader(requireContext());
                    optionsDownloader.downloadOptionsWithOtp(accessToken, otp, playbackToken, optionsCallback);
                }
            } catch (Exception e) {
                Log.e("OptionSelectorDialog", Log.getStackTraceString(e));
            }
        });
    }

    /**
     * The duration is stored before populateTracks runs because the labels it builds read the
     * field.
     */
    void showOptions(DownloadOptions options, long duration) {
        downloadOptions = options;
        this.duration = duration;
        // binding.getRoot() is passed as the layout, but the buttons are actually added to
        // binding.videoGroup.
        populateTracks(binding.getRoot(), requireContext(), downloadOptions.availableTracks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        binding = OptionSelectorBinding.inflate(inflater, container, false);
        // Derives the sheet's layout direction from the activity's decor view through
        // resolveCustomInt.
        int customDirection = PlayerUtils.INSTANCE.resolveCustomInt(requireContext(), requireActivity().getWindow().getDecorView().getLayoutDirection());
        binding.getRoot().setBackgroundResource(R.drawable.vdo_rounded_dialog);
        binding.getRoot().setLayoutDirection(customDirection);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.titleText.setText(PlayerUtils.INSTANCE.getLocalizedString(requireContext(), "AVAILABLE_TRACKS", R.string.vdo_available_tracks));
        binding.msgText.setText(PlayerUtils.INSTANCE.getLocalizedString(requireContext(), "SELECT_AUDIO_AND_VIDEO_TRACK", R.string.vdo_select_an_audio_and_video_track));
        binding.audioTracksText.setText(PlayerUtils.INSTANCE.getLocalizedString(requireContext(), "AUDIO_TRACKS", R.string.vdo_audio_tracks));
        binding.videoTracksText.setText(PlayerUtils.INSTANCE.getLocalizedString(requireContext(), "SELECT_ANY_ONE_TO_DOWNLOAD", R.string.vdo_select_any_one_to_download));
        binding.downloadButton.setText(PlayerUtils.INSTANCE.getLocalizedString(requireContext(), "DOWNLOAD", R.string.vdo_download));
        binding.loadingText.setText(PlayerUtils.INSTANCE.getLocalizedString(requireContext(), "LOADING", R.string.vdo_loading));
        // The loading layout stays visible until onOptionsReceived swaps it for the scroll view.
        binding.progressLayout.setVisibility(View.VISIBLE);
        binding.scrollView.setVisibility(View.GONE);

        binding.closeButton.setOnClickListener(v -> clearSelection());
        binding.downloadButton.setOnClickListener(v -> downloadSelected());

        try {
            // Any exception thrown while starting the fetch is logged, and the sheet stays in its
            // loading state.
            fetchOptions(mediaId, otp, playbackToken);
        } catch (Exception e) {
            Log.e("OptionSelectorDialog", Log.getStackTraceString(e));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            // quitSafely lets messages already due run before the looper stops; a fetch that never
            // started leaves handlerThread null.
            handlerThread.quitSafely();
        }
    }

    @Override
    public int getTheme() {
        return R.style.NoBackgroundDialogTheme;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), getTheme());
        // Opens fully expanded instead of at the collapsed peek height.
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        return dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isSelected) {
        if (button instanceof android.widget.RadioButton) {
            android.widget.RadioButton radioButton = (android.widget.RadioButton) button;
            int selectedIndex = (int) radioButton.getTag();
            if (!radioButton.isChecked()) {
                // Casting to Integer selects List.remove(Object); with a plain int, remove would
                // delete by list position.
                selectedTrackIndexes.remove((Integer) selectedIndex);
            } else {
                if (!selectedTrackIndexes.contains((Integer) selectedIndex)) {
                    selectedTrackIndexes.add((Integer) selectedIndex);
                }
            }
        }
    }
}
