/*
 * Windows Desktop that hands every open, browse and mail request to rundll32.
 */
package com.melvovex.desktop.platform.deprecated;

import java.io.IOException;
import java.net.URI;

/**
 * {@link com.melvovex.desktop.platform.Desktop} implementation for Windows.
 *
 */
public class WindowsDesktop extends DesktopBase {
  
  private static final String RUNDLL32 = "rundll32";
  private static final String DLL = "url.dll,FileProtocolHandler";
  private static final String START = "start";

  @Override
  protected void open(String command, URI uri) throws IOException {
    // The command parameter is not read here. rundll32 receives the handler entry point and the
    // ASCII form of the URI as separate arguments.
    exec(new String[] {RUNDLL32, DLL,
        uri.toASCIIString()});
  }

  @Override
  protected String getCommand() {
    return START;
  }

}
