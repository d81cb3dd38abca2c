/*
 * Runs the shared storage contract from AbstractStorageTest against a file-system storage with
 * soft delete on, rooted in a temporary folder. It adds cases of its own: what list and
 * getSubModel answer after a tenant is destroyed, soft delete and restore of a run that has no
 * score analysis, complete replacing what store wrote, and the refusal of run ids or tenant names
 * that climb out of the root. Every test in the class shares the one static root.
 */
package ai.timefold.solver.enterprise.service.storage.fs.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ai.timefold.solver.enterprise.service.storage.test.impl.AbstractStorageTest;
import ai.timefold.solver.enterprise.service.storage.test.impl.testdata.TestModelOutput;
import ai.timefold.solver.service.definition.api.domain.Metadata;
import ai.timefold.solver.service.definition.internal.error.ItemNotFoundException;
import ai.timefold.solver.service.definition.internal.storage.StorageAddress;
import ai.timefold.solver.service.definition.internal.storage.StorageConfiguration;
import ai.timefold.solver.service.definition.internal.storage.SubModelKind;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSystemStorageTest extends AbstractStorageTest {

    @TempDir
    static Path root;

    FileSystemStorageTest() {
        // Passing true turns soft delete on, which supportsSoftDelete below reports.
        super(new TestFileSystemStorage(root, true), TestFileSystemStorage.MAPPER);
    }

    @Override
    protected boolean supportsSoftDelete() {
        return true;
    }

    @Override
    protected void createRawContentRun(String tenantId, String path) {
        // The file system keeps no version level: tenant/model/run/id.
        Path file = root.resolve(tenantId).resolve(path.replace("/v1/", "/"));
        // The sample comes from the test classpath. REPLACE_EXISTING lets the same path be written
        // again, and IOException is wrapped because the override declares no checked exceptions.
        try (InputStream sample = getClass().getResourceAsStream("/test-data/sample-run")) {
            Files.createDirectories(file.getParent());
            Files.copy(sample, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Here a destroyed tenant lists as empty instead of failing, as list finds no run folder.
     */
    @Override
    @Test
    public void testCreateAndDestroyStorage() {
        String tenantId = createStorage();
        StorageAddress address = new StorageAddress(tenantId, "test", "v1");
        storage.storeSubModel(address, "run-1", SubModelKind.METADATA, new Metadata<>("run-1"));
        assertThat(storage.list(address, 0, 10)).hasSize(1);

        storage.destroy(tenantId);
        assertThat(root.resolve(tenantId).resolve("test/run")).doesNotExist();
        assertThat(storage.list(address, 0, 10)).isEmpty();
        // Reading a sub-model of the destroyed tenant answers null rather than throwing.
        assertThat(storage.getSubModel(address, "run-1", SubModelKind.METADATA, Metadata.class)).isNull();
    }

    @Test
    void runWithoutScoreAnalysisIsSoftDeletedHiddenAndRestored() {
        String tenantId = createStorage();
        var address = new StorageAddress(tenantId, "test", "v1");
        // Only the output and its metadata are stored, with no score analysis, which is the case
        // this test is about.
        storage.store(address, "partial", new TestModelOutput("partial"));
        storage.storeSubModel(address, "partial", SubModelKind.METADATA, new Metadata<>("partial"));

        // After the soft delete the run is missing from get, existsSubModel and list alike.
        // Restore brings back both the output value and the listing entry.
        storage.delete(address, "partial");
        assertThatThrownBy(() -> storage.get(address, "partial")).isInstanceOf(ItemNotFoundException.class);
        assertThat(storage.existsSubModel(address, "partial", SubModelKind.METADATA)).isFalse();
        assertThat(storage.list(address, 0, 10)).isEmpty();

        storage.restore(address, "partial");
        assertThat(storage.get(address, "partial").getValue()).isEqualTo("partial");
        assertThat(storage.list(address, 0, 10)).extracting("id").containsExactly("partial");
    }

    @Test
    void getAfterCompleteAnswersTheCompletedOutput() {
        var address = new StorageAddress(createStorage(), "test", "v1");
        storage.store(address, "run-1", new TestModelOutput("stored"));
        // complete overwrites the output that store wrote, so get answers "completed".
        storage.complete(address, "run-1", new TestModelOutput("completed"));
        assertThat(storage.get(address, "run-1").getValue()).isEqualTo("completed");
    }

    @Test
    void pathsOutsideTheStorageFolderAreRefused() {
        var address = new StorageAddress("tenant", "test", "v1");
        // The tenant is never created, and both a run id and a tenant name with ".." segments must
        // still be refused with IllegalArgumentException.
        assertThatThrownBy(() -> storage.get(address, "../../../outside"))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> storage.create("../outside", new StorageConfiguration()))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
