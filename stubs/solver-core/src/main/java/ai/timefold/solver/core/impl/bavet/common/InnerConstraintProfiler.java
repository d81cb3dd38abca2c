// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.bavet.common;

import ai.timefold.solver.core.api.score.stream.Constraint;
import ai.timefold.solver.core.api.score.stream.ConstraintRef;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * What the node network reports to a profiler: its nodes and constraints, then the work done in
 * each node (calls to measure may nest), then summarize at the end.
 */
public interface InnerConstraintProfiler {

    void register(ConstraintNodeProfileId profileId);

    <Solution_, Stream_ extends BavetStream> void registerNodeGraph(Solution_ solution, List<AbstractNode> nodeList,
            Set<Constraint> constraintSet, Function<AbstractNode, Stream_> nodeToStreamFunction,
            Function<Stream_, AbstractNode> streamToParentNodeFunction);

    void registerConstraint(ConstraintRef constraintRef, Set<ConstraintNodeProfileId> profileIdSet);

    void measure(ConstraintNodeProfileId profileId, Operation operation, Runnable measurable);

    void summarize();

    enum Operation {
        INSERT,
        UPDATE,
        RETRACT
    }
}
