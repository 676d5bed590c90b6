package tv.bitx.nanohttpd;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

import tv.bitx.nanohttpd.tempfiles.ITempFileManager;

/**
 * Handles one session, i.e. parses the HTTP request and returns the response.
 */
public class ClientHandler implements Runnable {

    private final InputStream inputStream;

    private final Socket socket;

    private final NanoHTTPD server;

    /**
     * The input stream and socket belong to this handler, which closes them when it finishes.
     */
    public ClientHandler(NanoHTTPD server, InputStream inputStream, Socket socket) {
        this.server = server;
        this.inputStream = inputStream;
        this.socket = socket;
    }

    /**
     * Closes the input and socket from outside, which ends the loop in run().
     */
    public void close() {
        NanoHTTPD.safeClose(this.inputStream);
        NanoHTTPD.safeClose(this.socket);
    }

    @Override
    public void run() {
        OutputStream outputStream = null;
        try {
            outputStream = this.socket.getOutputStream();
            ITempFileManager tempFileManager = this.server.getTempFileManagerFactory().create();
            HTTPSession session = new HTTPSession(this.server, tempFileManager, this.inputStream, outputStream, this.socket.getInetAddress());
            // Keep-alive: each execute() call handles one request on the same connection until the
            // socket is closed.
            while (!this.socket.isClosed()) {
                session.execute();
            }
        } catch (Exception e) {
            // When the socket is closed by the client,
            // we throw our own SocketException
            // to break the  "keep alive" loop above. If
            // the exception was anything other
            // than the expected SocketException OR a
            // SocketTimeoutException, print the
            // stacktrace
            if (!(e instanceof SocketException && "NanoHttpd Shutdown".equals(e.getMessage())) && !(e instanceof SocketTimeoutException)) {
                NanoHTTPD.LOG.log(Level.SEVERE, "Communication with the client broken, or an bug in the handler code", e);
            }
        } finally {
            NanoHTTPD.safeClose(outputStream);
            NanoHTTPD.safeClose(this.inputStream);
            NanoHTTPD.safeClose(this.socket);
            // Tells the server's runner this handler is done. This runs even after errors, so the
            // runner is notified on every exit.
            this.server.asyncRunner.closed(this);
        }
    }
}
