/*
 * Holds a read-only view of a computed action list; later changes to the list passed in still show
 * through.
 */
package com.melvovex.workspace.launcher.diff;

import java.util.Collections;
import java.util.List;

public class Diff {

    private final List<Action> actions;

    public Diff(List<Action> actions) {
        this.actions = Collections.unmodifiableList(actions);
    }

    public List<Action> getActions() {
        return actions;
    }

}
