package ai.timefold.solver.enterprise.core.multithreaded;

import ai.timefold.solver.core.api.domain.common.Lookup;
import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.impl.move.MoveDirector;
import ai.timefold.solver.core.impl.score.director.InnerScoreDirector;
import ai.timefold.solver.core.impl.solver.scope.SolverScope;
import ai.timefold.solver.core.preview.api.move.Move;
import ai.timefold.solver.core.preview.api.move.MutableSolutionView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One move thread. It keeps its own copy of the working solution, evaluates the moves of its
 * current step that it takes from the move queue, and applies each step the solver thread sends,
 * so its copy stays the same as the solver thread's solution. The steps of a phase are numbered
 * from 0. It runs until it is interrupted; a failure is handed to the solver thread.
 */
final class MoveEvaluationRunner<Solution_, Score_ extends Score<Score_>> implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoveEvaluationRunner.class);

    private final String logIndentation;
    private final SolverScope<Solution_> solverScope;
    private final int phaseIndex;
    private final int moveThreadIndex;
    private final boolean isCPUOverloaded;
    private final BlockingQueue<MoveEvaluatorOperation> operationQueue;
    private final ConcurrentAccessQueue<MoveEvaluatorOperation.EvaluateMove<Solution_>> moveQueue;
    private final OrderByMoveIndexBlockingQueue<Solution_> resultQueue;
    private final CyclicBarrier setupBarrier;
    private final boolean assertMoveScoreFromScratch;
    private final boolean assertExpectedUndoMoveScore;
    private final boolean assertStepScoreFromScratch;
    private final boolean assertExpectedStepScore;
    private final boolean assertShadowVariablesAreNotStaleAfterStep;

    /**
     * -1 until the runner ended.
     */
    private volatile long scoreCalculationCount = -1L;
    private volatile long moveEvaluationCount = -1L;

    private MoveEvaluationRunner(Builder<Solution_> builder) {
        logIndentation = builder.logIndentation;
        solverScope = builder.solverScope;
        phaseIndex = builder.phaseIndex;
        moveThreadIndex = builder.moveThreadIndex;
        isCPUOverloaded = builder.isCPUOverloaded;
        operationQueue = builder.operationQueue;
        moveQueue = builder.moveQueue;
        resultQueue = builder.resultQueue;
        setupBarrier = builder.setupBarrier;
        assertMoveScoreFromScratch = builder.assertMoveScoreFromScratch;
        assertExpectedUndoMoveScore = builder.assertExpectedUndoMoveScore;
        assertStepScoreFromScratch = builder.assertStepScoreFromScratch;
        assertExpectedStepScore = builder.assertExpectedStepScore;
        assertShadowVariablesAreNotStaleAfterStep = builder.assertShadowVariablesAreNotStaleAfterStep;
    }

    @Override
    public void run() {
        // Stays null if creating the copy fails, so the finally block knows whether there is
        // anything to close.
        InnerScoreDirector<Solution_, Score_> scoreDirector = null;
        var evaluatedMoveCount = 0L;
        try {
            scoreDirector = solverScope.<Score_> getScoreDirector().createChildThreadScoreDirector();
            var moveDirector = scoreDirector.getMoveDirector();
            setupBarrier.await();
            LOGGER.trace("{}            Move thread ({}) started in phase ({}).", logIndentation, moveThreadIndex,
                    phaseIndex);
            // Matches the first step of the phase, numbered 0.
            var stepIndex = 0;
            // The flag is only checked between operations, so an evaluation already started always
            // finishes first.
            while (!Thread.currentThread().isInterrupted()) {
                // Steps first: moves of a newer step are only taken once the step before was applied.
                var operation = operationQueue.poll();
                if (operation != null) {
                    stepIndex = applyStep(moveDirector, (MoveEvaluatorOperation.ApplyStep<Solution_, Score_>) operation);
                    continue;
                }
                MoveEvaluatorOperation.EvaluateMove<Solution_> evaluateMove =
                        moveQueue.pollMoveMatchingStep(moveThreadIndex, stepIndex);
                if (evaluateMove == null) {
                    // Idle polling either gives the processor away or spins without sleeping, so a
                    // new step or move is picked up without delay.
                    if (isCPUOverloaded) {
                        Thread.yield();
                    } else {
                        Thread.onSpinWait();
                    }
                    continue;
                }
                // The move belongs to the solver thread's solution. Every move is evaluated and
                // reported doable: the move API has no doability check, so evaluateDoable has
                // nothing to skip.
                var move = evaluateMove.move().rebase(moveDirector);
                // Computed only when the undo check is on, as a full score calculation costs time.
                var beforeMoveScore = assertExpectedUndoMoveScore ? scoreDirector.calculateScore() : null;
                // executeTemporarily undoes the move, so this copy is back at the step state
                // before the next move.
                var score = moveDirector.executeTemporarily(assertMoveScoreFromScratch
                        ? new ScoreFromScratchAssertingMove<>(move, scoreDirector)
                        : move);
                if (beforeMoveScore != null) {
                    var afterUndoScore = scoreDirector.calculateScore();
                    if (!afterUndoScore.equals(beforeMoveScore)) {
                        throw new IllegalStateException("Undo corruption: the beforeMoveScore (%s) is not the afterUndoScore (%s) after the move (%s) was undone."
                                .formatted(beforeMoveScore.raw(), afterUndoScore.raw(), move));
                    }
                }
                evaluatedMoveCount++;
                // The rebased move, which belongs to this thread's copy, is reported along with
                // the step and move index of the request.
                resultQueue.addMove(moveThreadIndex, evaluateMove.stepIndex(), evaluateMove.moveIndex(), move, score);
            }
        } catch (InterruptedException | BrokenBarrierException e) {
            // The phase ended while waiting; there is nothing to report.
        } catch (Throwable throwable) {
            try {
                // Adding can block, and an interrupt during that wait ends the runner with nothing
                // reported.
                resultQueue.addExceptionThrown(moveThreadIndex, throwable);
            } catch (InterruptedException e) {
                // The phase ended; the solver thread no longer takes results.
            }
        } finally {
            // Set in finally, so the counts exist however the runner ends; volatile makes them
            // visible to the solver thread.
            moveEvaluationCount = evaluatedMoveCount;
            if (scoreDirector != null) {
                scoreCalculationCount = scoreDirector.getCalculationCount();
                scoreDirector.close();
            } else {
                // Without a score director no score was calculated.
                scoreCalculationCount = 0L;
            }
            LOGGER.trace("{}            Move thread ({}) ended in phase ({}).", logIndentation, moveThreadIndex,
                    phaseIndex);
        }
    }

    /**
     * Applies the step on this thread's solution.
     *
     * @return the index of the step that follows
     */
    private int applyStep(MoveDirector<Solution_, Score_> moveDirector,
            MoveEvaluatorOperation.ApplyStep<Solution_, Score_> applyStep) {
        // The step belongs to the solver thread's solution, so it is mapped onto this thread's
        // copy first.
        var step = applyStep.step().rebase(moveDirector);
        // Executed for good, not temporarily, so the copy keeps matching the solver thread's
        // solution.
        moveDirector.execute(step);
        // The score is only calculated when at least one step check is on.
        if (assertExpectedStepScore || assertStepScoreFromScratch || assertShadowVariablesAreNotStaleAfterStep) {
            var scoreDirector = moveDirector.getScoreDirector();
            var score = scoreDirector.calculateScore();
            // Compared with the score the solver thread got after the same step; a difference
            // means the two copies diverged.
            if (assertExpectedStepScore && !score.equals(applyStep.score())) {
                throw new IllegalStateException("Score corruption: the moveThread's score (%s) is not the solverThread's score (%s) after step (%s)."
                        .formatted(score.raw(), applyStep.score().raw(), step));
            }
            if (assertStepScoreFromScratch) {
                scoreDirector.assertWorkingScoreFromScratch(score, step);
            }
            if (assertShadowVariablesAreNotStaleAfterStep) {
                scoreDirector.assertShadowVariablesAreNotStale(score, step);
            }
        }
        return applyStep.stepIndex();
    }

    /**
     * Called by the solver thread; the runner applies the step before it takes another move.
     */
    void enqueueApplyStep(MoveEvaluatorOperation.ApplyStep<Solution_, Score_> applyStep) {
        // BlockingQueue.add throws IllegalStateException instead of waiting when a bounded queue
        // is full.
        operationQueue.add(applyStep);
    }

    /**
     * @return -1 while the runner has not ended
     */
    long getScoreCalculationCount() {
        return scoreCalculationCount;
    }

    long getMoveEvaluationCount() {
        return moveEvaluationCount;
    }

    /**
     * Checks the working score from scratch while the move is applied during its evaluation.
     */
    private record ScoreFromScratchAssertingMove<Solution_, Score_ extends Score<Score_>>(Move<Solution_> move,
            InnerScoreDirector<Solution_, Score_> scoreDirector) implements Move<Solution_> {

        @Override
        public void execute(MutableSolutionView<Solution_> solutionView) {
            // The check runs inside execute, while the move is still applied and before
            // executeTemporarily undoes it.
            move.execute(solutionView);
            scoreDirector.assertWorkingScoreFromScratch(scoreDirector.calculateScore(), move);
        }

        /**
         * Never handed out, so never rebased.
         */
        @Override
        public Move<Solution_> rebase(Lookup lookup) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * A setter that is never called leaves its field null, 0 or false.
     */
    static final class Builder<Solution_> {

        private String logIndentation;
        private SolverScope<Solution_> solverScope;
        private int phaseIndex;
        private int moveThreadIndex;
        private boolean evaluateDoable;
        private boolean isCPUOverloaded;
        private BlockingQueue<MoveEvaluatorOperation> operationQueue;
        private ConcurrentAccessQueue<MoveEvaluatorOperation.EvaluateMove<Solution_>> moveQueue;
        private OrderByMoveIndexBlockingQueue<Solution_> resultQueue;
        private CyclicBarrier setupBarrier;
        private boolean assertMoveScoreFromScratch;
        private boolean assertExpectedUndoMoveScore;
        private boolean assertStepScoreFromScratch;
        private boolean assertExpectedStepScore;
        private boolean assertShadowVariablesAreNotStaleAfterStep;

        Builder<Solution_> setLogIndentation(String logIndentation) {
            this.logIndentation = logIndentation;
            return this;
        }

        /**
         * The runner copies the working solution of the solver scope's score director.
         */
        Builder<Solution_> setSolverScope(SolverScope<Solution_> solverScope) {
            this.solverScope = solverScope;
            return this;
        }

        Builder<Solution_> setPhaseIndex(int phaseIndex) {
            this.phaseIndex = phaseIndex;
            return this;
        }

        /**
         * Also the index of the move queue the runner polls first.
         */
        Builder<Solution_> setMoveThreadIndex(int moveThreadIndex) {
            this.moveThreadIndex = moveThreadIndex;
            return this;
        }

        Builder<Solution_> setEvaluateDoable(boolean evaluateDoable) {
            this.evaluateDoable = evaluateDoable;
            return this;
        }

        /**
         * When true, an idle runner yields its processor instead of spinning.
         */
        Builder<Solution_> setIsCPUOverloaded(boolean isCPUOverloaded) {
            this.isCPUOverloaded = isCPUOverloaded;
            return this;
        }

        Builder<Solution_> setOperationQueue(BlockingQueue<MoveEvaluatorOperation> operationQueue) {
            this.operationQueue = operationQueue;
            return this;
        }

        Builder<Solution_> setMoveQueue(ConcurrentAccessQueue<MoveEvaluatorOperation.EvaluateMove<Solution_>> moveQueue) {
            this.moveQueue = moveQueue;
            return this;
        }

        Builder<Solution_> setResultQueue(OrderByMoveIndexBlockingQueue<Solution_> resultQueue) {
            this.resultQueue = resultQueue;
            return this;
        }

        /**
         * Every runner of the phase waits there once its copy of the solution is made.
         */
        Builder<Solution_> setSetupBarrier(CyclicBarrier setupBarrier) {
            this.setupBarrier = setupBarrier;
            return this;
        }

        Builder<Solution_> setAssertMoveScoreFromScratch(boolean assertMoveScoreFromScratch) {
            this.assertMoveScoreFromScratch = assertMoveScoreFromScratch;
            return this;
        }

        Builder<Solution_> setAssertExpectedUndoMoveScore(boolean assertExpectedUndoMoveScore) {
            this.assertExpectedUndoMoveScore = assertExpectedUndoMoveScore;
            return this;
        }

        Builder<Solution_> setAssertStepScoreFromScratch(boolean assertStepScoreFromScratch) {
            this.assertStepScoreFromScratch = assertStepScoreFromScratch;
            return this;
        }

        Builder<Solution_> setAssertExpectedStepScore(boolean assertExpectedStepScore) {
            this.assertExpectedStepScore = assertExpectedStepScore;
            return this;
        }

        Builder<Solution_> setAssertShadowVariablesAreNotStaleAfterStep(
                boolean assertShadowVariablesAreNotStaleAfterStep) {
            this.assertShadowVariablesAreNotStaleAfterStep = assertShadowVariablesAreNotStaleAfterStep;
            return this;
        }

        /**
         * The score type is not fixed by the builder, so the result has a wildcard score type.
         */
        MoveEvaluationRunner<Solution_, ?> build() {
            return new MoveEvaluationRunner<>(this);
        }
    }
}
