/*
 * Posts an order sync request to the order sync endpoint and turns the JSON reply into an
 * OrderSyncResponse, with headers and token supplied by the base class builder. The call is
 * synchronous: http.send blocks the calling thread until the whole response body has been read as
 * a string.
 */
package at.ralrimex.core.api;

import at.ralrimex.core.auth.DesktopDeviceContext;
import at.ralrimex.core.auth.DesktopSessionStore;
import at.ralrimex.core.util.JsonMapper;
import at.ralrimex.domain.identity.LocationId;
import at.ralrimex.domain.sync.payload.orders.OrderSyncRequest;
import at.ralrimex.domain.sync.payload.orders.OrderSyncResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class OrderSyncApiClient extends AbstractSyncApiClient {

    private final ObjectMapper mapper= JsonMapper.mapper();

    public OrderSyncApiClient(HttpClient httpClient,String baseUrl,LocationId locationId,
                              DesktopSessionStore sessionStore,DesktopDeviceContext context){
        super(
                httpClient,
                baseUrl,
                locationId,
                sessionStore,
                context
        );
    }

    public OrderSyncResponse sync(OrderSyncRequest request){
        try{
            String json=mapper.writeValueAsString(request);

            HttpRequest httpReq=buildPost(
                    "/api/sync/orders",
                    json
            );

            HttpResponse<String> resp=http.send(
                    httpReq,
                    HttpResponse.BodyHandlers.ofString()
            );

            // Only a status of 400 or more counts as a failure, and the body is kept in the
            // message for diagnosis.
            if(resp.statusCode()>=400){
                throw new RuntimeException(
                        "Order sync failed (HTTP "+
                        resp.statusCode()+"): "+
                        resp.body()
                );
            }

            return mapper.readValue(
                    resp.body(),
                    OrderSyncResponse.class
            );

        }catch(Exception e){
            // Every failure from the try block, the status exception above included, is wrapped
            // here, so callers deal only with an unchecked RuntimeException.
            throw new RuntimeException(
                    "Order sync API call failed",
                    e
            );
        }
    }
}
