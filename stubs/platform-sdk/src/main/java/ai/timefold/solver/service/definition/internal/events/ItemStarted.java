// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.internal.events;

import ai.timefold.solver.service.definition.api.domain.Metadata;

public class ItemStarted extends AbstractDatasetEvent {

    public ItemStarted(Metadata<?> metadata) {
        super(metadata);
    }
}
