/*
 * Holds one caption track's URL, language, label, default flag and name, and converts it to and
 * from org.json objects.
 */
package com.ralronia.aegis.media

import org.json.JSONException
import org.json.JSONObject

data class Caption(
    val url: String? = null,
    val lang: String? = null,
    val label: String? = null,
    val isDefault: Boolean? = null,
    val captionName: String? = null
) {
    companion object {
        @Throws(JSONException::class)
        fun toJSON(captionsInfo: Caption): JSONObject {
            val jsonObject = JSONObject()
            // org.json's put with a null value leaves the key out, so null fields are absent from
            // the result.
            jsonObject.put("url", captionsInfo.url)
            jsonObject.put("lang", captionsInfo.lang)
            jsonObject.put("label", captionsInfo.label)
            jsonObject.put("isDefault", captionsInfo.isDefault)
            jsonObject.put("captionName", captionsInfo.captionName)
            return jsonObject
        }

        @Throws(JSONException::class)
        fun fromJSON(jsonObject: JSONObject): Caption {
            // Absent keys read back as empty strings and an absent isDefault as false, so a round
            // trip turns nulls into "" and false.
            val url = jsonObject.optString("url")
            val lang = jsonObject.optString("lang")
            val label = jsonObject.optString("label")
            val isDefault = jsonObject.optBoolean("isDefault", false)
            val captionName = jsonObject.optString("captionName")
            return Caption(url, lang, label, isDefault, captionName)
        }
    }
}
