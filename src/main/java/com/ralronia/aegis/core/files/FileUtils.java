package com.ralronia.aegis.core.files;

import com.ralronia.aegis.core.config.PlayerUtils;

/**
 * File helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Deletes the file at the path when there is one. A null path does nothing.
     */
    public static void deleteFileIfExists(String path) {
        PlayerUtils.deleteFile(path);
    }
}
