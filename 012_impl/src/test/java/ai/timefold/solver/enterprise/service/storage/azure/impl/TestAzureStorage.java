/*
 * Binds the generic Azure storage to TestModelOutput as an application-scoped bean, so tests can
 * inject a typed storage. Its constructor reads bucket, cache and prefix settings from
 * configuration, using fallback defaults when they are unset, and hands them to the superclass.
 */
package ai.timefold.solver.enterprise.service.storage.azure.impl;

import ai.timefold.solver.enterprise.service.storage.core.impl.StorageObjectMapperWrapper;
import ai.timefold.solver.enterprise.service.storage.test.impl.testdata.TestModelOutput;

import com.azure.storage.blob.BlobServiceClient;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import org.eclipse.microprofile.config.inject.ConfigProperty;

@ApplicationScoped
public class TestAzureStorage extends AzureStorage<TestModelOutput> {

    @Inject
    public TestAzureStorage(BlobServiceClient client,
            @ConfigProperty(name = "ai.timefold.storage.bucket",
                    defaultValue = "not-set") String bucket,
            @ConfigProperty(name = "ai.timefold.storage.use-cache",
                    defaultValue = "true") boolean useCache,
            @ConfigProperty(name = "ai.timefold.storage.prefix.key",
                    defaultValue = "   ") String prefix,
            @ConfigProperty(name = "ai.timefold.storage.prefix.bucket",
                    defaultValue = "not-set") String prefixBucket,
            StorageObjectMapperWrapper storageObjectMapperWrapper) {
        // The superclass takes prefixBucket before useCache, which is a different order from this
        // constructor's parameters.
        super(client, bucket, prefixBucket, useCache, prefix, storageObjectMapperWrapper);
    }

    @Override
    public Class<TestModelOutput> clazz() {
        // Gives the generic superclass the concrete output class, which type erasure hides at
        // runtime.
        return TestModelOutput.class;
    }
}
