/*
 * Collects subtitle cues in insertion order; getCues returns the live list, so changes made by
 * callers show up here.
 */
package com.ralronia.aegis.core.subtitle;

import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;

import java.util.ArrayList;
import java.util.List;

public class SubtitleCueList {
    private List<SubtitleCue> cues;

    public SubtitleCueList()
    {
        cues = new ArrayList<>();
    }

    public void addCue(SubtitleCue cue)
    {
        cues.add(cue);
    }

    public List<SubtitleCue> getCues()
    {
        return cues;
    }
}
