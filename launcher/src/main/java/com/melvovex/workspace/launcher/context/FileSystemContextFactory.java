package com.melvovex.workspace.launcher.context;

import java.nio.file.Path;

/**
 * Keeps the install and the staged updates in folders under root, and reaches the update site
 * over HTTP.
 */
public class FileSystemContextFactory implements ContextFactory {

    private final Path root;

    public FileSystemContextFactory(Path root) {
        this.root = root;
    }

    /**
     * @param location the install folder's name under root
     */
    @Override
    public LocalContext getLocal(String location) {
        return new FileSystemLocalContext(root, location);
    }

    /**
     * The staged updates live in root/updates, whatever the install's name.
     */
    @Override
    public UpdateContext getUpdates(String location) {
        return new FileSystemUpdateContext(root);
    }

    /**
     * @param location the update site's URL
     */
    @Override
    public RemoteContext getRemote(String location) {
        return new RetrofitRemoteContext(location);
    }
}
