package com.ralronia.aegis.core.config;

import android.content.Context;
import android.util.Log;

import com.ralronia.PlaybackInfo;
import com.ralronia.aegis.core.meta.MetaResult;
import com.ralronia.aegis.core.media.VdoUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared holder of the error-code to message-key map, the string dictionary for the current
 * error language, and that language's text direction.
 */
public class ErrorMessageProvider {

    private static final String TAG = "ErrorMdgProvider";

    private static volatile ErrorMessageProvider instance = null;

    private final ConcurrentHashMap errorMap;
    private final ConcurrentHashMap dictionary;

    private int rightToLeft;

    /**
     * return a new instance with empty errMap and dictionary
     */
    private ErrorMessageProvider() {
        errorMap = new ConcurrentHashMap<>();
        dictionary = new ConcurrentHashMap<>();
        rightToLeft = 0;
    }

    /**
     * The context is not used. The first call creates the instance and every later call returns
     * that same one.
     */
    public static synchronized ErrorMessageProvider getInstance(Context context) {

        if (instance == null) {
            instance = new ErrorMessageProvider();
        }
        return instance;
    }

    /**
     * return instance without initializing
     */
    public static synchronized ErrorMessageProvider peekInstance() {
        return instance;
    }

    /**
     * Load the error information for the given language.
     * If messages are given, they are cached in ErrorLanguageStore under the language url;
     * otherwise the cached messages for that url are used.
     *
     * @param messages        json string with error code to message key mapping,
     *                        and language key to string mapping
     * @param currentLangInfo Information about the current error language, including where the json file can be found.
     */
    public void load(String messages, PlaybackInfo.ErrorMessageLanguage currentLangInfo) {

        // no usable language: drop all error data
        if (currentLangInfo == null || currentLangInfo.getId() == null || currentLangInfo.getId().isEmpty()
                || currentLangInfo.getUrl() == null || currentLangInfo.getUrl().isEmpty()) {

            // Without both a language id and a url there is nothing to look up, so all error data
            // is dropped. The direction is left as it was.
            errorMap.clear();
            dictionary.clear();
            return;

        }

        Map<Integer, MetaResult> newErrMap = new HashMap<>();
        Map<String, String> newDict = new HashMap<>();

        if (messages != null) { // messages given, cache them under the language url
            // Any non-null text, even an empty one, is stored under this url.
            ErrorLanguageStore.INSTANCE.put(currentLangInfo.getUrl(), messages);
        }

        // if messages is null or empty, try to use from ErrorLanguageStore
        String msgForParse = (messages != null && !messages.isEmpty()) ? messages : ErrorLanguageStore.INSTANCE.get(currentLangInfo.getUrl());

        if (msgForParse == null || msgForParse.isEmpty()) {
            // No text was given or cached, so the maps and the direction keep their previous
            // values.
            return;
        }
        try {
            JSONObject cfgObj = new JSONObject(msgForParse);

            // A document lacking either "dictionary" or "errors" is ignored as a whole, and the
            // previous maps stay.
            if (!cfgObj.has("dictionary")) return;

            if (!cfgObj.has("errors")) return;

            JSONArray errors = cfgObj.optJSONArray("errors");

            for (int i = 0; i < (errors != null ? errors.length() : 0); i++) {
                JSONObject currentObj = errors.getJSONObject(i);

                JSONArray errorCodes = currentObj.optJSONArray("codes");

                for (int j = 0; j < (errorCodes != null ? errorCodes.length() : 0); j++) {
                    int code = errorCodes.getInt(j);
                    // A code listed under several entries keeps the last one. An entry without
                    // "key" maps to an empty string.
                    newErrMap.put(code, new MetaResult(code, currentObj.optString("key")));
                }
            }

            JSONObject dictObj = cfgObj.optJSONObject("dictionary");
            Iterator keys = dictObj != null ? dictObj.keys() : null;

            while (keys != null && keys.hasNext()) {
                String key = (String) keys.next();
                newDict.put(key, dictObj.optString(key));
            }
        } catch (Exception e) {
            // Entries collected before the failure still replace the current maps below.
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }

        errorMap.clear();
        errorMap.putAll(newErrMap);
        dictionary.clear();
        dictionary.putAll(newDict);
        // The raw messages, not msgForParse, are passed, so the language info is saved only when
        // text was supplied.
        applyDirection(messages, currentLangInfo);
    }

    /**
     * Sets rightToLeft from the "direction" field. Anything but "rtl", a missing field or
     * unparsable text gives 0, and with no text at all the value is unchanged. currentLangInfo
     * must not be null.
     */
    public void applyDirection(String messages, PlaybackInfo.ErrorMessageLanguage currentLangInfo) {
        if (messages != null) { // messages present, store these
            ErrorLanguageStore.INSTANCE.save(currentLangInfo);
        }

        String direction = "ltr";
        // if messages is null or empty, try to use from ErrorLanguageStore
        String msgForParse = (messages != null && !messages.isEmpty()) ? messages : ErrorLanguageStore.INSTANCE.get(currentLangInfo.getUrl());

        if (msgForParse != null && !msgForParse.isEmpty()) {
            try {
                JSONObject cfgObj = new JSONObject(msgForParse);
                direction = cfgObj.optString("direction", "ltr");
            } catch (JSONException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
            rightToLeft = "rtl".equals(direction) ? 1 : 0;
        }
    }

    /**
     * get the right to left property of the language
     */
    public int isRightToLeft() {
        return rightToLeft;
    }

    /**
     * These are the live maps, not copies, so the next load changes them in place.
     */
    public Map<Integer, MetaResult> getErrorMap() {
        return errorMap;
    }

    public Map<String, String> getDictionary() {
        return dictionary;
    }

    /**
     * Returns the given value when the key has no translation. A null key throws, because
     * ConcurrentHashMap rejects null.
     */
    public String translate(String key, String value) {
        return dictionary.get(key) == null ? value : (String) dictionary.get(key);
    }
}
