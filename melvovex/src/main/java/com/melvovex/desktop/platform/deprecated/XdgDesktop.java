package com.melvovex.desktop.platform.deprecated;

/**
 * {@link com.melvovex.desktop.platform.Desktop} implementation for any unix machine.
 *
 */
public class XdgDesktop extends DesktopBase {
  
  private static final String XDG_OPEN = "xdg-open";

  @Override
  protected String getCommand() {
    // xdg-open picks the handler from the desktop environment's defaults.
    return XDG_OPEN;
  }

}
