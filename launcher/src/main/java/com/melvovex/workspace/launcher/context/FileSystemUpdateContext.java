/*
 * A local context fixed to the updates directory under the given root, which can also be fetched
 * from like a remote source, as UpdateContext requires.
 */
package com.melvovex.workspace.launcher.context;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemUpdateContext extends FileSystemLocalContext implements UpdateContext {

    private static final String UPDATE_CONTEXT_DIR_NAME = "updates";

    private static final Logger LOG = LoggerFactory.getLogger(FileSystemUpdateContext.class);

    public FileSystemUpdateContext(Path root) {
        super(root, UPDATE_CONTEXT_DIR_NAME);
    }

}
