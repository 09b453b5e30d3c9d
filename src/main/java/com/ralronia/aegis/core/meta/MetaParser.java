/*
 * Turns player metadata, given either as a JSON string or as base64-encoded protobuf bytes, into
 * one PlaybackInfo.MetadataTable that the object keeps for its whole life. The constructor picks
 * the format with PlayerUtils.isJson. The JSON path copies fields one at a time into protobuf
 * builders and maps option, tech and label names to enum numbers. Any parse failure becomes a
 * FetchException. After that, getters read single values, and createPlayerOption copies the stored
 * player options, applies caller overrides from a map, and gathers chapters, captions, posters,
 * collapse settings, quality labels and caption styling into a PlayerOption.
 */
package com.ralronia.aegis.core.meta;

import android.util.Log;

import com.google.common.io.BaseEncoding;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.ralronia.PlaybackInfo;
import com.ralronia.aegis.core.config.PlayerUtils;
import com.ralronia.aegis.core.media.MpdXmlConverter;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.Chapter;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Posters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MetaParser {

    /**
     * Assigned exactly once by the constructor, from either parse path. Every getter and builder
     * below only reads it, so repeated calls work from the same data.
     */
    private final PlaybackInfo.MetadataTable metadata;

    public MetaParser(String encodedMetaOrJsonString) throws FetchException {
        try {
            // Any string that isJson rejects is treated as base64 protobuf, so plain garbage ends
            // up in the decode branch and fails there.
            if (PlayerUtils.INSTANCE.isJson(encodedMetaOrJsonString)) {
                metadata = parseMetadataTable(encodedMetaOrJsonString);
            } else {
                // Guava base64 decoding reports malformed text as IllegalArgumentException, which
                // is why that type sits in the catch next to the protobuf and JSON errors.
                metadata = PlaybackInfo.MetadataTable.parseFrom(BaseEncoding.base64().decode(encodedMetaOrJsonString));
            }
        } catch (InvalidProtocolBufferException | JSONException | IllegalArgumentException e) {
            // Callers see one checked exception type for every format failure, with the original
            // cause attached.
            throw new FetchException("Invalid meta data", e);
        }
    }

    /**
     * Reads from the builder that createPlayerOption has already run the override map over, so an
     * enableSaveOffline override is reflected here.
     */
    private Boolean saveOfflineEnabled(PlaybackInfo.PlayerConfigOptions.Builder options) {
        return options.getEnableSaveOffline();
    }

    /**
     * The server's labels are used only when quality control is shown and the label list is
     * non-empty. For example, if showQualityControl is false, the result is the kbps, MB, "•"
     * default even when labels were sent.
     */
    private PlaybackInfo.QualityTrackLabels qualityLabels(PlaybackInfo.PlayerConfigOptions.Builder playerConfigOptions) {
        if (playerConfigOptions.getShowQualityControl()) {
            PlaybackInfo.QualityTrackLabels qualityTrackLabels = playerConfigOptions.getQualityTrackLabels();

            if (!qualityTrackLabels.getLabelList().isEmpty()) {
                return qualityTrackLabels;
            }
        }
        // Fallback to default labels if backend didn't provide any.
        return PlaybackInfo.QualityTrackLabels.newBuilder()
                .addLabel(PlaybackInfo.QualityLabels.kbps)
                .addLabel(PlaybackInfo.QualityLabels.MB)
                .setSeparator("•")
                .build();
    }

    /**
     * Returns null when the options carry no caption styles, or when any step throws. For example,
     * padding "10 20" without units stays one piece, Float.valueOf rejects it, and the whole style
     * becomes null rather than a partial one.
     */
    private CaptionGlobalStyle captionStyle(PlaybackInfo.PlayerConfigOptions.Builder playerConfigOptions){
        if (playerConfigOptions.hasCaptionGlobalStyles()) {
            try {
                PlaybackInfo.CaptionGlobalStyles styles = playerConfigOptions.getCaptionGlobalStyles();

                String color = styles.getColor().toStringUtf8();
                String backgroundColor = styles.getBackgroundColor().toStringUtf8();
                String padding = styles.getPadding();
                float captionMaxFont = styles.getCaptionMaxFont();
                float captionScaleFactor = styles.getCaptionScaleFactor();
                // Padding is parsed before the style object is built, so a bad padding string
                // discards the colors and font values too.
                float[] paddingParts = parsePadding(padding);

                return new CaptionGlobalStyle(
                        color,
                        backgroundColor,
                        paddingParts[0],
                        paddingParts[1],
                        paddingParts[2],
                        paddingParts[3],
                        captionMaxFont,
                        captionScaleFactor
                );
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Splits on the literal "px" and drops trailing empty pieces, as String.split does. For
     * example, "4px 8px" gives "4" and " 8", which trim to 4 and 8. A count of three, or more than
     * four, falls to the default of zeros. A null or blank string also gives four zeros.
     */
    private static float[] parsePadding(String paddingStr) {
        if (paddingStr == null || paddingStr.trim().isEmpty()) {
            return new float[]{0.0f, 0.0f, 0.0f, 0.0f};
        }

        // Split the padding string into individual values
        List<Float> values = new ArrayList<>();

        // Split on "px" units
        String[] parts = paddingStr.trim().split("px");
        for (String part : parts) {
            // Float.valueOf throws NumberFormatException on a non-numeric piece. It is not caught
            // here, so the caller's handler decides the outcome.
            values.add(Float.valueOf(part.trim()));
        }

        // Handle different cases based on number of values
        switch (values.size()) {
            case 1:
                // All sides have the same value
                float val = values.get(0);
                return new float[]{val, val, val, val};

            case 2:
                // Second value first, then the first, repeated
                float v1 = values.get(0);
                float v2 = values.get(1);
                // Example: "4px 8px" gives v1 = 4 and v2 = 8, so the array is {8, 4, 8, 4}.
                return new float[]{v2, v1, v2, v1};

            case 4:
                // Direct mapping in the given order
                return new float[] {
                        values.get(0),
                        values.get(1),
                        values.get(2),
                        values.get(3)
                };

            // Reached for three values or for more than four. Each of these is treated like a
            // blank string.
            default:
                // Invalid input, return all zeros
                return new float[]{0.0f, 0.0f, 0.0f, 0.0f};
        }
    }

    /**
     * Receives the options object and reads the nested "captionGlobalStyles" object from it.
     * Missing strings become "" and missing numbers become 0. The only call is guarded by
     * options.has, so the has check here always passes at that call.
     */
    private PlaybackInfo.CaptionGlobalStyles parseCaptionGlobalStyles(JSONObject json) {
        PlaybackInfo.CaptionGlobalStyles.Builder builder =
                PlaybackInfo.CaptionGlobalStyles.newBuilder();

        if (json.has("captionGlobalStyles")) {
            try {
                JSONObject styles = json.getJSONObject("captionGlobalStyles");
                builder.setColor(ByteString.copyFromUtf8(styles.optString("color")));
                builder.setBackgroundColor(ByteString.copyFromUtf8(styles.optString("backgroundColor")));
                builder.setPadding(styles.optString("padding"));

                // Absent numbers become 0 (no cap, scale unchanged). Absent strings above become "".
                builder.setCaptionMaxFont((float) styles.optDouble("captionMaxFont", 0));
                builder.setCaptionScaleFactor((float) styles.optDouble("captionScaleFactor", 0));
            } catch (JSONException e) {
                // getJSONObject is the first call that can throw, for example when the value is
                // not an object. So this returns an empty style message, which still counts as
                // present for hasCaptionGlobalStyles.
                return builder.build();
            }
        }

        return builder.build();
    }

    /**
     * Maps the JSON collapse names to enum numbers, which are stored with
     * addCollapseInSettingsValue. Any other name keeps its String hashCode as the raw number, so
     * unrecognized names are not rejected at parse time.
     */
    private static int collapseSettingNumber(String collapseSetting) {
        switch (collapseSetting) {
            case "saveOffline":
                return PlaybackInfo.CollapseSettings.saveOffline.getNumber();
            case "captions":
                return PlaybackInfo.CollapseSettings.captions.getNumber();
            case "speed":
                return PlaybackInfo.CollapseSettings.speed.getNumber();
            case "captionSearch":
                return PlaybackInfo.CollapseSettings.captionSearch.getNumber();
            case "quality":
                return PlaybackInfo.CollapseSettings.quality.getNumber();
            case "chapters":
                return PlaybackInfo.CollapseSettings.chapters.getNumber();
            default:
                return collapseSetting.hashCode();
        }
    }

    /**
     * Same pattern for tech names: the six known names map to enum numbers, and anything else is
     * stored as its hashCode. getTechNames has no reverse case for "cbcsi", so that entry comes
     * back as a null slot there.
     */
    private static int techOptionNumber(String tech) {
        if ("dash".equals(tech)) {
            return PlaybackInfo.TechOptions.dash.getNumber();
        } else if ("hlse".equals(tech)) {
            return PlaybackInfo.TechOptions.hlse.getNumber();
        } else if ("h6".equals(tech)) {
            return PlaybackInfo.TechOptions.h6.getNumber();
        } else if ("h1".equals(tech)) {
            return PlaybackInfo.TechOptions.h1.getNumber();
        } else if ("zen".equals(tech)) {
            return PlaybackInfo.TechOptions.zen.getNumber();
        } else if ("cbcsi".equals(tech)) {
            return PlaybackInfo.TechOptions.cbcsi.getNumber();
        }
        return tech.hashCode();
    }

    /**
     * The input comes from optString, so an absent key arrives as "". That fails JSON parsing and
     * yields the defaults. A missing "separator" or "label" key makes get throw, and a wrongly
     * typed value fails its cast. Every one of these is caught and also yields the defaults.
     */
    private static PlaybackInfo.QualityTrackLabels parseQualityTrackLabels(String qualityTrackLabel) {

        PlaybackInfo.QualityTrackLabels.Builder builder =
                PlaybackInfo.QualityTrackLabels.newBuilder();

        // Try parsing as JSON
        try {
            JSONObject json = new JSONObject(qualityTrackLabel);

            String separator = (String) json.get("separator");
            JSONArray labelNames = (JSONArray) json.get("label");

            for (int i = 0; i < labelNames.length(); i++) {
                String labelName = (String) labelNames.getString(i);
                // Numbers are added raw with addLabelValue, so they are not checked against the
                // enum at this point.
                int val = qualityLabelNumber(labelName);
                builder.addLabelValue(val);
            }
            builder.setSeparator(separator);
            return builder.build();
        } catch (Exception e) {
            // fall back to the default labels below
        }

        // These are the same defaults as the fallback in qualityLabels, so both paths agree when
        // no usable labels exist.
        return builder.addLabel(PlaybackInfo.QualityLabels.kbps).addLabel(PlaybackInfo.QualityLabels.MB)
                .setSeparator("•").build();
    }

    /**
     * Exact, case-sensitive name-to-number table; "KBPS" would not match "kbps". Names outside it
     * fall through to their String hashCode.
     */
    private static int qualityLabelNumber(String label) {
        if ("kbps".equals(label)) {
            return 4;
        } else if ("MB".equals(label)) {
            return 0;
        } else if ("GB_PER_HOUR".equals(label)) {
            return 5;
        } else if ("NATURAL".equals(label)) {
            return 8;
        } else if ("DIMENSION".equals(label)) {
            return 7;
        } else if ("PIXELS".equals(label)) {
            return 6;
        } else if ("STANDARD_HQ".equals(label)) {
            return 1;
        } else if ("STANDARD_HD".equals(label)) {
            return 2;
        } else if ("ROUNDED_kbps".equals(label)) {
            return 3;
        }
        return label.hashCode();
    }

    public String getTitle() {
        return metadata.getTitle();
    }

    public String getDescription() {
        return metadata.getDescription();
    }

    /**
     * Widens the stored float and boxes it. On the JSON path an absent aspectRatio is stored as
     * NaN, because optDouble defaults to NaN.
     */
    public Double getAspectRatio() {
        return (double) metadata.getAspectRatio();
    }

    public long getDurationMillis() {
        // Stored seconds to milliseconds, for example 90 to 90000. The long literal makes the
        // multiplication run in long arithmetic.
        return metadata.getDuration() * 1000L;
    }

    public int getDesiredBitrate() {
        return metadata.getDesiredBitrate();
    }

    public String getIntegrityCloudId() {
        return metadata.getIntegrityCloudId();
    }

    public String getVersion() {
        return metadata.getVersion();
    }

    /**
     * Reverses techOptionNumber for five numbers and keeps the stored order. Any other number
     * leaves its array slot null, so callers may see null entries.
     */
    public String[] getTechNames() {
        List<Integer> techList = metadata.getTechValueList();
        String[] technames = new String[techList.size()];
        for (int i = 0; i < techList.size(); i++) {
            if (techList.get(i) == 0) {
                technames[i] = "dash";
            } else if (techList.get(i) == 5) {
                technames[i] = "hlse";
            } else if (techList.get(i) == 4) {
                technames[i] = "h6";
            } else if (techList.get(i) == 6) {
                technames[i] = "h1";
            } else if (techList.get(i) == 3) {
                technames[i] = "zen";
            }
        }
        return technames;
    }

    /**
     * The manifest bytes are decoded as UTF-8. When no dash block was stored, protobuf's default
     * instance supplies empty bytes and the result is "".
     */
    public String getDashManifest() {
        return metadata.getDash().getManifest().toStringUtf8();
    }

    public String getH6Manifest() {
        return metadata.getH6().getManifest().toStringUtf8();
    }

    /**
     * URLs come back in stored order. getPosters builds the richer Posters objects from the same
     * list.
     */
    public String[] getPosterUrls() {
        List<PlaybackInfo.Posters> posters = metadata.getPostersList();
        String[] posterUrls = new String[posters.size()];
        for (int i = 0; i < posters.size(); i++) {
            posterUrls[i] = posters.get(i).getUrl();
        }
        return posterUrls;
    }

    /**
     * On the JSON path this holds whichever single value the license-server key loop wrote last.
     */
    public String getDashLicenseServers() {
        return metadata.getDash().getLicenseServers();
    }

    /**
     * Appends a comma after every entry, including the last. For example, ["a", "b"] gives "a,b,",
     * and an empty list gives "".
     */
    public String getFallbackLicenseServers() {
        PlaybackInfo.DASH dash = metadata.getDash();
        StringBuilder server = new StringBuilder();
        for (String licenseServer: dash.getFallbackLicenseServersList()) {
            server.append(licenseServer).append(",");
        }
        return server.toString();
    }

    /**
     * Appends to the caller's list and returns it. A null list returns null. If the metadata has
     * no captions, it also returns null instead of the list passed in, so createPlayerOption can
     * hand PlayerOption a null caption list.
     */
    public ArrayList fillCaptions(ArrayList captions) {
        if (captions == null) {
            return null;
        }
        List<PlaybackInfo.Captions> captionsList = metadata.getCaptionsList();
        if (captionsList.isEmpty()) {
            return null;
        }
        for (int i = 0; i < captionsList.size(); i++) {
            PlaybackInfo.Captions caption = captionsList.get(i);
            boolean isDefault = caption.getIsDefault();
            String captionName = null;

            // If reading the name fails, the error is logged and the caption is still added, with
            // a null name.
            try {
                captionName = caption.getCaptionName();
            } catch (Exception e) {
                VdoUtils.logError("MetaParser", Log.getStackTraceString(e));
            }
            captions.add(new Caption(caption.getUrl(), caption.getLang(), caption.getLabel(), isDefault, captionName));
        }
        return captions;
    }

    /**
     * Passing "" makes resolveScrubbingPreviewUrl fall back to the metadata URL. A null poster
     * adds nothing extra.
     */
    public PlayerOption createPlayerOption(String videoId, HashMap<String, Object> playerInfo) {
        return createPlayerOption(videoId, playerInfo, "", null);
    }

    /**
     * Same as the four-argument form with no extra poster.
     */
    public PlayerOption createPlayerOption(String videoId, HashMap<String, Object> playerInfo, String scrubbingPreviewUrl) {
        return createPlayerOption(videoId, playerInfo, scrubbingPreviewUrl, null);
    }

    /**
     * Turns the empty protobuf default into null, so callers only need to test for null.
     */
    public String getClipstatSession() {
        String session = metadata.getClipstatSession();
        if(session == null || session.isEmpty()) {
            return null;
        }
        return session;
    }

    /**
     * Order matters here: the overrides are applied to the options builder first. Speed options,
     * collapse settings, quality labels and caption style are then all read from that same
     * builder, so each one reflects the overrides.
     */
    public PlayerOption createPlayerOption(String videoId, HashMap<String, Object> playerInfo, String scrubbingPreviewUrl, Posters poster) {
        // toBuilder works on a copy, so the overrides never change the stored metadata. A later
        // call starts again from the server values.
        PlaybackInfo.PlayerConfig.Builder playerConfig = metadata.getPlayerConfig().toBuilder();
        PlaybackInfo.PlayerConfigOptions.Builder options = playerConfig.getOptions().toBuilder();
        // With a null map, the player uses the server options unchanged.
        if (playerInfo != null) {
            try {
                // HashMap iteration order is unspecified. When one value fails, which other
                // overrides were applied before the catch depends on that order.
                for (Map.Entry<String, Object> attributes : playerInfo.entrySet()) {
                    if (attributes.getKey() == null) continue;
                    // Only an Integer value counts here. A Long or a String is skipped without
                    // error, and the server's skipDuration is kept.
                    if (attributes.getKey().equals("skipDuration") && attributes.getValue() instanceof Integer) {
                        options.setSkipDuration((Integer) attributes.getValue());
                    } else if (attributes.getKey().equals("playbackSpeedOptions") && attributes.getValue() instanceof List) {
                        List speedOptions = (List) attributes.getValue();
                        // Cleared first so the caller's list replaces the server list instead of
                        // adding to it. An empty list therefore removes every speed.
                        options.clearPlaybackSpeedOptions();
                        for (Object speedOption : speedOptions) {
                            // Float and Integer elements widen to double. Elements of any other
                            // type are skipped silently.
                            if (speedOption instanceof Double) {
                                options.addPlaybackSpeedOptions((Double) speedOption);
                            } else if (speedOption instanceof Float) {
                                options.addPlaybackSpeedOptions((Float) speedOption);
                            } else if (speedOption instanceof Integer) {
                                options.addPlaybackSpeedOptions((Integer) speedOption);
                            }
                        }
                    } else if (attributes.getKey().equals("collapseInSettings") && attributes.getValue() instanceof List) {
                        List collapseInSettings = (List) attributes.getValue();
                        // Cleared so the override replaces the server settings. Unlike the JSON
                        // path, names outside these six are dropped instead of being stored as
                        // hash codes.
                        options.clearCollapseInSettings();
                        for (Object collapseSetting : collapseInSettings) {
                            if (collapseSetting instanceof String) {
                                String collapseSettingStr = (String)collapseSetting;
                                if (collapseSettingStr.equals("chapters")) {
                                    options.addCollapseInSettings(PlaybackInfo.CollapseSettings.chapters);
                                } else if (collapseSettingStr.equals("captions")) {
                                    options.addCollapseInSettings(PlaybackInfo.CollapseSettings.captions);
                                } else if (collapseSettingStr.equals("speed")) {
                                    options.addCollapseInSettings(PlaybackInfo.CollapseSettings.speed);
                                } else if (collapseSettingStr.equals("quality")) {
                                    options.addCollapseInSettings(PlaybackInfo.CollapseSettings.quality);
                                } else if (collapseSettingStr.equals("captionSearch")) {
                                    options.addCollapseInSettings(PlaybackInfo.CollapseSettings.captionSearch);
                                } else if (collapseSettingStr.equals("saveOffline")) {
                                    options.addCollapseInSettings(PlaybackInfo.CollapseSettings.saveOffline);
                                }
                            }
                        }
                    } else if (attributes.getKey().equals("showTimeText")) {
                        // From here on, values are cast without a type check. A non-Boolean value
                        // throws ClassCastException, and a null throws NullPointerException on
                        // unboxing. Both end in the catch below.
                        options.setShowTimeText((Boolean) attributes.getValue());
                    } else if (attributes.getKey().equals("primaryColor")) {
                        // The color string is stored as UTF-8 bytes, matching how the JSON path
                        // stores primaryColor.
                        options.setPrimaryColor(ByteString.copyFromUtf8((String) attributes.getValue()));
                    } else if (attributes.getKey().equals("showPlayPauseBtn")) {
                        options.setShowPlayPauseBtn((Boolean) attributes.getValue());
                    } else if (attributes.getKey().equals("showProgressBar")) {
                        options.setShowProgressBar((Boolean) attributes.getValue());
                    } else if (attributes.getKey().equals("showSpeedControl")) {
                        options.setShowSpeedControl((Boolean) attributes.getValue());
                    } else if (attributes.getKey().equals("showQualityControl")) {
                        options.setShowQualityControl((Boolean) attributes.getValue());
                    } else if (attributes.getKey().equals("showCaptionsControl")) {
                        options.setShowCaptionsControl((Boolean) attributes.getValue());
                    } else if (attributes.getKey().equals("enableCaptionSearch")) {
                        options.setEnableCaptionSearch((Boolean) attributes.getValue());
                    } else if (attributes.getKey().equals("showFullScreen")) {
                        options.setShowFullScreen((Boolean) attributes.getValue());
                    } else if (attributes.getKey().equals("showVolume")) {
                        options.setShowVolume((Boolean) attributes.getValue());
                    } else if (attributes.getKey().equals("showForward")) {
                        options.setShowForward((Boolean) attributes.getValue());
                    } else if (attributes.getKey().equals("showBackward")) {
                        options.setShowBackward((Boolean) attributes.getValue());
                    } else if (attributes.getKey().equals("hideControlsOnPause")) {
                        options.setHideControlsOnPause((Boolean) attributes.getValue());
                    } else if (attributes.getKey().equals("enableLockControls")) {
                        options.setEnableLockControls((Boolean) attributes.getValue());
                    } else if (attributes.getKey().equals("enableDoubleTapSkip")) {
                        options.setEnableDoubleTapSkip((Boolean) attributes.getValue());
                    } else if (attributes.getKey().equals("enableAutoResumeLocal")) {
                        options.setEnableAutoResumeLocal((Boolean) attributes.getValue());
                    } else if (attributes.getKey().equals("confirmBeforeAutoResume")) {
                        options.setConfirmBeforeAutoResume((Boolean) attributes.getValue());
                    } else if (attributes.getKey().equals("enableSaveOffline")) {
                        options.setEnableSaveOffline((Boolean) attributes.getValue());
                    } else if (attributes.getKey().equals("showReplayAtEnd")) {
                        options.setShowReplayAtEnd((Boolean) attributes.getValue());
                    } else if (attributes.getKey().equals("showScrubbingPreview")) {
                        options.setShowScrubbingPreview((Boolean) attributes.getValue());
                    } else if (attributes.getKey().equals("enableChapters")) {
                        options.setEnableChapters((Boolean) attributes.getValue());
                    } else if (attributes.getKey().equals("enablePiP")) {
                        options.setEnablePiP((Boolean) attributes.getValue());
                    } else if (attributes.getKey().equals("enableChromecast")) {
                        options.setEnableChromecast((Boolean) attributes.getValue());
                    } else if (attributes.getKey().equals("showCastWhenDeviceReady")) {
                        options.setShowCastWhenDeviceReady((Boolean) attributes.getValue());
                    } else if (attributes.getKey().equals("conserveQualityAcrossSession")) {
                        options.setConserveQualityAcrossSession((Boolean)attributes.getValue());
                    } else if (attributes.getKey().equals("conserveSpeedAcrossSession")) {
                        options.setConserveSpeedAcrossSession((Boolean)attributes.getValue());
                    } else if (attributes.getKey().equals("conserveSelectedCaptionLanguage")) {
                        options.setConserveSelectedCaptionLanguage((Boolean)attributes.getValue());
                    } else if (attributes.getKey().equals("conserveVolumeAcrossSession")) {
                        options.setConserveVolumeAcrossSession((Boolean)attributes.getValue());
                    } else if (attributes.getKey().equals("enableReportBug")) {
                        options.setEnableReportBug((Boolean) attributes.getValue());
                    }
                }
            } catch (Exception e) {
                // an invalid value stops applying the remaining overrides
            }
        }
        // Read after the overrides, so an override list wins over the server list.
        List<Double> optionList = options.getPlaybackSpeedOptionsList();
        if (optionList == null) {
            optionList = new ArrayList<>();
        }
        ArrayList speedOptions = new ArrayList<>();
        for (int i = 0; i < optionList.size(); i++) {
            // Each Double goes through its text form and back, which gives the same value. The
            // values go into an untyped list for PlayerOptions.
            speedOptions.add(Double.parseDouble(optionList.get(i).toString()));
        }

        PlayerOptions playerOptions;
        boolean audioOnly = metadata.getAudioOnly();

        // Taken after the overrides, so an enableSaveOffline entry in the map changes this flag.
        Boolean saveOfflineEnabledFlag = saveOfflineEnabled(options);
        // skipDuration is multiplied by 1000, for example 10
        // to 10000. Collapse settings and quality labels are read from options after the
        // overrides, so overrides affect them.
        playerOptions = new PlayerOptions(options.getPrimaryColor().toStringUtf8(), options.getShowTimeText(), options.getShowPlayPauseBtn(),
                options.getShowProgressBar(), options.getShowSpeedControl(), options.getShowQualityControl(), options.getShowCaptionsControl(),
                options.getEnableCaptionSearch(), options.getShowFullScreen(), options.getShowVolume(), options.getShowForward(), options.getShowBackward(),
                options.getHideControlsOnPause(), options.getEnableLockControls(), options.getEnableDoubleTapSkip(), options.getEnableAutoResumeLocal(),
                options.getConfirmBeforeAutoResume(), saveOfflineEnabledFlag, options.getSkipDuration() * 1000, options.getShowReplayAtEnd(), options.getShowScrubbingPreview(),
                options.getEnableChapters(), options.getEnablePiP(), options.getEnableChromecast(), options.getShowCastWhenDeviceReady(), options.getConserveQualityAcrossSession(), options.getConserveSpeedAcrossSession(),
                options.getConserveSelectedCaptionLanguage(), options.getShowClearStorageOption(), fillCollapseSettings(new ArrayList(), options), speedOptions, qualityLabels(options),
                captionStyle(options));

        // Id and theme are stored as bytes and decoded as UTF-8 here. When no config was stored,
        // both come back as "".
        PlayerConfig playerConfiguration = new PlayerConfig(playerConfig.getId().toStringUtf8(), playerConfig.getTheme().toStringUtf8(), playerOptions);
        // getPosters returns a new list, so appending here never touches the metadata. The
        // caller's poster goes after the server posters, or is the only one when there are none.
        ArrayList<Posters> posters = getPosters();
        if (poster != null && !posters.isEmpty()) {
            posters.add(poster);
        } else if (poster != null) {
            posters = new ArrayList<>();
            posters.add(poster);
        }
        // Chapters and captions are built into fresh lists. The caption list may be null, as
        // described for fillCaptions.
        return new PlayerOption(videoId, getTitle(), getDurationMillis(), getAspectRatio(), audioOnly,
                fillChapters(new ArrayList()), fillCaptions(new ArrayList()), posters, playerConfiguration, resolveScrubbingPreviewUrl(scrubbingPreviewUrl));
    }

    /**
     * Appends one Chapter per stored entry in order, to the caller's list. A null list returns
     * null, and no chapters leaves the list unchanged. A failing getter is logged, and its default
     * of "" or 0 is kept.
     */
    public ArrayList fillChapters(ArrayList chapters) {
        if (chapters == null) {
            return null;
        }
        List<PlaybackInfo.Chapters> chaptersList = metadata.getChaptersList();
        int i = 0;
        while (i < chaptersList.size()) {
            PlaybackInfo.Chapters chapter = chaptersList.get(i);
            String title = "";
            int startTime = 0;
            try {
                title = chapter.getTitle();
            } catch (Exception e) {
                VdoUtils.logError("MetaParser", Log.getStackTraceString(e));
            }
            try {
                startTime = chapter.getStartTime();
            } catch (Exception e) {
                VdoUtils.logError("MetaParser", Log.getStackTraceString(e));
            }
            chapters.add(new Chapter(title, startTime));
            ++i;
        }
        return chapters;
    }

    /**
     * Builds a new list on every call, pairing each URL with its height boxed to Integer. On the
     * JSON path a missing height is 0.
     */
    public ArrayList getPosters() {
        List<PlaybackInfo.Posters> pstrs = metadata.getPostersList();
        ArrayList<Posters> posters = new ArrayList<Posters>();
        for (int i = 0; i < pstrs.size(); i++) {
            posters.add(new Posters(pstrs.get(i).getUrl(), (Integer.valueOf(pstrs.get(i).getHeight()))));
        }
        return posters;
    }

    /**
     * A non-empty argument always wins. Only null or "" falls back to the URL stored in the
     * metadata.
     */
    public String resolveScrubbingPreviewUrl(String scrubbingPreviewUrl) {
        String resolved;
        if (scrubbingPreviewUrl == null || scrubbingPreviewUrl.isEmpty()) {
            resolved = metadata.getScrubbingPreviewUrl();
        } else {
            resolved = scrubbingPreviewUrl;
        }
        return resolved;
    }

    /**
     * Returns a new empty list for a null input, without the extras. Otherwise it appends names in
     * stored order and then adds feedback and aboutPlayer. Example: stored [speed, saveOffline],
     * with save offline, report bug and branding all on, gives ["speed", "saveOffline",
     * "clearOfflineVideos", "feedback", "aboutPlayer"].
     */
    public ArrayList fillCollapseSettings(ArrayList collapseSettings, PlaybackInfo.PlayerConfigOptions.Builder options) {
        if (collapseSettings == null) {
            return new ArrayList<>();
        }
        List<PlaybackInfo.CollapseSettings> settings = options.getCollapseInSettingsList();
        // This early return also skips the feedback and aboutPlayer entries. Those two are only
        // added when at least one collapse setting is stored.
        if (settings.isEmpty()) {
            return collapseSettings;
        }
        for (int i = 0; i < settings.size(); i++) {
            PlaybackInfo.CollapseSettings collapseSetting = settings.get(i);
            if (collapseSetting == PlaybackInfo.CollapseSettings.chapters) {
                collapseSettings.add("chapters");
            } else if (collapseSetting == PlaybackInfo.CollapseSettings.captions) {
                collapseSettings.add("captions");
            } else if (collapseSetting == PlaybackInfo.CollapseSettings.speed) {
                collapseSettings.add("speed");
            } else if (collapseSetting == PlaybackInfo.CollapseSettings.quality) {
                collapseSettings.add("quality");
            } else if (collapseSetting == PlaybackInfo.CollapseSettings.captionSearch) {
                collapseSettings.add("captionSearch");
            } else if (collapseSetting == PlaybackInfo.CollapseSettings.saveOffline) {
                // One stored saveOffline entry becomes two names, but only when saving offline is
                // enabled. When it is disabled, the entry contributes nothing.
                Boolean saveOfflineEnabledFlag = options.getEnableSaveOffline();
                if (saveOfflineEnabledFlag != null && saveOfflineEnabledFlag) {
                    collapseSettings.add("saveOffline");
                    collapseSettings.add("clearOfflineVideos");
                }
            }
        }
        if (options.getEnableReportBug()) {
            collapseSettings.add("feedback");
        }
        // On the JSON path branding defaults to true, so aboutPlayer is added unless the JSON sets
        // it to false.
        if (metadata.getRalroniaBranding()) {
            collapseSettings.add("aboutPlayer");
        }
        return collapseSettings;
    }

    /**
     * Copies the codes into a new list on each call. Any failure is logged and an empty list is
     * returned.
     */
    public ArrayList getErrorCodesAL3() {
        ArrayList errorCodesAL3 = new ArrayList();
        try {
            errorCodesAL3.addAll(metadata.getDash().getErrorCodesAL3List());
        } catch (Exception e) {
            VdoUtils.logError("MetaParser", Log.getStackTraceString(e));
        }
        return errorCodesAL3;
    }

    public boolean getEnforceAL32() {
        return metadata.getDash().getEnforceAL3();
    }

    /**
     * The stored bytes are decoded as UTF-8, then passed through
     * MpdXmlConverter.reverseBeforeEquals and then toXmlString, in that order. With nothing
     * stored, it returns null.
     */
    public String getDashMpd() {
        if (!metadata.getDash().getMpdString().isEmpty()) {
            String base64 = metadata.getDash().getMpdString().toStringUtf8();
            if (base64.isEmpty()) {
                return null;
            }
            base64 = MpdXmlConverter.reverseBeforeEquals(base64);
            return MpdXmlConverter.toXmlString(base64);
        }
        return null;
    }

    public boolean getEnforceHardwareAttestation2() {
        return metadata.getDash().getEnforceHardwareAttestation();
    }

    public boolean getAllowSafetyDetect2() {
        return metadata.getDash().getAllowSafetyDetect();
    }

    public PlaybackInfo.ErrorMessageLanguage getLanguage() {
        return metadata.getLanguage();
    }

    /**
     * Absent keys take the opt defaults: "" for strings, 0 for ints and false for booleans, unless
     * a default is given. Only text that is not a JSON object throws here, and the constructor
     * wraps that. Nested blocks are set only when present, so their getters fall back to protobuf
     * default instances.
     */
    PlaybackInfo.MetadataTable parseMetadataTable(String metadataJson) throws JSONException {
        PlaybackInfo.MetadataTable.Builder metadataBuilder = PlaybackInfo.MetadataTable.newBuilder();
        JSONObject json = new JSONObject(metadataJson);

        metadataBuilder.setTitle(json.optString("title"));
        metadataBuilder.setDescription(json.optString("description"));
        metadataBuilder.setDuration(json.optInt("duration"));
        metadataBuilder.setAspectRatio((float) json.optDouble("aspectRatio"));
        metadataBuilder.setDesiredBitrate(json.optInt("desiredBitrate"));
        metadataBuilder.setIntegrityCloudId(json.optString("integrityCloudId"));
        // Unlike the other booleans, branding is on unless the JSON turns it off.
        // fillCollapseSettings reads this flag.
        metadataBuilder.setRalroniaBranding(json.optBoolean("ralroniaBranding", true));
        metadataBuilder.setScrubbingPreviewUrl(json.optString("scrubbingPreviewUrl", ""));
        metadataBuilder.setEmbedUrlBytes(ByteString.copyFromUtf8(json.optString("embedUrl")));
        metadataBuilder.setAudioOnly(json.optBoolean("audioOnly"));
        metadataBuilder.setVersion(json.optString("version"));

        metadataBuilder.setClipstatSession(json.optString("clipstatSession"));

        JSONArray tech = json.optJSONArray("tech");
        if (tech != null) {
            for (int i = 0; i < tech.length(); i++) {
                // Each name goes through techOptionNumber, so unknown names are stored as hash
                // codes rather than rejected.
                metadataBuilder.addTechValue(techOptionNumber(tech.optString(i)));
            }
        }

        JSONArray hostnames = json.optJSONArray("hostnames");
        if (hostnames != null) {
            for (int i = 0; i < hostnames.length(); i++) {
                metadataBuilder.addHostnames(hostnames.optString(i));
            }
        }

        JSONObject dash = json.optJSONObject("dash");

        PlaybackInfo.DASH.Builder dashBuilder = PlaybackInfo.DASH.newBuilder();

        // The dash message is set only when the object exists. Without it, getDash later returns
        // the default instance, so flags read false and lists are empty.
        if (dash != null) {
            dashBuilder.setManifest(ByteString.copyFromUtf8(dash.optString("manifest")));

            JSONArray errorCodesAL3List = dash.optJSONArray("errorCodesAL3");
            if (errorCodesAL3List != null) {
                for (int i = 0; i < errorCodesAL3List.length(); i++) {
                    dashBuilder.addErrorCodesAL3(errorCodesAL3List.optInt(i));
                }
            }

            JSONObject licenseServers = dash.optJSONObject("licenseServers");
            if (licenseServers != null) {
                Iterator<String> keys = licenseServers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each key overwrites the single field, so with several keys only the value of
                    // the last key visited remains.
                    dashBuilder.setLicenseServers(licenseServers.optString(key));
                }
            }

            JSONArray fallbackLicenseServers = dash.optJSONArray("fallbackLicenseServers");

            if (fallbackLicenseServers != null) {
                for (int i = 0; i < fallbackLicenseServers.length(); i++) {
                    dashBuilder.addFallbackLicenseServersBytes(ByteString.copyFromUtf8(fallbackLicenseServers.optString(i)));
                }
            }

            dashBuilder.setEnforceAL3(dash.optBoolean("enforceAL3"));
            dashBuilder.setEnforceL3Config(dash.optBoolean("enforceL3Config"));
            dashBuilder.setEnforceHardwareAttestation(dash.optBoolean("enforceHardwareAttestation"));
            dashBuilder.setAllowSafetyDetect(dash.optBoolean("allowSafetyDetect"));
            metadataBuilder.setDash(dashBuilder.build());
        }

        // Only the manifest is read from the h6 block. It is set on the table only when the object
        // is present.
        JSONObject h6 = json.optJSONObject("h6");

        PlaybackInfo.H6.Builder h6Builder = PlaybackInfo.H6.newBuilder();

        if (h6 != null) {
            h6Builder.setManifest(ByteString.copyFromUtf8(h6.optString("manifest")));
            metadataBuilder.setH6(h6Builder.build());
        }

        // Each element becomes a Chapters entry with a title and a start time. Missing fields
        // default to "" and 0.
        if (json.has("chapters")) {
            JSONArray chapters = json.optJSONArray("chapters");
            if (chapters != null) {
                for (int i = 0; i < chapters.length(); i++) {
                    JSONObject chapterObject = chapters.optJSONObject(i);

                    PlaybackInfo.Chapters.Builder chapterBuilder = PlaybackInfo.Chapters.newBuilder();

                    chapterBuilder.setTitle(chapterObject.optString("title"));
                    chapterBuilder.setStartTime(chapterObject.optInt("startTime"));
                    metadataBuilder.addChapters(chapterBuilder.build());
                }
            }
        }

        // Posters keep their array order, which getPosters and getPosterUrls later return
        // unchanged.
        if (json.has("posters")) {
            JSONArray postersList = json.optJSONArray("posters");
            if (postersList != null) {
                for (int i = 0; i < postersList.length(); i++) {
                    JSONObject postersObject = postersList.optJSONObject(i);

                    PlaybackInfo.Posters.Builder postersBuilder = PlaybackInfo.Posters.newBuilder();

                    postersBuilder.setUrl(postersObject.optString("url"));
                    postersBuilder.setHeight(postersObject.optInt("height"));
                    metadataBuilder.addPosters(postersBuilder.build());
                }
            }
        }

        JSONObject lastPlaybackInfo = json.optJSONObject("lastPlaybackInfo");

        PlaybackInfo.LastPlaybackInfo.Builder lastPlaybackInfoBuilder = PlaybackInfo.LastPlaybackInfo.newBuilder();

        // Both times are read as longs and default to 0 when absent.
        if (lastPlaybackInfo != null) {
            lastPlaybackInfoBuilder.setResumeTime(lastPlaybackInfo.optLong("resumeTime"));
            lastPlaybackInfoBuilder.setSyncTime(lastPlaybackInfo.optLong("syncTime"));
            metadataBuilder.setLastPlaybackInfo(lastPlaybackInfoBuilder.build());
        }

        JSONObject playerConfig = json.optJSONObject("playerConfig");
        PlaybackInfo.PlayerConfig.Builder playerConfigBuilder = PlaybackInfo.PlayerConfig.newBuilder();

        // The config reaches the table only inside the options-present block below. So a
        // playerConfig without an "options" object is dropped entirely, including its id and
        // theme.
        if (playerConfig != null) {
            playerConfigBuilder.setId(ByteString.copyFromUtf8(playerConfig.optString("id")));
            playerConfigBuilder.setTheme(ByteString.copyFromUtf8(playerConfig.optString("theme")));

            JSONObject options = playerConfig.optJSONObject("options");
            PlaybackInfo.PlayerConfigOptions.Builder playerConfigOptionsBuilder = PlaybackInfo.PlayerConfigOptions.newBuilder();

            if (options != null) {
                JSONArray collapseInSettings = options.optJSONArray("collapseInSettings");

                if (collapseInSettings != null) {
                    for (int i = 0; i < collapseInSettings.length(); i++) {
                        playerConfigOptionsBuilder.addCollapseInSettingsValue(
                                collapseSettingNumber(collapseInSettings.optString(i))
                        );
                    }
                }
            }

            if (options != null) {
                JSONArray playbackSpeedOptions = options.optJSONArray("playbackSpeedOptions");

                if (playbackSpeedOptions != null) {
                    for (int i = 0; i < playbackSpeedOptions.length(); i++) {
                        // optDouble turns a non-numeric element into NaN instead of skipping it.
                        playerConfigOptionsBuilder.addPlaybackSpeedOptions(playbackSpeedOptions.optDouble(i));
                    }
                }
                playerConfigOptionsBuilder.setPrimaryColor(ByteString.copyFromUtf8(options.optString("primaryColor")));
                playerConfigOptionsBuilder.setShowTimeText(options.optBoolean("showTimeText"));
                playerConfigOptionsBuilder.setShowPlayPauseBtn(options.optBoolean("showPlayPauseBtn"));
                playerConfigOptionsBuilder.setShowProgressBar(options.optBoolean("showProgressBar"));
                playerConfigOptionsBuilder.setShowSpeedControl(options.optBoolean("showSpeedControl"));
                playerConfigOptionsBuilder.setShowQualityControl(options.optBoolean("showQualityControl"));
                playerConfigOptionsBuilder.setShowCaptionsControl(options.optBoolean("showCaptionsControl"));
                playerConfigOptionsBuilder.setEnableCaptionSearch(options.optBoolean("enableCaptionSearch"));
                playerConfigOptionsBuilder.setShowFullScreen(options.optBoolean("showFullScreen"));
                playerConfigOptionsBuilder.setShowVolume(options.optBoolean("showVolume"));
                playerConfigOptionsBuilder.setShowForward(options.optBoolean("showForward"));
                playerConfigOptionsBuilder.setShowBackward(options.optBoolean("showBackward"));
                playerConfigOptionsBuilder.setShowReplayAtEnd(options.optBoolean("showReplayAtEnd"));
                playerConfigOptionsBuilder.setHideControlsOnPause(options.optBoolean("hideControlsOnPause"));
                playerConfigOptionsBuilder.setEnableLockControls(options.optBoolean("enableLockControls"));
                playerConfigOptionsBuilder.setEnableDoubleTapSkip(options.optBoolean("enableDoubleTapSkip"));
                playerConfigOptionsBuilder.setEnableAutoResumeLocal(options.optBoolean("enableAutoResumeLocal"));
                playerConfigOptionsBuilder.setConfirmBeforeAutoResume(options.optBoolean("confirmBeforeAutoResume"));
                // Defaults to 10 when absent, which createPlayerOption then turns into
                // milliseconds.
                playerConfigOptionsBuilder.setSkipDuration(options.optInt("skipDuration", 10));
                playerConfigOptionsBuilder.setShowReplayAtEnd(options.optBoolean("showReplayAtEnd"));
                playerConfigOptionsBuilder.setShowScrubbingPreview(options.optBoolean("showScrubbingPreview"));
                playerConfigOptionsBuilder.setEnableChapters(options.optBoolean("enableChapters"));
                playerConfigOptionsBuilder.setEnablePiP(options.optBoolean("enablePiP"));
                playerConfigOptionsBuilder.setEnableChromecast(options.optBoolean("enableChromecast"));
                playerConfigOptionsBuilder.setShowCastWhenDeviceReady(options.optBoolean("showCastWhenDeviceReady"));
                playerConfigOptionsBuilder.setEnableReportBug(options.optBoolean("enableReportBug"));
                playerConfigOptionsBuilder.setEnableSaveOffline(options.optBoolean("enableSaveOffline"));
                playerConfigOptionsBuilder.setConserveQualityAcrossSession(options.optBoolean("conserveQualityAcrossSession"));
                playerConfigOptionsBuilder.setConserveSpeedAcrossSession(options.optBoolean("conserveSpeedAcrossSession"));
                playerConfigOptionsBuilder.setConserveSelectedCaptionLanguage(options.optBoolean("conserveSelectedCaptionLanguage"));
                playerConfigOptionsBuilder.setShowClearStorageOption(options.optBoolean("showClearStorageOption"));

                // An absent or unparsable label string falls back to the default labels inside
                // parseQualityTrackLabels, so this field is always set once options exist.
                playerConfigOptionsBuilder.setQualityTrackLabels(parseQualityTrackLabels(options.optString("qualityTrackLabels")));

                // Passes the options object itself, and the helper reads captionGlobalStyles from
                // inside it. Set only when present, so a meta without a style keeps the user's.
                if (options.has("captionGlobalStyles")) {
                    playerConfigOptionsBuilder.setCaptionGlobalStyles(parseCaptionGlobalStyles(options));
                }

                playerConfigBuilder.setOptions(playerConfigOptionsBuilder.build());
                metadataBuilder.setPlayerConfig(playerConfigBuilder.build());
            }
        }

        JSONArray captions = json.optJSONArray("captions");

        // Each caption keeps its array order. fillCaptions later rebuilds Caption objects from
        // these entries in the same order.
        if (captions != null) {
            for (int i = 0; i < captions.length(); i++) {
                JSONObject captionObject = captions.optJSONObject(i);

                PlaybackInfo.Captions.Builder captionBuilder = PlaybackInfo.Captions.newBuilder();

                captionBuilder.setUrlBytes(ByteString.copyFromUtf8(captionObject.optString("url")));
                captionBuilder.setLang(captionObject.optString("lang"));
                captionBuilder.setLabel(captionObject.optString("label"));
                captionBuilder.setIsDefault(captionObject.optBoolean("isDefault"));
                captionBuilder.setCaptionName(captionObject.optString("captionName"));
                captionBuilder.setSubtitleName(captionObject.optString("subtitleName"));

                metadataBuilder.addCaptions(captionBuilder.build());
            }
        }

        JSONArray errorMsgs = json.optJSONArray("errorMsgs");

        // Each error message collects its integer codes plus a key and a default text. Missing
        // codes leave the list empty.
        if (errorMsgs != null) {
            for (int i = 0; i < errorMsgs.length(); i++) {
                JSONObject errorMsgObject = errorMsgs.optJSONObject(i);

                PlaybackInfo.ErrorMessage.Builder errorMsgBuilder = PlaybackInfo.ErrorMessage.newBuilder();

                JSONArray codes = errorMsgObject.optJSONArray("codes");

                if (codes != null) {
                    for (int j = 0; j < codes.length(); j++) {
                        errorMsgBuilder.addCodes(codes.optInt(j));
                    }
                }

                errorMsgBuilder.setMsgKey(errorMsgObject.optString("msgKey"));
                errorMsgBuilder.setMsgDefault(errorMsgObject.optString("msgDefault"));

                metadataBuilder.addErrorMsgs(errorMsgBuilder.build());
            }
        }

        JSONObject language = json.optJSONObject("language");

        // Set only when present. Otherwise getLanguage returns the protobuf default instance, with
        // empty url and id.
        if (language != null) {
            PlaybackInfo.ErrorMessageLanguage errorMessageLanguage = PlaybackInfo.ErrorMessageLanguage.newBuilder()
                    .setUrl(language.optString("url"))
                    .setId(language.optString("id"))
                    .build();
            metadataBuilder.setLanguage(errorMessageLanguage);
        }

        return metadataBuilder.build();
    }
}
