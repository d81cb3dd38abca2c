// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.internal.solver;

import ai.timefold.solver.core.api.solver.event.NewBestSolutionEvent;

import java.util.function.Consumer;

/**
 * Wraps the consumer the solver worker hands the best solutions of a run to.
 */
public interface BestSolutionConsumerDecorator {

    <Solution_> Consumer<NewBestSolutionEvent<Solution_>> decorate(
            Consumer<NewBestSolutionEvent<Solution_>> bestSolutionEventConsumer);
}
