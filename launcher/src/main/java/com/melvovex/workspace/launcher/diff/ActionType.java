/*
 * The three kinds of change a diff can list for a resource.
 */
package com.melvovex.workspace.launcher.diff;

public enum ActionType {
    ADD, DELETE, REPLACE
}
