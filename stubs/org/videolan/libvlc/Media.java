/*
 * Stand-in for the player library's media (the real library is a native renderer that cannot run
 * on this JVM): it reads the media's container and streams with ffprobe, from a file or over HTTP
 * as a player would.
 */
package org.videolan.libvlc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Media {

    private final String mrl;
    private long length = -1;
    private boolean video;
    private String title;
    private String artist;
    private String album;
    private boolean parsed;

    /** The media at {@code mrl}, a file path, a file:// or an http(s) URL. */
    public Media(LibVLC libVLC, String mrl) {
        this.mrl = mrl.startsWith("file://") ? mrl.substring("file://".length()) : mrl;
        String path = this.mrl.replaceFirst("[?#].*$", "");
        title = Uri.decode(path.substring(path.lastIndexOf('/') + 1));
    }

    /** Probes the media once; this blocks while ffprobe reads it. */
    public synchronized void parse() {
        if (parsed) {
            return;
        }
        parsed = true;
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "format=duration:format_tags=title,artist,album:stream=codec_type", "-of", "json", mrl).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            if (process.waitFor() == 0) {
                JSONObject json = new JSONObject(out.toString("UTF-8"));
                JSONObject format = json.optJSONObject("format");
                if (format != null && format.has("duration")) {
                    length = Math.round(format.getDouble("duration") * 1000);
                }
                JSONObject tags = format == null ? null : format.optJSONObject("tags");
                title = tags == null ? title : tags.optString("title", title);
                artist = tags == null ? null : tags.optString("artist", null);
                album = tags == null ? null : tags.optString("album", null);
                JSONArray streams = json.optJSONArray("streams");
                for (int i = 0; streams != null && i < streams.length(); i++) {
                    String type = streams.getJSONObject(i).optString("codec_type");
                    video |= "video".equals(type);
                }
            }
        } catch (IOException | InterruptedException | JSONException e) {
            length = -1;
        }
    }

    public String getMrl() {
        return mrl;
    }

    /** The length in milliseconds, -1 before parse() or when the media could not be read. */
    public long getLength() {
        return length;
    }

    public boolean hasVideoTrack() {
        return video;
    }

    public String getTitle() {
        return title;
    }

    /** The artist tag, or null. */
    public String getArtist() {
        return artist;
    }

    /** The album tag, or null. */
    public String getAlbum() {
        return album;
    }

    public Uri getUri() {
        return mrl.contains("://") ? Uri.parse(mrl) : Uri.fromFile(new File(mrl));
    }
}
