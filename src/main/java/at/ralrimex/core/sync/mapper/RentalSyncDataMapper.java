package at.ralrimex.core.sync.mapper;

import at.ralrimex.core.models.CustomerLocal;
import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.models.RentalLineLocal;
import at.ralrimex.core.models.RentalLocal;
import at.ralrimex.core.sync.context.CustomerSyncContext;
import at.ralrimex.core.sync.context.ProductSyncContext;
import at.ralrimex.core.sync.context.RentalSyncContext;
import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.rentals.enums.RentalStatus;
import at.ralrimex.domain.sync.kernel.SyncOperation;
import at.ralrimex.domain.sync.payload.rentals.RentalLineSyncData;
import at.ralrimex.domain.sync.payload.rentals.RentalLineSyncMutation;
import at.ralrimex.domain.sync.payload.rentals.RentalSyncData;
import at.ralrimex.domain.sync.payload.rentals.RentalSyncMutation;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;

/**
 * Mapper zwischen lokalen Rentals/RentalLines und den Sync-Typen.
 *
 * <p>
 * Central responsibilities:
 * </p>
 *
 * <ul>
 *     <li>map local Rentals to {@link RentalSyncMutation} Push payloads</li>
 *     <li>map {@link RentalSyncData} from the server onto local Rentals</li>
 *     <li>map local RentalLines to {@link RentalLineSyncMutation}</li>
 *     <li>map {@link RentalLineSyncData} from the server onto local RentalLines</li>
 * </ul>
 */
public final class RentalSyncDataMapper {

    /**
     * Only static methods; instances are never created.
     */
    private RentalSyncDataMapper() {
        // Utility class
    }

    /* =========================================================
       Rental-Mapping
       ========================================================= */

    /**
     * Baut aus einem lokalen {@link RentalLocal} ein {@link at.ralrimex.domain.sync.payload.rentals.RentalSyncMutation}.
     * <p>
     * Die Operation (CREATE/UPDATE/DELETE) wird anhand von serverId
     * und dem isDeleted-Flag abgeleitet.
     * </p>
     * <ul>
     *     <li>CREATE:
     *          <ul>
     *              <li>wenn lokale RentalLines existieren ⇒ {@code lines[]} wird mitgeschickt (inline)</li>
     *              <li>wenn keine gültigen lokalen Lines vorhanden sind ⇒ es wird KEINE Mutation erzeugt</li>
     *          </ul>
     *     </li>
     *     <li>UPDATE:
     *          <ul>
     *              <li>Fall A (ausstehende Rückgabe):
     *                  Status wird auf RETURNED gesetzt und das ausstehende Rückgabedatum
     *                  als {@code returnDate} gesendet; sonstige Kopffelder bleiben {@code null}.</li>
     *              <li>Fall B (keine ausstehende Rückgabe):
     *                  Kopf wird mit aktuellen Werten gesendet,
     *                  {@code lines[]} und {@code returnDate} bleiben {@code null}, Status wird nicht explizit gesetzt.</li>
     *          </ul>
     *     </li>
     *     <li>DELETE:
     *          Sendet nur {@code clientRef} + {@code serverId} (plus Versionsinformationen).</li>
     * </ul>
     *
     * @param local lokales Rental
     *
     * @return Sync-Mutation oder {@code null}, wenn keine Synchronisation notwendig ist
     */
    public static RentalSyncMutation toMutation(RentalLocal local) {
        // A null rental throws IllegalArgumentException; a rental without clientRef throws
        // IllegalStateException, even one that would be skipped below.
        require(local);
        requireClientRef(local);

        // 1) Lokal gelöschtes Rental ohne serverId ⇒ komplett ignorieren
        if (local.isDeleted() && local.getServerId() == null) {
            // A rental deleted before its first push never existed on the server, so nothing is
            // sent.
            return null;
        }

        // 2) Operation bestimmen (CREATE / UPDATE / DELETE)
        SyncOperation op = determineOperation(local.isDeleted(), local.getServerId());
        if (op == null) {
            // technisch unmöglich, defensive Fallback
            return null;
        }

        // 3) DELETE-Fall: Nur Kopf-Identität senden
        if (op == SyncOperation.DELETE) {
            // Always passes here, because deleted rentals without serverId returned above.
            requireServerId(local);

            return new RentalSyncMutation(
                    local.getClientRef(),
                    local.getServerId(),
                    SyncOperation.DELETE,
                    null,           // customerId
                    null,           // createdBy
                    null,           // status
                    null,           // checkoutDate
                    null,           // dueDate
                    null,           // returnDate
                    null,           // notes
                    null,           // lines
                    local.getVersion(),
                    local.getUpdatedAt()
            );
        }

        // -------------------------------------------------------
        // UPDATE mit ausstehender Rückgabe
        // -------------------------------------------------------
        if (op == SyncOperation.UPDATE && local.hasPendingReturn()) {
            // Rückgabe auf existierendem Rental: Status RETURNED, Rückgabedatum aus dem ausstehenden Wert
            return new RentalSyncMutation(
                    local.getClientRef(),
                    local.getServerId(),
                    SyncOperation.UPDATE,
                    null,                                  // customerId
                    null,                                  // createdBy
                    RentalStatus.RETURNED,                 // Status explizit auf RETURNED
                    null,                                  // checkoutDate
                    null,                                  // dueDate
                    local.getPendingReturnDate(),   // returnDate
                    null,                                  // notes
                    null,                                  // lines
                    local.getVersion(),
                    local.getUpdatedAt()
            );
        }

        // 4) Customer-Auflösung:
        Long customerServerId = null;

        // With no customer, or one not yet synced, customerId is sent as null.
        if (local.getCustomerLocalId() != null) {
            var customer = CustomerSyncContext.requireCustomerByLocalId(local.getCustomerLocalId());
            customerServerId = customer.getServerId();
        }

        // 5) CREATE-Fall – inline lines[] mitsenden, sofern lokale Lines existieren
        if (op == SyncOperation.CREATE) {

            // lokale Lines holen, um zu entscheiden, ob wir lines[] mitsenden
            List<RentalLineLocal> localLines = RentalSyncContext.findLinesByRentalLocalId(local.getLocalId());

            // Each line goes through toLineMutation while the rental still has no serverId, so
            // every line references the rental by clientRef. Deleted lines that never reached the
            // server map to null and are dropped. A line whose product has no serverId throws
            // IllegalStateException and aborts the whole rental.
            List<RentalLineSyncMutation> lineMutations = localLines.stream()
                    .map(RentalSyncDataMapper::toLineMutation)
                    .filter(Objects::nonNull)
                    .toList();

            if (lineMutations.isEmpty()) {
                // Keine gültigen lokalen Lines ⇒ keine Mutation für den Kopf
                return null;
            }

            // A blank or null status sends null; any other value must match a RentalStatus name
            // exactly, including case, or valueOf throws IllegalArgumentException.
            RentalStatus status = null;
            if (local.getStatus() != null && !local.getStatus().isBlank()) {
                status = RentalStatus.valueOf(local.getStatus());
            }

            // Version is null because the server has not assigned one yet; returnDate is the
            // stored local value, not a pending one.
            return new RentalSyncMutation(
                    local.getClientRef(),
                    null,                                   // serverId = null bei CREATE
                    SyncOperation.CREATE,
                    customerServerId,
                    local.getCreatedByServerId(),
                    status,
                    local.getCheckoutDate(),
                    local.getDueDate(),
                    local.getReturnDate(),                  // returnDate
                    local.getNotes(),
                    lineMutations,                          // inline Lines
                    null,                                   // version noch nicht vorhanden
                    local.getUpdatedAt()
            );
        }

        // Plain updates always send a null status; only the pending-return path above sets
        // RETURNED.
        RentalStatus status = null;

        // 6) UPDATE-Fall ohne ausstehende Rückgabe
        return new RentalSyncMutation(
                local.getClientRef(),
                local.getServerId(),
                SyncOperation.UPDATE,
                customerServerId,
                local.getCreatedByServerId(),
                status,
                local.getCheckoutDate(),
                local.getDueDate(),
                null,                 // returnDate wird hier nicht gesendet
                local.getNotes(),
                null,                 // lines nur bei CREATE inline
                local.getVersion(),
                local.getUpdatedAt()
        );
    }

    /* =========================================================
       RentalLine-Mapping
       ========================================================= */

    /**
     * Baut aus einem lokalen {@link RentalLineLocal} ein {@link RentalLineSyncMutation}.
     *
     * @param local lokale RentalLine
     *
     * @return Sync-Mutation oder {@code null}, wenn keine Synchronisation notwendig ist
     */
    public static RentalLineSyncMutation toLineMutation(RentalLineLocal local) {
        require(local);
        requireClientRef(local);

        // For lines the helper returns null for deleted-without-serverId, which is how such lines
        // are skipped here and filtered out during rental CREATE.
        SyncOperation op = determineOperation(local.isDeleted(), local.getServerId());
        if (op == null) {
            return null;
        }

        // Parent-Rental muss lokal vorhanden sein
        RentalLocal parent = RentalSyncContext.requireRentalByLocalId(local.getRentalLocalId());

        // The rental is referenced by serverId once it has one, otherwise by clientRef; never
        // both.
        Long rentalServerId = parent.getServerId();
        ClientEntityRef rentalClientRef =
                (rentalServerId == null)
                        ? parent.getClientRef()
                        : null;                // wenn serverId vorhanden ⇒ nur serverId senden

        // Product and unit are resolved before the operation is checked, so even a DELETE or a
        // return throws when the product has no serverId.
        ProductLocal product = ProductSyncContext.requireProductByLocalId(local.getProductLocalId());

        // Produkt muss bereits gesynct sein, sonst Abbruch mit Exception
        if (product.getServerId() == null) {
            throw new IllegalStateException(
                    "Cannot sync RentalLine: product not yet synced (localId=" + local.getProductLocalId() + ")"
            );
        }
        Long productServerId = product.getServerId();

        // The unit is optional; a unit that exists locally but is not yet synced is sent with a
        // null unit id.
        Long unitServerId = null;
        if (local.getProductUnitLocalId() != null) {
            ProductUnitLocal unit = ProductSyncContext.requireUnitByLocalId(local.getProductUnitLocalId());
            unitServerId = unit.getServerId();
        }


        if (op == SyncOperation.DELETE) {
            // Always passes here, because determineOperation returned null for deleted lines
            // without serverId.
            requireServerId(local);

            return RentalLineSyncMutation.cancel(
                    local.getClientRef(),
                    local.getServerId(),          // serverId der Line (wird für DELETE benötigt)
                    rentalServerId,              // serverId des Rentals
                    parent.getVersion(),         // Rental-Version
                    local.getUpdatedAt(),
                    local.getVersion()           // Version der Line
            );
        }

        // State A: rental not yet on the server, referenced by clientRef with no rental version.
        // State B: rental known, referenced by serverId with its current version.
        if (op == SyncOperation.CREATE) {
            // Rental noch ohne serverId ⇒ Referenz über clientRef
            if (rentalServerId == null) {
                return new RentalLineSyncMutation(
                        local.getClientRef(),
                        null,
                        null, // rentalId
                        rentalClientRef, // state A
                        SyncOperation.CREATE,
                        null, // rentalVersion
                        productServerId,
                        unitServerId,
                        local.getQuantity(),
                        local.getLineDueDate(),
                        null, // status
                        null, // quantityReturned
                        null, // returnedAt
                        null, // idemKey
                        local.getUpdatedAt(),
                        local.getVersion()
                );
            } else {
                // State B
                return new RentalLineSyncMutation(
                        local.getClientRef(),
                        null,
                        rentalServerId, // rentalId
                        null, // rentalClientRef
                        SyncOperation.CREATE,
                        parent.getVersion(),
                        productServerId,
                        unitServerId,
                        local.getQuantity(),
                        local.getLineDueDate(),
                        null, // status
                        null, // quantityReturned
                        null, // returnedAt
                        null, // idemKey
                        local.getUpdatedAt(),
                        local.getVersion()
                );
            }
        }

        // Reached only for lines that already have a serverId, so a pending return on a line still
        // awaiting CREATE is not sent in this push.
        if (local.hasPendingReturn()) {
            return RentalLineSyncMutation.returnSome(
                    local.getClientRef(),             // clientRef
                    local.getServerId(),              // serverId
                    rentalServerId,                   // rentalId
                    parent.getVersion(),              // rentalVersion
                    local.getPendingReturnQty(),      // quantityReturned
                    local.getPendingReturnedAt(),     // returnedAt
                    local.getUpdatedAt(),
                    local.getVersion()
            );
        }

        // UPDATE
        return new RentalLineSyncMutation(local.getClientRef(), local.getServerId(), rentalServerId, null,
                SyncOperation.UPDATE, parent.getVersion(), productServerId, unitServerId, null, // Quantity wird bei UPDATE nicht gesendet
                local.getLineDueDate(), null, null, null, // Rückgabefelder nur über returnSome
                null, local.getUpdatedAt(), local.getVersion());
    }

    /* =========================================================
       Snapshot → Local: Rental
       ========================================================= */

    /**
     * Erzeugt ein neues {@link RentalLocal} aus einem Server-Snapshot.
     */
    public static RentalLocal fromSyncData(RentalSyncData remote) {
        // A null snapshot throws NullPointerException.
        Objects.requireNonNull(remote);

        RentalLocal local = new RentalLocal();
        map(remote, local);                    // Felder übernehmen
        // map() never touches clientRef, so it is set only for new entities; an existing local
        // keeps its own clientRef.
        local.setClientRef(remote.clientRef());

        local.markSynced();                    // lokale Flags auf Serverzustand
        return local;
    }

    /**
     * Überschreibt ein existierendes lokales Rental mit einem Server-Snapshot.
     */
    public static void applyRemoteToLocal(RentalSyncData remote, RentalLocal local) {
        // The pending local delete survives; the snapshot is ignored entirely.
        if (local.isDeleted()) {
            return; // lokale Löschung bleibt
        }
        map(remote, local);
        local.markSynced();
    }

    /**
     * Übernimmt die Felder des Server-Snapshots, ohne die lokalen Sync-Flags
     * zu ändern (kein {@code markSynced()}, auch bei lokal gelöschten Rentals).
     */
    public static void applyRemoteSnapshotPreserveLocalFlags(RentalSyncData remote, RentalLocal local) {
        // Fields are overwritten even on a locally deleted rental, and its sync flags are left as
        // they are.
        map(remote, local);
    }

    /* =========================================================
       Snapshot → Local: RentalLine
       ========================================================= */

    /**
     * Erzeugt ein neues {@link RentalLineLocal} aus Server-Daten.
     */
    public static RentalLineLocal lineFromSyncData(RentalLineSyncData remote, Long rentalLocalId, Long productLocalId,
            Long unitLocalId) {
        RentalLineLocal local = new RentalLineLocal();
        local.setServerId(remote.id());
        local.setClientRef(remote.clientRef());

        // Parent-Beziehung (lokal!)
        local.setRentalLocalId(rentalLocalId);

        // Produktbeziehung (lokale IDs nur setzen, wenn vorhanden)
        if (productLocalId != null) {
            // A null local product or unit id leaves the field unset, while the server ids below
            // are always copied.
            local.setProductLocalId(productLocalId);
        }
        if (unitLocalId != null) {
            local.setProductUnitLocalId(unitLocalId);
        }

        // Server-IDs für Produkt/Unit übernehmen
        local.setProductServerId(remote.productId());
        local.setProductUnitServerId(remote.productUnitId());

        // Allgemeine Felder
        local.setQuantity(remote.quantity());

        // A null status leaves the status field untouched.
        if (remote.status() != null) {
            local.setStatus(remote.status());
        }

        local.setQuantityReturned(remote.quantityReturned());
        local.setReturnedAt(remote.returnedAt());
        local.setLineDueDate(remote.lineDueDate());

        // Zeit + Version
        local.setUpdatedAt(remote.updatedAt());
        local.setVersion(remote.version());

        local.markSynced();
        return local;
    }

    /**
     * Überschreibt ein existierendes lokales {@link RentalLineLocal}.
     */
    public static void applyRemoteToLocal(RentalLineSyncData remote, RentalLineLocal local, Long productLocalId,
            Long unitLocalId) {
        if (local.isDeleted()) {
            return;
        }

        local.setServerId(remote.id());

        // Product/Unit aktualisieren falls lokal vorhanden
        if (productLocalId != null) {
            // Null arguments keep the existing local links instead of clearing them.
            local.setProductLocalId(productLocalId);
        }
        if (unitLocalId != null) {
            local.setProductUnitLocalId(unitLocalId);
        }

        // Server-IDs immer übernehmen
        local.setProductServerId(remote.productId());
        local.setProductUnitServerId(remote.productUnitId());

        // Basis-Felder
        local.setQuantity(remote.quantity());

        // A null status keeps the current local status.
        if (remote.status() != null) {
            local.setStatus(remote.status());
        }

        // Return quantity and date are copied even when null, so a snapshot without a return
        // clears the local values.
        local.setQuantityReturned(remote.quantityReturned());
        local.setReturnedAt(remote.returnedAt());
        local.setLineDueDate(remote.lineDueDate());

        local.setUpdatedAt(remote.updatedAt());
        local.setVersion(remote.version());

        // pending clearen, da Server-Snapshot autoritativ ist
        local.clearPendingReturn();

        local.markSynced();
    }

    /* =========================================================
       Gemeinsame Hilfsmethoden
       ========================================================= */

    private static SyncOperation determineOperation(boolean deleted, Long serverId) {
        // Null means "nothing to send": a record deleted before it ever got a serverId. Example:
        // (true, null) gives null, (true, 42) DELETE, (false, null) CREATE, (false, 42) UPDATE.
        if (deleted && serverId == null) {
            return null; // implizit ignorieren
        }
        if (deleted) {
            return SyncOperation.DELETE;
        }
        if (serverId == null) {
            return SyncOperation.CREATE;
        }
        return SyncOperation.UPDATE;
    }

    /**
     * Mapt ein {@link RentalSyncData} auf ein {@link RentalLocal}.
     *
     * <p>
     * Diese Methode ist "destruktiv": sie ersetzt Felder im lokalen Entity.
     * </p>
     */
    private static void map(RentalSyncData remote, RentalLocal local) {

        // Customer-Auflösung (serverId → localId)
        if (remote.customerId() != null) {
            // A customer unknown locally leaves customerLocalId as it was, null for a fresh
            // rental; a null customerId in the snapshot also leaves it unchanged.
            CustomerLocal customer = CustomerSyncContext.findCustomerByServerId(remote.customerId());

            if (customer != null) {
                local.setCustomerLocalId(customer.getLocalId());
            }
        }

        // serverId, dates, status and notes are overwritten even when the snapshot holds null.
        local.setServerId(remote.id());

        local.setCreatedByServerId(remote.createdBy());
        local.setCheckoutDate(remote.checkoutDate());
        local.setDueDate(remote.dueDate());
        local.setReturnDate(remote.returnDate());
        // The status string is stored without parsing, so toMutation later calls valueOf on
        // exactly what the server sent.
        local.setStatus(remote.status());
        local.setNotes(remote.notes());

        // A missing updatedAt becomes the current time and a missing version becomes 0.
        local.setUpdatedAt(orNow(remote.updatedAt()));
        local.setVersion(nvl(remote.version(), 0));
    }

    private static void require(Object entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Entity must not be null");
        }
    }

    private static void requireClientRef(RentalLocal rental) {
        if (rental.getClientRef() == null) {
            throw new IllegalStateException("Missing clientRef");
        }
    }

    private static void requireClientRef(RentalLineLocal line) {
        if (line.getClientRef() == null) {
            throw new IllegalStateException("Missing clientRef");
        }
    }

    private static void requireServerId(RentalLocal rental) {
        if (rental.getServerId() == null) {
            throw new IllegalStateException("DELETE requires serverId");
        }
    }

    private static void requireServerId(RentalLineLocal line) {
        if (line.getServerId() == null) {
            throw new IllegalStateException("DELETE requires serverId");
        }
    }

    private static OffsetDateTime orNow(OffsetDateTime t) {
        return (t != null) ? t : OffsetDateTime.now();
    }

    private static int nvl(Integer v, int defaultVal) {
        return (v != null) ? v : defaultVal;
    }
}
