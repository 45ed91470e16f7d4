/*
 * Declares a writable local store: replace its manifest, save or remove resource files, map
 * resources to paths under a root, and wipe everything.
 */
package com.melvovex.workspace.launcher.context;

import com.melvovex.workspace.launcher.manifest.Manifest;
import com.melvovex.workspace.launcher.manifest.Resource;

import java.io.IOException;
import java.nio.file.Path;

public interface LocalContext extends Context {

    void replaceManifest(Manifest manifest) throws IOException;

    void save(RemoteResource remoteResource) throws IOException;

    void remove(Resource resource) throws IOException;

    Path getPath(Resource resource);

    Path getRoot();

    void clearAll();

}
