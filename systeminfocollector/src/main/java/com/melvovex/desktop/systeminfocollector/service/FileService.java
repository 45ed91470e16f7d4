package com.melvovex.desktop.systeminfocollector.service;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * File operations of the system info collector.
 */
public final class FileService {

    private FileService() {
        // Prevent instantiation.
    }

    /**
     * Copies a file to destination, or a folder with everything below it into a destination
     * folder of that name. Existing files are replaced; a failure is thrown as
     * UncheckedIOException.
     */
    public static void copyFileOrFolder(File source, File destination) {
        Path sourcePath = source.toPath();
        Path destinationPath = destination.toPath();
        try (Stream<Path> walk = Files.walk(sourcePath)) {
            for (Path path : (Iterable<Path>) walk::iterator) {
                Path target = destinationPath.resolve(sourcePath.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
