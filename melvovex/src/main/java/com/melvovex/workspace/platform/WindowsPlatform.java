package com.melvovex.workspace.platform;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.ShlObj;
import com.sun.jna.platform.win32.Shell32Util;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.win32.StdCallLibrary;

import java.nio.file.Path;
import java.nio.file.Paths;

public class WindowsPlatform extends Platform {

  /**
   * {@link String} constant of the registry key that contains the list of startup applications.
   */
  private static final String REGISTRY_STARTUP_KEY_PATH =
      "Software\\Microsoft\\Windows\\CurrentVersion\\Run";

  /**
   * {@link String} constant of the key that defines this application for the startup.
   */
  private static final String STARTUP_KEY = "Freelancer Desktop App";

  /**
   * Cached data directory.
   */
  private Path dataDir;

  /**
   * {@link Shell32} interface to access required methods implemented in the windows <i>Shell32.dll</i> library.
   */
  public interface Shell32 extends StdCallLibrary {

    /** Instance of the interface */
    Shell32 INSTANCE = (Shell32) Native.loadLibrary("shell32", Shell32.class);
    
    /**
     * Sets the applications {@code appId} to the windows process for notifications.
     * @param appId the application id.
     * @return a {@link NativeLong} that contains the result of the native call.
     */
    NativeLong SetCurrentProcessExplicitAppUserModelID(WString appId);
  }

  @Override
  public synchronized Path getDataDirectory() {

    // This is an instance field, unlike the static caches of the other platforms. The path is
    // resolved under the local AppData folder.
    if (dataDir == null) {
      dataDir =
          Paths
              .get(Shell32Util.getFolderPath(ShlObj.CSIDL_LOCAL_APPDATA))
              .resolve("Freelancer Desktop App");
    }

    return dataDir;
  }

  /**
   * Adds a per-user Run entry so the app starts at logon. The path is quoted so spaces in it
   * survive, e.g. C:\Program Files\App\app.exe is stored as "C:\Program Files\App\app.exe".
   */
  @Override
  public void registerAsStartupApp() {

    // read the executable key
    final String executable =
        Advapi32Util.registryGetStringValue(WinReg.HKEY_CLASSES_ROOT,
            "fln-desktop-app\\Executable", "");

    // check for executable availability
    if (executable != null && !executable.isEmpty()) {

      // compose value
      final String value = String.format("\"%s\"", executable);

      // write to registry
      Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, REGISTRY_STARTUP_KEY_PATH,
          STARTUP_KEY, value);

    } else {
      // Reached when the value is null or empty. Nothing has been written to the registry at this
      // point.
      throw new IllegalStateException("Missing executable registry key.");
    }
  }

  @Override
  public void unregisterAsStartupApp() {

    // Removes only the value written under Run by registerAsStartupApp, matched by STARTUP_KEY.
    Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, REGISTRY_STARTUP_KEY_PATH,
        STARTUP_KEY);

  }

  /**
   * Sets the application id to the current process.
   * @param appId the application id.
   */
  public void setApplicationUserModelId(final String appId) {
    
    // Shell32 is loaded when INSTANCE is first touched, so calling this off Windows fails at that
    // point.
    Shell32.INSTANCE.SetCurrentProcessExplicitAppUserModelID(new WString(appId));
  }
}
