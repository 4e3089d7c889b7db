package com.sollario.readersdkv3.sql;

// Stands in for the maker's reader SDK store of downloaded editions,
// com.sollario.readersdkv3.sql.PS_EditionDataSource: one SQLite table, one row per edition.
// download_state: 0 = not downloaded, 1 = downloading, 4 = complete.

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sollario.readersdkv3.sql.models.PS_EditionModel;

import java.util.ArrayList;

public class PS_EditionDataSource extends SQLiteOpenHelper {

	private static final String TABLE = "editions";
	private static final String[] COLUMNS = {"editionguid", "pubguid", "name", "date", "pubName", "pages", "download_progress", "download_state"};

	public PS_EditionDataSource(Context context) {
		super(context, "ps_editions.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (editionguid TEXT PRIMARY KEY, pubguid TEXT, name TEXT, date TEXT, pubName TEXT, "
				+ "pages INTEGER, download_progress INTEGER NOT NULL DEFAULT 0, download_state INTEGER NOT NULL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Records the edition; an existing row keeps its download progress and state. */
	public synchronized void createEdition(String eGuid, String pubGuid, int pages, String name, String date, String pubName) {
		ContentValues v = new ContentValues();
		v.put("pubguid", pubGuid);
		v.put("pages", pages);
		v.put("name", name);
		v.put("date", date);
		v.put("pubName", pubName);
		SQLiteDatabase db = getWritableDatabase();
		if (db.update(TABLE, v, "editionguid = ?", new String[]{eGuid}) == 0) {
			v.put("editionguid", eGuid);
			db.insert(TABLE, null, v);
		}
	}

	public synchronized void setDownloadProgress(String eGuid, int progress) {
		ContentValues v = new ContentValues();
		v.put("download_progress", progress);
		getWritableDatabase().update(TABLE, v, "editionguid = ?", new String[]{eGuid});
	}

	public synchronized void setDownloadState(String eGuid, int state) {
		ContentValues v = new ContentValues();
		v.put("download_state", state);
		getWritableDatabase().update(TABLE, v, "editionguid = ?", new String[]{eGuid});
	}

	/** Marks the edition complete: state 4, progress 100. */
	public synchronized void notifyDownloadFinished(String eGuid) {
		ContentValues v = new ContentValues();
		v.put("download_state", 4);
		v.put("download_progress", 100);
		getWritableDatabase().update(TABLE, v, "editionguid = ?", new String[]{eGuid});
	}

	/** The edition's row, or null when there is none. */
	public synchronized PS_EditionModel getEdition(String eGuid) {
		ArrayList<PS_EditionModel> rows = query("editionguid = ?", new String[]{eGuid});
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Every recorded edition whose download is not complete (state other than 4). */
	public synchronized ArrayList<PS_EditionModel> getUnfinishedEditions() {
		return query("download_state <> ?", new String[]{"4"});
	}

	public synchronized void deleteEdition(String eGuid) {
		getWritableDatabase().delete(TABLE, "editionguid = ?", new String[]{eGuid});
	}

	private ArrayList<PS_EditionModel> query(String where, String[] args) {
		ArrayList<PS_EditionModel> rows = new ArrayList<PS_EditionModel>();
		Cursor c = getReadableDatabase().query(TABLE, COLUMNS, where, args, null, null, null);
		try {
			while (c.moveToNext()) {
				PS_EditionModel m = new PS_EditionModel();
				m.editionguid = c.getString(0);
				m.pubguid = c.getString(1);
				m.name = c.getString(2);
				m.date = c.getString(3);
				m.pubName = c.getString(4);
				m.pages = c.getInt(5);
				m.download_progress = c.getInt(6);
				m.download_state = c.getInt(7);
				rows.add(m);
			}
		} finally {
			c.close();
		}
		return rows;
	}
}
