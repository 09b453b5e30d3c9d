/*
 * Runs one Play Integrity check per instance on its own handler thread and blocks the caller until
 * the check ends. awaitResult posts fetchProvider, which asks IntegrityTokenCache for a token
 * provider, and each outcome returns as a message to handleMessage. handleMessage requests a token
 * with the provider and retries once after clearing the cache on status code -19. Otherwise it
 * stores an IntegrityResult and counts down the latch. awaitResult waits up to 60 seconds on that
 * latch and then quits the looper.
 */
package com.ralronia.aegis.core.integrity;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.playback.ErrorInfo;
import com.ralronia.aegis.core.playback.LoadError;
import com.ralronia.aegis.media.ErrorCodes;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Helper class to perform Play Integrity checks.
 */
public class PlayIntegrityHelper implements Handler.Callback {

    /**
     * Bound to a private HandlerThread, so every message and posted fetch runs there, and retried
     * and result are written only on that thread.
     */
    private final Handler handler;
    private final IntegrityConfig config;
    /**
     * Limits the invalid-provider retry to one per instance.
     */
    private boolean retried = false;

    // vars that handler messages write to
    CountDownLatch latch = new CountDownLatch(1);
    /**
     * Written on the handler thread before latch.countDown(), so awaitResult sees it once await
     * returns true. It stays null after PROCESSING_FAILURE.
     */
    IntegrityResult result = null;

    public PlayIntegrityHelper(IntegrityConfig config) {
        this.config = config;
        final HandlerThread handlerThread = new HandlerThread("PlayIntegrityHelperBackgroundThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
    }

    /**
     * Builds a failed result with no token, the request hash as nonce, cached set, and the error's
     * code and JSON detail. When error is null it uses -1 and an empty message.
     */
    private IntegrityResult resultFrom(LoadError error) {
        return new IntegrityResult(null, config.getRequestHash(), true,
                (error != null ? error.code : -1), error != null ? error.detail.toJson().toString() : "");
    }

    private void fetchProvider() {
        if (config.getRequestHash() != null && !config.getRequestHash().isEmpty()) {
            // A non-numeric hash makes parseLong throw NumberFormatException on the handler
            // thread.
            long projectNumber = Long.parseLong(config.getRequestHash());
            IntegrityTokenCache.getInstance(config.getContext()).requestToken(handler.getLooper(), projectNumber, tokenProvider -> {
                handler.obtainMessage(OBTAIN_PROVIDER_SUCCESS, tokenProvider).sendToTarget();
            }, e -> {
                handler.obtainMessage(OBTAIN_PROVIDER_FAILURE, e).sendToTarget();
            });
        } else {
            // A null or empty hash ends the check with a null result.
            handler.obtainMessage(PROCESSING_FAILURE).sendToTarget();
        }
    }

    /**
     * Message codes for handleMessage; obj carries a provider, a token string or an Exception, as
     * each case expects.
     */
    private static final int OBTAIN_PROVIDER_SUCCESS = 1;
    private static final int OBTAIN_PROVIDER_FAILURE = 2;
    private static final int TOKEN_SUCCESS = 3;
    private static final int TOKEN_FAILURE = 4;
    private static final int PROCESSING_FAILURE = 5;

    private void requestIntegrityToken(StandardIntegrityManager.StandardIntegrityTokenProvider tokenProvider) {
        // When the project number is a JWT, only its payload segment becomes the request hash.
        String requestHash = extractPayload(config.getProjectNumber());
        Task<StandardIntegrityManager.StandardIntegrityToken> tokenResponse =
                tokenProvider.request(
                        StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                                .setRequestHash(requestHash)
                                .build());
        tokenResponse.addOnSuccessListener(response -> {
            handler.obtainMessage(TOKEN_SUCCESS, response.token()).sendToTarget();
        });
        tokenResponse.addOnFailureListener(e -> {
            handler.obtainMessage(TOKEN_FAILURE, e).sendToTarget();
        });
    }

    /**
     * Maps a failure to an error result. For an ApiException, the status code goes through
     * ErrorCodes into errorCode and prefixes the detail text. Any other exception gets code 1270
     * and Integer.MIN_VALUE as its status. The method also clears the cached provider, so a later
     * check prepares a new one.
     */
    private IntegrityResult errorResult(Exception e) {
        VdoUtils.logError("PIHelper", Log.getStackTraceString(e));
        String detailMsg;
        int errorCode;

        final int apiExceptionStatusCode;
        if (e instanceof ApiException) {
            apiExceptionStatusCode = ((ApiException) e).getStatusCode();
            detailMsg = "Code " + apiExceptionStatusCode + ", " + Log.getStackTraceString(e);
        } else {
            apiExceptionStatusCode = Integer.MIN_VALUE;
            detailMsg = Log.getStackTraceString(e);
        }
        errorCode = (apiExceptionStatusCode != Integer.MIN_VALUE)
                ? ErrorCodes.getPlayIntegrityErrorCode(apiExceptionStatusCode)
                : 1270;
        final ErrorInfo errorInfo = new ErrorInfo("PlayIntegrity", apiExceptionStatusCode, null, detailMsg, false);

        final LoadError error = new LoadError(errorCode, ErrorMessages.getErrorMessage(errorCode), errorInfo);

        IntegrityTokenCache.getInstance(config.getContext()).clear();
        return resultFrom(error);
    }

    /**
     * Status code -19 from an ApiException is the only failure that handleMessage retries.
     */
    private boolean isInvalidProvider(Exception e) {
        return (e instanceof ApiException
                && ((ApiException) e).getStatusCode() == -19);
    }

    /**
     * For example, "h.p.s" yields "p", and a value that is not a JWT is returned unchanged.
     */
    private String extractPayload(String token) {
        // if jwt, then extract the payload portion of jwt, otherwise use token as it is.
        return VdoUtils.isJwtToken(token) ? token.split("\\.")[1] : token;
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case OBTAIN_PROVIDER_SUCCESS:
                requestIntegrityToken((StandardIntegrityManager.StandardIntegrityTokenProvider) message.obj);
                break;
            case OBTAIN_PROVIDER_FAILURE:
            case TOKEN_FAILURE:
                Exception e = (Exception) message.obj;
                // On the first -19 failure, the cache is cleared and fetchProvider is posted
                // again. A second -19 or any other failure ends the check.
                if (isInvalidProvider(e) && !retried) {
                    VdoUtils.logError("PIHelper", "Integrity token provider invalid, retrying: " + Log.getStackTraceString(e));
                    retried = true;
                    IntegrityTokenCache.getInstance(config.getContext()).clear();
                    handler.post(this::fetchProvider);
                } else {
                    result = errorResult(e);
                    latch.countDown();
                }
                break;
            case TOKEN_SUCCESS:
                final String token = (String) message.obj;
                result = new IntegrityResult(token, config.getRequestHash(), false, -1, null);
                latch.countDown();
                break;
            case PROCESSING_FAILURE:
                result = null;
                latch.countDown();
                break;
        }
        return true;
    }

    /**
     * Performs the Play Integrity check and waits up to 60 seconds for its result.
     *
     * @return Result encapsulating token and nonce or any error that occurred.
     */
    public IntegrityResult awaitResult() {
        try {
            // Without Play services the check stops at once with code 1271, and the finally block
            // still quits the looper.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(config.getContext()) != ConnectionResult.SUCCESS) {
                ErrorInfo errorInfo = new ErrorInfo("PlayIntegrity", -1, null, "not available");
                LoadError error = new LoadError(1271, ErrorMessages.getErrorMessage(1271), errorInfo);
                return resultFrom(error);
            }

            try {
                handler.post(this::fetchProvider);
                // If the latch is not released within 60 seconds, an error result with code 1270
                // is returned instead.
                final boolean awaitSuccess = latch.await(60, TimeUnit.SECONDS);
                if (awaitSuccess) {
                    return result;
                } else {
                    ErrorInfo errorInfo = new ErrorInfo("PlayIntegrity", -1, null, "attestation timed out");
                    LoadError error = new LoadError(1270, ErrorMessages.getErrorMessage(1270), errorInfo);
                    return resultFrom(error);
                }
            } catch (InterruptedException e) {
                VdoUtils.logError("PIHelper", Log.getStackTraceString(e));
                // An interrupt returns whatever result holds so far, which may be null.
                return result;
            }
        } finally {
            // quitSafely lets already-due messages finish and then ends the handler thread, which
            // is why each helper serves a single check.
            handler.getLooper().quitSafely();
        }
    }
}
