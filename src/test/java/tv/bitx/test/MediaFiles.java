package tv.bitx.test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Makes small media files for the tests with Debian's ffmpeg. */
public final class MediaFiles {

    private MediaFiles() {
    }

    /** A test-pattern video with a tone, as MPEG-4 video and AAC in an .mp4 unless the codecs are given. */
    public static File video(File out, double seconds, String... codecs) {
        List<String> args = new ArrayList<>(Arrays.asList("-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=96x64:rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds));
        args.addAll(codecs.length > 0 ? Arrays.asList(codecs) : Arrays.asList("-c:v", "mpeg4", "-c:a", "aac"));
        args.add("-shortest");
        return run(out, args);
    }

    /** A tone of the given length. */
    public static File audio(File out, double seconds) {
        return run(out, Arrays.asList("-f", "lavfi", "-i", "sine=frequency=660:duration=" + seconds));
    }

    private static File run(File out, List<String> args) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error"));
        command.addAll(args);
        command.add(out.getPath());
        try {
            Process process = new ProcessBuilder(command).inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IllegalStateException("ffmpeg failed for " + out);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out;
    }
}
