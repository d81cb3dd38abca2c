// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.internal.events;

import ai.timefold.solver.service.definition.api.domain.Metadata;

public class DatasetCreatedEvent extends AbstractDatasetEvent {

    public DatasetCreatedEvent(Metadata<?> metadata) {
        super(metadata);
    }
}
