/*
 * Registers this desktop with the server through the public bootstrap register endpoint and
 * returns the server's registration reply. register serializes the request and posts it with a
 * builder of its own rather than the inherited authorizedBuilder. It then treats a status of 400
 * or above as an error, parses the body into a DeviceRegistrationResponse and wraps any failure in
 * a RuntimeException. The private builder keeps the location header and the optional bearer token
 * but sends no device header, so it never calls the device context's requireRegisteredDeviceId.
 */
package at.ralrimex.core.api;

import at.ralrimex.core.auth.DesktopDeviceContext;
import at.ralrimex.core.auth.DesktopSessionStore;
import at.ralrimex.core.util.JsonMapper;
import at.ralrimex.domain.identity.LocationId;
import at.ralrimex.domain.sync.payload.device.DeviceRegistrationRequest;
import at.ralrimex.domain.sync.payload.device.DeviceRegistrationResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class DeviceApiClient extends AbstractSyncApiClient {

    private final ObjectMapper mapper=
            JsonMapper.mapper();

    public DeviceApiClient(
            HttpClient http,
            String baseUrl,
            LocationId locationId,
            DesktopSessionStore sessionStore,
            DesktopDeviceContext deviceContext
    ){
        super(
                http,
                baseUrl,
                locationId,
                sessionStore,
                deviceContext
        );
    }

    public DeviceRegistrationResponse register(
            DeviceRegistrationRequest request
    ){
        try{
            String json=mapper.writeValueAsString(
                    request
            );

            // The two string pieces join into "/api/public/bootstrap/register", which is appended
            // to baseUrl the same way as in the base class.
            HttpRequest httpReq=
                    registrationBuilder(
                            "/api/public/bootstrap"+
                            "/register"
                    )
                            .POST(
                                    HttpRequest.BodyPublishers
                                            .ofString(
                                                    json
                                            )
                            )
                            .build();

            HttpResponse<String> resp=
                    http.send(
                            httpReq,
                            HttpResponse
                                    .BodyHandlers
                                    .ofString()
                    );

            // Statuses below 400 go on to be parsed as a registration response.
            if(resp.statusCode()>=400){
                throw new RuntimeException(
                        "Device registration failed"+
                        " (HTTP "+resp.statusCode()+
                        "): "+resp.body()
                );
            }

            return mapper.readValue(
                    resp.body(),
                    DeviceRegistrationResponse.class
            );

        } catch(Exception e){
            throw new RuntimeException(
                    "Device registration API call failed",
                    e
            );
        }
    }

    /**
     * Registration must NOT require device id.
     */
    private HttpRequest.Builder registrationBuilder(
            String path
    ){
        // The header name is spelled out here because the base class keeps it in a private
        // constant, so renaming the location header means editing both places.
        HttpRequest.Builder b=
                HttpRequest.newBuilder()
                        .uri(URI.create(
                                baseUrl+path
                        ))
                        .header(
                                "Content-Type",
                                "application/json"
                        )
                        .header(
                                "X-RalriMex-Location",
                                String.valueOf(
                                        locationId.value()
                                )
                        );

        // Authorization is added only when a session is present; without one, the registration
        // request goes out with no Authorization header.
        sessionStore.current().ifPresent(
                s -> b.header(
                        "Authorization",
                        "Bearer "+s.accessToken()
                )
        );

        return b;
    }
}
