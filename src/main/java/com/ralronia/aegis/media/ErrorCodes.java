/*
 * Defines the integer error codes the player reports as public constants, grouped by leading digit
 * into system, ExoPlayer, metadata, initialization, network and player ranges. Beside the
 * constants, RETRYABLE_ERROR_CODES holds a fixed set of six codes, and getPlayIntegrityErrorCode
 * converts a Play Integrity error code into one of the 13xx constants. The class holds no state,
 * so every member can be used without setup.
 */
package com.ralronia.aegis.media;

/**
 * Error codes for VdoPlayer errors.
 */
public final class ErrorCodes {
    /**
     * Zero is the only non-error value; every other constant is a four-digit number whose first
     * digit picks the range named in the comments below, and all values are distinct.
     */
    public static final int SUCCESS = 0;

    /**
     * 1xxx : SYSTEM
     */
    public static final int SYSTEM_INTERNAL_ERROR = 1201;
    public static final int ADB_DEBUGGING_ENABLED = 1202;
    /**
     * ExoPlayer/media3 version mismatch
     */
    public static final int EXOPLAYER_VERSION_MISMATCH = 1203;
    public static final int EXTRA_DISPLAY_ADDED = 1204;
    /**
     * Declaration order does not follow numeric order here: 1223 sits before 1221 and 1222, and
     * 1265 below sits before 1260, so look codes up by value, not by position.
     */
    public static final int NO_SUPPORTED_MEDIA_DELIVERY_FORMAT = 1220;
    public static final int EMPTY_MEDIA_TECH = 1223;
    public static final int SDK_INCOMPATIBLE_UPGRADE_REQUIRED = 1221;
    public static final int NO_SUPPORTED_DOWNLOAD_MEDIA_DELIVERY_FORMAT = 1222;
    public static final int UNKNOWN_DRM_ERROR = 1250;
    public static final int DRM_NOT_SUPPORTED = 1251;
    public static final int DRM_SECURITY_LEVEL_INSUFFICIENT = 1252;
    public static final int DEVICE_NOT_PROVISIONED = 1253;
    public static final int FAILED_TO_CREATE_KEY_REQUEST_NOT_PROVISIONED = 1265;
    public static final int PROVISIONING_DENIED = 1260;
    /**
     * 1270 and 1271 sit apart from the 13xx block and are never returned by
     * getPlayIntegrityErrorCode.
     */
    public static final int PLAY_INTEGRITY_VERIFICATION_FAILED = 1270;
    public static final int PLAY_INTEGRITY_VERIFICATION_FAILED_PLAY_SERVICES_NOT_AVAILABLE = 1271;

    // Play Integrity failures
    public static final int PLAY_INTEGRITY_NO_ERROR = 1301;
    /**
     * Values 1302 to 1320 are produced by getPlayIntegrityErrorCode, which uses 1301 as its
     * default result; 1305, 1311 and 1314 have no constant.
     */
    public static final int PLAY_INTEGRITY_API_NOT_AVAILABLE = 1302;
    public static final int PLAY_INTEGRITY_PLAY_STORE_NOT_FOUND = 1303;
    public static final int PLAY_INTEGRITY_NETWORK_ERROR = 1304;
    public static final int PLAY_INTEGRITY_APP_NOT_INSTALLED = 1306;
    public static final int PLAY_INTEGRITY_PLAY_SERVICES_NOT_FOUND = 1307;
    public static final int PLAY_INTEGRITY_APP_UID_MISMATCH = 1308;
    public static final int PLAY_INTEGRITY_TOO_MANY_REQUESTS = 1309;
    public static final int PLAY_INTEGRITY_CANNOT_BIND_TO_SERVICE = 1310;
    public static final int PLAY_INTEGRITY_REQUEST_HASH_TOO_LONG = 1312;
    public static final int PLAY_INTEGRITY_GOOGLE_SERVER_UNAVAILABLE = 1313;
    public static final int PLAY_INTEGRITY_PLAY_STORE_VERSION_OUTDATED = 1315;
    public static final int PLAY_INTEGRITY_PLAY_SERVICES_VERSION_OUTDATED = 1316;
    public static final int PLAY_INTEGRITY_INTERNAL_ERROR = 1317;
    public static final int PLAY_INTEGRITY_CLIENT_TRANSIENT_ERROR = 1318;
    public static final int PLAY_INTEGRITY_CLOUD_PROJECT_NUMBER_IS_INVALID = 1319;
    public static final int PLAY_INTEGRITY_TOKEN_PROVIDER_INVALID = 1320;

    /**
     * 2xxx : UNKNOWN (ExoPlayer)
     */
    public static final int KEY_REQUEST_FAILED_INVALID_REQUEST = 2005;

    /**
     * 3xxx : metadata format errors
     */
    public static final int META_DATA_BAD_FORMAT = 3100;
    /**
     * 3100 is the general metadata format error, and 3101 to 3108 are narrower variants, each
     * named for the stage that failed.
     */
    public static final int OFFLINE_META_DATA_BAD_FORMAT = 3101;
    public static final int META_DATA_BAD_FORMAT_PARSE_ERROR = 3102;
    public static final int META_DATA_BAD_FORMAT_JOIN_SESSION = 3103;
    public static final int META_DATA_BAD_FORMAT_PARSING_SELECTED_TECH = 3104;
    public static final int META_DATA_BAD_FORMAT_PARSING_TITLE = 3105;
    public static final int META_DATA_BAD_FORMAT_OPTIONS_FETCHER = 3106;
    public static final int META_DATA_BAD_FORMAT_MANIFEST_URL_NOT_CREATED = 3107;
    public static final int META_DATA_BAD_FORMAT_TRACK_OPTIONS_NOT_CREATED = 3108;

    /**
     * 4xxx : Initialization errors.
     * 40xx : otp / playback info errors
     * 41xx : init param errors
     */
    public static final int NULL_OTP_OR_TOKEN = 4010;
    public static final int INVALID_OTP_OR_TOKEN = 4011;
    public static final int NULL_PLAYBACK_INFO = 4015;
    public static final int PLAYBACK_INFO_BAD_FORMAT = 4016;
    public static final int INVALID_PLAYBACK_INFO = 4017;
    public static final int NULL_INIT_PARAMS = 4100;
    public static final int INVALID_INIT_PARAMS = 4101;
    public static final int OFFLINE_MEDIA_NOT_FOUND = 4102;

    /**
     * 5xxx : NETWORK
     */
    public static final int NETWORK_ERROR = 5110;
    /**
     * For 511x, 512x and 513x, units digits 1 to 4 line up as network unreachable, invalid
     * request, server error and network IO error, e.g. 5121 and 5131 are both unreachable; 5114 is
     * the HTTP data source error instead, and 5126 to 5129 and 515x follow their own order.
     */
    public static final int NETWORK_UNREACHABLE = 5111;
    public static final int NETWORK_ERROR_INVALID_REQUEST = 5112;
    public static final int NETWORK_ERROR_SERVER_ERROR = 5113;
    public static final int NETWORK_ERROR_HTTP_DATASOURCE = 5114;
    public static final int ERROR_GETTING_META = 5120;
    public static final int ERROR_GETTING_META_NETWORK_UNREACHABLE = 5121;
    public static final int ERROR_GETTING_META_INVALID_REQUEST = 5122;
    public static final int ERROR_GETTING_META_SERVER_ERROR = 5123;
    public static final int ERROR_GETTING_META_NETWORK_IO_ERROR = 5124;
    public static final int ERROR_LOADING_OFFLINE_META = 5125;
    public static final int ERROR_GETTING_DOWNLOAD_META = 5126;
    public static final int ERROR_GETTING_DOWNLOAD_META_INVALID_REQUEST = 5127;
    public static final int ERROR_GETTING_DOWNLOAD_META_SERVER_ERROR = 5128;
    public static final int ERROR_GETTING_DOWNLOAD_META_NETWORK_IO_ERROR = 5129;
    public static final int ERROR_GETTING_MANIFEST = 5130;
    public static final int ERROR_GETTING_MANIFEST_NETWORK_UNREACHABLE = 5131;
    public static final int ERROR_GETTING_MANIFEST_INVALID_REQUEST = 5132;
    public static final int ERROR_GETTING_MANIFEST_SERVER_ERROR = 5133;
    public static final int ERROR_GETTING_MANIFEST_NETWORK_IO_ERROR = 5134;
    public static final int ERROR_VIDEO_OR_PLAYER_CONFIG_NOT_FOUND = 5135;
    /**
     * 2005 above is also a key-request failure but lives in the 2xxx range, so a range check on
     * 515x alone does not catch every key-request code.
     */
    public static final int KEY_REQUEST_FAILED = 5150;
    public static final int KEY_REQUEST_FAILED_NETWORK_IO_ERROR = 5151;
    public static final int KEY_REQUEST_FAILED_SERVER_ERROR = 5152;
    public static final int KEY_REQUEST_FAILED_INVALID_RESPONSE = 5153;
    public static final int KEY_REQUEST_FAILED_TRUST_ANCHOR_NOT_FOUND = 5154;
    public static final int EXTERNAL_DRM_LICENSE_ERROR = 5155;
    public static final int KEY_REQUEST_FAILED_NETWORK_CONNECTION_ERROR = 5156;
    public static final int OFFLINE_SOURCE_ERROR = 5160;
    public static final int OFFLINE_SOURCE_ERROR_FILE_NOT_FOUND = 5161;
    public static final int ONLINE_SOURCE_ERROR_FILE_NOT_FOUND = 5162;

    /**
     * 6xxx : PLAYER
     */
    public static final int INTERNAL_ERROR = 6101;
    /**
     * 6xxx codes group by tens: 610x internal, 611x host, 612x rendering and decoding, 613x
     * parsing, then 615x onward for DRM and crypto.
     */
    public static final int INTERNAL_DB_ERROR = 6102;
    public static final int PLAYER_HOST_NOT_READY = 6110;
    public static final int RENDERER_ERROR = 6120;
    public static final int SET_OUTPUT_SURFACE_ERROR = 6121;
    public static final int DECODER_INITIALIZATION_FAILED = 6122;
    public static final int PARSER_ERROR = 6130;

    /**
     * 615x covers creating the CDM and DRM state errors; the unused values 6153, 6154, 6158 and
     * 6159 separate these from the session block at 616x.
     */
    public static final int FAILED_TO_INITIATE_CDM = 6151;
    public static final int FAILED_TO_INITIATE_CDM_ILLEGAL_STATE_ERROR = 6152;
    public static final int ILLEGAL_DRM_STATE_ERROR = 6155;
    public static final int ILLEGAL_MEDIA_DRM_STATE_ERROR = 6156;
    public static final int DRM_STATE_RESET_ERROR = 6157;

    public static final int FAILED_TO_OPEN_DRM_SESSION = 6160;
    public static final int FAILED_TO_OPEN_DRM_SESSION_RESOURCE_BUSY = 6161;
    public static final int FAILED_TO_OPEN_DRM_SESSION_ILLEGAL_STATE_ERROR = 6162;
    public static final int MEDIA_CRYPTO_EXCEPTION = 6163;
    public static final int DRM_SERVER_DENIED_ERROR = 6164;

    public static final int FAILED_TO_CREATE_KEY_REQUEST = 6165;
    public static final int FAILED_TO_CREATE_KEY_REQUEST_ILLEGAL_STATE_ERROR = 6166;
    public static final int KEY_RESPONSE_REJECTED = 6170;
    public static final int KEY_RESPONSE_REJECTED_SERVER_DENIED = 6171;
    public static final int KEY_RESPONSE_REJECTED_ILLEGAL_STATE_ERROR = 6172;

    /**
     * Provisioning failures span 6175 to 6182 and continue at 6197 and 6198 after the crypto
     * block, alongside 1253, 1260 and 1265 in the system range.
     */
    public static final int FAILED_TO_CREATE_PROVISION_REQUEST = 6175;
    public static final int FAILED_TO_CREATE_PROVISION_REQUEST_ILLEGAL_STATE_ERROR = 6176;
    public static final int PROVISION_REQUEST_FAILED = 6177;
    public static final int PROVISION_REQUEST_FAILED_INVALID_REQUEST = 6178;
    public static final int PROVISION_REQUEST_FAILED_SERVER_ERROR = 6179;
    public static final int PROVISION_RESPONSE_REJECTED = 6180;
    public static final int PROVISION_RESPONSE_REJECTED_ILLEGAL_STATE_ERROR = 6181;
    public static final int PROVISION_RESPONSE_REJECTED_SERVER_DENIED = 6182;

    public static final int FAILED_TO_RESTORE_KEYS = 6185;
    public static final int FAILED_TO_RESTORE_KEYS_ILLEGAL_STATE_ERROR = 6186;
    public static final int DRM_KEYS_EXPIRED = 6187;

    /**
     * 619x holds the crypto exception reasons, 6190 to 6196, with 6196 as the one for an unknown
     * reason.
     */
    public static final int CRYPTO_EXCEPTION_NO_KEY_FOUND = 6190;
    public static final int CRYPTO_EXCEPTION_KEY_EXPIRED = 6191;
    public static final int CRYPTO_EXCEPTION_RESOURCE_BUSY = 6192;
    public static final int CRYPTO_EXCEPTION_INSUFFICIENT_PROTECTION = 6193;
    public static final int CRYPTO_EXCEPTION_SESSION_NOT_OPENED = 6194;
    public static final int CRYPTO_EXCEPTION_UNSUPPORTED_OPERATION = 6195;
    public static final int CRYPTO_EXCEPTION_REASON_UNKNOWN = 6196;
    public static final int PROVISION_REQUEST_FAILED_INVALID_RESPONSE = 6197;
    public static final int PROVISION_REQUEST_FAILED_NETWORK_IO_ERROR = 6198;

    /**
     * Holds six codes drawn from the 5xxx and 6xxx ranges. Elements are boxed Integer so the array
     * can back a List<Integer> directly: Arrays.asList(RETRYABLE_ERROR_CODES).contains(5133) is
     * true, while contains(5132) is false.
     */
    public static final Integer[] RETRYABLE_ERROR_CODES = {
            ErrorCodes.KEY_REQUEST_FAILED_NETWORK_IO_ERROR,
            ErrorCodes.ERROR_GETTING_MANIFEST_SERVER_ERROR,
            ErrorCodes.PARSER_ERROR,
            ErrorCodes.PROVISION_REQUEST_FAILED,
            ErrorCodes.RENDERER_ERROR,
            ErrorCodes.DECODER_INITIALIZATION_FAILED
    };

    /**
     * Returns 1301 minus googleErrorCode for -1 to -9 (skipping -4), -12, -14, -15 and -19, e.g.
     * -3 gives 1304. -16, -17, -18 and -100 map off that pattern, such as -17 to 1312, and any
     * other input, including 0, -4, -10, -11 and -13, gives 1301. The cases return literal numbers
     * rather than the constants, so changing a constant's value requires editing its case too.
     */
    public static int getPlayIntegrityErrorCode(int googleErrorCode) {
        switch (googleErrorCode) {
            case -1:
                return 1302; // PLAY_INTEGRITY_API_NOT_AVAILABLE
            case -2:
                return 1303; // PLAY_INTEGRITY_PLAY_STORE_NOT_FOUND
            case -3:
                return 1304; // PLAY_INTEGRITY_NETWORK_ERROR
            case -5:
                return 1306; // PLAY_INTEGRITY_APP_NOT_INSTALLED
            case -6:
                return 1307; // PLAY_INTEGRITY_PLAY_SERVICES_NOT_FOUND
            case -7:
                return 1308; // PLAY_INTEGRITY_APP_UID_MISMATCH
            case -8:
                return 1309; // PLAY_INTEGRITY_TOO_MANY_REQUESTS
            case -9:
                return 1310; // PLAY_INTEGRITY_CANNOT_BIND_TO_SERVICE
            case -12:
                return 1313; // PLAY_INTEGRITY_GOOGLE_SERVER_UNAVAILABLE
            case -14:
                return 1315; // PLAY_INTEGRITY_PLAY_STORE_VERSION_OUTDATED
            case -15:
                return 1316; // PLAY_INTEGRITY_PLAY_SERVICES_VERSION_OUTDATED
            case -16:
                return 1319; // PLAY_INTEGRITY_CLOUD_PROJECT_NUMBER_IS_INVALID
            case -17:
                return 1312; // PLAY_INTEGRITY_REQUEST_HASH_TOO_LONG
            case -18:
                return 1318; // PLAY_INTEGRITY_CLIENT_TRANSIENT_ERROR
            case -19:
                return 1320; // PLAY_INTEGRITY_TOKEN_PROVIDER_INVALID
            case -100:
                return 1317; // PLAY_INTEGRITY_INTERNAL_ERROR
            default:
                return 1301; // PLAY_INTEGRITY_NO_ERROR (for 0 or undefined codes)
        }
    }

}
