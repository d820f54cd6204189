/*
 * Immutable customer record whose compact constructor requires a client reference and a status,
 * while every other component may be null. ofFull only forwards its arguments in component order.
 */
package at.ralrimex.domain.users.models;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.users.enums.CustomerStatus;

import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * Domain model for Customer
 * Pure domain object without JPA dependencies
 */
public record Customer(
        Long id,
        ClientEntityRef clientRef,
        String firstName,
        String lastName,
        String email,
        String phone,
        String address,
        String city,
        String zip,
        String note,
        CustomerStatus status,
        OffsetDateTime createdAt,
        OffsetDateTime updatedAt,
        int version
) {

    /**
     * Runs for every construction, whether through ofFull or the canonical constructor, so no
     * Customer can lack clientRef or status.
     */
    public Customer {
        Objects.requireNonNull(clientRef, "clientRef must not be null");
        Objects.requireNonNull(status, "status must not be null");
    }

    /**
     * Factory method for full construction
     */
    public static Customer ofFull(
            Long id, ClientEntityRef clientRef, String firstName, String lastName,
            String email, String phone, String address, String city, String zip, String note,
            CustomerStatus status, OffsetDateTime createdAt, OffsetDateTime updatedAt, int version) {
        // Passes its arguments unchanged, so a null clientRef or status fails in the compact
        // constructor with that constructor's message.
        return new Customer(id, clientRef, firstName, lastName, email, phone, address, city, zip, note,
                status, createdAt, updatedAt, version);
    }
}
