package ai.timefold.solver.enterprise.service.storage.test.impl.testdata;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

/**
 * Identified by its id, so other objects can refer to it by the id alone.
 */
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id", scope = TestResource.class)
public class TestResource {

    /**
     * The id is the Jackson object id. Its scope is TestResource only, so equal strings in other
     * types never clash with it.
     */
    private String id;

    public TestResource() {
    }

    public TestResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
