/*
 * Runs MetaFetcher against StandInServer's meta endpoint and checks what its listener receives.
 * With an OTP issued by the server, the code is 200 and the body parses into sample1's meta. An
 * unknown OTP gives 403 with a body that maps to ErrorCodes.INVALID_OTP_OR_TOKEN. A string that is
 * no URL yields code -1. A fresh server is started and stopped around each test.
 */
package com.ralronia.aegis.core.meta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Pair;

import com.ralronia.aegis.BuildConfig;
import com.ralronia.aegis.HostRun;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.media.ErrorCodes;
import com.ralronia.aegis.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MetaFetcherTest {
    private StandInServer server;
    /**
     * Slot 0 holds the HTTP code and slot 1 the body. Both callbacks write here, so each test
     * reads one result whether the fetch succeeded or not. While slot 0 is null, no answer has
     * come yet.
     */
    private final Object[] result = new Object[2];

    private final MetaFetcher.MetaListener listener = new MetaFetcher.MetaListener() {
        @Override
        public void onMetaReceived(Object caller, int code, String response, long t, String url, String ua) {
            result[0] = code;
            result[1] = response;
        }

        @Override
        public void onMetaNotReceived(Object caller, int code, String response, Throwable cause, String url, String ua) {
            result[0] = code;
            result[1] = response;
        }

        @Override
        public void onMetaUrlFailed(Object caller, int code, String msg, boolean retry, String id) {
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HostRun.serve(Paths.get("stubs/host/media"));
    }

    @After
    public void stopServer() {
        System.clearProperty("aegis.baseUrl");
        server.stop();
    }

    private void fetch(String otp) {
        fetchFrom(BuildConfig.baseUrl("https://api.example") + "/api/meta/o/sample1?otp=" + otp);
    }

    private void fetchFrom(String metaUrl) {
        MetaFetcher fetcher = new MetaFetcher(RuntimeEnvironment.getApplication());
        fetcher.start2(metaUrl, null, this, listener);
        // waitFor runs the main looper until a callback fills slot 0, and only then is the fetcher
        // stopped.
        HostRun.waitFor("meta", () -> result[0] != null);
        fetcher.stop();
    }

    @Test
    public void issuedOtpGivesMetaThatTheParserReads() throws Exception {
        fetch(server.issueOtp("sample1").otp());

        assertEquals(200, result[0]);
        MetaParser meta = new MetaParser((String) result[1]);
        assertEquals("sample1", meta.getTitle());
        // The server's meta lists three techs in this order, and its h6 manifest points at
        // sample1's HLS master playlist on this same server.
        assertArrayEquals(new String[]{"dash", "hlse", "h6"}, meta.getTechNames());
        assertEquals(server.baseUrl() + "/media/sample1/hls/master.m3u8", meta.getH6Manifest());
    }

    @Test
    public void unknownOtpMapsToTheSdkCode() throws Exception {
        fetch("0123456789abcdef0123456789abcdef");

        assertEquals(403, result[0]);
        Pair<Integer, String> error = VdoUtils.parseErrorCodeAndMessage((String) result[1]);
        assertEquals(ErrorCodes.INVALID_OTP_OR_TOKEN, (int) error.first);
    }

    @Test
    public void addressThatIsNoUrlIsReportedAsNotReceived() {
        fetchFrom("no meta address");

        // The malformed address yields code -1 instead of an HTTP status.
        assertEquals(-1, result[0]);
    }
}
