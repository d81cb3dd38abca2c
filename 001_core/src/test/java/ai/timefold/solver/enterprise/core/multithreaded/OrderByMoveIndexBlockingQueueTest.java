/*
 * Checks that the queue gives results to the solver thread strictly in move index order for the
 * current step. It holds back later indexes until the missing earlier ones arrive. It drops
 * results of an older step, whether they came before or after the next step started. In addMove
 * the second argument is the step index and the third is the move index.
 */
package ai.timefold.solver.enterprise.core.multithreaded;

import static org.assertj.core.api.Assertions.assertThat;

import ai.timefold.solver.core.api.score.SimpleScore;
import ai.timefold.solver.core.impl.score.director.InnerScore;
import ai.timefold.solver.core.preview.api.move.Move;
import ai.timefold.solver.core.preview.api.move.builtin.Moves;
import ai.timefold.solver.enterprise.core.testdomain.Routes;
import ai.timefold.solver.enterprise.core.testdomain.Routes.Plan;

import org.junit.jupiter.api.Test;

class OrderByMoveIndexBlockingQueueTest {

    /**
     * Unassign moves that differ only by index, so each assertion can tell which result came out.
     */
    private static Move<Plan> move(int index) {
        return Moves.unassign(Routes.LIST.getVariableMetaModel(), "A", index);
    }

    @Test
    void resultsComeInMoveIndexOrderAndOlderStepsAreDropped() throws InterruptedException {
        var queue = new OrderByMoveIndexBlockingQueue<Plan>(2, 3);
        var score = new InnerScore<>(SimpleScore.of(-1L));
        // The step must be started before results for it are accepted.
        queue.solveThreadOnlyStartNextStep(0);
        queue.addMove(0, 0, 2, move(2), score);
        queue.addMove(1, 0, 1, move(1), score);
        // Indexes 2 and 1 have arrived, but poll still returns null because index 0 is missing.
        assertThat(queue.solveThreadOnlyPoll()).isNull();
        queue.addMove(1, 0, 0, move(0), score);
        // Once index 0 arrives, take returns 0 and then the held-back 1.
        assertThat(queue.solveThreadOnlyTake().getMove()).isEqualTo(move(0));
        assertThat(queue.solveThreadOnlyTake().getMove()).isEqualTo(move(1));
        assertThat(queue.solveThreadOnlyPoll().getMove()).isEqualTo(move(2));

        // A result of step 0 that came before step 1 started, and one that came after.
        queue.addMove(0, 0, 3, move(3), score);
        // From here on, only step 1 results may come out: move(3) arrived while step 0 was
        // current, and move(4) arrives after step 1 started.
        queue.solveThreadOnlyStartNextStep(1);
        queue.addMove(0, 0, 0, move(4), score);
        queue.addMove(1, 1, 0, move(5), score);
        var result = queue.solveThreadOnlyTake();
        assertThat(result.getStepIndex()).isEqualTo(1);
        assertThat(result.getMove()).isEqualTo(move(5));
        // Neither step 0 result is left in the queue.
        assertThat(queue.solveThreadOnlyPoll()).isNull();
    }
}
