/*
 * Checks that MetaParser reads the same video meta from its two input forms and rejects invalid
 * Base64 with FetchException. The two forms are a JSON object and the Base64 of a
 * PlaybackInfo.MetadataTable protobuf. JSON and base64Meta describe the same video field by field.
 * The test runs the getters on both parsers, then compares the PlayerOption each builds: duration,
 * player config and its options, captions, chapters and posters.
 */
package com.ralronia.aegis.core.meta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.common.io.BaseEncoding;
import com.google.protobuf.ByteString;
import com.ralronia.PlaybackInfo;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.Chapter;
import com.ralronia.aegis.media.PlayerOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MetaParserTest {

    /**
     * The JSON form: tech names are strings, licence servers are an object keyed by scheme, and
     * the playerConfig options are nested in the config. Each value mirrors one set in base64Meta.
     */
    private static final String JSON = "{\"title\":\"Sample\",\"duration\":3,\"aspectRatio\":1.5,"
            + "\"tech\":[\"dash\",\"h6\"],"
            + "\"dash\":{\"manifest\":\"http://h/m.mpd\",\"licenseServers\":{\"widevine\":\"http://h/wv\"}},"
            + "\"h6\":{\"manifest\":\"http://h/m.m3u8\"},"
            + "\"captions\":[{\"url\":\"http://h/en.vtt\",\"lang\":\"en\",\"label\":\"English\",\"isDefault\":true,\"captionName\":\"en\"}],"
            + "\"chapters\":[{\"title\":\"Intro\",\"startTime\":0},{\"title\":\"End\",\"startTime\":2}],"
            + "\"posters\":[{\"url\":\"http://h/p.png\",\"height\":90}],"
            + "\"playerConfig\":{\"id\":\"p1\",\"theme\":\"dark\",\"options\":{\"showSpeedControl\":true,"
            + "\"playbackSpeedOptions\":[1.0,1.5],\"enableSaveOffline\":true}}}";

    private static String base64Meta() {
        PlaybackInfo.MetadataTable table = PlaybackInfo.MetadataTable.newBuilder()
                .setTitle("Sample").setDuration(3).setAspectRatio(1.5f)
                .addTechValue(PlaybackInfo.TechOptions.dash.getNumber())
                .addTechValue(PlaybackInfo.TechOptions.h6.getNumber())
                .setDash(PlaybackInfo.DASH.newBuilder()
                        .setManifest(ByteString.copyFromUtf8("http://h/m.mpd"))
                        .setLicenseServers("http://h/wv"))
                .setH6(PlaybackInfo.H6.newBuilder().setManifest(ByteString.copyFromUtf8("http://h/m.m3u8")))
                .addCaptions(PlaybackInfo.Captions.newBuilder().setUrl("http://h/en.vtt").setLang("en")
                        .setLabel("English").setIsDefault(true).setCaptionName("en"))
                .addChapters(PlaybackInfo.Chapters.newBuilder().setTitle("Intro").setStartTime(0))
                .addChapters(PlaybackInfo.Chapters.newBuilder().setTitle("End").setStartTime(2))
                .addPosters(PlaybackInfo.Posters.newBuilder().setUrl("http://h/p.png").setHeight(90))
                .setPlayerConfig(PlaybackInfo.PlayerConfig.newBuilder()
                        .setId(ByteString.copyFromUtf8("p1")).setTheme(ByteString.copyFromUtf8("dark"))
                        .setOptions(PlaybackInfo.PlayerConfigOptions.newBuilder()
                                .setShowSpeedControl(true).addPlaybackSpeedOptions(1.0)
                                .addPlaybackSpeedOptions(1.5).setEnableSaveOffline(true)))
                .build();
        // Standard padded Base64 of the serialized table, the string the MetaParser constructor
        // receives.
        return BaseEncoding.base64().encode(table.toByteArray());
    }

    @Test
    public void jsonAndBase64GiveTheSameMeta() throws Exception {
        MetaParser fromJson = new MetaParser(JSON);
        MetaParser fromProto = new MetaParser(base64Meta());

        // The same assertions run on both parsers, so any difference between the two decoding
        // paths fails here.
        for (MetaParser meta : Arrays.asList(fromJson, fromProto)) {
            assertArrayEquals(new String[]{"dash", "h6"}, meta.getTechNames());
            assertEquals("http://h/m.mpd", meta.getDashManifest());
            assertEquals("http://h/m.m3u8", meta.getH6Manifest());
            assertEquals("http://h/wv", meta.getDashLicenseServers());
            assertArrayEquals(new String[]{"http://h/p.png"}, meta.getPosterUrls());
            assertEquals(Arrays.asList(new Caption("http://h/en.vtt", "en", "English", true, "en")),
                    meta.fillCaptions(new ArrayList<>()));
            assertEquals(Arrays.asList(new Chapter("Intro", 0), new Chapter("End", 2)),
                    meta.fillChapters(new ArrayList<>()));
        }
        PlayerOption json = fromJson.createPlayerOption("v1", null);
        PlayerOption proto = fromProto.createPlayerOption("v1", null);
        // The meta's duration 3 comes out of PlayerOption as 3000, a factor of 1000, and both
        // forms must agree.
        assertEquals(3000L, (long) json.getDuration());
        assertEquals(proto.getDuration(), json.getDuration());
        assertEquals("p1", json.getPlayerConfig().getId());
        assertEquals(proto.getPlayerConfig().getId(), json.getPlayerConfig().getId());
        assertEquals(proto.getPlayerConfig().getTheme(), json.getPlayerConfig().getTheme());
        PlayerOptions a = json.getPlayerConfig().getOptions();
        PlayerOptions b = proto.getPlayerConfig().getOptions();
        // The speed options 1.0 and 1.5 come back as a Double list in that order; the protobuf's
        // repeated doubles must give an equal list.
        assertEquals(Arrays.asList(1.0, 1.5), a.getPlaybackSpeedOptions());
        assertEquals(b.getPlaybackSpeedOptions(), a.getPlaybackSpeedOptions());
        assertEquals(b.getEnableSaveOffline(), a.getEnableSaveOffline());
        assertEquals(b.getShowSpeedControl(), a.getShowSpeedControl());
        // Captions, chapters and posters are compared as whole lists, so element order and each
        // element's equals decide the result.
        assertEquals(proto.getCaptions(), json.getCaptions());
        assertEquals(proto.getChapters(), json.getChapters());
        assertEquals(proto.getPosters(), json.getPosters());
    }

    @Test
    public void invalidBase64IsAFetchException() {
        // The asterisk and exclamation mark lie outside the Base64 alphabet, so decoding fails and
        // the constructor reports it as FetchException.
        assertThrows(FetchException.class, () -> new MetaParser("not*base64!"));
    }
}
