/*
 * Posts a customer sync request as JSON to the customer sync endpoint and maps the reply into a
 * CustomerSyncResponse, using the shared mapper and the inherited header-bearing request builder.
 * Unlike the other sync clients, it accepts only 2xx statuses and prints the status and body to
 * standard output when the call is rejected.
 */
package at.ralrimex.core.api;

import at.ralrimex.core.auth.DesktopDeviceContext;
import at.ralrimex.core.auth.DesktopSessionStore;
import at.ralrimex.core.util.JsonMapper;
import at.ralrimex.domain.identity.LocationId;
import at.ralrimex.domain.sync.payload.users.CustomerSyncRequest;
import at.ralrimex.domain.sync.payload.users.CustomerSyncResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class CustomerSyncApiClient extends AbstractSyncApiClient {

    private final ObjectMapper mapper = JsonMapper.mapper();

    public CustomerSyncApiClient(
            HttpClient httpClient,
            String baseUrl,
            LocationId locationId,
            DesktopSessionStore sessionStore,
            DesktopDeviceContext context
    ) {
        super(httpClient, baseUrl, locationId, sessionStore, context);
    }

    public CustomerSyncResponse sync(
            CustomerSyncRequest request
    ) {

        try {
            String json = mapper.writeValueAsString(request);

            HttpRequest httpReq = buildPost(
                    "/api/sync/customers",
                    json
            );

            HttpResponse<String> resp =
                    http.send(httpReq, HttpResponse.BodyHandlers.ofString());

            int sc = resp.statusCode();
            String body = resp.body();

            // Only 200 to 299 is accepted, so a 1xx or 3xx status such as 304 is rejected here
            // along with 4xx and 5xx.
            if (sc < 200 || sc >= 300) {
                System.out.println("\u274c CustomerSync failed: status=" + sc);
                System.out.println("\u274c Response body: " + body);

                throw new RuntimeException(
                        "CustomerSync API call failed (status=" + sc + ")"
                );
            }

            if(resp.statusCode()>=400){
                throw new RuntimeException(
                        "Customer sync HTTP "+resp.statusCode()+
                                ": "+resp.body()
                );
            }

            return mapper.readValue(
                    resp.body(),
                    CustomerSyncResponse.class
            );

        } catch(Exception ex){
            // Any failure, whether serialization, sending, parsing or the status exception thrown
            // above, ends up as the cause of this single exception.
            throw new RuntimeException(
                    "CustomerSync API call failed",
                    ex
            );
        }
    }
}
