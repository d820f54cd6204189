/*
 * Sends category mutations to the server's category sync endpoint and returns its reply. sync
 * first prints the outgoing request to standard output, then serializes it with the shared Jackson
 * mapper, posts it through the inherited authorized builder and parses the body into a
 * CategorySyncResponse. Every failure inside the try, including a status of 400 or higher, leaves
 * as a RuntimeException with the original error as its cause.
 */
package at.ralrimex.core.api;

import at.ralrimex.core.auth.DesktopDeviceContext;
import at.ralrimex.core.auth.DesktopSessionStore;
import at.ralrimex.core.util.JsonMapper;
import at.ralrimex.domain.identity.LocationId;
import at.ralrimex.domain.sync.payload.catalog.CategorySyncMutation;
import at.ralrimex.domain.sync.payload.catalog.CategorySyncRequest;
import at.ralrimex.domain.sync.payload.catalog.CategorySyncResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class CategorySyncApiClient extends AbstractSyncApiClient {

    private final ObjectMapper mapper =
            JsonMapper.mapper();

    public CategorySyncApiClient(HttpClient httpClient,
                                 String baseUrl,
                                 LocationId locationId,
                                 DesktopSessionStore sessionStore,
                                 DesktopDeviceContext context) {
        super(httpClient,
                baseUrl,
                locationId,
                sessionStore,
                context);
    }

    public CategorySyncResponse sync(
            CategorySyncRequest request) {
        // --------------------------
        // DEBUG OUTGOING REQUEST
        // --------------------------
        System.out.println("\ud83d\udce4 CATEGORY SYNC REQUEST:");
        System.out.println("  lastSyncAt = "+
                request.lastSyncAt());
        System.out.println("  mutations = "+
                request.mutations().size());

        // This runs before the try block, so a null mutations list throws a NullPointerException
        // directly rather than the wrapped "call failed" exception.
        for(CategorySyncMutation m:
                request.mutations()){
            System.out.printf(
                    "    - id=%s op=%s name=%s " +
                            "parentId=%s%n",
                    m.serverId(),
                    m.operation(),
                    m.name(),
                    m.parentId()
            );
        }

        try {
            String json=mapper
                    .writeValueAsString(
                            request
                    );
            HttpRequest httpReq=
                    buildPost(
                            "/api/sync/categories",
                            json
                    );

            HttpResponse<String> resp=
                    http.send(
                            httpReq,
                            HttpResponse.BodyHandlers
                                    .ofString()
                    );

            // Only 400 and above count as errors; any lower status goes on to be parsed as a
            // CategorySyncResponse.
            if(resp.statusCode()>=400){
                throw new RuntimeException(
                        "Category sync API returned HTTP "
                                +resp.statusCode()+": "
                                +resp.body()
                );
            }

            return mapper.readValue(
                    resp.body(),
                    CategorySyncResponse.class
            );

        } catch(Exception e){
            // This also catches the RuntimeException thrown for an error status, so callers see
            // that exception as the cause, not as the top-level one.
            throw new RuntimeException(
                    "Category sync API call failed",
                    e
            );
        }
    }
}
