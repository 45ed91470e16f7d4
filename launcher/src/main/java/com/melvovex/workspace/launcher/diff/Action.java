/*
 * Pairs a resource with the change to make to it. Two actions are equal when their resources are
 * equal by Resource.equals and their types match, so actions can serve as set or map keys.
 */
package com.melvovex.workspace.launcher.diff;

import com.melvovex.workspace.launcher.manifest.Resource;

import java.util.Objects;

public class Action {

    private final Resource resource;
    private final ActionType type;

    public Action(Resource resource, ActionType type) {
        this.resource = resource;
        this.type = type;
    }

    public Resource getResource() {
        return resource;
    }

    public ActionType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass() check means an instance of a subclass never equals a plain Action.
        if (o == null || getClass() != o.getClass()) return false;
        Action action = (Action) o;
        return Objects.equals(resource, action.resource) &&
            type == action.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(resource, type);
    }
}
