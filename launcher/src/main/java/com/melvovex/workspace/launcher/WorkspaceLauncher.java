/*
 * Drives a launch: it takes the single-instance file lock, polls the remote manifest, and then
 * either installs everything, applies an update staged earlier, or asks for a launcher reinstall
 * when launcher versions differ. Each path ends in launchApp, which builds a class path from the
 * manifest's JAR resources and hands it to the Runner. fetchUpdates runs separately and stages
 * remote changes into the update context, so the next launch picks them up through doUpdates. The
 * state property drives progress, except during UPDATE, when the Patcher.Listener callbacks set it
 * and time the patch.
 */
package com.melvovex.workspace.launcher;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Timer;
import com.melvovex.desktop.systeminfocollector.SystemInfoCollectorApp;
import com.melvovex.desktop.systeminfocollector.api.PingApi;
import com.melvovex.desktop.systeminfocollector.api.PingUpdateSiteApi;
import com.melvovex.desktop.systeminfocollector.api.QtsApi;
import com.melvovex.desktop.systeminfocollector.service.DefaultSystemInfoCollectorService;
import com.melvovex.desktop.systeminfocollector.service.SystemInfoCollectorService;
import com.melvovex.desktop.systeminfocollector.service.ZipService;
import com.melvovex.workspace.launcher.context.Context;
import com.melvovex.workspace.launcher.context.ContextFactory;
import com.melvovex.workspace.launcher.context.LocalContext;
import com.melvovex.workspace.launcher.context.RemoteContext;
import com.melvovex.workspace.launcher.context.UpdateContext;
import com.melvovex.workspace.launcher.diff.Diff;
import com.melvovex.workspace.launcher.diff.ResourceSetDiffer;
import com.melvovex.workspace.launcher.manifest.Manifest;
import com.melvovex.workspace.launcher.manifest.Resource;
import com.melvovex.workspace.launcher.manifest.ResourceType;
import com.melvovex.workspace.launcher.patch.Patcher;
import com.melvovex.workspace.platform.Platform;
import com.github.zafarkhaja.semver.Version;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;

/**
 * The main entry point for the launch interface.
 */
public class WorkspaceLauncher extends LauncherRuntime
        implements Patcher.Listener {

    private static final Logger LOG = LoggerFactory.getLogger(WorkspaceLauncher.class);

    /**
     * Used only for log output, so a patch progress of 0.42 prints as a percentage such as 42% in
     * the default locale.
     */
    private static final NumberFormat FORMAT_PERCENT_INSTANCE = NumberFormat.getPercentInstance();

    public static final int CONNECT_COUNT = 3;

    private final String name;

    private final String location;

    private final Version launcherVersion;

    private final ContextFactory contextFactory;

    private final Runner runner;

    private final Stage stage;

    private final Patcher patcher;

    private final InstanceLocker locker;

    private final BuildProperties buildProperties;

    private final MetricRegistry metricRegistry;

    private final Counter patchErrorCounter;

    private final Counter runErrorCounter;

    private final Counter updateCounter;

    private final Timer fetchManifestTimer;

    private final Timer updateTimer;

    /**
     * Holds the running measurement between begin and end, so end needs begin to have run first.
     */
    private Timer.Context updateTimerContext;

    /**
     * Stays null until launchApp runs; doUpdates and fetchUpdates compare it with a manifest's
     * version to decide whether only the manifest needs replacing.
     */
    private Version appVersion;

    /**
     * Set in launch, so the lock file and the runtime version file can only be resolved after
     * launch has started.
     */
    private Path dataDir;

    private final ObjectProperty<State> state = new SimpleObjectProperty<State>(this, "state") {
        @Override
        protected void invalidated() {
            super.invalidated();
            State state = get();
            // UPDATE is skipped so that entering it keeps the previous value, 0.1 from COMPUTE,
            // until the patcher reports its own progress.
            if (state != State.UPDATE) {
                progress.set(state.getCheckpoint());
            }
        }
    };

    /**
     * Filled only when the remote manifest asks for a different launcher version.
     */
    private final StringProperty homepage = new SimpleStringProperty(this, "homepage");

    private final DoubleProperty progress = new SimpleDoubleProperty(this, "progress");

    private SystemInfoCollectorService systemInfoCollectorService;

    private final QtsApi qtsApi;

    private Platform platform;

    private ScheduledReporter reporter;

    public static final String KEY_EVENT = "en";

    public static final String DIFF_FILENAME = "dektopapp.diff";

    public static final String LAST_RUNTIME_VERSION_USED = "previous_runtime_version";

    /**
     * Read as minutes when the reporter is started in launch.
     */
    private final static int REPORT_INTERVAL = 5; // minutes

    public WorkspaceLauncher(String name,
                             String location,
                             Version launcherVersion,
                             ContextFactory contextFactory,
                             Runner runner,
                             Stage stage,
                             Patcher patcher,
                             InstanceLocker locker,
                             BuildProperties buildProperties,
                             QtsApi qtsApi,
                             Platform platform,
                             PingApi pingApi,
                             PingUpdateSiteApi pingUpdateSiteApi,
                             ZipService zipService,
                             ScheduledReporter reporter,
                             MetricRegistry metricRegistry) {
        this.name = name;
        this.location = location;
        this.launcherVersion = launcherVersion;
        this.contextFactory = contextFactory;
        this.runner = runner;
        this.stage = stage;
        this.patcher = patcher;
        this.locker = locker;
        this.buildProperties = buildProperties;
        this.qtsApi = qtsApi;
        this.platform = platform;
        this.reporter = reporter;
        this.metricRegistry = metricRegistry;
        // MetricRegistry returns the already registered metric for a repeated name, so several
        // launchers sharing a registry share these counters and timers.
        this.patchErrorCounter = metricRegistry.counter("updater.patch.failed");
        this.runErrorCounter = metricRegistry.counter("updater.run.failed");
        this.updateCounter = metricRegistry.counter("updater.update.count");
        this.fetchManifestTimer = metricRegistry.timer("updater.manifest.fetch");
        this.updateTimer = metricRegistry.timer("updater.update.fetch");
        this.systemInfoCollectorService = new DefaultSystemInfoCollectorService(Platform.getPlatform(), pingApi, pingUpdateSiteApi, zipService);
    }

    /**
     * Order matters: the data directory is needed for the lock file, the lock must be tested
     * before anything else, and state and reporting are set before connecting.
     */
    public void launch() {

        LocalContext localContext = contextFactory.getLocal(name);
        dataDir = localContext.getRoot();
        // init must come first because isRunning works on the channel that init opens.
        locker.init(getLockFile());
        // With EXCLUSIVE, isRunning itself tries the lock and keeps it on success, so the lock()
        // call that follows finds it already held; with NON_EXCLUSIVE this never throws.
        if (locker.isRunning()) {
            throw new LauncherException("Only one instance can be run at any given time");
        }

        // The lock is released by a shutdown hook rather than explicitly, so it is held for the
        // whole life of the process.
        initiateLock();

        state.set(State.CHECK);

        reporter.start(REPORT_INTERVAL, TimeUnit.MINUTES);
        connectServer();
    }

    public void connectServer() {
        LocalContext localContext = contextFactory.getLocal(name);
        UpdateContext updateContext = contextFactory.getUpdates(name);
        RemoteContext remoteContext = contextFactory.getRemote(location);

        //try every 10 seconds, 3 times
        Observable.interval(0, 10, TimeUnit.SECONDS)
                .take(CONNECT_COUNT)
                .subscribe(new Subscriber<Long>() {
                    // These fields live across ticks, so onCompleted sees the remote manifest from
                    // the last attempt.
                    Manifest remoteManifest = null;
                    Manifest localManifest = null;

                    // Reached only when all three ticks ran without an unsubscribe, that is, when
                    // no attempt got a remote manifest.
                    @Override
                    public void onCompleted() {
                        if (remoteManifest == null) {
                            state.set(State.ERROR_FETCH_UPDATE);

                            LOG.error("Failed to reach update server.  ");
                            reporter.report();
                        }
                    }

                    // An exception escaping onNext, such as a launcher version string that cannot
                    // be parsed, ends the sequence here.
                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Failed to launch.  " + e);
                        state.set(State.ERROR);
                    }

                    @Override
                    public void onNext(Long l) {
                        // The timer covers both manifest reads, remote and local.
                        Timer.Context context = fetchManifestTimer.time();
                        remoteManifest = fetchManifest(remoteContext);
                        localManifest = fetchManifest(localContext);
                        context.stop();

                        // A missing remote manifest leaves the subscription running, so the next
                        // tick ten seconds later retries.
                        if (remoteManifest != null) {

                            state.set(State.COMPUTE);

                            Version remoteLauncherVersion = Version.valueOf(remoteManifest.getLauncherVersion());
                            // Only exact equality goes on; a remote launcher version either newer
                            // or older than this one leads to REINSTALL.
                            if (remoteLauncherVersion.equals(getLauncherVersion())) {
                                try {
                                    // A fresh install is forced when nothing is installed locally
                                    // or when the launcher version changed since the last run.
                                    if (localManifest == null || isRuntimeNewlyUpdated()) {
                                        doFreshInstall(remoteContext, localContext);
                                    } else {
                                        doUpdates(localContext, updateContext);
                                    }
                                } catch (IOException | RuntimeException ex) {
                                    // The update context is wiped so that a half-applied staged
                                    // update is not retried on the next start.
                                    state.set(State.ERROR);
                                    updateContext.clearAll();
                                    patchErrorCounter.inc();

                                    LOG.error("Patching failed.", ex);
                                    reporter.report();
                                }
                            } else {

                                LOG.info("Launcher needs updating. current={}, remote={}", getLauncherVersion(), remoteLauncherVersion);
                                homepage.set(remoteManifest.getHomepage());
                                state.set(State.REINSTALL);
                            }
                            // Stops further ticks after the first successful remote fetch whatever
                            // the outcome, which also keeps onCompleted from reporting a fetch
                            // failure.
                            unsubscribe();
                        } else {
                            // Every failed remote fetch counts here, up to three per connect.
                            runErrorCounter.inc();
                            state.set(State.CONNECT);
                        }
                    }
                });
    }

    /**
     * Installs from the remote context straight into the local one and then runs the remote
     * manifest.
     */
    private void doFreshInstall(RemoteContext remoteContext, LocalContext localContext) throws IOException {
        // Only release builds clear the local context first;
        // testing builds keep it.
        if (!isTesting()) {
            localContext.clearAll();
        }

        ResourceSetDiffer differ = new ResourceSetDiffer();
        Manifest remoteManifest = remoteContext.getManifest();
        // The remote resources are compared against an empty set, so the diff does not assume any
        // file is already installed.
        Diff diff = differ.compute(Collections.emptySet(), remoteManifest.getResources());
        if (diff != null && !diff.getActions().isEmpty()) {
            applyPatch(diff, remoteContext, localContext);
        }
        // Runs even when the diff has no actions.
        launchApp(this.stage, remoteManifest, localContext);
    }

    /**
     * Applies an update staged by fetchUpdates in an earlier run, or runs the local install as it
     * is when nothing is staged.
     */
    private void doUpdates(LocalContext localContext, UpdateContext updateContext) throws IOException {
        Manifest updateManifest = null;
        try {
            updateManifest = updateContext.getManifest();
        } catch (IOException ex) {
            LOG.info("No updates found.");
            updateContext.clearAll();
        }
        Manifest localManifest = localContext.getManifest();
        if (updateManifest != null) {
            LOG.debug("updateManifest is not null");
            Diff diff = computeDiff(localManifest, updateManifest, localContext);
            // On a first launch appVersion is null, so the version counts as different and the
            // staged manifest is at least copied into the local context.
            boolean isVersionDifferent = getAppVersion() == null
                    || !getAppVersion().toString().equals(updateContext.getManifest().getAppVersion());
            if (diff != null && !diff.getActions().isEmpty()) {
                applyPatch(diff, updateContext, localContext);
            } else if (isVersionDifferent) {
                localContext.replaceManifest(updateContext.getManifest());
            }
            // Cleared once applied so the same update is not applied again on the next start.
            updateContext.clearAll();
            launchApp(this.stage, updateManifest, localContext);
        } else {
            launchApp(this.stage, localContext.getManifest(), localContext);
        }
    }

    /**
     * True when the launcher version saved by the last launchApp is lower than this one; testing
     * builds never report true.
     */
    public boolean isRuntimeNewlyUpdated() {
        if (isTesting()) {
            return false;
        }
        try {
            Version lastRuntimeVersionUsed = getPreviousRuntimeVersion();
            return lastRuntimeVersionUsed.lessThan(getLauncherVersion());
        } catch (IOException | RuntimeException ex) {
            LOG.warn("Error fetching previous runtime version information", ex);
            // For example, on a first run the version file does not exist, reading it throws, and
            // the answer true forces a fresh install.
            return true;
        }
    }

    /**
     * Stages remote changes into the update context without touching the local install; the
     * returned details carry the remote app version, or the current one when an update is already
     * staged or the remote is unreachable.
     */
    public UpdateDetails fetchUpdates() throws IOException {
        UpdateContext updateContext = contextFactory.getUpdates(name);
        try {
            Manifest updateManifest = fetchManifest(updateContext);

            // An update already staged short-circuits, and the details carry the running version
            // rather than the staged one.
            if (updateManifest != null) {
                return new UpdateDetails(appVersion);
            }
            RemoteContext remoteContext = contextFactory.getRemote(location);
            Manifest remoteManifest = fetchManifest(remoteContext);
            LocalContext localContext = contextFactory.getLocal(name);
            Manifest localManifest = fetchManifest(localContext);

            if(null ==remoteManifest) {
                LOG.warn("No remote manifest was found in fetchUpdates()");
                return new UpdateDetails(appVersion);
            }

            Version remoteAppVersion = Version.valueOf(remoteManifest.getAppVersion());

            // The diff is made against the local install, but applyPatch writes the files and the
            // remote manifest into the update context.
            Diff diff = computeDiff(localManifest, remoteManifest, localContext);
            boolean isVersionDifferent = getAppVersion() == null
                    || !getAppVersion().toString().equals(remoteContext.getManifest().getAppVersion());

            if (diff != null && !diff.getActions().isEmpty()) {
                applyPatch(diff, remoteContext, updateContext);
            } else if (isVersionDifferent) {
                // Without file differences but with a different version, only the manifest is
                // staged.
                updateContext.replaceManifest(remoteContext.getManifest());
            }

            return new UpdateDetails(remoteAppVersion);
        } catch (Exception ex) {
            //if we have any exceptions, we would want to clear the update context completely, so no partial updates
            updateContext.clearAll();
            throw ex;
        }

    }

    /**
     * Returns null when a local manifest exists, its version is not lower than the remote one, and
     * every local file still matches its stored checksum. For example, local and remote both at
     * 1.2.0 with all checksums matching give null; the same versions with one changed JAR give a
     * diff of the rehashed local set against the remote set.
     */
    private Diff computeDiff(Manifest localManifest, Manifest remoteManifest, LocalContext localContext) {
        ResourceSetDiffer differ = new ResourceSetDiffer();
        if (localManifest == null) {
            return differ.compute(Collections.emptySet(), remoteManifest.getResources());
        }else{

            //check for version
            Version remoteAppVersion = Version.valueOf(remoteManifest.getAppVersion());
            Version localAppVersion = Version.valueOf(localManifest.getAppVersion());
            // An AtomicBoolean is used because the lambda cannot assign a local variable.
            AtomicBoolean dirty = new AtomicBoolean();
            Set<Resource> localResources = localManifest.getResources().stream()
                    .map(resource -> {
                        // A file that cannot be hashed gets a null checksum, which marks the
                        // install dirty unless the stored checksum is null too.
                        Resource recomputed = recomputeMd5(resource, localContext);
                        if (!Objects.equals(resource.getChecksum(), recomputed.getChecksum())
                                && !dirty.get()) {
                            dirty.set(true);
                        }
                        return recomputed;
                    })
                    .collect(Collectors.toSet());
            // greaterThan is strict, so a remote version lower than the local one with clean files
            // yields null.
            if (remoteAppVersion.greaterThan(localAppVersion) || dirty.get()) {
                return differ.compute(localResources, remoteManifest.getResources());
            }
        }
        return null;
    }

    /**
     * The source manifest is copied only after patch returns, so a patch that throws leaves the
     * destination's old manifest in place; the result is always true.
     */
    private boolean applyPatch(Diff diff, RemoteContext sourceContext, LocalContext destinationContext) throws IOException {
        state.set(State.UPDATE);
        updateCounter.inc();
        patcher.patch(diff, sourceContext, destinationContext, this);

        destinationContext.replaceManifest(sourceContext.getManifest());
        return true;
    }

    public Version getAppVersion() {
        return appVersion;
    }

    public Version getLauncherVersion() {
        return launcherVersion;
    }

    public Path getDataDir() {
        return dataDir;
    }

    public MetricRegistry getMetricRegistry() {
        return metricRegistry;
    }

    public BuildType getBuildType() {
        return buildProperties.getBuildType();
    }

    /**
     * The collector is given the operating system name and the launcher's normal version.
     */
    public void launchSystemInfoCollector(Stage stage) {
        String osName = platform.getOperatingSystem().name();
        String version = getVersion();
        SystemInfoCollectorApp systemInfoCollectorApp = new SystemInfoCollectorApp(systemInfoCollectorService, qtsApi, osName, version);
        systemInfoCollectorApp.launch(stage);
    }

    /**
     * Exposed read-only so callers can observe but not set the state.
     */
    public ReadOnlyObjectProperty<State> stateProperty() {
        return state;
    }

    public State getState() {
        return stateProperty().get();
    }

    public ReadOnlyDoubleProperty progressProperty() {
        return progress;
    }

    public String getHomePage() {
        return homepage.get();
    }

    @Override
    public void begin() {
        updateTimerContext = updateTimer.time();
    }

    @Override
    public void progress(double progress, Resource resource) {
        LOG.info("Updating '{}... {}'", resource, FORMAT_PERCENT_INSTANCE.format(progress));

        // Scale the patch progress to the UPDATE checkpoint: 0-100 becomes 0-90
        this.progress.set(State.UPDATE.getCheckpoint() * progress);
    }

    /**
     * Requires begin to have run during the same patch, since updateTimerContext stays null before
     * then.
     */
    @Override
    public void end() {
        updateTimerContext.stop();
    }

    /**
     * Sends one tracking event tagged with the OS name and launcher version. A non-empty map
     * passed in is changed in place with these two keys, while an empty one is replaced by a new
     * map.
     */
    public void track(String eventName, Map<String, String> data) {
        if (data.isEmpty()) {
            data = new HashMap<>();
        }
        data.put("os_name",platform.getOperatingSystem().toString());
        data.put("app_version",String.format("%s",getVersion()));

        // Failures are only logged; the subscriber ignores every signal, so the caller never
        // learns the outcome.
        qtsSend(eventName, data)
                .doOnError(e -> LOG.warn("Failed to send qts event.", e))
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }
                });
    }

    /**
     * Parses the whole file content, written by saveCurrentRuntimeVersion, as one version string.
     */
    protected Version getPreviousRuntimeVersion() throws IOException {
        Path path = getDataDir().resolve(LAST_RUNTIME_VERSION_USED);
        String version = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        return Version.valueOf(version);
    }

    /**
     * TRUNCATE_EXISTING keeps a longer older version from leaving trailing characters behind.
     */
    protected void saveCurrentRuntimeVersion() throws IOException {
        Path path = getDataDir().resolve(LAST_RUNTIME_VERSION_USED);
        Files.write(path, launcherVersion.toString().getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    }

    /**
     * The data is copied and the event name put under KEY_EVENT last, so it overrides any entry
     * with that key in the data.
     */
    private Observable<Void> qtsSend(final String eventName, final Map<String, String> data) {
        Map<String, String> params = new HashMap<>();
        params.putAll(data);
        params.put(KEY_EVENT, eventName);

        // The tracking call is made only when subscribed, and only completion and error are passed
        // on.
        return Observable.create(subscriber -> qtsApi.track(params).subscribe(new Subscriber<Void>() {
            @Override
            public void onCompleted() {
                subscriber.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                subscriber.onError(e);
            }

            @Override
            public void onNext(Void response) {

            }

        }));
    }

    /**
     * The normal version keeps major.minor.patch only, so 1.4.2-beta+7 becomes 1.4.2.
     */
    private String getVersion() {
        return getLauncherVersion().getNormalVersion();
    }

    /**
     * The hook releases the lock when the JVM shuts down normally.
     */
    private void initiateLock() {
        locker.lock();
        Runtime.getRuntime().addShutdownHook(new Thread(locker::release));
    }

    /**
     * Keeps the name and type and replaces only the checksum with one computed from the file on
     * disk.
     */
    private Resource recomputeMd5(Resource resource, LocalContext context) {
        try {
            Path path = context.getPath(resource);
            String checksum = getCheckSum(path);
            return new Resource(resource.getName(), checksum, resource.getType());
        } catch (IOException e) {
            LOG.warn("Failed to hash resource=" + resource, e);
            return new Resource(resource.getName(), null, resource.getType());
        }
    }

    /**
     * Hashes the contents of the JAR's entries in their stored order, not the archive bytes, so
     * META-INF files, directories, empty entries and entry metadata do not affect the result.
     */
    private String getCheckSum(Path path) throws IOException {
        Hasher hasher = Hashing.md5().newHasher();
        File jarFile = new File(path.toString());
        // false turns off signature checking when opening the JAR.
        JarFile jar = new JarFile(jarFile, false);
        try {
            Enumeration<JarEntry> entries = jar.entries();

            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();

                //only hash non-empty entries outside META-INF; directories are skipped
                if (!entry.getName().startsWith("META-INF") && !entry.isDirectory() && entry.getSize() > 0) {
                    // The buffer is sized from the entry's declared size.
                    byte byteArr [] = new byte [(int) entry.getSize()];
                    int bytesRead = 0;
                    InputStream is = jar.getInputStream(entry);
                    // A single read may return fewer bytes than asked, so it loops until the
                    // declared size is filled.
                    while (bytesRead < entry.getSize()) {
                        bytesRead += is.read(byteArr, bytesRead, (int) entry.getSize() - bytesRead);
                    }
                    if (bytesRead > 0) {
                        hasher.putBytes(byteArr);
                    }
                }
            }
        } finally {
            try {
                jar.close();
            } catch (IOException ex) {
                LOG.error("Error closing jar file.");
            }
        }

        return hasher.hash().toString();
    }

    /**
     * The lock file lives inside the data directory, so dataDir must be set first.
     */
    private Path getLockFile() {
        return getDataDir().resolve(".lock");
    }

    /**
     * Sets RUN and appVersion, builds the class path from the manifest's JAR resources, records
     * the launcher version, and then hands control to the runner.
     */
    private void launchApp(Stage stage, Manifest manifest, LocalContext context) throws IOException {

        state.set(State.RUN);
        appVersion = Version.valueOf(manifest.getAppVersion());

        ArrayList<URL> urls = new ArrayList<>();
        manifest.getResources().stream()
                .filter(r -> r.getType() == ResourceType.JAR)
                .map(context::getPath)

                .map(p -> {
                    try {
                        return p.toUri().toURL();
                    } catch (MalformedURLException e) {
                        LOG.warn("", e);
                        return null;
                    }
                }).forEach(urls::add);

        // Registers this launcher as the runtime before the app's main class runs.
        setRuntime(this);

        URL[] copy = new URL[urls.size()];
        for (int i = 0; i < urls.size(); i++) {
            copy[i] = urls.get(i);
        }

        // Saved before running, so the next start no longer sees the runtime as newly updated.
        saveCurrentRuntimeVersion();

        runner.run(stage, manifest.getMainClass(), copy);
    }

    /**
     * Only an IOException is turned into null; other exceptions reach the caller.
     */
    private Manifest fetchManifest(Context context) {
        Manifest manifest;
        try {
            manifest = context.getManifest();
        } catch (IOException e) {
            LOG.warn("Cannot get the manifest", e);
            return null;
        }
        return manifest;
    }

    /**
     * Any build type other than RELEASE counts as testing.
     */
    private boolean isTesting() {
        return buildProperties.getBuildType() != BuildType.RELEASE;
    }

    protected void setAppVersion(Version version) {
        this.appVersion = version;
    }
}
