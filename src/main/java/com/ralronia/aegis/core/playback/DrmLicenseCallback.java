/*
 * Implements the media3 DRM callback for provisioning and license key requests. Provisioning goes
 * straight to the delegate callback. Key requests also go to the delegate unless the media is
 * wrapped. For wrapped media, the callback builds a signed token, which can carry a Play Integrity
 * result and a RequestSigner, and POSTs it as JSON to the license URL. It then reports the reply
 * to the LicenseListener and returns the decoded base64 "license" field. Failures are turned into
 * a LicenseException inside a MediaDrmCallbackException, and RetryPolicy reads its retryable flag.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.KeysExpiredException;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import com.ralronia.aegis.BuildConfig;
import com.ralronia.aegis.core.config.ErrorMessageProvider;
import com.ralronia.aegis.core.http.HttpClient;
import com.ralronia.aegis.core.http.HttpMethod;
import com.ralronia.aegis.core.integrity.IntegrityConfig;
import com.ralronia.aegis.core.integrity.IntegrityResult;
import com.ralronia.aegis.core.integrity.PlayIntegrityHelper;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.meta.MetaResult;
import com.ralronia.aegis.core.security.RequestSigner;
import com.ralronia.aegis.core.responses.ApiResponse;
import com.ralronia.aegis.core.session.Token;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper callback for exoplayer DRM provisioning and license requests.
 */
public class DrmLicenseCallback implements MediaDrmCallback {
  private final Context context;
  private final MediaDrmCallback delegate;
  private final LicenseListener listener;
  /**
   * May be null; then no integrity result is requested and no RequestSigner is created.
   */
  private final IntegrityConfig licenseParams;
  /**
   * False sends key requests to the delegate unchanged; true builds and posts the signed token to
   * licenseUrl.
   */
  private final boolean isWrapped;
  private final String sessionId;
  private final String videoId, appId, clientId;
  private final String licenseUrl;
  /**
   * Used only to pick the hosts handed to the HttpClient in postLicenseRequest.
   */
  private final ArrayList cookieList;
  /**
   * Null unless the second constructor sets it; it is passed into the license token.
   */
  private String keyId = null;
  /**
   * When true, each key request fails at once with KeysExpiredException, before any network call;
   * provisioning still works.
   */
  private final boolean keysExpired;
  /**
   * Only forwarded to the listener callbacks.
   */
  private final String sessionTag;
  private final Token cryptoParams;
  private final String userAgent;

  /**
   * Leaves keyId and sessionTag null. Wrapped media must carry a license URL, and the check runs
   * before any field is set. An empty URL (media without licence servers) is accepted here and
   * fails only if a key request is made.
   */
  public DrmLicenseCallback(
          Context context,
          String videoId,
          boolean keysExpired,
          boolean isWrappedMedia,
          String sessionId,
          String appId,
          String clientId,
          IntegrityConfig licenseParams,
          String licenseUrl,
          ArrayList cookieList,
          MediaDrmCallback delegate,
          LicenseListener listener,
          Token cryptoParams,
          String userAgent) {
    if (isWrappedMedia && licenseUrl == null) {
      throw new IllegalArgumentException("invalid wrapped params");
    }

    this.context = context;
    this.videoId = videoId;
    this.keysExpired = keysExpired;
    this.licenseUrl = licenseUrl;
    this.cookieList = cookieList;
    this.isWrapped = isWrappedMedia;
    this.sessionId = sessionId;
    this.appId = appId;
    this.clientId = clientId;
    this.licenseParams = licenseParams;
    this.delegate = delegate;
    this.listener = listener;
    this.sessionTag = null;
    this.cryptoParams = cryptoParams;
    this.userAgent = userAgent;
  }

  /**
   * Same host check and fields as the first constructor, but also sets keyId, which goes into the
   * license token, and sessionTag, which goes to the listener.
   */
  public DrmLicenseCallback(
          Context context,
          String videoId,
          boolean keysExpired,
          boolean isWrappedMedia,
          String sessionId,
          String appId,
          String clientId,
          IntegrityConfig licenseParams,
          String licenseUrl,
          ArrayList cookieList,
          MediaDrmCallback delegate,
          LicenseListener listener,
          String keyId,
          String sessionTag,
          Token cryptoParams,
          String userAgent) {
    if (isWrappedMedia && licenseUrl == null) {
      throw new IllegalArgumentException("invalid wrapped params");
    }

    this.context = context;
    this.videoId = videoId;
    this.keysExpired = keysExpired;
    this.licenseUrl = licenseUrl;
    this.cookieList = cookieList;
    this.isWrapped = isWrappedMedia;
    this.sessionId = sessionId;
    this.appId = appId;
    this.clientId = clientId;
    this.licenseParams = licenseParams;
    this.delegate = delegate;
    this.listener = listener;
    this.keyId = keyId;
    this.sessionTag = sessionTag;
    this.cryptoParams = cryptoParams;
    this.userAgent = userAgent;
  }

  /**
   * Builds an exception with no real request behind it: empty Uri, no headers and zero bytes
   * loaded. The real failure can only be reached through getCause().
   */
  private static MediaDrmCallbackException wrapAsDrmException(Throwable cause) {
      // a DataSpec needs a non-null Uri
      MediaDrmCallbackException mdex = new MediaDrmCallbackException(new DataSpec.Builder().setUri(Uri.EMPTY).build(), Uri.EMPTY, new HashMap<>(), 0, cause);
      return mdex;
  }

  @Override
  public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request)
      throws MediaDrmCallbackException {
    try {
        byte[] responseData = delegate.executeProvisionRequest(uuid, request);
        return responseData;

    } catch (MediaDrmCallbackException mdce) {
        // Keeps the delegate's DataSpec, redirect Uri, headers and byte count, and replaces only
        // the cause with a PROVISION LicenseException. Its errorCode is -1, so it stays retryable.
        LicenseException le = new LicenseException(RequestType.PROVISION, mdce);
        MediaDrmCallbackException newMDCE = new MediaDrmCallbackException(mdce.dataSpec, mdce.uriAfterRedirects, mdce.responseHeaders, mdce.bytesLoaded, le);
        throw newMDCE;
    } catch (Exception e) {
        // Any other failure gets a placeholder DataSpec; errorCode -1 keeps it retryable.
        LicenseException le = new LicenseException(RequestType.PROVISION, e);
        throw wrapAsDrmException(le);
    }
  }

  @Override
  public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request)
      throws MediaDrmCallbackException {
    // Checked before the wrapped/unwrapped split, so expiry also blocks delegate requests.
    if (keysExpired) {
      throw wrapAsDrmException(new KeysExpiredException());
    }

    try {
      if (!isWrapped) {
        // A delegate failure is a MediaDrmCallbackException, which is an IOException, so the catch
        // below rewraps it as a KEY LicenseException.
        return delegate.executeKeyRequest(uuid, request);
      }
      JSONObject requestObj = new JSONObject();

      IntegrityResult integrityResult = null;
      if (licenseParams != null) {
        // integrityResult stays null for renewals, and when the request hash is null or empty.
        if (request.getRequestType() != ExoMediaDrm.KeyRequest.REQUEST_TYPE_RENEWAL
                && licenseParams.getRequestHash() != null && !licenseParams.getRequestHash().isEmpty()) {
            final PlayIntegrityHelper playIntegrityHelper = new PlayIntegrityHelper(licenseParams);
            integrityResult = playIntegrityHelper.awaitResult();
        }
      }

      RequestSigner vdoSigner = null;
      // If creating the signer fails, the error is only logged. The token is then built without a
      // signer, and the reply is used as received.
      try {
        if (licenseParams != null && licenseParams.isRetryEnabled()) {
          vdoSigner = new RequestSigner(sessionId);
        }
      } catch (Throwable th) {
        VdoUtils.logError("VdoDrmCallback", Log.getStackTraceString(th));
      }

      // Binds the ids, keyId, the integrity result and the raw DRM request bytes into one token.
      // The token is sent as {"token": ...}.
      String licenseReqSign = VdoUtils.buildLicenseRequest(videoId, sessionId, appId, clientId,
                                              keyId, integrityResult, request.getData(), cryptoParams, vdoSigner);
      requestObj.put("token", licenseReqSign);
      final String requestData = requestObj.toString();

      // Uses the decoded appId when present, otherwise clientId.
      final String logVideoId = (appId != null) ? VdoUtils.decodeVideoId(appId) : clientId;
      // The measured latency covers the POST plus reading its body and headers.
      final long startMs = System.currentTimeMillis();
      ApiResponse response = postLicenseRequest(licenseUrl, requestData);
      String responseStr = response.getBody();
      final String vdoVersion = (response.getHeaders() != null) ? response.getHeaders().get("vdo-version") : null;
      final long reqDurationMs = System.currentTimeMillis() - startMs;

      if (vdoSigner != null) {
        // Runs only with a signer, so the listener and the parser both see the resolved body.
        responseStr = VdoUtils.resolveLicense(responseStr, vdoSigner);
      }

      if (listener != null) {
        // Called before the body is parsed, so a reply without a "license" field is still reported
        // here and then fails below with a JSONException.
        listener.onLicenseSuccess(false, logVideoId, sessionTag, responseStr, reqDurationMs, vdoVersion, (request.getRequestType() == ExoMediaDrm.KeyRequest.REQUEST_TYPE_RENEWAL));
      }

      JSONObject jsonObject = new JSONObject(responseStr);
      String licenseBase64 = jsonObject.getString("license");
      // The decoded bytes are the license response handed back to the media DRM.
      return Base64.decode(licenseBase64, Base64.NO_WRAP);
    } catch (LicenseException licEx) {
      // Raised by postLicenseRequest. The listener is told only when the server supplied a
      // non-empty message, for example a 403 whose code mapped to a dictionary entry.
      final String errorMessage = licEx.message;
      if (errorMessage != null && !errorMessage.isEmpty() && listener != null) {
        listener.onLicenseFailure(sessionTag, licEx.message, licEx.errorCode, ( request.getRequestType() == ExoMediaDrm.KeyRequest.REQUEST_TYPE_RENEWAL));
      }
      throw wrapAsDrmException(licEx);
    } catch (IOException | JSONException e) {
      // A TLS handshake failure uses the explicit flag and is marked not retryable. Other I/O or
      // JSON errors get errorCode -1 and remain retryable.
      LicenseException licenseException = (e instanceof SSLHandshakeException)
                                        ? new LicenseException(RequestType.KEY, e, false)
                                        : new LicenseException(RequestType.KEY, e);
      throw wrapAsDrmException(licenseException);
    }
  }

  /**
   * Checks the host, then POSTs the JSON body with empty headers through a new HttpClient built
   * from the cookie hosts and user agent. It returns the response only when it succeeded;
   * otherwise it throws a KEY LicenseException.
   */
  protected ApiResponse postLicenseRequest(String url, String data) throws IOException {
      final List hosts = VdoUtils.extractHosts(cookieList);

      // An empty or null url throws MalformedURLException here, which is how media without license
      // servers fails at key time.
      URL licenseUrl = new URL(url);
      // The host must end with the fixed license suffix or be the configured host
      // (BuildConfig.baseUrl); otherwise an IOException is thrown before any request is sent.
      if (licenseUrl.getHost() != null) {
        if (!licenseUrl.getHost().endsWith(".license.example")
                && !licenseUrl.getHost().equals(new URL(BuildConfig.baseUrl("https://wv.license.example")).getHost())) {
              throw new IOException("Invalid key request");
        }
      }

      // A new client per request; the hosts come from cookieList.
      final HttpClient keysClient = new HttpClient(this.context, hosts, null, this.userAgent);
      final ApiResponse apiResponse = keysClient.execute(licenseUrl, HttpMethod.POST, new Headers.Builder().build(), data, true);
      if (!apiResponse.isSuccessful()) {
        // error: expecting json error in body or error message field
        int errCode = -1;
        String parsedMsg = null;
        Throwable exOrNull = null;
        // Only a 403 with an error body is parsed. For example, {"code": 2010, "message": "..."}
        // sets errCode 2010, which makes the exception non-retryable.
        if (apiResponse.getCode() == 403 && apiResponse.getErrorMessage() != null) {
          try {
            JSONObject obj = new JSONObject(apiResponse.getErrorMessage());
            if (obj.has("code")) {
              errCode = obj.getInt("code");
            }
            if (obj.has("message")) {
              parsedMsg = obj.getString("message");
            }
            // try to lookup error value from errorcodes;
            ErrorMessageProvider errorMessageResolver = ErrorMessageProvider.peekInstance();
            Map<Integer , MetaResult> errorMap = new HashMap<>();
            Map<String, String> errorDict = new HashMap<>();
            if (errorMessageResolver != null) {
              errorMap.putAll(errorMessageResolver.getErrorMap());
              errorDict = errorMessageResolver.getDictionary();
            }
            if (errorMap.containsKey(errCode)) {
              // A mapped code replaces the message with the dictionary entry for the MetaResult's
              // message key, which is null if the dictionary lacks that key.
              String tref = errorMap.get(errCode).getMessage();
              parsedMsg = errorDict.get(tref);
            }
          } catch (JSONException | NullPointerException ex) {
            // Whatever code and message were parsed before the failure are kept, and the exception
            // becomes the cause.
            exOrNull = ex;
          }
        } else {
          // Other failures keep errCode -1, so for example an HTTP 500 stays retryable.
          exOrNull = apiResponse.getException();
        }
        throw new LicenseException(RequestType.KEY, errCode, parsedMsg, apiResponse.getCode(), exOrNull);
      }

      return apiResponse;
  }

  /** Callback for license events. */
  public interface LicenseListener {

    /**
     * Called when a valid license is obtained via the callback or by refreshing cached licenses.
     *
     * @param cached whether the license is obtained from cache or via reques to server
     * @param vdoId video id or offline media id
     * @param sessionTag unique id for session, passed from player for provenance
     * @param data response data
     * @param latencyMs request latency
     */
    void onLicenseSuccess(
        boolean cached, String vdoId, String sessionTag, String data, long latencyMs, String vdoVersion, boolean isRenewal);

    /**
     * Called when the player fails to obtain a valid license.
     *
     * @param sessionTag unique id for session, passed from player for provenance
     * @param errorMessage optional error handling response, applicable when not cached
     * @param errorCode optional error code
     * @param isRenewal whether this is a license renewal or initial request
     */
    void onLicenseFailure(
            String sessionTag,
            String errorMessage,
            int errorCode,
            boolean isRenewal);
  }

    /**
     * Returning C.TIME_UNSET tells media3 not to retry. Every other error gets the default delay.
     */
    public static final class RetryPolicy extends DefaultLoadErrorHandlingPolicy {
    @Override
    public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
      IOException error = loadErrorInfo.exception;
      if (error instanceof LicenseException && !((LicenseException)error).retryable) {
        // cancel
        return C.TIME_UNSET;
      }
      return super.getRetryDelayMsFor(loadErrorInfo);
    }
  }

  /**
   * Extends IOException so it can travel through the IOException-typed loader and DRM APIs.
   */
  public static class LicenseException extends IOException {
    /** The request type - provision or key. */
    public final RequestType type;

      /**
       * No server code, message or HTTP code; errorCode -1 makes it retryable.
       */
      LicenseException(RequestType type, Throwable e) {
          this(type, -1, null, -1, e);
      }

      /**
       * Like the shorthand above, but the caller sets retryable directly.
       */
      LicenseException(RequestType type, Throwable e, boolean retry) {
          this(type, -1, null, -1, e, retry);
      }

    /** Server error code. -1 for unavailable, e.g., connection errors */
    public final int errorCode;

    /** Optional error message. null if unavailable, e.g., connection errors */
    public final String message;

    /** The HTTP response code. -1 if e.g., connection errors */
    public final int httpCode;

    /**
     * Read by RetryPolicy; false stops further attempts.
     */
    public final boolean retryable;

      LicenseException(RequestType type, int errorCode, String message, int httpCode, Throwable e) {
      super(e);
      this.type = type;
      this.errorCode = errorCode;
      this.message = message;
      this.httpCode = httpCode;
      // Derived from the server code: -1 or 0 gives true, and a positive code such as 2010 gives
      // false.
      this.retryable = this.errorCode <= 0;
    }

    LicenseException(RequestType type, int errorCode, String message, int httpCode, Throwable e, Boolean retryable) {
        super(e);
        this.type = type;
        this.errorCode = errorCode;
        this.message = message;
        this.httpCode = httpCode;
        this.retryable = retryable;
    }
  }

  /**
   * Request type enum.
   */
  enum RequestType {
    /**
     * PROVISION comes from executeProvisionRequest; KEY comes from key requests and
     * postLicenseRequest.
     */
    PROVISION,
    KEY
  }
}
