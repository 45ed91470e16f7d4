package com.melvovex.workspace.launcher;

/**
 * Unchecked failure of the launcher: a second instance, a failed patch or a failed run.
 */
public class LauncherException extends RuntimeException {

    public LauncherException(String message) {
        super(message);
    }

    public LauncherException(Throwable cause) {
        super(cause);
    }
}
