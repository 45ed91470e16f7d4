package com.melvovex.workspace.platform;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class that provides platform relative functions.
 *
 */
public abstract class Platform {

  /**
   * Logging.
   */
  private static final Logger LOG = LoggerFactory.getLogger(Platform.class);

  /**
   * Cached platform.
   */
  private static Platform platform;

  /**
   * Cached temp directory.
   */
  private static Path tempDir;

  /**
   * Cached updates directory.
   */
  private static Path updateDir;

  /**
   * Name of updates directory.
   */
  private static final String UPDATE_DIR_NAME = "updates";

  /**
   * @return the platform based on runtime.
   */
  public static Platform getPlatform() {

    // The platform is created on the first call. Detection runs in the order Linux, Mac, Windows.
    // An unknown OS throws on every call, because nothing gets cached.
    if (platform == null) {
      if (isLinux()) {
        platform = new LinuxPlatform();
      } else if (isOsx()) {
        platform = new OsxPlatform();
      } else if (isWindows()) {
        platform = new WindowsPlatform();
      } else {
        throw new UnsupportedOperationException();
      }
    }

    return platform;
  }

  /**
   * @return whether the current platform is windows.
   */
  public static boolean isWindows() {
    // Detection is done by JNA's platform check, not by the os.name prefix test.
    return com.sun.jna.Platform.isWindows();
  }

  /**
   * @return whether the current platform is linux.
   */
  public static boolean isLinux() {
    return com.sun.jna.Platform.isLinux();
  }

  /**
   * @return whether the current platform is Mac OS X.
   */
  public static boolean isOsx() {
    return com.sun.jna.Platform.isMac();
  }

  /**
   * @return the data directory (datadir) where user data will be stored.
   */
  public abstract Path getDataDirectory();

  /**
   * Registers this application to run at system startup.
   *
   * @throws UnsupportedOperationException on unsupported platforms.
   */
  public void registerAsStartupApp() {
    // WindowsPlatform overrides both startup methods.
    throw new UnsupportedOperationException();
  }

  /**
   * Removes this application from the ones that starts with the system.
   *
   * @throws UnsupportedOperationException on unsupported platforms.
   */
  public void unregisterAsStartupApp() {
    throw new UnsupportedOperationException();
  }

  /**
   * @return an existing temporary directory.
   * @throws IOException on error while creating the temporary directory.
   */
  public synchronized Path getTempDirectory() throws IOException {

    // The first call in a process empties the .tmp tree left by earlier runs. Later calls only add
    // a fresh subdirectory.
    if (tempDir == null) {

      // compute
      tempDir = getDataDirectory().resolve(".tmp");

      if (Files.exists(tempDir)) {
        // Files are deleted in visitFile, and each directory after its contents in
        // postVisitDirectory. A failed delete is logged and the walk goes on, so leftovers may
        // remain.
        Files.walkFileTree(tempDir, new SimpleFileVisitor<Path>() {

          @Override
          public FileVisitResult postVisitDirectory(final Path dir, final IOException exc)
              throws IOException {

            try {
              Files.delete(dir);
            } catch (IOException e) {
              LOG.warn("Can't delete {} ...", dir);
            }
            return FileVisitResult.CONTINUE;
          }

          @Override
          public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs)
              throws IOException {

            try {
              Files.delete(file);
            } catch (IOException e) {
              LOG.warn("Can't delete {} ...", file);
            }
            return FileVisitResult.CONTINUE;
          }
        });
      }

      // Recreates .tmp, including the root itself if the walk deleted it.
      Files.createDirectories(tempDir);
    }

    // create new
    return Files.createTempDirectory(tempDir, "");
  }

  /**
   * @return the operating system.
   */
  public OperatingSystem getOperatingSystem() {

    // Any platform that is neither Mac nor Windows reports LINUX.
    if (isOsx()) {
      return OperatingSystem.OSX;
    } else if (isWindows()) {
      return OperatingSystem.WINDOWS;
    } else {
      return OperatingSystem.LINUX;
    }
  }

  /**
   * @return the logging directory.
   */
  public Path getLogDir() {

    return getDataDirectory().resolve("logs");
  }

}
