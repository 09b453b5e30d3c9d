/*
 * Exposes one shared instance holding a fixed list of nine integer codes, and getCodes returns
 * that same list on every call.
 */
package com.ralronia.aegis.core.errors;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Fixed list of error codes.
 */
public final class ErrorCodes2 {
    public static final ErrorCodes2 INSTANCE = new ErrorCodes2();

    private static final List<Integer> codes = CollectionsKt.listOf(1304, 1318, 5120, 5114, 6120, 5124, 5130, 5110, 1204);

    private ErrorCodes2() {
    }

    public final List<Integer> getCodes() {
        return codes;
    }
}
