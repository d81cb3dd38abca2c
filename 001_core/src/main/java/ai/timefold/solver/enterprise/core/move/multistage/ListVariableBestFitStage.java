/*
 * Picks, for one value, the position among a given set of entities whose trial move scores
 * highest, and returns that move for the caller to execute. getAcceptedMove asks the evaluator
 * where the value sits now: an unassigned value gets an assign move, and an assigned one gets a
 * change move. Each candidate index is scored with evaluateAndUndo, so the solution is unchanged
 * between trials, and each entity's winner is then compared with the others. Ties keep the
 * earliest candidate, because a later score must be strictly greater to replace the best. rebase
 * maps the value and every entity to their working objects.
 */
package ai.timefold.solver.enterprise.core.move.multistage;

import ai.timefold.solver.core.api.domain.common.Lookup;
import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.preview.api.domain.metamodel.ElementPosition;
import ai.timefold.solver.core.preview.api.domain.metamodel.PlanningListVariableMetaModel;
import ai.timefold.solver.core.preview.api.domain.metamodel.PositionInList;
import ai.timefold.solver.core.preview.api.domain.metamodel.UnassignedElement;
import ai.timefold.solver.core.preview.api.move.Move;
import ai.timefold.solver.core.preview.api.move.builtin.Moves;
import ai.timefold.solver.enterprise.core.api.move.multistage.ListVariableCustomStage;
import ai.timefold.solver.enterprise.core.api.move.multistage.ListVariableMoveEvaluator;

import java.util.Iterator;
import java.util.Objects;
import java.util.stream.StreamSupport;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public record ListVariableBestFitStage<Solution_, Entity_, Value_, Score_ extends Score<Score_>>(Value_ value,
        Iterable<Entity_> entities) implements ListVariableCustomStage<Solution_, Entity_, Value_, Score_> {

    @Override
    public Move<Solution_> getAcceptedMove(
            ListVariableMoveEvaluator<Solution_, Entity_, Value_, Score_> evaluator,
            PlanningListVariableMetaModel<Solution_, Entity_, Value_> listVariableMetaModel) {
        // The iterator is taken once and handed to the helpers, so the entity iterable is walked a
        // single time per call. The empty check here lets the unassigned path call next() without
        // a guard.
        var iterator = entities.iterator();
        if (!iterator.hasNext()) {
            throw new IllegalArgumentException(
                    "Cannot perform a best-fit assignment on value (%s) since the entities iterable (%s) is empty."
                            .formatted(value, entities));
        }
        // The position is read before any trial move, and every trial is undone, so it still
        // describes the value when the final move is built.
        var originalPosition = evaluator.getPosition(value);
        if (originalPosition instanceof PositionInList positionInList) {
            return getBestMoveForAssignedValue(evaluator, listVariableMetaModel, positionInList, iterator);
        } else if (originalPosition instanceof UnassignedElement) {
            return getBestMoveForUnassignedValue(evaluator, listVariableMetaModel, iterator);
        } else {
            throw new IllegalStateException("Impossible State: unknown %s type (%s)."
                    .formatted(ElementPosition.class.getSimpleName(), originalPosition.getClass()));
        }
    }

    private Move<Solution_> getBestMoveForUnassignedValue(
            ListVariableMoveEvaluator<Solution_, Entity_, Value_, Score_> evaluator,
            PlanningListVariableMetaModel<Solution_, Entity_, Value_> listVariableMetaModel, Iterator<Entity_> iterator) {
        // The first entity seeds the best result, which is safe because getAcceptedMove already
        // rejected an empty iterable. Example: with entities A then B, if A's best scores -5 and
        // B's best also scores -5, A is kept, since equal scores fail the greater-than test.
        var bestPosition = getBestPositionInListForUnassignedValueForEntity(evaluator, listVariableMetaModel, iterator.next());
        while (iterator.hasNext()) {
            var candidateBestPosition = getBestPositionInListForUnassignedValueForEntity(evaluator, listVariableMetaModel,
                    iterator.next());
            if (candidateBestPosition.score.compareTo(bestPosition.score) > 0) {
                bestPosition = candidateBestPosition;
            }
        }
        return Moves.assign(listVariableMetaModel, value, bestPosition.positionInList);
    }

    private Move<Solution_> getBestMoveForAssignedValue(
            ListVariableMoveEvaluator<Solution_, Entity_, Value_, Score_> evaluator,
            PlanningListVariableMetaModel<Solution_, Entity_, Value_> listVariableMetaModel, PositionInList positionInList,
            Iterator<Entity_> iterator) {
        // Starts as null rather than from the first entity, because an entity may yield no
        // candidate: the value's own entity, when the value is the only element in its list.
        BestPositionInList<Score_> bestPosition = null;
        while (iterator.hasNext()) {
            var candidateBestPosition =
                    getBestPositionInListForAssignedValueForEntity(evaluator, listVariableMetaModel, iterator.next(),
                            positionInList);
            // A skipped entity adds nothing; if every entity is skipped, the check after the loop
            // fails.
            if (candidateBestPosition == null) {
                continue;
            }
            if (bestPosition == null
                    || candidateBestPosition.score.compareTo(bestPosition.score) > 0) {
                bestPosition = candidateBestPosition;
            }
        }
        // Reached when no entity offered a position, for example when the only entity given is the
        // one holding the value and its list has a single element.
        if (bestPosition == null) {
            throw new IllegalStateException("Impossible State: no possible move for assigned value (%s) found."
                    .formatted(value));
        }
        // The change move goes from the value's current position to the winning one, which may be
        // in the same entity or in another.
        return Moves.change(listVariableMetaModel, positionInList, bestPosition.positionInList);
    }

    /**
     * Pairs a candidate position with the score its trial move produced, so results from different
     * entities can be compared.
     */
    private record BestPositionInList<Score_ extends Score<Score_>>(PositionInList positionInList, Score_ score) {
    }

    @Nullable
    private BestPositionInList<Score_>
            getBestPositionInListForAssignedValueForEntity(
                    ListVariableMoveEvaluator<Solution_, Entity_, Value_, Score_> evaluator,
                    PlanningListVariableMetaModel<Solution_, Entity_, Value_> listVariableMetaModel, Entity_ entity,
                    PositionInList valuePositionInList) {
        // Entity identity (==), not equals, decides whether the value is moving within its own
        // list, and that changes which indices are valid.
        return entity == valuePositionInList.entity()
                ? getBestPositionInListForAssignedValueForSameEntity(evaluator, listVariableMetaModel, valuePositionInList)
                : getBestPositionInListForAssignedValueForDifferentEntity(evaluator, listVariableMetaModel, entity,
                        valuePositionInList);
    }

    @Nullable
    private BestPositionInList<Score_>
            getBestPositionInListForAssignedValueForSameEntity(
                    ListVariableMoveEvaluator<Solution_, Entity_, Value_, Score_> evaluator,
                    PlanningListVariableMetaModel<Solution_, Entity_, Value_> listVariableMetaModel,
                    PositionInList valuePositionInList) {
        Entity_ entity = (Entity_) valuePositionInList.entity();
        // This 0 is replaced by the first index that gets evaluated, because bestScore starts as
        // null.
        var bestIndex = 0;
        var listSize = evaluator.getListValues(entity).size();
        if (listSize == 0) { // This is an assigned value; this should be impossible unless our state supply is broken.
            throw new IllegalStateException("Impossible state: the list for entity (%s) is empty.".formatted(entity));
        }
        if (listSize == 1) { // A range that goes from zero... to zero. There are no other values.
            // Returning null lets the caller skip this entity instead of building a move that
            // leaves the value where it is.
            return null;
        }
        Score_ bestScore = null;
        // Only indices below listSize are tried, because the value already occupies a slot in this
        // list and moving it inside the same list does not lengthen it. Example: in a list of size
        // 3 with the value at index 1, indices 0 and 2 are tried.
        for (var i = 0; i < listSize; i++) {
            if (i == valuePositionInList.index()) { // It is already here, so we skip it.
                continue;
            }
            var score = evaluator.evaluateAndUndo(Moves.change(listVariableMetaModel, valuePositionInList,
                    ElementPosition.of(entity, i)));
            if (bestScore == null || score.compareTo(bestScore) > 0) {
                bestScore = score;
                bestIndex = i;
            }
        }
        // requireNonNull holds because listSize is at least 2 here, so at least one index other
        // than the value's own is evaluated.
        return new BestPositionInList<>(ElementPosition.of(entity, bestIndex), Objects.requireNonNull(bestScore));
    }

    private BestPositionInList<Score_>
            getBestPositionInListForAssignedValueForDifferentEntity(
                    ListVariableMoveEvaluator<Solution_, Entity_, Value_, Score_> evaluator,
                    PlanningListVariableMetaModel<Solution_, Entity_, Value_> listVariableMetaModel, Entity_ entity,
                    PositionInList valuePositionInList) {
        var bestIndex = 0;
        // The size is read before any trial, and each trial is undone, so it stays valid for the
        // whole loop.
        var listSize = evaluator.getListValues(entity).size();
        // The loop below runs at least once, even for an empty list (index 0 only), so bestScore
        // is always set and this method never returns null.
        Score_ bestScore = null;
        for (var i = 0; i <= listSize; i++) { // Include the very end so that we can add it at the end.
            // Example: a target list of size 2 is tried at indices 0, 1 and 2. If 1 and 2 tie for
            // best, 1 is kept.
            var score = evaluator.evaluateAndUndo(Moves.change(listVariableMetaModel, valuePositionInList,
                    ElementPosition.of(entity, i)));
            if (bestScore == null || score.compareTo(bestScore) > 0) {
                bestScore = score;
                bestIndex = i;
            }
        }
        return new BestPositionInList<>(ElementPosition.of(entity, bestIndex), Objects.requireNonNull(bestScore));
    }

    private BestPositionInList<Score_>
            getBestPositionInListForUnassignedValueForEntity(
                    ListVariableMoveEvaluator<Solution_, Entity_, Value_, Score_> evaluator,
                    PlanningListVariableMetaModel<Solution_, Entity_, Value_> listVariableMetaModel, Entity_ entity) {
        var bestIndex = 0;
        var listSize = evaluator.getListValues(entity).size();
        // Index 0 is scored before the loop, so the result always exists. The loop then tries
        // every later index up to and including listSize, the append position. Example: a list of
        // size 2 gives trials at 0, 1 and 2.
        var bestScore = evaluator.evaluateAndUndo(Moves.assign(listVariableMetaModel, value, entity, 0));
        for (var i = 1; i <= listSize; i++) {
            var score = evaluator.evaluateAndUndo(Moves.assign(listVariableMetaModel, value, entity, i));
            if (score.compareTo(bestScore) > 0) {
                bestScore = score;
                bestIndex = i;
            }
        }
        return new BestPositionInList<>(ElementPosition.of(entity, bestIndex), bestScore);
    }

    @Override
    public ListVariableCustomStage<Solution_, Entity_, Value_, Score_> rebase(Lookup lookup) {
        // The value and each entity are looked up as working objects, and the entities are
        // collected into a new list for the rebased stage.
        return new ListVariableBestFitStage<>(lookup.lookUpWorkingObject(value),
                StreamSupport.stream(entities.spliterator(), false).map(lookup::lookUpWorkingObject).toList());
    }
}
