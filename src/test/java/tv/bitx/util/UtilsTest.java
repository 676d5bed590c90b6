/*
 * Checks the Utils helpers that turn torrent file names into titles, format sizes and times, and
 * strip extensions, plus the Extensions patterns and sets. Each check is one worked input and
 * output.
 */
package tv.bitx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void torrentNamesBecomeTitles() {
        // The folder and ".mkv" are dropped, and both dots and underscores become spaces.
        assertEquals("The Big Movie 2014 720p", Utils.normalizeTorrentFileName("/x/The.Big_Movie.2014.720p.mkv"));
        assertEquals("The Big Movie", Utils.stripYearAndAllAfter("The Big Movie 2014 720p"));
        // A year in parentheses also starts the cut, and the bracketed tag after it goes too.
        assertEquals("The Big Movie", Utils.stripYearAndAllAfter("The Big Movie (2014) [HD]"));
        // A title that is only a year is kept, and a title without a year is unchanged.
        assertEquals("2012", Utils.stripYearAndAllAfter("2012"));
        assertEquals("Blade Runner", Utils.stripYearAndAllAfter("Blade Runner"));
        assertEquals("The Big Movie", Utils.capitalize("the big movie"));
    }

    @Test
    public void sizesAndTimesAreFormatted() {
        assertEquals("512 B", Utils.formatSize(512));
        // Units step by 1024 with one decimal: 1536 / 1024 = 1.5. Below 1024 the size shows as
        // whole bytes.
        assertEquals("1.5 KB", Utils.formatSize(1536));
        assertEquals("3.0 MB", Utils.formatSize(3 * 1024 * 1024));
        // 142 min is 2 h 22 min. With false, 5,405,000 ms is 1 h 30 min 5 s, written as clock
        // time.
        assertEquals("2h22min", Utils.formatMillis(142 * 60000L));
        assertEquals("1:30:05", Utils.formatMillis(5405000L, false));
        assertEquals("4:05", Utils.formatMillis(245000L, false));
        assertEquals("/a/seg12", Utils.getNameWithoutExtension("/a/seg12.mp4"));
        // A dot in a folder name is not taken as an extension.
        assertEquals("/a.b/seg", Utils.getNameWithoutExtension("/a.b/seg"));
    }

    @Test
    public void extensionsMatchWholeNamesInAnyCase() {
        // Case is ignored, and the whole name must end in the extension, so ".part" after it
        // fails.
        assertTrue(Extensions.TORRENT_EXTENSIONS_PATTERN.matcher("/sdcard/Movie.TORRENT").matches());
        assertFalse(Extensions.TORRENT_EXTENSIONS_PATTERN.matcher("/sdcard/movie.torrent.part").matches());
        assertTrue(Extensions.createExtensionMatchingPattern(Extensions.AUDIO_EXTENSIONS).matcher("a/b.Mp3").matches());
        assertFalse(Extensions.createExtensionMatchingPattern(Extensions.VIDEO_EXTENSIONS).matcher("b.mp3").matches());
        assertTrue(Extensions.VIDEO_EXTENSIONS_SET.contains(".mkv"));
        // Set entries carry their leading dot.
        assertFalse(Extensions.AUDIO_EXTENSIONS_SET.contains("mp3"));
    }
}
