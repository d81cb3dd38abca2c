package ai.timefold.solver.enterprise.spring.boot.it.domain;

import java.util.List;

/**
 * The values the entities can hold and the entities themselves; read from and written to JSON.
 */
public class IntegrationTestSolution {

    /**
     * Both lists stay null until set, either through the setters or when the solution is read from
     * JSON.
     */
    private List<IntegrationTestValue> valueList;
    private List<IntegrationTestEntity> entityList;

    public List<IntegrationTestValue> getValueList() {
        return valueList;
    }

    public void setValueList(List<IntegrationTestValue> valueList) {
        this.valueList = valueList;
    }

    public List<IntegrationTestEntity> getEntityList() {
        return entityList;
    }

    public void setEntityList(List<IntegrationTestEntity> entityList) {
        this.entityList = entityList;
    }
}
