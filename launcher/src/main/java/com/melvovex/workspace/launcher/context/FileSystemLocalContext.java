/*
 * Keeps a manifest and resource files in a directory on disk at root/dirName, and serves them
 * through the same fetch interface that a remote source uses. Resources live below a resources
 * subdirectory, at paths built from their type and name, and getPath refuses any path that
 * normalizes outside it. Writes create the directory lazily through a flag that clearAll resets,
 * so a save after clearing recreates the directory. Fetching a resource returns a handle that
 * points at its local path without copying anything.
 */
package com.melvovex.workspace.launcher.context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melvovex.workspace.launcher.manifest.Manifest;
import com.melvovex.workspace.launcher.manifest.Resource;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemLocalContext extends AbstractRemoteContext implements LocalContext {

    private static final Logger LOG = LoggerFactory.getLogger(FileSystemLocalContext.class);

    private static final String MANIFEST = "manifest.json";

    private final ObjectMapper mapper = new ObjectMapper();

    private final Path root;
    private final Path dir;
    private final Path resources;

    /**
     * Tracks only this instance's own creation and clearing of dir, not the state of the disk
     * itself.
     */
    private final AtomicBoolean present = new AtomicBoolean(false);

    public FileSystemLocalContext(Path root, String dirName) {
        // The root path's string becomes the inherited location, while the directory this context
        // manages is root/dirName.
        super(root.toString());

        this.root = root;
        this.dir = root.resolve(dirName);
        this.resources = dir.resolve("resources");
    }

    @Override
    protected Manifest doFetchManifest() throws IOException {
        // Reads dir/manifest.json again on every call; a missing file surfaces as an IOException
        // such as NoSuchFileException.
        return mapper.readValue(Files.readAllBytes(dir.resolve(MANIFEST)), Manifest.class);
    }

    @Override
    protected RemoteResource doFetchResource(Resource resource, Function<Resource, String> resolver) {
        // No bytes move here: the handle's get() only returns the path that getPath computes,
        // whether or not the file exists, so a rejected name throws at get() time.
        return new RemoteResource() {
            @Override
            public Resource getResource() {
                return resource;
            }

            @Override
            public Path get() throws IOException {
                return getPath(resource);
            }
        };
    }

    @Override
    public void replaceManifest(Manifest manifest) throws IOException {
        // Creates dir first, because Files.write with CREATE makes the file but not any missing
        // parent directories.
        ensurePresent();

        final String json = mapper.writeValueAsString(manifest);

        // CREATE together with TRUNCATE_EXISTING replaces an older manifest completely, so a
        // shorter JSON leaves no trailing bytes behind.
        Files.write(dir.resolve(MANIFEST),
            json.getBytes(),
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE
        );
    }

    @Override
    public void save(RemoteResource remoteResource) throws IOException {
        ensurePresent();

        // getPath rejects names that escape the resources directory before anything is copied.
        final Path path = getPath(remoteResource.getResource());
        // The resources subfolder and the type folder are created here, since ensurePresent only
        // makes dir.
        ensureParentPresent(path);

        // For a remote handle, get() downloads the file first; if the source is the same file as
        // the target, Files.copy returns without copying.
        Files.copy(remoteResource.get(), path, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void remove(Resource resource) throws IOException {
        ensurePresent();

        final Path path = getPath(resource);

        // Removing a resource that isn't there does nothing instead of raising an error.
        if (Files.exists(path)) {
            Files.delete(path);
        }
    }

    @Override
    public Path getPath(Resource resource) {
        // Builds resources/<type>/<name>; e.g. type jar with name ../../x normalizes to dir/x,
        // which lies outside resources, so the call throws.
        final Path path = resources.resolve(resolveResource(resource));
        // Both sides are made absolute and normalized, so relative roots and dot segments are
        // compared by their real position.
        final Path base = resources.toAbsolutePath().normalize();

        if (!path.toAbsolutePath().normalize().startsWith(base)) {
            throw new IllegalArgumentException("Resource path outside of resources directory: " + resource.getName());
        }

        return path;
    }

    @Override
    public Path getRoot() {
        return root;
    }

    @Override
    public void clearAll() {
        // Returns early when dir was never created or has already been removed.
        if(!dir.toFile().exists()) {
            return;
        }

        try {
            // Deletes depth-first: files as they are visited, then each directory once its
            // contents are gone, ending with dir itself.
            Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
            // The flag is cleared only after a full removal, so the next write recreates dir.
            present.set(false);
        } catch (IOException ex) {
            // Wrapped as unchecked because the interface method declares no IOException; files
            // already deleted stay deleted.
            throw new RuntimeException(ex);
        }
    }

    /**
     * mkdirs also creates root and any other missing ancestors.
     */
    private void ensurePresent() {
        if (!present.get()) {
            dir.toFile().mkdirs();
            present.set(true);
        }
    }

    /**
     * Checked only when the target file is missing; an existing file means its parent already
     * exists.
     */
    private void ensureParentPresent(Path path) {
        if (!Files.exists(path)) {
            path.getParent().toFile().mkdirs();
        }
    }

}
