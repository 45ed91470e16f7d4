/*
 * Contract for gathering diagnostic information into a destination folder.
 */
package com.melvovex.desktop.systeminfocollector.service;

public interface SystemInfoCollectorService {

    /**
     * The shown implementation returns the created zip's file name, skipping null or empty
     * comments.
     */
    String collectSystemInformation(String destinationFolder, boolean includeData, String comments);
}
