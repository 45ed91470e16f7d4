/*
 * Combines local storage with the fetch interface, so one object can both store files and serve
 * them.
 */
package com.melvovex.workspace.launcher.context;

public interface UpdateContext extends LocalContext, RemoteContext {}
