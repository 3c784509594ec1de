/*
 * Stand-in: replaces the app's remote HTTPS server (the hosts named by R.string.api_host and
 * api_content_host, and the fixed site-list host api.sites.example), as spoken to by
 * net/MeePoSession, AccountServiceClient, MetaServiceClient, DataServiceClient and the streaming
 * URLs of ShowVideoActivity/PlayMusicActivity. This file holds the transport: TLS, routing, request
 * decoding and replies; Accounts and Storage hold the state.
 */
package stub.server;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer implements HttpHandler {
    static final ObjectMapper JSON = new ObjectMapper();
    static final String AGREEMENT = "User agreement\n\nThis is a local test server. Files and accounts "
            + "live in memory only and are gone when the server stops.\n";

    final Path home;
    final Accounts accounts = new Accounts();
    final Storage storage = new Storage(accounts);

    StubServer(Path home) {
        this.home = home;
    }

    /** args[0]: the stubs/server folder (holds sites.json and target/stub.p12). */
    public static void main(String[] args) throws Exception {
        Path home = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(home.resolve("target/stub.p12"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Binds only the loopback address on port 443, whatever host name the app uses, so the app
        // reaches this stub only when its API and site-list host names resolve to this machine
        // rather than to the remote hosts they name.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new StubServer(home));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stub server listening on https://127.0.0.1:443");
    }

    /** A refusal, sent as {error_code, error_message, user_error_message} with status code/100000. */
    static final class ApiError extends RuntimeException {
        final int code;
        final String userMessage;

        ApiError(int code, String message, String userMessage) {
            super(message);
            this.code = code;
            this.userMessage = userMessage;
        }
    }

    static final class Req {
        String method;
        List<String> seg = new ArrayList<>();
        Map<String, String> q = new HashMap<>();
        Headers headers;
        byte[] body;

        String p(String name) {
            return q.get(name);
        }

        long num(String name, long def) {
            String v = q.get(name);
            if (v == null || v.isEmpty()) return def;
            try {
                return Long.parseLong(v);
            } catch (NumberFormatException e) {
                throw new ApiError(40000001, "bad number in " + name, "Invalid request.");
            }
        }

        /** JSON bodies are UTF-8. */
        JsonNode json() {
            if (body.length == 0) return JSON.createObjectNode();
            String text = new String(body, StandardCharsets.UTF_8);
            try {
                return JSON.readTree(text);
            } catch (IOException e) {
                throw new ApiError(40000001, "bad JSON body", "Invalid request.");
            }
        }
    }

    static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        int off, len;
        final Map<String, String> headers = new LinkedHashMap<>();

        static Reply json(Object value) {
            try {
                return bytes(200, "application/json; charset=utf-8", JSON.writeValueAsBytes(value), 0, -1);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        static Reply bytes(int status, String type, byte[] body, int off, int len) {
            Reply r = new Reply();
            r.status = status;
            r.type = type;
            r.body = body;
            r.off = off;
            r.len = len < 0 ? body.length : len;
            return r;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = new Req();
            req.method = ex.getRequestMethod();
            req.headers = ex.getRequestHeaders();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) req.seg.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
            }
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int i = pair.indexOf('=');
                    String k = i < 0 ? pair : pair.substring(0, i);
                    req.q.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                            i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = ex.getRequestBody()) {
                req.body = in.readAllBytes();
            }
            // Every request is routed under one lock on this handler, so the stub handles API
            // calls one at a time even though the executor runs exchanges on many threads.
            synchronized (this) {
                reply = route(req);
            }
        } catch (ApiError e) {
            reply = error(e);
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(new ApiError(50000001, String.valueOf(e), "Server error, please try again later."));
        }
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", reply.type);
        reply.headers.forEach(h::set);
        ex.sendResponseHeaders(reply.status, reply.len == 0 ? -1 : reply.len);
        try (OutputStream out = ex.getResponseBody()) {
            if (reply.len > 0) out.write(reply.body, reply.off, reply.len);
        }
    }

    static Reply error(ApiError e) {
        ObjectNode n = JSON.createObjectNode();
        n.put("error_code", e.code);
        n.put("error_message", e.getMessage());
        n.put("user_error_message", e.userMessage);
        Reply r = Reply.json(n);
        r.status = e.code / 100000;
        if (r.status == 401) r.headers.put("WWW-Authenticate", "Token realm=\"stub\"");
        return r;
    }

    /** Paths are matched as a key in which group ids, user ids, roots and file paths are "*". */
    Reply route(Req r) throws IOException {
        List<String> s = r.seg;
        if (s.size() == 1 && s.get(0).equals("agreement") && r.method.equals("GET")) {
            return Reply.bytes(200, "text/plain; charset=utf-8", AGREEMENT.getBytes(StandardCharsets.UTF_8), 0, -1);
        }
        if (s.isEmpty() || !s.get(0).equals("0")) throw notFound();
        List<String> k = new ArrayList<>(s.subList(1, s.size()));
        String gid = null, uid = null, path = null;
        if (k.size() >= 2 && k.get(0).equals("groups") && !k.get(1).equals("search")) {
            gid = k.set(1, "*");
            if (k.size() >= 4 && k.get(2).equals("users")) uid = k.set(3, "*");
            if (k.size() >= 6 && k.get(2).equals("roots") && k.get(4).equals("files")) {
                k.set(3, "*");
                path = Storage.norm(k.set(5, "*"));
            }
        }
        String key = r.method + " " + String.join("/", k);
        switch (key) {
            case "GET sites":
                // The site list is read again from the local sites.json on each request, with
                // comments allowed, so edits to that file take effect without a restart; it is not
                // fetched from the site-list host.
                return Reply.json(new ObjectMapper().enable(JsonParser.Feature.ALLOW_COMMENTS)
                        .readTree(home.resolve("sites.json").toFile()));
            case "POST account/register": return Reply.json(accounts.register(r));
            case "POST account/login": return Reply.json(accounts.login(r));
            case "POST account/logout": return Reply.json(accounts.logout(r));
            case "GET account/info": return Reply.json(accounts.info(r));
            case "GET constants/group_types": return Reply.json(accounts.groupTypes(r));
            case "POST groups": return Reply.json(accounts.createGroup(r));
            case "GET groups/search": return Reply.json(accounts.search(r));
            case "POST groups/*": return Reply.json(accounts.join(r, gid));
            case "DELETE groups/*": return Reply.json(accounts.quit(r, gid));
            case "GET groups/*/info": return Reply.json(accounts.groupInfo(r, gid));
            case "POST groups/*/users/*/update": return Reply.json(accounts.updateUser(r, gid, uid));
            case "POST groups/*/expel": return Reply.json(accounts.expel(r, gid));
            case "POST groups/*/chunked_upload": return Reply.json(storage.chunk(r, gid));
            case "GET groups/*/roots/*/files/*": return storage.read(r, gid, path);
            case "GET groups/*/roots/*/files/*/meta": return Reply.json(storage.meta(r, gid, path));
            case "GET groups/*/roots/*/files/*/thumbnails": return storage.thumbnail(r, gid, path);
            case "POST groups/*/roots/*/files/*/create_folder": return Reply.json(storage.createFolder(r, gid, path));
            case "POST groups/*/roots/*/files/*/trash": return Reply.json(storage.trash(r, gid, path));
            case "POST groups/*/roots/*/files/*/move": return Reply.json(storage.move(r, gid, path));
            case "POST groups/*/roots/*/files/*/commit_chunked_upload": return Reply.json(storage.commit(r, gid, path));
            default: throw notFound();
        }
    }

    static ApiError notFound() {
        return new ApiError(40400001, "no such endpoint", "The server does not offer this function.");
    }
}
