/*
 * Immutable catalog product built only through ofFull, which passes every field to the private
 * constructor. The constructor requires a client reference and a status and accepts null for every
 * other reference field. Only the id and the client reference have getters.
 */
package at.ralrimex.domain.catalog.models;

import at.ralrimex.domain.catalog.enums.ProductStatus;
import at.ralrimex.domain.identity.ClientEntityRef;

import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * Domain model for Product
 * Pure domain object without JPA dependencies
 */
public final class Product {

    private final Long id;
    private final ClientEntityRef clientRef;
    private final String name;
    private final String description;
    private final Category category;
    private final ProductStatus status;
    private final boolean serialized;
    private final String barcode;
    private final OffsetDateTime createdAt;
    private final OffsetDateTime updatedAt;
    private final int version;

    private Product(Long id, ClientEntityRef clientRef, String name, String description, Category category,
                    ProductStatus status, boolean serialized, String barcode,
                    OffsetDateTime createdAt, OffsetDateTime updatedAt, int version) {
        this.id = id;
        // A null clientRef or status throws NullPointerException with the given message, so no
        // Product exists without them.
        this.clientRef = Objects.requireNonNull(clientRef, "clientRef must not be null");
        this.name = name;
        this.description = description;
        this.category = category;
        this.status = Objects.requireNonNull(status, "status must not be null");
        this.serialized = serialized;
        this.barcode = barcode;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.version = version;
    }

    /**
     * Factory method for full construction
     */
    public static Product ofFull(
            Long id, ClientEntityRef clientRef, String name, String description, Category category,
            ProductStatus status, boolean serialized, String barcode,
            OffsetDateTime createdAt, OffsetDateTime updatedAt, int version) {
        // Arguments match the constructor one to one. Swapping the two OffsetDateTime values, or
        // any of the String values, would still compile.
        return new Product(id, clientRef, name, description, category, status, serialized, barcode,
                createdAt, updatedAt, version);
    }

    public Long getId() { return id; }
    public ClientEntityRef getClientRef() { return clientRef; }
}
