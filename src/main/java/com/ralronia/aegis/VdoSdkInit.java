/*
 * Starts the SDK's shared components once, guarded by a synchronized static flag.
 */
package com.ralronia.aegis;

import android.content.Context;

import com.ralronia.aegis.core.config.AppInfo;
import com.ralronia.aegis.core.config.ErrorLanguageStore;
import com.ralronia.aegis.core.config.ErrorMessageProvider;
import com.ralronia.aegis.core.device.ClientIdentity;
import com.ralronia.aegis.core.integrity.IntegrityTokenCache;

/**
 * Manages initialization of SDK components
 */
public final class VdoSdkInit {
    private static boolean initialized = false;

    // disallow instance creation
    private VdoSdkInit() {
    }

    public synchronized static void init(Context context) {
        if (initialized) return;
        // A null context returns without setting the flag, so a later call with a real context
        // still initializes.
        if (context == null) return;

        Context appContext = context.getApplicationContext();
        ErrorLanguageStore.INSTANCE.init(appContext);
        // This step receives the context as passed, while the others receive the application
        // context.
        ErrorMessageProvider.getInstance(context);
        ExternalDisplayMonitor.init(appContext);
        ClientIdentity.getInstance();
        IntegrityTokenCache.getInstance(appContext);
        VdoCrashlytics.initialize(appContext);
        AppInfo.AppInfoProvider.get(appContext);

        // Set only after every step returns, so a step that throws leaves the flag false and the
        // next call repeats all steps.
        initialized = true;
    }
}
