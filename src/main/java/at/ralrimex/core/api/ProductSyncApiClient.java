/*
 * Sends a product sync request as JSON to the product sync endpoint and parses the reply into a
 * ProductSyncResponse, using the base class's authorized POST builder. Unlike the sibling clients,
 * it logs the raw response body through SLF4J before checking the status.
 */
package at.ralrimex.core.api;

import at.ralrimex.core.auth.DesktopDeviceContext;
import at.ralrimex.core.auth.DesktopSessionStore;
import at.ralrimex.core.util.JsonMapper;
import at.ralrimex.domain.identity.LocationId;
import at.ralrimex.domain.sync.payload.catalog.ProductSyncRequest;
import at.ralrimex.domain.sync.payload.catalog.ProductSyncResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductSyncApiClient extends AbstractSyncApiClient {

    private final ObjectMapper mapper= JsonMapper.mapper();
    private static final Logger log=LoggerFactory.getLogger(ProductSyncApiClient.class);

    public ProductSyncApiClient(HttpClient httpClient,String baseUrl,LocationId locationId,
            DesktopSessionStore sessionStore,DesktopDeviceContext context){
        super(
                httpClient,
                baseUrl,
                locationId,
                sessionStore,
                context
        );
    }

    public ProductSyncResponse sync(ProductSyncRequest request){
        try{
            String json=mapper.writeValueAsString(request);

            HttpRequest httpReq=buildPost(
                    "/api/sync/products",
                    json
            );

            HttpResponse<String> resp=http.send(
                    httpReq,
                    HttpResponse.BodyHandlers.ofString()
            );

            // The body is logged at debug level before the status check, so error bodies are
            // logged as well as successful ones; nothing appears unless debug is enabled for this
            // class's logger.
            log.debug(
                    "\ud83e\udde8sync response from products {}",
                    resp.body()
            );

            // Error statuses start at 400; any lower status is parsed as a product response.
            if(resp.statusCode()>=400){
                throw new RuntimeException(
                        "Sync API returned HTTP "+
                        resp.statusCode()+
                                ": "+resp.body()
                );
            }

            return mapper.readValue(
                    resp.body(),
                    ProductSyncResponse.class
            );

        } catch(Exception e){
            // The message names no entity, but the wrapped cause, including any status exception
            // from above, shows what went wrong.
            throw new RuntimeException(
                    "Sync API call failed",
                    e
            );
        }
    }
}
