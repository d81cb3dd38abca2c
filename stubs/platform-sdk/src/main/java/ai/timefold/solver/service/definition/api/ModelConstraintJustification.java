// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.api;

import ai.timefold.solver.core.api.score.stream.ConstraintJustification;

public interface ModelConstraintJustification extends ConstraintJustification {
}
