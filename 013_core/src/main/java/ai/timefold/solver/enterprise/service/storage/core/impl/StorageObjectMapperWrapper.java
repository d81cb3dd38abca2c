/*
 * Carries one ObjectMapper, fixed at construction, which storage constructors read through get().
 */
package ai.timefold.solver.enterprise.service.storage.core.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Holds the {@link ObjectMapper} handed to storages.
 */
public final class StorageObjectMapperWrapper {
    private final ObjectMapper objectMapper;

    /**
     * Package-private, so only classes in this package can create a wrapper.
     */
    StorageObjectMapperWrapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public ObjectMapper get() {
        return objectMapper;
    }
}
