/*
 * Provides the shared plumbing for the desktop's HTTP sync clients. Subclasses inherit the client,
 * base URL, location, session store and device context, and call buildPost or authorizedBuilder to
 * get a request that already carries the JSON content type, the location and device headers and,
 * when a session exists, a bearer token. The session store and device context are queried on each
 * build, so a changed token or device id is used from the next request on.
 */
package at.ralrimex.core.api;

import at.ralrimex.core.auth.DesktopDeviceContext;
import at.ralrimex.core.auth.DesktopSessionStore;
import at.ralrimex.domain.identity.LocationId;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;

public abstract class AbstractSyncApiClient {

    protected final HttpClient http;
    protected final String baseUrl;
    protected final LocationId locationId;
    protected final DesktopSessionStore sessionStore;
    protected final DesktopDeviceContext deviceContext;

    private static final String HEADER_LOCATION = "X-RalriMex-Location";
    private static final String HEADER_DEVICE = "X-RalriMex-Device";

    protected AbstractSyncApiClient(
            HttpClient http,
            String baseUrl,
            LocationId locationId,
            DesktopSessionStore sessionStore,
            DesktopDeviceContext deviceContext
    ) {
        // Only the location is checked, because every request header depends on it; the other
        // arguments are stored as given.
        if (locationId == null) {
            throw new IllegalStateException(
                "LocationId must not be null for sync clients"
            );
        }
        this.http=http;
        this.baseUrl=baseUrl;
        this.locationId=locationId;
        this.sessionStore=sessionStore;
        this.deviceContext=deviceContext;
    }

    protected HttpRequest buildPost(String path,String jsonBody) {

        return authorizedBuilder(path)
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                .build();
    }

    protected HttpRequest.Builder authorizedBuilder(String path) {

        HttpRequest.Builder b=HttpRequest.newBuilder()
                .uri(URI.create(baseUrl+path))
                .header("Content-Type",
                        "application/json")

                // REQUIRED NON-JWT HEADERS
                .header(HEADER_LOCATION,
                        String.valueOf(locationId.value()))

                .header(HEADER_DEVICE,
                        String.valueOf(
                                deviceContext
                                        .requireRegisteredDeviceId()
                        ));

        // Bearer token if session exists
        sessionStore.current().ifPresent(
                s -> b.header(
                        "Authorization",
                        "Bearer "+s.accessToken()
                )
        );

        return b;
    }
}
