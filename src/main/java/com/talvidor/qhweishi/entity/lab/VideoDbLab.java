/*
 * Opens the SQLite database videos.db, creating its single videos table at version 1, and runs
 * queries on it through VideoCursorWrapper. getVideoDb stores the opened database in a static
 * field that queryVideos reads, so getVideoDb must run before any query.
 */
package com.talvidor.qhweishi.entity.lab;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvidor.qhweishi.base.VideoCursorWrapper;

/**
 * The videos table: the history clips asked for, and the clips downloaded.
 */
public class VideoDbLab {

    private static final String DB_NAME = "videos.db";
    private static SQLiteDatabase sDatabase;

    /** Opens the database; the screens that use the table call this first. */
    public static SQLiteDatabase getVideoDb(Context context) {
        // Uses the application context so the helper holds no screen. Each call builds a new
        // helper and replaces the stored database.
        sDatabase = new VideoDbHelper(context.getApplicationContext()).getWritableDatabase();
        return sDatabase;
    }

    public static VideoCursorWrapper queryVideos(String whereClause, String[] whereArgs) {
        // Null columns select every column, and no order clause is given. A null whereClause
        // returns all rows.
        return new VideoCursorWrapper(sDatabase.query("videos", null, whereClause, whereArgs, null, null, null));
    }

    private static class VideoDbHelper extends SQLiteOpenHelper {

        VideoDbHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table videos (_id integer primary key autoincrement, time text, bridge text, uid text, "
                    + "completed integer, downloaded integer, url text, path text, eventCode text)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
