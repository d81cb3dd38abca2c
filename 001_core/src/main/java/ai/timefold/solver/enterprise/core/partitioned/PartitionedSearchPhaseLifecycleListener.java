/*
 * Callback contract for partitioned search: phaseStarted and phaseEnded bracket each phase scope,
 * and stepStarted and stepEnded bracket each step scope, on top of the inherited solver lifecycle
 * callbacks.
 */
package ai.timefold.solver.enterprise.core.partitioned;

import ai.timefold.solver.core.impl.solver.event.SolverLifecycleListener;

interface PartitionedSearchPhaseLifecycleListener<Solution_> extends SolverLifecycleListener<Solution_> {

    void phaseStarted(PartitionedSearchPhaseScope<Solution_> phaseScope);

    void stepStarted(PartitionedSearchStepScope<Solution_> stepScope);

    void stepEnded(PartitionedSearchStepScope<Solution_> stepScope);

    void phaseEnded(PartitionedSearchPhaseScope<Solution_> phaseScope);

}
