/*
 * Posts a rental sync request to the rental sync endpoint and returns the server's
 * RentalSyncResponse. It reuses the base class for headers and the bearer token, and the shared
 * Jackson mapper for both serializing and parsing.
 */
package at.ralrimex.core.api;

import at.ralrimex.core.auth.DesktopDeviceContext;
import at.ralrimex.core.auth.DesktopSessionStore;
import at.ralrimex.core.util.JsonMapper;
import at.ralrimex.domain.identity.LocationId;
import at.ralrimex.domain.sync.payload.rentals.RentalSyncRequest;
import at.ralrimex.domain.sync.payload.rentals.RentalSyncResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class RentalSyncApiClient extends AbstractSyncApiClient {

    private final ObjectMapper mapper= JsonMapper.mapper();

    public RentalSyncApiClient(HttpClient httpClient,String baseUrl,LocationId locationId,
            DesktopSessionStore sessionStore,DesktopDeviceContext context){
        super(
                httpClient,
                baseUrl,
                locationId,
                sessionStore,
                context
        );
    }

    public RentalSyncResponse sync(RentalSyncRequest request){
        try{
            String json=mapper.writeValueAsString(request);

            HttpRequest httpReq=buildPost(
                    "/api/sync/rentals",
                    json
            );

            HttpResponse<String> resp=http.send(
                    httpReq,
                    HttpResponse.BodyHandlers.ofString()
            );

            // A status of 400 or higher aborts with the status and body; below that, the body is
            // read as a rental response.
            if(resp.statusCode()>=400){
                throw new RuntimeException(
                        "Rental sync failed (HTTP "+
                                resp.statusCode()+"): "+resp.body()
                );
            }

            return mapper.readValue(
                    resp.body(),
                    RentalSyncResponse.class
            );

        } catch(Exception e){
            // Checked serialization and send exceptions, and the status exception above, are all
            // rethrown here as one unchecked exception with the original as its cause.
            throw new RuntimeException(
                    "Rental sync API call failed",
                    e
            );
        }
    }
}
