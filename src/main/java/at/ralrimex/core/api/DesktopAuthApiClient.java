/*
 * Signs a staff member in by posting the username and password as a JSON object to the back-end
 * and turning the answer into a DesktopSession. The base URL is normalized once in the
 * constructor, and each call appends the path to it. Failures raise RuntimeException, with
 * separate messages for an unreachable server, rejected credentials, other HTTP errors and an
 * unreadable body.
 */
package at.ralrimex.core.api;

import at.ralrimex.core.auth.DesktopSession;
import at.ralrimex.core.util.JsonMapper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * Staff sign-in against the back-end: POST /api/auth/login.
 */
public class DesktopAuthApiClient {

    private final ObjectMapper mapper = JsonMapper.mapper();
    private final HttpClient http;
    private final String baseUrl;

    public DesktopAuthApiClient(HttpClient http, String baseUrl) {
        this.http = http;
        this.baseUrl = LocationApiClient.normalizeBaseUrl(baseUrl);
    }

    public DesktopSession login(String username, String password) {
        HttpResponse<String> resp;
        try {
            String json = mapper.writeValueAsString(Map.of("username", username, "password", password));
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + "/api/auth/login"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();
            resp = http.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new RuntimeException("Server not reachable: " + baseUrl, e);
        }

        // 401 and 403 are checked before the general 400-and-above case, so rejected credentials
        // get their own message.
        if (resp.statusCode() == 401 || resp.statusCode() == 403) {
            throw new RuntimeException("Invalid username or password.");
        }
        if (resp.statusCode() >= 400) {
            throw new RuntimeException("Login failed (HTTP " + resp.statusCode() + ")");
        }
        try {
            return mapper.readValue(resp.body(), DesktopSession.class);
        } catch (Exception e) {
            throw new RuntimeException("Login failed: unreadable server answer", e);
        }
    }
}
