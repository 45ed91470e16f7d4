/*
 * Checks the command each platform desktop builds for browse, open and mail. Each desktop is
 * subclassed so exec records its argument array instead of starting a process. All four share the
 * commands list, which fills in call order, so tests read entries by index. The factory test
 * expects XdgDesktop and so the Linux host the tests run on.
 */
package com.melvovex.desktop.platform;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvovex.desktop.platform.deprecated.OsXDesktop;
import com.melvovex.desktop.platform.deprecated.WindowsDesktop;
import com.melvovex.desktop.platform.deprecated.WtfAreYouUsingDesktop;
import com.melvovex.desktop.platform.deprecated.XdgDesktop;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DesktopTest {

  private final List<String[]> commands = new ArrayList<>();

  /**
   * The %20 must reach the command still encoded, showing the URI's string is passed as it is.
   */
  private static final URI PAGE = URI.create("http://127.0.0.1/a%20b");

  // Each desktop records its command instead of starting a process.
  private final Desktop xdg = new XdgDesktop() {
    @Override
    protected void exec(String[] cmdArray) {
      commands.add(cmdArray);
    }
  };

  private final Desktop osx = new OsXDesktop() {
    @Override
    protected void exec(String[] cmdArray) {
      commands.add(cmdArray);
    }
  };

  private final Desktop windows = new WindowsDesktop() {
    @Override
    protected void exec(String[] cmdArray) {
      commands.add(cmdArray);
    }
  };

  private final Desktop unknown = new WtfAreYouUsingDesktop() {
    @Override
    protected void exec(String[] cmdArray) {
      commands.add(cmdArray);
    }
  };

  @Test
  void factoryGivesTheXdgDesktopOnLinux() {
    assertTrue(DesktopFactory.getDesktop() instanceof XdgDesktop);
  }

  @Test
  void eachDesktopRunsItsCommandWithTheUri() throws Exception {
    xdg.browse(PAGE);
    xdg.open(URI.create("file:///tmp/report.zip"));
    osx.browse(PAGE);
    windows.open(PAGE);

    // The Linux and macOS openers take the URI as the single argument after the program name.
    // Windows goes through rundll32 with the handler argument first.
    assertArrayEquals(new String[] {"xdg-open", "http://127.0.0.1/a%20b"}, commands.get(0));
    assertArrayEquals(new String[] {"xdg-open", "file:///tmp/report.zip"}, commands.get(1));
    assertArrayEquals(new String[] {"open", "http://127.0.0.1/a%20b"}, commands.get(2));
    assertArrayEquals(new String[] {"rundll32", "url.dll,FileProtocolHandler",
        "http://127.0.0.1/a%20b"}, commands.get(3));
  }

  @Test
  void mailKeepsMailtoAndTurnsOtherSchemesIntoMailto() throws Exception {
    xdg.mail(URI.create("mailto:support@helpdesk.example"));
    xdg.mail(URI.create("http://helpdesk.example/support"));

    assertEquals("mailto:support@helpdesk.example", commands.get(0)[1]);
    assertEquals("mailto://helpdesk.example/support", commands.get(1)[1]);
  }

  @Test
  void unknownOsRefusesEveryActionBeforeAnyProcess() {
    // Each action throws UnsupportedOperationException before exec, which the empty commands list
    // confirms.
    assertThrows(UnsupportedOperationException.class, () -> unknown.browse(PAGE));
    assertThrows(UnsupportedOperationException.class, () -> unknown.open(PAGE));
    assertThrows(UnsupportedOperationException.class, () -> unknown.mail(PAGE));
    assertTrue(commands.isEmpty());
  }
}
