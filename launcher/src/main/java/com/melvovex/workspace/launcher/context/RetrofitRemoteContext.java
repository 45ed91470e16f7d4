/*
 * Downloads the manifest and resource files over HTTP from the base URL given as the location, and
 * caches the files in a shared temp directory, grouped by app version. The manifest is requested
 * until a success is kept. Each resource fetch returns a handle whose get() builds
 * <appVersion>/<type>/<name>, checks that this path stays inside the working directory, requests
 * it relative to the base URL, and writes the body to the same relative path on disk. The Retrofit
 * client and the working directory are created lazily on first use and then reused.
 */
package com.melvovex.workspace.launcher.context;

import com.melvovex.workspace.launcher.manifest.Manifest;
import com.melvovex.workspace.launcher.manifest.Resource;
import com.melvovex.workspace.platform.Platform;
import com.github.zafarkhaja.semver.Version;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.Call;
import retrofit.JacksonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;
import retrofit.http.GET;
import retrofit.http.Url;

/**
 * RemoteContext implementation based on HTTP and Retrofit.
 */
public class RetrofitRemoteContext extends AbstractRemoteContext {

    private static final Logger LOG = LoggerFactory.getLogger(RetrofitRemoteContext.class);

    /**
     * Seconds, applied to both the connect and the read timeout of the HTTP client.
     */
    private static final int TIMEOUT = 60;

    private Api api;
    private Path workingDir;

    private Manifest manifest;

    public RetrofitRemoteContext(String location) {
        super(location);
    }

    @Override
    protected Manifest doFetchManifest() throws IOException {
        // A failed response is only logged, so manifest stays null and the next call asks the
        // server again.
        if (manifest == null) {
            final Response<Manifest> response = getApi().manifest().execute();

            if (response.isSuccess()) {
                manifest = response.body();
            } else {
                LOG.error("{} {}", response.message(), response.code());
            }
        }

        // May return null after an unsuccessful response; network failures throw from execute()
        // instead.
        return manifest;
    }

    @Override
    protected RemoteResource doFetchResource(Resource resource, Function<Resource, String> resolver) throws IOException {
        // The app version comes from the manifest, so this sends the manifest request if none is
        // cached; Version.valueOf throws for a string that is not a semantic version, and a null
        // manifest gives a NullPointerException.
        return new RemoteResourceImpl(Version.valueOf(getManifest().getAppVersion()), resource, resolver);
    }

    /**
     * Built once per instance; the base URL is the location string, and Jackson maps manifest.json
     * onto Manifest.
     */
    protected Api getApi() {
        if (api == null) {
            final OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.setReadTimeout(TIMEOUT, TimeUnit.SECONDS);
            okHttpClient.setConnectTimeout(TIMEOUT, TimeUnit.SECONDS);

            final Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .addConverterFactory(JacksonConverterFactory.create())
                .baseUrl(getLocation())
                .build();

            api = retrofit.create(Api.class);
        }

        return api;
    }

    private Path getWorkingDir() throws IOException {
        if (workingDir == null) {
            // One shared subdirectory of the platform temp directory; createDirectories succeeds
            // if it already exists.
            workingDir = Files.createDirectories(Platform.getPlatform().getTempDirectory().resolve("fln-remote-launcher"));
        }

        return workingDir;
    }

    /**
     * An inner class, so it can use the outer context's API client, working directory and logger.
     */
    private final class RemoteResourceImpl implements RemoteResource {

        private final Version version;
        private final Resource resource;
        private final Function<Resource, String> resolver;

        public RemoteResourceImpl(Version version, Resource resource, Function<Resource, String> resolver) {
            this.version = version;
            this.resource = resource;
            this.resolver = resolver;
        }

        @Override
        public Resource getResource() {
            return resource;
        }

        @Override
        public Path get() throws IOException {
            LOG.info("Fetching {} ...", resource);

            // Prefixes the version, e.g. version 1.2.0 with resolver output jar/a.jar gives
            // 1.2.0/jar/a.jar, which is used as both the request path and the cache path.
            final String resolved = String.format("%s/%s", version, resolver.apply(resource));

            final Path resolve = getWorkingDir().resolve(resolved);

            // Rejects names whose dot segments would write outside the working directory, before
            // any request is made.
            if (!resolve.toAbsolutePath().normalize().startsWith(getWorkingDir().toAbsolutePath().normalize())) {
                throw new IOException("Resource path outside of working directory: " + resolved);
            }

            final Response<ResponseBody> response = getApi().resource(resolved).execute();

            if (!response.isSuccess()) {
                // A non-success status stops the fetch before anything touches the disk, so an
                // earlier cached copy stays as it was.
                throw new IOException(String.format("Failed to fetch %s: %s %s", resolved, response.code(), response.message()));
            }

            final ResponseBody body = response.body();

            try {
                // Creates the parent folders on a first download; Files.copy below would fail
                // without them.
                if (!Files.exists(resolve)) {
                    Files.createDirectories(resolve.getParent());
                    Files.createFile(resolve);
                }

                // REPLACE_EXISTING overwrites any earlier cached copy with the same version and
                // path.
                final long bytes = Files.copy(body.byteStream(), resolve, StandardCopyOption.REPLACE_EXISTING);

                LOG.debug("Written {} bytes to '{}'.", bytes, resolve);
            } finally {
                // Closing in finally releases the HTTP body even if writing to disk fails.
                body.close();
            }

            return resolve;
        }
    }

    public interface Api {

        /**
         * Resolved against the base URL; the Jackson converter maps the JSON body onto Manifest.
         */
        @GET("manifest.json")
        Call<Manifest> manifest();

        @GET
        Call<ResponseBody> resource(@Url String path);

    }

}
