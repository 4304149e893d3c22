/*
 * Stores strings by key in one SQLite table in cache.db, through one instance made when the class
 * loads. LocalCache hands get and set to the inner DbCache helper, which opens the database for
 * each call and closes it in a finally block. The helper takes its context from
 * MyApplication.getCurrent() at the time this class is first loaded.
 */
package com.talvitia.ycy;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocalCache {

	private static LocalCache INSTANCE = new LocalCache();
	private DbCache dbCache = new DbCache();

	public static LocalCache getInstance() {
		return INSTANCE;
	}

	private LocalCache() {
	}

	public String get(String fkey){
		return dbCache.get(fkey);
	}

	public void set(String fkey, String fvalue){
		// A null value is dropped, so the key keeps its previous value.
		if(fvalue != null) {
			dbCache.set(fkey, fvalue);
		}
	}

	private class DbCache extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 1;
		private static final String DATABASE_NAME = "cache.db";

		public DbCache() {
			super(MyApplication.getCurrent(), DATABASE_NAME, null,
					DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql = "CREATE TABLE IF NOT EXISTS t_cachedata (fkey TEXT PRIMARY KEY, fvalue TEXT)";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Calls doUpgrade once per version step, e.g. going from 1 to 3 calls it for 2 and
			// then 3; at DATABASE_VERSION 1 the loop never runs.
			for (int i = oldVersion + 1; i <= newVersion; i++) {
				doUpgrade(db, i);
			}
		}

		private void doUpgrade(SQLiteDatabase db, int version) {
			switch (version) {
			case 2:
				break;
			default:
				break;
			}
		}

		public String get(String fkey){
			SQLiteDatabase db = this.getReadableDatabase();
			try{
				// A missing key returns "" rather than null. Only the first row is read, and the
				// primary key allows at most one.
				String fvalue = "";

				Cursor cursor = db.rawQuery("SELECT fvalue FROM t_cachedata WHERE fkey=?", new String[]{fkey});
				while(cursor.moveToNext()){
					fvalue = cursor.getString(0);
					break;
				}

				return fvalue;
			}
			finally{
				db.close();
			}
		}

		public void set(String fkey, String fvalue){
			SQLiteDatabase db = this.getWritableDatabase();
			try{
				// Checking first, then updating or inserting, keeps one row per key.
				Cursor cursor = db.rawQuery("SELECT fvalue FROM t_cachedata WHERE fkey=?", new String[]{fkey});
				if(cursor.moveToNext()){
					db.execSQL("UPDATE t_cachedata SET fvalue=? WHERE fkey=?", new Object[]{fvalue, fkey});
				}else{
					db.execSQL("INSERT INTO t_cachedata (fkey, fvalue) VALUES (?, ?)", new Object[]{fkey, fvalue});
				}
			}
			finally{
				db.close();
			}
		}
	}
}
