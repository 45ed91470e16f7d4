/*
 * Desktop for operating systems the factory does not recognise, where every public action fails at
 * once.
 */
package com.melvovex.desktop.platform.deprecated;

import java.io.IOException;
import java.net.URI;

/**
 * {@link com.melvovex.desktop.platform.Desktop} implementation for unknown operating systems.
 *
 */
public class WtfAreYouUsingDesktop extends DesktopBase {
  
  private static final String WTF = "wtf";

  @Override
  public void open(URI url) throws UnsupportedOperationException, IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void browse(URI url) throws UnsupportedOperationException, IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void mail(URI mailto) throws UnsupportedOperationException, IOException {
    throw new UnsupportedOperationException();

  }

  @Override
  protected String getCommand() {
    return WTF;
  }

}
