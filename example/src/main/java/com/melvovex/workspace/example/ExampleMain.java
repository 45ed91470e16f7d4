/*
 * Builds the window for the launcher's Main entry point, reading both versions from the shared
 * LauncherRuntime and wiring two buttons to its update check and system info collector.
 */
package com.melvovex.workspace.example;

import com.melvovex.workspace.launcher.LauncherRuntime;
import com.melvovex.workspace.launcher.Main;

import java.io.IOException;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * An app for the launcher: shows the versions, looks for an update and opens the System Info
 * Collector.
 */
public class ExampleMain implements Main {

  @Override
  public void start(Application application, Stage primaryStage) {
    // The single runtime reference is captured by both button handlers.
    LauncherRuntime runtime = LauncherRuntime.getRuntime();
    Label versions = new Label(String.format("App %s, launcher %s",
        runtime.getAppVersion(), runtime.getLauncherVersion()));
    Label update = new Label();

    Button fetchUpdates = new Button("Check for updates");
    // The fetch runs on the JavaFX application thread inside the handler, so the window waits
    // until it returns.
    fetchUpdates.setOnAction(e -> {
      try {
        update.setText("Remote version: " + runtime.fetchUpdates().getRemoteVersion());
      } catch (IOException | RuntimeException ex) {
        update.setText("Update failed: " + ex);
      }
    });
    Button report = new Button("Report an issue");
    report.setOnAction(e -> runtime.launchSystemInfoCollector(primaryStage));

    primaryStage.setTitle("Example");
    // The VBox puts 10 pixels between its children, and the scene is 400 by 160.
    primaryStage.setScene(new Scene(new VBox(10, versions, fetchUpdates, update, report), 400, 160));
    primaryStage.show();
  }
}
