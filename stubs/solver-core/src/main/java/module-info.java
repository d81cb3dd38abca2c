// Stand-in for the solver engine: only what this project calls.
module ai.timefold.solver.core {
    exports ai.timefold.solver.core.api.domain.common;
    exports ai.timefold.solver.core.api.score;
    exports ai.timefold.solver.core.api.score.analysis;
    exports ai.timefold.solver.core.api.score.stream;
    exports ai.timefold.solver.core.api.solver.event;
    exports ai.timefold.solver.core.config.heuristic.selector.common;
    exports ai.timefold.solver.core.config.heuristic.selector.move.generic.list;
    exports ai.timefold.solver.core.config.solver;
    exports ai.timefold.solver.core.config.util;
    exports ai.timefold.solver.core.enterprise;
    exports ai.timefold.solver.core.impl.bavet.common;
    exports ai.timefold.solver.core.impl.constructionheuristic.decider;
    exports ai.timefold.solver.core.impl.constructionheuristic.decider.forager;
    exports ai.timefold.solver.core.impl.constructionheuristic.scope;
    exports ai.timefold.solver.core.impl.domain.entity.descriptor;
    exports ai.timefold.solver.core.impl.domain.solution.descriptor;
    exports ai.timefold.solver.core.impl.domain.variable;
    exports ai.timefold.solver.core.impl.domain.variable.declarative;
    exports ai.timefold.solver.core.impl.domain.variable.descriptor;
    exports ai.timefold.solver.core.impl.domain.variable.supply;
    exports ai.timefold.solver.core.impl.heuristic;
    exports ai.timefold.solver.core.impl.heuristic.selector.common;
    exports ai.timefold.solver.core.impl.heuristic.selector.common.iterator;
    exports ai.timefold.solver.core.impl.heuristic.selector.common.nearby;
    exports ai.timefold.solver.core.impl.heuristic.selector.entity;
    exports ai.timefold.solver.core.impl.heuristic.selector.list;
    exports ai.timefold.solver.core.impl.heuristic.selector.move;
    exports ai.timefold.solver.core.impl.heuristic.selector.value;
    exports ai.timefold.solver.core.impl.heuristic.selector.value.mimic;
    exports ai.timefold.solver.core.impl.localsearch.scope;
    exports ai.timefold.solver.core.impl.move;
    exports ai.timefold.solver.core.impl.phase;
    exports ai.timefold.solver.core.impl.phase.scope;
    exports ai.timefold.solver.core.impl.score.director;
    exports ai.timefold.solver.core.impl.score.stream;
    exports ai.timefold.solver.core.impl.score.stream.bavet;
    exports ai.timefold.solver.core.impl.solver.scope;
    exports ai.timefold.solver.core.impl.solver.termination;
    exports ai.timefold.solver.core.impl.solver.thread;
    exports ai.timefold.solver.core.impl.util;
    exports ai.timefold.solver.core.preview.api.domain.metamodel;
    exports ai.timefold.solver.core.preview.api.move;
    exports ai.timefold.solver.core.preview.api.move.builtin;

    requires org.slf4j;
}
