/*
 * Compares two resource sets and lists the actions that turn the base set into the other one:
 * additions first, then deletions, then replacements. Set membership decides whether a resource is
 * present, by Resource.equals, while a replacement is chosen when the checksums of the matching
 * base and other elements differ.
 */
package com.melvovex.workspace.launcher.diff;

import com.melvovex.workspace.launcher.manifest.Resource;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class ResourceSetDiffer {

    public Diff compute(Set<Resource> base, Set<Resource> other) {
        final List<Action> actions = new LinkedList<>();

        actions.addAll(getAdditions(base, other));
        actions.addAll(getDeletions(base, other));
        actions.addAll(getReplacements(base, other));

        return new Diff(actions);
    }

    private List<Action> getAdditions(Set<Resource> base, Set<Resource> other) {
        return Sets.difference(other, base).stream()
            .map(resource -> new Action(resource, ActionType.ADD))
            .collect(Collectors.toList());
    }

    private List<Action> getDeletions(Set<Resource> base, Set<Resource> other) {
        return Sets.difference(base, other).stream()
            .map(resource -> new Action(resource, ActionType.DELETE))
            .collect(Collectors.toList());
    }

    private List<Action> getReplacements(Set<Resource> base, Set<Resource> other) {
        // The list copy lets indexOf find the element of other that equals the base one, since a
        // Set cannot return its stored element.
        final List<Resource> otherWrapper = other.stream().collect(Collectors.toList());

        return base.stream()
            .filter(other::contains)
            .map(resource -> Maps.immutableEntry(resource, otherWrapper.get(otherWrapper.indexOf(resource))))
            .filter(this::compareEntry)
            .map(entry -> new Action(entry.getValue(), ActionType.REPLACE))
            .collect(Collectors.toList());
    }

    private <T extends Resource> boolean compareEntry(Map.Entry<T, T> entry) {
        // Objects.equals treats two null checksums as equal, so they give no replacement, while a
        // single null checksum gives one.
        return !Objects.equals(entry.getKey().getChecksum(), entry.getValue().getChecksum());
    }

}
