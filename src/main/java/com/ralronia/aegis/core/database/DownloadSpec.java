/*
 * Holds a download's settings as an ordered list of key/value string entries under "dss.*" keys,
 * and moves them between JSON, a Parcel and the builder. Builder adds the ten fixed keys in a set
 * order, and build appends "dss.pos", a JSON string that maps "h_<height>" to a local file name.
 * parse reads the same keys back and feeds each position through putPosition again. getValue is
 * the lookup that readers of a spec use for single settings.
 */
package com.ralronia.aegis.core.database;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.media3.exoplayer.offline.Download;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.media.VdoUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadSpec implements Parcelable {
    /**
     * Raw list of Entry objects in insertion order; values may be null, since the fallback license
     * URL is optional.
     */
    public final List entries;

    private DownloadSpec(List list) {
        this.entries = list;
    }

    /**
     * Unpacks the spec in three guarded steps: decode the request data as UTF-8 JSON, take its
     * "dlspec" string, then parse it. The first two steps only log their failures and leave
     * specJson null, which is still handed to parse. A failure there is logged, recorded through
     * logCrash along with the JSON, and turned into a null return, so callers must handle null.
     */
    public static DownloadSpec fromDownload(Download download, Context context) {
        JSONObject jDownloadRequestParams = null;
        try {
            jDownloadRequestParams = new JSONObject(new String(download.request.data, Charsets.UTF_8));
        } catch (JSONException | NullPointerException e) {
            VdoUtils.logError("DlServiceSpec", Log.getStackTraceString(e));
        }

        String specJson = null;
        try {
            if (jDownloadRequestParams != null) {
                specJson = jDownloadRequestParams.getString("dlspec");
            }
        } catch (JSONException | NullPointerException e) {
            VdoUtils.logError("DlServiceSpec", Log.getStackTraceString(e));
        }

        try {
            return parse(specJson);
        } catch (JSONException | NullPointerException e) {
            VdoUtils.logError("DlServiceSpec", Log.getStackTraceString(e));
            DbAdapter.getInstance(context).logCrash(e, specJson, true);
            return null;
        }
    }

    /**
     * Every key except "dss.fbservers" is read with getString, so a missing key throws
     * JSONException. The fallback uses optString with a null default. This matches toJson, because
     * org.json's put removes a key whose value is null, so a null fallback written out by toJson
     * parses back to null here.
     */
    public static DownloadSpec parse(String dlspec) throws JSONException {
        JSONObject jObject = new JSONObject(dlspec);
        final String fallbackLicenseUrl = jObject.optString("dss.fbservers", null);
        Builder builder = new Builder(
                jObject.getString("dss.mid"),
                jObject.getString("dss.loc"),
                jObject.getString("dss.type"),
                jObject.getString("dss.meta"),
                jObject.getString("dss.manf"),
                jObject.getString("dss.lic"),
                fallbackLicenseUrl,
                jObject.getString("dss.lictokenparams"),
                jObject.getString("dss.dlopts"),
                jObject.getString("dss.language"));
        JSONObject jPosition = new JSONObject(jObject.getString("dss.pos"));
        Iterator positionKeys = jPosition.keys();
        while (positionKeys.hasNext()) {
            String positionKey = (String) positionKeys.next();
            // Keys come from putPosition as "h_<height>", so "h_720" splits into ["h", "720"] and
            // gives 720. Each pair passes through putPosition again, so its checks apply once
            // more.
            int position = Integer.parseInt(positionKey.split("_")[1]);
            String fileName = jPosition.getString(positionKey);
            builder.putPosition(position, fileName);
        }
        return builder.build();
    }

    /**
     * Rebuilds the entries in the order writeToParcel wrote them: a count, then key and value
     * strings in pairs.
     */
    private DownloadSpec(Parcel in) {
        int size = in.readInt();
        this.entries = new ArrayList();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            String value = in.readString();
            this.entries.add(new Entry(key, value));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.entries.size());
        for (Object o : this.entries) {
            Entry entry = (Entry) o;
            parcel.writeString(entry.key);
            parcel.writeString(entry.value);
        }
    }

    public static final Creator<DownloadSpec> CREATOR = new Creator<DownloadSpec>() {
        @Override
        public DownloadSpec createFromParcel(Parcel parcel) {
            return new DownloadSpec(parcel);
        }

        @Override
        public DownloadSpec[] newArray(int i) {
            return new DownloadSpec[i];
        }
    };

    /**
     * Linear scan that returns the first matching value. It gives null both when the key is absent
     * and when the stored value is null, so callers cannot tell those cases apart.
     */
    public String getValue(String key) {
        for (Object o : entries) {
            Entry entry = (Entry) o;
            if (entry.key.equals(key)) {
                return entry.value;
            }
        }
        return null;
    }

    /**
     * Flattens the entries into one JSON object; "dss.pos" stays a JSON string inside it, not a
     * nested object.
     */
    public String toJson() throws JSONException {
        JSONObject jDownloadSpec = new JSONObject();
        for (Object o : this.entries) {
            Entry entry = (Entry) o;
            jDownloadSpec.put(entry.key, entry.value);
        }
        return jDownloadSpec.toString();
    }

    public static final class Entry {
        public final String key;
        public final String value;

        Entry(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public static class Builder {
        private final ArrayList entryList = new ArrayList();
        private final JSONObject positions = new JSONObject();

        public Builder(String videoId, String location, String streamType, String pbInfo, String manifestUrl, String licenseUrl, String fallbackLicenseUrl, String licenseRequestTokenParams, String downloadOptions, String language) {
            this.entryList.add(new Entry("dss.mid", videoId));
            this.entryList.add(new Entry("dss.loc", location));
            this.entryList.add(new Entry("dss.type", streamType));
            this.entryList.add(new Entry("dss.meta", pbInfo));
            this.entryList.add(new Entry("dss.manf", manifestUrl));
            this.entryList.add(new Entry("dss.lic", licenseUrl));
            this.entryList.add(new Entry("dss.fbservers", fallbackLicenseUrl));
            this.entryList.add(new Entry("dss.lictokenparams", licenseRequestTokenParams));
            this.entryList.add(new Entry("dss.dlopts", downloadOptions));
            this.entryList.add(new Entry("dss.language", language));
        }

        /**
         * Negative heights and null or empty file names are skipped silently. A repeated height
         * replaces the earlier file name because the JSON key is the same.
         */
        public Builder putPosition(int height, String localfileName) throws JSONException {
            if (height < 0 || VdoUtils.isNullOrEmpty(localfileName)) {
                return this;
            }
            this.positions.put("h_" + height, localfileName);
            return this;
        }

        /**
         * Positions are serialized at this moment and appended after the ten fixed entries, so a
         * built spec has eleven entries, with "{}" when no position was added.
         */
        public DownloadSpec build() {
            String posJson = this.positions.toString();
            this.entryList.add(new Entry("dss.pos", posJson));
            return new DownloadSpec(this.entryList);
        }
    }
}
