/*
 * Builds one run folder holding an old file and a fresh file, and backdates the old file and the
 * folder by two hours. CleanupJob then runs with a one-hour time to live, and only the old file
 * should be gone.
 */
package ai.timefold.solver.enterprise.service.storage.fs.impl;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CleanupJobTest {

    @TempDir
    Path root;

    @Test
    void deletesOnlyFilesOlderThanTheTimeToLive() throws IOException {
        Path folder = Files.createDirectories(root.resolve("tenant/model/run"));
        Path old = Files.writeString(folder.resolve("old"), "{}");
        Path fresh = Files.writeString(folder.resolve("fresh"), "{}");
        FileTime twoHoursAgo = FileTime.from(Instant.now().minus(Duration.ofHours(2)));
        Files.setLastModifiedTime(old, twoHoursAgo);
        // The folder is backdated too, so the last assertion shows that an old folder still
        // holding a fresh file is kept.
        Files.setLastModifiedTime(folder, twoHoursAgo);

        // One hour is 3,600,000 ms, so the file two hours old is past the limit and the one just
        // written is not.
        new CleanupJob(root, Duration.ofHours(1).toMillis()).run();

        assertThat(old).doesNotExist();
        assertThat(fresh).exists();
        assertThat(folder).isDirectory();
    }
}
