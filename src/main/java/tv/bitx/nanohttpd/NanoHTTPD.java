package tv.bitx.nanohttpd;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import tv.bitx.nanohttpd.request.Method;
import tv.bitx.nanohttpd.response.Response;
import tv.bitx.nanohttpd.response.Status;
import tv.bitx.nanohttpd.tempfiles.ITempFileManager;

/**
 * A small HTTP server: one thread accepts connections and each connection runs in its own
 * ClientHandler thread. Subclasses answer by overriding serve(IHTTPSession) or
 * serve(uri, method, headers, parms, files).
 */
public abstract class NanoHTTPD {

    public static final Logger LOG = Logger.getLogger(NanoHTTPD.class.getName());

    /** Read timeout of a connection that waits for its next request. */
    private static final int SOCKET_READ_TIMEOUT = 30000;

    private final int myPort;
    private volatile ServerSocket myServerSocket;
    private Thread myThread;

    /** Runs the connections' handlers; ClientHandler tells it when one ends. */
    public final AsyncRunner asyncRunner = new AsyncRunner();

    public NanoHTTPD(int port) {
        this.myPort = port;
    }

    /** Binds the port (0 picks a free one) and starts accepting connections. */
    public void start() throws IOException {
        final ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(myPort));
        myServerSocket = serverSocket;
        myThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        Socket socket = serverSocket.accept();
                        socket.setSoTimeout(SOCKET_READ_TIMEOUT);
                        asyncRunner.exec(new ClientHandler(NanoHTTPD.this, socket.getInputStream(), socket));
                    } catch (IOException e) {
                        LOG.log(Level.FINE, "Accept ended", e);
                    }
                }
            }
        }, "NanoHttpd Main Listener");
        myThread.setDaemon(true);
        myThread.start();
    }

    /** Closes the port and every open connection. */
    public void stop() {
        safeClose(myServerSocket);
        asyncRunner.closeAll();
        if (myThread != null) {
            try {
                myThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isAlive() {
        return myServerSocket != null && !myServerSocket.isClosed() && myThread != null && myThread.isAlive();
    }

    public final int getListeningPort() {
        return myServerSocket == null ? -1 : myServerSocket.getLocalPort();
    }

    public TempFileManagerFactory getTempFileManagerFactory() {
        return new TempFileManagerFactory();
    }

    /**
     * Answers a request; by default hands it on to serve(uri, method, headers, parms, files), with
     * no files, since request bodies are skipped.
     */
    public Response serve(IHTTPSession session) {
        return serve(session.getUri(), session.getMethod(), session.getHeaders(), session.getParms(),
                Collections.<String, String>emptyMap());
    }

    /** Answers a request; by default 404. */
    public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms,
                          Map<String, String> files) {
        return Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "Not Found");
    }

    public static void safeClose(Object closeable) {
        try {
            if (closeable instanceof Closeable) {
                ((Closeable) closeable).close();
            } else if (closeable instanceof Socket) {
                ((Socket) closeable).close();
            } else if (closeable instanceof ServerSocket) {
                ((ServerSocket) closeable).close();
            }
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Could not close", e);
        }
    }

    /** Runs each connection's handler on a daemon thread and keeps the open ones. */
    public static class AsyncRunner {
        private final List<ClientHandler> running = Collections.synchronizedList(new ArrayList<ClientHandler>());

        public void exec(ClientHandler handler) {
            running.add(handler);
            Thread thread = new Thread(handler, "NanoHttpd Request Processor");
            thread.setDaemon(true);
            thread.start();
        }

        public void closed(ClientHandler handler) {
            running.remove(handler);
        }

        public void closeAll() {
            for (ClientHandler handler : new ArrayList<>(running)) {
                handler.close();
            }
        }
    }

    /** Makes each connection's temporary-file manager. */
    public static class TempFileManagerFactory {
        public ITempFileManager create() {
            return new ITempFileManager() {
            };
        }
    }
}
