package com.melvovex.desktop.platform;

import com.google.common.base.StandardSystemProperty;

/**
 * Provide useful methods to check the OS name.
 *
 */
final class OsUtils {

  /**
   * Read once at class load. If the property is unset this is null, and then every check returns
   * false.
   */
  private static final String OS_NAME = StandardSystemProperty.OS_NAME.value();

  /**
   * Checks if OS is Linux.
   *
   * @return true if the OS is any version of Linux and false otherwise.
   */
  public static boolean isLinux() {
    // Both spellings are tried because the match is a case-sensitive prefix test. The single |
    // evaluates both sides.
    return getOSMatchesName("Linux") | getOSMatchesName("LINUX");
  }

  /**
   * Checks if OS is Mac OS X.
   *
   * @return true if the OS is any version of Mac OS X and false otherwise.
   */
  public static boolean isMacOsX() {
    return getOSMatchesName("Mac OS X");
  }

  /**
   * Checks if OS is Windows.
   *
   * @return true if the OS is any version of Windows and false otherwise.
   */
  public static boolean isWindows() {

    return getOSMatchesName("Windows");
  }

  private static boolean getOSMatchesName(String osNamePrefix) {
    return isOSNameMatch(OS_NAME, osNamePrefix);
  }

  private static boolean isOSNameMatch(String os, String osNamePrefix) {
    if (os == null) {
      return false;
    }
    return os.startsWith(osNamePrefix);
  }

  private OsUtils() {
    // Prevent instantiation
  }
}
