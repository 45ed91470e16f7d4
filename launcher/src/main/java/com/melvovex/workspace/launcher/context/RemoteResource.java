/*
 * A lazy handle: getResource names what it refers to, and get() yields a local file path, possibly
 * after I/O.
 */
package com.melvovex.workspace.launcher.context;

import com.melvovex.workspace.launcher.manifest.Resource;

import java.io.IOException;
import java.nio.file.Path;

public interface RemoteResource {

    Resource getResource();

    Path get() throws IOException;

}
