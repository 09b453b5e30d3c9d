// Stand-in for the device's Widevine CDM (android.media.MediaDrm) on the Robolectric host, which
// has none; not a real CDM. A Robolectric shadow: tests register it with
// @Config(shadows = ShadowMediaDrm.class); main code never names it.
//
// KEY REQUEST (the challenge the SDK wraps and sends): UTF-8 JSON in the W3C ClearKey request
// shape, no whitespace:
//   {"kids":["<KID>",...],"type":"temporary"|"persistent-license"}
// KID base64url without padding. The key ids are read from the init data, a PSSH box: the key id
// list of a version 1 box, else the key_id fields (protobuf field 2) of the Widevine PsshData.
//
// KEY RESPONSE (what provideKeyResponse takes; StandInLicence makes it): the ClearKey licence
//   {"keys":[{"kty":"oct","kid":"<KID>","k":"<KEY>"},...],"type":"..."}
// Every requested kid must get a 16-byte key, or the response is refused (DeniedByServerException).
// A "persistent-license" answer returns a key set id that restoreKeys takes later in the process.
package com.ralronia.aegis.stubs;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {
  public static final UUID WIDEVINE = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
  public static final UUID CLEARKEY = new UUID(0xE2719D58A985B3C9L, 0x781AB030AF78D30EL);

  private static final SecureRandom RANDOM = new SecureRandom();
  private static final byte[] DEVICE_ID = new byte[16];
  /** Keys of persistent licences by key set id, for restoreKeys. */
  private static final Map<ByteBuffer, Map<String, byte[]>> OFFLINE = new ConcurrentHashMap<>();
  /** Every key any instance took, by hex kid: what tests look at. */
  private static final Map<String, byte[]> ACCEPTED = new ConcurrentHashMap<>();

  static {
    RANDOM.nextBytes(DEVICE_ID);
  }

  private static final class Session {
    final List<byte[]> requested = new ArrayList<>();
    final Map<String, byte[]> keys = new LinkedHashMap<>();
    boolean offline;
  }

  private final Map<ByteBuffer, Session> sessions = new ConcurrentHashMap<>();
  private final Map<String, String> properties = new ConcurrentHashMap<>();
  private UUID scheme;

  /** Keys taken by provideKeyResponse since the last reset, hex kid to key. */
  public static Map<String, byte[]> acceptedKeys() {
    return new HashMap<>(ACCEPTED);
  }

  public static void reset() {
    ACCEPTED.clear();
    OFFLINE.clear();
    offlineExpired = false;
  }

  /** While set, persistent licences report no time left, as when their rights have run out. */
  private static volatile boolean offlineExpired;

  /** Makes every persistent licence report no time left (until reset). */
  public static void expireOfflineLicences() {
    offlineExpired = true;
  }

  private static boolean supported(UUID uuid) {
    return WIDEVINE.equals(uuid) || CLEARKEY.equals(uuid);
  }

  private static UUID uuid(byte[] b) {
    ByteBuffer bb = ByteBuffer.wrap(b);
    return new UUID(bb.getLong(), bb.getLong());
  }

  @Implementation
  protected void native_setup(Object mediaDrmThis, byte[] uuid, String appPackageName)
      throws UnsupportedSchemeException {
    scheme = uuid(uuid);
    if (!supported(scheme)) throw new UnsupportedSchemeException("scheme " + scheme + " not supported");
    properties.put("vendor", "Aegis stand-in");
    properties.put("version", "1.0");
    properties.put("description", "host stand-in CDM (ClearKey JSON)");
    properties.put("algorithms", "AES/CBC/NoPadding,HmacSHA256");
    properties.put("systemId", "0");
    properties.put("securityLevel", "L3");
    properties.put("maxHdcpLevel", "Unprotected");
    properties.put("hdcpLevel", "Unprotected");
    properties.put("oemCryptoApiVersion", "0");
  }

  @Implementation
  protected static boolean isCryptoSchemeSupportedNative(byte[] uuid, String mimeType, int securityLevel) {
    return supported(uuid(uuid));
  }

  @Implementation
  protected static byte[] getSupportedCryptoSchemesNative() {
    ByteBuffer b = ByteBuffer.allocate(32);
    for (UUID u : new UUID[] {WIDEVINE, CLEARKEY}) b.putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
    return b.array();
  }

  @Implementation
  protected byte[] openSessionNative(int level) {
    byte[] id = new byte[8];
    RANDOM.nextBytes(id);
    sessions.put(ByteBuffer.wrap(id), new Session());
    return id;
  }

  @Implementation
  protected void closeSessionNative(byte[] sessionId) {
    sessions.remove(ByteBuffer.wrap(sessionId));
  }

  private Session session(byte[] sessionId) {
    Session s = sessions.get(ByteBuffer.wrap(sessionId));
    if (s == null) throw new MediaDrm.MediaDrmStateException(0, "session not opened");
    return s;
  }

  @Implementation
  protected MediaDrm.KeyRequest getKeyRequestNative(byte[] scope, byte[] init, String mimeType, int keyType,
      HashMap<String, String> optionalParameters) {
    if (keyType == MediaDrm.KEY_TYPE_RELEASE) {
      throw new MediaDrm.MediaDrmStateException(0, "Failed to get key request: release not supported");
    }
    Session s = session(scope);
    s.requested.clear();
    s.requested.addAll(keyIds(init));
    s.offline = keyType == MediaDrm.KEY_TYPE_OFFLINE;
    JSONArray kids = new JSONArray();
    for (byte[] kid : s.requested) kids.put(Base64.getUrlEncoder().withoutPadding().encodeToString(kid));
    String json;
    try {
      json = new JSONObject().put("kids", kids).put("type", s.offline ? "persistent-license" : "temporary").toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
    ReflectionHelpers.setField(request, "mData", json.getBytes(StandardCharsets.UTF_8));
    ReflectionHelpers.setField(request, "mDefaultUrl", "");
    ReflectionHelpers.setField(request, "mRequestType",
        s.keys.isEmpty() ? MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL : MediaDrm.KeyRequest.REQUEST_TYPE_RENEWAL);
    return request;
  }

  @Implementation
  protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
    Session s = session(scope);
    Map<String, byte[]> keys = new LinkedHashMap<>();
    try {
      JSONArray list = new JSONObject(new String(response, StandardCharsets.UTF_8)).getJSONArray("keys");
      for (int i = 0; i < list.length(); i++) {
        JSONObject k = list.getJSONObject(i);
        if (!"oct".equals(k.optString("kty"))) continue;
        byte[] key = Base64.getUrlDecoder().decode(k.getString("k"));
        if (key.length != 16) throw new DeniedByServerException("key of " + key.length + " bytes");
        keys.put(hex(Base64.getUrlDecoder().decode(k.getString("kid"))), key);
      }
    } catch (JSONException | IllegalArgumentException e) {
      throw new DeniedByServerException("not a ClearKey licence: " + e.getMessage());
    }
    for (byte[] kid : s.requested) {
      if (!keys.containsKey(hex(kid))) throw new DeniedByServerException("no key for kid " + hex(kid));
    }
    if (keys.isEmpty()) throw new DeniedByServerException("licence holds no keys");
    s.keys.putAll(keys);
    ACCEPTED.putAll(keys);
    if (!s.offline) return new byte[0];
    byte[] keySetId = new byte[12];
    RANDOM.nextBytes(keySetId);
    OFFLINE.put(ByteBuffer.wrap(keySetId), new LinkedHashMap<>(keys));
    return keySetId;
  }

  @Implementation
  protected void restoreKeys(byte[] sessionId, byte[] keySetId) {
    Map<String, byte[]> keys = OFFLINE.get(ByteBuffer.wrap(keySetId));
    if (keys == null) throw new MediaDrm.MediaDrmStateException(0, "Failed to restore keys: unknown key set");
    Session s = session(sessionId);
    s.keys.putAll(keys);
    s.offline = true;
  }

  /** Widevine's key status names; ClearKey licences carry no durations, so they never run out. */
  @Implementation
  protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
    Session s = session(sessionId);
    HashMap<String, String> status = new HashMap<>();
    status.put("LicenseType", s.offline ? "Offline" : "Streaming");
    status.put("PlayAllowed", s.keys.isEmpty() ? "False" : "True");
    status.put("PersistAllowed", s.offline ? "True" : "False");
    long left = s.keys.isEmpty() || (s.offline && offlineExpired) ? 0 : Long.MAX_VALUE;
    status.put("LicenseDurationRemaining", String.valueOf(left));
    status.put("PlaybackDurationRemaining", String.valueOf(left));
    return status;
  }

  @Implementation
  protected String getPropertyString(String name) {
    String v = properties.get(name);
    if (v == null) throw new IllegalArgumentException("unknown property " + name);
    return v;
  }

  @Implementation
  protected void setPropertyString(String name, String value) {
    properties.put(name, value);
  }

  @Implementation
  protected byte[] getPropertyByteArray(String name) {
    if ("deviceUniqueId".equals(name)) return DEVICE_ID.clone();
    throw new IllegalArgumentException("unknown property " + name);
  }

  @Implementation
  protected void setPropertyByteArray(String name, byte[] value) {}

  @Implementation
  protected int getSecurityLevel(byte[] sessionId) {
    session(sessionId);
    return MediaDrm.SECURITY_LEVEL_SW_SECURE_CRYPTO;
  }

  @Implementation
  protected boolean requiresSecureDecoder(String mime, int level) {
    return false;
  }

  @Implementation
  protected void native_release() {
    sessions.clear();
  }

  /** Key ids of a PSSH box: the v1 key id list, else the Widevine PsshData key_id fields. */
  static List<byte[]> keyIds(byte[] init) {
    List<byte[]> kids = new ArrayList<>();
    if (init == null || init.length < 32) return kids;
    ByteBuffer b = ByteBuffer.wrap(init);
    b.getInt(); // size
    if (b.getInt() != 0x70737368) return kids; // "pssh"
    int version = b.get() & 0xff;
    b.position(b.position() + 3 + 16); // flags, system id
    if (version == 1) {
      int n = b.getInt();
      for (int i = 0; i < n; i++) {
        byte[] kid = new byte[16];
        b.get(kid);
        kids.add(kid);
      }
      if (!kids.isEmpty()) return kids;
    }
    byte[] data = new byte[b.getInt()];
    b.get(data);
    ByteBuffer p = ByteBuffer.wrap(data);
    while (p.hasRemaining()) {
      long tag = varint(p);
      int field = (int) (tag >>> 3);
      switch ((int) (tag & 7)) {
        case 0: varint(p); break;
        case 1: p.position(p.position() + 8); break;
        case 5: p.position(p.position() + 4); break;
        case 2: {
          byte[] v = new byte[(int) varint(p)];
          p.get(v);
          if (field == 2 && v.length == 16) kids.add(v);
          break;
        }
        default: return kids;
      }
    }
    return kids;
  }

  private static long varint(ByteBuffer p) {
    long v = 0;
    for (int shift = 0; p.hasRemaining(); shift += 7) {
      byte b = p.get();
      v |= (long) (b & 0x7f) << shift;
      if (b >= 0) break;
    }
    return v;
  }

  static String hex(byte[] b) {
    StringBuilder s = new StringBuilder();
    for (byte x : b) s.append(String.format("%02x", x));
    return s.toString();
  }
}
