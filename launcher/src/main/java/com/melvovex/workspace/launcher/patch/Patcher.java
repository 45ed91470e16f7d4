/*
 * Defines how a Diff is applied from a remote context onto a local one, reporting to a Listener
 * through begin, per-resource progress and end callbacks.
 */
package com.melvovex.workspace.launcher.patch;

import com.melvovex.workspace.launcher.context.LocalContext;
import com.melvovex.workspace.launcher.context.RemoteContext;
import com.melvovex.workspace.launcher.diff.Diff;
import com.melvovex.workspace.launcher.manifest.Resource;

public interface Patcher {
    interface Listener {
        void begin();
        void progress(double progress, Resource resource);
        void end();
    }

    void patch(Diff diff, RemoteContext updateContext, LocalContext localContext, Listener listener);    
}
