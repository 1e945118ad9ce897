/*
 * Stand-in for the news API (news-api.example) and the sites of the newspapers, which can't be had here: a small HTTP
 * server on 127.0.0.1. /api/newspapers answers the newspapers of a data file, filtered by country (cc), with their
 * feeds only when include=feeds, and 401 without the right Basic auth; any other path answers the file at that path
 * of the data folder (logos, feeds, images). The app reaches it through the JVM's http.proxyHost and http.proxyPort.
 */
package newsapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NewsApiServer implements HttpHandler {

    private final HttpServer server;

    private final File dataFile;

    private final File folder;

    private final String authorization;

    /**
     * Starts the server on a free port of 127.0.0.1.
     *
     * @param dataFile the newspapers, as {"data": [{"id", "cc", "name", "logo", "url", "updated_at", "feeds": {"data": [{"id", "name", "url"}]}}]}.
     * @param folder   the files of the other paths.
     * @param user     the user and password that the Basic auth must carry.
     */
    public NewsApiServer(File dataFile, File folder, String user, String password) throws IOException {
        this.dataFile = dataFile;
        this.folder = folder;
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ':' + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Points the JVM's http proxy at this server. */
    public void setAsHttpProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        if ("/api/newspapers".equals(path)) {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization")))
                send(exchange, 401, null, new byte[0]);
            else
                send(exchange, 200, "application/json", newspapers(exchange.getRequestURI().getRawQuery()));
            return;
        }

        final File file = new File(folder, path);
        if (!file.isFile()) {
            send(exchange, 404, null, new byte[0]);
            return;
        }
        final SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Last-Modified", httpDate.format(new Date(file.lastModified())));
        send(exchange, 200, URLConnection.guessContentTypeFromName(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private byte[] newspapers(String query) throws IOException {
        String cc = null;
        boolean includeFeeds = false;
        if (query != null)
            for (String parameter : query.split("&")) {
                if (parameter.startsWith("cc="))
                    cc = parameter.substring(3);
                else if (parameter.startsWith("include="))
                    includeFeeds = parameter.substring(8).contains("feeds");
            }

        final JsonArray result = new JsonArray();
        final String json = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        for (JsonElement element : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("data")) {
            final JsonObject newspaper = element.getAsJsonObject();
            if (cc != null && !cc.equalsIgnoreCase(newspaper.get("cc").getAsString()))
                continue;
            if (!includeFeeds)
                newspaper.remove("feeds");
            result.add(newspaper);
        }
        final JsonObject answer = new JsonObject();
        answer.add("data", result);
        return answer.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null)
            exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
