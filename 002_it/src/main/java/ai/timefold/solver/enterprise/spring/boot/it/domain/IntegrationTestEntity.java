package ai.timefold.solver.enterprise.spring.boot.it.domain;

/**
 * The constraints pair entities by ascending id and compare the values they hold.
 */
public class IntegrationTestEntity {

    /**
     * Boxed, so the id reads as null until a setter or the JSON reader fills it.
     */
    private Long id;
    private IntegrationTestValue value;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public IntegrationTestValue getValue() {
        return value;
    }

    public void setValue(IntegrationTestValue value) {
        this.value = value;
    }
}
