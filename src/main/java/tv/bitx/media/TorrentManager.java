/*
 * Keeps per-torrent values (source, poster, thumbnail, seed count, an ID string) in separate
 * private SharedPreferences files, each keyed by torrent name, and manages a deferred list of
 * paths to delete. scheduleTorrentFilesDeletion appends paths to a comma-separated string in
 * VLCApplication.preferences. deleteScheduledFiles later reads that string on a background thread,
 * deletes each path with deleteRecursively and resets the list to only the failed paths. It then
 * asks MediaLibrary to reload on the main thread. One shared instance is handed out through
 * getInstance.
 */
package tv.bitx.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.videolan.vlc.VLCApplication;
import org.videolan.vlc.media.MediaLibrary;

import tv.bitx.util.BitXLog;

public class TorrentManager {

    private static TorrentManager instance;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static TorrentManager getInstance() {
        if (instance == null) {
            instance = new TorrentManager();
        }
        return instance;
    }

    /**
     * The torrent name is the key, so saving again for the same name replaces the earlier value.
     * apply() writes to disk asynchronously while the in-memory value is visible at once.
     */
    public void saveTorrentSource(Context context, String torrentName, String torrentSource) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("tv.bitx.media.TORRENT_SOURCE_PREFERENCE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(torrentName, torrentSource);
        editor.apply();

        BitXLog.d("share_url", "Share url saved name: " + torrentName + " Source: " + torrentSource);
    }

    /**
     * Returns null when nothing was saved for this name; the preference is read twice, once for
     * the log and once for the result.
     */
    public String loadTorrentSource(Context context, String torrentName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("tv.bitx.media.TORRENT_SOURCE_PREFERENCE_KEY", Context.MODE_PRIVATE);
        BitXLog.d("share_url", "Share url loaded name: " + torrentName + " Source: " + sharedPreferences.getString(torrentName, null));
        return sharedPreferences.getString(torrentName, null);
    }

    public void saveTorrentPoster(Context context, String torrentName, String imageUrl) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("tv.bitx.media.TORRENT_SOURCE_POSTER_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(torrentName, imageUrl);
        editor.apply();

        BitXLog.d("thumbnail", "Torrent: " + torrentName + " Thumbnail: " + imageUrl);
    }

    /**
     * Reads the poster file written by saveTorrentPoster, which is separate from the thumbnail
     * file, so the two values for one torrent never overwrite each other.
     */
    public String loadPoster(Context context, String torrentName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("tv.bitx.media.TORRENT_SOURCE_POSTER_KEY", Context.MODE_PRIVATE);
        BitXLog.d("Thumbnail load", "Torrent: " + torrentName + " Thumbnail: " + sharedPreferences.getString(torrentName, null));
        return sharedPreferences.getString(torrentName, null);
    }

    public void saveTorrentThumbnail(Context context, String torrentName, String imageUrl) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("tv.bitx.media.TORRENT_SOURCE_THUBNAIL_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(torrentName, imageUrl);
        editor.apply();

        BitXLog.d("thumbnail", "Torrent: " + torrentName + " Thumbnail: " + imageUrl);
    }

    public String loadThumbnail(Context context, String torrentName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("tv.bitx.media.TORRENT_SOURCE_THUBNAIL_KEY", Context.MODE_PRIVATE);
        BitXLog.d("Thumbnail load", "Torrent: " + torrentName + " Thumbnail: " + sharedPreferences.getString(torrentName, null));
        return sharedPreferences.getString(torrentName, null);
    }

    /**
     * Reads an int from its own preference file and returns 0 when no count is stored for the
     * name.
     */
    public int loadNumSeeds(Context context, String torrentName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("tv.bitx.media.TORRENT_NUM_SEEDS_KEY", Context.MODE_PRIVATE);
        BitXLog.d("Thumbnail load", "Torrent: " + torrentName + " Seeds: " + sharedPreferences.getInt(torrentName, 0));
        return sharedPreferences.getInt(torrentName, 0);
    }

    public void saveTorrentIMDB_ID(Context context, String torrentName, String id) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("tv.bitx.media.TORRENT_SOURCE_IMDB_ID_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(torrentName, id);
        editor.apply();

        BitXLog.d("thumbnail", "Torrent: " + torrentName + " Thumbnail: " + id);
    }

    public String loadIMDB_ID(Context context, String torrentName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("tv.bitx.media.TORRENT_SOURCE_IMDB_ID_KEY", Context.MODE_PRIVATE);
        BitXLog.d("Thumbnail load", "Torrent: " + torrentName + " Thumbnail: " + sharedPreferences.getString(torrentName, null));
        return sharedPreferences.getString(torrentName, null);
    }

    /**
     * The work runs on a new thread that first waits one second, so the call returns at once; an
     * interrupt during the wait skips the whole pass.
     */
    public void deleteScheduledFiles() {
        Thread deleteThread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(1000);
                    final String filesToDelete = VLCApplication.preferences.getString("tv.bitx.media.TORRENT_FILES_DELETE_KEY", "");
                    BitXLog.d("deleteScheduledFiles", "Files to delete: " + filesToDelete);
                    // An empty list means nothing is scheduled, so neither the preference nor the
                    // media library is touched.
                    if (!filesToDelete.isEmpty()) {
                        List<String> filesToBeDeleted = new ArrayList<>(Arrays.asList(filesToDelete.split(",")));

                        boolean allDeleted = true;
                        ArrayList<String> failedFiles = new ArrayList<>();
                        if (filesToBeDeleted.size() > 0) {
                            for (String file : filesToBeDeleted) {
                                BitXLog.d("deleteScheduledFiles", "Deleting: " + file);
                                boolean result = deleteRecursively(new File(file));
                                BitXLog.d("deleteScheduledFiles", "Result: " + result );
                                if (!result) {
                                    failedFiles.add(file);
                                }
                                // allDeleted stays true only if every entry was deleted.
                                allDeleted = result && allDeleted;
                            }
                        }

                        // The list is cleared before failures are rescheduled. apply() updates the
                        // in-memory value at once, so scheduleTorrentFilesDeletion reads "" and
                        // the stored list keeps only the failed paths; e.g. "a,b,c" with b failing
                        // becomes "b".
                        SharedPreferences.Editor editor = VLCApplication.preferences.edit();
                        editor.putString("tv.bitx.media.TORRENT_FILES_DELETE_KEY", "");
                        editor.apply();
                        if (allDeleted) {
                            BitXLog.d("deleteScheduledFiles", "All files deleted");
                        } else {
                            BitXLog.d("deleteScheduledFiles", "Not all files delted");
                            if (failedFiles.size() > 0) {
                                scheduleTorrentFilesDeletion(failedFiles);
                            }
                        }

                        // The reload is posted to the main looper after every entry was tried,
                        // whether or not all deletions succeeded.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                MediaLibrary.getInstance().loadMediaItems();
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        deleteThread.start();
    }

    /**
     * The stored list is split only to test membership, so a path already stored is not added
     * twice. Duplicates within torrentFiles are checked against the original list only, so each
     * copy is appended.
     */
    public void scheduleTorrentFilesDeletion(List<String> torrentFiles) {
        String filesToDelete = VLCApplication.preferences.getString("tv.bitx.media.TORRENT_FILES_DELETE_KEY", "");
        List<String> filesToBeDeleted = new ArrayList<>(Arrays.asList(filesToDelete.split(",")));
        for (String torrentFile : torrentFiles) {
            if (!filesToBeDeleted.contains(torrentFile)) {
                // A comma is added unless the string already ends with one. For the empty list,
                // lastIndexOf gives -1 and length-1 is also -1, so "" plus "x" becomes "x", while
                // "a" plus "x" becomes "a,x".
                if (filesToDelete.lastIndexOf(",") != (filesToDelete.length() - 1) ) {
                    filesToDelete += ",";
                }
                filesToDelete += torrentFile;
            }
        }
        SharedPreferences.Editor editor = VLCApplication.preferences.edit();
        editor.putString("tv.bitx.media.TORRENT_FILES_DELETE_KEY", filesToDelete);
        editor.apply();
        BitXLog.d("deleteScheduledFiles", "Scheduled deletion for: " + filesToDelete);
    }

    /**
     * Deletes a file, or a directory after its whole subtree. It returns true only when every
     * delete succeeded, and a null argument returns false.
     */
    private boolean deleteRecursively(File dir)
    {
        boolean result = true;
        if (dir != null) {
            try{
                if (dir.isDirectory())
                {
                    // every child is attempted, even after a failure
                    for (File child : dir.listFiles())
                    {
                        result = deleteRecursively(child) && result;
                    }
                }
            } catch (Exception e) {
                // An exception while listing or walking children, such as a null listing, returns
                // false without trying to delete dir itself.
                return false;
            }
            // delete() is tried even when a child failed, and it fails for a directory that still
            // has contents.
            result = dir.delete() && result; // Delete the file
        } else {
            result = false;
        }
        return result;
    }
}
