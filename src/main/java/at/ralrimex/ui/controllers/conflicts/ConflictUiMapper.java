/*
 * Maps a conflict's ConflictType to the emoji icon and the German one-line summary shown on
 * conflict cards. A null type gets a question-mark icon and the summary "Unbekannter Konflikt".
 */
package at.ralrimex.ui.controllers.conflicts;

import at.ralrimex.core.sync.conflict.ConflictAware;
import at.ralrimex.domain.sync.kernel.ConflictType;

public final class ConflictUiMapper {

    private ConflictUiMapper() {}

    public static String icon(ConflictType type) {
        if (type == null) return "❓";

        // A switch expression without a default, so a new ConflictType constant needs a case here
        // before the class compiles again; several types share an icon.
        return switch (type) {
            case DUPLICATE_NAME -> "🔄";
            case VERSION_MISMATCH -> "⚠️";
            case LOCATION_MISMATCH -> "📍";
            case INVENTORY_UNAVAILABLE -> "📦";
            case RESOURCE_CONFLICT -> "📦";
            case INVALID_STATE -> "⚠️";
            case MISSING_REFERENCE -> "🔗";
            case VALIDATION_ERROR -> "⚠️";
            case UNEXPECTED_ERROR -> "💥";
            case DEADLOCK, OPTIMISTIC_LOCK -> "🔐";
            case NOT_FOUND -> "🗑️";
        };
    }

    public static String summary(ConflictAware conflict) {
        ConflictType type = conflict.getConflictType();
        if (type == null) return "Unbekannter Konflikt";

        return switch (type) {
            // Only this case embeds the display name, so a name X yields "Der Name „X“ existiert
            // bereits".
            case DUPLICATE_NAME -> "Der Name „" + conflict.getDisplayName() + "“ existiert bereits";
            case VERSION_MISMATCH -> "Das Objekt wurde inzwischen auf dem Server geändert";
            case VALIDATION_ERROR -> "Validierungsfehler";
            case INVALID_STATE -> "Ungültiger Zustand";
            case INVENTORY_UNAVAILABLE -> "Inventar ist nicht mehr verfügbar";
            case LOCATION_MISMATCH -> "Das Objekt gehört zu einem anderen Standort";
            case MISSING_REFERENCE -> "Eine referenzierte Entität fehlt";
            // Prefers the stored sync error text and falls back to the fixed label only when it is
            // null; an empty error string is shown as it is.
            case RESOURCE_CONFLICT ->
                    conflict.getSyncError() != null
                            ? conflict.getSyncError()
                            : "Ressourcenkonflikt";
            case NOT_FOUND -> "Objekt existiert nicht mehr";
            case DEADLOCK, OPTIMISTIC_LOCK -> "Optimistic Lock Exception";
            case UNEXPECTED_ERROR -> "Ein unerwarteter Synchronisationsfehler ist aufgetreten";
        };
    }
}
