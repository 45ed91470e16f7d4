/*
 * Gives the Linux data directory as a hidden folder under the user.home property, computed once
 * and then reused.
 */
package com.melvovex.workspace.platform;

import java.nio.file.Path;
import java.nio.file.Paths;

class LinuxPlatform extends Platform {

  /**
   * Cached data directory.
   */
  private static Path dataDir;

  @Override
  public synchronized Path getDataDirectory() {

    if (dataDir == null) {
      // A home of /home/user resolves to /home/user/.freelancer-desktop-app.
      dataDir = Paths.get(System.getProperty("user.home")).resolve(".freelancer-desktop-app");
    }

    return dataDir;
  }
}
