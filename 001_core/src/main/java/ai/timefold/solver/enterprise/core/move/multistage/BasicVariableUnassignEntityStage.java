package ai.timefold.solver.enterprise.core.move.multistage;

import ai.timefold.solver.core.api.domain.common.Lookup;
import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.preview.api.domain.metamodel.PlanningVariableMetaModel;
import ai.timefold.solver.core.preview.api.move.Move;
import ai.timefold.solver.core.preview.api.move.builtin.Moves;
import ai.timefold.solver.enterprise.core.api.move.multistage.BasicVariableCustomStage;
import ai.timefold.solver.enterprise.core.api.move.multistage.BasicVariableMoveEvaluator;

import org.jspecify.annotations.NullMarked;

/**
 * Stage that sets the basic variable of one entity to null. The evaluator gives no read access,
 * so an entity that is already unassigned is not told apart.
 */
@NullMarked
public record BasicVariableUnassignEntityStage<Solution_, Entity_, Value_, Score_ extends Score<Score_>>(Entity_ entity)
        implements BasicVariableCustomStage<Solution_, Entity_, Value_, Score_> {

    @Override
    public Move<Solution_> getAcceptedMove(BasicVariableMoveEvaluator<Solution_, Score_> evaluator,
            PlanningVariableMetaModel<Solution_, Entity_, Value_> planningVariableMetaModel) {
        // Nothing is evaluated, so this move is returned whatever its score.
        return Moves.change(planningVariableMetaModel, entity, null);
    }

    @Override
    public BasicVariableCustomStage<Solution_, Entity_, Value_, Score_> rebase(Lookup lookup) {
        // Only the entity needs looking up; a null value has nothing to rebase.
        return new BasicVariableUnassignEntityStage<>(lookup.lookUpWorkingObject(entity));
    }
}
