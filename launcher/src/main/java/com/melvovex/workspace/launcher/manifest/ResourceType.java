/*
 * Lists manifest resource kinds, read case-insensitively by from and written back in lowercase by
 * toString.
 */
package com.melvovex.workspace.launcher.manifest;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum ResourceType {
    JAR;

    @JsonCreator
    public static ResourceType from(String name) {
        return Enum.valueOf(ResourceType.class, name.toUpperCase());    
    }

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
