/*
 * Immutable manifest entry that Jackson builds through the annotated constructor and writes back
 * through the getters under the same three keys.
 */
package com.melvovex.workspace.launcher.manifest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * One file listed in a manifest. Equality and hashing use the name and type only, so a resource
 * with another checksum stands for the same file; ResourceSetDiffer compares the checksums itself.
 */
public class Resource {
    /**
     * The constructor and getters share these keys, so reading and writing manifest JSON use the
     * same field names.
     */
    public static final String KEY_NAME = "name";
    public static final String KEY_CHECKSUM = "checksum";
    public static final String KEY_TYPE = "type";

    private final String name;
    private final String checksum;
    private final ResourceType type;

    @JsonCreator
    public Resource(@JsonProperty(KEY_NAME) String name,
                    @JsonProperty(KEY_CHECKSUM) String checksum,
                    @JsonProperty(KEY_TYPE) ResourceType type) {
        this.name = name;
        this.checksum = checksum;
        this.type = type;
    }

    @JsonProperty(KEY_NAME)
    public String getName() {
        return name;
    }

    @JsonProperty(KEY_CHECKSUM)
    public String getChecksum() {
        return checksum;
    }

    @JsonProperty(KEY_TYPE)
    public ResourceType getType() {
        return type;
    }

    /**
     * Checksum is left out: app.jar with checksum "old" equals app.jar with checksum "new", so set
     * lookups treat them as one file. A jar and another type with the same name differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Resource resource = (Resource) o;
        return Objects.equals(name, resource.name) &&
                type == resource.type;
    }

    /**
     * Hashes the same two fields equals compares, so resources that differ only by checksum fall
     * in the same hash bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("checksum", checksum)
                .add("type", type)
                .toString();
    }
}
