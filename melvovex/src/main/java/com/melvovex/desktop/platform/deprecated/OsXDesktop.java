package com.melvovex.desktop.platform.deprecated;

/**
 * {@link com.melvovex.desktop.platform.Desktop} implementation for Mac OS X.
 *
 */
public class OsXDesktop extends DesktopBase {
  
  private static final String OPEN = "open";

  @Override
  protected String getCommand() {
    // The open command hands the URI to its default application.
    return OPEN;
  }

}
