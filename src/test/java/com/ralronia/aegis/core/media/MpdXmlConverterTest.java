/*
 * Builds a Manifest.MPDTable protobuf, wraps it the way the meta's dash.mpdString carries it, and
 * passes it to MpdXmlConverter.saveMpd. Media3's DashManifestParser then reads the written file.
 * The test checks that the parsed manifest keeps the table's representations in order, with the
 * bitrate, width, Widevine DRM data, segment count and duration the table set.
 */
package com.ralronia.aegis.core.media;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.exoplayer.dash.manifest.AdaptationSet;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.DashManifestParser;
import androidx.media3.exoplayer.dash.manifest.Representation;
import androidx.media3.extractor.mp4.PsshAtomUtil;

import com.google.common.io.BaseEncoding;
import com.google.protobuf.ByteString;
import com.ralronia.Manifest;
import com.ralronia.PlaybackInfo;

import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MpdXmlConverterTest {

    /**
     * Builds a video representation of the given id, bandwidth and width, with height at 16:9:
     * width 160 gives height 90, and 128 gives 72. Each has one SegmentTemplate with timescale
     * 1000 and a timeline entry of duration 1000 repeated 2 times.
     */
    private static Manifest.Representation.Builder video(int id, int bandwidth, int width) {
        return Manifest.Representation.newBuilder().setId(id).setBandwidth(bandwidth).setMimeType("video/mp4")
                .setCodecs("avc1.42c00a").setWidth(width).setHeight(width * 9 / 16)
                .addSegmentTemplate(Manifest.SegmentTemplate.newBuilder().setTimescale(1000)
                        .setMedia("chunk-$RepresentationID$-$Number$.m4s").setInitialization("init-$RepresentationID$.m4s")
                        .setSegmentTimeline(Manifest.SegmentTimeline.newBuilder().setDuration(1000).setRepeat(2)));
    }

    @Test
    public void mpdStringOfTheMetaBecomesAnMpdThatMedia3Reads() throws Exception {
        // A PSSH atom for the Widevine system id with a two-byte payload; Base64-encoded into the
        // content protection, it makes the parsed format carry drmInitData.
        byte[] pssh = PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, new byte[] {8, 1});
        Manifest.MPDTable table = Manifest.MPDTable.newBuilder().setMediaPresentationDuration(3000)
                .addPeriods(Manifest.Period.newBuilder().addAdaptationSet(Manifest.AdaptationSet.newBuilder()
                        .setContentType(Manifest.ContentType.VIDEO)
                        .addContentProtection(Manifest.ContentProtection.newBuilder()
                                .setSchemeIdUri(Manifest.ProtectionScheme.WIDEVINE)
                                .setPssh(ByteString.copyFromUtf8(BaseEncoding.base64().encode(pssh))))
                        .addRepresentation(video(0, 60000, 160))
                        .addRepresentation(video(1, 40000, 128))))
                .build();

        // the meta's dash.mpdString, as DashPlayer hands it to saveMpd: the table's Base64, reversed before "="
        String mpdString = MpdXmlConverter.reverseBeforeEquals(BaseEncoding.base64().encode(table.toByteArray()));
        // The mpdString is placed in a MetadataTable's DASH message and the whole table is
        // Base64-encoded, which is the meta form saveMpd takes.
        String meta = BaseEncoding.base64().encode(PlaybackInfo.MetadataTable.newBuilder().setDash(PlaybackInfo.DASH
                .newBuilder().setMpdString(ByteString.copyFromUtf8(mpdString))).build().toByteArray());
        // saveMpd returns a file Uri, so its path can be opened directly as the parser's input
        // stream.
        Uri saved = MpdXmlConverter.saveMpd(RuntimeEnvironment.getApplication(), "v1", meta);
        DashManifest mpd = new DashManifestParser().parse(saved, new FileInputStream(saved.getPath()));

        AdaptationSet set = mpd.getPeriod(0).adaptationSets.get(0);
        assertEquals(2, set.representations.size());
        Representation first = set.representations.get(0);
        // Representations keep the table's order: the one with bandwidth 60000 stays first, and
        // the second has width 128.
        assertEquals(60000, first.format.bitrate);
        assertEquals(128, set.representations.get(1).format.width);
        assertEquals(C.WIDEVINE_UUID, first.format.drmInitData.get(0).uuid);
        // SegmentTimeline <S d="1000" r="2"/>: three one-second segments
        assertEquals(3, first.getIndex().getSegmentCount(C.TIME_UNSET));
        // The table's mediaPresentationDuration of 3000 comes back as durationMs 3000.
        assertEquals(3000, mpd.durationMs);
    }
}
