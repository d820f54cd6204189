/*
 * Read model of a location with an optional parent id and name.
 */
package at.ralrimex.domain.location.models;

public record Location(
        Long id,
        String name,
        String description,
        Long parentId,
        String parentName,
        int version
) {}
