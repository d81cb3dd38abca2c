package ai.timefold.solver.service.quarkus.deployment.defaults;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

class EmptyDefaultsTest {

    @Test
    void defaultsAreWrittenAndReadAsEmptyObjects() throws Exception {
        var mapper = new ObjectMapper();
        for (var type : List.of(EmptyModelConfigOverrides.class, EmptyModelConstraintJustification.class,
                EmptyModelInputMetrics.class, EmptyModelOutputMetrics.class)) {
            assertThat(mapper.writeValueAsString(type.getConstructor().newInstance())).isEqualTo("{}");
            assertThat(mapper.readValue("{}", type)).isInstanceOf(type);
        }
    }
}
