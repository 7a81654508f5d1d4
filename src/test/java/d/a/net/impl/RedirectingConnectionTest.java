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

import java.io.IOException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class RedirectingConnectionTest {
    private NanoHTTPD server;
    private volatile String headerSeenAtEnd;

    @Before
    public void startServer() throws IOException {
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                String uri = session.getUri();
                if (uri.equals("/end")) {
                    headerSeenAtEnd = session.getHeaders().get("x-token");
                    return newFixedLengthResponse("done");
                }
                Response redirect = newFixedLengthResponse(Response.Status.REDIRECT, MIME_PLAINTEXT, "");
                redirect.addHeader("Location", uri.equals("/start") ? "/middle" : uri.equals("/middle") ? "/end" : "/loop");
                return redirect;
            }
        };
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
        assertEquals("abc", headerSeenAtEnd);
    }

    @Test
    public void redirectLoopEndsInTooManyRedirects() throws IOException {
        RedirectingConnection connection = open("/loop", true);
        ProtocolException e = assertThrows(ProtocolException.class, connection::getResponseCode);
        assertTrue(e.getMessage().contains("too many"));
        assertThrows(ProtocolException.class, connection::getInputStream);
    }

    @Test
    public void privateHostIsRefusedUnlessListed() throws IOException {
        assertThrows(AccessDeniedException.class, open("/end", false)::getResponseCode);
        assertEquals(200, open("/end", true).getResponseCode());
    }

    @Test
    public void nonHttpProtocolIsRefused() {
        assertThrows(InvalidProtocolException.class, () -> new RedirectingConnection(new URL("ftp://127.0.0.1/file")));
    }
}
