/*
 * Immutable pair of a node-network node and the Bavet constraint it is associated with.
 */
package ai.timefold.solver.enterprise.core.profiler;

import ai.timefold.solver.core.impl.bavet.common.AbstractNode;
import ai.timefold.solver.core.impl.score.stream.bavet.BavetConstraint;

record GraphSink<Solution_>(AbstractNode node, BavetConstraint<Solution_> constraint) {
}
