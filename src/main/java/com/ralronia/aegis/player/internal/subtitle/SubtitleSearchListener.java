/*
 * Receives the outcome of a subtitle search: either the matching cues or one of four error kinds.
 */
package com.ralronia.aegis.player.internal.subtitle;

import java.util.List;

public interface SubtitleSearchListener {
  void onResult(List<SubtitleCue> resultItemList);

  void onError(Error error);

  enum Error {NETWORK_ERROR, UNABLE_TO_PARSE_CAPTION_FILE, CAPTION_NOT_SELECTED, INVALID_FILE_URL}
}
