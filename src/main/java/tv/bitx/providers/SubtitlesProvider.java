package tv.bitx.providers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tv.bitx.model.SubData;

/**
 * Subtitle lists and the saving of downloaded subtitle files.
 */
public final class SubtitlesProvider {

    /** Gets a movie's subtitles keyed by language, or the error. */
    public interface SubtitlesListCallback {
        void onSuccess(Map<String, SubData> subtitles);

        void onFailure(Exception e);
    }

    private static final String[] SUB_FORMATS = {".srt", ".vtt"};

    private SubtitlesProvider() {
    }

    /** True when the URL (or name) ends in a subtitle format the app converts. */
    public static boolean isSubFormat(String url) {
        String path = url.toLowerCase(Locale.US);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        for (String format : SUB_FORMATS) {
            if (path.endsWith(format)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the subtitle of a zip download (its first subtitle entry) or of a gzip download as
     * {@code output}.
     */
    public static void unpack(InputStream in, File output, String lang) throws IOException {
        PushbackInputStream stream = new PushbackInputStream(in, 2);
        byte[] magic = new byte[2];
        int read = stream.read(magic);
        if (read > 0) {
            stream.unread(magic, 0, read);
        }
        if (read == 2 && magic[0] == 'P' && magic[1] == 'K') {
            ZipInputStream zip = new ZipInputStream(stream);
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (!entry.isDirectory() && isSubFormat(entry.getName())) {
                    save(zip, output);
                    return;
                }
            }
            throw new IOException("No " + lang + " subtitle in the archive");
        }
        save(new GZIPInputStream(stream), output);
    }

    /** Saves a plain subtitle download as {@code output}. */
    public static void parseFormatAndSave(String url, File output, String lang, InputStream in) throws IOException {
        if (!isSubFormat(url)) {
            throw new IOException("Unsupported subtitle format: " + url);
        }
        save(in, output);
    }

    private static void save(InputStream in, File output) throws IOException {
        try (OutputStream out = new FileOutputStream(output)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
