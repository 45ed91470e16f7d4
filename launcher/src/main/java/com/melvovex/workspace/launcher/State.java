/*
 * Lists the launcher's phases, each paired with a fixed progress checkpoint from 0.0 to 1.0 that
 * is shown on entering that phase.
 */
package com.melvovex.workspace.launcher;

/**
 * A non-user facing breadcrumb.
 */
public enum State {
    CHECK(0.0),
    CONNECT(0.0),
    COMPUTE(0.1),
    UPDATE(0.9),
    ERROR(1.0),
    ERROR_FETCH_UPDATE(1.0),
    REINSTALL(1.0),
    RUN(1.0);

    private final double checkpoint;

    State(double checkpoint) {
        this.checkpoint = checkpoint;
    }

    public double getCheckpoint() {
        return checkpoint;
    }
}
