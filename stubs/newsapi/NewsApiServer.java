/*
 * Stand-in for the news API (news-api.example) and the sites of the newspapers, which can't be had here: a small HTTP
 * and HTTPS server on 127.0.0.1. /api/newspapers answers the newspapers of a data file, filtered by country (cc), with
 * their feeds only when include=feeds, and 401 without the right Basic auth or over plain HTTP; any other path answers
 * the file at that path of the data folder (logos, feeds, images). The app reaches it through the JVM's http and https
 * proxies: HTTP requests come to the HTTP server, and each CONNECT to its tunnel gets a tunnel to the HTTPS server,
 * whose certificate for news-api.example the JDK's keytool makes and the JVM is told to trust.
 */
package newsapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class NewsApiServer implements HttpHandler {

    private static final char[] KEY_STORE_PASSWORD = "news-api".toCharArray();

    /** The key and certificate for news-api.example, made once. */
    private static KeyStore keyStore;

    private final HttpServer server;

    private final HttpsServer httpsServer;

    private final ServerSocket tunnel;

    private final SSLContext sslContext;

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
        try {
            sslContext = SSLContext.getInstance("TLS");
            final KeyStore store = keyStore();
            final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, KEY_STORE_PASSWORD);
            final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            sslContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        httpsServer.createContext("/", this);
        httpsServer.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final Thread tunnels = new Thread(this::acceptTunnels);
        tunnels.setDaemon(true);
        tunnels.start();
    }

    /** Makes the key and certificate for news-api.example with the JDK's keytool, once. */
    private static synchronized KeyStore keyStore() throws IOException, GeneralSecurityException {
        if (keyStore == null) {
            final File file = File.createTempFile("news-api", ".p12");
            file.deleteOnExit();
            if (!file.delete())
                throw new IOException("Can't make " + file);
            final Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12",
                    "-storepass", new String(KEY_STORE_PASSWORD), "-alias", "news-api", "-keyalg", "EC",
                    "-dname", "CN=news-api.example", "-ext", "SAN=dns:news-api.example", "-validity", "30")
                    .redirectErrorStream(true).start();
            final String said = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            try {
                if (keytool.waitFor() != 0)
                    throw new IOException("keytool: " + said);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            final KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream input = new FileInputStream(file)) {
                store.load(input, KEY_STORE_PASSWORD);
            }
            keyStore = store;
        }
        return keyStore;
    }

    /** Answers each CONNECT with a tunnel to the HTTPS server, whatever host it names. */
    private void acceptTunnels() {
        while (!tunnel.isClosed())
            try {
                final Socket client = tunnel.accept();
                final InputStream input = client.getInputStream();
                // The request line and headers are read and dropped until the last four bytes are
                // CR LF CR LF. Unlike a real proxy, which connects to the host and port that
                // CONNECT names, this one always connects to the local HTTPS server.
                for (int last = 0; last != 0x0d0a0d0a; ) {
                    final int c = input.read();
                    if (c < 0)
                        throw new EOFException();
                    last = last << 8 | c;
                }
                final Socket server = new Socket(InetAddress.getLoopbackAddress(), httpsServer.getAddress().getPort());
                // This reply is sent whatever the request was, even a method other than CONNECT,
                // since the request is never parsed.
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pipe(input, server);
                pipe(server.getInputStream(), client);
            } catch (IOException e) {
                if (!tunnel.isClosed())
                    e.printStackTrace();
            }
    }

    /** Copies {@code input} to {@code output} on a thread of its own, then closes {@code output}. */
    private static void pipe(InputStream input, Socket output) {
        final Thread thread = new Thread(() -> {
            try (Socket socket = output) {
                input.transferTo(socket.getOutputStream());
            } catch (IOException ignored) {
                // the other side closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Points the JVM's http and https proxies at this server, and has the JVM trust its certificate. */
    public void setAsHttpProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

    public void stop() {
        server.stop(0);
        httpsServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        if ("/api/newspapers".equals(path)) {
            if (!(exchange instanceof HttpsExchange)
                    || !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization")))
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
