/*
 * Defines and migrates the schema of the SQLite file "vdo_offline.db" through the platform's
 * open-helper lifecycle. SQLiteOpenHelper calls onCreate when the file does not exist yet, which
 * builds all nine tables at VERSION. It calls onUpgrade when the stored version is lower, and
 * there a branch keyed on the exact old version issues only the statements that version lacks. The
 * CREATE TABLE texts are repeated between onCreate and the upgrade branches, so a schema change
 * has to be made to every copy for fresh and upgraded installs to end up with the same columns.
 */
package com.ralronia.aegis.core.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralronia.aegis.core.media.VdoUtils;

public final class OfflineDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * The helper stores this number in the database file. Raising it makes the next open run
	 * onUpgrade with the stored value as oldVersion, so every existing branch then has to cover
	 * the new step too, and a branch for an old value of 9 has to be added.
	 */
	static final int VERSION = 9;

	/**
	 * The ALTER statements are fields because several upgrade branches share them. SQLite rejects
	 * ADD COLUMN for a column that already exists, so each one may run only for versions whose
	 * table lacks that column.
	 */
	private String addLastPlayedAtColumnSql = "ALTER TABLE auto_resume ADD COLUMN last_played_at TEXT";

	private String addCrashDataColumnSql = "ALTER TABLE crash_log ADD COLUMN crash_data TEXT";

	private String addSdkVersionColumnSql = "ALTER TABLE crash_log ADD COLUMN sdk_version TEXT";

	private String addIsHandledColumnSql = "ALTER TABLE crash_log ADD COLUMN is_handled INTEGER DEFAULT 0";

	public OfflineDatabaseHelper(Context context) {
		// The null cursor factory keeps SQLite's default cursors. The file is opened or created
		// only when a readable or writable database is first requested.
		super(context, "vdo_offline.db", null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		VdoUtils.logDebug("db", "create");

		// offline_vdos has no UNIQUE constraint, so unlike sessions, auto_resume, deletion_entry
		// and media_item_detail it accepts several rows with the same mediaId.
		String dbQuery = "CREATE TABLE offline_vdos (_id INTEGER PRIMARY KEY,mediaId TEXT,filePath TEXT,mtype TEXT,manifest TEXT,posters TEXT,title TEXT,description TEXT,durationMs INTEGER,cancelled INTEGER,deleted INTEGER,downloadStatus INTEGER,dlspec TEXT,dlIdentifiers TEXT,status INTEGER,reason INTEGER,error TEXT,mobileReso INTEGER,keyId TEXT,extras TEXT,totalSize INTEGER,bytesDownloaded INTEGER,downloadPercent INTEGER,lastModTime TEXT,log TEXT )";
		db.execSQL(dbQuery);

		String queueQuery = "CREATE TABLE vdo_queue (_id INTEGER PRIMARY KEY,mediaId TEXT,cancelled INTEGER,deleted INTEGER,dlspec TEXT,timeAdded TEXT,extras TEXT )";
		db.execSQL(queueQuery);

		// UNIQUE(mediaId) makes a plain insert of a second row for the same mediaId fail the
		// constraint, so this table keeps one row per mediaId, as do auto_resume and
		// deletion_entry.
		String offlineSession = "CREATE TABLE sessions (_id INTEGER PRIMARY KEY,mediaId TEXT,sessionId TEXT, UNIQUE(mediaId) )";
		db.execSQL(offlineSession);


		String autoResumeTable = "CREATE TABLE auto_resume (_id INTEGER PRIMARY KEY,mediaId TEXT,position TEXT,last_played_at TEXT, UNIQUE(mediaId) )";
		db.execSQL(autoResumeTable);

		String deletionTable = "CREATE TABLE deletion_entry (_id INTEGER PRIMARY KEY,mediaId TEXT,canDelete INTEGER, UNIQUE(mediaId) )";
		db.execSQL(deletionTable);

		// The unique key here is hash, not a media id. count and is_updated start at 0 for inserts
		// that omit them.
		String usageLogTable = "CREATE TABLE usage_log (_id INTEGER PRIMARY KEY,hash INTEGER,method_name TEXT,class_name INTEGER,count INTEGER DEFAULT 0,is_updated INTEGER DEFAULT 0, UNIQUE(hash) )";
		db.execSQL(usageLogTable);

		String crashLogTable = "CREATE TABLE crash_log (_id INTEGER PRIMARY KEY,stacktrace TEXT,crash_data TEXT,timestamp TEXT,sdk_version TEXT,is_handled INTEGER DEFAULT 0 )";
		db.execSQL(crashLogTable);

		String mediaItemDetailTable = "CREATE TABLE media_item_detail (_id INTEGER PRIMARY KEY,media_Id TEXT,cs_session_id TEXT,meta_data TEXT,b64Annotations TEXT, UNIQUE(media_Id) )";
		db.execSQL(mediaItemDetailTable);

		// Only this table uses AUTOINCREMENT, so its _id values are not reused after deletes, and
		// its uniqueness sits on the media_id column itself.
		String preCacheAlbumArtTable = "CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )";
		db.execSQL(preCacheAlbumArtTable);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The branches test oldVersion for equality, not less-than, so exactly one runs and each
		// must carry the whole path to VERSION by itself; newVersion is never read. The platform
		// runs this inside a transaction, so a failing statement leaves the stored version
		// unchanged and the upgrade runs again on the next open.
		VdoUtils.logDebug("db", "upgrade");

		// A version 8 database gets only pre_cache_album_art.
		if (oldVersion == 8) {
			String preCacheAlbumArtTable = "CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )";
			db.execSQL(preCacheAlbumArtTable);
		}

		if (oldVersion == 7) {
			String mediaItemDetailTable = "CREATE TABLE media_item_detail (_id INTEGER PRIMARY KEY,media_Id TEXT,cs_session_id TEXT,meta_data TEXT,b64Annotations TEXT, UNIQUE(media_Id) )";
			db.execSQL(mediaItemDetailTable);

			String preCacheAlbumArtTable = "CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )";
			db.execSQL(preCacheAlbumArtTable);
		}

		// This branch adds only sdk_version and is_handled to crash_log and leaves crash_data as
		// found. A version 6 database therefore gets four statements: media_item_detail, the two
		// columns, then pre_cache_album_art.
		if (oldVersion == 6) {
			String mediaItemDetailTable = "CREATE TABLE media_item_detail (_id INTEGER PRIMARY KEY,media_Id TEXT,cs_session_id TEXT,meta_data TEXT,b64Annotations TEXT, UNIQUE(media_Id) )";
			db.execSQL(mediaItemDetailTable);

			db.execSQL(addSdkVersionColumnSql);
			db.execSQL(addIsHandledColumnSql);

			String preCacheAlbumArtTable = "CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )";
			db.execSQL(preCacheAlbumArtTable);
		}

		// Version 5 differs from 6 only by also adding crash_data before the other two crash_log
		// columns.
		if (oldVersion == 5) {
			String mediaItemDetailTable = "CREATE TABLE media_item_detail (_id INTEGER PRIMARY KEY,media_Id TEXT,cs_session_id TEXT,meta_data TEXT,b64Annotations TEXT, UNIQUE(media_Id) )";
			db.execSQL(mediaItemDetailTable);

			db.execSQL(addCrashDataColumnSql);
			db.execSQL(addSdkVersionColumnSql);
			db.execSQL(addIsHandledColumnSql);

			String preCacheAlbumArtTable = "CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )";
			db.execSQL(preCacheAlbumArtTable);
		}

		// From version 4 down, crash_log is created whole with all its columns, so no ALTER on it
		// is run.
		if (oldVersion == 4) {
			String usageLogTable = "CREATE TABLE usage_log (_id INTEGER PRIMARY KEY,hash INTEGER,method_name TEXT,class_name INTEGER,count INTEGER DEFAULT 0,is_updated INTEGER DEFAULT 0, UNIQUE(hash) )";
			db.execSQL(usageLogTable);

			String crashLogTable = "CREATE TABLE crash_log (_id INTEGER PRIMARY KEY,stacktrace TEXT,crash_data TEXT,timestamp TEXT,sdk_version TEXT,is_handled INTEGER DEFAULT 0 )";
			db.execSQL(crashLogTable);

			String mediaItemDetailTable = "CREATE TABLE media_item_detail (_id INTEGER PRIMARY KEY,media_Id TEXT,cs_session_id TEXT,meta_data TEXT,b64Annotations TEXT, UNIQUE(media_Id) )";
			db.execSQL(mediaItemDetailTable);

			String preCacheAlbumArtTable = "CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )";
			db.execSQL(preCacheAlbumArtTable);
		}

		// Version 3 keeps its auto_resume table and gets last_played_at added, while
		// deletion_entry and the later tables are created whole.
		if (oldVersion == 3) {
			String deletionTable = "CREATE TABLE deletion_entry (_id INTEGER PRIMARY KEY,mediaId TEXT,canDelete INTEGER, UNIQUE(mediaId) )";
			db.execSQL(deletionTable);
			db.execSQL(addLastPlayedAtColumnSql);

			String usageLogTable = "CREATE TABLE usage_log (_id INTEGER PRIMARY KEY,hash INTEGER,method_name TEXT,class_name INTEGER,count INTEGER DEFAULT 0,is_updated INTEGER DEFAULT 0, UNIQUE(hash) )";
			db.execSQL(usageLogTable);

			String crashLogTable = "CREATE TABLE crash_log (_id INTEGER PRIMARY KEY,stacktrace TEXT,crash_data TEXT,timestamp TEXT,sdk_version TEXT,is_handled INTEGER DEFAULT 0 )";
			db.execSQL(crashLogTable);

			String mediaItemDetailTable = "CREATE TABLE media_item_detail (_id INTEGER PRIMARY KEY,media_Id TEXT,cs_session_id TEXT,meta_data TEXT,b64Annotations TEXT, UNIQUE(media_Id) )";
			db.execSQL(mediaItemDetailTable);

			String preCacheAlbumArtTable = "CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )";
			db.execSQL(preCacheAlbumArtTable);
		}

		// From version 2, auto_resume is created with last_played_at already in it, so
		// addLastPlayedAtColumnSql is not run.
		if (oldVersion == 2) {
			String deletionTable = "CREATE TABLE deletion_entry (_id INTEGER PRIMARY KEY,mediaId TEXT,canDelete INTEGER, UNIQUE(mediaId) )";
			db.execSQL(deletionTable);

			String autoResumeTable = "CREATE TABLE auto_resume (_id INTEGER PRIMARY KEY,mediaId TEXT,position TEXT,last_played_at TEXT, UNIQUE(mediaId) )";
			db.execSQL(autoResumeTable);

			String usageLogTable = "CREATE TABLE usage_log (_id INTEGER PRIMARY KEY,hash INTEGER,method_name TEXT,class_name INTEGER,count INTEGER DEFAULT 0,is_updated INTEGER DEFAULT 0, UNIQUE(hash) )";
			db.execSQL(usageLogTable);

			String crashLogTable = "CREATE TABLE crash_log (_id INTEGER PRIMARY KEY,stacktrace TEXT,crash_data TEXT,timestamp TEXT,sdk_version TEXT,is_handled INTEGER DEFAULT 0 )";
			db.execSQL(crashLogTable);

			String mediaItemDetailTable = "CREATE TABLE media_item_detail (_id INTEGER PRIMARY KEY,media_Id TEXT,cs_session_id TEXT,meta_data TEXT,b64Annotations TEXT, UNIQUE(media_Id) )";
			db.execSQL(mediaItemDetailTable);

			String preCacheAlbumArtTable = "CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )";
			db.execSQL(preCacheAlbumArtTable);
		}

		// Only this branch also creates sessions, for seven CREATE statements in all. Like every
		// other branch it leaves offline_vdos and vdo_queue as found.
		if (oldVersion == 1) {
			String deletionTable = "CREATE TABLE deletion_entry (_id INTEGER PRIMARY KEY,mediaId TEXT,canDelete INTEGER, UNIQUE(mediaId) )";
			db.execSQL(deletionTable);

			String autoResumeTable = "CREATE TABLE auto_resume (_id INTEGER PRIMARY KEY,mediaId TEXT,position TEXT,last_played_at TEXT, UNIQUE(mediaId) )";
			db.execSQL(autoResumeTable);

			String offlineSessionsTable = "CREATE TABLE sessions (_id INTEGER PRIMARY KEY,mediaId TEXT,sessionId TEXT, UNIQUE(mediaId) )";
			db.execSQL(offlineSessionsTable);

			String usageLogTable = "CREATE TABLE usage_log (_id INTEGER PRIMARY KEY,hash INTEGER,method_name TEXT,class_name INTEGER,count INTEGER DEFAULT 0,is_updated INTEGER DEFAULT 0, UNIQUE(hash) )";
			db.execSQL(usageLogTable);

			String crashLogTable = "CREATE TABLE crash_log (_id INTEGER PRIMARY KEY,stacktrace TEXT,crash_data TEXT,timestamp TEXT,sdk_version TEXT,is_handled INTEGER DEFAULT 0 )";
			db.execSQL(crashLogTable);

			String mediaItemDetailTable = "CREATE TABLE media_item_detail (_id INTEGER PRIMARY KEY,media_Id TEXT,cs_session_id TEXT,meta_data TEXT,b64Annotations TEXT, UNIQUE(media_Id) )";
			db.execSQL(mediaItemDetailTable);

			String preCacheAlbumArtTable = "CREATE TABLE pre_cache_album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT,media_id TEXT UNIQUE,uri TEXT,file_path TEXT,meta_url TEXT,language_code TEXT,meta_data TEXT )";
			db.execSQL(preCacheAlbumArtTable);
		}
	}
}
