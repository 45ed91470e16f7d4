package com.melvovex.workspace.launcher;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to implement single instance checking.
 * Subclasses control the exclusivity.
 */
public abstract class InstanceLocker {

    /**
     * Shared by both implementations to log lock failures, which are reported but never thrown.
     */
    private static final Logger LOG = LoggerFactory.getLogger(InstanceLocker.class);

    /**
     * Indicates if the process is already running
     *
     * @return type of boolean to indicate if process is running
     */
    public abstract boolean isRunning();

    /**
     * Lock manager initialization
     *
     * @param lockFile path of the lock file
     */
    public abstract void init(Path lockFile);

    /**
     * Acquire a lock against the local lock file.
     */
    public abstract void lock();

    /**
     * Release the lock.
     */
    public abstract void release();

    /**
     * Indicates if the path is currently locked.
     *
     * @return boolean value, true if currently locked, false otherwise
     */
    public abstract boolean isLocked();

    /**
     * No file is touched and isRunning is always false, so any number of instances may start.
     */
    public static final InstanceLocker NON_EXCLUSIVE = new InstanceLocker() {

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public void init(Path lockFile) {}

        @Override
        public void lock() {}

        @Override
        public void release() {}

        @Override
        public boolean isLocked() {
            return false;
        }
    };

    /**
     * One shared instance holds the channel and lock for the whole process; init must run before
     * the other methods.
     */
    public static final InstanceLocker EXCLUSIVE = new InstanceLocker() {

        private FileLock lock;
        private FileChannel channel;


        /**
         * Indicates if the process is already running
         *
         * @return boolean value, true of already running
         * false otherwise
         */
        @Override
        public boolean isRunning() {
            // This also takes the lock when it is free, so a later lock() finds it set and returns
            // at once. tryLock returns null when another process holds the file. If init failed
            // the channel is null, the exception is logged and true is returned.
            try {
                this.lock = channel.tryLock();
            } catch (Exception e) {
                LOG.error("Failed to acquire lock", e);
            }
            return (this.lock == null);
        }

        /**
         * Lock manager initialization
         *
         * @param lockFile path of the lock file
         */
        @Override
        public void init(Path lockFile) {
            try {
                if (!Files.exists(lockFile)) {
                    Files.createFile(lockFile);
                }
                // The channel stays open for the life of the process, because closing it would
                // drop the lock.
                channel = new RandomAccessFile(lockFile.toFile(), "rw").getChannel();
            } catch (IOException e) {
                LOG.error("Failed to acquire file channel", e);
            }
        }

        @Override
        public void lock() {
            // This blocks only when isRunning did not already take the lock.
            if (lock == null) {
                try {
                    lock = channel.lock();
                } catch (Exception e) {
                    LOG.error("Failed to acquire lock", e);
                }
            }
        }

        @Override
        public void release() {
            if (lock != null) {
                try {
                    lock.release();
                    lock = null;
                } catch (IOException e) {
                    LOG.error("Failed to release lock", e);
                }
            }
        }

        @Override
        public boolean isLocked() {
            return lock != null;
        }
    };
}
