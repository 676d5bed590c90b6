/*
 * Keeps the app's lists of video, audio and torrent extensions, each with its dot and in lower
 * case, as public arrays. Unmodifiable sets built from them at class load serve lookups. Callers
 * must pass an extension already lower-cased and starting with its dot, as ImageAdapter.isOfMode
 * does. A case-insensitive pattern built from the torrent list matches whole names and paths.
 */
package tv.bitx.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * File extensions the app recognises, each with its leading dot and in lower case.
 */
public final class Extensions {

    public static final String[] VIDEO_EXTENSIONS = {
            ".3g2", ".3gp", ".3gp2", ".3gpp", ".amv", ".asf", ".avi", ".divx", ".drc", ".dv",
            ".f4v", ".flv", ".gvi", ".gxf", ".iso", ".m1v", ".m2t", ".m2ts", ".m2v", ".m4v",
            ".mkv", ".mov", ".mp2", ".mp2v", ".mp4", ".mp4v", ".mpe", ".mpeg", ".mpeg1", ".mpeg2",
            ".mpeg4", ".mpg", ".mpv2", ".mts", ".mtv", ".mxf", ".nsv", ".nuv", ".ogm", ".ogv",
            ".ogx", ".ps", ".rec", ".rm", ".rmvb", ".tod", ".ts", ".tts", ".vob", ".vro", ".webm",
            ".wm", ".wmv", ".wtv", ".xesc"};

    public static final String[] AUDIO_EXTENSIONS = {
            ".3ga", ".a52", ".aac", ".ac3", ".adt", ".adts", ".aif", ".aifc", ".aiff", ".amr",
            ".aob", ".ape", ".awb", ".caf", ".dts", ".flac", ".it", ".m4a", ".m4b", ".m4p", ".mid",
            ".mka", ".mlp", ".mod", ".mpa", ".mp1", ".mp2", ".mp3", ".mpc", ".mpga", ".oga", ".ogg",
            ".oma", ".opus", ".ra", ".ram", ".rmi", ".s3m", ".spx", ".tta", ".voc", ".vqf", ".w64",
            ".wav", ".wma", ".wv", ".xa", ".xm"};

    public static final String[] TORRENT_EXTENSIONS = {".torrent"};

    /**
     * The arrays are declared above these fields, and static fields are set in textual order, so
     * the arrays exist when toSet reads them.
     */
    public static final Set<String> VIDEO_EXTENSIONS_SET = toSet(VIDEO_EXTENSIONS);
    public static final Set<String> AUDIO_EXTENSIONS_SET = toSet(AUDIO_EXTENSIONS);
    public static final Set<String> TORRENT_EXTENSIONS_SET = toSet(TORRENT_EXTENSIONS);

    /** Matches a whole file name or path that ends in a torrent extension. */
    public static final Pattern TORRENT_EXTENSIONS_PATTERN = createExtensionMatchingPattern(TORRENT_EXTENSIONS);

    private Extensions() {
        // Prevent instantiation.
    }

    /**
     * Returns a case-insensitive pattern that matches a whole name or path ending in one of the
     * given extensions.
     */
    public static Pattern createExtensionMatchingPattern(String[] extensions) {
        // For {".torrent"} this builds ".*(\Q.torrent\E)$", which matches "Movie.TORRENT" because
        // of CASE_INSENSITIVE.
        StringBuilder regex = new StringBuilder(".*(");
        for (int i = 0; i < extensions.length; i++) {
            if (i > 0) {
                regex.append('|');
            }
            // Quoting makes the dot literal, so ".ts" won't match "cats".
            regex.append(Pattern.quote(extensions[i]));
        }
        // DOTALL lets ".*" run across line breaks, so the match still depends only on how the text
        // ends.
        return Pattern.compile(regex.append(")$").toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    private static Set<String> toSet(String[] extensions) {
        // The copy makes each set read-only and detaches it from later writes to its array.
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(extensions)));
    }
}
