/*
 * Chooses a Desktop implementation from the OS name reported by OsUtils. Linux is checked first,
 * then Windows, then Mac OS X. Any other system gets a fallback whose actions throw
 * UnsupportedOperationException.
 */
package com.melvovex.desktop.platform;

import com.melvovex.desktop.platform.deprecated.OsXDesktop;
import com.melvovex.desktop.platform.deprecated.WindowsDesktop;
import com.melvovex.desktop.platform.deprecated.WtfAreYouUsingDesktop;
import com.melvovex.desktop.platform.deprecated.XdgDesktop;

public final class DesktopFactory {

  private DesktopFactory() {
    // Prevent instantiation.
  }

  /**
   * Provides an instance of Desktop.
   *
   * @return an instance of Desktop.
   */
  public static Desktop getDesktop() {
    // Every call builds a new instance, and no result is cached between calls.
    Desktop response;
    if (OsUtils.isLinux()) {
      response = new XdgDesktop();
    } else if (OsUtils.isWindows()) {
      response = new WindowsDesktop();
    } else if (OsUtils.isMacOsX()) {
      response = new OsXDesktop();
      
    } else {
       response = new WtfAreYouUsingDesktop();
    }
    return response;
  }
}
