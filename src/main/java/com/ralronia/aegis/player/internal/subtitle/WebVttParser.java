/*
 * Reads a WebVTT stream line by line as a state machine and builds a SubtitleCueList whose cue
 * times are in milliseconds. The signature line moves the state from NONE to SIGNATURE; header and
 * NOTE lines are skipped up to a blank line. Each cue then passes through CUE_ID, CUE_TIMECODE and
 * CUE_TEXT, and a blank line closes it and adds it to the list. parseTimeCode converts the two
 * timecode layouts, and splitCueText removes tags and splits cue text into lines. A line that fits
 * no state throws an Exception.
 */
package com.ralronia.aegis.player.internal.subtitle;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.subtitle.SubtitleCueList;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class WebVttParser {
  private enum ParseState {
    NONE,
    SIGNATURE,
    EMPTY_LINE,
    CUE_ID,
    CUE_TIMECODE,
    CUE_TEXT
  }

  /**
   * Checked only while the state is NONE, so a mark is removed only before the signature.
   */
  private static final String[] byteOrderMarks = new String[]{"\uFEFF"};

  /**
   * A 12-character string is read as hh:mm:ss.mmm and any other length as mm:ss.mmm, from fixed
   * positions. Example: "01:02:03.004" gives 3600000 + 120000 + 3000 + 4 = 3723004 ms, and
   * "00:20.530" gives 20530 ms. Callers pass exactly 12 or 9 characters. Only
   * NumberFormatException is rewrapped with the offending text.
   */
  private long parseTimeCode(String timeCodeString) throws Exception {
    long hours, minutes, seconds, milli;
    try {
      if (timeCodeString.length() != 12) {
        minutes = Long.parseLong(timeCodeString.substring(0, 2));
        seconds = Long.parseLong(timeCodeString.substring(3, 5));
        milli = Long.parseLong(timeCodeString.substring(6, 9));
        return (minutes * 60 * 1000 + seconds * 1000 + milli);
      }
      hours = Long.parseLong(timeCodeString.substring(0, 2));
      minutes = Long.parseLong(timeCodeString.substring(3, 5));
      seconds = Long.parseLong(timeCodeString.substring(6, 8));
      milli = Long.parseLong(timeCodeString.substring(9, 12));
    } catch (NumberFormatException e) {
      throw new Exception(String.format("Unable to parse time code: %s", timeCodeString));
    }
    return (hours * 60 * 60 * 1000 + minutes * 60 * 1000 + seconds * 1000 + milli);
  }

  /**
   * Non-strict parsing accepts a cue whose text is empty.
   */
  public SubtitleCueList parse(InputStream inputStream) throws Exception {
    return this.parse(inputStream, false);
  }

  /**
   * CueList is returned after parsing the WebVTT input stream. This function doesn't close or manage stream. Callee
   * needs to manage it.
   *
   * @param inputStream        InputStream
   * @param strictValidationOn true to fail WebVTT file with all possible WebVTT file requirements.
   * @return SubtitleCueList
   * @throws Exception Throws if there is any error occurred.
   */

  public SubtitleCueList parse(InputStream inputStream, boolean strictValidationOn)
      throws Exception {
    SubtitleCueList subtitleCueList = new SubtitleCueList();
    // The stream is decoded as UTF-8; the reader wraps the caller's stream and is never closed
    // here.
    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8));
    ParseState parseState = ParseState.NONE;
    SubtitleCue currentSubtitle = null;
    StringBuilder cueText = new StringBuilder();
    String textLine;
    while ((textLine = bufferedReader.readLine()) != null) {
      // Trimming means whitespace-only lines count as blank and indented lines compare like
      // unindented ones.
      textLine = textLine.trim();
      if (parseState == ParseState.NONE) {
        textLine = stripByteOrderMark(textLine);
      }
      // The signature must be "WEBVTT" alone or followed by a space or tab. Any other line in
      // state NONE, including a leading blank line, reaches the final else and throws.
      if (parseState == ParseState.NONE && (textLine.equals("WEBVTT")
          || textLine.startsWith("WEBVTT ") || textLine.startsWith("WEBVTT\t"))) {
        parseState = ParseState.SIGNATURE;
        continue;
      } else if (parseState == ParseState.SIGNATURE && !textLine.contains("-->")) {
        // Header lines (Kind:, Language:, X-TIMESTAMP-MAP=...) and NOTE blocks run to the next
        // empty line.
        if (textLine.isEmpty()) {
          // A header line containing "-->" does not match this branch and falls through to the
          // next one, where it is taken as the first cue's timing line.
          parseState = ParseState.EMPTY_LINE;
        }
        continue;
      } else if (parseState == ParseState.SIGNATURE || parseState == ParseState.EMPTY_LINE) {
        if (textLine.isEmpty()) {
          continue;
        }
        // A NOTE block reuses the SIGNATURE state so its lines are skipped until the next blank
        // line.
        if (textLine.equals("NOTE") || textLine.startsWith("NOTE ") || textLine.startsWith("NOTE\t")) {
          parseState = ParseState.SIGNATURE;
          continue;
        }
        // Cue Identifier check [speaker_12345]
        currentSubtitle = new SubtitleCue();
        parseState = ParseState.CUE_ID;
        // Readjust the parse state to Cue timecode if cues id is omitted.
        if (textLine.length() < 16 || (!textLine.substring(13, 16).equals("-->") &&
            !textLine.substring(10, 13).equals("-->"))) {
          currentSubtitle.setId(textLine);
          continue;
        }
      }
      // After an identifier line, the next line must be a timing line or the parse fails. 29 = 12
      // + 5 + 12 characters; text after the end time, such as cue settings, is not read.
      if (parseState == ParseState.CUE_ID) {
        if (textLine.length() >= 29 && textLine.substring(13, 16).equals("-->")) {
          // Cue timecode 00:00:20.530 --> 00:00:25.000
          long startTime = parseTimeCode(textLine.substring(0, 12));
          long endTime = parseTimeCode(textLine.substring(17, 29));
          currentSubtitle.setStartTime(startTime);
          currentSubtitle.setEndTime(endTime);
          parseState = ParseState.CUE_TIMECODE;
        } else if (textLine.length() >= 23 && textLine.substring(10, 13).equals("-->")) {
          // Cue timecode 00:20.530 --> 00:25.000
          long startTime = parseTimeCode(textLine.substring(0, 9));
          long endTime = parseTimeCode(textLine.substring(14, 23));
          currentSubtitle.setStartTime(startTime);
          currentSubtitle.setEndTime(endTime);
          parseState = ParseState.CUE_TIMECODE;
        } else {
          throw new Exception(String.format("Timecode textLine is badly formatted: %s", textLine));
        }
      } else if (parseState == ParseState.CUE_TIMECODE && textLine.isEmpty() && strictValidationOn) {
        // If empty subtitle is not allowed, error will be thrown. Otherwise,
        // it will be parsed as empty subtitle.
        Long CAPTION_START_TIME_KEY = currentSubtitle.getStartTime();
        throw new Exception(String.format("Empty subtitle is not allowed in WebVTT for cue at timecode: %s",
            CAPTION_START_TIME_KEY));
      } else if ((parseState == ParseState.CUE_TIMECODE || parseState == ParseState.CUE_TEXT) &&
          !textLine.isEmpty()) {
        // Lines of one cue are joined with "\n" here and split again by splitCueText.
        if (cueText.length() > 0) {
          cueText.append("\n");
        }
        cueText.append(textLine);
        parseState = ParseState.CUE_TEXT;
      } else if (parseState == ParseState.CUE_TIMECODE || parseState == ParseState.CUE_TEXT) {
        currentSubtitle.setLines(splitCueText(cueText.toString()));
        subtitleCueList.addCue(currentSubtitle);
        currentSubtitle = null;
        cueText = new StringBuilder();
        parseState = ParseState.EMPTY_LINE;
      } else {
        // Only state NONE reaches here, because every other state is handled by an earlier branch.
        throw new Exception(String.format("Unexpected line: %s", textLine));
      }
    }
    // Add the last cue when the input does not end with an empty line
    if (currentSubtitle != null && parseState == ParseState.CUE_TEXT) {
      currentSubtitle.setLines(splitCueText(cueText.toString()));
      subtitleCueList.addCue(currentSubtitle);
    }
    return subtitleCueList;
  }

  /**
   * Removes one character, since each listed mark is a single character long.
   */
  public String stripByteOrderMark(String stringValue) {
    for (String byteOrderMark : byteOrderMarks) {
      if (stringValue.startsWith(byteOrderMark)) {
        return stringValue.substring(1);
      }
    }
    return stringValue;
  }

  /**
   * Drops any "<...>" tag, turns a literal backslash-n into a newline kept inside the current
   * entry, splits on real newlines, trims each piece and drops empty ones. Example: "<v
   * Bob>Hi\nthere" with a real newline gives ["Hi", "there"]. A "<" with no later ">" is kept as
   * text.
   */
  public List splitCueText(String cueText) {
    StringBuilder lineText = new StringBuilder();
    List<String> lines = new ArrayList<>();
    for (int i = 0; i < cueText.length(); ) {
      char c = cueText.charAt(i);
      if (c == '<') {
        // Ignore tags
        int closeTagIndex = cueText.indexOf('>', i);
        if (closeTagIndex != -1) {
          i = closeTagIndex + 1;
          continue;
        }
      } else if (c == '\\' && i + 1 < cueText.length() && cueText.charAt(i + 1) == 'n') {
        lineText.append('\n');
        i += 2;
        continue;
      }
      // Append all characters other than tags and newlines
      if (c != '\n') {
        lineText.append(c);
      }
      // A line is flushed at a newline or at the last character, so the last piece is added inside
      // the loop.
      if (c == '\n' || i == cueText.length() - 1) {
        String textLine = lineText.toString().trim();
        if (!textLine.isEmpty()) {
          lines.add(textLine);
        }
        lineText = new StringBuilder();
      }
      i++;
    }
    // Catches text still pending when the input ends with a tag or an escape, which skip the flush
    // inside the loop.
    String textLine = lineText.toString().trim();
    if (!textLine.isEmpty()) {
      lines.add(textLine);
    }
    return lines;
  }
}
