// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.internal.storage;

import ai.timefold.solver.service.definition.api.ModelOutput;
import ai.timefold.solver.service.definition.api.Status;

import java.io.OutputStream;
import java.util.List;

import com.fasterxml.jackson.core.type.TypeReference;

public interface Storage<ModelOutput_ extends ModelOutput> {

    void store(StorageAddress options, String id, ModelOutput_ dataset);

    void update(StorageAddress options, String id, ModelOutput_ dataset);

    void complete(StorageAddress options, String id, ModelOutput_ dataset);

    ModelOutput_ get(StorageAddress options, String id);

    void delete(StorageAddress options, String id);

    void restore(StorageAddress options, String id);

    boolean exists(StorageAddress options, String id);

    <T> T getSubModel(StorageAddress options, String id, SubModelKind type, Class<T> clazz);

    <T> T getSubModel(StorageAddress options, String id, SubModelKind type, TypeReference<T> typeReference);

    boolean existsSubModel(StorageAddress options, String id, SubModelKind kind);

    void getSubModelStream(StorageAddress options, String id, SubModelKind kind, OutputStream output);

    void storeSubModel(StorageAddress options, String id, SubModelKind type, Object subModel);

    void updateSubModel(StorageAddress options, String id, SubModelKind type, Object subModel);

    <S extends Status> List<S> list(StorageAddress options, int pageNumber, int pageSize);

    void clean(StorageAddress options);

    void create(String id, StorageConfiguration configuration);

    void reconfigure(String location, StorageConfiguration configuration);

    void destroy(String id);

    /**
     * Reads from the storage's own location, with no address.
     */
    default <T> T getSubModel(String id, SubModelKind type, Class<T> clazz) {
        return getSubModel(null, id, type, clazz);
    }

    default void storeSubModel(String id, SubModelKind type, Object subModel) {
        storeSubModel(null, id, type, subModel);
    }
}
