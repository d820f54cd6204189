package at.ralrimex.domain.sync.payload.rentals;

import at.ralrimex.domain.identity.ClientEntityRef;

import java.time.OffsetDateTime;

//Server → Client snapshot.
public record RentalLineSyncData(
        //Server identity
        Long id,

        //Correlation (when line created offline / referenced in this response)
        ClientEntityRef clientRef,

        //Domain
        Long productId,
        Long productUnitId,

        int quantity,
        int quantityReturned,
        String status,              //RentalLineStatus.name()
        OffsetDateTime lineDueDate,

        OffsetDateTime returnedAt,

        //Bookkeeping
        OffsetDateTime createdAt,
        OffsetDateTime updatedAt,
        Integer version
) {
}
