/*
 * Pairs a sync scope with its stored cursor value for display.
 */
package at.ralrimex.core.models.ui.report;

public record SyncCursorReportRow(
        String scope,
        String cursorValue
) {}
