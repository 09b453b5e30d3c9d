/*
 * Builds a User-Agent string from AppInfo and device build fields, shaped like "pkg/1.0 (Linux; U;
 * Android 13; en_US; Model; Build/ID; Aegis/1.29.10)".
 */
package com.ralronia.aegis.core.config

import android.os.Build
import java.util.Locale

abstract class UserAgent {
    companion object UserAgentBuilder {
        fun buildUserAgent(withSuffix: Boolean): String {
            // Takes no Context, so AppInfo.get(context) must have run earlier, or package and
            // version come out empty.
            val appInfo = AppInfo.get()
            return StringBuilder().apply {
                append(appInfo.packageName).append('/').append(appInfo.version)
                append(" (Linux; U; Android ").append(Build.VERSION.RELEASE).append("; ")
                    .append(Locale.getDefault().toString())
                // An empty model or build id drops its whole segment, separator included.
                if (Build.MODEL.isNotEmpty()) append("; ").append(Build.MODEL)
                if (Build.ID.isNotEmpty()) append("; Build/").append(Build.ID)
                try {
                    append(";")
                    appendSuffix(this)
                } catch (e: Throwable) {
                    // a failing suffix is left out
                }
                append(')')
            }.toString()
        }

        private fun appendSuffix(builder: StringBuilder) {
            builder.append(" Aegis/1.29.10")
        }
    }
}
