/*
 * Abstract contract for the running launcher, reached through one static instance that callers set
 * and read. It exposes the application and launcher versions, the data directory, a metrics
 * registry and the build type. It can also open a system-info window on a JavaFX stage and fetch
 * update details.
 */
package com.melvovex.workspace.launcher;

import com.codahale.metrics.MetricRegistry;
import com.github.zafarkhaja.semver.Version;

import java.io.IOException;
import java.nio.file.Path;

import javafx.stage.Stage;

public abstract class LauncherRuntime {

  private static LauncherRuntime runtime;

  public static LauncherRuntime getRuntime() {
    return runtime;
  }

  /**
   * Until this is called, getRuntime returns null, and each later call replaces the shared
   * instance.
   */
  public static void setRuntime(LauncherRuntime runtime) {
    LauncherRuntime.runtime = runtime;
  }

  public abstract Version getAppVersion();
  public abstract Version getLauncherVersion();

  public abstract Path getDataDir();

  public abstract MetricRegistry getMetricRegistry();

  public abstract BuildType getBuildType();

  public abstract void launchSystemInfoCollector(Stage stage);

  public abstract UpdateDetails fetchUpdates() throws IOException;

  public abstract boolean isRuntimeNewlyUpdated();
}
