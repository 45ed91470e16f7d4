/*
 * Base for remote contexts. It stores a location string and sends the public fetch and getManifest
 * calls to the subclass hooks doFetchResource and doFetchManifest.
 */
package com.melvovex.workspace.launcher.context;

import com.melvovex.workspace.launcher.manifest.Manifest;
import com.melvovex.workspace.launcher.manifest.Resource;

import java.io.IOException;
import java.util.function.Function;

public abstract class AbstractRemoteContext extends AbstractContext implements RemoteContext {

    private final String location;

    protected AbstractRemoteContext(String location) {
        this.location = location;
    }

    @Override
    public RemoteResource fetch(Resource resource) throws IOException {
        // Hands the inherited path builder to the subclass, so fetched resources can be named the
        // same way AbstractContext builds local paths.
        return doFetchResource(resource, this::resolveResource);
    }

    @Override
    public Manifest getManifest() throws IOException {
        return doFetchManifest();
    }

    public String getLocation() {
        return location;
    }

    protected abstract Manifest doFetchManifest() throws IOException;

    protected abstract RemoteResource doFetchResource(Resource resource, Function<Resource, String> resolver)
        throws IOException;

}
