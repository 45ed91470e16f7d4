package com.melvovex.desktop.systeminfocollector.service;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the files of a folder into a zip.
 */
public class ZipService {

    /**
     * Every file under sourceFolder goes into zipFile, named by its path relative to the folder,
     * e.g. logs/app.log. Folders get no entries of their own.
     */
    public void zip(String sourceFolder, String zipFile) throws IOException {
        Path source = Paths.get(sourceFolder);
        List<Path> files;
        try (Stream<Path> walk = Files.walk(source)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (OutputStream out = Files.newOutputStream(Paths.get(zipFile));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path file : files) {
                // Zip entry names always use forward slashes.
                zip.putNextEntry(new ZipEntry(source.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }
}
