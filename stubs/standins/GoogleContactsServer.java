/*
 * Stand-in for Google's contacts feed and its ClientLogin sign-in, which this machine cannot reach:
 * a loopback HTTP server holding contacts, each a name and an optional birthday (yyyy-mm-dd, or
 * --mm-dd without a year). It signs in only the one account it was started with, lists every
 * contact in a fixed order in the birthday feed, paged by start-index (1-based) and max-results,
 * and stores the birthday of each entry PUT to its edit link. Inside this JVM the app's own
 * https://www.google.com addresses are routed to it, so the app's code keeps them.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleContactsServer {
    private static final String PORT_PROPERTY = "standins.google.port";
    private static final String ROUTED_PROPERTY = "standins.google.routed";
    private static final String EDIT_PATH = "/m8/feeds/contacts/default/full/";
    private static final String ATOM = "application/atom+xml";
    private static final String NAMESPACES = " xmlns='http://www.w3.org/2005/Atom'"
        + " xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/'"
        + " xmlns:gContact='http://schemas.google.com/contact/2008'";
    private static final Pattern BIRTHDAY = Pattern.compile("birthday[^>]*when=['\"]([^'\"]*)['\"]");

    private final String email;
    private final String password;
    private final String token = UUID.randomUUID().toString();
    private final List<String> names = new ArrayList<>();
    private final List<String> birthdays = new ArrayList<>();
    private final HttpServer server;
    private int failingFeedRequests;
    private final List<String> refusedUpdates = new ArrayList<>();
    private volatile CountDownLatch heldFeedRequest;
    private volatile CountDownLatch feedRequestRelease;

    public GoogleContactsServer(String email, String password) throws IOException {
        this.email = email;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/accounts/ClientLogin", this::signIn);
        server.createContext("/m8/feeds/contacts/default/property-birthday", this::feed);
        server.createContext(EDIT_PATH, this::edit);
        server.start();
        System.setProperty(PORT_PROPERTY, Integer.toString(server.getAddress().getPort()));
        routeGoogleHere();
    }

    public synchronized void addContact(String name, String birthday) {
        names.add(name);
        birthdays.add(birthday);
    }

    public synchronized List<String> names() {
        return new ArrayList<>(names);
    }

    public synchronized String birthdayOf(String name) {
        return birthdays.get(names.indexOf(name));
    }

    /** Answers the next count feed requests with HTTP 500. */
    public synchronized void failFeedRequests(int count) {
        failingFeedRequests = count;
    }

    /** Answers every update of the named contact with HTTP 500. */
    public synchronized void refuseUpdatesOf(String name) {
        refusedUpdates.add(name);
    }

    /** Keeps the next feed request waiting until releaseFeedRequest(). */
    public void holdNextFeedRequest() {
        heldFeedRequest = new CountDownLatch(1);
        feedRequestRelease = new CountDownLatch(1);
    }

    public void awaitHeldFeedRequest() throws InterruptedException {
        heldFeedRequest.await();
    }

    public void releaseFeedRequest() {
        feedRequestRelease.countDown();
    }

    public void stop() {
        if (feedRequestRelease != null)
            releaseFeedRequest();
        server.stop(0);
    }

    private void signIn(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(),
                                                        StandardCharsets.UTF_8));
        // Only Email and Passwd are read and any other form fields are ignored here, whereas
        // ClientLogin also requires a service field.
        if (email.equals(form.get("Email")) && password.equals(form.get("Passwd")))
            respond(exchange, 200, "text/plain", "SID=" + token + "\nLSID=" + token + "\nAuth=" + token + "\n");
        else
            respond(exchange, 403, "text/plain", "Error=BadAuthentication\n");
    }

    private boolean signedIn(HttpExchange exchange) throws IOException {
        if (("GoogleLogin auth=" + token).equals(exchange.getRequestHeaders().getFirst("Authorization")))
            return true;
        respond(exchange, 401, "text/plain", "Token invalid\n");
        return false;
    }

    private void feed(HttpExchange exchange) throws IOException {
        if (!signedIn(exchange))
            return;
        CountDownLatch held = heldFeedRequest;
        if (held != null && held.getCount() > 0) {
            held.countDown();
            try {
                feedRequestRelease.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        int start = Integer.parseInt(query.getOrDefault("start-index", "1"));
        int max = Integer.parseInt(query.getOrDefault("max-results", "25"));
        StringBuilder feed = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed" + NAMESPACES + ">");
        synchronized (this) {
            if (failingFeedRequests > 0) {
                failingFeedRequests--;
                respond(exchange, 500, "text/plain", "Internal error\n");
                return;
            }
            feed.append("<title>Contacts</title><openSearch:totalResults>").append(names.size())
                .append("</openSearch:totalResults>");
            for (int i = start - 1; i < Math.min(names.size(), start - 1 + max); i++)
                feed.append(entry(i));
        }
        respond(exchange, 200, ATOM, feed.append("</feed>").toString());
    }

    private void edit(HttpExchange exchange) throws IOException {
        if (!signedIn(exchange))
            return;
        int index = Integer.parseInt(exchange.getRequestURI().getPath().substring(EDIT_PATH.length()));
        Matcher birthday = BIRTHDAY.matcher(new String(exchange.getRequestBody().readAllBytes(),
                                                       StandardCharsets.UTF_8));
        String entry;
        synchronized (this) {
            if (refusedUpdates.contains(names.get(index))) {
                respond(exchange, 500, "text/plain", "Internal error\n");
                return;
            }
            // Only the birthday found in the PUT body is kept and the name stays as it was,
            // whereas a PUT to Google's feed replaces the whole entry with the body sent; a body
            // without a birthday clears it.
            birthdays.set(index, birthday.find() ? birthday.group(1) : null);
            entry = entry(index);
        }
        respond(exchange, 200, ATOM, entry);
    }

    private String entry(int index) {
        String birthday = birthdays.get(index);
        // The edit link here ends in the contact's list index, whereas Google's edit links name
        // the contact by its id.
        return "<entry" + NAMESPACES + "><title>" + escape(names.get(index)) + "</title>"
            + "<link rel='edit' type='" + ATOM + "' href='https://www.google.com" + EDIT_PATH + index + "'/>"
            + (birthday == null ? "" : "<gContact:birthday when='" + escape(birthday) + "'/>") + "</entry>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String field : form == null ? new String[0] : form.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2)
                fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                           URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Sends https://www.google.com/... to this server's port, and other https addresses to the
     * JDK's own handler. The factory can be set once per JVM, while Robolectric gives each sandbox
     * its own statics, so a system property guards it and the port is read on each connection.
     */
    private static void routeGoogleHere() throws IOException {
        if (System.getProperty(ROUTED_PROPERTY) != null)
            return;
        System.setProperty(ROUTED_PROPERTY, "true");
        URL jdkHttps = new URL("https://www.google.com/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!"www.google.com".equals(url.getHost()))
                    return new URL(jdkHttps, url.toExternalForm()).openConnection();
                return new URL("http://127.0.0.1:" + System.getProperty(PORT_PROPERTY) + url.getFile())
                    .openConnection();
            }
        });
    }
}
