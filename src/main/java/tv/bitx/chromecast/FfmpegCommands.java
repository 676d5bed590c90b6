/*
 * Builds FFmpeg argument lists as single strings with a tab after every token. Callers split on
 * the tab to get back an argument array, so a path containing spaces stays one argument.
 * getCreateHlsPlaylistCommand combines fixed video options, the preset from getPresetByName and
 * the audio options from addFdkAacConversion into one segmenting transcode. getInformationCommand
 * gives a probe of a single input, and getFFmpegFilesDir picks the directory where segments and
 * the playlist are written.
 */
package tv.bitx.chromecast;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import tv.bitx.util.BitXLog;

public class FfmpegCommands {

    /**
     * Every token, the last one included, is followed by a tab. That lets
     * getCreateHlsPlaylistCommand append the result mid-command without adding a separator of its
     * own. The tokens select libfdk_aac audio at 48k with 2 channels.
     */
    public static String addFdkAacConversion() {
        StringBuilder builder = new StringBuilder();
        builder.append("-c:a");
        builder.append("\t");
        builder.append("libfdk_aac");
        builder.append("\t");
        builder.append("-b:a");
        builder.append("\t");
        builder.append("48k");
        builder.append("\t");
        builder.append("-ac");
        builder.append("\t");
        builder.append("2");
        builder.append("\t");
        return builder.toString();
    }

    /**
     * Uses the app's external files directory when external storage is mounted, and the internal
     * files directory otherwise. NotificationService both writes segments and deletes them through
     * this method, so both sides resolve to the same directory.
     */
    public static File getFFmpegFilesDir(Context context) {
        boolean storageMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        return storageMounted ? context.getExternalFilesDir(null) : context.getFilesDir();
    }



    public static String getCreateHlsPlaylistCommand(
        String videoPath,
        File outputFile,
        String absolutePath,
        String filenameWithoutExtension,
        int transcodedTime) {
        StringBuilder builder = new StringBuilder();
        builder.append("-y");
        builder.append("\t");
        builder.append("-i");
        builder.append("\t");
        builder.append(videoPath);
        builder.append("\t");
        builder.append("-c:v");
        builder.append("\t");
        builder.append("libx264");
        builder.append("\t");
        builder.append("-r");
        builder.append("\t");
        builder.append("24000/1001");
        builder.append("\t");
        builder.append("-g");
        builder.append("\t");
        builder.append("48");
        builder.append("\t");
        builder.append("-threads");
        builder.append("\t");
        builder.append("0");
        builder.append("\t");
        builder.append("-pix_fmt");
        builder.append("\t");
        builder.append("yuv420p");
        builder.append("\t");
        builder.append("-preset");
        builder.append("\t");
        builder.append(getPresetByName(videoPath));
        builder.append("\t");
        builder.append(addFdkAacConversion());
        builder.append("-flags");
        builder.append("\t");
        builder.append("-global_header");
        builder.append("\t");
        builder.append("-map");
        builder.append("\t");
        builder.append("0:0");
        builder.append("\t");
        builder.append("-map");
        builder.append("\t");
        builder.append("0:1");
        builder.append("\t");
        builder.append("-f");
        builder.append("\t");
        builder.append("segment");
        builder.append("\t");
        builder.append("-segment_time");
        builder.append("\t");
        builder.append("6");
        builder.append("\t");
        builder.append("-segment_list_size");
        builder.append("\t");
        builder.append("0");
        builder.append("\t");
        // -segment_list writes the playlist to outputFile, and -segment_list_size 0 keeps every
        // segment listed in it.
        builder.append("-segment_list");
        builder.append("\t");
        builder.append(outputFile.getAbsolutePath());
        builder.append("\t");
        builder.append("-segment_format");
        builder.append("\t");
        builder.append("mpegts");
        builder.append("\t");
        // FFmpeg replaces %d with the segment number, so input movie in directory D gives
        // D/movie_0.mp4, D/movie_1.mp4 and so on. Each segment is 6 seconds per -segment_time and
        // is written as mpegts despite the .mp4 suffix; deleteMp4Segments removes the files by
        // that suffix.
        builder.append(absolutePath + "/" + filenameWithoutExtension + "_%d.mp4");
        builder.append("\t");
        BitXLog.d("COMMAND", builder.toString());
        return builder.toString();
    }





    /**
     * Only an input is given, so FFmpeg reports the input's header details, such as the Duration,
     * Video and Audio lines. NotificationService scans those lines in its progress callbacks.
     */
    public static String getInformationCommand(File inputFile) {
        StringBuilder builder = new StringBuilder();
        builder.append("-i");
        builder.append("\t");
        builder.append(inputFile.getAbsolutePath());
        builder.append("\t");
        return builder.toString();
    }


    /**
     * Ignores its argument and returns ultrafast for every input.
     */
    public static String getPresetByName(String preset) {
        return "ultrafast";
    }
}
