package com.melvovex.workspace.launcher;

import java.net.URL;
import java.net.URLClassLoader;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the app's main class from its jars and starts it on the JavaFX application thread.
 */
public class ClassLoaderRunner implements Runner {

    private static final Logger LOG = LoggerFactory.getLogger(ClassLoaderRunner.class);

    private final Application application;

    public ClassLoaderRunner(Application application) {
        this.application = application;
    }

    /**
     * The app's class loader has the launcher's as its parent, so the app shares the launcher API
     * and LauncherRuntime.getRuntime() with it. A main class that cannot be loaded, created or
     * cast to Main throws LauncherException before anything runs.
     */
    @Override
    public void run(Stage stage, String mainClass, URL[] urls) {
        Main main;
        try {
            ClassLoader classLoader = new URLClassLoader(urls, getClass().getClassLoader());
            main = (Main) Class.forName(mainClass, true, classLoader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new LauncherException(ex);
        }
        LOG.info("Running {} ...", mainClass);
        Platform.runLater(() -> main.start(application, stage));
    }
}
