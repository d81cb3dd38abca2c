package ai.timefold.solver.enterprise.core.multithreaded;

import ai.timefold.solver.core.impl.score.director.InnerScore;
import ai.timefold.solver.core.preview.api.move.Move;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Results of the move threads, handed to the solver thread in move index order within the current
 * step, so the multithreaded pick is the same as a single-threaded one. Results of another step are
 * dropped; a move thread's exception is rethrown on the solver thread.
 * Many move threads add, only the solver thread takes.
 */
@NullMarked
final class OrderByMoveIndexBlockingQueue<Solution_> {

    /**
     * Bounded, so a move thread that runs ahead blocks in put until the solver thread takes
     * results, instead of piling them up.
     */
    private final BlockingQueue<MoveResult<Solution_>> innerQueue;
    /**
     * Results that arrived before their turn, by move index. Solver thread only.
     */
    private final Map<Integer, MoveResult<Solution_>> backlog;
    /**
     * Written by the solver thread only; read by the move threads to drop results of older steps early.
     */
    private volatile int filterStepIndex = Integer.MIN_VALUE;
    /**
     * Matches no real move index until the first step starts.
     */
    private int nextMoveIndex = Integer.MIN_VALUE;

    /**
     * @param capacityPerThread the moves a thread can have in play, plus one for an exception
     */
    OrderByMoveIndexBlockingQueue(int moveThreadCount, int capacityPerThread) {
        // Room for every result all move threads can have in play at once, for example 4 threads
        // with a capacity of 3 each give 12.
        innerQueue = new ArrayBlockingQueue<>(moveThreadCount * capacityPerThread);
        backlog = new HashMap<>(moveThreadCount * capacityPerThread);
    }

    /**
     * Must be called before the first move of the step is handed to the move threads.
     */
    void solveThreadOnlyStartNextStep(int stepIndex) {
        // Set first: from here on the move threads drop results of the old step, and inTurn drops
        // those already queued.
        filterStepIndex = stepIndex;
        nextMoveIndex = 0;
        // The backlog can only hold results of the old step, which nobody takes anymore.
        backlog.clear();
    }

    void addMove(int moveThreadIndex, int stepIndex, int moveIndex, Move<Solution_> move, InnerScore<?> score)
            throws InterruptedException {
        // The solver thread already left that step, so nobody takes the result anymore.
        if (stepIndex != filterStepIndex) {
            // Dropping here also keeps stale results from taking up queue capacity that the
            // current step needs.
            return;
        }
        innerQueue.put(new MoveResult<>(moveThreadIndex, stepIndex, moveIndex, move, score, null));
    }

    void addExceptionThrown(int moveThreadIndex, Throwable throwable) throws InterruptedException {
        // The step and move index of -1 are never read, because inTurn checks the throwable before
        // the step filter, so an exception is never dropped.
        innerQueue.put(new MoveResult<>(moveThreadIndex, -1, -1, null, null, throwable));
    }

    /**
     * Blocks until the result with the next move index of the step arrived.
     */
    MoveResult<Solution_> solveThreadOnlyTake() throws InterruptedException {
        var result = backlog.remove(nextMoveIndex);
        // Each taken result is either the next one, held in the backlog, or dropped; keep taking
        // until the next one arrives.
        while (result == null) {
            result = inTurn(innerQueue.take());
        }
        nextMoveIndex++;
        return result;
    }

    /**
     * @return null if the result with the next move index of the step has not arrived yet
     */
    @Nullable
    MoveResult<Solution_> solveThreadOnlyPoll() {
        var result = backlog.remove(nextMoveIndex);
        while (result == null) {
            var arrived = innerQueue.poll();
            if (arrived == null) {
                return null;
            }
            result = inTurn(arrived);
        }
        nextMoveIndex++;
        return result;
    }

    /**
     * @return the result if it is the next one in move index order; else null, after holding it
     *         back for its turn or dropping it as a result of another step
     */
    private @Nullable MoveResult<Solution_> inTurn(MoveResult<Solution_> result) {
        // Rethrown whatever step the exception came from, so a failing move thread always stops
        // the solver thread.
        if (result.throwable != null) {
            throw new IllegalStateException("The move thread with moveThreadIndex (%d) has thrown an exception. Relayed here in the parent thread."
                    .formatted(result.moveThreadIndex), result.throwable);
        }
        if (result.stepIndex != filterStepIndex) {
            return null;
        }
        if (result.moveIndex == nextMoveIndex) {
            return result;
        }
        // A later move index waits here until nextMoveIndex reaches it.
        backlog.put(result.moveIndex, result);
        return null;
    }

    static final class MoveResult<Solution_> {

        private final int moveThreadIndex;
        private final int stepIndex;
        private final int moveIndex;
        private final @Nullable Move<Solution_> move;
        private final @Nullable InnerScore<?> score;
        private final @Nullable Throwable throwable;

        private MoveResult(int moveThreadIndex, int stepIndex, int moveIndex, @Nullable Move<Solution_> move,
                @Nullable InnerScore<?> score, @Nullable Throwable throwable) {
            this.moveThreadIndex = moveThreadIndex;
            this.stepIndex = stepIndex;
            this.moveIndex = moveIndex;
            this.move = move;
            this.score = score;
            this.throwable = throwable;
        }

        int getStepIndex() {
            return stepIndex;
        }

        int getMoveIndex() {
            return moveIndex;
        }

        Move<Solution_> getMove() {
            return move;
        }

        /**
         * Only a doable move is scored.
         */
        boolean isMoveDoable() {
            return score != null;
        }

        InnerScore<?> getScore() {
            return score;
        }
    }
}
