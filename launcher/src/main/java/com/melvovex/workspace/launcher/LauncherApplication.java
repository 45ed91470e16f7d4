/*
 * Starts the launcher window and the launcher itself from named parameters and the build
 * properties. It builds a WorkspaceLauncher from the platform's data folder, API clients for the
 * tracking, API and update-site servers, a class-loader runner, an exclusive instance lock and a
 * metric registry. It then shows a state label above a progress bar. Listeners copy the launcher's
 * state and progress into those controls. launch() starts only once the stage is showing, and a
 * LauncherException from it is logged and ends the FX platform.
 */
package com.melvovex.workspace.launcher;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Slf4jReporter;
import com.github.zafarkhaja.semver.Version;
import com.melvovex.desktop.platform.DesktopFactory;
import com.melvovex.desktop.systeminfocollector.api.ApiBuilder;
import com.melvovex.desktop.systeminfocollector.api.PingApi;
import com.melvovex.desktop.systeminfocollector.api.PingUpdateSiteApi;
import com.melvovex.desktop.systeminfocollector.api.QtsApi;
import com.melvovex.desktop.systeminfocollector.service.ZipService;
import com.melvovex.workspace.launcher.context.FileSystemContextFactory;
import com.melvovex.workspace.launcher.patch.BasicPatcher;
import com.melvovex.workspace.platform.Platform;

import io.polymorphicpanda.autoconfig.AutoConfigLoader;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Map;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the launcher. Its settings are named parameters: --location= the update site,
 * --qts= the tracking server, --api= the API server, --name= the install folder's name.
 */
public class LauncherApplication extends Application {

    private static final Logger LOG = LoggerFactory.getLogger(LauncherApplication.class);

    /**
     * Width in pixels shared by the progress bar and the scene, so the bar spans the 400 by 60
     * window.
     */
    private static final int WIDTH = 400;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) throws IOException {
        // getNamed holds only parameters given as --key=value; an absent one comes back null and
        // is handed on unchanged.
        Map<String, String> settings = getParameters().getNamed();
        String location = settings.get("location");
        // The build's version string is parsed with Version.valueOf as a semantic version such as
        // "1.0.0", so a remote manifest can be compared with it.
        BuildProperties buildProperties = AutoConfigLoader.load(BuildProperties.class);
        Platform platform = Platform.getPlatform();
        // The lock file is made in the data folder, so it has to exist before the launch.
        Files.createDirectories(platform.getDataDirectory());
        MetricRegistry metricRegistry = new MetricRegistry();

        // location serves twice, as the launcher's update site and as the base of the update-site
        // ping client. The EXCLUSIVE locker lets launch() refuse a second instance with
        // LauncherException.
        WorkspaceLauncher launcher = new WorkspaceLauncher(settings.get("name"),
                location,
                Version.valueOf(buildProperties.getVersion()),
                new FileSystemContextFactory(platform.getDataDirectory()),
                new ClassLoaderRunner(this),
                stage,
                new BasicPatcher(),
                InstanceLocker.EXCLUSIVE,
                buildProperties,
                new ApiBuilder(settings.get("qts")).createApi(QtsApi.class),
                platform,
                new ApiBuilder(settings.get("api")).createApi(PingApi.class),
                new ApiBuilder(location).createApi(PingUpdateSiteApi.class),
                new ZipService(),
                Slf4jReporter.forRegistry(metricRegistry).build(),
                metricRegistry);

        ProgressBar progressBar = new ProgressBar();
        progressBar.setPrefWidth(WIDTH);
        Label stateLabel = new Label();
        // State and progress change on the update thread, the controls only on the FX thread.
        launcher.progressProperty().addListener((observable, oldValue, progress) ->
                javafx.application.Platform.runLater(() -> progressBar.setProgress(progress.doubleValue())));
        // In the REINSTALL state the label shows the home page instead of the state's name, and
        // browse runs on the thread that changed the state rather than the FX thread.
        launcher.stateProperty().addListener((observable, oldValue, state) -> {
            String text = state == State.REINSTALL
                    ? "Please install the new launcher from " + launcher.getHomePage()
                    : state.toString();
            javafx.application.Platform.runLater(() -> stateLabel.setText(text));
            if (state == State.REINSTALL) {
                browse(launcher.getHomePage());
            }
        });
        stage.setTitle("Launcher");
        stage.setScene(new Scene(new VBox(10, stateLabel, progressBar), WIDTH, 60));
        stage.show();

        // The window is already showing when launch starts. On a LauncherException only the
        // message is logged, with no stack trace, and Platform.exit closes the window.
        try {
            launcher.launch();
        } catch (LauncherException ex) {
            LOG.error(ex.getMessage());
            javafx.application.Platform.exit();
        }
    }

    /**
     * Opens the home page with the platform desktop. An IOException or RuntimeException, including
     * one from URI.create on a malformed address, is logged as a warning and does not stop the
     * launcher.
     */
    private void browse(String homepage) {
        try {
            DesktopFactory.getDesktop().browse(URI.create(homepage));
        } catch (IOException | RuntimeException ex) {
            LOG.warn("Cannot open " + homepage, ex);
        }
    }
}
