/*
 * Immutable holder for the remote application version returned by LauncherRuntime.fetchUpdates;
 * the constructor stores the version without checking it.
 */
package com.melvovex.workspace.launcher;

import com.github.zafarkhaja.semver.Version;

public class UpdateDetails {
  private final Version remoteAppVersion;

  public UpdateDetails(Version remoteAppVersion) {
    this.remoteAppVersion = remoteAppVersion;
  }

  public Version getRemoteVersion() {
    return remoteAppVersion;
  }
}
