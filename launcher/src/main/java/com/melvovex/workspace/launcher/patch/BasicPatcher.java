/*
 * Applies a Diff to local storage. Each action either removes its resource from the LocalContext
 * or fetches it from the RemoteContext and saves it locally, in stream order. A listener, if
 * given, receives begin, a progress fraction before each action, and end. The finally block sends
 * end even after a failure. Any exception is rethrown as a LauncherException, so processing stops
 * at the first failing action.
 */
package com.melvovex.workspace.launcher.patch;

import com.melvovex.workspace.launcher.LauncherException;
import com.melvovex.workspace.launcher.context.LocalContext;
import com.melvovex.workspace.launcher.context.RemoteContext;
import com.melvovex.workspace.launcher.diff.ActionType;
import com.melvovex.workspace.launcher.diff.Diff;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicPatcher implements Patcher {
    private final static Logger LOG = LoggerFactory.getLogger(BasicPatcher.class);

    @Override
    public void patch(Diff diff, RemoteContext updateContext, LocalContext localContext, Listener listener) {
        try {
            if (listener != null) {
                listener.begin();
            }
            int size = diff.getActions().size();
            AtomicInteger counter = new AtomicInteger();
            diff.getActions()
                    .stream()
                    .forEach(action -> {
                                try {
                                    if (listener != null) {
                                        // Progress is counted before the action runs. With 4
                                        // actions the listener sees 0.25, 0.5, 0.75 and then 1.0.
                                        // With no actions there is no call, so the zero size is
                                        // never divided by.
                                        listener.progress(((double) counter.incrementAndGet()) / size, action.getResource());
                                    }
                                    if (action.getType() == ActionType.DELETE) {
                                        localContext.remove(action.getResource());
                                    } else {
                                        localContext.save(updateContext.fetch(action.getResource()));
                                    }
                                } catch (IOException e) {
                                    // IOException is checked and cannot leave the lambda, so it is
                                    // wrapped here, and the outer catch turns it into a
                                    // LauncherException.
                                    throw new RuntimeException(e);
                                }
                            }
                    );
        } catch (Exception e) {
            throw new LauncherException(e);
        } finally {
            if (listener != null) {
                listener.end();
            }
        }
    }
}
