/*
 * A mutable subtitle cue holding an id, a start and end time, and its text as a list of lines;
 * getText joins those lines with single spaces. The copy constructor gives the copy its own line
 * list, while setLines keeps the list it is given, so later changes to that list show in the cue.
 */
package com.ralronia.aegis.player.internal.subtitle;

import java.util.ArrayList;
import java.util.List;

public class SubtitleCue {
  private String cueId;
  private long startTime;
  private long endTime;
  private List<String> lines;

  /**
   * The line list is copied, so adding or removing lines on the copy leaves the source cue
   * unchanged; the strings themselves are shared.
   */
  public SubtitleCue(SubtitleCue cue) {
    this.cueId = cue.getId();
    this.startTime = cue.getStartTime();
    this.endTime = cue.getEndTime();
    this.lines = new ArrayList<>(cue.getLines());
  }

  /**
   * Starts with an empty line list, so getText returns an empty string until setLines is called.
   */
  protected SubtitleCue() {
    lines = new ArrayList<>();
  }

  public void setStartTime(final long startTime) {
    this.startTime = startTime;
  }

  public void setEndTime(final long endTime) {
    this.endTime = endTime;
  }

  public void setLines(final List<String> lines) {
    this.lines = lines;
  }

  public String getId() {
    return cueId;
  }

  public void setId(final String cueId) {
    this.cueId = cueId;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public List<String> getLines() {
    return lines;
  }

  /**
   * Example: lines ["Hello", "world"] give "Hello world"; no trailing space is added after the
   * last line.
   */
  public String getText() {
    String[] linesArray = this.lines.toArray(new String[this.lines.size()]);
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < linesArray.length; i++) {
      text.append(linesArray[i]);
      if (i < linesArray.length - 1) {
        text.append(" ");
      }
    }
    return text.toString();
  }
}
