// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.internal.events;

import ai.timefold.solver.service.definition.api.domain.Metadata;

/**
 * Something that happened to a run's dataset; the metadata says which run and its status.
 */
public abstract class AbstractDatasetEvent {

    private final Metadata<?> metadata;

    protected AbstractDatasetEvent(Metadata<?> metadata) {
        this.metadata = metadata;
    }

    public Metadata<?> getMetadata() {
        return metadata;
    }
}
