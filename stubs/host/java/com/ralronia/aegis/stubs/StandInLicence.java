// Stand-in for the SDK's meta/licence/telemetry servers; not the real service.
// Licence bytes of the stand-in licence server. Real Widevine licences cannot be made here.
//
// LICENCE-BYTES FORMAT (what the CDM stand-in ShadowMediaDrm accepts): UTF-8 JSON in the W3C
// ClearKey licence shape, no whitespace:
//
//   {"keys":[{"kty":"oct","kid":"<KID>","k":"<KEY>"}, ...],"type":"<TYPE>"}
//
//   KID, KEY  base64url without padding; KID is 16 bytes, KEY is 16 bytes (AES-128).
//   TYPE      "temporary" or "persistent-license".
//
// Key ids come from the challenge (the bytes the CDM produced, i.e. the decoded "licenseRequest"
// of the wrapped request, or the raw POST body on the unwrapped path):
//   - if the challenge is UTF-8 JSON of the ClearKey request shape {"kids":["<b64url>",...],
//     "type":"..."} the licence lists exactly those kids, in order, and copies "type"
//     (default "temporary");
//   - otherwise it lists one kid = first 16 bytes of SHA-256(challenge), type "temporary".
// Each key is derived, so a packager can encrypt media that these licences open:
//   KEY = first 16 bytes of HMAC-SHA256(key = UTF-8 "aegis-stand-in-content-key",
//                                       msg = UTF-8(videoId) || 0x00 || kid)
// (see contentKey). An empty challenge gets no licence (the server answers 403 code 2005).
//
// SIGNED REQUESTS AND eLicense (RequestSigner, core.security): a wrapped request carrying
// "androidCertChain" (JSON array text of Base64 DER certificates, leaf first) and
// "androidPayloadSign" is checked: the signature is Base64 SHA256withRSA, by the leaf
// certificate's key, over the compact JSON of the request without "androidPayloadSign" (key order
// kept). A request that fails the check gets 403 code 2005. One that passes is answered with an
// empty "license" and "eLicense": {"key","iv","ct"}, all standard Base64: key = a fresh 16-byte
// AES key wrapped to the leaf key with RSA/ECB/OAEPWithSHA-256AndMGF1Padding (MGF1 SHA-1), ct =
// the licence bytes under AES/GCM/NoPadding (128-bit tag) with that key and the 12-byte iv.
//
// The wrapped JSON answer's "metaData" is Base64 of two bytes 0x08,0x0X whose binary form
// "1000000000X0" reads, with the SDK's offsets, as: bits 6-7 "00" = L1, bits 8-9 "00" = not
// blocked, bit 10 = offline permitted (1 only for TYPE "persistent-license").
package com.ralronia.aegis.stubs;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public final class StandInLicence {

  /** HMAC key of the content-key derivation, documented above. */
  public static final String CONTENT_KEY_SECRET = "aegis-stand-in-content-key";

  private StandInLicence() {}

  /**
   * The "eLicense" object for a signed wrapped request (see the top of this file), or null when
   * the request is not signed or its signature does not verify.
   */
  public static Map<String, Object> seal(Map<String, Object> request, byte[] licence) {
    String chain = MiniJson.str(request, "androidCertChain");
    String sign = MiniJson.str(request, "androidPayloadSign");
    if (chain == null || sign == null) return null;
    try {
      List<?> certs = (List<?>) MiniJson.parse(chain);
      PublicKey key = CertificateFactory.getInstance("X.509").generateCertificate(
              new ByteArrayInputStream(Base64.getDecoder().decode(String.valueOf(certs.get(0))))).getPublicKey();
      Map<String, Object> signed = new LinkedHashMap<>(request);
      signed.remove("androidPayloadSign");
      Signature verifier = Signature.getInstance("SHA256withRSA");
      verifier.initVerify(key);
      verifier.update(MiniJson.write(signed).getBytes(StandardCharsets.UTF_8));
      if (!verifier.verify(Base64.getDecoder().decode(sign))) return null;

      SecureRandom random = new SecureRandom();
      byte[] aesKey = new byte[16], iv = new byte[12];
      random.nextBytes(aesKey);
      random.nextBytes(iv);
      Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
      aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
      Cipher wrap = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
      wrap.init(Cipher.ENCRYPT_MODE, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1,
              PSource.PSpecified.DEFAULT));
      Base64.Encoder b64 = Base64.getEncoder();
      return MiniJson.obj("key", b64.encodeToString(wrap.doFinal(aesKey)), "iv", b64.encodeToString(iv),
              "ct", b64.encodeToString(aes.doFinal(licence)));
    } catch (GeneralSecurityException | RuntimeException e) {
      return null;
    }
  }

  /** Result of reading a challenge: the kids to license and the ClearKey session type. */
  public record Grant(List<byte[]> kids, String type) {
    public boolean persistent() {
      return "persistent-license".equals(type);
    }
  }

  /** Key ids and type requested by a challenge, as described at the top of this file. */
  public static Grant read(byte[] challenge) {
    Map<String, Object> req = MiniJson.parseObject(new String(challenge, StandardCharsets.UTF_8));
    if (req != null && req.get("kids") instanceof List<?> list && !list.isEmpty()) {
      List<byte[]> kids = new ArrayList<>();
      for (Object k : list) kids.add(Base64.getUrlDecoder().decode(String.valueOf(k)));
      String type = MiniJson.str(req, "type");
      return new Grant(kids, type == null ? "temporary" : type);
    }
    return new Grant(List.of(Arrays.copyOf(sha256(challenge), 16)), "temporary");
  }

  /** The licence bytes for videoId and a challenge (ClearKey JSON, see above). */
  public static byte[] licenceBytes(String videoId, Grant grant) {
    List<Object> keys = new ArrayList<>();
    Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
    for (byte[] kid : grant.kids()) {
      keys.add(MiniJson.obj("kty", "oct", "kid", b64.encodeToString(kid),
              "k", b64.encodeToString(contentKey(videoId, kid))));
    }
    return MiniJson.write(MiniJson.obj("keys", keys, "type", grant.type()))
            .getBytes(StandardCharsets.UTF_8);
  }

  /** KEY = first 16 bytes of HMAC-SHA256(CONTENT_KEY_SECRET, videoId || 0x00 || kid). */
  public static byte[] contentKey(String videoId, byte[] kid) {
    byte[] v = videoId.getBytes(StandardCharsets.UTF_8);
    byte[] msg = Arrays.copyOf(v, v.length + 1 + kid.length);
    System.arraycopy(kid, 0, msg, v.length + 1, kid.length);
    return Arrays.copyOf(hmac(CONTENT_KEY_SECRET.getBytes(StandardCharsets.UTF_8), msg), 16);
  }

  /** Base64 of the two "metaData" bytes described at the top of this file. */
  public static String metaData(Grant grant) {
    return Base64.getEncoder().encodeToString(new byte[] {0x08, (byte) (grant.persistent() ? 0x02 : 0x00)});
  }

  static byte[] hmac(byte[] key, byte[] msg) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      return mac.doFinal(msg);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  static byte[] sha256(byte[] data) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(data);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
