/*
 * Plays protected DASH and HLS through a VdoPlayerSupportFragment under Robolectric, with
 * ShadowMediaDrm shadowing MediaDrm and StandInServer answering meta, media and licence requests.
 * serve builds the drm1 to drm3 media once per class by inserting a PSSH for KID into copies of
 * sample1's manifest. host creates the activity, fragment and player before each test and attaches
 * an error-collecting listener; close tears the activity down. Tests load a video with one tech
 * forced, wait on the main looper, then inspect the server's recorded requests, the keys
 * ShadowMediaDrm accepted and the collected errors. The last test bypasses the player and drives
 * VdoDrmSessionManagerProvider through OfflineLicenseHelper.
 */
package com.ralronia.aegis.core.playback;

import static com.ralronia.aegis.HostRun.copy;
import static com.ralronia.aegis.HostRun.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.DrmInitData;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.extractor.mp4.PsshAtomUtil;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralronia.aegis.HostRun;
import com.ralronia.aegis.VdoSdkInit;
import com.ralronia.aegis.core.watermark.WatermarkView;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerSupportFragment;
import com.ralronia.aegis.stubs.HostMedia;
import com.ralronia.aegis.stubs.ShadowMediaDrm;
import com.ralronia.aegis.stubs.StandInLicence;
import com.ralronia.aegis.stubs.StandInServer;

import java.lang.reflect.Proxy;
import java.net.CookieHandler;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * "dash" with licence servers and "hlse" as an app plays them: a VdoPlayerSupportFragment loads
 * the stand-in server's videos, the CDM being the MediaDrm stand-in. "drm1" is sample1's DASH with
 * a Widevine ContentProtection (PSSH naming KID) on its video set; "drm2" and "drm3" the same, their
 * licences revoked or refused with 2036.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaDrm.class)
public class ProtectedPlaybackTest {
    /**
     * Sixteen ASCII bytes, exactly the size of a UUID, which is how serve turns them into the key
     * id. Tests look up accepted keys by its hex form and search the challenge for its unpadded
     * URL-safe Base64.
     */
    private static final byte[] KID = "aegis-test-kid-1".getBytes(StandardCharsets.US_ASCII);
    private static StandInServer server;
    /**
     * Built once in serve and reused in the last test as the Format's DRM init data, so both paths
     * request the same key id.
     */
    private static byte[] pssh;

    /** The app's activity. */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // AppCompatActivity needs a Theme.AppCompat descendant. Setting it before
            // super.onCreate means the activity and the fragment added later use it.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
        }
    }

    private ActivityController<HostActivity> controller;
    private VdoPlayer player;
    /**
     * Copy-on-write, so tests can read and print the list while player callbacks may still add to
     * it.
     */
    private final List<ErrorDescription> errors = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void serve() throws Exception {
        // The temporary folder starts with a copy of sample1, so "sample1" still plays for the HLS
        // test; each drm id then receives only a dash folder.
        Path media = HostRun.sampleCopies("sample1");
        ByteBuffer kid = ByteBuffer.wrap(KID);
        // The 16 KID bytes are read as two big-endian longs, ByteBuffer's default order, to form
        // the single key id of a Widevine PSSH with no payload.
        pssh = PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, new UUID[] {new UUID(kid.getLong(), kid.getLong())}, null);
        for (String id : new String[] {"drm1", "drm2", "drm3"}) {
            copy(Paths.get("stubs/host/media/sample1/dash"), media.resolve(id + "/dash"));
            Path mpd = media.resolve(id + "/dash/manifest.mpd");
            // Each copied manifest gets two edits. The cenc namespace is declared next to the
            // default MPD namespace. A ContentProtection holding the Base64 PSSH is inserted right
            // after the opening tag of the first video AdaptationSet; replaceFirst leaves any
            // further matching set untouched.
            Files.writeString(mpd, Files.readString(mpd)
                    .replace("xmlns=\"urn:mpeg:dash:schema:mpd:2011\"", "xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\"")
                    .replaceFirst("(<AdaptationSet[^>]*contentType=\"video\"[^>]*>)", "$1<ContentProtection schemeIdUri="
                            + "\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"><cenc:pssh>"
                            + Base64.getEncoder().encodeToString(pssh) + "</cenc:pssh></ContentProtection>"));
        }
        // The server starts only after every manifest is rewritten, so no request can see an
        // unprotected copy.
        server = HostRun.serve(media);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Before
    public void host() {
        // Reset through a static call, so keys accepted in an earlier test do not show up in this
        // one's acceptedKeys.
        ShadowMediaDrm.reset();
        HostMedia.installDecoders();
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        VdoSdkInit.init(app);
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity activity = controller.get();
        VdoPlayerSupportFragment fragment = new VdoPlayerSupportFragment();
        // commitNow attaches the fragment synchronously, so requireView on the next line already
        // returns its view.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        HostMedia.createSurfaces(fragment.requireView());
        fragment.initialize(new PlayerHost.InitializationListener() {
            @Override
            public void onInitializationSuccess(PlayerHost h, VdoPlayer p, boolean restored) {
                player = p;
            }

            @Override
            public void onInitializationFailure(PlayerHost h, ErrorDescription error) {
                // No test here expects initialisation to fail, so a failure is raised at once with
                // its code and message.
                throw new AssertionError(error.errorCode + " " + error.errorMsg);
            }

            @Override
            public void onDeInitializationSuccess() {
            }
        });
        waitFor("player", () -> player != null);
        // A dynamic proxy implements every PlaybackEventListener callback. Only onError and
        // onLoadError are recorded, their ErrorDescription being the second argument. equals is
        // answered by identity and hashCode by 0, so the player can store and compare the
        // listener. Every other method returns null, which suits void callbacks.
        player.addPlaybackEventListener((VdoPlayer.PlaybackEventListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {VdoPlayer.PlaybackEventListener.class}, (p, m, args) -> {
                    if (m.getName().equals("onError") || m.getName().equals("onLoadError")) {
                        errors.add((ErrorDescription) args[1]);
                    }
                    return m.getName().equals("equals") ? p == args[0] : m.getName().equals("hashCode") ? 0 : null;
                }));
    }

    @After
    public void close() {
        // Walks the activity through pause, stop and destroy, so the fragment and its player go
        // through the teardown an app's would before the next test builds new ones.
        controller.pause().stop().destroy();
    }

    /**
     * Each load uses a fresh OTP from the server, and setTechOverride limits the player to the one
     * tech named.
     */
    private void load(String videoId, String tech) {
        StandInServer.Otp otp = server.issueOtp(videoId);
        player.load(new VdoInitParams.Builder().setOtp(otp.otp()).setPlaybackInfo(otp.playbackInfo())
                .setTechOverride(new String[] {tech}).build());
    }

    /** The decoded token of the last wrapped licence request the server got. */
    private static String lastLicenceRequest() {
        // Only the last licence request is decoded, so tests must read it right after the exchange
        // they check.
        List<String> sent = server.received("/api/license");
        // The regex keeps the value of the "token" field from the JSON body; a body without that
        // key would be left whole and fail Base64 decoding.
        String token = sent.get(sent.size() - 1).replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        return new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8);
    }

    @Test
    public void dashGetsKeysFromTheLicenceServerAndPlays() {
        List<String> annotations = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                annotations.add(new String(Base64.getDecoder().decode(intent.getStringExtra("vdo_player_annotation")),
                        StandardCharsets.UTF_8));
            }
        }, new IntentFilter("vdo_player_annotation_filter"));

        load("drm1", "dash");
        // The server's requests and ShadowMediaDrm's keys are inspected only after the player
        // reports READY.
        waitFor("READY", () -> player.getPlaybackState() == VdoPlayer.STATE_READY);

        // the wrapped request carries the CDM stand-in's challenge for KID
        String request = lastLicenceRequest();
        // no integrityCloudId in the meta: no Play Integrity part, and unsigned
        assertTrue(request, request.contains("\"tech\":\"wv\"") && !request.contains("ntegrity") && !request.contains("PayloadSign"));
        // The wrapped request's licenseRequest value is the Base64 of the CDM challenge, which
        // must name KID in unpadded URL-safe Base64.
        String challenge = new String(Base64.getDecoder().decode(
                request.replaceAll(".*\"licenseRequest\":\"([^\"]+)\".*", "$1")), StandardCharsets.UTF_8);
        assertTrue(challenge, challenge.contains(Base64.getUrlEncoder().withoutPadding().encodeToString(KID)));
        // The key ShadowMediaDrm accepted for KID, looked up by its hex form, must equal
        // StandInLicence's content key for drm1. This shows the licence reached the CDM unchanged.
        assertArrayEquals(StandInLicence.contentKey("drm1", KID),
                ShadowMediaDrm.acceptedKeys().get(HexFormat.of().formatHex(KID)));
        // The annotation arrives as a local broadcast whose extra is Base64 text, decoded by the
        // receiver; its first message must name the video.
        waitFor("annotation", () -> !annotations.isEmpty());
        assertTrue(annotations.get(0), annotations.get(0).contains("drm1"));
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void refusedLicenceEndsInTheServiceErrorCode() {
        // After revocation the server refuses drm2's licence, so the player must report 2005 and
        // the CDM must accept no key.
        server.revokeLicences("drm2");
        load("drm2", "dash");
        waitFor("error", () -> !errors.isEmpty());
        assertEquals(2005, errors.get(0).errorCode);
        assertTrue(ShadowMediaDrm.acceptedKeys().isEmpty());
    }

    /** 2036 asks for a fresh meta: the SDK fetches it again and retries once, then reports the code. */
    @Test
    public void licenceCode2036RefetchesTheMetaThenReportsIt() {
        // The server answers drm3's licence requests with code 2036.
        server.refuseLicences("drm3", 2036);
        load("drm3", "dash");
        waitFor("error", () -> !errors.isEmpty());
        assertEquals(2036, errors.get(0).errorCode);
        // The refetch is proven by a meta GET for drm3 among the server's requests; the prefix
        // ends at "?", so any query string matches.
        assertTrue(server.requests().toString(), server.requests().stream().anyMatch(r -> r.startsWith("GET /api/meta/drm3?")));
    }

    @Test
    public void hlseGetsItsUrlCookieAndWatermarkFromTheHlsMeta() throws Exception {
        load("sample1", "hlse");
        waitFor("READY", () -> player.getPlaybackState() == VdoPlayer.STATE_READY);

        // The HLS master playlist must have been fetched from this server at the address the hlse
        // meta named.
        assertTrue(server.requests().toString(), server.requests().contains("GET /media/sample1/hls/master.m3u8"));
        // The default CookieHandler is asked for cookies on the playlist URL; the SDK must have
        // stored an aegis_hls cookie there.
        Map<String, List<String>> cookies = CookieHandler.getDefault().get(
                URI.create(server.baseUrl() + "/media/sample1/hls/master.m3u8"), Map.of());
        assertTrue(cookies.toString(), cookies.get("Cookie").get(0).startsWith("aegis_hls="));
        // the HLS meta's annotation is what the player view's watermark draws
        WatermarkView watermark = find(controller.get().getWindow().getDecorView(), WatermarkView.class);
        // The watermark is drawn onto a 640 by 360 bitmap canvas, and ShadowLegacyCanvas records
        // the text drawn; the first text event must start with the video id.
        Canvas canvas = new Canvas(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        watermark.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        assertTrue(drawn.getDrawnTextEvent(0).text.toString().startsWith("sample1 "));
        assertTrue(errors.toString(), errors.isEmpty());
    }

    /**
     * Depth-first search that checks the root first, then children in index order, returning the
     * first view of the given type or null when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A licence wanted with hardware attestation, as VdoDrmSessionManagerProvider joins
     * DrmLicenseCallback, for a token without playbackInfo: Play Integrity, missing on the host, is
     * reported as skipped; the request is signed; the answer is an eLicense the signer opens, and
     * its keys reach the CDM.
     */
    @Test
    public void attestedRequestIsSignedAndItsELicenseOpens() throws Exception {
        String token = server.issueToken("drm1"); // a token names its video itself: no playbackInfo
        // The DRM configuration's request headers carry what the SDK's licence callback reads:
        // wrapped mode, the token as otp, the video id, an integrityCloudId and
        // enforceHardwareAttestation.
        MediaItem item = new MediaItem.Builder().setUri(server.baseUrl() + "/media/drm1/dash/manifest.mpd")
                .setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                        .setLicenseUri(server.baseUrl() + "/api/license")
                        .setLicenseRequestHeaders(Map.of("wrapped", "wrapped", "otp", token, "videoId", "drm1",
                                "integrityCloudId", "123456789", "enforceHardwareAttestation", "true"))
                        .build()).build();
        // get builds the session manager for this item; OfflineLicenseHelper takes a
        // DefaultDrmSessionManager, hence the cast.
        DefaultDrmSessionManager manager = (DefaultDrmSessionManager)
                new VdoDrmSessionManagerProvider(RuntimeEnvironment.getApplication()).get(item);
        // A format carrying the same PSSH as the drm manifests, so the licence request asks for
        // KID.
        Format format = new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264)
                .setDrmInitData(new DrmInitData(new DrmInitData.SchemeData(C.WIDEVINE_UUID, MimeTypes.VIDEO_MP4, pssh)))
                .build();
        OfflineLicenseHelper helper = new OfflineLicenseHelper(manager, new DrmSessionEventListener.EventDispatcher());
        try {
            // downloadLicense blocks until the licence exchange ends, and release in finally frees
            // the helper even when it throws.
            helper.downloadLicense(format);
        } finally {
            helper.release();
        }

        String request = lastLicenceRequest();
        // Play Integrity is not available here, so the request must report skippedIntegrity true
        // together with attFailReason 1271.
        assertTrue(request, request.contains("\"skippedIntegrity\":true") && request.contains("\"attFailReason\":1271"));
        // Both the androidPayloadSign part and a jwt must be present, showing the attested request
        // was signed.
        assertTrue(request, request.contains("\"androidPayloadSign\"") && request.contains("\"jwt\""));
        assertArrayEquals(StandInLicence.contentKey("drm1", KID),
                ShadowMediaDrm.acceptedKeys().get(HexFormat.of().formatHex(KID)));
    }
}
