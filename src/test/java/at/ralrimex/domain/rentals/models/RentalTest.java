/*
 * Unit tests of the Rental model's status rules. Each starts from a fresh rental with two active
 * lines: a pooled line of three and a unit line of one. Every call is made on the Rental returned
 * by the previous call.
 */
package at.ralrimex.domain.rentals.models;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.identity.LocationId;
import at.ralrimex.domain.rentals.enums.RentalLineStatus;
import at.ralrimex.domain.rentals.enums.RentalStatus;
import org.junit.jupiter.api.Test;

import java.time.OffsetDateTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RentalTest {

    private final OffsetDateTime now = OffsetDateTime.now();
    /**
     * These two refs pick the line in returnLine, cancelLine and updateLineQuantity.
     */
    private final ClientEntityRef pooledRef = ClientEntityRef.random();
    private final ClientEntityRef unitRef = ClientEntityRef.random();

    private Rental rental() {
        // The pooled line's quantity is 3 and the unit line's is 1, as the returns below show: 2
        // plus 1 ends the pooled line.
        return Rental.ofCreate(ClientEntityRef.random(), LocationId.of(1), 7L, 1L, now, now.plusDays(3), null, List.of(
                RentalLine.ofFull(1L, pooledRef, 10L, null, 3, 0, RentalLineStatus.ACTIVE, null, null, now, null, 1),
                RentalLine.ofFull(2L, unitRef, 11L, 20L, 1, 0, RentalLineStatus.ACTIVE, null, null, now, null, 1)));
    }

    @Test
    void returningAllLinesEndsTheRentalAsReturned() {
        Rental partly = rental().returnLine(pooledRef, 2, now);
        assertEquals(RentalStatus.ACTIVE, partly.getStatus());
        assertEquals(2, partly.getLines().get(0).getQuantityReturned());
        // With 2 of 3 already back, returning 2 more would exceed the line, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> partly.returnLine(pooledRef, 2, now));

        // The last pooled item and the unit close both lines, so the rental ends RETURNED.
        Rental done = partly.returnLine(pooledRef, 1, now).returnLine(unitRef, 1, now);
        assertEquals(RentalStatus.RETURNED, done.getStatus());
        assertTrue(done.getLines().stream().allMatch(l -> l.getStatus() == RentalLineStatus.RETURNED));
    }

    @Test
    void cancellingIsRefusedOnceALineIsPartlyReturned() {
        Rental cancelled = rental().cancel();
        assertEquals(RentalStatus.CANCELLED, cancelled.getStatus());
        assertTrue(cancelled.getLines().stream().allMatch(l -> l.getStatus() == RentalLineStatus.CANCELLED));

        Rental partly = rental().returnLine(pooledRef, 1, now);
        // One item already returned blocks cancelling both the whole rental and the single line.
        assertThrows(IllegalStateException.class, partly::cancel);
        assertThrows(IllegalStateException.class, () -> partly.cancelLine(pooledRef));
    }

    @Test
    void endingTheLastActiveLineEndsTheRental() {
        Rental unitBack = rental().returnLine(unitRef, 1, now);
        // With the unit returned and the pooled line cancelled, no active line is left and the
        // rental is RETURNED. Cancelling both lines gives CANCELLED instead.
        assertEquals(RentalStatus.RETURNED, unitBack.cancelLine(pooledRef).getStatus());
        assertEquals(RentalStatus.CANCELLED, rental().cancelLine(pooledRef).cancelLine(unitRef).getStatus());

        // quantity cut down to what came back already: the line and the rental are done
        Rental cut = rental().returnLine(pooledRef, 2, now).returnLine(unitRef, 1, now).updateLineQuantity(pooledRef, 2);
        assertEquals(RentalLineStatus.RETURNED, cut.getLines().get(0).getStatus());
        assertEquals(RentalStatus.RETURNED, cut.getStatus());
        assertNotNull(cut.getReturnDate());
    }
}
