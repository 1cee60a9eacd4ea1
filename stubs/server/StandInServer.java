/*
 * Stand-in for the app's own servers (REST under /AccountSystem, /letstalk, /message, /BiaFileServer …) and the
 * third-party APIs it reaches (Giphy, Google Drive: see those areas), which
 * can't be had here: a small working replacement on the JDK's HTTP server, HTTPS on 127.0.0.1 (a free port) with
 * the key of the localhost certificate that res/raw/account_api trusts (localhost.p12 beside this file). Each area
 * of the servers is a class of its own that registers its routes here; all state is kept in memory and every reply
 * is computed from what was stored or sent.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** Answers one request. */
    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /** One area of the servers (accounts, contacts, messages …): registers its routes. */
    public interface Area {
        void register(StandInServer server);
    }

    /** Path prefix of the API gateway's address (the start points one account-system row at url() + it): the app
     *  moves there once it holds a JWT (Tools.isJwtUrl); requests under it are served as the same paths. It ends in
     *  "/" as a Retrofit base address must (CallServiceManager and FileManager build theirs on the current row). */
    public static final String JWT_GATEWAY = "/api-gateway/chatcloud/";

    /** The key store beside this file: the localhost key and certificate. */
    public static final String KEY_STORE = "stubs/server/localhost.p12";
    private static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();

    private static StandInServer running;

    public final Users users = new Users();
    /** Stored files by key: what an area took in (upload, presigned PUT) is what the download routes hand back. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Members (account ids) of each group chat room, by room id: the groups area keeps it, the message area fans
     *  group messages out by it. */
    public final Map<Long, Set<Long>> roomMembers = new ConcurrentHashMap<>();
    private final HttpsServer http;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Area> areas = new LinkedHashMap<>();
    /** Every request received, as "METHOD /path?query", for a look at what the app sent. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    /** How many requests since the from-th one contain part. */
    public int count(int from, String part) {
        return (int) received.stream().skip(from).filter(request -> request.contains(part)).count();
    }

    /** The stand-in of this process, started on first use with every area registered. */
    public static synchronized StandInServer get() {
        if (running == null) {
            try {
                running = new StandInServer();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        return running;
    }

    private StandInServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEY_STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        registerAreas();
        http.start();
    }

    /** The areas of the servers, one line each. */
    private void registerAreas() {
        add(new AccountsArea());
        add(new AccountSettingsArea());
        // before the contacts area: it takes the "join a group" kind of a friend request
        add(new GroupsArea());
        add(new ContactsArea());
        add(new DevicesArea());
        add(new MessagesArea());
        add(new KeysArea());
        add(new FilesArea());
        add(new KeepArea());
        add(new StickersArea());
        add(new PushArea());
        add(new CallsArea());
        add(new MarketingArea());
        add(new WalletArea());
        add(new KanbanArea());
        add(new PostsArea());
        add(new RemindersArea());
        add(new GiphyArea());
        add(new DriveArea());
    }

    public void add(Area area) {
        areas.put(area.getClass(), area);
        area.register(this);
    }

    @SuppressWarnings("unchecked")
    public <T extends Area> T area(Class<T> type) {
        return (T) areas.get(type);
    }

    /** Routes METHOD (or "*") and a path pattern (a regular expression over the whole path; its groups are
     *  Call.group(1…)) to a handler. The first route registered that matches answers; a handler that returns null
     *  leaves the call to the next matching route (an area taking only its own kind of a shared path). */
    public void route(String method, String pathPattern, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathPattern), handler));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base address the app is pointed at: https://localhost:PORT (no trailing slash). */
    public String url() {
        return "https://localhost:" + port();
    }

    private void serve(HttpExchange exchange) {
        Reply reply;
        Call call = null;
        try {
            call = new Call(exchange, users);
            received.add(call.method + " " + exchange.getRequestURI());
            reply = dispatch(call);
        } catch (Reply.Failure failure) {
            reply = failure.reply;
        } catch (Throwable e) {
            e.printStackTrace();
            reply = Reply.status(500, "{\"status\":500,\"message\":\"" + e + "\"}");
        }
        if (reply.cutAfter >= 0) {
            breakOff(exchange, reply);
        }
        try {
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            byte[] body = reply.body;
            exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (Exception e) {
            // the app went away
        } finally {
            exchange.close();
        }
    }

    /** Reply.cut: the status and the first bytes of the body, chunked, then an exception out of the handler, on
     *  which the JDK's server drops the connection without ending the body (the client sees it broken off). */
    private static void breakOff(HttpExchange exchange, Reply reply) {
        try {
            if (reply.cutAfter > 0) {
                exchange.sendResponseHeaders(reply.status, 0);
                exchange.getResponseBody().write(reply.body, 0, reply.cutAfter);
                exchange.getResponseBody().flush();
            }
        } catch (Exception e) {
            // the app went away
        }
        throw new IllegalStateException("stand-in server: transfer broken off");
    }

    private Reply dispatch(Call call) throws Exception {
        for (Route route : routes) {
            if (!route.method.equals("*") && !route.method.equalsIgnoreCase(call.method)) {
                continue;
            }
            Matcher matcher = route.pattern.matcher(call.path);
            if (matcher.matches()) {
                List<String> groups = new ArrayList<>();
                for (int i = 1; i <= matcher.groupCount(); i++) {
                    groups.add(matcher.group(i));
                }
                call.groups = groups;
                Reply reply = route.handler.handle(call);
                if (reply != null) {
                    return reply;
                }
            }
        }
        System.err.println("stand-in server: no route for " + call.method + " " + call.path);
        return Reply.status(404, "{\"status\":404,\"message\":\"no route\"}");
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }
}
