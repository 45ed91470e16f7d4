package com.melvovex.desktop.systeminfocollector.service;

import com.melvovex.desktop.systeminfocollector.api.PingApi;
import com.melvovex.desktop.systeminfocollector.api.PingUpdateSiteApi;
import com.melvovex.workspace.platform.Platform;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import retrofit.Call;

/**
 * Collects system information, logs and optionally the data directory into an output folder
 * and zips it.
 */
public class DefaultSystemInfoCollectorService implements SystemInfoCollectorService {

    private final Platform platform;
    private final Path dataDirectoryPath;
    private final Path logPath;
    private final Path dataPath;
    private final PingUpdateSiteApi pingUpdateSiteApi;
    private final PingApi pingApi;
    private final ZipService zipService;
    public static final String LOGS_DIRNAME = "logs";
    public static final String DATA_DIRNAME = "data";

    private static final String FILE_PREFIX = "desktop-app-system-info-";

    public DefaultSystemInfoCollectorService(Platform platform,
                                             PingApi pingApi, PingUpdateSiteApi pingUpdateSiteApi,
                                             ZipService zipService) {
        this.platform = platform;
        // Paths are fixed at construction, so a later change of data directory is not picked up.
        dataDirectoryPath = platform.getDataDirectory();
        logPath = dataDirectoryPath.resolve(LOGS_DIRNAME);
        dataPath = dataDirectoryPath.resolve(DATA_DIRNAME);
        this.pingApi = pingApi;
        this.pingUpdateSiteApi = pingUpdateSiteApi;
        this.zipService = zipService;
    }

    @Override
    public String collectSystemInformation(String destinationFolder, boolean includeData, String comments) {

        try {
            // Millisecond timestamp; two calls in the same millisecond pick the same folder, and
            // createFile then throws.
            String uniqueOutputName = getUniqueId();

            Path destinationFolderPath = Paths.get(destinationFolder);
            String textFilename = "systeminfo.txt";

            Path outputPath = destinationFolderPath.resolve(FILE_PREFIX + uniqueOutputName);
            // The mkdirs result is ignored; if the folder cannot be made, createFile below fails
            // instead.
            outputPath.toFile().mkdirs();
            Path textFilenamePath = outputPath.resolve(Paths.get(textFilename));
            // Must run before any writeItem, which appends without CREATE and would fail on a
            // missing file.
            Files.createFile(textFilenamePath);

            String operatingSystem = getOperatingSystem();
            writeItem(textFilenamePath, "Operating System", operatingSystem);

            boolean is64Bit = is64Bit();
            writeItem(textFilenamePath, "Is 64bit?", Boolean.toString(is64Bit));

            writeItem(textFilenamePath, "Version", getOsVersion());

            long ram = getRamSize();
            writeItem(textFilenamePath, "RAM Size", Long.toString(ram));

            String diskInfo = getDiskFreeSpace();
            writeItem(textFilenamePath, "Disk Free Space", diskInfo);

            // Network calls run synchronously here; a failed ping is written as text instead of
            // aborting collection.
            String resultPingUpdateSite = pingUpdateSite();
            writeItem(textFilenamePath, "Ping Update Site Result", resultPingUpdateSite);

            String resultPingApi = pingApi();
            writeItem(textFilenamePath, "Ping Api Result", resultPingApi);

            if (comments != null && !comments.isEmpty()) {
                writeItem(textFilenamePath, "User Comments", comments);
            }

            String networkInterfaces = getNetworkInterfaces();
            writeItem(textFilenamePath, "Network Interfaces", networkInterfaces);

            // Copies target the same folder as outputPath, rebuilt from destinationFolder and the
            // same id.
            copyLogs(destinationFolder, uniqueOutputName);
            if (includeData) {
                copyDataDirectory(destinationFolder, uniqueOutputName);
            }

            // The zip sits beside the output folder, not inside it, and only its file name is
            // returned.
            String zipFilename = FILE_PREFIX + uniqueOutputName + ".zip";
            Path outputZipFolderPath = destinationFolderPath.resolve(zipFilename);
            zipService.zip(outputPath.toAbsolutePath().toString(), outputZipFolderPath.toString());
            return zipFilename;
        } catch (IOException ex) {
            // Any earlier failure leaves a partial output folder behind and surfaces unchecked.
            throw new RuntimeException(ex);
        }

    }

    /**
     * writes an item into the file
     */
    private void writeItem(Path textFilenamePath, String title, String content) throws IOException {
        String newLine = System.lineSeparator();
        // Gives newline, " --------- ", newline, " title ", newline, " content". Each item starts
        // on a new line and has no trailing line break.
        String delimiter = String.format("%s --------- %s %s %s %s",
                newLine,
                newLine,
                title,
                newLine,
                content);
        // Appends UTF-8 bytes; the file has to exist already.
        Files.write(textFilenamePath, delimiter.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    /**
     * gets the operating system from the environment
     */
    protected String getOperatingSystem() {
        return System.getProperty("os.name");
    }

    /**
     * @return true if the current jvm is running 64 bit, false if 32 bit
     */
    protected boolean is64Bit() {
        return com.sun.jna.Platform.is64Bit();
    }

    /**
     * gets the amount of RAM that is on the user's computer.
     *
     * @return the ram size in long format.
     */
    protected long getRamSize() {
        // The cast needs the com.sun.management implementation of the bean, otherwise it throws
        // ClassCastException.
        OperatingSystemMXBean bean =
                (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // Total physical memory in bytes.
        return bean.getTotalPhysicalMemorySize();
    }

    /**
     * used to get the free space of each file system root
     */
    protected String getDiskFreeSpace() {
        StringBuilder sb = new StringBuilder();

        // With no roots the result is an empty string; otherwise one "root:freeBytes" line per
        // root, e.g. "/:1024".
        File[] drives = File.listRoots();
        String newLine = System.lineSeparator();
        if (drives != null && drives.length > 0) {
            for (File aDrive : drives) {
                sb.append(aDrive);
                sb.append(":");
                sb.append(aDrive.getFreeSpace());
                sb.append(newLine);

            }
        }
        return sb.toString();
    }

    /**
     * gets the operating system version
     *
     * @return the value of the os.version system property
     */
    protected String getOsVersion() {
        return System.getProperty("os.version");
    }

    /**
     * Copies the contents of the logs directory to a subdirectory within the output directory.
     */
    private void copyLogs(String outputFolder, String outputDirectoryId) {
        Path path = new File(outputFolder).toPath();
        Path output = path.resolve(FILE_PREFIX + outputDirectoryId);
        Path newPath = output.resolve(LOGS_DIRNAME);

        // A missing logs directory is skipped silently, leaving no logs folder in the zip.
        if (logPath.toFile().exists()) {
            FileService.copyFileOrFolder(logPath.toAbsolutePath().toFile(), newPath.toFile());
        }
    }

    /**
     * Copies the contents of the data directory to a subdirectory within the output directory.
     */
    private void copyDataDirectory(String outputFolder, String outputDirectoryId) {
        Path path = new File(outputFolder).toPath();
        Path output = path.resolve(FILE_PREFIX + outputDirectoryId);
        Path newPath = output.resolve(DATA_DIRNAME);

        // A missing data directory is skipped silently even when includeData is true.
        if (dataPath.toFile().exists()) {
            FileService.copyFileOrFolder(dataPath.toAbsolutePath().toFile(), newPath.toFile());
        }
    }

    /**
     * Calls the api to check if it can be reached
     *
     * @return a string describing if the ping was successful and if not the error.
     */
    protected String pingApi() {
        try {
            Call call = pingApi.pingApi();
            // Any HTTP status counts as success; only an IOException, such as a connection
            // failure, is reported. A null message appears as "null".
            call.execute();
            return "Successful ping of api";
        } catch (IOException ex) {
            return ex.getMessage();
        }
    }

    /**
     * Calls the update site to check if it can be reached
     *
     * @return a string describing if the ping was successful and if not the error.
     */
    protected String pingUpdateSite() {
        try {
            Call call = pingUpdateSiteApi.pingUpdateSite();
            // Any HTTP status counts as success; only an IOException is reported, and a null
            // message appears as "null".
            call.execute();
            return "Successful ping of update site";
        } catch (IOException ex) {
            return ex.getMessage();
        }
    }

    /**
     * Gets an id based on the current date time
     *
     * @return the current date time formatted down to milliseconds.
     */
    protected String getUniqueId() {
        // "S" is not zero-padded, so millisecond 7 prints "7", not "007".
        String pattern = "yyyy-MM-dd-HH-mm-ss-S";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        Date date = new Date();
        return format.format(date);
    }

    /**
     * @return a string containing the information about all the network interfaces on the system.
     */
    protected String getNetworkInterfaces() {

        StringBuilder networkInterfacesSb = new StringBuilder();

        try {
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();

            for (NetworkInterface netint : Collections.list(nets)) {
                formatInterfaceInformation(netint, networkInterfacesSb);
            }
        } catch (SocketException se) {
            // Any SocketException, including one raised while formatting an interface, throws away
            // the interfaces already listed.
            return "Failed to get network interfaces information: " + se.getMessage();
        }

        return networkInterfacesSb.toString();
    }

    /**
     * formats the network interface information so that most important pieces of information are all
     * in one block of text
     */
    protected void formatInterfaceInformation(NetworkInterface netint, StringBuilder sb) throws SocketException {
        String newLine = System.lineSeparator();

        sb.append(newLine);
        sb.append(String.format(" Display name: %s%s", netint.getDisplayName(), newLine));
        sb.append(String.format(" Name: %s%s", netint.getName(), newLine));
        Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
        for (InetAddress inetAddress : Collections.list(inetAddresses)) {
            sb.append(String.format(" InetAddress: %s%s", inetAddress, newLine));
        }
        sb.append(String.format(" Up? %s%s", netint.isUp(), newLine));
        sb.append(String.format(" Loopback? %s%s", netint.isLoopback(), newLine));
        sb.append(String.format(" PointToPoint? %s%s", netint.isPointToPoint(), newLine));
        sb.append(String.format(" Supports multicast? %s%s", netint.supportsMulticast(), newLine));
        sb.append(String.format(" Virtual? %s%s", netint.isVirtual(), newLine));
        // A null hardware address prints as "null"; bytes print as signed decimals, e.g. "[0,
        // -1]".
        sb.append(String.format(" Hardware address: %s%s", Arrays.toString(netint.getHardwareAddress()), newLine));
        sb.append(String.format(" MTU: %s%s", netint.getMTU(), newLine));
    }
}
