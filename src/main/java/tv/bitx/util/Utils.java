package tv.bitx.util;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.bitx.chromecast.CommonRemoteMediaListener;

/**
 * Common helpers for names, sizes, times and streams.
 */
public final class Utils {

    /** A year from 1900 to 2099 standing alone among the words of a name. */
    private static final Pattern YEAR_PATTERN = Pattern.compile("(^|[\\s(\\[])((19|20)\\d{2})(?=$|[\\s)\\]])");

    /** The Cast players that the common listener already hears. */
    private static final Set<RemoteMediaClient> listenedClients =
            Collections.newSetFromMap(new WeakHashMap<RemoteMediaClient, Boolean>());

    private Utils() {
        // Prevent instantiation.
    }

    /**
     * Turns a torrent's file name or path into a readable title: the last path segment without
     * its extension, with dots, underscores and runs of spaces made single spaces.
     * e.g. "/x/The.Big_Movie.2014.720p.mkv" gives "The Big Movie 2014 720p".
     */
    public static String normalizeTorrentFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot > 0 && name.length() - dot <= 9) {
            name = name.substring(0, dot);
        }
        return name.replaceAll("[._+]", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Cuts a title at its first year, so that what follows (quality, group) goes too.
     * e.g. "The Big Movie 2014 720p" gives "The Big Movie". A title without a year stays whole,
     * and so does one that starts with its year.
     */
    public static String stripYearAndAllAfter(String name) {
        if (name == null) {
            return null;
        }
        Matcher matcher = YEAR_PATTERN.matcher(name);
        if (matcher.find() && matcher.start(2) > 0) {
            return name.substring(0, matcher.start(2)).replaceAll("[\\s(\\[]+$", "");
        }
        return name;
    }

    /** Makes the first letter of each word upper case: "the big movie" gives "The Big Movie". */
    public static String capitalize(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            result.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return result.toString();
    }

    /** A byte count for people: 512 gives "512 B", 1536 gives "1.5 KB", 3145728 gives "3.0 MB". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /** A duration as text, e.g. 5400000 gives "1h30min". */
    public static String formatMillis(long millis) {
        return formatMillis(millis, true);
    }

    /**
     * A duration in milliseconds as "1h30min" ({@code text}) or as a clock, "1:30:00" or "4:05"
     * under an hour.
     */
    public static String formatMillis(long millis, boolean text) {
        String sign = millis < 0 ? "-" : "";
        long seconds = Math.abs(millis) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (text) {
            if (hours > 0) {
                return sign + hours + "h" + String.format(Locale.US, "%02d", minutes) + "min";
            }
            return minutes > 0 ? sign + minutes + "min" : sign + seconds + "s";
        }
        if (hours > 0) {
            return String.format(Locale.US, "%s%d:%02d:%02d", sign, hours, minutes, seconds);
        }
        return String.format(Locale.US, "%s%d:%02d", sign, minutes, seconds);
    }

    /** The name or path without its last extension: "/a/seg12.mp4" gives "/a/seg12". */
    public static String getNameWithoutExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > name.lastIndexOf('/') ? name.substring(0, dot) : name;
    }

    /**
     * Loads the media on the Cast device, from {@code positionMs}, and opens the expanded
     * controller that the Cast options name.
     */
    public static void loadExpandedController(Activity activity, RemoteMediaClient client, MediaInfo info,
                                              boolean autoplay, int positionMs) {
        if (listenedClients.add(client)) {
            client.addListener(new CommonRemoteMediaListener(activity.getApplicationContext()));
        }
        client.load(info, autoplay, positionMs);
        String controller = CastContext.getSharedInstance(activity).getCastOptions()
                .getCastMediaOptions().getExpandedControllerActivityClassName();
        activity.startActivity(new Intent().setClassName(activity, controller));
    }

    /** Copies a file, replacing {@code destination}. */
    public static void copy(File source, File destination) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Reads the whole stream, closes it and decodes it with the given charset. */
    public static String inputstreamToCharsetString(InputStream in, String charsetName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out);
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), charsetName);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
