/*
 * Runs RedirectingConnection against a local NanoHTTPD server whose paths build redirect chains.
 * /start goes to /middle and then /end, /temporary and /found go straight to /end, /loop points at
 * itself, and /end answers 200 with done. The /end handler stores the method, body and X-Token
 * header it got in volatile fields, which tests read after getResponseCode returns. Tests cover
 * header forwarding, POST under 307 and 302, the redirect limit, refusal of private hosts unless
 * listed, and refusal of non-HTTP URLs.
 */
package d.a.net.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import d.a.net.errors.AccessDeniedException;
import d.a.net.errors.InvalidProtocolException;
import fi.iki.elonen.NanoHTTPD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class RedirectingConnectionTest {
    private NanoHTTPD server;
    /**
     * Written on the server's thread and read on the test thread, hence volatile.
     */
    private volatile String headerSeenAtEnd;
    private volatile String seenAtEnd;

    @Before
    public void startServer() throws IOException {
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                String uri = session.getUri();
                // Each request's body is read, so that the next request on the connection starts clean.
                String length = session.getHeaders().get("content-length");
                // A request with no content-length, such as a GET, is read as an empty body.
                byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
                try {
                    new DataInputStream(session.getInputStream()).readFully(body);
                } catch (IOException e) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "");
                }
                if (uri.equals("/end")) {
                    headerSeenAtEnd = session.getHeaders().get("x-token");
                    seenAtEnd = session.getMethod() + " " + new String(body, StandardCharsets.UTF_8) + " " + headerSeenAtEnd;
                    return newFixedLengthResponse("done");
                }
                // /temporary answers 307, /found answers 302, and every other path answers 301.
                Response.Status status = uri.equals("/temporary") ? Response.Status.TEMPORARY_REDIRECT
                        : uri.equals("/found") ? Response.Status.FOUND : Response.Status.REDIRECT;
                Response redirect = newFixedLengthResponse(status, MIME_PLAINTEXT, "");
                redirect.addHeader("Location", uri.equals("/start") ? "/middle" : uri.equals("/loop") ? "/loop" : "/end");
                return redirect;
            }
        };
        // Port 0 lets the system pick a free port, read back through getListeningPort; true runs
        // the server threads as daemons.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private RedirectingConnection open(String path, boolean allowLocal) throws IOException {
        RedirectingConnection connection = new RedirectingConnection(
                new URL("http://127.0.0.1:" + server.getListeningPort() + path));
        if (allowLocal) {
            connection.setAllowedHosts(new String[] {"127.0.0.1"});
        }
        return connection;
    }

    @Test
    public void getFollowsRedirectsWithItsRequestHeaders() throws IOException {
        RedirectingConnection connection = open("/start", true);
        connection.addRequestProperty("X-Token", "abc");
        assertEquals(200, connection.getResponseCode());
        assertEquals("done", new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The header was added on the first request and still reached /end after two redirects.
        assertEquals("abc", headerSeenAtEnd);
    }

    private String post(String path, String header, boolean fixedLength) throws IOException {
        RedirectingConnection connection = open(path, true);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (header != null) {
            connection.setRequestProperty("X-Token", header);
        }
        if (fixedLength) {
            // Fixed-length mode is declared before writing, with 4 matching the length of body.
            connection.setFixedLengthStreamingMode(4);
        }
        connection.getOutputStream().write("body".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
        return seenAtEnd;
    }

    @Test
    public void postKeepsMethodBodyAndHeadersThrough307TurnsIntoGetThrough302AndStreams() throws IOException {
        // After a 307, the method, body and header all reach /end. After a 302, the request
        // arrives as GET with an empty body and no X-Token, even when one was set.
        assertEquals("POST body abc", post("/temporary", "abc", false));
        assertEquals("POST body null", post("/temporary", null, false));
        assertEquals("GET  null", post("/found", "abc", false));
        assertEquals("GET  null", post("/found", null, false));
        // Fixed-length streaming is tried on /end directly, with no redirect in between.
        assertEquals("POST body abc", post("/end", "abc", true));
    }

    @Test
    public void redirectLoopEndsInTooManyRedirects() throws IOException {
        RedirectingConnection connection = open("/loop", true);
        // /loop redirects to itself, so the connection stops at its redirect limit with a
        // ProtocolException whose message mentions too many.
        ProtocolException e = assertThrows(ProtocolException.class, connection::getResponseCode);
        assertTrue(e.getMessage().contains("too many"));
        // The failure persists: asking for the stream afterwards throws again.
        assertThrows(ProtocolException.class, connection::getInputStream);
    }

    @Test
    public void privateHostIsRefusedUnlessListed() throws IOException {
        assertThrows(AccessDeniedException.class, open("/end", false)::getResponseCode);
        assertEquals(200, open("/end", true).getResponseCode());
        // Link-local and IPv6 unique-local addresses are private too.
        for (String host : new String[] {"169.254.7.7", "[fe80::1]", "[fd12::1]"}) {
            RedirectingConnection connection = new RedirectingConnection(new URL("http://" + host + "/"));
            // A short connect timeout bounds the test in case a connection is attempted.
            connection.setConnectTimeout(500);
            assertThrows(host, AccessDeniedException.class, connection::getResponseCode);
        }
    }

    @Test
    public void nonHttpProtocolIsRefused() {
        // The protocol is checked in the constructor, before any request is made.
        assertThrows(InvalidProtocolException.class, () -> new RedirectingConnection(new URL("ftp://127.0.0.1/file")));
    }
}
