/*
 * Base for Storage implementations that keeps a Jackson ObjectMapper for subclasses; one
 * constructor takes it from a StorageObjectMapperWrapper, the other leaves it null.
 */
package ai.timefold.solver.enterprise.service.storage.core.impl;

import ai.timefold.solver.service.definition.api.ModelOutput;
import ai.timefold.solver.service.definition.internal.storage.Storage;

import com.fasterxml.jackson.databind.ObjectMapper;

@SuppressWarnings("AbstractClassNeverImplemented")
public abstract class AbstractStorage<ModelOutput_ extends ModelOutput> implements Storage<ModelOutput_> {
    /**
     * Subclasses built with the no-argument constructor must not dereference this field.
     */
    protected final ObjectMapper mapper;

    protected AbstractStorage() {
        this.mapper = null; // Storages created through this constructor have no object mapper
    }

    /**
     * A null wrapper makes this constructor throw a NullPointerException.
     */
    protected AbstractStorage(StorageObjectMapperWrapper storageObjectMapperWrapper) {
        this.mapper = storageObjectMapperWrapper.get();
    }
}
