package tv.bitx.nanohttpd.tempfiles;

/**
 * A connection's temporary-file manager. Request bodies are skipped, so it keeps no files.
 */
public interface ITempFileManager {
}
