/*
 * Callback contract that is handed the JavaFX Application and its primary Stage to start from.
 */
package com.melvovex.workspace.launcher;

import javafx.application.Application;
import javafx.stage.Stage;

public interface Main {
  void start(Application application, Stage primaryStage);
}
