/*
 * Checks multistage list-variable moves on the Routes test domain. A selector built from a config
 * naming a stage provider class yields moves whose stages, an unassign and then a best fit of the
 * same visit, each pick their own step by scoring candidates. An executed move replays what it
 * did, while a move rebased before execution decides again on the other solution. Further tests
 * cover the factory's refusals and the best-fit and unassign stages for list and basic variables,
 * including their error cases.
 */
package ai.timefold.solver.enterprise.core.move.multistage;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;
import static org.assertj.core.api.Assertions.assertThatIllegalStateException;

import ai.timefold.solver.core.api.score.SimpleScore;
import ai.timefold.solver.core.config.heuristic.selector.common.SelectionCacheType;
import ai.timefold.solver.core.config.heuristic.selector.move.generic.list.ListMultistageMoveSelectorConfig;
import ai.timefold.solver.core.impl.heuristic.HeuristicConfigPolicy;
import ai.timefold.solver.core.impl.localsearch.scope.LocalSearchPhaseScope;
import ai.timefold.solver.core.preview.api.domain.metamodel.ElementPosition;
import ai.timefold.solver.core.preview.api.domain.metamodel.PlanningListVariableMetaModel;
import ai.timefold.solver.core.preview.api.domain.metamodel.PlanningVariableMetaModel;
import ai.timefold.solver.core.preview.api.move.builtin.Moves;
import ai.timefold.solver.enterprise.core.api.move.multistage.BasicVariableCustomStage;
import ai.timefold.solver.enterprise.core.api.move.multistage.BasicVariableMoveEvaluator;
import ai.timefold.solver.enterprise.core.api.move.multistage.ListVariableCustomStage;
import ai.timefold.solver.enterprise.core.api.move.multistage.ListVariableStageProvider;
import ai.timefold.solver.enterprise.core.testdomain.Routes;
import ai.timefold.solver.enterprise.core.testdomain.Routes.Plan;
import ai.timefold.solver.enterprise.core.testdomain.Routes.Vehicle;
import ai.timefold.solver.enterprise.core.testdomain.Routes.Visit;

import java.util.List;
import java.util.Map;
import java.util.random.RandomGenerator;

import org.junit.jupiter.api.Test;

class ListVariableMultistageMoveTest {

    /**
     * Built from the Routes solution descriptor and passed to every factory call here.
     */
    private static final HeuristicConfigPolicy<Plan> CONFIG_POLICY = new HeuristicConfigPolicy<>(Routes.SOLUTION);
    private static final PlanningListVariableMetaModel<Plan, Vehicle, Visit> META = Routes.LIST.getVariableMetaModel();

    /**
     * Unassigns a visit drawn with the working random, then best-fits it back.
     */
    public static class UnassignAndBestFit implements ListVariableStageProvider<Plan, Vehicle, Visit, SimpleScore> {

        /**
         * Set by initialize and read by createStages, so initialize must run before stages are
         * created.
         */
        private Plan plan;

        @Override
        public void initialize(Plan plan) {
            this.plan = plan;
        }

        @Override
        public List<ListVariableCustomStage<Plan, Vehicle, Visit, SimpleScore>> createStages(RandomGenerator random) {
            // Draws an index in [0, size); with two visits it is 0 or 1.
            var visit = plan.visits().get(random.nextInt(plan.visits().size()));
            // Both stages target the same visit, and unassigning first lets the best fit place it
            // anywhere, including back on its old route.
            return List.of(ListVariableCustomStage.unassign(visit),
                    ListVariableCustomStage.bestFit(visit, plan.vehicles()));
        }
    }

    private static ListMultistageMoveSelectorConfig config() {
        var config = new ListMultistageMoveSelectorConfig();
        // The config carries only the provider class; everything else keeps its defaults.
        config.setStageProviderClass(UnassignAndBestFit.class);
        return config;
    }

    @Test
    void movesFromTheFactoryBestFitReplayAndRebase() {
        // v10 comes first, so Random(0).nextInt(2) == 1 draws v20.
        var routes = new Routes().visits(10, 20).vehicle("A", 0, 20, 10).vehicle("B", 100);
        var selector = new ListVariableMultistageMoveSelectorFactory<Plan>(config())
                .buildMoveSelector(CONFIG_POLICY, SelectionCacheType.JUST_IN_TIME, true);
        // Starting the phase gives the selector the solver scope's working random, seeded 0.
        selector.phaseStarted(new LocalSearchPhaseScope<>(routes.solverScope(0L), 0));
        var moves = selector.iterator();
        var move = moves.next();
        // Each next() builds a new move.
        assertThat(moves.next()).isNotSameAs(move);
        assertThat(move).hasToString("ListVariableMultistageMove([ListVariableUnassignValueStage[value=v20], "
                + "ListVariableBestFitStage[value=v20, entities=[A, B]]])");

        // On this other solution, B is nearest to v20.
        var other = new Routes().visits(10, 20).vehicle("A", 0, 20, 10).vehicle("B", 15);
        var otherAgain = other.createChildThreadScoreDirector();
        // Rebased before any execution, so it carries the stages and not their choices.
        var unexecutedRebase = move.rebase(other.getMoveDirector());

        // Scored as the host does, while the stages score their own candidates inside it.
        assertThat(routes.getMoveDirector().executeTemporarily(move).raw()).isEqualTo(SimpleScore.of(-20L));
        assertThat(routes).hasToString("A[v20, v10] B[]");
        // Real execution unassigns v20 and best fit puts it back after v10 on A.
        routes.getMoveDirector().execute(move);
        assertThat(routes).hasToString("A[v10, v20] B[]");

        // An executed move replays its moves; one rebased before execution decides anew.
        otherAgain.getMoveDirector().execute(move.rebase(otherAgain.getMoveDirector()));
        assertThat(otherAgain).hasToString("A[v10, v20] B[]");
        other.getMoveDirector().execute(unexecutedRebase);
        // The unexecuted rebase decided on its own solution and chose B.
        assertThat(other).hasToString("A[v10] B[v20]");
    }

    @Test
    void factoryRefusesOriginalOrCachedSelection() {
        var factory = new ListVariableMultistageMoveSelectorFactory<Plan>(config());
        // The selector must be random (the third argument) and just in time; STEP caching is
        // refused.
        assertThatIllegalArgumentException()
                .isThrownBy(() -> factory.buildMoveSelector(CONFIG_POLICY, SelectionCacheType.JUST_IN_TIME, false))
                .withMessage("Original selection is not supported for ListMultistageMoveSelectorConfig.");
        assertThatIllegalArgumentException()
                .isThrownBy(() -> factory.buildMoveSelector(CONFIG_POLICY, SelectionCacheType.STEP, true))
                .withMessage("Caching is not supported for ListMultistageMoveSelectorConfig.");
    }

    @Test
    void bestFitBranches() {
        // A holds v30, v10, v20; B holds v90, v45; C holds v50; D is empty; v60 starts unassigned.
        var routes = new Routes().vehicle("A", 0, 30, 10, 20).vehicle("B", 100, 90, 45).vehicle("C", 50, 50)
                .vehicle("D", 50).visits(60);
        // Scores each candidate move through the routes' move director.
        var evaluator = new DefaultListVariableMoveEvaluator<>(routes.getMoveDirector(), routes, Routes.LIST);
        var a = routes.vehicle("A");
        var b = routes.vehicle("B");
        // Assigned, own list: any index but its own, up to the shortened list's end.
        assertThat(ListVariableCustomStage.<Plan, Vehicle, Visit, SimpleScore> bestFit(routes.visit(30), List.of(a))
                .getAcceptedMove(evaluator, META))
                .isEqualTo(Moves.change(META, ElementPosition.of(a, 0), ElementPosition.of(a, 2)));
        // Assigned, other list: up to its end.
        assertThat(ListVariableCustomStage.<Plan, Vehicle, Visit, SimpleScore> bestFit(routes.visit(45), List.of(b, a))
                .getAcceptedMove(evaluator, META))
                .isEqualTo(Moves.change(META, ElementPosition.of(b, 1), ElementPosition.of(a, 3)));
        // Unassigned: equal scores keep the first position.
        assertThat(ListVariableCustomStage.<Plan, Vehicle, Visit, SimpleScore>
                bestFit(routes.visit(60), List.of(routes.vehicle("C"), routes.vehicle("D")))
                .getAcceptedMove(evaluator, META))
                .isEqualTo(Moves.assign(META, routes.visit(60), routes.vehicle("C"), 1));
        // Scoring the candidates left the solution unchanged.
        assertThat(routes).hasToString("A[v30, v10, v20] B[v90, v45] C[v50] D[]");

        // v50 is alone on C, so the shortened list is empty and its only index, 0, is its own
        // position: no candidate is left.
        assertThatIllegalStateException()
                .isThrownBy(() -> ListVariableCustomStage.<Plan, Vehicle, Visit, SimpleScore>
                        bestFit(routes.visit(50), List.of(routes.vehicle("C"))).getAcceptedMove(evaluator, META))
                .withMessage("Impossible State: no possible move for assigned value (v50) found.");
        // An empty entity list is refused before any scoring.
        assertThatIllegalArgumentException()
                .isThrownBy(() -> ListVariableCustomStage.<Plan, Vehicle, Visit, SimpleScore>
                        bestFit(routes.visit(50), List.of()).getAcceptedMove(evaluator, META))
                .withMessage("Cannot perform a best-fit assignment on value (v50) since the entities iterable ([]) is empty.");
        // Unassign refuses a visit that is already unassigned.
        assertThatIllegalStateException()
                .isThrownBy(() -> ListVariableCustomStage.<Plan, Vehicle, Visit, SimpleScore> unassign(routes.visit(60))
                        .getAcceptedMove(evaluator, META))
                .withMessage("Cannot unassign already unassigned value (v60).");
    }

    @Test
    void basicStagesPickTheBestValueAndRebase() {
        var routes = new Routes().visits(10).vehicle("A", 0).vehicle("B", 5).vehicle("C", 15);
        var visit = routes.visit(10);
        var vehicles = routes.getWorkingSolution().vehicles();
        // The same instance is used in every move, so the map keys match the moves the stages
        // build.
        PlanningVariableMetaModel<Plan, Visit, Vehicle> meta = new PlanningVariableMetaModel<>() {
        };
        // A scores -10, B and C tie at -5; best fit picks B, the first of the tied values in list
        // order.
        var scores = Map.of(Moves.change(meta, visit, vehicles.get(0)), SimpleScore.of(-10L),
                Moves.change(meta, visit, vehicles.get(1)), SimpleScore.of(-5L),
                Moves.change(meta, visit, vehicles.get(2)), SimpleScore.of(-5L));
        BasicVariableMoveEvaluator<Plan, SimpleScore> evaluator = scores::get;

        var bestFit = BasicVariableCustomStage.<Plan, Visit, Vehicle, SimpleScore> bestFit(visit, vehicles);
        assertThat(bestFit.getAcceptedMove(evaluator, meta)).isEqualTo(Moves.change(meta, visit, vehicles.get(1)));
        var unassign = BasicVariableCustomStage.<Plan, Visit, Vehicle, SimpleScore> unassign(visit);
        // For a basic variable, unassigning is a change to null.
        assertThat(unassign.getAcceptedMove(evaluator, meta)).isEqualTo(Moves.change(meta, visit, null));
        assertThatIllegalArgumentException()
                .isThrownBy(() -> BasicVariableCustomStage.<Plan, Visit, Vehicle, SimpleScore> bestFit(visit, List.of())
                        .getAcceptedMove(evaluator, meta))
                .withMessage("Cannot perform a best-fit assignment on entity (v10) since the values iterable ([]) is empty.");

        // Rebasing onto the copy swaps in the copy's visit and vehicles; stages are compared by
        // equality.
        var copy = routes.createChildThreadScoreDirector();
        assertThat(bestFit.rebase(copy)).isEqualTo(new BasicVariableBestFitStage<>(copy.visit(10),
                List.of(copy.vehicle("A"), copy.vehicle("B"), copy.vehicle("C"))));
        assertThat(unassign.rebase(copy)).isEqualTo(new BasicVariableUnassignEntityStage<>(copy.visit(10)));
    }
}
