/*
 * Keeps one prepared Play Integrity standard token provider for the whole process. requestToken
 * runs its work on the caller's looper and hands back the cached provider when one exists.
 * Otherwise it prepares a new provider through the Play Integrity API, stores it on success and
 * drops it on failure. Preparation callbacks arrive on a single background executor and are posted
 * back to the looper when one is given. clear() empties the cache so that the next request
 * prepares a new provider.
 */
package com.ralronia.aegis.core.integrity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class IntegrityTokenCache {

    /**
     * Created by the first getInstance call, and later calls ignore their context argument.
     */
    private static IntegrityTokenCache instance;
    private final Context context;
    /**
     * The thread on which preparation success and failure callbacks run before they are posted
     * back to the caller's looper.
     */
    private static final Executor listenerExecutor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because it is written on the executor thread and read on the looper thread.
     */
    private volatile StandardIntegrityManager.StandardIntegrityTokenProvider tokenProvider;

    private IntegrityTokenCache(Context context) {
        this.context = context;
    }

    public static IntegrityTokenCache getInstance(Context context) {
        synchronized (IntegrityTokenCache.class) {
            if (instance == null)
                instance = new IntegrityTokenCache(context);
            return instance;
        }
    }

    public void requestToken(Looper looper, long cloudProjectNumber, OnSuccessListener onSuccessListener, OnFailureListener onFailureListener) {
        final Handler bgHandler = new Handler(looper);
        bgHandler.post(() -> {
            // Read once into a local, so a concurrent clear() cannot null it between the check and
            // the callback.
            final StandardIntegrityManager.StandardIntegrityTokenProvider cached = tokenProvider;
            if (cached == null) {
                StandardIntegrityManager integrityManager = IntegrityManagerFactory.createStandard(context);
                StandardIntegrityManager.PrepareIntegrityTokenRequest request = StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                        .setCloudProjectNumber(cloudProjectNumber)
                        .build();

                integrityManager.prepareIntegrityToken(request)
                        .addOnSuccessListener(listenerExecutor, tokenProvider -> {
                            IntegrityTokenCache.this.tokenProvider = tokenProvider;
                            if (looper != null) {
                                final Handler bgHandler1 = new Handler(looper);
                                bgHandler1.post(() -> onSuccessListener.onSuccess(tokenProvider));
                            } else {
                                onSuccessListener.onSuccess(tokenProvider);
                            }
                        })
                        .addOnFailureListener(listenerExecutor, e -> {
                            // This assigns the field, not a lambda argument, so the next request
                            // prepares a new provider.
                            tokenProvider = null;
                            if (looper != null) {
                                final Handler bgHandler1 = new Handler(looper);
                                bgHandler1.post(() -> onFailureListener.onFailure(e));
                            } else {
                                onFailureListener.onFailure(e);
                            }
                        });
            } else {
                if (looper != null) {
                    final Handler bgHandler1 = new Handler(looper);
                    bgHandler1.post(() -> onSuccessListener.onSuccess(cached));
                } else {
                    onSuccessListener.onSuccess(cached);
                }
            }
        });
    }

    public void clear() {
        tokenProvider = null;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Stops the singleton from being copied.
        throw new CloneNotSupportedException();
    }
}
