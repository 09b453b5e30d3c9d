package com.ralronia.aegis.core.media;

/**
 * One entry of {@link CodecProfiles}: a content type with its codecs string, a picture size, a
 * frame rate and a bitrate in kbps.
 */
public final class CodecProfile {
    public final String contentType;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int bitrateKbps;

    public CodecProfile(String contentType, int width, int height, float frameRate, int bitrateKbps) {
        this.contentType = contentType;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitrateKbps = bitrateKbps;
    }
}
