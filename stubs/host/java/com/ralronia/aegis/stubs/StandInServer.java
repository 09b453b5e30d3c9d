// Stand-in for the SDK's meta/licence/telemetry servers; not the real service.
// One JDK-only HTTP server on 127.0.0.1 that answers every host the SDK calls, routed by path,
// computing each answer from the request and from the media folder it serves.
package com.ralronia.aegis.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Media folder layout, per video: {id}/dash/manifest.mpd (+ segments), {id}/hls/master.m3u8
 * (+ variant playlists and segments), {id}/captions/{lang}.vtt, {id}/chapters.vtt,
 * {id}/poster.png|jpg, {id}/options.json (player options that replace the defaults). Every part
 * is optional; the meta lists what exists.
 */
public final class StandInServer {

  /** An OTP and its playbackInfo (standard Base64 of {"videoId":"..."}). */
  public record Otp(String otp, String playbackInfo) {}

  private record Reply(int status, String type, byte[] body, Map<String, String> headers) {}

  private record Rec(String method, String path, String query, String body) {}

  /** The server's own error codes: code, catalogue key, message. Drives errors and catalogue. */
  private static final Object[][] ERRORS = {
      {2005, "LICENSE_REQUEST_ILLEGAL", "key request failed, illegal request"},
      {2036, "LICENSE_META_STALE", "key request refused, fetch the meta again"},
      {4010, "TOKEN_MISSING", "token or otp null"},
      {4011, "TOKEN_INVALID", "invalid token or otp"},
      {4017, "PLAYBACK_INFO_INVALID", "playback info invalid"},
      {5135, "VIDEO_NOT_FOUND", "Invalid video parameters"},
      {4000, "BAD_REQUEST", "malformed request body"},
      {4040, "NOT_FOUND", "no such resource"},
      // a code the SDK raises itself (a media segment that fails to load), in the catalogue only
      {5112, "SEGMENT_UNAVAILABLE", "a part of the video could not be loaded"},
  };
  private static final Pattern META = Pattern.compile("/api/meta/(?:o/)?([A-Za-z0-9_-]+)(?:/player/([^/]+))?/?");
  private static final Pattern LANG = Pattern.compile("/api/lang/([a-z]{2,8})");
  private static final Pattern MEDIA = Pattern.compile("/media/([A-Za-z0-9_-]+)/(.+)");
  private static final Pattern RAW_LICENCE = Pattern.compile("/api/license/wv/([A-Za-z0-9_=-]+)");

  private final HttpServer http;
  private final ExecutorService pool = Executors.newCachedThreadPool();
  private final Path media;
  private final String baseUrl;
  private final byte[] secret = new byte[32];
  private final SecureRandom random = new SecureRandom();
  private final Map<String, String> otps = new ConcurrentHashMap<>();
  private final Map<String, String> tokens = new ConcurrentHashMap<>();
  private final List<Rec> log = new ArrayList<>();
  private final Set<String> revoked = ConcurrentHashMap.newKeySet();
  private final Map<String, Integer> refusals = new ConcurrentHashMap<>();

  private StandInServer(int port, Path mediaDir) throws IOException {
    media = mediaDir.toAbsolutePath().normalize();
    random.nextBytes(secret);
    http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    http.createContext("/", this::handle);
    http.setExecutor(pool);
    baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
  }

  /** Binds 127.0.0.1:port (0 = a free port) and serves mediaDir. */
  public static StandInServer start(int port, Path mediaDir) throws IOException {
    StandInServer s = new StandInServer(port, mediaDir);
    s.http.start();
    return s;
  }

  public String baseUrl() {
    return baseUrl;
  }

  public void stop() {
    http.stop(0);
    pool.shutdownNow();
  }

  /** Issues a fresh OTP for videoId; only issued OTPs open the meta, HLS meta and licence. */
  public Otp issueOtp(String videoId) {
    byte[] b = new byte[16];
    random.nextBytes(b);
    String otp = HexFormat.of().formatHex(b);
    otps.put(otp, videoId);
    return new Otp(otp, playbackInfo(videoId));
  }

  /** Issues a token "payload.signature" (two dot-separated parts, as VdoUtils.isJwtToken wants). */
  public String issueToken(String videoId) {
    byte[] nonce = new byte[8];
    random.nextBytes(nonce);
    Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
    String payload = b64.encodeToString(MiniJson.write(MiniJson.obj("videoId", videoId,
            "nonce", HexFormat.of().formatHex(nonce))).getBytes(StandardCharsets.UTF_8));
    String token = payload + "." + b64.encodeToString(
            StandInLicence.hmac(secret, payload.getBytes(StandardCharsets.UTF_8)));
    tokens.put(token, videoId);
    return token;
  }

  /** Standard Base64 of {"videoId":"..."}. */
  public static String playbackInfo(String videoId) {
    return Base64.getEncoder().encodeToString(
            MiniJson.write(MiniJson.obj("videoId", videoId)).getBytes(StandardCharsets.UTF_8));
  }

  /** Bodies of all requests received on this exact path (no query), oldest first. */
  public List<String> received(String path) {
    synchronized (log) {
      return log.stream().filter(r -> r.path.equals(path)).map(Rec::body).toList();
    }
  }

  /** Every request so far as "METHOD /path[?query]", oldest first. */
  public List<String> requests() {
    synchronized (log) {
      return log.stream().map(r -> r.method + " " + r.path + (r.query == null ? "" : "?" + r.query)).toList();
    }
  }

  /**
   * Withdraws the licences of videoId (as the service does when its rights end): its meta is
   * still served, its wrapped licence requests get 403 code 2005.
   */
  public void revokeLicences(String videoId) {
    revoked.add(videoId);
  }

  /** Refuses videoId's wrapped licence requests with 403 and code, one of ERRORS (e.g. 2036). */
  public void refuseLicences(String videoId, int code) {
    refusals.put(videoId, code);
  }

  // ---------------------------------------------------------------- routing

  private void handle(HttpExchange ex) throws IOException {
    String method = ex.getRequestMethod();
    String path = ex.getRequestURI().getRawPath();
    String query = ex.getRequestURI().getRawQuery();
    Reply reply;
    try {
      byte[] body = ex.getRequestBody().readAllBytes();
      synchronized (log) {
        log.add(new Rec(method, path, query, new String(body, StandardCharsets.UTF_8)));
      }
      reply = route(method, path, query(query), body, ex.getRequestHeaders());
    } catch (RuntimeException e) {
      reply = json(500, MiniJson.obj("code", 500, "message", String.valueOf(e)));
    }
    reply.headers.forEach(ex.getResponseHeaders()::add);
    ex.getResponseHeaders().set("Content-Type", reply.type);
    boolean noBody = method.equals("HEAD") || reply.body.length == 0;
    ex.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
    if (!noBody) {
      try (OutputStream out = ex.getResponseBody()) {
        out.write(reply.body);
      }
    }
    ex.close();
  }

  private Reply route(String method, String path, Map<String, String> q, byte[] body, Headers h) {
    boolean get = method.equals("GET") || method.equals("HEAD");
    Matcher m;
    if (get && (m = META.matcher(path)).matches()) return meta(m.group(1), m.group(2), q, h);
    if (get && path.equals("/a/")) return hlsMeta(q, h);
    if (get && (m = LANG.matcher(path)).matches()) return catalogue(m.group(1));
    if (get && (m = MEDIA.matcher(path)).matches()) return mediaFile(m.group(1), m.group(2));
    String text = new String(body, StandardCharsets.UTF_8);
    if (method.equals("POST")) {
      if (path.equals("/api/license")) return wrappedLicence(text);
      if ((m = RAW_LICENCE.matcher(path)).matches()) return rawLicence(m.group(1), body);
      if (path.equals("/api/usage/log/")) return accepted(text, "fns");
      if (path.equals("/api/crash/log")) return accepted(text, null);
      if (path.equals("/api/playback/report")) {
        return json(200, MiniJson.obj("reportId", hex(StandInLicence.sha256(body)).substring(0, 16)));
      }
    }
    // The session endpoint's path is not in the SDK sources, so any other PUT/PATCH is a session
    // call: PUT opens a session (answer {"session": id}), PATCH adds to it.
    if (method.equals("PUT") || method.equals("PATCH")) return session(text, body);
    return error(404, 4040);
  }

  // ---------------------------------------------------------------- meta

  private Reply meta(String videoId, String playerId, Map<String, String> q, Headers h) {
    String otp = q.get("otp"), token = q.get("token");
    // Pre-cache (VdoPreCacheManager.cacheVideo) asks by video id alone: served once an OTP or
    // token was issued for that video.
    boolean byId = otp == null && token == null && (otps.containsValue(videoId) || tokens.containsValue(videoId));
    if (otp == null && token == null && !byId) return error(400, 4010);
    String issuedFor = byId ? videoId : otp != null ? otps.get(otp) : tokens.get(token);
    if (issuedFor == null || !issuedFor.equals(videoId)) return error(403, 4011);
    Path dir = media.resolve(videoId);
    if (!Files.isDirectory(dir)) return error(404, 5135);
    String mb = baseUrl + "/media/" + videoId + "/";
    Path mpd = dir.resolve("dash/manifest.mpd"), m3u8 = dir.resolve("hls/master.m3u8");
    List<Object> tech = new ArrayList<>();
    Map<String, Object> meta = MiniJson.obj("title", videoId, "duration", Math.round(durationSeconds(dir)),
            "aspectRatio", aspectRatio(dir), "tech", tech);
    if (Files.isRegularFile(mpd)) {
      tech.add("dash");
      meta.put("dash", MiniJson.obj("manifest", mb + "dash/manifest.mpd", "licenseServers",
              MiniJson.obj("widevine", baseUrl + "/api/license/wv/:authToken")));
    }
    if (Files.isRegularFile(m3u8)) {
      tech.add("hlse");
      tech.add("h6");
      meta.put("h6", MiniJson.obj("manifest", mb + "hls/master.m3u8"));
    }
    List<Object> captions = new ArrayList<>();
    for (Path vtt : list(dir.resolve("captions"), ".vtt")) {
      String lang = stem(vtt);
      String label = Locale.forLanguageTag(lang).getDisplayName(Locale.ENGLISH);
      captions.add(MiniJson.obj("url", mb + "captions/" + vtt.getFileName(), "lang", lang, "label", label,
              "isDefault", captions.isEmpty(), "captionName", lang, "subtitleName", label));
    }
    if (!captions.isEmpty()) meta.put("captions", captions);
    List<Object> chapters = new ArrayList<>();
    for (String[] cue : cues(dir.resolve("chapters.vtt"))) {
      chapters.add(MiniJson.obj("title", cue[1], "startTime", (int) (parseTime(cue[0]) / 1000)));
    }
    if (!chapters.isEmpty()) meta.put("chapters", chapters);
    List<Object> posters = new ArrayList<>();
    for (Path p : list(dir, ".png", ".jpg")) {
      if (!stem(p).equals("poster")) continue;
      int height = 0;
      try {
        height = ImageIO.read(p.toFile()).getHeight();
      } catch (IOException | RuntimeException ignored) {
        // unreadable image: height 0
      }
      posters.add(MiniJson.obj("url", mb + p.getFileName(), "height", height));
    }
    if (!posters.isEmpty()) meta.put("posters", posters);
    List<Object> collapse = new ArrayList<>(List.of("speed"));
    if (renditions(dir) > 1) collapse.add("quality");
    if (!captions.isEmpty()) collapse.add("captions");
    Map<String, Object> options = MiniJson.obj("primaryColor", "#3366FF", "showTimeText", true,
            "showPlayPauseBtn", true, "showProgressBar", true, "showSpeedControl", true,
            "showQualityControl", renditions(dir) > 1, "showCaptionsControl", !captions.isEmpty(),
            "showFullScreen", true, "showVolume", true, "showForward", true, "showBackward", true,
            "showReplayAtEnd", true, "enableDoubleTapSkip", true, "skipDuration", 10,
            "enableChapters", !chapters.isEmpty(), "enableSaveOffline", tech.contains("dash"),
            "enableReportBug", true, "collapseInSettings", collapse,
            "playbackSpeedOptions", List.of(0.5, 0.75, 1.0, 1.25, 1.5, 2.0));
    if (Files.isRegularFile(dir.resolve("options.json"))) options.putAll(MiniJson.parseObject(read(dir.resolve("options.json"))));
    meta.put("playerConfig", MiniJson.obj("id", playerId == null ? "default" : playerId, "theme", "default",
            "options", options));
    String lang = language(h);
    meta.put("language", MiniJson.obj("id", lang, "url", baseUrl + "/api/lang/" + lang));
    return json(200, meta);
  }

  /** HLS meta: GET /a/?p=hls&o=OTP, answered with standard Base64 of the JSON HlsPlayer reads. */
  private Reply hlsMeta(Map<String, String> q, Headers h) {
    String o = q.get("o");
    if (!"hls".equals(q.get("p")) || o == null) return b64error(400, 4010);
    String videoId = otps.containsKey(o) ? otps.get(o) : tokens.get(o);
    if (videoId == null) return b64error(403, 4011);
    if (!Files.isRegularFile(media.resolve(videoId).resolve("hls/master.m3u8"))) return b64error(404, 5135);
    String annotations = MiniJson.write(List.of(annotation(videoId + " " + o.substring(0, Math.min(6, o.length())))));
    String body = MiniJson.write(MiniJson.obj("url", baseUrl + "/media/" + videoId + "/hls/master.m3u8",
            "id", videoId, "title", videoId,
            "duration", String.valueOf(Math.round(durationSeconds(media.resolve(videoId)))),
            "annotations", annotations));
    // HlsPlayer stores the cookie with no URI, so it must name its domain to be sent again.
    String host = h.getFirst("Host") == null ? "127.0.0.1" : h.getFirst("Host").replaceAll(":\\d+$", "");
    String cookie = "aegis_hls=" + hex(StandInLicence.hmac(secret, (videoId + "|" + o).getBytes(StandardCharsets.UTF_8)))
            + "; Domain=" + host + "; Path=/media/" + videoId + "/";
    return new Reply(200, "text/plain; charset=utf-8",
            Base64.getEncoder().encode(body.getBytes(StandardCharsets.UTF_8)), Map.of("Set-Cookie", cookie));
  }

  /** Error-message catalogue of the meta's language URL, built from ERRORS. */
  private Reply catalogue(String lang) {
    List<Object> errors = new ArrayList<>();
    Map<String, Object> dictionary = new LinkedHashMap<>();
    for (Object[] e : ERRORS) {
      errors.add(MiniJson.obj("codes", List.of(e[0]), "key", e[1]));
      dictionary.put((String) e[1], e[2]);
    }
    boolean rtl = List.of("ar", "he", "fa", "ur", "yi", "ps", "sd", "ug").contains(lang);
    return json(200, MiniJson.obj("direction", rtl ? "rtl" : "ltr", "errors", errors, "dictionary", dictionary));
  }

  // ---------------------------------------------------------------- licence

  /** Wrapped request {"token": Base64(JSON)} from DrmLicenseCallback / VdoUtils.buildLicenseRequest. */
  private Reply wrappedLicence(String body) {
    Map<String, Object> outer = MiniJson.parseObject(body);
    Map<String, Object> req = null;
    try {
      if (MiniJson.str(outer, "token") != null) {
        req = MiniJson.parseObject(new String(Base64.getMimeDecoder().decode(MiniJson.str(outer, "token")),
                StandardCharsets.UTF_8));
      }
    } catch (IllegalArgumentException ignored) {
      // not Base64: rejected below
    }
    if (req == null) return error(403, 2005);
    Object who = verify(req);
    if (who instanceof Reply r) return r;
    String videoId = (String) who;
    if (revoked.contains(videoId)) return error(403, 2005);
    if (refusals.containsKey(videoId)) return error(403, refusals.get(videoId));
    byte[] challenge;
    try {
      challenge = Base64.getMimeDecoder().decode(String.valueOf(req.getOrDefault("licenseRequest", "")));
    } catch (IllegalArgumentException e) {
      challenge = new byte[0];
    }
    if (challenge.length == 0) return error(403, 2005);
    StandInLicence.Grant grant = StandInLicence.read(challenge);
    byte[] licence = StandInLicence.licenceBytes(videoId, grant);
    String pkg = MiniJson.str(req, "packageName");
    List<Object> tags = new ArrayList<>(List.of("video:" + videoId, "tech:" + req.getOrDefault("tech", "")));
    if (pkg != null) tags.add("package:" + pkg);
    Map<String, Object> answer = MiniJson.obj("license", Base64.getEncoder().encodeToString(licence),
            "annotationCode", Base64.getEncoder().encodeToString(MiniJson.write(List.of(annotation(
                    (pkg == null ? "" : pkg + " ") + videoId))).getBytes(StandardCharsets.UTF_8)),
            "tags", MiniJson.write(MiniJson.obj("tags", tags)),
            "metaData", StandInLicence.metaData(grant));
    // A signed request (RequestSigner) is answered with the licence sealed to its key.
    if (req.containsKey("androidPayloadSign")) {
      Map<String, Object> sealed = StandInLicence.seal(req, licence);
      if (sealed == null) return error(403, 2005);
      answer.put("license", "");
      answer.put("eLicense", sealed);
    }
    return new Reply(200, "application/json", MiniJson.write(answer).getBytes(StandardCharsets.UTF_8),
            Map.of("vdo-version", "stand-in/1"));
  }

  /** Unwrapped request: raw challenge POSTed to .../wv/{authToken}, answered with licence bytes. */
  private Reply rawLicence(String authToken, byte[] challenge) {
    Map<String, Object> req = null;
    try {
      req = MiniJson.parseObject(new String(Base64.getUrlDecoder().decode(authToken), StandardCharsets.UTF_8));
    } catch (IllegalArgumentException ignored) {
      // rejected below
    }
    if (req == null) return error(403, 2005);
    Object who = verify(req);
    if (who instanceof Reply r) return r;
    if (challenge.length == 0) return error(403, 2005);
    return new Reply(200, "application/octet-stream",
            StandInLicence.licenceBytes((String) who, StandInLicence.read(challenge)), Map.of());
  }

  /** The video an otp+playbackInfo or jwt(+videoId|playbackInfo) was issued for, or a 403 Reply. */
  private Object verify(Map<String, Object> req) {
    String jwt = MiniJson.str(req, "jwt"), otp = MiniJson.str(req, "otp");
    if (jwt == null && otp == null) return error(403, 4010);
    String issued = jwt != null ? tokens.get(jwt) : otps.get(otp);
    if (issued == null) return error(403, 4011);
    // otp requests name their video by playbackInfo; jwt requests by videoId or playbackInfo.
    String claimed = jwt != null ? MiniJson.str(req, "videoId") : null;
    String pi = MiniJson.str(req, "playbackInfo");
    if (jwt == null && pi == null) return error(403, 4017);
    if (claimed == null && pi != null) {
      try {
        claimed = MiniJson.str(MiniJson.parseObject(new String(Base64.getMimeDecoder().decode(pi),
                StandardCharsets.UTF_8)), "videoId");
      } catch (IllegalArgumentException e) {
        return error(403, 4017);
      }
      if (claimed == null) return error(403, 4017);
    }
    if (claimed != null && !claimed.equals(issued)) return error(403, 4017);
    return issued;
  }

  private static Map<String, Object> annotation(String text) {
    return MiniJson.obj("type", "rtext", "text", text, "alpha", 0.6, "color", "0xFFFFFF", "size", 12,
            "interval", 5000);
  }

  // ---------------------------------------------------------------- telemetry

  /** Usage log (count of "fns" entries) and crash log (count of array entries). */
  private Reply accepted(String text, String key) {
    Object v;
    try {
      v = MiniJson.parse(text);
    } catch (IllegalArgumentException e) {
      return error(400, 4000);
    }
    if (key != null) v = v instanceof Map<?, ?> m ? m.get(key) : null;
    int n = v instanceof Map<?, ?> m ? m.size() : v instanceof List<?> l ? l.size() : -1;
    if (n < 0) return error(400, 4000);
    return json(200, MiniJson.obj("accepted", n));
  }

  /** The session id the SDK put in the body ("session"), else one derived from the body. */
  private Reply session(String text, byte[] body) {
    String id = MiniJson.str(MiniJson.parseObject(text), "session");
    return json(200, MiniJson.obj("session", id != null ? id : hex(StandInLicence.sha256(body)).substring(0, 24)));
  }

  // ---------------------------------------------------------------- media

  private Reply mediaFile(String videoId, String rest) {
    Path root = media.resolve(videoId).normalize();
    Path file = root.resolve(URLDecoder.decode(rest, StandardCharsets.UTF_8)).normalize();
    if (!file.startsWith(root) || !Files.isRegularFile(file)) return error(404, 4040);
    String name = file.getFileName().toString();
    String type = name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
            : name.endsWith(".mpd") ? "application/dash+xml"
            : name.endsWith(".ts") ? "video/mp2t"
            : name.endsWith(".m4s") ? "video/iso.segment"
            : name.endsWith(".mp4") ? "video/mp4"
            : name.endsWith(".vtt") ? "text/vtt; charset=utf-8"
            : name.endsWith(".png") ? "image/png"
            : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
    try {
      return new Reply(200, type, Files.readAllBytes(file), Map.of());
    } catch (IOException e) {
      return error(404, 4040);
    }
  }

  /** Seconds from the MPD's mediaPresentationDuration, else the sum of the first HLS variant. */
  private static double durationSeconds(Path dir) {
    Matcher m = Pattern.compile("mediaPresentationDuration=\"([^\"]+)\"").matcher(read(dir.resolve("dash/manifest.mpd")));
    if (m.find()) return Duration.parse(m.group(1)).toMillis() / 1000.0;
    String variant = firstUri(read(dir.resolve("hls/master.m3u8")));
    double sum = 0;
    if (variant != null) {
      Matcher e = Pattern.compile("#EXTINF:([0-9.]+)").matcher(read(dir.resolve("hls").resolve(variant)));
      while (e.find()) sum += Double.parseDouble(e.group(1));
    }
    return sum;
  }

  private static Double aspectRatio(Path dir) {
    Matcher m = Pattern.compile("width=\"(\\d+)\"\\s+height=\"(\\d+)\"").matcher(read(dir.resolve("dash/manifest.mpd")));
    if (!m.find()) {
      m = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)").matcher(read(dir.resolve("hls/master.m3u8")));
      if (!m.find()) return null;
    }
    return Double.parseDouble(m.group(1)) / Double.parseDouble(m.group(2));
  }

  /** Number of video renditions (MPD video representations, else HLS variants). */
  private static int renditions(Path dir) {
    int n = Pattern.compile("<Representation[^>]*width=").matcher(read(dir.resolve("dash/manifest.mpd"))).results()
            .mapToInt(r -> 1).sum();
    return n > 0 ? n : (int) Pattern.compile("#EXT-X-STREAM-INF").matcher(read(dir.resolve("hls/master.m3u8")))
            .results().count();
  }

  /** WebVTT cues as {startTime, first text line}. */
  private static List<String[]> cues(Path vtt) {
    List<String[]> out = new ArrayList<>();
    String[] lines = read(vtt).split("\\r?\\n");
    for (int k = 0; k + 1 < lines.length; k++) {
      if (lines[k].contains("-->")) out.add(new String[] {lines[k].split("-->")[0].trim(), lines[k + 1].trim()});
    }
    return out;
  }

  /** Milliseconds of "hh:mm:ss.mmm" or "mm:ss.mmm". */
  private static long parseTime(String t) {
    double s = 0;
    for (String part : t.split(":")) s = s * 60 + Double.parseDouble(part);
    return Math.round(s * 1000);
  }

  // ---------------------------------------------------------------- helpers

  private static String firstUri(String playlist) {
    for (String line : playlist.split("\\r?\\n")) if (!line.isBlank() && !line.startsWith("#")) return line.trim();
    return null;
  }

  private static String read(Path p) {
    try {
      return Files.isRegularFile(p) ? Files.readString(p) : "";
    } catch (IOException e) {
      return "";
    }
  }

  private static List<Path> list(Path dir, String... exts) {
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> s = Files.list(dir)) {
      return s.filter(p -> Stream.of(exts).anyMatch(e -> p.getFileName().toString().endsWith(e))).sorted().toList();
    } catch (IOException e) {
      return List.of();
    }
  }

  private static String stem(Path p) {
    String n = p.getFileName().toString();
    return n.substring(0, n.lastIndexOf('.'));
  }

  private static String hex(byte[] b) {
    return HexFormat.of().formatHex(b);
  }

  /** Primary subtag of the first Accept-Language entry, lower case; "en" when absent. */
  private static String language(Headers h) {
    String al = h.getFirst("Accept-Language");
    String lang = al == null ? "" : al.split("[,;]")[0].trim().split("[-_]")[0].toLowerCase(Locale.ROOT);
    return lang.matches("[a-z]{2,8}") ? lang : "en";
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> q = new LinkedHashMap<>();
    if (raw == null) return q;
    for (String kv : raw.split("&")) {
      int eq = kv.indexOf('=');
      String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
      q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v.replace("+", "%2B"), StandardCharsets.UTF_8));
    }
    return q;
  }

  private static Object[] errorEntry(int code) {
    for (Object[] e : ERRORS) if ((int) e[0] == code) return e;
    throw new IllegalArgumentException("unknown error code " + code);
  }

  private static Reply error(int status, int code) {
    return json(status, MiniJson.obj("code", code, "message", errorEntry(code)[2]));
  }

  /** HlsPlayer decodes 4xx bodies from Base64 before reading "message". */
  private static Reply b64error(int status, int code) {
    String body = MiniJson.write(MiniJson.obj("code", code, "message", errorEntry(code)[2]));
    return new Reply(status, "text/plain; charset=utf-8", Base64.getEncoder().encode(body.getBytes(StandardCharsets.UTF_8)), Map.of());
  }

  private static Reply json(int status, Object body) {
    return new Reply(status, "application/json; charset=utf-8", MiniJson.write(body).getBytes(StandardCharsets.UTF_8), Map.of());
  }

  /** args: [port (default 0)] [media folder (default stubs/host/media)]. Runs until killed. */
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
    Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/host/media");
    StandInServer s = start(port, dir);
    Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    System.out.println("stand-in server at " + s.baseUrl() + " serving " + s.media);
    try (Stream<Path> videos = Files.list(s.media)) {
      for (Path v : videos.filter(Files::isDirectory).sorted().toList()) {
        String id = v.getFileName().toString();
        Otp otp = s.issueOtp(id);
        System.out.println(id + " otp=" + otp.otp() + " playbackInfo=" + otp.playbackInfo() + " token=" + s.issueToken(id));
      }
    }
    Thread.currentThread().join();
  }
}
