/*
 * Runs a fixed number of move evaluation runners on a supplied executor, all taking moves from one
 * shared move queue and writing results into one result queue that the step thread reads back in
 * move index order. For each step the step thread calls forageMovesFromIterator to stream moves
 * out and hand each ordered result to a forager callback. It then calls applyStep to send the
 * chosen move to every runner's own operation queue. One manager serves one construction heuristic
 * or local search phase, and shutdownAndGetStatistics ends it by cancelling the runners and
 * comparing their counts with the number of foraged results.
 */
package ai.timefold.solver.enterprise.core.multithreaded;

import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.impl.constructionheuristic.scope.ConstructionHeuristicPhaseScope;
import ai.timefold.solver.core.impl.localsearch.scope.LocalSearchPhaseScope;
import ai.timefold.solver.core.impl.phase.PhaseType;
import ai.timefold.solver.core.impl.phase.scope.AbstractPhaseScope;
import ai.timefold.solver.core.impl.phase.scope.AbstractStepScope;
import ai.timefold.solver.core.impl.score.director.InnerScore;
import ai.timefold.solver.core.impl.solver.thread.ThreadUtils;
import ai.timefold.solver.core.preview.api.move.Move;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles all {@link ai.timefold.solver.enterprise.core.multithreaded.MoveEvaluationRunner}.
 * The step thread should only interact with moveEvaluator indirectly via this class.
 */
final class MoveEvaluatorManager<Solution_, Score_ extends Score<Score_>> {
    private final transient Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Used here only to name the phase in the shutdown log message.
     */
    private final PhaseType phaseType;

    /**
     * Results from all threads are written into this queue.
     * The SolveThread takes all entries - there is only one reader.
     */
    private final OrderByMoveIndexBlockingQueue<Solution_> resultQueue;

    /**
     * Shared by every runner, with the step thread as its only producer; sized from the evaluator
     * count and the per-evaluator buffer size.
     */
    private final ConcurrentAccessQueue<MoveEvaluatorOperation.EvaluateMove<Solution_>> moveQueue;
    /**
     * Entry i of this list and of the future list below belong to the runner with thread index i.
     */
    private final List<MoveEvaluationRunner<Solution_, Score_>> moveThreadRunnerList;
    private final List<Future<?>> moveThreadRunnerFutureList;
    private final ExecutorService executor;
    private final int moveEvaluatorCount;
    private final int selectedMoveBufferSize;
    private final String logIndentation;
    /**
     * Counts results handed to a forager across all steps of the phase; only the step thread
     * updates it.
     */
    private long foragedMoveCount = 0;

    MoveEvaluatorManager(Builder<Solution_, Score_> builder) {
        // A scope of any other phase type throws here, before any thread is started.
        this.phaseType = switch (builder.phaseScope) {
            case ConstructionHeuristicPhaseScope<Solution_> ignored -> PhaseType.CONSTRUCTION_HEURISTIC;
            case LocalSearchPhaseScope<Solution_> ignored -> PhaseType.LOCAL_SEARCH;
            default -> throw new IllegalStateException(
                    "Unsupported phase type (%s)."
                            .formatted(builder.phaseScope.getClass().getSimpleName()));
        };
        this.moveEvaluatorCount = builder.moveEvaluatorCount;
        this.selectedMoveBufferSize = builder.selectedMoveBufferSize;
        this.executor = builder.executor;
        this.logIndentation = builder.logIndentation;

        var phaseScope = builder.phaseScope;
        moveQueue = new ConcurrentAccessQueue<>(moveEvaluatorCount, selectedMoveBufferSize);
        moveThreadRunnerList = new ArrayList<>(moveEvaluatorCount);
        moveThreadRunnerFutureList = new ArrayList<>(moveEvaluatorCount);
        resultQueue = new OrderByMoveIndexBlockingQueue<>(moveEvaluatorCount, selectedMoveBufferSize + 1);

        var solverScope = phaseScope.getSolverScope();

        // Every runner waits at this barrier during setup until all of them have reached it, so
        // the executor must run all runners at the same time or they block forever.
        var sharedStartBarrier = new CyclicBarrier(moveEvaluatorCount);
        // Counts one thread beyond the evaluators: 4 evaluators on 4 processors gives 4 < 5, so
        // true.
        final boolean IS_CPU_OVERLOADED = Runtime.getRuntime().availableProcessors() < moveEvaluatorCount + 1;
        for (var moveThreadIndex = 0; moveThreadIndex < moveEvaluatorCount; moveThreadIndex++) {
            // Each runner gets a private operation queue for applyStep but shares the move queue
            // and result queue.
            var moveEvaluatorBuilder = new MoveEvaluationRunner.Builder<Solution_>()
                    .setLogIndentation(builder.logIndentation)
                    .setSolverScope(solverScope)
                    .setPhaseIndex(phaseScope.getPhaseIndex())
                    .setMoveThreadIndex(moveThreadIndex)
                    .setEvaluateDoable(builder.evaluateDoable)
                    .setIsCPUOverloaded(IS_CPU_OVERLOADED)
                    .setOperationQueue(new LinkedBlockingQueue<>())
                    .setMoveQueue(moveQueue)
                    .setResultQueue(resultQueue)
                    .setSetupBarrier(sharedStartBarrier)
                    .setAssertMoveScoreFromScratch(builder.assertMoveScoreFromScratch)
                    .setAssertExpectedUndoMoveScore(builder.assertExpectedUndoMoveScore)
                    .setAssertStepScoreFromScratch(builder.assertStepScoreFromScratch)
                    .setAssertExpectedStepScore(builder.assertExpectedStepScore)
                    .setAssertShadowVariablesAreNotStaleAfterStep(builder.assertShadowVariablesAreNotStaleAfterStep);
            var moveEvaluator = (MoveEvaluationRunner<Solution_, Score_>) moveEvaluatorBuilder.build();
            moveThreadRunnerList.add(moveEvaluator);
            // Runners start as soon as the manager is constructed, not on the first step.
            var moveThreadFuture = executor.submit(moveEvaluator);
            moveThreadRunnerFutureList.add(moveThreadFuture);
        }
    }

    /**
     * Hands the iterator's moves to the move threads and forages their results in move index order.
     */
    <StepScope_ extends AbstractStepScope<Solution_>> ForageStatus forageMovesFromIterator(StepScope_ stepScope,
            Iterator<Move<Solution_>> moveIterator,
            BiFunction<StepScope_, OrderByMoveIndexBlockingQueue.MoveResult<Solution_>, ForageStatus> forager) {
        var stepIndex = stepScope.getStepIndex();
        // Must run before any move of this step is queued, so the result queue works with this
        // step's index.
        resultQueue.solveThreadOnlyStartNextStep(stepIndex);

        ForageStatus forageStatus = ForageStatus.CONTINUE;

        // Move index within the step, starting at 0; it only advances after a successful put, so
        // results come back ordered by it without gaps.
        var selectMoveIndex = 0;
        // Moves queued but not yet foraged; the loop ends once this returns to zero.
        var movesInPlay = 0;
        // Total moves allowed in flight at once, e.g. buffer size 10 with 4 evaluators gives 40.
        var moveBufferSize = selectedMoveBufferSize * moveEvaluatorCount;
        outerLoop: do {
            // hasNext() is called on the step thread, which owns the move iterator
            var hasNextMove = moveIterator.hasNext();
            // Blocks only when no more moves remain or the buffer is full; otherwise it just
            // polls, so new moves keep being queued while results are pending. With 40 in play and
            // more moves left, it waits for one result before queuing the 41st.
            if (movesInPlay > 0) { // There is at least one move being evaluated.
                // The buffer is full or there are no more moves available. We must pick the first move we have evaluated.
                forageStatus =
                        forageResult(stepScope, stepIndex, forager, !hasNextMove || movesInPlay == moveBufferSize);
                // CONTINUE consumed one result, NO_RESULT consumed none, and any other status
                // leaves the loop at once, possibly with moves still in flight.
                switch (forageStatus) {
                    case CONTINUE:
                        movesInPlay--;
                        break;
                    case NO_RESULT:
                        break;
                    default:
                        break outerLoop;
                }
            }
            // An iterator that is empty from the start ends the loop on its first pass, returning
            // CONTINUE with nothing foraged.
            if (hasNextMove) { // There is a next move.
                var move = moveIterator.next();
                MoveEvaluatorOperation.EvaluateMove<Solution_> evaluateMoveOperation =
                        new MoveEvaluatorOperation.EvaluateMove<>(stepIndex, selectMoveIndex, move);
                try {
                    // May block while the shared move queue is full.
                    moveQueue.put(evaluateMoveOperation);
                    selectMoveIndex++;
                    movesInPlay++;
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        } while (movesInPlay > 0);

        // Drops moves that no runner has picked up yet, which can remain after an early break.
        moveQueue.clear();
        return forageStatus;
    }

    void applyStep(int stepIndex, Move<Solution_> acceptedMove, InnerScore<Score_> score) {
        // Tagged with the index of the following step, so after step 5 the operation carries 6;
        // the same operation object goes to every runner.
        var stepOperation = new MoveEvaluatorOperation.ApplyStep<>(stepIndex + 1, acceptedMove, score);
        for (var moveThreadRunner : moveThreadRunnerList) {
            moveThreadRunner.enqueueApplyStep(stepOperation);
        }
    }

    /**
     * @param isBlocking  Must be true if we expect a result to arrive.
     *                    Result MUST arrive at some point, otherwise will block indefinitely!
     * @return The status of the solving process.
     */
    private <StepScope_ extends AbstractStepScope<Solution_>> ForageStatus forageResult(StepScope_ stepScope, int stepIndex,
            BiFunction<StepScope_, OrderByMoveIndexBlockingQueue.MoveResult<Solution_>, ForageStatus> forager,
            boolean isBlocking) {
        OrderByMoveIndexBlockingQueue.MoveResult<Solution_> result;
        try {
            // A blocking take waits until the next result in move index order arrives; a poll
            // returns null instead, reported as NO_RESULT.
            if (isBlocking) {
                result = resultQueue.solveThreadOnlyTake();
            } else {
                result = resultQueue.solveThreadOnlyPoll();
                if (result == null) {
                    return ForageStatus.NO_RESULT;
                }
            }
        } catch (InterruptedException e) {
            // Returns INTERRUPTION, which makes forageMovesFromIterator leave its loop.
            Thread.currentThread().interrupt(); // Restore interrupted state.
            return ForageStatus.INTERRUPTION;
        }
        // Every result must belong to the step being foraged; a result from any other step stops
        // solving with an exception.
        if (stepIndex != result.getStepIndex()) {
            throw new IllegalStateException(
                    "Impossible situation: the solverThread's stepIndex (%d) differs from the result's stepIndex (%d)."
                            .formatted(stepIndex, result.getStepIndex()));
        }
        // Counted before the forager runs, so a result that triggers an early pick or termination
        // still counts as foraged.
        foragedMoveCount++;
        return forager.apply(stepScope, result);
    }

    /**
     * missingMoveEvaluationCount is what runners evaluated minus what was foraged, i.e.
     * evaluations whose results were never used.
     */
    record EvaluatorCounts(long foragedMoveCount, long missingMoveEvaluationCount, long missingScoreCalculationCount) {

        double wastedMovesPercentage() {
            long totalMoveCount = foragedMoveCount + missingMoveEvaluationCount;
            if (totalMoveCount == 0) {
                return 0.0D;
            }
            // For example 90 foraged and 10 missing gives 10 * 100 / 100 = 10.0; zero moves in
            // total gives 0.0.
            return (missingMoveEvaluationCount * 100.0D) / totalMoveCount;
        }
    }

    /**
     * Shuts the threads down first so the runner counts no longer change, then starts both
     * differences at minus the foraged count and adds each runner's totals; 100 foraged with
     * runners that evaluated 60 and 50 gives 10 missing evaluations.
     */
    EvaluatorCounts shutdownAndGetStatistics() {
        shutdownMoveThreads();
        long calculationCountError = -foragedMoveCount;
        long moveEvaluationCountError = -foragedMoveCount;
        for (var i = 0; i < moveEvaluatorCount; i++) {
            var moveThreadRunner = moveThreadRunnerList.get(i);
            // A score calculation count of -1 marks a runner that did not terminate, and both of
            // its counts are left out.
            if (moveThreadRunner.getScoreCalculationCount() == -1L) {
                logger.warn(
                        "Move thread ({}) failed to terminate within timeout, so its score calculations will not be included in the score calculation count.",
                        i);
            } else {
                calculationCountError += moveThreadRunner.getScoreCalculationCount();
                moveEvaluationCountError += moveThreadRunner.getMoveEvaluationCount();
            }
        }
        return new EvaluatorCounts(foragedMoveCount, moveEvaluationCountError, calculationCountError);
    }

    void shutdownMoveThreads() {
        // Calling this again once the executor is shut down does nothing.
        if (executor != null && !executor.isShutdown()) {
            for (var future : moveThreadRunnerFutureList) {
                // Cancelling with true interrupts runners that are still running before the
                // executor is shut down.
                future.cancel(true);
            }
            // Keep awaiting so the executor truly shuts down.
            ThreadUtils.shutdownAwaitOrKill(executor, logIndentation, "Multi-threaded %s".formatted(phaseType.getPhaseName()));
        }
    }

    /**
     * Unset fields keep their Java defaults: a null phase scope throws when the constructor
     * switches on it, a null executor fails on submit, and an evaluator count of 0 makes the
     * CyclicBarrier constructor throw.
     */
    static class Builder<Solution_, Score_ extends Score<Score_>> {
        private AbstractPhaseScope<Solution_> phaseScope;
        private ExecutorService executor;
        private int moveEvaluatorCount;
        private int selectedMoveBufferSize;
        private boolean evaluateDoable;
        private String logIndentation;
        private boolean assertMoveScoreFromScratch;
        private boolean assertExpectedUndoMoveScore;
        private boolean assertStepScoreFromScratch;
        private boolean assertExpectedStepScore;
        private boolean assertShadowVariablesAreNotStaleAfterStep;

        Builder<Solution_, Score_> setPhaseScope(AbstractPhaseScope<Solution_> phaseScope) {
            this.phaseScope = phaseScope;
            return this;
        }

        Builder<Solution_, Score_> setExecutor(ExecutorService executor) {
            this.executor = executor;
            return this;
        }

        Builder<Solution_, Score_> setMoveEvaluatorCount(int moveEvaluatorCount) {
            this.moveEvaluatorCount = moveEvaluatorCount;
            return this;
        }

        Builder<Solution_, Score_> setSelectedMoveBufferSize(int selectedMoveBufferSize) {
            this.selectedMoveBufferSize = selectedMoveBufferSize;
            return this;
        }

        Builder<Solution_, Score_> setEvaluateDoable(boolean evaluateDoable) {
            this.evaluateDoable = evaluateDoable;
            return this;
        }

        Builder<Solution_, Score_> setLogIndentation(String logIndentation) {
            this.logIndentation = logIndentation;
            return this;
        }

        Builder<Solution_, Score_> setAssertMoveScoreFromScratch(boolean assertMoveScoreFromScratch) {
            this.assertMoveScoreFromScratch = assertMoveScoreFromScratch;
            return this;
        }

        Builder<Solution_, Score_> setAssertExpectedUndoMoveScore(boolean assertExpectedUndoMoveScore) {
            this.assertExpectedUndoMoveScore = assertExpectedUndoMoveScore;
            return this;
        }

        Builder<Solution_, Score_> setAssertStepScoreFromScratch(boolean assertStepScoreFromScratch) {
            this.assertStepScoreFromScratch = assertStepScoreFromScratch;
            return this;
        }

        Builder<Solution_, Score_> setAssertExpectedStepScore(boolean assertExpectedStepScore) {
            this.assertExpectedStepScore = assertExpectedStepScore;
            return this;
        }

        Builder<Solution_, Score_> setAssertShadowVariablesAreNotStaleAfterStep(
                boolean assertShadowVariablesAreNotStaleAfterStep) {
            this.assertShadowVariablesAreNotStaleAfterStep = assertShadowVariablesAreNotStaleAfterStep;
            return this;
        }

        MoveEvaluatorManager<Solution_, Score_> build() {
            return new MoveEvaluatorManager<>(this);
        }

    }
}
