// Stand-in for the solver engine: only what this project calls.
module ai.timefold.solver.core {
    exports ai.timefold.solver.core.api.score;
    exports ai.timefold.solver.core.api.score.analysis;
    exports ai.timefold.solver.core.api.score.stream;
    exports ai.timefold.solver.core.api.solver;
    exports ai.timefold.solver.core.api.solver.event;
    exports ai.timefold.solver.core.config.solver;
    exports ai.timefold.solver.core.enterprise;
    exports ai.timefold.solver.core.impl.bavet.common;
    exports ai.timefold.solver.core.impl.domain.variable.declarative;
    exports ai.timefold.solver.core.impl.score.stream;
    exports ai.timefold.solver.core.impl.score.stream.bavet;
    exports ai.timefold.solver.core.impl.util;
    exports ai.timefold.solver.core.preview.api.domain.metamodel;
    exports ai.timefold.solver.core.preview.api.move;
}
