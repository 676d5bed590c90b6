/*
 * Keeps the media library and the playlists in one SQLite database, reached through a process-wide
 * instance made on first use. Media rows are keyed by location and replaced whole on each add.
 * Playlists are rows of names, and their items are playlist_media rows whose autoincrement id
 * gives their order. Media reads go through query, which turns each row into a MediaWrapper, while
 * playlist reads return names or locations.
 */
package org.videolan.vlc.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.videolan.vlc.VLCApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The media library's SQLite store: known media and the playlists with their items.
 */
public class MediaDatabase extends SQLiteOpenHelper {

    private static final String NAME = "vlc_database";
    /**
     * SQLiteOpenHelper runs onCreate only when the database file does not exist yet.
     */
    private static final int VERSION = 1;

    private static MediaDatabase instance;

    private MediaDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    /** The database of the running application. */
    public static synchronized MediaDatabase getInstance() {
        // Synchronized, so concurrent first calls make only one helper; it is built from the
        // application context.
        if (instance == null) {
            instance = new MediaDatabase(VLCApplication.getAppContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Location is the primary key, so addMedia's replace overwrites the row of a location
        // already known instead of adding a second one.
        db.execSQL("CREATE TABLE media (location TEXT PRIMARY KEY, type INTEGER, title TEXT, artist TEXT, album TEXT, length INTEGER)");
        db.execSQL("CREATE TABLE playlist (name TEXT PRIMARY KEY)");
        // The autoincrement id records insertion order, which playlistGetItems sorts by; the same
        // location may appear several times in one playlist.
        db.execSQL("CREATE TABLE playlist_media (id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_name TEXT, media_location TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addMedia(MediaWrapper media) {
        ContentValues values = new ContentValues();
        values.put("location", media.getLocation());
        values.put("type", media.getType());
        values.put("title", media.getTitle());
        values.put("artist", media.getArtist());
        values.put("album", media.getAlbum());
        values.put("length", media.getLength());
        // replace deletes any row with the same location before inserting, so tags and length are
        // refreshed.
        getWritableDatabase().replace("media", null, values);
    }

    public void removeMedia(String location) {
        // Only the media row goes; playlist_media rows naming this location stay.
        getWritableDatabase().delete("media", "location = ?", new String[]{location});
    }

    /** The known media at that location, or null. */
    public MediaWrapper getMedia(Uri uri) {
        List<MediaWrapper> found = query("location = ?", new String[]{uri.toString()});
        return found.isEmpty() ? null : found.get(0);
    }

    public List<MediaWrapper> getAllMedia() {
        return query(null, null);
    }

    private List<MediaWrapper> query(String selection, String[] args) {
        List<MediaWrapper> media = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("media",
                new String[]{"location", "type", "title", "artist", "album", "length"}, selection, args, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection order above: location, type, title, artist,
                // album, length.
                media.add(new MediaWrapper(cursor.getString(0), cursor.getInt(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getLong(5)));
            }
        } finally {
            cursor.close();
        }
        return media;
    }

    public List<String> getPlaylistNames() {
        List<String> names = new ArrayList<>();
        // Names come back sorted by name.
        Cursor cursor = getReadableDatabase().query("playlist", new String[]{"name"}, null, null, null, null, "name");
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    public void playlistAdd(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // CONFLICT_IGNORE leaves an existing playlist of that name as it is, so this may be called
        // before every append.
        getWritableDatabase().insertWithOnConflict("playlist", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void playlistAppendItem(String name, String location) {
        ContentValues values = new ContentValues();
        values.put("playlist_name", name);
        values.put("media_location", location);
        // Nothing checks that the playlist or media row exists; the new id puts the item at the
        // end of the order.
        getWritableDatabase().insert("playlist_media", null, values);
    }

    /** The locations of a playlist in their order, or null when there is no such playlist. */
    public String[] playlistGetItems(String name) {
        // Names are checked first, so a known but empty playlist gives an empty array while an
        // unknown name gives null.
        if (!getPlaylistNames().contains(name)) {
            return null;
        }
        List<String> items = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("playlist_media", new String[]{"media_location"},
                "playlist_name = ?", new String[]{name}, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                items.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return items.toArray(new String[items.size()]);
    }
}
