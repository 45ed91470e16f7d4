/*
 * Checks that the platform lookup gives a Linux layout, with the data folder directly inside the
 * user's home and logs below it. It also checks that temp directories are fresh subfolders of the
 * data folder's .tmp, and that leftovers from earlier runs are removed.
 */
package com.melvovex.workspace.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class PlatformTest {

  @Test
  void linuxPlatformKeepsItsFoldersUnderUserHome() {
    Platform platform = Platform.getPlatform();

    // The test expects to run on Linux and fails here elsewhere.
    assertTrue(platform instanceof LinuxPlatform);
    Path dataDir = platform.getDataDirectory();
    assertEquals(Paths.get(System.getProperty("user.home")), dataDir.getParent());
    assertEquals(dataDir.resolve("logs"), platform.getLogDir());
    assertEquals(OperatingSystem.LINUX, platform.getOperatingSystem());
    assertEquals("linux", platform.getOperatingSystem().toString());
  }

  @Test
  void tempDirectoryClearsEarlierRunsOnceAndIsNewEachCall() throws Exception {
    Path tmp = Platform.getPlatform().getDataDirectory().resolve(".tmp");
    // Nesting the leftover file proves that whole subtrees are removed, not just empty folders.
    Path leftover = Files.createDirectories(tmp.resolve("earlier/run")).resolve("file");
    Files.write(leftover, new byte[] {1});

    Path first = Platform.getPlatform().getTempDirectory();
    Files.write(first.resolve("file"), new byte[] {1});
    Path second = Platform.getPlatform().getTempDirectory();

    assertFalse(Files.exists(tmp.resolve("earlier")));
    assertNotEquals(first, second);
    assertEquals(tmp, first.getParent());
    // The second call must not delete a folder already handed out.
    assertTrue(Files.exists(first.resolve("file")));
    // An empty listing shows the second folder is new rather than reused.
    try (Stream<Path> files = Files.list(second)) {
      assertEquals(0, files.count());
    }
  }
}
