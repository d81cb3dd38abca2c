/*
 * Deletes every regular file under the storage folder whose last modification is at least
 * timeToLive milliseconds old, and leaves directories in place. run walks the whole tree,
 * isOlderThan decides for each path, and delete removes the file. Both steps log and swallow their
 * own I/O errors, so a failure skips only that file.
 */
package ai.timefold.solver.enterprise.service.storage.fs.impl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanupJob implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(CleanupJob.class);

    private final Path storagePath;

    // time to live in milliseconds
    private long timeToLive;

    public CleanupJob(Path storagePath, long timeToLive) {
        this.storagePath = storagePath;
        this.timeToLive = timeToLive;
    }

    @Override
    public void run() {
        LOGGER.info("Starting storage cleanup job in ({}) folder", storagePath);
        // The stream from Files.walk is closed after each run, and per-file failures are logged
        // inside the filter and delete steps, so one bad file does not stop the walk.
        try (var paths = Files.walk(storagePath)) {
            paths.filter(path -> isOlderThan(path))
                    .forEach(path -> delete(path));

        } catch (IOException e) {
            LOGGER.warn("Unexpected error when running storage clean up job", e);
        }

    }

    protected boolean isOlderThan(Path path) {
        if (Files.isDirectory(path)) {
            return false;
        }
        try {
            long lastModified = Files.getLastModifiedTime(path).toMillis();
            // The comparison is strict. With timeToLive 43,200,000 (12 hours), a file modified 11
            // hours ago is kept, and one modified exactly 12 hours ago or earlier is deleted.
            if (lastModified > System.currentTimeMillis() - timeToLive) {
                return false;
            }
        } catch (IOException e) {
            LOGGER.warn("Unexpected error when getting last modification time for ({}) during storage clean up job", path,
                    e);
            // A timestamp that cannot be read counts as not expired, so the file is kept.
            return false;
        }

        return true;
    }

    protected void delete(Path path) {
        try {
            Files.delete(path);
            LOGGER.info("Deleted ({})", path);
        } catch (IOException e) {
            LOGGER.warn("Unexpected error when deleting ({}) as part of clean up job", path, e);
        }
    }

}
