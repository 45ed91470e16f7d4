/*
 * Checks ResourceSetDiffer.compute. A name only in the other set gives ADD, a name only in the
 * base gives DELETE, and the same name and type with another checksum gives REPLACE. Identical
 * entries give no action.
 */
package com.melvovex.workspace.launcher.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvovex.workspace.launcher.manifest.Resource;
import com.melvovex.workspace.launcher.manifest.ResourceType;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ResourceSetDifferTest {

    private final ResourceSetDiffer differ = new ResourceSetDiffer();

    /**
     * Every resource here is a JAR, so name and checksum alone tell them apart.
     */
    private static Resource jar(String name, String checksum) {
        return new Resource(name, checksum, ResourceType.JAR);
    }

    @Test
    void addsNewDeletesDroppedAndReplacesChangedChecksums() {
        Resource kept = jar("kept.jar", "1");
        Resource changedRemote = jar("changed.jar", "new");
        Set<Resource> base = Set.of(kept, jar("changed.jar", "old"), jar("dropped.jar", "3"));
        Set<Resource> other = Set.of(jar("kept.jar", "1"), changedRemote, jar("added.jar", "4"));

        List<Action> actions = differ.compute(base, other).getActions();

        // Both inputs are Set.of with no set order, yet the list must come out as ADD, DELETE,
        // REPLACE. Resource equality skips checksums, so this compare alone cannot show which
        // changed.jar the REPLACE holds.
        assertEquals(List.of(new Action(jar("added.jar", "4"), ActionType.ADD),
                new Action(jar("dropped.jar", "3"), ActionType.DELETE),
                new Action(changedRemote, ActionType.REPLACE)), actions);
        // The replacement carries the other side's resource, with its checksum.
        assertSame(changedRemote, actions.get(2).getResource());
    }

    @Test
    void equalSetsGiveNoAction() {
        assertTrue(differ.compute(Set.of(jar("a.jar", "1")), Set.of(jar("a.jar", "1"))).getActions().isEmpty());
    }
}
