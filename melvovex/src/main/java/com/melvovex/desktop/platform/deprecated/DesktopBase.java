package com.melvovex.desktop.platform.deprecated;

import com.melvovex.desktop.platform.Desktop;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Abstract class that implements Desktop.
 * 
 * This contains common behavior for the {@link Desktop} implementations.
 *
 */
public abstract class DesktopBase implements Desktop {

  private static final String MAILTO = "mailto";

  @Override
  public void open(URI url) throws UnsupportedOperationException, IOException {
    // Every action ends here. It runs the platform command with the URI, in ASCII form, as its
    // only argument.
    open(getCommand(), url);
  }

  @Override
  public void browse(URI url) throws UnsupportedOperationException, IOException {
    open(url);
  }

  @Override
  public void mail(URI mailto) throws UnsupportedOperationException, IOException {
    URI finalMailTo = normalizeMailToUri(mailto);
    open(finalMailTo);
  }
  
  protected abstract String getCommand();
  
  protected void open(String command, URI uri) throws IOException {
    // An array keeps the URI as one argument even if it contains spaces. The process is started
    // and not waited for.
    exec(new String[] {command, uri.toASCIIString()});
  }
  
  protected void exec(String[] cmdArray) throws IOException {
    Runtime.getRuntime().exec(cmdArray);    
  }
  /**
   * A mailto uri must not start with a scheme other than mailto. A bare address, with no scheme,
   * gets the mailto scheme.
   *
   * @param mailto : Mail to uri.
   * @return a valid mailto uri. Can be the given mailto uri.
   */
  protected URI normalizeMailToUri(URI mailto) {
    URI result = mailto;
    if (!MAILTO.equals(mailto.getScheme())) {
      try {
        result = mailto.getScheme() == null
            ? new URI(MAILTO, mailto.getSchemeSpecificPart(), mailto.getFragment())
            : new URI(MAILTO, mailto.getHost(), mailto.getPath(), mailto.getFragment());
      } catch (URISyntaxException ex) {
        ex.printStackTrace();
      }
    }
    return result;
  }

}
