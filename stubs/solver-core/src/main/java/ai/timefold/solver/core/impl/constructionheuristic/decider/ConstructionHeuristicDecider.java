// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.constructionheuristic.decider;

import ai.timefold.solver.core.config.solver.EnvironmentMode;
import ai.timefold.solver.core.impl.constructionheuristic.decider.forager.ConstructionHeuristicForager;
import ai.timefold.solver.core.impl.constructionheuristic.scope.ConstructionHeuristicMoveScope;
import ai.timefold.solver.core.impl.constructionheuristic.scope.ConstructionHeuristicPhaseScope;
import ai.timefold.solver.core.impl.constructionheuristic.scope.ConstructionHeuristicStepScope;
import ai.timefold.solver.core.impl.solver.scope.SolverScope;
import ai.timefold.solver.core.impl.solver.termination.PhaseTermination;
import ai.timefold.solver.core.preview.api.move.Move;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides each step of a construction heuristic: evaluates the step's moves on the solver thread,
 * hands them to the forager in order and sets the move it picks as the step.
 */
public class ConstructionHeuristicDecider<Solution_> {

    protected final transient Logger logger = LoggerFactory.getLogger(getClass());

    protected final String logIndentation;
    protected final PhaseTermination<Solution_> termination;
    protected final ConstructionHeuristicForager<Solution_> forager;

    /**
     * This stub never reads these two flags, whereas the engine's decider uses them to check the
     * score of each move it evaluates.
     */
    protected boolean assertMoveScoreFromScratch = false;
    protected boolean assertExpectedUndoMoveScore = false;

    public ConstructionHeuristicDecider(String logIndentation, PhaseTermination<Solution_> termination,
            ConstructionHeuristicForager<Solution_> forager) {
        this.logIndentation = logIndentation;
        this.termination = termination;
        this.forager = forager;
    }

    public void enableAssertions(EnvironmentMode environmentMode) {
        assertMoveScoreFromScratch = environmentMode.isFullyAsserted();
        assertExpectedUndoMoveScore = environmentMode.isIntrusivelyAsserted();
    }

    /**
     * Empty in this stub, whereas the engine's decider passes phase start and phase end on to its
     * forager; phaseEnded below is empty too.
     */
    public void phaseStarted(ConstructionHeuristicPhaseScope<Solution_> phaseScope) {
    }

    public void phaseEnded(ConstructionHeuristicPhaseScope<Solution_> phaseScope) {
    }

    public void solvingError(SolverScope<Solution_> solverScope, Exception exception) {
    }

    public void decideNextStep(ConstructionHeuristicStepScope<Solution_> stepScope, Iterator<Move<Solution_>> moveIterator) {
        var moveDirector = stepScope.getScoreDirector().getMoveDirector();
        var moveIndex = 0;
        while (moveIterator.hasNext()) {
            var moveScope = new ConstructionHeuristicMoveScope<>(stepScope, moveIndex++, moveIterator.next());
            moveScope.setScore(moveDirector.executeTemporarily(moveScope.getMove()));
            forager.addMove(moveScope);
            if (forager.isQuitEarly()) {
                break;
            }
            if (termination.isPhaseTerminated(stepScope.getPhaseScope())) {
                return;
            }
        }
        pickMove(stepScope);
    }

    protected void pickMove(ConstructionHeuristicStepScope<Solution_> stepScope) {
        var pickedMoveScope = forager.pickMove(stepScope);
        if (pickedMoveScope != null) {
            stepScope.setStep(pickedMoveScope.getMove());
            stepScope.setScore(pickedMoveScope.getScore());
        }
    }

    protected boolean isLoggingEnabled() {
        return logger.isTraceEnabled();
    }
}
