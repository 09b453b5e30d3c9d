/*
 * Reads the host package's name and version name and keeps them in one process-wide instance made
 * by AppInfoProvider.get. The Context passed to the first get call fixes both values, and later
 * calls return that instance and ignore their argument.
 */
package com.ralronia.aegis.core.config

import android.content.Context
import android.content.pm.PackageManager

/**
 * App information provider
 */
class AppInfo(context: Context?) {
    private val placeholder = "NA"
    private var versionName = placeholder

    val packageName = context?.packageName ?: ""
    /**
     * Computed once at construction, and a null context gives an empty string.
     */
    val version = readVersion(context)

    private fun readVersion(context: Context?): String {
        if (context == null) return ""
        if (versionName == placeholder) {
            val packageManager = context.packageManager
            val packageName = context.packageName
            try {
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                // A null versionName becomes the text "null" through this template.
                versionName = "${packageInfo.versionName}"
            } catch (e: PackageManager.NameNotFoundException) {
                throw IllegalStateException("Cannot determine package version")
            }
        }
        return versionName
    }

    companion object AppInfoProvider {
        private var instance: AppInfo? = null

        fun get(context: Context? = null): AppInfo {
            synchronized(AppInfo::class.java) {
                if (instance == null) {
                    instance = AppInfo(context)
                }
            }
            return instance!!
        }
    }
}
