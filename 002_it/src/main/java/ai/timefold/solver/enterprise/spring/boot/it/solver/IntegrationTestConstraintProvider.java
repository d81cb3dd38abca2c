/*
 * Scores entity assignments with two pairwise constraints. Each pair whose value ids run against
 * the entity id order costs 1, and each pair holding equal values costs 10. Before building the
 * constraints, it checks that this instance implements NodeSharedConstraintProvider and throws
 * otherwise.
 */
package ai.timefold.solver.enterprise.spring.boot.it.solver;

import ai.timefold.solver.core.api.score.SimpleScore;
import ai.timefold.solver.core.api.score.stream.Constraint;
import ai.timefold.solver.core.api.score.stream.ConstraintFactory;
import ai.timefold.solver.core.api.score.stream.ConstraintProvider;
import ai.timefold.solver.core.api.score.stream.Joiners;
import ai.timefold.solver.enterprise.core.asm.marker.NodeSharedConstraintProvider;
import ai.timefold.solver.enterprise.spring.boot.it.domain.IntegrationTestEntity;

import java.util.Objects;

public class IntegrationTestConstraintProvider implements ConstraintProvider {
    @Override
    public Constraint[] defineConstraints(ConstraintFactory constraintFactory) {
        // The marker interface is expected to be added when the provider is transformed for node sharing
        if (!(this instanceof NodeSharedConstraintProvider)) {
            throw new IllegalStateException("Not node shared");
        }
        return new Constraint[] {
                wellOrdered(constraintFactory),
                unique(constraintFactory),
        };
    }

    Constraint wellOrdered(ConstraintFactory constraintFactory) {
        return constraintFactory.forEach(IntegrationTestEntity.class)
                .join(IntegrationTestEntity.class, Joiners.lessThan(IntegrationTestEntity::getId))
                .filter((a, b) -> a.getValue().id().compareTo(b.getValue().id()) > 0)
                .penalize(SimpleScore.ONE)
                .asConstraint("Well ordered");
    }

    Constraint unique(ConstraintFactory constraintFactory) {
        return constraintFactory.forEach(IntegrationTestEntity.class)
                .join(IntegrationTestEntity.class, Joiners.lessThan(IntegrationTestEntity::getId))
                .filter((a, b) -> Objects.equals(a.getValue(), b.getValue()))
                .penalize(SimpleScore.of(10L))
                .asConstraint("Unique");
    }
}
