/*
 * Runs the defect helper against a local HTTP server that answers its three endpoints with fixed
 * JSON. The helper fetches an app token, logs in, then posts a bug with the access token in the
 * query. The shared bugs list records every post, and its size decides the answer: the first post
 * gets success true and every later one gets false. The second post is expected to throw, and the
 * server is stopped in all cases.
 */
package kd.epm.epbs.business.permission.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;

class DmpServiceHelperTest {
    /**
     * One entry per call to the bug endpoint: the raw query string, a space, then the UTF-8
     * request body. The handler reads its size to choose the answer.
     */
    private final List<String> bugs = new ArrayList<>();

    /**
     * The length given is the UTF-8 byte count, not the character count, so non-ASCII bodies are
     * framed correctly. Closing the exchange ends the response.
     */
    private void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Test
    void bugsArePostedAfterLoggingInAndAFailedAnswerIsRefused() throws IOException {
        RequestContext context = new RequestContext();
        context.setTenantId("tenant1");
        context.setAccountId("acct1");
        // The tenant and account are bound to the current thread's request context before the
        // helper is built.
        RequestContext.set(context);
        // the defect service stand-in, on a free port of this machine
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Port 0 on the server lets the OS pick a free port. These two handlers always answer
        // success with the token t1 and the access token a1.
        server.createContext("/api/getAppToken.do", e -> answer(e, "{\"state\":\"success\",\"data\":{\"app_token\":\"t1\"}}"));
        server.createContext("/api/login.do", e -> answer(e, "{\"state\":\"success\",\"data\":{\"access_token\":\"a1\"}}"));
        // The first post is answered with success "true"; from the second on the answer is
        // "false", which the helper must refuse.
        server.createContext("/kapi/app/dmp/DmpBugApi", e -> {
            bugs.add(e.getRequestURI().getQuery() + " " + new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(e, bugs.size() == 1 ? "{\"success\":\"true\"}" : "{\"success\":\"false\"}");
        });
        server.start();
        try {
            DmpLoginModel login = new DmpLoginModel();
            // The default post URL is checked first and then pointed at the local server's real
            // port.
            assertEquals("http://localhost:8089", login.getPostUrl());
            login.setPostUrl("http://localhost:" + server.getAddress().getPort());
            DmpServiceHelper helper = new DmpServiceHelper(login);
            helper.sendBugData(params -> params.put("bugdes", "scan result"));
            // A query of "access_token=a1" shows that the token from the login answer, not the app
            // token, is sent with the post.
            assertTrue(bugs.get(0).startsWith("access_token=a1 "));
            assertTrue(bugs.get(0).contains("\"bugdes\":\"scan result\"") && bugs.get(0).contains("\"action\":\"insert\""));
            // The second post gets success "false" and must end in a KDBizException, not a quiet
            // return.
            assertThrows(KDBizException.class, () -> helper.sendBugData(params -> params.put("bugdes", "again")));
        } finally {
            // A timeout of 0 stops the server at once. Because this is in finally, the port is
            // freed even when an assertion fails.
            server.stop(0);
        }
    }
}
