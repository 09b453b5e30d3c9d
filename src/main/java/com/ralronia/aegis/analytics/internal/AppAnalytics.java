/*
 * Checks the device for signs of tampering and packs the results into a short Base64 string. A
 * native library supplies raw flags, package-name lists and mount points; Java code adds a scan of
 * the mount table and lookups of the listed packages, and getEncodedFlags combines everything into
 * two bytes. When the library fails to load, the native-backed checks are skipped and their bits
 * stay 0.
 */
package com.ralronia.aegis.analytics.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

public final class AppAnalytics {
    private static boolean libraryLoaded = false;

    static {
        // The local variable shadows the field and is copied in only at the end, so the field is
        // set once after the load attempt finishes.
        boolean libraryLoaded = false;
        try {
            System.loadLibrary("vdomain");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError ule) {
            Log.d("AppAnalytics", Log.getStackTraceString(ule));
        }
        AppAnalytics.libraryLoaded = libraryLoaded;
    }

    // native security flags
    @Keep
    private static native int r();

    // native readiness check
    @Keep
    private static native String t();

    // virtual environment packages
    @Keep
    private static native ArrayList<String> a();

    // hooking framework packages
    @Keep
    private static native ArrayList<String> b();

    // root related packages
    @Keep
    private static native ArrayList<String> c();

    // rooted state
    @Keep
    private static native boolean d();

    // emulated state
    @Keep
    private static native boolean e();

    // mount points checked for write access
    @Keep
    private static native ArrayList<String> f();

    private int getSecurityFlags(Context context) {
        // Without the library every flag reports 0, including the package and mount checks done in
        // Java.
        if (!isLibraryLoaded()) return 0;
        int nativeResult = r();
        int securityFlags = 0;

        // Bit 4 comes from this Java mount check rather than from the native result; the other low
        // bits keep the positions the native value gives them.
        boolean writable = isSystemWritable();
        boolean hookedNative = (nativeResult & 1) != 0;
        boolean overlay = (nativeResult & 2) != 0;
        boolean debuggerAttached = (nativeResult & 8) != 0;
        boolean superuserAccess = (nativeResult & 16) != 0;
        boolean adbEnabled = (nativeResult & 32) != 0;
        boolean tampered = (nativeResult & 64) != 0;
        boolean emulator = (nativeResult & 128) != 0;

        if (hookedNative) securityFlags |= 1;
        if (overlay) securityFlags |= 2;
        if (writable) securityFlags |= 4;
        if (debuggerAttached) securityFlags |= 8;
        if (superuserAccess) securityFlags |= 16;
        if (adbEnabled) securityFlags |= 32;
        if (tampered) securityFlags |= 64;
        if (emulator) securityFlags |= 128;
        // For example, a native result of 9 (bits 1 and 8) together with an installed root package
        // gives 1 | 8 | 256 = 265.
        if (isCompromised(context)) securityFlags |= 256;
        if (hasHookPackages(context)) securityFlags |= 512;
        if (hasVirtualPackages(context)) securityFlags |= 1024;

        return securityFlags;
    }

    private boolean isCompromised(Context context) {
        return hasRootPackages(context) || (isLibraryLoaded() && !isNativeReady());
    }

    private boolean isNativeReady() {
        try {
            // Only whether the call links matters; its returned string is ignored.
            t();
            return true;
        } catch (UnsatisfiedLinkError ule) {
            return false;
        }
    }

    private boolean hasRootPackages(Context context) {
        ArrayList<String> problems = c();
        // Copying into a fresh list turns a null or empty native list into an empty list, for
        // which hasAnyPackage returns false.
        ArrayList<String> packages = new ArrayList<>(Collections.<String>emptyList());
        if (problems != null && !problems.isEmpty()) {
            packages.addAll(problems);
        }
        return hasAnyPackage(context, packages);
    }

    private boolean hasHookPackages(Context context) {
        ArrayList<String> problems = b();
        ArrayList<String> packages = new ArrayList<>(Collections.<String>emptyList());
        if (problems != null && !problems.isEmpty()) {
            packages.addAll(problems);
        }
        return hasAnyPackage(context, packages);
    }

    private boolean hasVirtualPackages(Context context) {
        ArrayList<String> problems = a();
        ArrayList<String> packages = new ArrayList<>(Collections.<String>emptyList());
        if (problems != null && !problems.isEmpty()) {
            packages.addAll(problems);
        }
        return hasAnyPackage(context, packages);
    }

    private boolean hasAnyPackage(Context context, List<String> packages) {
        PackageManager pm = context.getPackageManager();
        boolean foundAny = false;

        // Every name is looked up even after a match; getPackageInfo throws NameNotFoundException
        // for a package that is not installed.
        for (String packageName : packages) {
            try {
                pm.getPackageInfo(packageName, 0);
                foundAny = true;
            } catch (PackageManager.NameNotFoundException nnfe) {
            }
        }
        return foundAny;
    }

    private String[] readMountLines() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("mount");
            InputStream stream = process.getInputStream();
            if (stream == null) return null;

            Scanner scanner = new Scanner(stream);
            try {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // output as one token; empty output throws NoSuchElementException and the method
                // returns null.
                String content = scanner.useDelimiter("\\A").next();
                return content.split("\n");
            } finally {
                scanner.close();
            }
        } catch (IOException | NoSuchElementException ignored) {
        } finally {
            // The mount process is destroyed on every path, including after the return inside the
            // try.
            if (process != null) process.destroy();
        }
        return null;
    }

    public boolean isSystemWritable() {
        String[] mountStrings = readMountLines();
        if (mountStrings == null) return false;

        final int sdk = Build.VERSION.SDK_INT;
        boolean isSystemWritable = false;

        for (String currentLine : mountStrings) {
            String[] mountElements = currentLine.split(" ");
            // Lines too short for the field indexes used on this Android version are skipped:
            // above M needs at least six fields, M or lower at least four.
            if ((sdk > Build.VERSION_CODES.M || mountElements.length >= 4) && (sdk <= Build.VERSION_CODES.M || mountElements.length >= 6)) {
                String mountPoint = (sdk > Build.VERSION_CODES.M) ? mountElements[2] : mountElements[1];
                // Above M the mount point is field 2 and the options field 5, with parentheses
                // stripped below; up to M they are fields 1 and 3.
                String mountAttributes = (sdk > Build.VERSION_CODES.M) ? mountElements[5] : mountElements[3];

                for (String writablePoint : f()) {
                    if (mountPoint.equalsIgnoreCase(writablePoint)) {
                        mountAttributes = mountAttributes.replace("(", "").replace(")", "");
                        for (String attribute : mountAttributes.split(",")) {
                            if (attribute.equalsIgnoreCase("rw")) {
                                isSystemWritable = true;
                                // The break leaves only the attribute loop; scanning continues,
                                // but the result can no longer go back to false.
                                break;
                            }
                        }
                    }
                }
            }
        }
        return isSystemWritable;
    }

    private boolean isLibraryLoaded() {
        return libraryLoaded;
    }

    public String getEncodedFlags(Context context) {
        int securityFlags = getSecurityFlags(context);
        int flags = 0;
        final boolean rooted = isLibraryLoaded() && d();
        // Any nonzero bit from getSecurityFlags sets the compromised bit.
        final boolean compromised = securityFlags != 0;
        final boolean emulated = isLibraryLoaded() && e();
        flags |= rooted ? 1 : 0;
        flags |= compromised ? 1 << 1 : 0;
        flags |= emulated ? 1 << 3 : 0;
        // Security flags reach at most 1024, so shifted by 3 they still fit in 16 bits and the
        // value splits into two bytes. For example, rooted with only the writable flag 4 gives 1 |
        // 2 | 32 = 35, encoded from the bytes 0x00 and 0x23.
        flags |= securityFlags << 3;

        byte byte1 = (byte) ((flags >> 8) & 0xff); // high byte
        byte byte2 = (byte) (flags & 0xff);        // low byte
        return Base64.encodeToString(new byte[]{byte1, byte2}, Base64.NO_WRAP);
    }
}
