/*
 * Wraps one OfflineDatabaseHelper in a process-wide singleton and offers typed reads and writes
 * over several SQLite tables, most keyed by media id. The tables hold download records
 * (offline_vdos, vdo_queue), deletion flags, playback sessions, auto-resume positions, per-item
 * server details, usage counters, crash logs and pre-cached album art. Public methods build
 * selections with ? placeholders and run them on the helper's readable or writable database. They
 * copy cursor columns into model objects and close the cursor before returning. Shared private
 * helpers cover single-column lookups (queryValue and queryString, driven by QueryParams) and row
 * writes (insertRow, insertOrReplaceRow, updateRow, deleteRows). getDownloadStatuses merges
 * pending queue rows and stored download rows into one list.
 */
package com.ralronia.aegis.core.database;

import static com.ralronia.aegis.core.media.VdoUtils.isNullOrEmpty;
import static com.ralronia.aegis.core.media.VdoUtils.logDebug;
import static com.ralronia.aegis.core.media.VdoUtils.logError;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.ralronia.aegis.core.database2.OfflineDatabaseHelper;
import com.ralronia.aegis.core.files.FileUtils;
import com.ralronia.aegis.core.media.VdoUtils;
import com.ralronia.aegis.core.meta.FetchException;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.model.CrashRecord;
import com.ralronia.aegis.core.model.UsageRecord;
import com.ralronia.aegis.core.session.ServerConfig;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.offline.DownloadStatus;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers get the shared instance through getInstance; the constructor is private, so no other
 * code can build a second adapter with its own helper.
 */
public class DbAdapter {

    private static final String TAG = "DbAdapter";

    /**
     * Set only by getInstance, and only while it is still null, so once created it stays the same
     * object for the life of the process.
     */
    private static DbAdapter instance;
    /**
     * Every database handle used in this class comes from this helper, which is created once in
     * the constructor.
     */
    private final OfflineDatabaseHelper dbHelper;

    /**
     * Synchronized on the class so two threads that call at the same time cannot both see null and
     * build two adapters. Only the first caller's context is used; contexts passed on later calls
     * are ignored.
     */
    public static synchronized DbAdapter getInstance(Context context) {
        if (instance == null) {
            // Stores the application context, which lives as long as the process, so keeping it in
            // the static instance does not hold on to a shorter-lived component.
            instance = new DbAdapter(context.getApplicationContext());
        }
        return instance;
    }

    private DbAdapter(Context context) {
        dbHelper = new OfflineDatabaseHelper(context);
    }

    /**
     * Builds a new formatter on every call, so no SimpleDateFormat instance is shared between
     * threads. The pattern has second precision and uses the device's default time zone, unlike
     * the UTC format in logCrash. parseTimestamp must keep the same pattern to read these values
     * back.
     */
    private String currentTimestamp() {
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return simpleDateFormat.format(new Date());
    }

    /**
     * Reverses currentTimestamp using the same pattern and default time zone. A string that does
     * not match is logged and yields null instead of throwing, so getAutoResume and
     * getLastPlayedTimes can return a null date.
     */
    private Date parseTimestamp(String time) {
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date = null;
        try {
            date = simpleDateFormat.parse(time);
        } catch (ParseException e) {
            logError(TAG, Log.getStackTraceString(e));
        }
        return date;
    }

    /**
     * Reads vdo_queue and turns each row that is neither cancelled nor deleted into a pending
     * DownloadStatus built from that row's dlspec. The caller passes in its own database handle
     * and keeps ownership of it; this method closes only its own cursor. mediaIds is a filter:
     * null or empty keeps every row, otherwise only rows whose mediaId is in the array are kept.
     */
    private synchronized List getPendingDownloads(String[] mediaIds, SQLiteDatabase db) {
        String[] columns = {
                "mediaId",
                "timeAdded",
                "dlspec"
        };
        // Both flags are bound as "0", so only rows with cancelled = 0 and deleted = 0 come back.
        String selection = "cancelled = ? AND deleted = ?";
        String[] selectionArgs = new String[]{
                String.valueOf(0),
                String.valueOf(0)
        };
        Cursor cursor = db.query("vdo_queue", columns, selection,
                selectionArgs, null, null, null);

        try {
            List statusList = new ArrayList();
            // An empty cursor returns the empty list at once, before mediaIds needs normalising.
            if (!cursor.moveToFirst()) {
                return statusList;
            }
            // Null becomes an empty array so the length check below treats null and empty alike,
            // meaning no filter.
            if (mediaIds == null) {
                mediaIds = new String[0];
            }
            do {
                try {
                    String mediaId = cursor.getString(cursor
                            .getColumnIndexOrThrow("mediaId"));
                    // Example: with mediaIds {"a","b"}, a row with mediaId "b" is kept and a row
                    // with "c" is skipped. The other columns are read only for rows that are kept.
                    if (mediaIds.length == 0 || containsString(mediaIds, mediaId)) {
                        String dlSpec = cursor.getString(cursor
                                .getColumnIndexOrThrow("dlspec"));
                        String timeAddedStr = cursor.getString(cursor
                          .getColumnIndexOrThrow("timeAdded"));
                        // dlspec holds a serialized DownloadSpec. Its dss.loc entry is passed on
                        // as the location, and its dss.meta entry is the string MetaParser reads
                        // the title, description and duration from.
                        DownloadSpec spec = DownloadSpec.parse(dlSpec);
                        String downloadLoc = spec.getValue("dss.loc");
                        String metaData = spec.getValue("dss.meta");
                        MetaParser metaParser = new MetaParser(metaData);
                        String title = metaParser.getTitle();
                        String description = metaParser.getDescription();
                        long durationMs = metaParser.getDurationMillis();
                        // timeAdded is stored as text; a missing or non-numeric value becomes 0
                        // instead of failing the row.
                        long timeAdded = parseLongOrZero(timeAddedStr);
                        // The trailing 0, 0 and false arguments to createForPending are the same
                        // for every queue row; nothing from the row feeds them.
                        MediaInfo mediaInfo = new MediaInfo(3, mediaId, title,
                                description, durationMs);
                        DownloadStatus status = DownloadStatus.createForPending(mediaInfo,
                                downloadLoc, timeAdded, 0, 0, false);
                        statusList.add(status);
                    }
                } catch (JSONException | FetchException e) {
                    logError(TAG, Log.getStackTraceString(e));
                }
            } while (cursor.moveToNext());
            return statusList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads one String column through queryValue. Returns null both when no row matches and when
     * the column value is NULL.
     */
    private String queryString(QueryParams params) {
        String res = (String) queryValue(params, String.class);
        return res != null ? res : null;
    }

    /**
     * Runs one query described by params on the readable database and reads only params.column
     * from the first row. type picks the cursor getter: String.class, Integer.class or Long.class;
     * any other class yields null even when a row exists. Any further matching rows are ignored,
     * so for a selection that is not unique the result depends on the row order SQLite returns,
     * unless params.orderBy fixes it.
     */
    private synchronized Object queryValue(QueryParams params, Class type) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {params.column};
        Cursor cursor = db.query(
                params.table,
                columns,
                params.selection,
                params.selectionArgs,
                params.groupBy,
                params.having,
                params.orderBy);
        try {
            if (cursor.moveToFirst()) {
                Object result = null;
                if (type == String.class) {
                    result = cursor.getString(cursor.getColumnIndexOrThrow(params.column));
                } else if (type == Integer.class) {
                    result = cursor.getInt(cursor.getColumnIndexOrThrow(params.column));
                } else if (type == Long.class) {
                    result = cursor.getLong(cursor.getColumnIndexOrThrow(params.column));
                }
                return result;
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Plain insert. SQLiteDatabase.insert returns -1 when the insert fails, for example on a
     * constraint violation, and that is reported as false; on success the new row id is logged and
     * true is returned.
     */
    private synchronized boolean insertRow(String table, String nullColumnHack,
                                          ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long newRowId = db.insert(table, nullColumnHack, values);
        if (newRowId == -1) {
            logError(TAG, "not created");
            return false;
        } else {
            logDebug(TAG, newRowId + "");
            return true;
        }
    }
    /**
     * Updates the rows whose mediaId equals the argument, so the table must have a mediaId column.
     * It reports success only when exactly one row changed: zero matches gives false, and so do
     * two or more matches, even though those rows were still updated.
     */
    private synchronized boolean updateRow(ContentValues values, String table, String mediaId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = "mediaId = ?";
        String[] selectionArgs = new String[] { mediaId };
        int count = db.update(table, values, whereClause, selectionArgs);

        if (count == 1) {
            return true;
        }
        return false;
    }

    /**
     * Insert with CONFLICT_REPLACE: SQLite deletes any row that clashes on a unique or primary key
     * and then inserts the new one. Columns missing from values therefore take their defaults
     * instead of keeping their old values. A result of -1 means the write failed and is reported
     * as false.
     */
    private synchronized boolean insertOrReplaceRow(String table, String nullColumnHack, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long newRowId = db.insertWithOnConflict(table, nullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (newRowId == -1) {
            logError(TAG, "not created");
            return false;
        } else {
            logDebug(TAG, newRowId + "");
            return true;
        }
    }

    /**
     * Deletes every matching row. The affected count is discarded, so callers cannot tell whether
     * anything was removed.
     */
    private synchronized void deleteRows(String table, String whereClause, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(table, whereClause, selectionArgs);
    }

    /**
     * Joins offlineFolder with the first key of the JSON object in downloadResultJson; the values
     * are never read. Example: folder dir and {"poster.jpg": ...} give dir/poster.jpg where the
     * separator is /. If the object has several keys, the one used depends on the order the keys
     * iterator yields. Null or empty input, unparseable JSON or an object with no keys gives null.
     */
    private static String resolveFilePath(String offlineFolder, String downloadResultJson) {
        if (isNullOrEmpty(downloadResultJson) || isNullOrEmpty(offlineFolder)) {
            return null;
        }
        JSONObject downloadResultJsonObj;
        try {
            downloadResultJsonObj = new JSONObject(downloadResultJson);
        } catch (JSONException e) {
            logError(TAG, Log.getStackTraceString(e));
            return null;
        }

        String filename = null;
        Iterator<String> iterator = downloadResultJsonObj.keys();
        if (iterator.hasNext()) {
            filename = iterator.next();
        }
        if (filename != null) {
            return offlineFolder + File.separator + filename;
        }
        return null;
    }

    /**
     * Any null or non-numeric string yields 0, including one with surrounding spaces, because
     * parseLong does not trim. Example: "1500" gives 1500 and "15a" gives 0, so callers cannot
     * tell a stored 0 from a bad value.
     */
    private static long parseLongOrZero(String s) {
        long value = 0;
        try {
            value = Long.parseLong(s);
        } catch (NullPointerException npe) {
            // ignore
        } catch (NumberFormatException nfe) {
            // ignore
        }
        return value;
    }

    /**
     * Linear scan; an empty array gives false. Callers test for an empty filter before they call
     * this, so an empty filter means no filtering.
     */
    private static boolean containsInt(int[] array, int value) {
        for (int element : array) {
            if (element == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan that calls equals on each array element, so a null value argument simply never
     * matches.
     */
    private static boolean containsString(String[] array, String value) {
        for (String element: array) {
            if (element.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new array with array1's elements followed by array2's. Example: {"0","0"} and
     * {"a"} give {"0","0","a"}; getDownloadStatuses uses this to put media ids after the two flag
     * arguments so they line up with its placeholders.
     */
    private static String[] concatArrays(String[] array1, String[] array2) {
        String[] array = new String[array1.length + array2.length];
        System.arraycopy(array1, 0, array, 0, array1.length);
        System.arraycopy(array2, 0, array, array1.length, array2.length);
        return array;
    }

    /**
     * Empties media_item_detail before writing, so after this call the table holds at most this
     * item's row and details saved for any other media id are gone. The clear and the insert are
     * two separate statements.
     */
    public void saveMediaItemDetail(String mediaId, String sessionId, String metaData, String annotations) {
        clearMediaItemDetails();
        ContentValues values = new ContentValues();
        values.put("media_Id", mediaId);
        values.put("cs_session_id", sessionId);
        values.put("meta_data", metaData);
        values.put("b64Annotations", annotations);
        insertOrReplaceRow("media_item_detail", null, values);
    }

    /**
     * Upserts the mediaId and sessionId pair. A SQLiteException from opening or writing the
     * database is logged and turned into false instead of being thrown.
     */
    public boolean insertSession(String mediaId, String sessionId) {
        ContentValues values = new ContentValues();
        values.put("mediaId", mediaId);
        values.put("sessionId", sessionId);
        boolean result = false;
        try {
            result = insertOrReplaceRow("sessions", null, values);
        } catch (SQLiteException e) {
            logError(TAG, Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * Plain insert stamped with currentTimestamp; changing the position of an existing row is done
     * in place by updateAutoResumePosition instead. SQLite errors are logged and reported as
     * false.
     */
    public boolean saveAutoResume(String mediaId, String position) {
        ContentValues values = new ContentValues();
        values.put("mediaId", mediaId);
        values.put("position", position);
        values.put("last_played_at", currentTimestamp());
        boolean result = false;
        try {
            result = insertRow("auto_resume", null, values);
        } catch (SQLiteException e) {
            logError(TAG, Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * Keeps a call counter per method and class pair. It reads the current count for the pair's
     * hash, then writes count + 1 back with insert-or-replace. The hash is String.hashCode of
     * methodName followed by className, so pairs that join to the same text share one counter:
     * "foo" with "Bar" and "fooB" with "ar" both hash "fooBar". So do pairs whose joined text
     * happens to hash the same.
     */
    public boolean recordUsage(String methodName, String className) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {
                "hash",
                "count"
        };
        String selection = "hash = ?";
        int hashCode = (methodName + className).hashCode();
        String[] selectionArgs = { String.valueOf(hashCode) };
        Cursor cursor = db.query("usage_log", columns, selection,
                selectionArgs, null, null, null);
        // With no row, count stays 0, so the first call for a pair stores 1.
        int count = 0;
        try {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
            } else {
                logError(TAG, "no rows found");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        ContentValues values = new ContentValues();
        values.put("method_name", methodName);
        values.put("class_name", className);
        values.put("hash", hashCode);
        values.put("count", count + 1);
        boolean result = false;
        try {
            result = insertOrReplaceRow("usage_log", null, values);
        } catch (SQLiteException e) {
            logError(TAG, Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * AsyncTask.execute runs the body on AsyncTask's background executor, so this method returns
     * before the row is written. Write failures there are only logged, and the caller never sees
     * them.
     */
    public void logCrash(final Throwable throwable, final String crashData, final boolean isHandled) {
        AsyncTask.execute(() -> {
            String stackTrace = Log.getStackTraceString(throwable);
            ContentValues values = new ContentValues();
            values.put("stacktrace", stackTrace);
            values.put("crash_data", crashData);
            values.put("is_handled", isHandled ? 1 : 0);
            values.put("sdk_version", "1.29.10");
            // Crash timestamps are UTC with a literal Z suffix, unlike the local-time format of
            // auto-resume rows. getCrashLogs returns this string unparsed.
            TimeZone tz = TimeZone.getTimeZone("UTC");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            df.setTimeZone(tz);
            String nowAsISO = df.format(new Date());
            values.put("timestamp", nowAsISO);

            try {
                insertRow("crash_log", null, values);
            } catch (SQLiteException e) {
                logError(TAG, Log.getStackTraceString(e));
            }
        });
    }

    /**
     * Deletes every usage_log row with no filter; nothing reports how many rows went.
     */
    public void clearUsageLog() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.execSQL("delete from usage_log");
    }

    public void clearCrashLog() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.execSQL("delete from crash_log");
    }

    /**
     * Also called by saveMediaItemDetail before each insert, which is what keeps that table down
     * to one item.
     */
    public void clearMediaItemDetails() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.execSQL("delete from media_item_detail");
    }

    /**
     * Returns one UsageRecord per usage_log row in query order: class name as key, method name as
     * value, plus the stored count. An empty table gives an empty list.
     */
    public List getUsageLog() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {
                "method_name",
                "class_name",
                "count"
        };
        Cursor cursor = db.query("usage_log", columns, null,
                null, null, null, null);
        List<UsageRecord> usageRecords = new ArrayList<UsageRecord>();
        try {
            // moveToNext from the starting position before the first row visits every row and
            // simply stops on an empty cursor, so no separate moveToFirst check is needed.
            while (cursor.moveToNext()) {
                int count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                String methodName = cursor.getString(cursor.getColumnIndexOrThrow(
                        "method_name"));
                String className = cursor.getString(cursor.getColumnIndexOrThrow(
                        "class_name"));
                UsageRecord usageRecord = new UsageRecord();
                usageRecord.setKey(className);
                usageRecord.setValue(methodName);
                usageRecord.setCount(count);
                usageRecords.add(usageRecord);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return usageRecords;
    }

    /**
     * Copies every crash_log row into a CrashRecord. is_handled is stored as an int and read back
     * as true only when it equals 1, which matches the 1 or 0 that logCrash writes.
     */
    public List getCrashLogs() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {
                "stacktrace",
                "timestamp",
                "crash_data",
                "is_handled",
                "sdk_version"
        };
        Cursor cursor = db.query("crash_log", columns, null,
                null, null, null, null);
        List<CrashRecord> crashRecords = new ArrayList<CrashRecord>();
        try {
            while (cursor.moveToNext()) {
                String stackTrace = cursor.getString(cursor.getColumnIndexOrThrow(
                        "stacktrace"));
                String timestamp = cursor.getString(cursor.getColumnIndexOrThrow(
                        "timestamp"));
                String crashData = cursor.getString(cursor.getColumnIndexOrThrow(
                        "crash_data"));
                int isHandledInt = cursor.getInt(cursor.getColumnIndexOrThrow(
                        "is_handled"));
                String sdkVersion = cursor.getString(cursor.getColumnIndexOrThrow(
                        "sdk_version"));
                CrashRecord crashRecord = new CrashRecord();
                crashRecord.setStackTrace(stackTrace);
                crashRecord.setTimestamp(timestamp);
                crashRecord.setCrashData(crashData);
                crashRecord.setHandled(isHandledInt == 1 ? true : false);
                crashRecord.setSdkVersion(sdkVersion);
                crashRecords.add(crashRecord);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return crashRecords;
    }

    /**
     * Updates position and last_played_at in place and returns true only when exactly one row
     * changed. When no auto_resume row exists yet it returns false, and the row has to be created
     * with saveAutoResume. SQLite errors are logged and also give false.
     */
    public boolean updateAutoResumePosition(String mediaId, String position) {
        ContentValues values = new ContentValues();
        values.put("position", position);
        values.put("last_played_at", currentTimestamp());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = "mediaId = ?";
        String[] selectionArgs = { mediaId };
        int count = 0;
        try {
            count = db.update("auto_resume", values, whereClause,
                    selectionArgs);
            if (count == 1) {
                return true;
            }
        } catch (SQLiteException e) {
            logError(TAG, Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Returns sessionId from the first matching sessions row, or null when there is none. A stored
     * NULL sessionId also comes back as null, so the two cases look the same to callers.
     */
    public String getSessionId(String mediaId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {
                "mediaId",
                "sessionId"
        };
        String selection = "mediaId = ?";
        String[] selectionArgs = { mediaId };
        Cursor cursor = db.query("sessions", columns, selection,
                selectionArgs, null, null, null);
        String sessionId;
        try {
            if (cursor.moveToFirst()) {
                sessionId = cursor.getString(cursor.getColumnIndexOrThrow(
                        "sessionId"));
            } else {
                logError(TAG, "no rows found");
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sessionId;
    }

    /**
     * Returns a Pair of the stored position string and last_played_at parsed back into a Date, or
     * null when mediaId has no row. The Date inside the Pair is null when the stored text does not
     * match currentTimestamp's pattern.
     */
    public Pair getAutoResume(String mediaId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {
                "mediaId",
                "position",
                "last_played_at"
        };
        String selection = "mediaId = ?";
        String[] selectionArgs = { mediaId };
        Cursor cursor = db.query("auto_resume", columns, selection,
                selectionArgs, null, null, null);
        String position = null;
        Date lastPlayedAt = null;
        try {
            if (cursor.moveToFirst()) {
                position = cursor.getString(cursor.getColumnIndexOrThrow(
                        "position"));
                String lastPlayedAtString = cursor.getString(cursor.getColumnIndexOrThrow(
                        "last_played_at"));
                lastPlayedAt = parseTimestamp(lastPlayedAtString);
            } else {
                logError(TAG, "no rows found");
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new Pair<>(position, lastPlayedAt);
    }

    // throws SQLiteException
    public Map getLastPlayedTimes(String... mediaId) {
        // Builds one ? per id joined by commas; three ids give "?,?,?", so each id is bound as an
        // argument and never spliced into the SQL. The map holds each found mediaId with its
        // parsed last_played_at. Ids with no row are absent, and if several rows share an id, the
        // last one read wins.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuilder selectionBuilder = new StringBuilder();
        for (int i = 0; i < mediaId.length; i++) {
            selectionBuilder.append("?");
            if (i != mediaId.length - 1) {
                selectionBuilder.append(",");
            }
        }
        String query = "select * from auto_resume where mediaId in (" + selectionBuilder + ") ";
        Cursor cursor = db.rawQuery(query, mediaId);
        Map<String, Date> lastPlayedTimePerMediaId = new HashMap<>();
        try {
            while (cursor.moveToNext()) {
                String lastPlayedTimeStr = cursor
                        .getString(cursor.getColumnIndexOrThrow("last_played_at"));
                String idString = cursor.getString(cursor.getColumnIndexOrThrow("mediaId"));
                Date lastPlayedTime = parseTimestamp(lastPlayedTimeStr);
                lastPlayedTimePerMediaId.put(idString, lastPlayedTime);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lastPlayedTimePerMediaId;
    }

    /**
     * Collects the mediaIds of offline_vdos rows whose deleted flag is 1, the value markDeleted
     * writes. A HashSet collapses duplicate ids; when no row is flagged, an empty set comes back.
     */
    public synchronized HashSet getDeletedMediaIds() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = new String[]{"mediaId"};
        String selection = "deleted = ?";
        String[] selectionArgs = new String[]{String.valueOf(1)};
        Cursor cursor = db.query("offline_vdos", columns,
                selection, selectionArgs, null, null, null);

        try {
            HashSet set = new HashSet();
            if (!cursor.moveToFirst()) {
                return set;
            }
            do {
                String mediaId = cursor.getString(cursor.
                        getColumnIndexOrThrow("mediaId"));
                set.add(mediaId);
            } while(cursor.moveToNext());
            return set;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Merges two sources into one list: pending rows from vdo_queue, read through
     * getPendingDownloads on the same handle and added first, then offline_vdos rows that are
     * neither cancelled nor deleted. mediaIds narrows both sources, and null or empty means every
     * id. statusCodes filters offline_vdos rows by status, with null or empty keeping all of them;
     * queue rows are added only when that filter is empty or contains 2. getPendingDownloads is
     * synchronized on this same instance, so the nested call re-enters the lock already held.
     */
    public synchronized List getDownloadStatuses(String[] mediaIds, int[] statusCodes) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {
                "mediaId",
                "title",
                "description",
                "durationMs",
                "filePath",
                "posters",
                "status",
                "reason",
                "error",
                "totalSize",
                "bytesDownloaded",
                "downloadPercent",
                "lastModTime"
        };
        String selection = "cancelled = ? AND deleted = ?";
        String[] selectionArgs = new String[]{
                String.valueOf(0),
                String.valueOf(0)
        };
        // Adds an IN list with one placeholder per id. Two ids give "cancelled = ? AND deleted = ?
        // AND mediaId IN (?,?)" with arguments {"0","0",id1,id2}; the flag values come first so
        // they line up with the first two placeholders.
        if (mediaIds != null && mediaIds.length != 0) {
            StringBuilder mediaIdStringBuilder = new StringBuilder();
            mediaIdStringBuilder.append("(").append("?");
            for (int i = 1; i < mediaIds.length; ++i) {
                mediaIdStringBuilder.append(",").append("?");
            }
            mediaIdStringBuilder.append(")");
            selection += " AND " + "mediaId" + " IN "
              + mediaIdStringBuilder.toString();
            selectionArgs = concatArrays(selectionArgs, mediaIds);
        }

        Cursor cursor = db.query("offline_vdos", columns, selection,
                selectionArgs, null, null, null);

        try {
            List downloadStatusList = new ArrayList();
            // Normalised so that both status checks below treat null like an empty array.
            if (statusCodes == null) {
                statusCodes = new int[0];
            }

            // status 2 entries come from the download queue
            if (statusCodes.length == 0 || containsInt(statusCodes, 2)) {
                // Queue entries are added before the offline_vdos cursor is read, so they always
                // come first in the result, and their status is not checked against statusCodes
                // here.
                downloadStatusList.addAll(getPendingDownloads(mediaIds, db));
            }

            // Even when offline_vdos has no matching rows, the queue entries gathered above are
            // still returned.
            if (!cursor.moveToFirst()) {
                return downloadStatusList;
            }
            do {
                int status = cursor.getInt(cursor.
                        getColumnIndexOrThrow("status"));

                // continue inside a do-while jumps to the moveToNext condition, so a filtered-out
                // row is skipped without ending the loop.
                if (statusCodes.length != 0 && !containsInt(statusCodes, status)) {
                    continue;
                }

                String mediaId = cursor.getString(cursor.
                        getColumnIndexOrThrow("mediaId"));

                String title = cursor.getString(cursor.
                        getColumnIndexOrThrow("title"));

                String description = cursor.getString(cursor.
                        getColumnIndexOrThrow("description"));

                long durationMs = cursor.
                        getLong(cursor.getColumnIndexOrThrow("durationMs"));

                String filePath = cursor.getString(cursor.
                        getColumnIndexOrThrow("filePath"));

                int reason = cursor.getInt(cursor.
                        getColumnIndexOrThrow("reason"));

                String error = cursor.getString(cursor.
                        getColumnIndexOrThrow("error"));

                long totalSize = cursor.
                        getLong(cursor.getColumnIndexOrThrow("totalSize"));

                long bytesDownloaded =  cursor.
                        getLong(cursor.getColumnIndexOrThrow("bytesDownloaded"));

                int percentDownloaded = cursor.
                        getInt(cursor.getColumnIndexOrThrow("downloadPercent"));

                String lastModTimeStr = cursor.getString(cursor.
                        getColumnIndexOrThrow("lastModTime"));
                // lastModTime is stored as text; a bad or missing value becomes 0.
                long lastModTime = parseLongOrZero(lastModTimeStr);

                String posterString = cursor.getString(cursor
                        .getColumnIndexOrThrow("posters"));
                // The posters JSON's first key is treated as a file name inside this row's
                // filePath folder. The result is null when either value is missing or the JSON
                // does not parse.
                String posterUrl = resolveFilePath(filePath, posterString);
                MediaInfo mediaInfo = new MediaInfo(3, mediaId, title, description,
                        durationMs);
                // Fields that offline_vdos does not hold are passed as fixed values: 0, false and
                // two nulls.
                DownloadStatus downloadStatus = new DownloadStatus(mediaInfo, filePath, status,
                        reason, error, 0, lastModTime, totalSize, bytesDownloaded, percentDownloaded,
                        posterUrl, false, null, null);
                downloadStatusList.add(downloadStatus);
            } while (cursor.moveToNext());
            return downloadStatusList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Single-column lookup of keyId. An empty string is turned into null so callers need only a
     * null check. If several rows share the mediaId, the first one returned is used.
     */
    public String getKeyId(String mediaId) {
        String selection = "mediaId = ?";
        String[] selectionArgs = { mediaId };

        QueryParams qParams = new QueryParams(
                "offline_vdos",
                "keyId",
                selection,
                selectionArgs,
                null,
                null,
                null);
        String keyId = queryString(qParams);

        return isNullOrEmpty(keyId) ? null : keyId;
    }

    /**
     * Parses extras as JSON and returns its annotationCode, or null when the row, the extras text
     * or the key is missing. Malformed extras text throws JSONException to the caller instead of
     * returning null.
     */
    public String getAnnotationCode(String mediaId) throws JSONException {
        String selection = "mediaId = ?";
        String[] selectionArgs = { mediaId };
        QueryParams qParams = new QueryParams(
                "offline_vdos",
                "extras",
                selection,
                selectionArgs,
                null,
                null,
                null);
        String extras = queryString(qParams);
        if (!isNullOrEmpty(extras)) {
            JSONObject obj = new JSONObject(extras);
            return obj.has("annotationCode") ? obj.getString("annotationCode") : null;
        }
        return null;
    }

    /**
     * Same shape as getKeyId: a missing row, a NULL column and an empty string all give null.
     */
    public String getFilePath(String mediaId) {
        String selection = "mediaId = ?";
        String[] selectionArgs = { mediaId };

        QueryParams qParams = new QueryParams(
                "offline_vdos",
                "filePath",
                selection,
                selectionArgs,
                null,
                null,
                null);
        String filePath = queryString(qParams);

        return isNullOrEmpty(filePath) ? null : filePath;
    }

    /**
     * Parses the stored dlspec with DownloadSpec and returns its dss.lic entry. A null or empty
     * dlspec gives null; JSONException is declared and passed to the caller, not caught.
     */
    public String getLicenseUrl(String mediaId) throws JSONException {
        String selection = "mediaId = ?";
        String[] selectionArgs = { mediaId };

        QueryParams qParams = new QueryParams(
                "offline_vdos",
                "dlspec",
                selection,
                selectionArgs,
                null,
                null,
                null);
        String dlSpecStr = queryString(qParams);

        if (isNullOrEmpty(dlSpecStr)) {
            return null;
        }
        DownloadSpec spec = DownloadSpec.parse(dlSpecStr);
        return spec.getValue("dss.lic");
    }

    /**
     * Joins the row's filePath folder and manifest file name with File.separator. Folder dir and
     * manifest m.mpd give dir/m.mpd where the separator is /. Returns null when no row exists or
     * when either column is null or empty.
     */
    public synchronized String getManifestPath(String mediaId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {
                "mediaId",
                "filePath",
                "manifest"
        };
        String selection = "mediaId = ?";
        String[] selectionArgs = { mediaId };
        Cursor cursor = db.query("offline_vdos", columns, selection,
                selectionArgs, null, null, null);
        String filePath;
        String manifestFile;
        try {
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(cursor.getColumnIndexOrThrow(
                        "filePath"));
                manifestFile = cursor.getString(cursor.getColumnIndexOrThrow(
                        "manifest"));
                if (isNullOrEmpty(filePath) || isNullOrEmpty(manifestFile)) {
                    return null;
                }
            } else {
                VdoUtils.logError(TAG, "no rows");
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return filePath + File.separator + manifestFile;
    }

    /**
     * Returns the raw dlIdentifiers text, or null for a missing row or a NULL column; unlike
     * getKeyId, an empty string is returned as it is.
     */
    public String getDlIdentifiers(String mediaId) {
        String selection = "mediaId = ?";
        String[] selectionArgs = { mediaId };

        QueryParams qParams = new QueryParams(
                "offline_vdos",
                "dlIdentifiers",
                selection,
                selectionArgs,
                null,
                null,
                null);

        return queryString(qParams);
    }

    /**
     * Parses dlspec directly as a JSONObject and returns its dss.meta string. JSONObject.getString
     * throws JSONException when the key is absent, so a spec without dss.meta throws instead of
     * returning null. An empty or missing dlspec gives null.
     */
    public String getMetaData(String mediaId) throws JSONException {
        String selection = "mediaId = ?";
        String[] selectionArgs = { mediaId };

        QueryParams qParams = new QueryParams(
                "offline_vdos",
                "dlspec",
                selection,
                selectionArgs,
                null,
                null,
                null);
        String dlSpecStr = queryString(qParams);
        if (dlSpecStr == null || dlSpecStr.isEmpty()) {
            return null;
        }
        JSONObject obj = new JSONObject(dlSpecStr);
        return obj.getString("dss.meta");
    }

    /**
     * Rebuilds a ServerConfig from the media_item_detail row for mediaId, or returns null when
     * there is none. Once saveMediaItemDetail has stored another id, earlier ids return null here.
     * The constructor takes mediaId, session, annotations, then metaData, which is not the order
     * the columns are read.
     */
    public ServerConfig getMediaItemDetail(String mediaId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {
                "media_Id",
                "cs_session_id",
                "meta_data",
                "b64Annotations"
        };
        String selection = "media_Id = ?";
        String[] selectionArgs = { mediaId };
        Cursor cursor = db.query("media_item_detail", columns,
                selection, selectionArgs, null, null, null);
        String mediaIdQ, session, metaData, annotations;
        try {
            if (cursor.moveToFirst()) {
                mediaIdQ = cursor.getString(cursor.getColumnIndexOrThrow(
                        "media_Id"));
                session = cursor.getString(cursor.getColumnIndexOrThrow(
                        "cs_session_id"));
                metaData = cursor.getString(cursor.getColumnIndexOrThrow(
                        "meta_data"));
                annotations = cursor.getString(cursor.getColumnIndexOrThrow(
                        "b64Annotations"));
            } else {
                VdoUtils.logError(TAG, "no rows found");
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ServerConfig(mediaIdQ, session, annotations, metaData);
    }

    /**
     * Replaces only the annotations of the stored detail row. It returns false when no row
     * matches, for example after saveMediaItemDetail stored a different item. This table's key
     * column is spelled media_Id.
     */
    public boolean updateAnnotations(String mediaId, String base64AnnotationJson) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("b64Annotations", base64AnnotationJson);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = "media_Id = ?";
        String[] selectionArgs = { mediaId };
        int count = db.update("media_item_detail", contentValues,
                selection, selectionArgs);
        if (count == 1) {
            return true;
        }
        return false;
    }

    /**
     * Flags the row with deleted = 1 instead of removing it. That hides it from
     * getDownloadStatuses and makes getDeletedMediaIds list it; deleteOfflineVdo removes the row
     * outright.
     */
    public boolean markDeleted(String mediaId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("deleted", 1);
        return updateRow(contentValues, "offline_vdos", mediaId);
    }

    /**
     * Reads canDelete from deletion_entry. Only a stored 1 gives true; a stored 0 and a missing
     * row both give false.
     */
    public boolean canDelete(String mediaId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {
                "mediaId",
                "canDelete"
        };
        String selection = "mediaId = ?";
        String[] selectionArgs = { mediaId };
        Cursor cursor = db.query("deletion_entry", columns, selection,
                selectionArgs, null, null, null);
        boolean canDelete;
        try {
            if (cursor.moveToFirst()) {
                int canDeleteInt = cursor.getInt(cursor.getColumnIndexOrThrow(
                        "canDelete"));
                canDelete = canDeleteInt == 1 ? true : false;
            } else {
                logError(TAG, "no rows found");
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return canDelete;
    }

    /**
     * Lists every mediaId in deletion_entry in query order, whatever its canDelete value.
     */
    public List getDeletionEntryIds() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {
                "mediaId",
                "canDelete"
        };
        Cursor cursor = db.query("deletion_entry", columns,
                null, null, null, null, null);
        List<String> list = new ArrayList<String>();
        try {
            while (cursor.moveToNext()) {
                String mediaId = cursor.getString(cursor.getColumnIndexOrThrow(
                        "mediaId"));
                list.add(mediaId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Plain insert of the flag as 1 or 0. When insertRow reports failure, it is logged twice:
     * generically inside insertRow and again here with the media id.
     */
    public boolean insertDeletionEntry(String mediaId, boolean canDelete) {
        ContentValues values = new ContentValues();
        values.put("mediaId", mediaId);
        values.put("canDelete", canDelete ? 1 : 0);
        boolean rowCreated = insertRow("deletion_entry", null, values);
        if (!rowCreated) {
            VdoUtils.logError(TAG, "Failed to create deletion entry for media id : " + mediaId);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Changes the flag on an existing entry. It returns false when no entry exists, so the entry
     * must first be created with insertDeletionEntry.
     */
    public boolean updateDeletionEntry(String mediaId, boolean canDelete) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("canDelete", canDelete ? 1 : 0);
        return updateRow(contentValues, "deletion_entry", mediaId);
    }

    /**
     * Removes the queue row, so the item no longer appears as pending in getDownloadStatuses.
     */
    public void deleteQueueEntry(String mediaId) {
        String whereClause = "mediaId = ?";
        String[] selectionArgs = new String[]{mediaId};
        deleteRows("vdo_queue", whereClause, selectionArgs);
    }

    public void deleteSession(String mediaId) {
        String whereClause = "mediaId = ?";
        String[] selectionArgs = { mediaId };
        deleteRows("sessions", whereClause, selectionArgs);
    }

    /**
     * Removes the offline_vdos row itself, unlike markDeleted, which only sets its flag.
     */
    public void deleteOfflineVdo(String mediaId) {
        String whereClause = "mediaId = ?";
        String[] selectionArgs = { mediaId };
        deleteRows("offline_vdos", whereClause, selectionArgs);
    }

    public void deleteDeletionEntry(String mediaId) {
        String whereClause = "mediaId = ?";
        String[] selectionArgs = new String[]{mediaId};
        deleteRows("deletion_entry", whereClause, selectionArgs);
    }

    /**
     * Uses media_Id as the key column, unlike the mediaId used by the other tables.
     */
    public void deleteMediaItemDetail(String mediaId) {
        String whereClause = "media_Id = ?";
        String[] selectionArgs = {mediaId};
        deleteRows("media_item_detail", whereClause, selectionArgs);
    }

    /**
     * Writes one album-art cache row with insert-or-replace. The file at filePath is not touched
     * here, but removeOldestPreCacheArt and clearPreCacheAlbumArt delete the files these rows
     * name.
     */
    public synchronized void savePreCacheAlbumArt(String mediaId, String uri, String filePath,
                                                  String metaUrl, String languageCode, String metaData) {
        ContentValues values = new ContentValues();
        values.put("uri", uri);
        values.put("media_id", mediaId);
        values.put("file_path", filePath);
        values.put("meta_url", metaUrl);
        values.put("meta_data", metaData);
        values.put("language_code", languageCode);
        insertOrReplaceRow("pre_cache_album_art", null, values);
    }

    /**
     * A null uri returns null without querying. Otherwise it returns the file_path of the first
     * row for that uri, or null when none matches.
     */
    public synchronized String getPreCacheFilePath(String uri) {
        if (uri == null) return null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {"file_path"};
        String selection = "uri = ?";
        String[] selectionArgs = {uri};
        Cursor cursor = db.query("pre_cache_album_art", columns, selection,
                selectionArgs, null, null, null);
        // The cursor is closed on both the hit and the miss path before returning.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow("file_path"));
                cursor.close();
                return filePath;
            }
            cursor.close();
            return null;
        }
        return null;
    }

    /**
     * Evicts the single row with the smallest _id, then deletes the file that row named. The row
     * is deleted first, and its file_path is then read from the cursor that was positioned on it
     * before the delete.
     */
    public synchronized void removeOldestPreCacheArt(Context context) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM pre_cache_album_art ORDER BY _id ASC LIMIT 1", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String id = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow
                        ("_id")));
                String whereClause = "_id = ?";
                String[] args = {id};
                db.delete("pre_cache_album_art", whereClause, args);
                // delete the file
                int filePathCol = cursor.getColumnIndex("file_path");
                // getColumnIndex returns -1 for a column the cursor lacks, so the file step is
                // skipped instead of throwing.
                if (filePathCol >= 0) {
                    String filePath = cursor.getString(filePathCol);
                    FileUtils.deleteFileIfExists(filePath);
                }
            }
            cursor.close();
        }
    }

    /**
     * Counts cache rows with SELECT COUNT(*) and reads the single result column by index 0;
     * returns 0 if no cursor is produced.
     */
    public synchronized int getPreCacheCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM pre_cache_album_art", null);
        if (cursor != null) {
            int count = 0;
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
            return count;
        }
        return 0;
    }

    /**
     * Deletes each cached file first and then every row in one delete call, so the paths can still
     * be read while the files are removed. Unlike the other pre-cache methods, it is not
     * synchronized.
     */
    public void clearPreCacheAlbumArt() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String[] columns = {"file_path"};
        Cursor cursor = db.query("pre_cache_album_art", columns, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int filePathCol = cursor.getColumnIndex("file_path");
                if (filePathCol >= 0) {
                    String filePath = cursor.getString(filePathCol);
                    FileUtils.deleteFileIfExists(filePath);
                }
            }
            cursor.close();
        }
        db.delete("pre_cache_album_art", null, null);
    }

    /**
     * Immutable set of the arguments SQLiteDatabase.query takes, plus the single column that
     * queryValue reads. groupBy, having and orderBy may be null.
     */
    private static final class QueryParams {
        final String column;
        final String table;
        final String selection;
        final String[] selectionArgs;
        final String groupBy;
        final String having;
        final String orderBy;

        /**
         * Takes table first and column second, the reverse of the field order. Every caller here
         * passes null for groupBy, having and orderBy.
         */
        QueryParams(String table, String column,
                           String selection, String[] selectionArgs,
                           String groupBy, String having, String orderBy) {
            this.table = table;
            this.column = column;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.groupBy = groupBy;
            this.having = having;
            this.orderBy = orderBy;
        }
    }
}
