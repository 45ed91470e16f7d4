package com.melvovex.workspace.platform;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Gives the Mac OS X data directory under the user's Library folder, computed once and cached.
 */
class OsxPlatform extends Platform {

  /**
   * Cached data directory.
   */
  private static Path dataDir;

  @Override
  public synchronized Path getDataDirectory() {

    if (dataDir == null) {
      // A home of /Users/me resolves to /Users/me/Library/Application Support/Freelancer Desktop
      // App.
      dataDir =
          Paths.get(System.getProperty("user.home"))
              .resolve("Library/Application Support/Freelancer Desktop App");
    }

    return dataDir;
  }
}
