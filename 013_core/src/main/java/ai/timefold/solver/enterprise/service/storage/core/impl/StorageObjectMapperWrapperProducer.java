package ai.timefold.solver.enterprise.service.storage.core.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;
import jakarta.inject.Singleton;

/**
 * Hands the storages the application's {@link ObjectMapper}; the wrapper can only be created in this
 * package.
 */
@ApplicationScoped
public class StorageObjectMapperWrapperProducer {

    /**
     * One wrapper over the application's ObjectMapper for all storages. Tests may also call it
     * directly.
     */
    @Produces
    @Singleton
    public StorageObjectMapperWrapper storageObjectMapperWrapper(ObjectMapper objectMapper) {
        return new StorageObjectMapperWrapper(objectMapper);
    }
}
