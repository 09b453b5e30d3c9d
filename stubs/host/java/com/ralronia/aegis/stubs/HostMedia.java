// Stand-in for the device's media decoders and display surfaces on the Robolectric host, which
// has neither; not a real decoder. It uses Robolectric's own ShadowMediaCodec/ShadowMediaCodecList
// (video: each input buffer copied out as a frame; audio: silence) and ShadowSurfaceView (whose
// holder never creates a surface by itself). Tests and the example call it; main code never does.
package com.ralronia.aegis.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class HostMedia {
  private HostMedia() {}

  /** Publishes an H.264 and an AAC decoder, enough for the sample media (avc1.42c00a, mp4a.40.2). */
  public static void installDecoders() {
    add("host.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC,
        new CodecProfileLevel[] {
          level(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel51),
          level(CodecProfileLevel.AVCProfileConstrainedBaseline, CodecProfileLevel.AVCLevel51),
          level(CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCLevel51),
          level(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel51)
        },
        new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible},
        (in, out) -> out.put(in));
    add("host.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC,
        new CodecProfileLevel[] {level(CodecProfileLevel.AACObjectLC, 0)}, new int[0],
        new AacSilence());
  }

  /**
   * Tells every SurfaceView under root that its surface exists, as a device's window would once
   * the view is shown.
   */
  public static void createSurfaces(View root) {
    for (SurfaceView view : surfaceViews(root, new ArrayList<>())) {
      SurfaceHolder holder = view.getHolder();
      for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
        callback.surfaceCreated(holder);
      }
    }
  }

  private static ArrayList<SurfaceView> surfaceViews(View view, ArrayList<SurfaceView> found) {
    if (view instanceof SurfaceView) {
      found.add((SurfaceView) view);
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        surfaceViews(group.getChildAt(i), found);
      }
    }
    return found;
  }

  private static void add(String name, String mimeType, CodecProfileLevel[] levels, int[] colorFormats,
      ShadowMediaCodec.CodecConfig.Codec codec) {
    MediaFormat format = new MediaFormat();
    format.setString(MediaFormat.KEY_MIME, mimeType);
    CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(format)
        .setIsEncoder(false)
        .setProfileLevels(levels)
        .setColorFormats(colorFormats)
        .build();
    MediaCodecInfo info = MediaCodecInfoBuilder.newBuilder()
        .setName(name)
        .setIsEncoder(false)
        .setIsSoftwareOnly(true)
        .setCapabilities(capabilities)
        .build();
    ShadowMediaCodecList.addCodec(info);
    ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, codec));
  }

  /**
   * An AAC frame holds 1024 samples: each non-empty input becomes 1024 frames of 16-bit silence in
   * the configured channel count, so the audio sink gets whole PCM frames of the right duration.
   */
  private static final class AacSilence implements ShadowMediaCodec.CodecConfig.Codec {
    private int channels = 2;

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
      if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      }
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
      boolean empty = !in.hasRemaining();
      in.position(in.limit());
      if (!empty) out.put(new byte[1024 * 2 * channels]);
    }
  }

  private static CodecProfileLevel level(int profile, int level) {
    CodecProfileLevel profileLevel = new CodecProfileLevel();
    profileLevel.profile = profile;
    profileLevel.level = level;
    return profileLevel;
  }
}
