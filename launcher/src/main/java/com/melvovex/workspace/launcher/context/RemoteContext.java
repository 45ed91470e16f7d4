/*
 * Declares a manifest source that also hands out fetchable handles for single resources.
 */
package com.melvovex.workspace.launcher.context;

import com.melvovex.workspace.launcher.manifest.Resource;

import java.io.IOException;

public interface RemoteContext extends Context {

    RemoteResource fetch(Resource resource) throws IOException;

}
