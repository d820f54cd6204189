/*
 * Builds a new HttpClient on each call whose connection attempts give up after three seconds;
 * every other setting stays at the JDK default.
 */
package at.ralrimex.core.api;

import java.net.http.HttpClient;
import java.time.Duration;

public final class HttpClientFactory {

    private HttpClientFactory() {}

    public static HttpClient createClient() {

        return HttpClient.newBuilder()
                .connectTimeout(
                        Duration.ofSeconds(3)
                )
                .build();
    }
}
