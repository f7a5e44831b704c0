package com.obrovio.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obrovio.webservice.rest.RestException;
import com.obrovio.webservice.rest.RestServiceError;
import com.obrovio.webservice.rest.UserService;
import com.obrovio.webservice.rest.request.ResetPasswordRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RestServiceTest {

    @Test
    public void errorBodyBecomesRestException() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below with getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The path must be the one UserService builds under the /api base.
        server.createContext("/api/v1/users/password_reset", exchange -> {
            byte[] answer = ("{\"code\":" + RestServiceError.RestServiceErrorCode.TokenNotIndicated.value
                    + ",\"message\":\"Token not indicated\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // A 400 with a JSON error body, as the service sends for a missing token.
            exchange.sendResponseHeaders(400, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            // Base URL without the trailing slash Retrofit needs
            new UserService("http://127.0.0.1:" + server.getAddress().getPort() + "/api")
                    .resetPassword(new ResetPasswordRequest("acme", "ana", "ana@example.com"));
            // Reaching this line means resetPassword returned normally.
            fail("RestException expected");
        } catch (RestException e) {
            assertEquals(400, e.getHttpCode());
            // The code and message come from the JSON body, not from the HTTP status.
            assertEquals(RestServiceError.RestServiceErrorCode.TokenNotIndicated.value, e.getErrorResponse().getCode());
            assertEquals("Token not indicated", e.getErrorResponse().getMessage());
        } finally {
            // In finally, so the server stops even when an assertion fails.
            server.stop(0);
        }
    }
}
