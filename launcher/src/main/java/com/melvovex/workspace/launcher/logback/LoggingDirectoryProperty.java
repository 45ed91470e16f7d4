/*
 * Gives Logback the directory that log files go in. For TEST builds it is a logs folder under the
 * app.home system property; otherwise it is under the platform data directory. Both lookups are
 * protected, so subclasses can replace them.
 */
package com.melvovex.workspace.launcher.logback;

import ch.qos.logback.core.PropertyDefinerBase;

import com.melvovex.workspace.launcher.BuildProperties;
import com.melvovex.workspace.launcher.BuildType;
import com.melvovex.workspace.platform.Platform;

import io.polymorphicpanda.autoconfig.AutoConfigLoader;

public class LoggingDirectoryProperty extends PropertyDefinerBase {
    @Override
    public String getPropertyValue() {
        BuildProperties buildProperties = getBuildProperties();
        if (buildProperties.getBuildType() == BuildType.TEST) {
            // This path keeps a trailing slash and the other branch does not. If app.home is
            // unset, String.format writes the word null.
            return String.format("%s/logs/", System.getProperty("app.home"));
        } else {
            return String.format("%s/logs", getPlatform()
                    .getDataDirectory()
                    .toString());
        }
    }

    protected BuildProperties getBuildProperties() {
        return AutoConfigLoader.load(BuildProperties.class);
    }

    protected Platform getPlatform() {
        return Platform.getPlatform();

    }
}
