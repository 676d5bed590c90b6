package tv.bitx.nanohttpd.tempfiles;

import java.io.File;
import java.io.IOException;

/**
 * Keeps the temporary files of one connection's request bodies, deleted after each request.
 */
public interface ITempFileManager {

    File createTempFile() throws IOException;

    void clear();
}
