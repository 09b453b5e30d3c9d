/*
 * Downloads an error-message dictionary for one language and installs it. fetch stores the
 * requested language in a field and starts an asynchronous GET of that language's URL. On a
 * successful response, the listener loads the body into the ErrorMessageProvider and then records
 * the language in ErrorLanguageStore. Malformed URLs, I/O errors and failure responses are only
 * logged, so an earlier loaded dictionary and stored language stay in place.
 */
package com.ralronia.aegis.core.meta;

import android.content.Context;
import android.util.Log;

import com.ralronia.PlaybackInfo;
import com.ralronia.aegis.core.config.ErrorLanguageStore;
import com.ralronia.aegis.core.config.ErrorMessageProvider;
import com.ralronia.aegis.core.http.HttpClient;
import com.ralronia.aegis.core.http.ResponseListener;
import com.ralronia.aegis.core.media.VdoUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public final class LanguageFetcher {

  /**
   * Log tag shared by fetch and every listener callback.
   */
  String tag = "LanguageFetcher";
  Context context;
  /**
   * Written by fetch and read by the listener when the response arrives. The listener therefore
   * uses whatever language was set by the most recent fetch call.
   */
  PlaybackInfo.ErrorMessageLanguage errorMessageLanguage;

  ResponseListener listener = new ResponseListener() {
    @Override
    public void onResponse(int i, String s) {
      // The body is loaded first and the language is saved second, so the stored language is
      // recorded only after load has returned.
      ErrorMessageProvider.getInstance(context).load(s, errorMessageLanguage);
      ErrorLanguageStore.INSTANCE.save(errorMessageLanguage);
    }

    @Override
    public void onIoError(IOException e) {
      Log.e(tag, Log.getStackTraceString(e));
    }

    @Override
    public void onFailure(int responseCode, String responseBody) {
      VdoUtils.logError(tag, String.format("Error response: %s (%s)", responseCode, responseBody));
    }
  };

  public LanguageFetcher(Context context) {
    this.context = context;
  }

  public void fetch(PlaybackInfo.ErrorMessageLanguage errorMessageLanguage) {
    this.errorMessageLanguage = errorMessageLanguage;
    HttpClient httpClient = new HttpClient(context);
    try {
      // The URL is parsed before the request starts. A malformed URL is caught below and no
      // request is issued.
      httpClient.getAsync(new URL(errorMessageLanguage.getUrl()), listener);
    } catch (MalformedURLException e) {
      Log.e(tag, Log.getStackTraceString(e));
    }
  }
}
