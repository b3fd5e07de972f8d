/*
 * Wraps a cursor over the videos table and builds a Video from the row the cursor currently points
 * at, looking up each column by name.
 */
package com.talvidor.qhweishi.base;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.talvidor.qhweishi.entity.Video;

/**
 * Reads rows of the videos table as Video.
 */
public class VideoCursorWrapper extends CursorWrapper {

    public VideoCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    public Video getVideo() {
        Video video = new Video();
        video.setTime(getString(getColumnIndex("time")));
        video.setBridge(getString(getColumnIndex("bridge")));
        video.setUid(getString(getColumnIndex("uid")));
        // Integer columns map to booleans: any nonzero value, e.g. 1, gives true, and 0 gives
        // false.
        video.setCompleted(getInt(getColumnIndex("completed")) != 0);
        video.setDownloaded(getInt(getColumnIndex("downloaded")) != 0);
        video.setUrl(getString(getColumnIndex("url")));
        video.setPath(getString(getColumnIndex("path")));
        return video;
    }
}
