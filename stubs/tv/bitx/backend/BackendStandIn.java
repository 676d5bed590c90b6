/*
 * Stand-in for the app's backend (metadata and subtitles) and for OMDb, which can't be had here:
 * a small HTTP server on loopback that answers from the data files beside it (data/movies.json and
 * the subtitle files it names). The app reaches it through the system properties bitx.url.base
 * (http://127.0.0.1:PORT/android/) and omdb.url.base (http://127.0.0.1:PORT/omdb/).
 *
 *   GET /android/meta?name=NAME         the movie's metadata as JSON, 404 for an unknown name
 *   GET /android/subtitles?imdb_id=ID   its subtitles by language: url, encoding, format
 *   GET /android/files/FILE             a file of data/ (subtitles, images)
 *   GET /omdb/?i=ttID                   Runtime and imdbRating, as OMDb answers them
 */
package tv.bitx.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BackendStandIn implements HttpHandler {

    private final File dataDir;
    private final JSONObject movies;
    private final String base;

    private BackendStandIn(int port, File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        this.movies = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "movies.json").toPath()), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", this);
        server.start();
    }

    /** Starts the stand-in on the port (0 picks one) and points the app's settings at it. */
    public static BackendStandIn start(int port, File dataDir) throws IOException, JSONException {
        BackendStandIn backend = new BackendStandIn(port, dataDir);
        System.setProperty("bitx.url.base", backend.base + "android/");
        System.setProperty("omdb.url.base", backend.base + "omdb/");
        return backend;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if (path.startsWith("/android/files/")) {
                File file = new File(dataDir, path.substring("/android/files/".length()));
                if (file.isFile() && file.getParentFile().equals(dataDir)) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                    return;
                }
            } else if (path.equals("/android/meta")) {
                JSONObject movie = findByName(query.get("name"));
                if (movie != null) {
                    JSONObject images = new JSONObject()
                            .put("poster", base + "android/files/" + movie.getString("poster"))
                            .put("backdrop", base + "android/files/" + movie.getString("backdrop"));
                    send(exchange, 200, new JSONObject().put("title", movie.getString("title"))
                            .put("overview", movie.getString("overview"))
                            .put("imdb_id", movie.getString("imdb_id"))
                            .put("images", images).toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            } else if (path.equals("/android/subtitles")) {
                JSONObject movie = findById(query.get("imdb_id"));
                if (movie != null) {
                    JSONObject subtitles = movie.getJSONObject("subtitles");
                    JSONObject answer = new JSONObject();
                    for (Iterator<String> languages = subtitles.keys(); languages.hasNext(); ) {
                        String lang = languages.next();
                        JSONObject subtitle = subtitles.getJSONObject(lang);
                        answer.put(lang, new JSONObject().put("url", base + "android/files/" + subtitle.getString("file"))
                                .put("encoding", subtitle.getString("encoding")).put("format", "srt"));
                    }
                    send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            } else if (path.startsWith("/omdb")) {
                String id = query.get("i");
                // Only the i parameter is read, and an id matches only after its tt prefix is
                // stripped; a title lookup (t) or search (s), which OMDb serves, gets the
                // Incorrect IMDb ID answer here, and no apikey is checked, though OMDb refuses
                // requests without one.
                JSONObject movie = id != null && id.startsWith("tt") ? findById(id.substring(2)) : null;
                // A found movie gives only Title, Runtime and imdbRating, while OMDb's answer also
                // holds fields such as Year, Genre and Plot.
                JSONObject answer = movie == null
                        ? new JSONObject().put("Response", "False").put("Error", "Incorrect IMDb ID.")
                        : new JSONObject().put("Response", "True").put("Title", movie.getString("title"))
                        .put("Runtime", movie.getString("runtime")).put("imdbRating", movie.getString("rating"));
                send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject findByName(String name) throws JSONException {
        for (Iterator<String> titles = movies.keys(); name != null && titles.hasNext(); ) {
            String title = titles.next();
            if (title.equalsIgnoreCase(name.trim())) {
                return movies.getJSONObject(title).put("title", title);
            }
        }
        return null;
    }

    private JSONObject findById(String id) throws JSONException {
        for (Iterator<String> titles = movies.keys(); titles.hasNext(); ) {
            String title = titles.next();
            if (movies.getJSONObject(title).getString("imdb_id").equals(id)) {
                return movies.getJSONObject(title).put("title", title);
            }
        }
        return null;
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return parameters;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
