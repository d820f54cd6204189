/*
 * Holds one selectable location and derives its labels, using the parent name whenever it is
 * non-blank.
 */
package at.ralrimex.core.models.ui;

public record LocationOption(Long id, String name, String description, Long parentId, String parentName, int version) {
    public String subtitle() {
        if (parentName != null && !parentName.isBlank()) return parentName;
        if (description != null && !description.isBlank()) return description;
        return "Location";
    }

    public String displayName() {
        if (parentName != null && !parentName.isBlank()) {
            return name + " · " + parentName;
        }
        return name;
    }

    /**
     * Any code that prints the record gets the display label, e.g. name Shelf with parent Hall
     * gives Shelf · Hall.
     */
    @Override
    public String toString() { return displayName(); }
}
