/*
 * Builds the media library by walking the external storage and the app's torrent folder for files
 * with a known audio, video or torrent extension, then bringing the database in line. Rows whose
 * file was not found are removed, and new files are read and stored. The walk runs on a background
 * thread started by loadMediaItems, and a call while one is running returns at once. Playlists are
 * read from and written to the same MediaDatabase instance.
 */
package org.videolan.vlc.media;

import android.os.Environment;

import org.videolan.libvlc.Media;
import org.videolan.vlc.VLCApplication;
import org.videolan.vlc.gui.audio.Playlist;
import org.videolan.vlc.util.VLCInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.bitx.util.Extensions;

/**
 * The media found on the device's storage (audio, video and .torrent files), kept in the
 * MediaDatabase, and the playlists.
 */
public class MediaLibrary {

    private static MediaLibrary instance;

    /**
     * The running or last scan; loadMediaItems checks it, so calls through it start at most one
     * scan at a time.
     */
    private Thread scanThread;

    public static synchronized MediaLibrary getInstance() {
        if (instance == null) {
            instance = new MediaLibrary();
        }
        return instance;
    }

    /** The folders scanned: the external storage and the app's torrent storage. */
    private static List<File> roots() {
        List<File> roots = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory());
        // The torrent folder is taken from the app's settings on each call.
        roots.add(new File(VLCApplication.getInstance().getSettingsProvider().getTorrentStorageDirectory()));
        return roots;
    }

    /**
     * Scans the storage in the background: files gone are dropped from the database, new ones are
     * read and added.
     */
    public synchronized void loadMediaItems() {
        // The method is synchronized, so two callers cannot both pass this check and start two
        // scans.
        if (scanThread != null && scanThread.isAlive()) {
            return;
        }
        // The roots are read on the calling thread, before the scan thread starts.
        final List<File> roots = roots();
        scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                scan(roots);
            }
        }, "MediaLibrary scan");
        scanThread.start();
    }

    private void scan(List<File> roots) {
        MediaDatabase database = MediaDatabase.getInstance();
        Set<String> found = new HashSet<>();
        for (File root : roots) {
            collect(root, found);
        }
        // Known rows are split: locations no longer on storage are deleted, and the rest are
        // remembered so they are not read again.
        List<MediaWrapper> known = database.getAllMedia();
        Set<String> knownLocations = new HashSet<>();
        for (MediaWrapper media : known) {
            if (!found.contains(media.getLocation())) {
                database.removeMedia(media.getLocation());
            } else {
                knownLocations.add(media.getLocation());
            }
        }
        for (String location : found) {
            if (!knownLocations.contains(location)) {
                // Only new files are parsed; a known file keeps its stored tags even if it changed
                // on disk.
                database.addMedia(read(location));
            }
        }
    }

    private static void collect(File folder, Set<String> found) {
        File[] files = folder.listFiles();
        // listFiles gives null for a folder it cannot list; the loop then does nothing.
        for (int i = 0; files != null && i < files.length; i++) {
            File file = files[i];
            // A hidden folder is not descended into, so nothing under it is found.
            if (file.isHidden()) {
                continue;
            }
            if (file.isDirectory()) {
                collect(file, found);
            } else if (typeOf(file.getName()) >= 0) {
                found.add("file://" + file.getAbsolutePath());
            }
        }
    }

    private static int typeOf(String name) {
        int dot = name.lastIndexOf('.');
        // The extension keeps its dot and is lower-cased, so song.MP3 is looked up as .mp3; the
        // audio set is checked before video, then torrent.
        String extension = dot < 0 ? "" : name.substring(dot).toLowerCase();
        if (Extensions.AUDIO_EXTENSIONS_SET.contains(extension)) {
            return MediaWrapper.TYPE_AUDIO;
        } else if (Extensions.VIDEO_EXTENSIONS_SET.contains(extension)) {
            return MediaWrapper.TYPE_VIDEO;
        } else if (Extensions.TORRENT_EXTENSIONS_SET.contains(extension)) {
            return MediaWrapper.TYPE_TORRENT;
        }
        return -1;
    }

    /** Reads a file's tags and length with the player library. */
    private static MediaWrapper read(String location) {
        Media media = new Media(VLCInstance.get(), location);
        // Works on the whole URI because only the text after the last dot is looked at.
        int type = typeOf(location);
        if (type != MediaWrapper.TYPE_TORRENT) {
            // Torrent files are not parsed; their fields are read from the unparsed Media, and any
            // negative length is stored as 0.
            media.parse();
        }
        return new MediaWrapper(location, type, media.getTitle(), media.getArtist(), media.getAlbum(),
                Math.max(0, media.getLength()));
    }

    public void removeMedia(MediaWrapper media) {
        // Removes only the database row; the file itself stays.
        MediaDatabase.getInstance().removeMedia(media.getLocation());
    }

    public ArrayList<Playlist> getPlaylists() {
        ArrayList<Playlist> playlists = new ArrayList<>();
        for (String name : MediaDatabase.getInstance().getPlaylistNames()) {
            playlists.add(new Playlist(name));
        }
        return playlists;
    }

    /** Adds the location to the playlist, which is made when it is new. */
    public void addMediaToPlaylist(String playlistName, String location) {
        MediaDatabase database = MediaDatabase.getInstance();
        // The playlist row is made first, and ignored when present, so appending to a new name
        // creates that playlist.
        database.playlistAdd(playlistName);
        database.playlistAppendItem(playlistName, location);
    }
}
