/*
 * Fetches the list of locations a server offers and maps each JSON entry to a LocationOption for
 * the UI, sending no credentials. It also holds the URL normalization that DesktopAuthApiClient
 * shares. An unreachable server, an HTTP error or a body that is not a location list each raise a
 * RuntimeException that names the cause.
 */
package at.ralrimex.core.api;

import at.ralrimex.core.models.ui.LocationOption;
import at.ralrimex.core.util.JsonMapper;
import at.ralrimex.domain.location.models.Location;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

/**
 * Loads the locations offered by a server during setup: GET /api/public/locations.
 */
public class LocationApiClient {

    private final ObjectMapper mapper = JsonMapper.mapper();
    private final HttpClient http;

    public LocationApiClient(HttpClient http) {
        this.http = http;
    }

    public static String normalizeBaseUrl(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Server URL must not be blank");
        }
        String normalized = value.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * baseUrl is not normalized here, so a trailing slash in it gives a double slash before the
     * path.
     */
    public List<LocationOption> fetchAllLocations(String baseUrl) {
        HttpResponse<String> resp;
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + "/api/public/locations"))
                    .GET()
                    .build();
            resp = http.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new RuntimeException("Server not reachable: " + baseUrl, e);
        }

        if (resp.statusCode() >= 400) {
            throw new RuntimeException("Loading locations failed (HTTP " + resp.statusCode() + ")");
        }
        try {
            // The TypeReference keeps the element type List<Location>, which a plain class literal
            // cannot carry.
            List<Location> locations = mapper.readValue(resp.body(), new TypeReference<List<Location>>() {});
            return locations.stream()
                    .map(l -> new LocationOption(l.id(), l.name(), l.description(), l.parentId(), l.parentName(), l.version()))
                    .toList();
        } catch (Exception e) {
            // Any parse or mapping failure ends up here, including a JSON object where an array is
            // expected.
            throw new RuntimeException("Unexpected answer from " + baseUrl + ": not a location list", e);
        }
    }
}
