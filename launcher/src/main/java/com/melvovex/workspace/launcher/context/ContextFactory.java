/*
 * Declares how callers get local, update and remote contexts, each built from a location string.
 */
package com.melvovex.workspace.launcher.context;

public interface ContextFactory {

    LocalContext getLocal(String location);

    UpdateContext getUpdates(String location);

    RemoteContext getRemote(String location);

}
