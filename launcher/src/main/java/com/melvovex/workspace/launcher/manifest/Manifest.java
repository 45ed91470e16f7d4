/*
 * Holds a launcher manifest: app and launcher versions, a main class name, a set of resources and
 * a homepage. Jackson builds it through the annotated constructor and writes it through the
 * annotated getters. Both use the shared KEY_ constants, so reading and writing use the same JSON
 * field names. Instances are immutable apart from the resources set, and equality covers all five
 * fields.
 */
package com.melvovex.workspace.launcher.manifest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.Set;

public class Manifest {
    /**
     * These JSON field names are shared by the constructor parameters and the getter annotations,
     * so renaming one constant changes both directions at once.
     */
    public static final String KEY_APP_VERSION = "appVersion";
    public static final String KEY_LAUNCHER_VERSION = "launcherVersion";
    public static final String KEY_MAIN_CLASS = "mainClass";
    public static final String KEY_RESOURCES = "resources";
    public static final String KEY_HOMEPAGE = "homepage";

    private final String appVersion;
    private final String launcherVersion;
    private final String mainClass;
    private final Set<Resource> resources;
    private final String homepage;

    /**
     * Jackson calls this creator for deserialization. The resources set is stored as given, not
     * copied, so later changes by the caller show through getResources.
     */
    @JsonCreator
    public Manifest(@JsonProperty(KEY_APP_VERSION) String appVersion,
                    @JsonProperty(KEY_LAUNCHER_VERSION) String launcherVersion,
                    @JsonProperty(KEY_MAIN_CLASS) String mainClass,
                    @JsonProperty(KEY_RESOURCES) Set<Resource> resources,
                    @JsonProperty(KEY_HOMEPAGE) String homepage) {
        this.appVersion = appVersion;
        this.launcherVersion = launcherVersion;
        this.mainClass = mainClass;
        this.resources = resources;
        this.homepage = homepage;
    }

    @JsonProperty(KEY_APP_VERSION)
    public String getAppVersion() {
        return appVersion;
    }

    public String getLauncherVersion() {
        return launcherVersion;
    }


    @JsonProperty(KEY_MAIN_CLASS)
    public String getMainClass() {
        return mainClass;
    }

    @JsonProperty(KEY_RESOURCES)
    public Set<Resource> getResources() {
        return resources;
    }

    @JsonProperty(KEY_HOMEPAGE)
    public String getHomepage() {
        return homepage;
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals a plain Manifest.
     * Each field is compared with null-safe Objects.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Manifest manifest = (Manifest) o;
        return Objects.equals(appVersion, manifest.appVersion) &&
                Objects.equals(launcherVersion, manifest.launcherVersion) &&
                Objects.equals(mainClass, manifest.mainClass) &&
                Objects.equals(resources, manifest.resources) &&
                Objects.equals(homepage, manifest.homepage);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, which keeps the equals/hashCode
        // contract. Changing the resources set after putting a manifest in a hash-based collection
        // would change its hash.
        return Objects.hash(appVersion, launcherVersion, mainClass, resources, homepage);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("appVersion", appVersion)
                .add("launcherVersion", launcherVersion)
                .add("mainClass", mainClass)
                .add("resources", resources)
                .add("homepage", homepage)
                .toString();
    }
}
