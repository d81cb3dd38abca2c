package ai.timefold.solver.enterprise.service.storage.fs.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ai.timefold.solver.enterprise.service.storage.test.impl.AbstractStorageTest;
import ai.timefold.solver.enterprise.service.storage.test.impl.testdata.TestModelOutput;
import ai.timefold.solver.service.definition.api.domain.Metadata;
import ai.timefold.solver.service.definition.internal.error.ItemNotFoundException;
import ai.timefold.solver.service.definition.internal.error.TimefoldRuntimeException;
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
        super(new TestFileSystemStorage(root, false), TestFileSystemStorage.MAPPER);
    }

    @Override
    protected boolean supportsSoftDelete() {
        // Soft delete moves the file of every sub-model kind; softDeleteAndRestoreKeepEveryKind
        // covers it with all of them stored.
        return false;
    }

    @Override
    protected void createRawContentRun(String tenantId, String path) {
        // The file system keeps no version level: tenant/model/run/id.
        Path file = root.resolve(tenantId).resolve(path.replace("/v1/", "/"));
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
    }

    @Test
    void softDeleteAndRestoreKeepEveryKind() {
        var softDeleting = new TestFileSystemStorage(root, true);
        String tenantId = createStorage();
        var address = new StorageAddress(tenantId, "test", "v1");
        softDeleting.store(address, "partial", new TestModelOutput("partial"));
        softDeleting.storeSubModel(address, "partial", SubModelKind.METADATA, new Metadata<>("partial"));
        // Every kind is moved aside, so one that was never stored fails the delete.
        assertThatThrownBy(() -> softDeleting.delete(address, "partial"))
                .isInstanceOf(TimefoldRuntimeException.class);
        assertThat(root.resolve(tenantId).resolve("test/partial")).exists();

        softDeleting.store(address, "full", new TestModelOutput("full"));
        for (SubModelKind kind : SubModelKind.values()) {
            softDeleting.storeSubModel(address, "full", kind, new Metadata<>("full"));
        }
        softDeleting.delete(address, "full");
        assertThatThrownBy(() -> softDeleting.get(address, "full")).isInstanceOf(ItemNotFoundException.class);
        assertThat(SubModelKind.values()).noneMatch(kind -> softDeleting.existsSubModel(address, "full", kind));

        softDeleting.restore(address, "full");
        assertThat(softDeleting.get(address, "full").getValue()).isEqualTo("full");
        assertThat(SubModelKind.values()).allMatch(kind -> softDeleting.existsSubModel(address, "full", kind));
        assertThatThrownBy(() -> softDeleting.restore(address, "partial")).isInstanceOf(ItemNotFoundException.class);
    }

    @Test
    void pathsOutsideTheStorageFolderAreRefused() {
        var address = new StorageAddress("tenant", "test", "v1");
        assertThatThrownBy(() -> storage.get(address, "../../../outside"))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> storage.create("../outside", new StorageConfiguration()))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
