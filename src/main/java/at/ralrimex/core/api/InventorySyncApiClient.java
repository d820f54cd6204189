/*
 * Sends an inventory sync request as JSON to the inventory sync endpoint and returns the parsed
 * InventorySyncResponse. It relies on buildPost from the base class for the URL, the JSON content
 * type, the location and device headers and any bearer token.
 */
package at.ralrimex.core.api;

import at.ralrimex.core.auth.DesktopDeviceContext;
import at.ralrimex.core.auth.DesktopSessionStore;
import at.ralrimex.core.util.JsonMapper;
import at.ralrimex.domain.identity.LocationId;
import at.ralrimex.domain.sync.payload.inventory.InventorySyncRequest;
import at.ralrimex.domain.sync.payload.inventory.InventorySyncResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class InventorySyncApiClient extends AbstractSyncApiClient {

    private final ObjectMapper mapper= JsonMapper.mapper();

    public InventorySyncApiClient(HttpClient httpClient,String baseUrl,LocationId locationId,DesktopSessionStore sessionStore,DesktopDeviceContext context){
        super(
                httpClient,
                baseUrl,
                locationId,
                sessionStore,
                context
        );
    }

    public InventorySyncResponse sync(InventorySyncRequest request){
        try{
            String json=mapper.writeValueAsString(request);

            HttpRequest httpReq=buildPost(
                    "/api/sync/inventory",
                    json
            );

            HttpResponse<String> resp=http.send(
                    httpReq,
                    HttpResponse.BodyHandlers.ofString()
            );

            // A status of 400 or higher becomes an exception carrying the status and the raw body;
            // any lower status is parsed as the response.
            if(resp.statusCode()>=400){
                throw new RuntimeException(
                        "Inventory sync failed (HTTP "+
                        resp.statusCode()+"): "+
                        resp.body()
                );
            }

            return mapper.readValue(
                    resp.body(),
                    InventorySyncResponse.class
            );

        } catch(Exception e){
            // Serialization, network, status and parsing failures all end here, so the HTTP error
            // above appears as the cause of this exception.
            throw new RuntimeException(
                    "Inventory sync API call failed",
                    e
            );
        }
    }
}
