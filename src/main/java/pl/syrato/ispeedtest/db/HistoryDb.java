/*
 * Stores speed test results in a SQLite table named history. The open helper creates the table at
 * version 1, and on any version change it drops and recreates the table, discarding every stored
 * row. insertResult maps one result onto the table's four columns.
 */
package pl.syrato.ispeedtest.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import pl.syrato.ispeedtest.engine.model.SpeedResult;

public class HistoryDb {

    /**
     * insertResult writes by index, so the order matters: _id receives the result's date in
     * milliseconds, followed by download, upload and connection type.
     */
    public static final String[] columns = new String[]{"_id", "download", "upload", "connection"};

    public static long insertResult(SQLiteDatabase db, SpeedResult testResult) {
        ContentValues contentValues = new ContentValues();
        // The timestamp doubles as the integer primary key, so a second result in the same
        // millisecond collides and db.insert returns -1 instead of a row id.
        contentValues.put(columns[0], testResult.getDate().getTime());
        contentValues.put(columns[1], testResult.getDownloadSpeed());
        contentValues.put(columns[2], testResult.getUploadSpeed());
        contentValues.put(columns[3], testResult.getConnectionType());
        return db.insert("history", null, contentValues);
    }

    public static class HistoryOpenHelper extends SQLiteOpenHelper {

        public HistoryOpenHelper(Context context) {
            super(context, "speedtest.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table history (_id integer primary key, download real not null, upload real not null, connection integer not null);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Dropping first keeps onCreate's plain create table from failing on an existing
            // table.
            db.execSQL("drop table if exists history");
            onCreate(db);
        }
    }
}
