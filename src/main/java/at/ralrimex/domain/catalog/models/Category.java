/*
 * Immutable catalog category that names its parent by id and name, and optionally holds the parent
 * Category object itself. Instances come only from two factories: ofBasic for a bare id-and-name
 * reference, and ofFull for every field.
 */
package at.ralrimex.domain.catalog.models;

import at.ralrimex.domain.identity.ClientEntityRef;

import java.time.OffsetDateTime;

/**
 * Domain model for Category
 * Pure domain object without JPA dependencies
 */
public final class Category {

    private final Long id;
    private final ClientEntityRef clientRef;
    private final String name;
    private final Long parentId;
    private final String parentName;
    private final Category parent;
    private final OffsetDateTime updatedAt;
    private final int version;

    private Category(Long id, ClientEntityRef clientRef, String name, Long parentId, String parentName,
                     Category parent, OffsetDateTime updatedAt, int version) {
        this.id = id;
        this.clientRef = clientRef;
        this.name = name;
        this.parentId = parentId;
        this.parentName = parentName;
        this.parent = parent;
        this.updatedAt = updatedAt;
        this.version = version;
    }

    /**
     * Factory method for a reference (id and name only), e.g. the category of a product
     */
    public static Category ofBasic(Long id, String name) {
        // A basic reference has no clientRef, parent or timestamp and has version 0, so
        // getClientRef and getParentId return null.
        return new Category(id, null, name, null, null, null, null, 0);
    }

    /**
     * Factory method for full construction
     */
    public static Category ofFull(
            Long id, ClientEntityRef clientRef, String name, Long parentId, String parentName,
            Category parent, OffsetDateTime updatedAt, int version) {
        // No field is checked, so even id or name may be null.
        return new Category(id, clientRef, name, parentId, parentName, parent, updatedAt, version);
    }

    public Long getId() { return id; }
    public ClientEntityRef getClientRef() { return clientRef; }
    public Long getParentId() { return parentId; }
}
