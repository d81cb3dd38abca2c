/*
 * Checks that the multithreaded construction heuristic decider picks the same step for every visit
 * whether it runs one move thread or several, and that an exception thrown on a move thread
 * reaches the solver thread. construct() calls phaseStarted, then makes one step per visit: it
 * builds all assign moves for that visit, lets decideNextStep choose one through BestScoreForager,
 * applies the chosen move with the Routes move director, and records it. It calls phaseEnded at
 * the end. The forager also asserts that move scopes arrive in move index order. Without that,
 * several threads could return the same best score but a different tie winner.
 */
package ai.timefold.solver.enterprise.core.multithreaded;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalStateException;

import ai.timefold.solver.core.api.score.SimpleScore;
import ai.timefold.solver.core.config.solver.EnvironmentMode;
import ai.timefold.solver.core.impl.constructionheuristic.decider.forager.ConstructionHeuristicForager;
import ai.timefold.solver.core.impl.constructionheuristic.scope.ConstructionHeuristicMoveScope;
import ai.timefold.solver.core.impl.constructionheuristic.scope.ConstructionHeuristicPhaseScope;
import ai.timefold.solver.core.impl.constructionheuristic.scope.ConstructionHeuristicStepScope;
import ai.timefold.solver.core.preview.api.move.Move;
import ai.timefold.solver.core.preview.api.move.builtin.Moves;
import ai.timefold.solver.enterprise.core.testdomain.Routes;
import ai.timefold.solver.enterprise.core.testdomain.Routes.Plan;
import ai.timefold.solver.enterprise.core.testdomain.Routes.Visit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

class MultiThreadedConstructionHeuristicDeciderTest {

    /**
     * Keeps the best score, the first of equal ones, and checks that moves come in move index order.
     */
    private static final class BestScoreForager implements ConstructionHeuristicForager<Plan> {

        /**
         * Holds only the current step's scopes. pickMove empties it so the next step starts again
         * at move index 0.
         */
        private final List<ConstructionHeuristicMoveScope<Plan>> moveScopes = new ArrayList<>();

        @Override
        public void addMove(ConstructionHeuristicMoveScope<Plan> moveScope) {
            // The i-th scope added must carry move index i, so the decider has to deliver results
            // in order even when threads finish out of order.
            assertThat(moveScope.getMoveIndex()).isEqualTo(moveScopes.size());
            moveScopes.add(moveScope);
        }

        @Override
        public boolean isQuitEarly() {
            // Never quitting early makes the forager see every move of a step before pickMove.
            return false;
        }

        @Override
        public ConstructionHeuristicMoveScope<Plan> pickMove(ConstructionHeuristicStepScope<Plan> stepScope) {
            ConstructionHeuristicMoveScope<Plan> picked = null;
            for (var moveScope : moveScopes) {
                // The strict comparison keeps the earliest of equal scores: for scores -10, -5, -5
                // the move at index 1 wins. If no move was added, the result is null.
                if (picked == null || score(moveScope) > score(picked)) {
                    picked = moveScope;
                }
            }
            moveScopes.clear();
            return picked;
        }

        private static long score(ConstructionHeuristicMoveScope<Plan> moveScope) {
            // The cast holds because Routes always scores with SimpleScore.
            return ((SimpleScore) moveScope.getScore().raw()).score();
        }
    }

    /**
     * Every position of every vehicle's list for the visit.
     */
    private static List<Move<Plan>> assignMoves(Routes routes, Visit visit) {
        var moves = new ArrayList<Move<Plan>>();
        for (var vehicle : routes.getWorkingSolution().vehicles()) {
            // The `<=` includes the position after the last visit, so a vehicle with 2 visits
            // gives 3 moves (indexes 0, 1, 2) and an empty vehicle gives 1.
            for (var index = 0; index <= vehicle.visits.size(); index++) {
                moves.add(Moves.assign(Routes.LIST.getVariableMetaModel(), visit, vehicle, index));
            }
        }
        return moves;
    }

    private static MultiThreadedConstructionHeuristicDecider<Plan> decider(int moveThreadCount) {
        var decider = new MultiThreadedConstructionHeuristicDecider<>("", phaseScope -> false, new BestScoreForager(),
                Executors.defaultThreadFactory(), moveThreadCount, 2);
        // The move threads check their step scores and undos.
        decider.enableAssertions(EnvironmentMode.FULL_ASSERT);
        return decider;
    }

    /**
     * Assigns every visit, one per step, as the host's phase does; returns the steps and the result.
     */
    private static List<String> construct(int moveThreadCount) {
        // A's depot is at 0 and B's at 100. The nine visits start unassigned and get steps in this
        // listed order.
        var routes = new Routes().vehicle("A", 0).vehicle("B", 100).visits(50, 40, 60, 10, 90, 30, 70, 20, 80);
        var decider = decider(moveThreadCount);
        var phaseScope = new ConstructionHeuristicPhaseScope<>(routes.solverScope(0L), 0);
        decider.phaseStarted(phaseScope);
        var steps = new ArrayList<String>();
        for (var visit : routes.getWorkingSolution().visits()) {
            // The step index equals the number of steps already made, so the i-th visit is step i.
            var stepScope = new ConstructionHeuristicStepScope<>(phaseScope, steps.size());
            decider.decideNextStep(stepScope, assignMoves(routes, visit).iterator());
            // decideNextStep only chooses the move. Applying it here lets the next visit's moves
            // and scores see the updated lists.
            routes.getMoveDirector().execute(stepScope.getStep());
            steps.add(stepScope.getStep() + " " + stepScope.getScore().raw());
        }
        decider.phaseEnded(phaseScope);
        // The final layout goes last, so the comparison in the test also covers the end state.
        steps.add(routes.toString());
        return steps;
    }

    @Test
    void severalMoveThreadsPickTheSameMovesAsOne() {
        var steps = construct(1);
        // Each unassigned visit costs 1000, so every step assigns its visit. v90 ends on B, whose
        // depot at 100 is only 10 away.
        assertThat(steps).last().isEqualTo("A[v10, v20, v30, v40, v50, v60, v70, v80] B[v90]");
        // Three threads must give the identical list of moves and scores plus the same final
        // layout.
        assertThat(construct(3)).isEqualTo(steps);
    }

    @Test
    void moveThreadExceptionReachesTheSolverThread() {
        // A single vehicle with an empty list, and one unassigned visit v10.
        var routes = new Routes().vehicle("A", 0).visits(10);
        var decider = decider(2);
        var phaseScope = new ConstructionHeuristicPhaseScope<>(routes.solverScope(0L), 0);
        decider.phaseStarted(phaseScope);
        // No index 1 in an empty list.
        var move = Moves.<Plan, Object, Visit> assign(Routes.LIST.getVariableMetaModel(), routes.visit(10),
                routes.vehicle("A"), 1);
        var stepScope = new ConstructionHeuristicStepScope<>(phaseScope, 0);
        // The move thread's IndexOutOfBoundsException comes back as the cause of an
        // IllegalStateException thrown by decideNextStep.
        assertThatIllegalStateException()
                .isThrownBy(() -> decider.decideNextStep(stepScope, List.of(move).iterator()))
                .withMessageContaining("has thrown an exception. Relayed here in the parent thread.")
                .withCauseInstanceOf(IndexOutOfBoundsException.class);
        // The failure is reported to the decider. The parent's plan must still show A empty, so
        // the failed move did not change the solver thread's lists.
        decider.solvingError(phaseScope.getSolverScope(), new IllegalStateException());
        assertThat(routes).hasToString("A[]");
    }
}
