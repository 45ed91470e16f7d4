/*
 * Declares the read that every context shares: loading its manifest, which may fail with an
 * IOException.
 */
package com.melvovex.workspace.launcher.context;

import com.melvovex.workspace.launcher.manifest.Manifest;

import java.io.IOException;

public interface Context {

    Manifest getManifest() throws IOException;

}
