/*
 * Immutable snapshot of one serialized unit of a product at a location, carrying both a physical
 * condition and a workflow status. Every instance comes from the protected constructor. It
 * requires clientRef, productId, locationId and a non-blank serial number, and fills in defaults
 * for condition, status and timestamp. update and markDeleted return new instances that keep id,
 * clientRef, productId, locationId and version. Both pass a null timestamp so a fresh one is
 * taken. isRentable combines both axes: the unit must be AVAILABLE and in NEW or GOOD condition.
 */
package at.ralrimex.domain.inventory.models;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.identity.LocationId;
import at.ralrimex.domain.inventory.enums.ProductUnitCondition;
import at.ralrimex.domain.inventory.enums.ProductUnitStatus;

import java.time.OffsetDateTime;
import java.util.Objects;

public class ProductUnit {

    private final Long id;
    private final ClientEntityRef clientRef;

    private final Long productId;
    private final LocationId locationId;

    private final String serialNo;
    private final String barcode;

    private final ProductUnitCondition condition;
    private final ProductUnitStatus status;

    private final String notes;
    private final OffsetDateTime updatedAt;
    private final int version;

    /**
     * Protected, so outside the package and subclasses the static factories are the way to build a
     * unit.
     */
    protected ProductUnit(
            Long id,
            ClientEntityRef clientRef,
            Long productId,
            LocationId locationId,
            String serialNo,
            String barcode,
            ProductUnitCondition condition,
            ProductUnitStatus status,
            String notes,
            OffsetDateTime updatedAt,
            int version
    ) {
        // id may be null; forCreate relies on this for a unit that has no id yet.
        this.id = id;
        // These three throw NullPointerException when null, unlike the serial number check below,
        // which throws IllegalArgumentException.
        this.clientRef = Objects.requireNonNull(clientRef);
        this.productId = Objects.requireNonNull(productId);
        this.locationId = Objects.requireNonNull(locationId);

        // A null, empty or whitespace-only serial number is rejected, while barcode and notes may
        // stay null.
        if (serialNo == null || serialNo.isBlank())
            throw new IllegalArgumentException("Serial number must not be blank");

        this.serialNo = serialNo;
        this.barcode = barcode;

        // A null condition or status falls back to GOOD or AVAILABLE, so a unit given neither is
        // rentable by isRentable.
        this.condition = condition != null ? condition : ProductUnitCondition.GOOD;
        this.status = status != null ? status : ProductUnitStatus.AVAILABLE;

        this.notes = notes;

        // A null timestamp becomes the current time; this is how forCreate, update and markDeleted
        // all get a fresh updatedAt.
        this.updatedAt = updatedAt != null ? updatedAt : OffsetDateTime.now();
        this.version = version;
    }

    public static ProductUnit ofFull(
            Long id,
            ClientEntityRef clientRef,
            Long productId,
            LocationId locationId,
            String serialNo,
            String barcode,
            ProductUnitCondition condition,
            ProductUnitStatus status,
            String notes,
            OffsetDateTime updatedAt,
            int version
    ) {
        return new ProductUnit(
                id,
                clientRef,
                productId,
                locationId,
                serialNo,
                barcode,
                condition,
                status,
                notes,
                updatedAt,
                version
        );
    }

    /**
     * Builds an unsaved unit with null id, version 0 and the current time. The same checks and
     * defaults apply as for a loaded unit.
     */
    public static ProductUnit forCreate(
            ClientEntityRef clientRef,
            Long productId,
            LocationId locationId,
            String serialNo,
            String barcode,
            ProductUnitCondition condition,
            ProductUnitStatus status,
            String notes
    ) {
        return new ProductUnit(
                null,
                clientRef,
                productId,
                locationId,
                serialNo,
                barcode,
                condition,
                status,
                notes,
                null,
                0
        );
    }

    /**
     * Replaces the editable fields with exactly the given values. A null condition or status
     * therefore resets to GOOD or AVAILABLE rather than keeping the current one. The version is
     * carried over unchanged.
     */
    public ProductUnit update(
            String serialNo,
            String barcode,
            ProductUnitCondition condition,
            ProductUnitStatus status,
            String notes
    ) {
        return ProductUnit.ofFull(
                id,
                clientRef,
                productId,
                locationId,
                serialNo,
                barcode,
                condition,
                status,
                notes,
                null,
                version
        );
    }

    /**
     * Changes only the status to DELETED and keeps the condition, so the result is neither
     * available nor rentable.
     */
    public ProductUnit markDeleted() {
        return ProductUnit.ofFull(
                id,
                clientRef,
                productId,
                locationId,
                serialNo,
                barcode,
                condition,
                ProductUnitStatus.DELETED,
                notes,
                null,
                version
        );
    }

    public Long getId() {
        return id;
    }

    public ClientEntityRef getClientRef() {
        return clientRef;
    }

    public Long getProductId() {
        return productId;
    }

    public LocationId getLocationId() {
        return locationId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getBarcode() {
        return barcode;
    }

    public ProductUnitCondition getCondition() {
        return condition;
    }

    public ProductUnitStatus getStatus() {
        return status;
    }

    public String getNotes() {
        return notes;
    }

    public OffsetDateTime getUpdatedAt() {
        return updatedAt;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Both tests must pass. AVAILABLE with DAMAGED gives false, and RESERVED with NEW gives false
     * too.
     */
    public boolean isRentable() {
        return status == ProductUnitStatus.AVAILABLE
                && condition.isRentable();
    }

    public boolean isUnderRepair() {
        return status == ProductUnitStatus.UNDER_REPAIR;
    }

    /**
     * Looks at status alone, so an AVAILABLE but DAMAGED unit counts as available even though
     * isRentable is false.
     */
    public boolean isAvailable() {
        return status == ProductUnitStatus.AVAILABLE;
    }
}
