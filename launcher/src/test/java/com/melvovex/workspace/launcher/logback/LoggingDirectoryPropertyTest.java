/*
 * Checks where logs are written per build type. The default build properties give the platform
 * data folder plus /logs. A TEST build gives app.home plus /logs/, with the trailing slash.
 */
package com.melvovex.workspace.launcher.logback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melvovex.workspace.launcher.BuildProperties;
import com.melvovex.workspace.launcher.BuildType;
import com.melvovex.workspace.platform.Platform;

import org.junit.jupiter.api.Test;

class LoggingDirectoryPropertyTest {

    @Test
    void releaseBuildLogsUnderTheDataFolder() {
        assertEquals(Platform.getPlatform().getDataDirectory() + "/logs",
                new LoggingDirectoryProperty().getPropertyValue());
    }

    @Test
    void testBuildLogsUnderAppHome() {
        // Overrides the getBuildProperties hook, so the build type comes from this stub rather
        // than the properties file.
        LoggingDirectoryProperty property = new LoggingDirectoryProperty() {
            @Override
            protected BuildProperties getBuildProperties() {
                return new BuildProperties() {
                    @Override
                    public String getVersion() {
                        return "1.0.0";
                    }

                    @Override
                    public BuildType getBuildType() {
                        return BuildType.TEST;
                    }
                };
            }
        };
        assertEquals(System.getProperty("app.home") + "/logs/", property.getPropertyValue());
    }
}
