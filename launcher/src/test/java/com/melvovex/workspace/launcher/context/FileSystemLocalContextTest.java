/*
 * Checks that a manifest written by one FileSystemLocalContext reads back equal from a new context
 * on the same root and name. It also checks that the manifest can be written and read again after
 * clearAll.
 */
package com.melvovex.workspace.launcher.context;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melvovex.workspace.launcher.manifest.Manifest;
import com.melvovex.workspace.launcher.manifest.Resource;
import com.melvovex.workspace.launcher.manifest.ResourceType;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSystemLocalContextTest {

    /**
     * Resource equality skips the checksum, so the round trip test also reads the type and
     * checksum of the parsed resource directly.
     */
    private final Manifest manifest = new Manifest("1.2.0", "1.0.0", "app.Main",
            Set.of(new Resource("app.jar", "abc", ResourceType.JAR)), "http://127.0.0.1/");

    @Test
    void manifestRoundTripsThroughJson(@TempDir Path root) throws Exception {
        new FileSystemLocalContext(root, "app").replaceManifest(manifest);
        Manifest read = new FileSystemLocalContext(root, "app").getManifest();

        assertEquals(manifest, read);
        Resource resource = read.getResources().iterator().next();
        assertEquals(ResourceType.JAR, resource.getType());
        assertEquals("abc", resource.getChecksum());
    }

    @Test
    void manifestIsWrittenAgainAfterClearAll(@TempDir Path root) throws Exception {
        FileSystemLocalContext context = new FileSystemLocalContext(root, "app");
        context.replaceManifest(manifest);
        context.clearAll();

        // Writing after clearAll must succeed and read back equal to the manifest written before.
        context.replaceManifest(manifest);

        assertEquals(manifest, context.getManifest());
    }
}
