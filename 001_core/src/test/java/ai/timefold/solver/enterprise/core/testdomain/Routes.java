/*
 * Builder calls (visits, vehicle, visit) fill one Plan and one id map that both vehicles and
 * visits share. visit() creates each visit once and reuses it after that. Score calculation, the
 * list variable state queries and the child copies all work directly on the plan's live lists. A
 * child copy rebuilds the same ids, so lookUpWorkingObject can map any object to the copy's object
 * with the same id. Supplies other than the list variable state are created on first demand and
 * cached per demand.
 */
package ai.timefold.solver.enterprise.core.testdomain;

import ai.timefold.solver.core.api.score.SimpleScore;
import ai.timefold.solver.core.impl.domain.solution.descriptor.SolutionDescriptor;
import ai.timefold.solver.core.impl.domain.variable.ListVariableStateDemand;
import ai.timefold.solver.core.impl.domain.variable.ListVariableStateSupply;
import ai.timefold.solver.core.impl.domain.variable.descriptor.ListVariableDescriptor;
import ai.timefold.solver.core.impl.domain.variable.supply.Demand;
import ai.timefold.solver.core.impl.domain.variable.supply.Supply;
import ai.timefold.solver.core.impl.domain.variable.supply.SupplyManager;
import ai.timefold.solver.core.impl.heuristic.selector.entity.EntitySelector;
import ai.timefold.solver.core.impl.heuristic.selector.list.ElementDestinationSelector;
import ai.timefold.solver.core.impl.heuristic.selector.value.IterableValueSelector;
import ai.timefold.solver.core.impl.move.MoveDirector;
import ai.timefold.solver.core.impl.score.director.InnerScore;
import ai.timefold.solver.core.impl.score.director.InnerScoreDirector;
import ai.timefold.solver.core.impl.solver.scope.SolverScope;
import ai.timefold.solver.core.preview.api.domain.metamodel.ElementPosition;
import ai.timefold.solver.core.preview.api.domain.metamodel.UnassignedElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

/**
 * Plays the solver for tests: a tiny list problem (vehicles on a line, each with a list of visits)
 * and the score director over it, which is also its list variable supply and supply manager.
 * Score: minus the route lengths from each depot, minus 1000 per unassigned visit. Objects are
 * looked up by id, so a copy maps to another copy.
 */
public final class Routes implements InnerScoreDirector<Routes.Plan, SimpleScore>,
        ListVariableStateSupply<Routes.Plan, Routes.Vehicle, Routes.Visit>, SupplyManager {

    public static final class Visit {
        /**
         * Also the id-map key; its form is "v" plus x.
         */
        public final String id;
        public final int x;

        Visit(String id, int x) {
            this.id = id;
            this.x = x;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public static final class Vehicle {
        public final String id;
        public final int x;
        /**
         * The list variable itself. Moves change it in place, and LIST reads this list.
         */
        public final List<Visit> visits = new ArrayList<>();

        Vehicle(String id, int x) {
            this.id = id;
            this.x = x;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public record Plan(List<Vehicle> vehicles, List<Visit> visits) {
    }

    public static final ListVariableDescriptor<Plan> LIST =
            new ListVariableDescriptor<>(Vehicle.class, vehicle -> ((Vehicle) vehicle).visits);
    public static final SolutionDescriptor<Plan> SOLUTION = new SolutionDescriptor<>(LIST, Plan::vehicles);

    private final Plan plan = new Plan(new ArrayList<>(), new ArrayList<>());
    private final Map<String, Object> idMap = new HashMap<>();
    /**
     * Caches externalized supplies per demand. The list variable state demand is never stored
     * here.
     */
    private final Map<Demand<?>, Supply> supplyMap = new HashMap<>();
    private final MoveDirector<Plan, SimpleScore> moveDirector = new MoveDirector<>(this);
    /**
     * Counts both calculateScore calls and explicit increments.
     */
    private long calculationCount = 0L;

    /**
     * Adds visits (id "v" + x) that no vehicle has yet.
     */
    public Routes visits(int... xs) {
        for (var x : xs) {
            // An x seen before reuses its visit, so duplicates add nothing.
            visit(x);
        }
        return this;
    }

    public Routes vehicle(String id, int x, int... visitXs) {
        var vehicle = new Vehicle(id, x);
        for (var visitX : visitXs) {
            // Creates the visit or reuses it, then places it in this vehicle's list.
            vehicle.visits.add(visit(visitX));
        }
        // Vehicles keep call order, which is the order used in toString and in the scans below.
        plan.vehicles().add(vehicle);
        idMap.put(id, vehicle);
        return this;
    }

    public Visit visit(int x) {
        // The visit is created and appended to plan.visits only on the first call for an id; later
        // calls return the same object.
        return (Visit) idMap.computeIfAbsent("v" + x, id -> {
            var visit = new Visit(id, x);
            plan.visits().add(visit);
            return visit;
        });
    }

    public Vehicle vehicle(String id) {
        // Returns null for an unknown id.
        return (Vehicle) idMap.get(id);
    }

    public SolverScope<Plan> solverScope(long seed) {
        var solverScope = new SolverScope<Plan>();
        solverScope.setScoreDirector(this);
        // A fixed seed makes the random selection repeatable.
        solverScope.setWorkingRandom(new Random(seed));
        return solverScope;
    }

    public ElementDestinationSelector<Plan> destinationSelector() {
        // Listed keeps the plan's own lists, not copies, so vehicles and visits added later still
        // show up.
        return new ElementDestinationSelector<>(LIST, new Listed(plan.vehicles()), new Listed(plan.visits()));
    }

    public IterableValueSelector<Plan> valueSelector() {
        return new Listed(plan.visits());
    }

    /**
     * One wrapper serves as both entity and value selector. Its size and order come straight from
     * the list.
     */
    private record Listed(List<?> items) implements EntitySelector<Plan>, IterableValueSelector<Plan> {

        @Override
        public long getSize() {
            return items.size();
        }

        @SuppressWarnings("unchecked")
        @Override
        public Iterator<Object> endingIterator() {
            return (Iterator<Object>) items.iterator();
        }

        @Override
        public Iterator<Object> endingIterator(Object entity) {
            // The entity is ignored, so every value is offered for every entity.
            return endingIterator();
        }

        @Override
        public Iterator<Object> iterator() {
            return endingIterator();
        }
    }

    /**
     * Like "A[v10, v20] B[]".
     */
    @Override
    public String toString() {
        return plan.vehicles().stream().map(vehicle -> vehicle.id + vehicle.visits).collect(Collectors.joining(" "));
    }

    @Override
    public Plan getWorkingSolution() {
        return plan;
    }

    @Override
    public SolutionDescriptor<Plan> getSolutionDescriptor() {
        return SOLUTION;
    }

    @Override
    public InnerScore<SimpleScore> calculateScore() {
        calculationCount++;
        // Example: A at 0 with v10 and v30, and one visit unassigned, gives -1000 - 10 - 20 =
        // -1030.
        var score = -1000L * getUnassignedCount();
        for (var vehicle : plan.vehicles()) {
            var x = vehicle.x;
            for (var visit : vehicle.visits) {
                score -= Math.abs(visit.x - x);
                // Each leg is measured from the previous stop, and there is no return leg to the
                // depot.
                x = visit.x;
            }
        }
        return new InnerScore<>(SimpleScore.of(score));
    }

    @Override
    public boolean requiresFlushing() {
        return false;
    }

    @Override
    public void incrementCalculationCount() {
        calculationCount++;
    }

    @Override
    public long getCalculationCount() {
        return calculationCount;
    }

    @Override
    public SupplyManager getSupplyManager() {
        return this;
    }

    @Override
    public MoveDirector<Plan, SimpleScore> getMoveDirector() {
        return moveDirector;
    }

    @Override
    public Routes createChildThreadScoreDirector() {
        var copy = new Routes();
        // Visits go first, so the copy's visit list keeps the original order. vehicle() then
        // reuses those visits instead of appending them again.
        plan.visits().forEach(visit -> copy.visit(visit.x));
        plan.vehicles().forEach(vehicle -> copy.vehicle(vehicle.id, vehicle.x,
                vehicle.visits.stream().mapToInt(visit -> visit.x).toArray()));
        return copy;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E> E lookUpWorkingObject(E externalObject) {
        // toString is the id for both Visit and Vehicle, so an object from any copy maps to this
        // instance's object with the same id, or null.
        return (E) idMap.get(externalObject.toString());
    }

    @Override
    public void close() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public <Supply_ extends Supply> Supply_ demand(Demand<Supply_> demand) {
        // Routes answers list variable state queries itself by scanning its lists, so that demand
        // needs no separate supply.
        if (demand instanceof ListVariableStateDemand<?>) {
            return (Supply_) this;
        }
        return (Supply_) supplyMap.computeIfAbsent(demand, key -> key.createExternalizedSupply(this));
    }

    @Override
    public boolean cancel(Demand<?> demand) {
        // Returns true only if a cached supply was removed, so the list variable state demand
        // always gives false.
        return supplyMap.remove(demand) != null;
    }

    @Override
    public ListVariableDescriptor<Plan> getSourceVariableDescriptor() {
        return LIST;
    }

    @Override
    public int getUnassignedCount() {
        // Total visits minus those held in vehicle lists. This is 0 once every visit is assigned.
        return plan.visits().size() - plan.vehicles().stream().mapToInt(vehicle -> vehicle.visits.size()).sum();
    }

    @Override
    public boolean isAssigned(Visit visit) {
        return !(getElementPosition(visit) instanceof UnassignedElement);
    }

    @Override
    public ElementPosition getElementPosition(Visit visit) {
        for (var vehicle : plan.vehicles()) {
            // indexOf uses equals, which Visit does not override, so the match is by identity. The
            // first vehicle found wins.
            var index = vehicle.visits.indexOf(visit);
            if (index >= 0) {
                return ElementPosition.of(vehicle, index);
            }
        }
        return UnassignedElement.INSTANCE;
    }
}
