/*
 * Runs the whole launcher end to end against a JDK HTTP server on a free local port, which answers
 * from the site map and records every request URI. publish puts an app jar and a manifest naming
 * it on that site. The app class is compiled once from source, and when run it sets app.ran to
 * "runtimeVersion/jarVersion", which ranAs waits for and clears. Each test gets a fresh server and
 * temp root, builds a WorkspaceLauncher through the helpers, and checks its state, files under
 * root, metric counters or recorded requests. The FX platform is started once, so runLater from
 * ClassLoaderRunner and the dialog have a thread.
 */
package com.melvovex.workspace.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Slf4jReporter;
import com.github.zafarkhaja.semver.Version;
import com.google.common.hash.Hashing;
import com.google.common.primitives.Bytes;
import com.melvovex.desktop.systeminfocollector.api.ApiBuilder;
import com.melvovex.desktop.systeminfocollector.api.PingApi;
import com.melvovex.desktop.systeminfocollector.api.PingUpdateSiteApi;
import com.melvovex.desktop.systeminfocollector.api.QtsApi;
import com.melvovex.desktop.systeminfocollector.service.ZipService;
import com.melvovex.workspace.launcher.context.FileSystemContextFactory;
import com.melvovex.workspace.launcher.context.RemoteContext;
import com.melvovex.workspace.launcher.manifest.Resource;
import com.melvovex.workspace.launcher.manifest.ResourceType;
import com.melvovex.workspace.launcher.patch.BasicPatcher;
import com.sun.net.httpserver.HttpServer;

import io.polymorphicpanda.autoconfig.AutoConfigLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the launcher against an update site served on 127.0.0.1 with an app jar built here. The
 * app records the version it runs as and the version.txt of its own jar.
 */
class WorkspaceLauncherTest {

    /**
     * The app joins the version the runtime reports with the text of version.txt from its own jar.
     * "1.0.1/1.0.1" thus shows the runtime and the jar it loaded agree.
     */
    private static final String APP = "package app;\n"
            + "public class App implements com.melvovex.workspace.launcher.Main {\n"
            + "  public void start(javafx.application.Application a, javafx.stage.Stage s) {\n"
            + "    try (java.io.InputStream in = getClass().getResourceAsStream(\"/version.txt\")) {\n"
            + "      System.setProperty(\"app.ran\", com.melvovex.workspace.launcher.LauncherRuntime.getRuntime()"
            + ".getAppVersion() + \"/\" + new String(in.readAllBytes()));\n"
            + "    } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }\n"
            + "  }\n"
            + "}\n";

    /**
     * Compiled bytes of app.App, set once before any test and written into every published jar.
     */
    private static byte[] appClass;

    /**
     * Request path to response body. A concurrent map, because the server thread reads it while
     * the test thread writes.
     */
    private final Map<String, byte[]> site = new ConcurrentHashMap<>();
    /**
     * Request URIs in arrival order, appended on the server thread and read by the tests
     * afterwards.
     */
    private final List<URI> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String location;

    @TempDir
    Path root;

    @BeforeAll
    static void startFxAndCompileApp(@TempDir Path dir) throws IOException {
        // One process loads the app's jar several times here: read its resources afresh each time.
        URLConnection.setDefaultUseCaches("jar", false);
        // Keeps the FX platform running after the last window closes, since tests open and close
        // stages one after another.
        Platform.setImplicitExit(false);
        try {
            // startup throws IllegalStateException when FX is already running, so that case is
            // caught and ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // Another test class started it.
        }
        Path source = Files.createDirectories(dir.resolve("app")).resolve("App.java");
        Files.writeString(source, APP);
        // A zero result means the compile succeeded. The test's own class path lets Main and
        // LauncherRuntime resolve, and -d puts the class at app/App.class under dir.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", dir.toString(), source.toString()));
        appClass = Files.readAllBytes(dir.resolve("app/App.class"));
    }

    @BeforeEach
    void serve() throws IOException {
        System.clearProperty("app.ran");
        // Port 0 makes the system pick a free port, and location is then built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI());
            byte[] body = site.get(exchange.getRequestURI().getPath());
            // An unknown path gets 404 with length -1, which sendResponseHeaders takes as no body,
            // so nothing is written.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        location = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /** Publishes app.jar as appVersion, its checksum made as WorkspaceLauncher.getCheckSum does. */
    private void publish(String appVersion, String launcherVersion, String mainClass) throws IOException {
        byte[] version = appVersion.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar)) {
            out.putNextEntry(new JarEntry("app/App.class"));
            out.write(appClass);
            out.putNextEntry(new JarEntry("version.txt"));
            out.write(version);
        }
        // MD5 over the class bytes followed by the version bytes, the same order as the jar
        // entries written above.
        String checksum = Hashing.md5().hashBytes(Bytes.concat(appClass, version)).toString();
        // The jar goes at /<appVersion>/jar/app.jar, e.g. /1.0.1/jar/app.jar. Publishing again
        // replaces the manifest but leaves older jars on the site.
        site.put("/" + appVersion + "/jar/app.jar", jar.toByteArray());
        // One jar resource per manifest. launcherVersion is the value the launcher compares with
        // its build version.
        site.put("/manifest.json", String.format("{\"appVersion\":\"%s\",\"launcherVersion\":\"%s\","
                + "\"mainClass\":\"%s\",\"resources\":[{\"name\":\"app.jar\",\"checksum\":\"%s\",\"type\":\"jar\"}],"
                + "\"homepage\":\"http://127.0.0.1/home\"}", appVersion, launcherVersion, mainClass, checksum)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds a launcher named "app" under the temp root with a null stage. pingApi is a parameter
     * so one test can aim the API ping at a port where nothing listens, while tracking and the
     * update site stay local.
     */
    private WorkspaceLauncher launcher(String pingApi, InstanceLocker locker) {
        BuildProperties buildProperties = AutoConfigLoader.load(BuildProperties.class);
        MetricRegistry registry = new MetricRegistry();
        return new WorkspaceLauncher("app", location, Version.valueOf(buildProperties.getVersion()),
                new FileSystemContextFactory(root), new ClassLoaderRunner(null), null, new BasicPatcher(),
                locker, buildProperties, new ApiBuilder(location).createApi(QtsApi.class),
                com.melvovex.workspace.platform.Platform.getPlatform(),
                new ApiBuilder(pingApi).createApi(PingApi.class),
                new ApiBuilder(location).createApi(PingUpdateSiteApi.class), new ZipService(),
                Slf4jReporter.forRegistry(registry).build(), registry);
    }

    /**
     * Uses NON_EXCLUSIVE, so several launches within one test run; only the lock test passes
     * EXCLUSIVE.
     */
    private WorkspaceLauncher launch() {
        WorkspaceLauncher launcher = launcher(location, InstanceLocker.NON_EXCLUSIVE);
        launcher.launch();
        return launcher;
    }

    /**
     * Polls up to 400 times at 100 ms, about 40 seconds, then asserts once more so a timeout fails
     * the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * clearProperty returns the value and removes it, so a later ranAs waits for the next run
     * rather than this one.
     */
    private static String ranAs() throws InterruptedException {
        await(() -> System.getProperty("app.ran") != null);
        return System.clearProperty("app.ran");
    }

    @Test
    void freshInstallRunsTheAppFromTheFetchedJars() throws Exception {
        publish("1.0.0", "1.0.0", "app.App");

        WorkspaceLauncher launcher = launch();

        assertEquals("1.0.0/1.0.0", ranAs());
        assertEquals(State.RUN, launcher.getState());
        assertTrue(Files.exists(root.resolve("app/resources/jar/app.jar")));
        // LAST_RUNTIME_VERSION_USED resolves against root and holds the app version that just ran.
        assertEquals("1.0.0", Files.readString(root.resolve(WorkspaceLauncher.LAST_RUNTIME_VERSION_USED)));
    }

    @Test
    void updateIsStagedThenAppliedOnTheNextStart() throws Exception {
        publish("1.0.0", "1.0.0", "app.App");
        launch();
        assertEquals("1.0.0/1.0.0", ranAs());
        publish("1.0.1", "1.0.0", "app.App");

        // The update is fetched through the runtime the app saw. It is staged under root/updates,
        // and the running install keeps 1.0.0.
        assertEquals(Version.valueOf("1.0.1"), LauncherRuntime.getRuntime().fetchUpdates().getRemoteVersion());
        assertTrue(Files.exists(root.resolve("updates/resources/jar/app.jar")));

        // The next launch applies the staged jar before running, so both halves read 1.0.1 and the
        // updates folder is gone.
        launch();
        assertEquals("1.0.1/1.0.1", ranAs());
        assertFalse(Files.exists(root.resolve("updates")));
        // With nothing staged the install runs unchanged.
        launch();
        assertEquals("1.0.1/1.0.1", ranAs());
    }

    @Test
    void anotherLauncherVersionAsksForReinstall() throws Exception {
        // launcherVersion 9.9.9 differs from the build's version, so the launcher stops at
        // REINSTALL with the manifest's home page, and the app never runs.
        publish("1.0.0", "9.9.9", "app.App");

        WorkspaceLauncher launcher = launch();

        await(() -> launcher.getState() == State.REINSTALL);
        assertEquals("http://127.0.0.1/home", launcher.getHomePage());
        assertNull(System.getProperty("app.ran"));
    }

    @Test
    void unreachableSiteGivesErrorFetchUpdateAfterEveryTry() throws Exception {
        // With the server stopped every connection fails, and the failure counter must reach
        // CONNECT_COUNT before ERROR_FETCH_UPDATE is set.
        server.stop(0);

        WorkspaceLauncher launcher = launch();

        await(() -> launcher.getState() == State.ERROR_FETCH_UPDATE);
        assertEquals(WorkspaceLauncher.CONNECT_COUNT,
                launcher.getMetricRegistry().counter("updater.run.failed").getCount());
    }

    @Test
    void secondInstanceIsRefusedBeforeAnythingIsFetched() throws Exception {
        publish("1.0.0", "1.0.0", "app.App");
        WorkspaceLauncher launcher = launcher(location, InstanceLocker.EXCLUSIVE);

        // The test holds the lock on root/.lock while launch runs. Refusal must come before any
        // state is set or any request reaches the site.
        try (FileChannel channel = FileChannel.open(root.resolve(".lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock held = channel.lock()) {
            assertThrows(LauncherException.class, launcher::launch);
        }
        assertNull(launcher.getState());
        assertTrue(requests.isEmpty());
    }

    @Test
    void missingMainClassGivesErrorAndClearsStagedUpdate() throws Exception {
        // The manifest names a class absent from the jar, and a staged manifest "{}" sits in
        // updates. The run ends in ERROR with the updates folder removed and one patch failure
        // counted.
        publish("1.0.0", "1.0.0", "app.Missing");
        Files.createDirectories(root.resolve("updates"));
        Files.writeString(root.resolve("updates/manifest.json"), "{}");

        WorkspaceLauncher launcher = launch();

        await(() -> launcher.getState() == State.ERROR && !Files.exists(root.resolve("updates")));
        assertEquals(1, launcher.getMetricRegistry().counter("updater.patch.failed").getCount());
    }

    @Test
    void resourceTheSiteDoesNotServeFailsWithIOException() throws Exception {
        publish("1.0.0", "1.0.0", "app.App");
        // The manifest still lists app.jar but its path now answers 404, and get() on the fetch
        // result must throw IOException.
        site.remove("/1.0.0/jar/app.jar");
        RemoteContext remote = new FileSystemContextFactory(root).getRemote(location);

        assertThrows(IOException.class, () -> remote.fetch(new Resource("app.jar", null, ResourceType.JAR)).get());
    }

    @Test
    void trackSendsTheEventWithOsAndVersion() {
        // The query sent to /1px.gif must hold the caller's k=v together with en, os_name and
        // app_version.
        launcher(location, InstanceLocker.NON_EXCLUSIVE).track("started", new HashMap<>(Map.of("k", "v")));

        assertEquals(Map.of("en", "started", "k", "v", "os_name", "linux", "app_version", "1.0.0"),
                query(requests.get(0), "/1px.gif"));
    }

    /**
     * Splits the query on & and then =. It expects one = per pair and no repeated key, since toMap
     * throws on duplicates.
     */
    private static Map<String, String> query(URI uri, String path) {
        assertEquals(path, uri.getPath());
        return Stream.of(uri.getQuery().split("&")).map(p -> p.split("="))
                .collect(Collectors.toMap(p -> p[0], p -> p[1]));
    }

    /**
     * Runs task on the FX thread and blocks the test thread until it finishes. A failure comes
     * back wrapped by get.
     */
    private static <T> T onFx(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get();
    }

    /**
     * Looks for the open window titled "System Info Collector" and returns null until it appears.
     */
    private static Stage dialog() throws Exception {
        return onFx(() -> (Stage) Window.getWindows().stream()
                .filter(w -> "System Info Collector".equals(((Stage) w).getTitle()))
                .findFirst().orElse(null));
    }

    /**
     * Matches buttons by the .button style class and their text. get() throws if none matches.
     */
    private static Button button(Parent parent, String text) {
        return (Button) parent.lookupAll(".button").stream()
                .filter(b -> text.equals(((Button) b).getText())).findFirst().get();
    }

    @Test
    void systemInfoCollectorSavesTheReportAndTracksIt(@TempDir Path out) throws Exception {
        // The site root answers 200, so the update-site ping succeeds. The API ping goes to port
        // 1, so the report lacks "Successful ping of api".
        site.put("/", "<html></html>".getBytes(StandardCharsets.UTF_8));
        // These files go in the real platform data folder, not the temp root, since the collector
        // zips logs and data from there.
        Path dataDir = com.melvovex.workspace.platform.Platform.getPlatform().getDataDirectory();
        Files.createDirectories(dataDir.resolve("logs"));
        Files.writeString(dataDir.resolve("logs/app.log"), "log");
        Files.createDirectories(dataDir.resolve("data"));
        Files.writeString(dataDir.resolve("data/state.txt"), "state");
        WorkspaceLauncher launcher = launcher("http://127.0.0.1:1/", InstanceLocker.NON_EXCLUSIVE);
        Stage owner = onFx(() -> {
            Stage stage = new Stage();
            stage.show();
            return stage;
        });

        launcher.launchSystemInfoCollector(owner);
        await(() -> {
            try {
                return dialog() != null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Stage dialog = dialog();
        Parent form = dialog.getScene().getRoot();
        Button save = button(form, "SAVE");
        // SAVE stays disabled with no comment, and still with a comment but no output folder.
        assertTrue(save.isDisabled());
        onFx(() -> {
            ((TextArea) form.lookup(".text-area")).setText("It froze");
            return null;
        });
        assertTrue(save.isDisabled());
        // Saves twice on the FX thread, first without the check box and then with it. Only the
        // second zip holds data/state.txt. The 5 ms pause gives the two reports different times.
        onFx(() -> {
            ((TextField) form.lookup(".text-field")).setText(out.toString());
            save.fire();
            Thread.sleep(5);
            ((CheckBox) form.lookup(".check-box")).setSelected(true);
            save.fire();
            return null;
        });

        List<Path> zips;
        try (Stream<Path> files = Files.list(out)) {
            // By time: the ids' milliseconds are not zero-padded, so "104" sorts before "99".
            zips = files.filter(p -> p.toString().endsWith(".zip"))
                    .sorted(Comparator.comparingLong(p -> p.toFile().lastModified())).collect(Collectors.toList());
        }
        assertEquals(2, zips.size());
        assertTrue(zips.get(0).getFileName().toString().startsWith("desktop-app-system-info-"));
        String info;
        try (ZipFile zip = new ZipFile(zips.get(0).toFile())) {
            assertTrue(zip.getEntry("logs/app.log") != null);
            assertNull(zip.getEntry("data/state.txt"));
            info = new String(zip.getInputStream(zip.getEntry("systeminfo.txt")).readAllBytes(),
                    StandardCharsets.UTF_8);
        }
        try (ZipFile zip = new ZipFile(zips.get(1).toFile())) {
            assertTrue(zip.getEntry("data/state.txt") != null);
        }
        // Each heading must be found after the previous one, which checks the report's order. Here
        // "It froze" is the comment typed above.
        int at = -1;
        for (String item : List.of("Operating System", "Is 64bit?", "Version", "RAM Size", "Disk Free Space",
                "Ping Update Site Result", "Successful ping of update site", "Ping Api Result", "User Comments",
                "It froze", "Network Interfaces")) {
            assertTrue(info.indexOf(item, at) > at, item + " in " + info);
            at = info.indexOf(item, at);
        }
        assertFalse(info.contains("Successful ping of api"));
        // The second to last request is the tracking pixel for info_saved. Its os_name is upper
        // case, unlike the track test's.
        assertEquals(Map.of("en", "system_info_collector", "label", "info_saved", "os_name", "LINUX",
                "app_version", "1.0.0"), query(requests.get(requests.size() - 2), "/1px.gif"));

        // Cancel closes the dialog, and the owner is closed too, so no window stays open for later
        // tests.
        onFx(() -> {
            button(form, "CANCEL").fire();
            return null;
        });
        await(() -> !dialog.isShowing());
        onFx(() -> {
            owner.close();
            return null;
        });
    }
}
