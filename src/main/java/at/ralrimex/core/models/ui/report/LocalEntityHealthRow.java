/*
 * One local record's sync state for a report: ids, label, dirty and deleted flags.
 */
package at.ralrimex.core.models.ui.report;

public record LocalEntityHealthRow(
        String entityType,
        Long localId,
        Long serverId,
        String label,
        boolean dirty,
        boolean deleted,
        String updatedAt
) {}
