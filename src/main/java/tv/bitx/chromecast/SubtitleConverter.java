package tv.bitx.chromecast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;

import tv.bitx.util.Utils;

/**
 * Convert subtitle files to .vtt
 *
 */
public class SubtitleConverter {

    /**
     * Created lazily without synchronization; the converter has no other fields.
     */
    private static SubtitleConverter instance = null;

    public static SubtitleConverter getInstance() {
        if (instance == null) {
            instance = new SubtitleConverter();
        }
        return instance;
    }

    /**
     * Converts input file {@code input} to .vtt
     * @param input subtitles file
     * @param outputPath directory for the output file
     * @return vtt file
     * @throws IOException
     */
    public File convert(File input, File outputPath, String charsetName) throws IOException {
        File result = null;
        String inputName = input.getName();
        // The name must contain a '.'. With none, lastIndexOf gives -1, so ext is the whole name
        // and the next substring throws.
        String ext = inputName.substring(inputName.lastIndexOf('.') + 1);
        String nameWithoutExtension = inputName.substring(0, inputName.lastIndexOf('.'));
        // e.g. "movie.srt" with outputPath "/out" gives "/out/movie.vtt".
        String outputFileName = outputPath + "/" + nameWithoutExtension + ".vtt";
        // Only .srt and .vtt are handled; any other extension returns null and writes nothing.
        switch (ext) {
            case "srt":
                result = convertSrtToVtt(input, outputFileName, charsetName);
                break;
            case "vtt":
                // Already WebVTT, so it is copied unchanged under the output name, and charsetName
                // is not used.
                result = new File(outputFileName);
                Utils.copy(input, result);
        }
        return result;
    }

    /**
     * Converts input .srt file to .vtt
     * @param input .srt subtitles file
     * @param charsetName charset of the file
     * @param outputFileName full name of the output file e.g. /output/path/videoname.vtt
     * @return vtt file
     * @throws IOException
     */
    private File convertSrtToVtt(File input, String outputFileName, String charsetName) throws IOException {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        String line = null;
        File outputFile = new File(outputFileName);

        try {
            // The input is decoded with the given charset, and the output is always written as
            // UTF-8.
            String text = Utils.inputstreamToCharsetString(new FileInputStream(input), charsetName);
            reader = new BufferedReader(new StringReader(text));
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"));
            // headers
            writer.write("WEBVTT FILE");
            writer.write('\n');
            writer.write('\n');

            // Each pass reads one SRT cue: index line, timing line, text lines, then a blank
            // separator. The index is kept and serves as the cue identifier.
            while ((line = reader.readLine()) != null) {
                writer.write(line);
                writer.write('\n');
                // replace comma to dot
                String time = reader.readLine().replaceAll(",", ".");
                writer.write(time);
                writer.write('\n');
                StringBuilder cueText = new StringBuilder();
                cueText.append(reader.readLine()); // text
                String nextLine;
                // read all lines of text, up to a blank line or the end of the file
                while ((nextLine = reader.readLine()) != null && !nextLine.equals("")) {
                    cueText.append(" ");
                    cueText.append(nextLine);
                }
                writer.write(cueText.toString());
                writer.write('\n');
                writer.write('\n');
            }
        } catch (NullPointerException ignored) {
            // input ended in the middle of a cue
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                // Runs even when input ended mid-cue, so the cues written so far reach the file.
                writer.flush();
                writer.close();
            }
        }
        return outputFile;
    }
}
