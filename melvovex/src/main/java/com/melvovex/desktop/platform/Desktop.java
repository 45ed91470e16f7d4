package com.melvovex.desktop.platform;

import java.io.IOException;
import java.net.URI;

/**
 * The actions on the desktop: mail, browse and open with default app.
*/
public interface Desktop {
  
  /**
   * Launches the associated browser to open a URL.
   *
   * @param url  the URL to be opened
   * @throws java.lang.UnsupportedOperationException
   * @throws java.io.IOException
  */
  public void browse(URI url) throws UnsupportedOperationException, IOException;
  /**
   * Launches the associated email client to send a mail.
   *
   * @param mailto  the mailto URL
   * @throws java.lang.UnsupportedOperationException
   * @throws java.io.IOException
  */
  public void mail(URI mailto) throws UnsupportedOperationException, IOException;

  /**
   * Opens a file/url with the file associated application.
   *
   * @param file location of file to open.
   * @throws java.lang.UnsupportedOperationException
   * @throws java.io.IOException
  */
  public void open(URI file) throws UnsupportedOperationException, IOException;
}
