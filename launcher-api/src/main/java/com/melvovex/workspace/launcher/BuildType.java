/*
 * Distinguishes release builds from test builds, as reported by LauncherRuntime.getBuildType.
 */
package com.melvovex.workspace.launcher;

public enum BuildType {
  RELEASE,
  TEST
}
