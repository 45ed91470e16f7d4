/*
 * Builds a resource's relative path for subclasses: its type lowercased, a slash, then its name,
 * e.g. type JAR with name a.jar gives jar/a.jar.
 */
package com.melvovex.workspace.launcher.context;

import com.melvovex.workspace.launcher.manifest.Resource;

public abstract class AbstractContext implements Context {

    protected String resolveResource(Resource resource) {
        String root = resource.getType().toString().toLowerCase();

        return String.format("%s/%s", root, resource.getName());
    }

}
