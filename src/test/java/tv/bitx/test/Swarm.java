/*
 * Runs a BitTorrent swarm on loopback for tests. The constructor starts an HTTP tracker, writes a
 * .torrent for the given content that announces to it, and starts a jlibtorrent session that seeds
 * that content. Peers that announce learn of each other through the tracker's per-torrent port
 * table. magnet gives a link naming the same tracker, and close stops the seeder and then the
 * tracker.
 */
package tv.bitx.test;

import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.TorrentBuilder;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A swarm on loopback: a small HTTP tracker and a seeding jlibtorrent session for a .torrent made
 * from local content (a file or a folder).
 */
public final class Swarm implements AutoCloseable {

    private final HttpServer tracker;
    private final SessionManager seeder = new SessionManager();
    /**
     * Ports of peers that have announced, keyed by the info hash as sent and lower-cased. Every
     * peer is taken to be on 127.0.0.1.
     */
    private final Map<String, Map<Integer, Boolean>> peers = new ConcurrentHashMap<>();
    public final File torrentFile;
    public final TorrentInfo info;
    public final String announce;
    /** The seeder's handle of the torrent (e.g. to limit its upload rate). */
    public final TorrentHandle seeding;

    public Swarm(File content, File torrentFile) throws Exception {
        // Port 0 lets the system choose a free port, which is read back below for the announce
        // URL.
        tracker = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tracker.createContext("/announce", exchange -> {
            String infoHash = null;
            int port = 0;
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                if (pair.startsWith("info_hash=")) {
                    // The hash stays percent-encoded as sent, and lower-casing keeps one torrent's
                    // key from depending on the case of its escapes.
                    infoHash = pair.substring(10).toLowerCase();
                } else if (pair.startsWith("port=")) {
                    port = Integer.parseInt(pair.substring(5));
                }
            }
            // A request without info_hash is filed under the key "null".
            Map<Integer, Boolean> known = peers.computeIfAbsent(String.valueOf(infoHash), k -> new ConcurrentHashMap<>());
            ByteArrayOutputStream compact = new ByteArrayOutputStream();
            for (int other : known.keySet()) {
                if (other != port) {
                    // Each peer takes six bytes, the IPv4 address then the port with its high byte
                    // first: port 6881 gives 26 and 225.
                    compact.write(new byte[]{127, 0, 0, 1, (byte) (other >> 8), (byte) other});
                }
            }
            // The announcing peer is added only after the list is built, so it never receives its
            // own port.
            known.put(port, true);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // A bencoded dictionary that asks for a new announce every 2 seconds and carries the
            // peers as one byte string, six bytes per peer.
            body.write(("d8:intervali2e5:peers" + compact.size() + ":").getBytes(StandardCharsets.US_ASCII));
            compact.writeTo(body);
            body.write('e');
            exchange.sendResponseHeaders(200, body.size());
            try (OutputStream out = exchange.getResponseBody()) {
                body.writeTo(out);
            }
        });
        tracker.start();
        announce = "http://127.0.0.1:" + tracker.getAddress().getPort() + "/announce";
        this.torrentFile = torrentFile;
        Files.write(torrentFile.toPath(), new TorrentBuilder().path(content).pieceSize(32 * 1024)
                .addTracker(announce).generate().entry().bencode());
        info = new TorrentInfo(torrentFile);
        seeder.start();
        // Saving into the content's parent folder points the session at the existing data, which
        // it then seeds.
        seeder.download(info, content.getParentFile());
        seeding = seeder.find(info.infoHash());
        // Resuming the auto-managed handle sets the torrent running, so the seeder announces and
        // uploads.
        seeding.setAutoManaged(true);
        seeding.resume();
    }

    /** A magnet link of the torrent that names this swarm's tracker. */
    public String magnet() throws Exception {
        // The tracker URL is URL-encoded and appended as a tr parameter.
        return info.makeMagnetUri() + "&tr=" + URLEncoder.encode(announce, "UTF-8");
    }

    @Override
    public void close() {
        seeder.stop();
        tracker.stop(0);
    }
}
