package com.melvovex.workspace.launcher;

/**
 * Values fixed when the launcher is built, read from BuildProperties.properties by
 * AutoConfigLoader.
 */
public interface BuildProperties {

    /**
     * @return the launcher's own version; a remote manifest's launcherVersion must equal it.
     */
    String getVersion();

    BuildType getBuildType();
}
