/*
 * Checks a round trip through RequestSigner: a request holding an OTP and the signer's certificate
 * chain is signed and sealed by StandInLicence, and the sealed key, iv and ct must open through
 * the same signer instance. The opened string is Base64 that must decode back to the exact licence
 * bytes that were sealed.
 */
package com.ralronia.aegis.core.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import com.ralronia.aegis.stubs.MiniJson;
import com.ralronia.aegis.stubs.StandInLicence;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestSignerTest {

    @Test
    public void signedRequestVerifiesAndELicenseOpens() throws Exception {
        RequestSigner signer = new RequestSigner("otp-1");
        Map<String, Object> request = MiniJson.obj("otp", "otp-1", "androidCertChain", signer.getCertChain());
        // The signature covers the JSON of the map as it stands before androidPayloadSign is
        // added, so the signature field is put in afterwards.
        request.put("androidPayloadSign", signer.sign(MiniJson.write(request)));
        byte[] licence = "{\"keys\":[]}".getBytes(StandardCharsets.UTF_8);

        // The stand-in licence server seals only to a request whose signature verifies.
        Map<String, Object> eLicense = StandInLicence.seal(request, licence);
        assertNotNull(eLicense);
        String opened = signer.decryptLicense((String) eLicense.get("key"), (String) eLicense.get("iv"),
                (String) eLicense.get("ct"));
        assertArrayEquals(licence, Base64.getDecoder().decode(opened));
    }
}
