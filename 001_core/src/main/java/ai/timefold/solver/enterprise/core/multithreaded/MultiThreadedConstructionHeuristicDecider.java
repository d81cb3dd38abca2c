/*
 * Decides construction heuristic steps by evaluating each step's moves on a pool of move threads.
 * phaseStarted builds a MoveEvaluatorManager with a new fixed thread pool and the assertion flags
 * set so far. decideNextStep streams the step's moves through that manager, passes each ordered
 * result to the forager through forageResult, picks the move and broadcasts the chosen step.
 * phaseEnded and solvingError shut the threads down, so the manager exists only between
 * phaseStarted and phaseEnded.
 */
package ai.timefold.solver.enterprise.core.multithreaded;

import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.config.solver.EnvironmentMode;
import ai.timefold.solver.core.impl.constructionheuristic.decider.ConstructionHeuristicDecider;
import ai.timefold.solver.core.impl.constructionheuristic.decider.forager.ConstructionHeuristicForager;
import ai.timefold.solver.core.impl.constructionheuristic.scope.ConstructionHeuristicMoveScope;
import ai.timefold.solver.core.impl.constructionheuristic.scope.ConstructionHeuristicPhaseScope;
import ai.timefold.solver.core.impl.constructionheuristic.scope.ConstructionHeuristicStepScope;
import ai.timefold.solver.core.impl.score.director.InnerScoreDirector;
import ai.timefold.solver.core.impl.solver.scope.SolverScope;
import ai.timefold.solver.core.impl.solver.termination.PhaseTermination;
import ai.timefold.solver.core.preview.api.move.Move;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public final class MultiThreadedConstructionHeuristicDecider<Solution_> extends ConstructionHeuristicDecider<Solution_> {

    private final ThreadFactory threadFactory;
    private final int moveThreadCount;
    private final int selectedMoveBufferSize;
    /**
     * Set by enableAssertions, which has to run before phaseStarted for the flags to reach the
     * runners.
     */
    private boolean assertStepScoreFromScratch = false;
    private boolean assertExpectedStepScore = false;
    private boolean assertShadowVariablesAreNotStaleAfterStep = false;
    /**
     * Null outside a phase, which is why solvingError checks it.
     */
    private MoveEvaluatorManager<Solution_, ?> moveEvaluatorManager;

    public MultiThreadedConstructionHeuristicDecider(String logIndentation,
            PhaseTermination<Solution_> termination, ConstructionHeuristicForager<Solution_> forager,
            ThreadFactory threadFactory, int moveThreadCount, int selectedMoveBufferSize) {
        super(logIndentation, termination, forager);
        this.threadFactory = threadFactory;
        this.moveThreadCount = moveThreadCount;
        this.selectedMoveBufferSize = selectedMoveBufferSize;
    }

    @Override
    public void enableAssertions(EnvironmentMode environmentMode) {
        super.enableAssertions(environmentMode);
        // Full assertion enables the step score check from scratch, and intrusive assertion
        // enables the other two checks.
        assertStepScoreFromScratch = environmentMode.isFullyAsserted();
        assertExpectedStepScore = environmentMode.isIntrusivelyAsserted();
        assertShadowVariablesAreNotStaleAfterStep = environmentMode.isIntrusivelyAsserted();
    }

    @Override
    public void phaseStarted(ConstructionHeuristicPhaseScope<Solution_> phaseScope) {
        super.phaseStarted(phaseScope);
        moveEvaluatorManager = new MoveEvaluatorManager.Builder()
                .setPhaseScope(phaseScope)
                .setMoveEvaluatorCount(moveThreadCount)
                .setSelectedMoveBufferSize(selectedMoveBufferSize)
                .setEvaluateDoable(false) // CH only evaluates doable moves
                .setExecutor(createThreadPoolExecutor())
                .setLogIndentation(logIndentation)
                .setAssertStepScoreFromScratch(assertStepScoreFromScratch)
                .setAssertExpectedStepScore(assertExpectedStepScore)
                .setAssertMoveScoreFromScratch(assertMoveScoreFromScratch)
                .setAssertExpectedUndoMoveScore(assertExpectedUndoMoveScore)
                .setAssertShadowVariablesAreNotStaleAfterStep(assertShadowVariablesAreNotStaleAfterStep)
                .build();
    }

    @Override
    public void phaseEnded(ConstructionHeuristicPhaseScope<Solution_> phaseScope) {
        super.phaseEnded(phaseScope);
        // Logs the share of evaluated moves never foraged, e.g. 10 of 100 is printed as 10.00%.
        var childThreadCounts = moveEvaluatorManager.shutdownAndGetStatistics();
        logger.trace("Multithreaded non-contributing move percentage: {}", "%.2f%%"
                .formatted(childThreadCounts.wastedMovesPercentage()));
        moveEvaluatorManager = null;
    }

    @Override
    public void solvingError(SolverScope<Solution_> solverScope, Exception exception) {
        super.solvingError(solverScope, exception);
        if (moveEvaluatorManager != null) {
            moveEvaluatorManager.shutdownMoveThreads();
        }
    }

    private ExecutorService createThreadPoolExecutor() {
        var threadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(moveThreadCount, threadFactory);
        // Every runner waits at a shared setup barrier until all of them run, so a pool smaller
        // than the thread count would block them forever.
        if (threadPoolExecutor.getMaximumPoolSize() < moveThreadCount) {
            // Cannot adhere to CH contract, which potentially deadlocks on its CyclicBarrier.
            // So we fail fast here.
            throw new IllegalStateException(
                    "The threadPoolExecutor's maximumPoolSize (%d) is less than the moveThreadCount (%d), this is unsupported."
                            .formatted(threadPoolExecutor.getMaximumPoolSize(), moveThreadCount));
        }

        return threadPoolExecutor;
    }

    public void decideNextStep(ConstructionHeuristicStepScope<Solution_> stepScope, Iterator<Move<Solution_>> moveIterator) {
        var stepIndex = stepScope.getStepIndex();
        // When the forage status counts as premature termination, no move is picked for this step.
        boolean terminatedPrematurely = moveEvaluatorManager.forageMovesFromIterator(stepScope, moveIterator,
                this::forageResult).isPrematureTermination();

        if (!terminatedPrematurely) {
            pickMove(stepScope);
        }

        // With no step chosen nothing is broadcast, and the runners keep their current state.
        if (stepScope.getStep() != null) {
            InnerScoreDirector<Solution_, ? extends Score<?>> scoreDirector = stepScope.getScoreDirector();
            if (scoreDirector.requiresFlushing()) {
                // The solverThread has a scoreDirector (not the children), and thus only the solverThread must flush.
                // Flush every X steps (not every step).
                if (stepIndex % 100 == 99) {
                    scoreDirector.calculateScore();
                }
            }
            moveEvaluatorManager.applyStep(stepIndex, stepScope.getStep(), stepScope.getScore());
        }
    }

    private ForageStatus forageResult(ConstructionHeuristicStepScope<Solution_> stepScope,
            OrderByMoveIndexBlockingQueue.MoveResult<Solution_> result) {
        // The result's move is rebased onto the step thread's own move director before it is
        // scored and forwarded.
        var foragingMove = result.getMove().rebase(stepScope.getScoreDirector().getMoveDirector());
        var foragingMoveIndex = result.getMoveIndex();
        var moveScope = new ConstructionHeuristicMoveScope<>(stepScope, foragingMoveIndex, foragingMove);
        // Runners were built with evaluateDoable false, so every result is expected to be doable.
        if (!result.isMoveDoable()) {
            throw new IllegalStateException("Impossible situation: Construction Heuristics move is not doable.");
        }
        moveScope.setScore(result.getScore());
        // Doesn't need flush as result always has a score by definition
        moveScope.getScoreDirector().incrementCalculationCount();

        if (isLoggingEnabled()) {
            logger.trace("{}        Move index ({}), score ({}), move ({}).",
                    logIndentation,
                    foragingMoveIndex, moveScope.getScore().raw(), foragingMove);
        }
        forager.addMove(moveScope);
        // An early pick makes forageMovesFromIterator leave its loop without foraging the
        // remaining results.
        if (forager.isQuitEarly()) {
            return ForageStatus.EARLY_PICK;
        }
        // Yielding is checked before the phase termination check, after each foraged move.
        stepScope.getPhaseScope().getSolverScope().checkYielding();
        return termination.isPhaseTerminated(stepScope.getPhaseScope())
                ? ForageStatus.PHASE_TERMINATION
                : ForageStatus.CONTINUE;
    }
}
