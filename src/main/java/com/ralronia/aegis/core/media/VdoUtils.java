/*
 * Collects stateless static helpers for the player: hashing and hex encoding, labels for quality,
 * playback states, track types and network types, watermark overlays parsed from JSON, and packing
 * of a group index and a track index into one int. buildLicenseRequest turns a Widevine challenge
 * plus credentials into a Base64 JSON body, optionally signed through a RequestSigner, and
 * resolveLicense unwraps an encrypted license in the reply. Other helpers probe DRM and secure
 * decoder support, read offline license lifetimes through a short-lived DRM session manager, pick
 * captions, and turn HTTP error exceptions into text. The only shared state is the read-only
 * HEX_DIGITS table.
 */
package com.ralronia.aegis.core.media;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaDrm;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.accessibility.CaptioningManager;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.NetworkTypeObserver;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralronia.aegis.core.config.PlayerUtils;
import com.ralronia.aegis.core.config.UserAgent;
import com.ralronia.aegis.core.device.SessionFactory;
import com.ralronia.aegis.core.integrity.IntegrityResult;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.security.RequestSigner;
import com.ralronia.aegis.core.playback.DrmLicenseCallback;
import com.ralronia.aegis.core.session.InitRequest;
import com.ralronia.aegis.core.session.Token;
import com.ralronia.aegis.core.watermark.WatermarkConfig;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.player.VdoInitParams;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and made only of static members, so it is used without an instance.
 */
public abstract class VdoUtils {

  public static boolean isNullOrEmpty(String string) {
    return (string == null) || string.isEmpty();
  }

  /**
   * SneakyThrows lets a missing MD5 provider surface as an undeclared NoSuchAlgorithmException
   * instead of a checked one.
   */
  @SneakyThrows
  public static byte[] md5Digest(byte[] b) {
    MessageDigest md = MessageDigest.getInstance("MD5");
    md.update(b);
    return md.digest();
  }

  /**
   * Returns the lowercase hex MD5 of the string, or the string itself if MD5 is unavailable.
   */
  public static String md5Hex(String input) {
    try {
      // getBytes() uses the platform default charset, so the digest of non-ASCII text depends on
      // that charset.
      byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes());
      StringBuilder builder = new StringBuilder();
      for (byte b : digest) {
        // Masking with 0xff turns the signed byte into 0..255; without it byte -1 would print as
        // ffffffff instead of ff.
        String hex = Integer.toHexString(b & 0xff);
        // Single-digit values get a leading zero, e.g. 0x0a becomes "0a", so the 16 MD5 bytes
        // always give 32 characters.
        if (hex.length() == 1) {
          builder.append('0');
        }
        builder.append(hex);
      }
      return builder.toString();
    } catch (NoSuchAlgorithmException e) {
      // The fallback returns the raw input, so callers cannot tell a hash from the unhashed
      // string.
      return input;
    }
  }

  private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

  public static String bytesToHex(byte[] bytes) {
    // Each byte takes two chars: the high nibble (v >>> 4) then the low nibble (v & 0x0F), so 0xA7
    // becomes "a7".
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = HEX_DIGITS[v >>> 4];
      hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
    }
    return new String(hexChars);
  }

  public static String getQualityLabel(boolean isAuto, Set<Integer> bitrates, Format format) {
    if (isAuto) {
      return "Auto";
    }
    if (format == null || bitrates == null) {
      return "";
    }
    int bitrate = format.bitrate;
    // With one bitrate there is nothing to rank, so it reports "Auto"; e.g. set {500, 1000, 2000}
    // with format bitrate 1000 gives "Middle", and a bitrate missing from the set that is neither
    // min nor max also gives "Middle".
    if (bitrates.size() == 1) {
      return "Auto";
    }
    if (Collections.min(bitrates) == bitrate) {
      return "Lowest";
    }
    if (Collections.max(bitrates) == bitrate) {
      return "Highest";
    }
    return "Middle";
  }

  /**
   * Returns the language of the first selected track in the first text group that has one; the
   * inner break only leaves the track loop, and the check below ends the group loop; the result
   * may be null if the Format has no language.
   */
  public static String getSelectedTextLanguage(Tracks tracks) {
    if (tracks == null) {
      return "";
    }
    Format format = null;
    for (Tracks.Group group : tracks.getGroups()) {
      if (group.getType() == C.TRACK_TYPE_TEXT) {
        for (int i = 0; i < group.length; i++) {
          if (group.isTrackSelected(i)) {
            format = group.getTrackFormat(i);
            break;
          }
        }
      }
      if (format != null) {
        return format.language;
      }
    }
    return "";
  }

  /**
   * Returns true if the media is long enough and the position is far enough
   * from both its start and its end.
   */
  public static boolean isMidwayPosition(long position, long duration) {
    if (duration < 300000L) {
      return false;
    }
    // The margin is 5% of the duration capped at 120000; e.g. duration 1000000 gives margin 50000,
    // so position 40000 is false and 500000 is true, while duration 10000000 caps the margin at
    // 120000.
    long margin = Math.min((long) (duration * 0.05), 120000L);
    // Strict comparisons mean a position exactly at the margin from either end still counts as
    // midway.
    if (position < margin) {
      return false;
    }
    if (duration - position < margin) {
      return false;
    }
    return true;
  }

  public static String getUserAgent() {
    return UserAgent.UserAgentBuilder.buildUserAgent(false);
  }

  /**
   * Maps the NetworkTypeObserver code to a short name; codes 7 and 8 share "other", 9 and 10 share
   * "5g", and any other value gives "unknown".
   */
  public static String getNetworkTypeName(Context context) {
    switch (NetworkTypeObserver.getInstance(context).getNetworkType()) {
      case 1:
        return "offline";
      case 2:
        return "wifi";
      case 3:
        return "2g";
      case 4:
        return "3g";
      case 5:
        return "4g";
      case 6:
        return "cellular";
      case 7:
      case 8:
        return "other";
      case 9:
      case 10:
        return "5g";
      default:
        return "unknown";
    }
  }

  /**
   * Null or empty input gives an empty array, and an unparsable top-level array throws
   * JSONException; a bad entry, such as one missing "type" or "text", is logged and skipped
   * without dropping the others.
   */
  public static WatermarkConfig[] parseTextOverlays(String wmConfigJson) throws JSONException {
    if (wmConfigJson == null || wmConfigJson.isEmpty()) {
      return new WatermarkConfig[0];
    }
    JSONArray jsonArray = new JSONArray(wmConfigJson);
    ArrayList<WatermarkConfig> filteredList = new ArrayList<>();
    for (int i = 0; i < jsonArray.length(); i++) {
      try {
        JSONObject jsonObject = jsonArray.getJSONObject(i);
        String type = jsonObject.getString("type");
        // Only entries of type "rtext" become WatermarkConfig objects; other types are silently
        // ignored.
        if (type.equals("rtext")) {
          String text = jsonObject.getString("text");
          String colorStr = jsonObject.has("color") ? jsonObject.getString("color") : "#FFFFFF";
          int color;
          try {
            // A "0x" prefix is rewritten to "#", so "0xFF0000" parses as "#FF0000"; a value Color
            // cannot parse is logged and replaced by white.
            color = Color.parseColor(colorStr.replace("0x", "#"));
          } catch (IllegalArgumentException e) {
            logError("VdoUtils", Log.getStackTraceString(e));
            color = Color.WHITE;
          }
          // Missing fields fall back to alpha 1.0, size 0, interval 20000, skip 0, and empty x and
          // y.
          double alpha = jsonObject.has("alpha") ? jsonObject.getDouble("alpha") : 1.0f;
          int fontSize = jsonObject.has("size") ? jsonObject.getInt("size") : 0;
          int interval = jsonObject.has("interval") ? jsonObject.getInt("interval") : 20000;
          int skip = jsonObject.has("skip") ? jsonObject.getInt("skip") : 0; // default 0

          String x = jsonObject.has("x")? jsonObject.getString("x") : "";
          String y = jsonObject.has("y")? jsonObject.getString("y") : "";

          VdoUtils.logDebug("VdoUtils", String.format(Locale.US, "wm: %s, %d, %f, %d, %d, %d", text, color, alpha, fontSize, interval, skip));
          filteredList.add(new WatermarkConfig(text, color, alpha, fontSize, interval, skip, x, y));
        }
      } catch (JSONException e) {
        logError("VdoUtils", Log.getStackTraceString(e));
      }
    }
    if (filteredList.size() > 0) {
      return filteredList.toArray(new WatermarkConfig[0]);
    }
    return new WatermarkConfig[0];
  }

  public static com.ralronia.aegis.media.Track createTrack(
      int groupIndex, String groupKey, int trackIndex, int trackType, Format format) {
    // Throws IllegalArgumentException through toCompositeIndex when the group index exceeds 255 or
    // the track index exceeds 31.
    int index = toCompositeIndex(groupIndex, trackIndex);
    int type = normalizeTrackType(trackType);
    
    return new com.ralronia.aegis.media.Track(
        index,
        type,
        format.height,
        format.width,
        format.bitrate,
        format.language,
        format.label,
        format.codecs,
        format.containerMimeType,
            groupKey,
            trackIndex);
  }

  /**
   * Packs the group into the bits above bit 4 and the track into the low five bits; e.g. group 3,
   * track 2 gives (3 << 5) | 2 = 98, which getGroupIndex and getTrackIndex split back into 3 and
   * 2.
   */
  public static int toCompositeIndex(int groupIndex, int trackIndex) {
    // Only upper bounds are checked; negative indices pass and would corrupt the packed value.
    if ((groupIndex > 0xFF) || trackIndex > 0x1F) {
      throw new IllegalArgumentException(
          "indices too large: [" + groupIndex + ", " + trackIndex + "]");
    }
    return (groupIndex << 5) | trackIndex;
  }

  public static int getGroupIndex(int compositeIndex) {
    // Reverses toCompositeIndex: 98 >> 5 = 3, masked to eight bits.
    return (compositeIndex >> 5) & 0xFF;
  }

  public static int getTrackIndex(int compositeIndex) {
    // Keeps the low five bits: 98 & 0x1F = 2.
    return compositeIndex & 0x1F;
  }

  /**
   * Maps Media3 track types to 1 for audio, 2 for video and 3 for text; any other type gives -1.
   */
  public static int normalizeTrackType(int trackType) {
    switch (trackType) {
      case C.TRACK_TYPE_AUDIO:
        return 1;
      case C.TRACK_TYPE_VIDEO:
        return 2;
      case C.TRACK_TYPE_TEXT:
        return 3;
      default:
        return -1;
    }
  }

  public static String getPlaybackStateName(int playbackState) {
    switch (playbackState) {
      case Player.STATE_BUFFERING:
        return "STATE_BUFFERING";
      case Player.STATE_ENDED:
        return "STATE_ENDED";
      case Player.STATE_IDLE:
        return "STATE_IDLE";
      case Player.STATE_READY:
        return "STATE_READY";
      default:
        return "STATE_UNKNOWN";
    }
  }

  public static String replaceAuthToken(String format, String token) {
    // Null format or token, or a format without the placeholder, returns the format unchanged;
    // otherwise every ":authToken" occurrence is replaced.
    if (format == null || token == null || !format.contains(":authToken")) {
      return format;
    }
    return format.replace(":authToken", token);
  }

  /**
   * Credential choice: a value that isJwtToken accepts is sent as "jwt" with videoId, any other
   * non-null otp as "otp" with playbackInfo, and a null otp throws IllegalArgumentException before
   * anything else is added.
   */
  @SneakyThrows
  public static String buildLicenseRequest(String packageName, String otp, String playbackInfo, String videoId,
                                           String href, IntegrityResult integrityResult, byte[] challenge,
                                           Token token, RequestSigner androidSigner) {
    JSONObject request = new JSONObject();
    request.put("csId", SessionFactory.getSessionId());

    if (isJwtToken(otp)) {
      request.put("jwt", otp);
      request.put("videoId", videoId);
    } else if (otp != null) {
      request.put("otp", otp);
      request.put("playbackInfo", playbackInfo);
    } else {
      throw new IllegalArgumentException("Secure media file. OTP required for secure playback.");
    }

    if (packageName != null) {
      request.put("packageName", packageName);
    }
    request.put("tech", "wv");
    if (href != null && !href.isEmpty()) {
      request.put("href", href);
    }
    // The DRM challenge is Base64 encoded without line breaks so it sits on one line inside the
    // JSON string.
    request.put("licenseRequest", Base64.encodeToString(challenge, Base64.NO_WRAP));

    // A valid integrity result sends its token; an invalid but cached one sends skippedIntegrity,
    // plus errorCode and errorMessage when a message exists, and that message must parse as a JSON
    // object or JSONException escapes via SneakyThrows.
    if (integrityResult != null) {
      if (integrityResult.isValid()) {
        request.put("integrityToken", integrityResult.getToken());
      } else if(integrityResult.isCached()) {
        request.put("skippedIntegrity", true);
        if(integrityResult.errorMessage != null && !integrityResult.errorMessage.isEmpty()) {
          request.put("attFailReason", integrityResult.errorCode);
          request.put("attError", new JSONObject(integrityResult.errorMessage));
        }
      }
    }

    if (token != null && token.getValue() != null) {
        request.put("meta", token.getValue());
    }

    // Signing runs after every other field, including androidCertChain, is in place, so the
    // signature covers them all; the signature field itself is added afterwards and is not
    // covered.
    if(androidSigner != null) {
      try {
        String cert = androidSigner.getCertChain();
        if(!cert.isEmpty()) {
          request.put("androidCertChain", normalizeJson(cert));
          // Both the cert chain and the request text go through normalizeJson, so the signer sees
          // compact JSON text.
          String signature = androidSigner.sign(normalizeJson(request.toString()));
          if(!signature.isEmpty()) {
            request.put("androidPayloadSign", signature);
          }
        }
      } catch (Throwable e) {
        logError("VdoUtils", Log.getStackTraceString(e));
      }
    }
    // getBytes("UTF-8") declares a checked UnsupportedEncodingException, which SneakyThrows passes
    // through undeclared.
    byte[] data = request.toString().getBytes("UTF-8");
    return Base64.encodeToString(data, Base64.NO_WRAP);
  }

  /**
   * When the reply has "eLicense" and "license" is missing or blank, the key, iv and ct fields are
   * decrypted by the signer and put into "license", and the rebuilt JSON is returned; otherwise
   * the original text comes back unchanged, and androidSigner may be null only in that case.
   */
  public static String resolveLicense(String licenseResponse, RequestSigner androidSigner) throws JSONException {
    JSONObject resObj = new JSONObject(licenseResponse);
    String licenseStr = resObj.optString("license", "");

    if (resObj.has("eLicense") && licenseStr.trim().isEmpty()) {
      JSONObject keyData = resObj.getJSONObject("eLicense");
      String decLicense = androidSigner.decryptLicense(keyData.getString("key"), keyData.getString("iv"), keyData.getString("ct"));
      resObj.put("license", decLicense);
      return resObj.toString();
    }
    return licenseResponse;
  }

  @SneakyThrows
  public static String encodeVideoIdToken(String videoId) throws java.io.UnsupportedEncodingException, JSONException {
    if (videoId == null || videoId.isEmpty()) {
      throw new IllegalArgumentException();
    }
    JSONObject data = new JSONObject();
    data.put("videoId", videoId);
    // Base64.DEFAULT inserts line breaks and a trailing newline; decodeVideoId decodes with the
    // same flag, so the two round-trip, e.g. "abc" encodes the JSON {"videoId":"abc"}.
    return new String(Base64.encode(data.toString().getBytes(), Base64.DEFAULT), "UTF-8");
  }

  @SneakyThrows
  public static String decodeVideoId(String videoIdToken) throws java.io.UnsupportedEncodingException, JSONException {
    if(videoIdToken == null || videoIdToken.isEmpty()) {
      throw new IllegalArgumentException();
    }
    String jsonString = new String(Base64.decode(videoIdToken, Base64.DEFAULT), "UTF-8");
    JSONObject json = new JSONObject(jsonString);
    return json.getString("videoId");
  }

  /**
   * Only counts dot-separated pieces: "a.b" is true and "a.b.c" false, and because String.split
   * drops trailing empty pieces, "a.b." is also true.
   */
  public static boolean isJwtToken(String token) {
    if (token == null) return false;
    String[] parts = token.split("\\.");
    return parts.length == 2;
  }

  /**
   * Parses and re-serializes with Jackson, giving a compact form without insignificant whitespace;
   * invalid JSON throws JsonProcessingException.
   */
  public static String normalizeJson(String inputString) throws JsonProcessingException {
    ObjectMapper mapper = new ObjectMapper();
    JsonNode rootNode = mapper.readTree(inputString);
    return mapper.writeValueAsString(rootNode);
  }

  /**
   * An empty cliParams returns availableItems itself; "*" selects every available item and makes
   * plain names irrelevant, names without "*" are kept only if available, and any "-name" removes
   * that item regardless of order.
   */
  public static String[] resolveFilteredItems(String[] availableItems, String[] cliParams) {
    if(cliParams.length == 0) {
      return availableItems;
    }
    List<String> availableList = Arrays.asList(availableItems);
    List<String> cliList = Arrays.asList(cliParams);
    List<String> resolvedList = new ArrayList<>();
    List<String> protectedItems = new ArrayList<>();

    boolean wildcard = false;
    if (cliList.contains("*")) {
      wildcard = true;
      resolvedList.addAll(availableList);
    }
    for(String it: cliList) {
      if(it.startsWith("-")) {
        protectedItems.add(it.substring(1));
      }
      else if(!wildcard && availableList.contains(it)) {
        resolvedList.add(it);
      }
    }
    // Exclusions win last: available [a,b,c] with ["*","-b"] gives [a,c], ["a","z"] gives [a], and
    // ["-a"] alone gives [] because nothing was added.
    resolvedList.removeAll(protectedItems);
    return resolvedList.toArray(new String[0]);
  }

  public static boolean isDebugBuild(Context context) {
    if(context == null) {
      return false;
    }
    try {
      // Looks up BuildConfig.DEBUG by reflection under the application package name; if
      // BuildConfig lives in a different package the lookup fails and false is returned, as for
      // any other exception.
      Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
      Field field = clazz.getField("DEBUG");
      return field.getBoolean(null);
    } catch (Exception e) {
      return false;
    }
  }

  public static boolean isDebuggable(Context context) {
    if(context == null) {
      return false;
    }
    // Reads the manifest debuggable flag of the installed app, which can differ from
    // BuildConfig.DEBUG used by isDebugBuild.
    if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Prefers the first caption flagged as default; otherwise, with a context, takes the first
   * caption whose language equals the system captioning locale's language code, e.g. "en"; returns
   * null when neither matches.
   */
  public static Caption getDefaultCaption(Context context, List<Caption> captions) {
    Caption defaultCaptionInfo = null;
    for (Caption caption : captions) {
      if (caption.isDefault()) {
        defaultCaptionInfo = caption;
        break;
      }
    }
    if (context != null && defaultCaptionInfo == null) {
      Locale locale = ((CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE)).getLocale();
      if (locale != null) {
        String defaultLocale = locale.getLanguage();
        for (Caption caption : captions) {
          // Exact string equality, so a caption tagged "en-US" does not match the locale language
          // "en".
          if (caption.getLang().equals(defaultLocale)) {
            defaultCaptionInfo = caption;
            break;
          }
        }
      }
    }
    return defaultCaptionInfo;
  }

  public static boolean hasCaptionForLanguage(String language, List<Caption> captionInfoList) {
    for (Caption caption : captionInfoList) {
      // Exact, case-sensitive language match; an empty list gives false.
      if (caption.getLang().equals(language)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isCurrentMediaParams(Player player, VdoInitParams newParams) {
    MediaItem currentItem = player.getCurrentMediaItem();
    if (currentItem == null) {
      return false;
    }
    // New params without playbackInfo count as offline, and that must agree with the stored
    // request's offline flag.
    boolean isNewOffline = (newParams.playbackInfo == null);
    InitRequest initRequest = extractMediaItemInfo(currentItem);
    if (initRequest != null) {
      // Reuse requires the player to be READY as well as equal params, so a buffering or idle
      // player with the same item still returns false.
      return player.getPlaybackState() == Player.STATE_READY &&
              (initRequest.isOffline() == isNewOffline) &&
              (initRequest.getParams().equals(newParams));
    }
    return false;
  }

  public static InitRequest extractMediaItemInfo(MediaItem mediaItem) {
    if (mediaItem == null) {
      return null;
    }

    if (mediaItem.mediaMetadata.extras != null) {
      // Reads the extras written for the item; a missing isOffline reads as false, and both
      // mediaId and metaData must be present or null is returned.
      boolean isOffline = mediaItem.mediaMetadata.extras.getBoolean("isOffline");
      String mediaId = mediaItem.mediaMetadata.extras.getString("mediaId");
      String metaData = mediaItem.mediaMetadata.extras.getString("metaData");
      VdoInitParams initParams = PlayerUtils.getInitParamsFromItem(mediaItem);
      if (mediaId != null && metaData != null) {
        return new InitRequest(isOffline, metaData, mediaId, initParams);
      }
    }
    return null;
  }

  public static boolean isLicenseValid(String metaData) {
    boolean isValid;
    try {
      // The result is MetaParser's getEnforceAL32 value; any exception while parsing the metadata
      // yields false.
      isValid = new MetaParser(metaData).getEnforceAL32();
    } catch (Exception e) {
      isValid = false;
    }
    return isValid;
  }

  public static void logDebug(String tag, String message) {
  }

  public static void logWarning(String tag, String message) {
  }

  public static void logError(String tag, String message) {
  }

  /**
   * Gets the indentifier of the current app package
   * @param context
   * @return app package identifier
   */
  public static String getAppPackageName(Context context) {
    if (context == null) return null;
    String packageName = context.getApplicationContext().getPackageName();
    return packageName;
  }

  public static boolean hasFlagBit(String manifestBase64) {
    String misc = decodeToBinary(manifestBase64);
    // Checks the two characters at offset 8 of the binary string; since decodeToBinary drops
    // leading zeros, the offset counts from the highest set bit.
    return misc.startsWith("01", 8);
  }

  public static String getSecurityLevel(String manifestBase64) {
    String misc = decodeToBinary(manifestBase64);
    // Any other content, including a string too short for offset 6, yields "L1", because
    // startsWith with an out-of-range offset returns false.
    return misc.startsWith("11", 6)? "L3": "L1";
  }

  public static String decodeToBinary(String base64Encoded) {
    // Base64 bytes become hex, then an int, then a binary string without leading zeros; more than
    // four bytes, a first byte of 0x80 or above, or empty input makes Integer.parseInt throw
    // NumberFormatException.
    byte[] clibBytes = Base64.decode(base64Encoded.getBytes(), Base64.NO_WRAP);
    String clibHex = bytesToHex(clibBytes);
    return Integer.toBinaryString(Integer.parseInt(clibHex, 16));
  }

  public static boolean isWidevineSupported() {
    try {
      // Any exception while creating the Widevine MediaDrm or reading its level returns false; the
      // finally block releases the MediaDrm once it has been created.
      MediaDrm mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
      try {
        String securityLevel = DrmInfo.getSecurityLevel(mediaDrm);
        // True only when DrmInfo reports L1 or L3, compared case-insensitively.
        return "L1".equalsIgnoreCase(securityLevel) || "L3".equalsIgnoreCase(securityLevel);
      } finally {
        mediaDrm.release();
      }
    } catch (Exception e) {
      return false;
    }
  }

  public static JSONObject getDrmProperties() {
    return DrmInfo.getDeviceInfo();
  }

  public static JSONArray getSecureDecoders() {
    JSONArray result = new JSONArray();
    MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);

    for (MediaCodecInfo mci : mcl.getCodecInfos()) {
      // Only decoders are listed, and only those whose name contains "secure" in any letter case.
      if (mci.isEncoder()) continue;

      String name = mci.getName();
      boolean isSecure = name.toLowerCase().contains("secure");
      if (isSecure) {
        try {
          JSONObject decoder = new JSONObject();
          decoder.put("decoderName", mci.getName());

          JSONArray types = new JSONArray();
          for(String type: mci.getSupportedTypes()) {
            types.put(type);
          }
          decoder.put("supportedTypes", types);
          result.put(decoder);
        } catch (JSONException ignore) {

        }
      }
    }
    return result;
  }

  /**
   * Returns sentinel text instead of throwing: null gives "NULLSTRING", a non-positive length
   * gives "INVALIDINDEX", and ("abcdef", 3) gives "abc" while a longer maxLength returns the whole
   * string.
   */
  public static String safeSubstring(String str, int maxLength) {
    if(str == null) {
      return "NULLSTRING";
    }
    if(maxLength <= 0) {
      return "INVALIDINDEX";
    }
    return str.substring(0, Math.min(str.length(), maxLength));
  }

  /**
   * Check the if the SDK and Media3 versions are compatible
   *
   * @throws RuntimeException if Media3 version is incompatible
   */
  public static void checkMedia3Version() {
    String expectedVersion = "1.8.0";
    String currentVersion = "none";
    try {
      Class<?> buildConfigClass = Class.forName("androidx.media3.common.MediaLibraryInfo");
      // Reading VERSION by reflection gets the value of the library on the runtime classpath,
      // since a direct reference to a static final String constant would be fixed at compile time;
      // on any lookup failure the error is logged and "none" stays as the value compared.
      currentVersion = (String) buildConfigClass.getField("VERSION").get(null);
    } catch (ClassNotFoundException e) {
      Log.e("VdoPlayer", e.getClass().getSimpleName() + ": " + e.getMessage());
    } catch (NoSuchFieldException e) {
      Log.e("VdoPlayer", e.getClass().getSimpleName() + ": " + e.getMessage());
    } catch (IllegalAccessException e) {
      Log.e("VdoPlayer", e.getClass().getSimpleName() + ": " + e.getMessage());
    }

    if (!isVersionMatch(expectedVersion, currentVersion)) {
      throw new RuntimeException(
          "Unexpected Media3 version. Expected " + expectedVersion + ", but found " + currentVersion);
    }
  }

  /*
   * Two versions match if they have same major and minor version numbers.
   * Patch is ignored.
   */
  private static boolean isVersionMatch(String expectedVersion, String currentVersion) {
    if (expectedVersion == null) {
      return false;
    }
    if (currentVersion == null) {
      return false;
    }

    int currFirstDotIndex = currentVersion.indexOf(".");
    int currentMajor = Integer.parseInt(currentVersion.substring(0, currFirstDotIndex));
    int currentMinor =
        Integer.parseInt(
            currentVersion.substring(
                currFirstDotIndex + 1, currentVersion.indexOf(".", currFirstDotIndex + 1)));
    int expectedFirstDotIndex = expectedVersion.indexOf(".");
    int expectedMajor = Integer.parseInt(expectedVersion.substring(0, expectedFirstDotIndex));
    int expectedMinor =
        Integer.parseInt(
            expectedVersion.substring(
                expectedFirstDotIndex + 1, expectedVersion.indexOf(".", expectedFirstDotIndex + 1)));

    return currentMinor == expectedMinor && currentMajor == expectedMajor;
  }

  public static boolean areEqual(Object o1, Object o2) {
    return Objects.equals(o1, o2);
  }

  public static int resolveThemeColor(Context context, int mvTheme, int attrId) {
    if(mvTheme != 0) {
      // A non-zero mvTheme is checked first; a resolved color of 0 is treated as unset and falls
      // through to the context theme.
      TypedArray ta = context.obtainStyledAttributes(mvTheme, new int[]{attrId});
      int textColor = ta.getColor(0, 0); // '0' is the default value
      // TypedArray must be recycled after reading so it returns to the framework pool.
      ta.recycle();
      if(textColor != 0) {
        return textColor;
      }
    }
    TypedValue typedValue = new TypedValue();
    context.getTheme().resolveAttribute(attrId, typedValue, true);
    // A resource reference is loaded as a color resource; otherwise the attribute's raw data is
    // used as the color.
    if(typedValue.resourceId != 0) {
      return context.getResources().getColor(typedValue.resourceId);
    }
    return typedValue.data;
  }

  /**
   * This method is used to parse a string value that can either be a single string
   * or a JSON array of strings. It checks if the input is a JSON array and if so,
   * converts it to a list of strings.
   *
   * @param input The input string.
   * @return A list containing the string values.
   */
  public static ArrayList<String> parseStringList(String input) throws JSONException {
    ArrayList<String> result = new ArrayList<>();
    // A null input skips parsing and yields a one-element list holding null; input that isJson
    // accepts but that is not an array makes JSONArray throw JSONException.
    if(input != null && PlayerUtils.INSTANCE.isJson(input)) {
      JSONArray arr = new JSONArray(input);
      for(int i=0; i<arr.length(); i++) {
        result.add(arr.getString(i));
      }
      return result;
    }
    result.add(input); // not JSON: the input is the single value
    return result;
  }

  public static List<String> extractHosts(List<String> urls) {
    List<String> result = new ArrayList<>();
    if(urls == null || urls.isEmpty()) {
      return result;
    }

    for(String url: urls) {
      try {
        // URLs that fail to parse are skipped, so the result can be shorter than the input and
        // positions do not line up with it.
        String host = new URL(url).getHost();
        result.add(host);
      }
      catch (MalformedURLException ignore) {

      }
    }
    return result;
  }

  public static Pair<Long, Long> getOfflineLicenseRemaining(HttpDataSource.Factory dataSourceFactory,
                                                            byte[] keySetId, PlayerUtils.SecurityLevel securityLevel
  ) throws DrmSession.DrmSessionException {
    DefaultDrmSessionManager.Builder builder = new DefaultDrmSessionManager.Builder();
    // L1 uses the default framework DRM; any other level builds a Widevine FrameworkMediaDrm with
    // securityLevel forced to L3 before sessions open, or a DummyExoMediaDrm when Widevine is
    // unavailable.
    DefaultDrmSessionManager drmSessionManager = builder.setUuidAndExoMediaDrmProvider(
        C.WIDEVINE_UUID,
        securityLevel == PlayerUtils.SecurityLevel.L1? FrameworkMediaDrm.DEFAULT_PROVIDER : drmUUID -> {
          try {
            FrameworkMediaDrm frameworkMediaDrm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
            frameworkMediaDrm.setPropertyString("securityLevel", "L3");
            return frameworkMediaDrm;
          } catch (UnsupportedDrmException e) {
            return new DummyExoMediaDrm();
          }
        }
        ).setLoadErrorHandlingPolicy(new DrmLicenseCallback.RetryPolicy())
        .setKeyRequestParameters(null)
        .build(new HttpMediaDrmCallback(null, false, dataSourceFactory));

    // OfflineLicenseHelper returns a Pair of remaining license and playback durations in seconds
    // for the stored keySetId; the finally block releases its resources even when the query throws
    // DrmSessionException.
    OfflineLicenseHelper offlineLicenseHelper = new OfflineLicenseHelper(drmSessionManager,
            new DrmSessionEventListener.EventDispatcher());
    try {
      Pair<Long, Long> remaining = offlineLicenseHelper.getLicenseDurationRemainingSec(keySetId);
      return remaining;
    } finally {
      offlineLicenseHelper.release();
    }
  }

  public static boolean isMediaUrlOnly(VdoInitParams params) {
    // True only when neither the otp and playbackInfo pair nor the token and mediaId pair is
    // complete and mediaUrl is non-empty; e.g. otp set, playbackInfo null and mediaUrl "x" gives
    // true.
    if (params.otp != null && params.playbackInfo != null) {
      return false;
    } else if (params.token != null && params.mediaId != null) {
      return false;
    } else {
      return !VdoUtils.isNullOrEmpty(params.mediaUrl); // is null safe
    }
  }

  public static Pair<Integer, String> parseErrorCodeAndMessage(String errorDetails) {
    Integer code = null;
    String message = null;
    // Each field is parsed separately, so a reply with only "code" yields (code, null), and
    // invalid JSON yields (null, null).
    try {
      code = new JSONObject(errorDetails).getInt("code");
    } catch (JSONException ignore) {}

    try {
      message = new JSONObject(errorDetails).getString("message");
    } catch (JSONException ignore) {}

    return new Pair<>(code, message);
  }

  public static String headersToJson(HttpDataSource.InvalidResponseCodeException e) {
    if (e == null) {
      return null;
    }

    try {
      JSONObject response = new JSONObject();

      Map<String, List<String>> headers = e.headerFields;
      if (headers != null) {
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
          // HttpURLConnection stores the status line under a null key; it is skipped because JSON
          // needs a string name.
          if (entry.getKey() == null) {
            continue;
          }
          // Each header name maps to a JSON array of all its values.
          response.put(entry.getKey(), new JSONArray(entry.getValue()));
        }
      }
      return response.toString();
    } catch (Exception ex) {
      Log.e("VdoUtils", "Failed to build error JSON", ex);
      return null;
    }
  }

  public static String getResponseBodyText(HttpDataSource.InvalidResponseCodeException e) {
    if (e == null) {
      return null;
    }

    try {
      byte[] body = e.responseBody;

      if (body == null) {
        return "No response body";
      }

      try {
        String bodyStr = new String(body, StandardCharsets.UTF_8);
        // Bodies over 200 characters are cut to their first 200 plus "...", so a 250-character
        // body returns 203 characters; a null body gives "No response body".
        return (bodyStr.length() > 200) ? bodyStr.substring(0, 200) + "..." : bodyStr;
      } catch (Exception ex) {
        return "Failed to decode response body: " + ex.getMessage();
      }
    } catch (Exception ex) {
      Log.e("VdoUtils", "Failed to build error JSON", ex);
      return null;
    }
  }

  /**
   * Wraps View.generateViewId, which returns ids that do not collide with ids generated at build
   * time.
   */
  public static abstract class ViewIdGenerator {
    
    public static int generateId() {
      return View.generateViewId();
    }

  }

}
