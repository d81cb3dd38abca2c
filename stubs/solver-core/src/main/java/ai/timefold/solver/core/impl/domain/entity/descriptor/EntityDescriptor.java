// Stand-in for the solver engine: only what this project calls.
package ai.timefold.solver.core.impl.domain.entity.descriptor;

public final class EntityDescriptor<Solution_> {

    private final Class<?> entityClass;

    public EntityDescriptor(Class<?> entityClass) {
        this.entityClass = entityClass;
    }

    public boolean matchesEntity(Object object) {
        return entityClass.isInstance(object);
    }
}
