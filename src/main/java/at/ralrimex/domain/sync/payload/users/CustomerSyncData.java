package at.ralrimex.domain.sync.payload.users;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.users.enums.CustomerStatus;
import at.ralrimex.domain.users.models.Customer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.OffsetDateTime;

/**
 * Wire format of a single Customer record returned by the sync layer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CustomerSyncData(
        Long id,
        String clientRef,
        String firstName,
        String lastName,
        String email,
        String phone,
        String address,
        String city,
        String zip,
        String note,
        String status,
        OffsetDateTime updatedAt,
        int version
) {

    /** Validates this wire DTO and converts it to a domain {@link Customer}. */
    public Customer toDomain() {
        // Runs before mapping so a missing status fails here with a named IllegalStateException
        // rather than a NullPointerException from CustomerStatus.valueOf.
        validate();
        // Status text must match an enum constant name exactly, as fromDomain writes it via
        // name(); unknown text makes valueOf throw IllegalArgumentException.
        return new Customer(
                id,
                ClientEntityRef.of(clientRef),
                firstName,
                lastName,
                email,
                phone,
                address,
                city,
                zip,
                note,
                CustomerStatus.valueOf(status),
                null,          // not carried by the sync payload
                updatedAt,
                version
        );
    }

    /** Factory: builds a {@link CustomerSyncData} from a domain {@link Customer}. */
    public static CustomerSyncData fromDomain(Customer c) {
        if (c == null) {
            throw new IllegalArgumentException("Customer must not be null");
        }
        // The input is not validated here; a null clientRef or status on the Customer throws
        // NullPointerException while building the record.
        return new CustomerSyncData(
                c.id(),
                c.clientRef().value(),
                c.firstName(),
                c.lastName(),
                c.email(),
                c.phone(),
                c.address(),
                c.city(),
                c.zip(),
                c.note(),
                c.status().name(),
                c.updatedAt(),
                c.version()
        );
    }

    /** Validates this DTO. Throws {@link IllegalStateException} on violation. */
    public void validate() {
        if (id == null) {
            throw new IllegalStateException("CustomerSyncData.id must not be null");
        }
        // isBlank rejects whitespace-only names such as "  ", not just empty ones.
        if (firstName == null || firstName.isBlank()) {
            throw new IllegalStateException("CustomerSyncData.firstName must not be blank");
        }
        if (lastName == null || lastName.isBlank()) {
            throw new IllegalStateException("CustomerSyncData.lastName must not be blank");
        }
        if (status == null) {
            throw new IllegalStateException("CustomerSyncData.status must not be null");
        }
        if (updatedAt == null) {
            throw new IllegalStateException("CustomerSyncData.updatedAt must not be null");
        }
        // Zero is accepted, so version 0 passes while -1 throws.
        if (version < 0) {
            throw new IllegalStateException("CustomerSyncData.version must be >= 0");
        }
    }
}
