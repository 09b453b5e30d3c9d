/*
 * A RecyclerView adapter that lists subtitle cues as rows of start time and text, and passes the
 * cue of a tapped row to CueClickListener. With clipping enabled, setCues keeps only cues lying
 * entirely inside clipStart to clipEnd and shifts their times so the clip start becomes zero. That
 * shift rewrites the times on the caller's SubtitleCue objects, not on copies, and the shifted
 * times are what the rows show and what click handlers receive.
 */
package com.ralronia.aegis.ui.view.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class SubtitleResultAdapter extends RecyclerView.Adapter<SubtitleResultAdapter.ResultViewHolder> {
    private final LayoutInflater inflater;
    private final CueClickListener listener;
    /**
     * Replaced by each setCues call; clearCues empties it in place.
     */
    private List<SubtitleCue> cues = new ArrayList<>();
    private final long clipStart;
    private final long clipEnd;
    private final boolean clippingEnabled;

    public interface CueClickListener {
        void onCueClick(SubtitleCue cue);
    }

    public SubtitleResultAdapter(Context context, boolean clippingEnabled, long clipStart, long clipEnd, CueClickListener cueClickListener) {
        inflater = LayoutInflater.from(context);
        this.clipStart = clipStart;
        this.clipEnd = clipEnd;
        this.clippingEnabled = clippingEnabled;
        listener = cueClickListener;
    }

    public void setCues(List<SubtitleCue> cues) {
        this.cues.clear();
        if (!this.clippingEnabled) {
            // Copied, so a later clear here never empties the caller's list.
            this.cues = new ArrayList<>(cues);
        } else {
            // Example: a clip of 60000–120000 keeps a cue at 65000–68000 and changes it to
            // 5000–8000, while a cue at 118000–125000 is dropped. peek runs after filter, so only
            // kept cues are changed, and the collected list keeps the input order.
            this.cues = cues.parallelStream().filter(cue -> cue.getStartTime() >= clipStart && cue.getEndTime() <= clipEnd)
                    .peek(subtitleCue -> {
                        subtitleCue.setStartTime(subtitleCue.getStartTime() - clipStart);
                        subtitleCue.setEndTime(subtitleCue.getEndTime() - clipStart);
                    }).collect(Collectors.toList());
        }
        // Refreshes every row, because the list is replaced as a whole.
        notifyDataSetChanged();
    }

    public void clearCues() {
        this.cues.clear();
        notifyDataSetChanged();
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = inflater.inflate(R.layout.vdo_subtile_search_result_view, parent, false);
        return new ResultViewHolder(root);
    }

    @Override
    public void onBindViewHolder(ResultViewHolder holder, int position) {
        SubtitleCue cue = cues.get(position);
        long startMs = cue.getStartTime();
        // Example: 3725000 ms shows "01:02:05" and 125000 ms shows "02:05". Hours wrap at 24, so a
        // start of 25 hours shows hour 01.
        long seconds = (startMs / 1000) % 60;
        long minutes = (startMs / 60000) % 60;
        long hours = (startMs / 3600000) % 24;

        holder.subtitleView.setText(String.format(Locale.US, "%s", cue.getText()));

        if (hours > 0) {
            holder.startTimeView.setText(String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds));
        } else {
            holder.startTimeView.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
        }

        // Each bind sets a new click handler bound to this row's current cue.
        holder.rootLayout.setOnClickListener(v -> listener.onCueClick(cue));
    }

    @Override
    public int getItemCount() {
        return cues.size();
    }

    /**
     * Caches the row's views so binding does not repeat findViewById.
     */
    static class ResultViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatTextView startTimeView;
        private final AppCompatTextView subtitleView;
        private final ConstraintLayout rootLayout;

        public ResultViewHolder(View itemView) {
            super(itemView);
            startTimeView = itemView.findViewById(R.id.tv_start_time);
            subtitleView = itemView.findViewById(R.id.tv_subtitle);
            rootLayout = itemView.findViewById(R.id.ll_root);
        }
    }
}
