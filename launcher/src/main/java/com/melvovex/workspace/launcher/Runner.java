package com.melvovex.workspace.launcher;

import java.net.URL;

import javafx.stage.Stage;

/**
 * Finds the entry point and runs it.
 */
public interface Runner {

    /**
     * Runs the given main class with the given class path.
     *
     * @param stage the stage to run on
     * @param mainClass name of the main class
     * @param urls class path entries
     *
     */
    void run(Stage stage, String mainClass, URL[] urls);
}
