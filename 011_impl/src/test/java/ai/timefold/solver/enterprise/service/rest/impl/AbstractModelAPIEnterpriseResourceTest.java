/*
 * Runs ScheduleResource in a Quarkus test. Score analysis is checked over HTTP for posted and
 * stored input, and by calling the injected bean directly to see which model config reaches the
 * facade and how validator exceptions surface. The static lists ANALYSED_CONFIGS and
 * VALIDATED_CONFIGS are shared across tests, so each test clears the list it checks first.
 */
package ai.timefold.solver.enterprise.service.rest.impl;

import static io.restassured.RestAssured.given;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasSize;

import ai.timefold.solver.enterprise.service.rest.impl.ScheduleResource.Overrides;
import ai.timefold.solver.enterprise.service.rest.impl.ScheduleResource.Schedule;
import ai.timefold.solver.service.definition.api.domain.Configuration;
import ai.timefold.solver.service.definition.api.domain.ModelConfig;
import ai.timefold.solver.service.definition.api.domain.ScoreAnalysisRequest;
import ai.timefold.solver.service.definition.internal.error.TimefoldRuntimeException;

import io.quarkus.test.junit.QuarkusTest;
import io.restassured.http.ContentType;

import jakarta.inject.Inject;

import java.util.List;

import org.junit.jupiter.api.Test;

@QuarkusTest
class AbstractModelAPIEnterpriseResourceTest {

    /**
     * Calling the bean directly skips JSON, so a request can carry a null configuration or a given
     * ModelConfig instance.
     */
    @Inject
    ScheduleResource resource;

    @Test
    void postedInputIsAnalysedOnlyWhenValid() {
        // Two employees give a score of -2 and a match count of 2. With justifications requested,
        // the facade adds its single match.
        given().contentType(ContentType.JSON).body("{\"modelInput\":{\"employees\":[\"Ann\",\"Bo\"]}}")
                .queryParam("includeJustifications", true)
                .post("/schedules/score-analysis")
                .then().statusCode(200).contentType(ContentType.JSON)
                .body("score", equalTo("-2"))
                .body("constraints[0].matchCount", equalTo(2))
                .body("constraints[0].matches", hasSize(1));

        ScheduleResource.VALIDATED_CONFIGS.clear();
        // Empty employees make the validator add "No employees", and the response is a 400
        // validation result, not an analysis.
        given().contentType(ContentType.JSON)
                .body("{\"config\":{\"model\":{\"overrides\":{\"maxShiftsPerDay\":2}}},\"modelInput\":{\"employees\":[]}}")
                .post("/schedules/score-analysis")
                .then().statusCode(400).contentType(ContentType.JSON)
                .body("valid", equalTo(false))
                .body("errors", contains("No employees"));
        // The posted overrides reach the validator as an Overrides record, through ModelTypes'
        // mapping.
        assertThat(ScheduleResource.VALIDATED_CONFIGS).singleElement()
                .isEqualTo(new ModelConfig<>(new Overrides(2)));
    }

    @Test
    void storedAnalysisIsJsonOrNoContentForAnUnknownId() {
        // The stored analysis for run-1 scores -3; the empty match list shows that includeMatches
        // was false.
        given().get("/schedules/run-1/score-analysis")
                .then().statusCode(200).contentType(ContentType.JSON)
                .body("score", equalTo("-3"))
                .body("constraints[0].matches", hasSize(0));
        // The facade returns null for any id other than run-1, which is answered with 204 and no
        // body.
        given().get("/schedules/run-2/score-analysis").then().statusCode(204);
    }

    @Test
    void theRequestsModelConfigIsUsedWhenPresentAndValidatorFailuresAreWrapped() {
        var config = new ModelConfig<>(new Overrides(1));
        var employees = new Schedule(List.of("Ann"));
        // The first call gives a config, so the facade must get that same instance. The second
        // gives none, and the facade must still get a non-null config.
        ScheduleResource.ANALYSED_CONFIGS.clear();
        resource.calculateScoreAnalysis(false, new ScoreAnalysisRequest<>(new Configuration<>(null, config), employees));
        resource.calculateScoreAnalysis(false, new ScoreAnalysisRequest<>(new Configuration<>(null, null), employees));
        assertThat(ScheduleResource.ANALYSED_CONFIGS).hasSize(2).doesNotContainNull().first().isSameAs(config);

        // A non-Timefold exception from the validator is wrapped with code TIMEFOLD-30200, and the
        // cause's message is appended to the wrapper's message.
        assertThatThrownBy(() -> resource.calculateScoreAnalysis(false,
                new ScoreAnalysisRequest<>(null, new Schedule(List.of("crash")))))
                .isInstanceOf(TimefoldRuntimeException.class)
                .hasMessage("Unable to validate model input for score analysis request due to crash")
                .hasCauseInstanceOf(IllegalStateException.class)
                .extracting("code").isEqualTo("TIMEFOLD-30200");
        // A TimefoldRuntimeException from the validator surfaces with its own code and message.
        assertThatThrownBy(() -> resource.calculateScoreAnalysis(false,
                new ScoreAnalysisRequest<>(null, new Schedule(List.of("fail")))))
                .isInstanceOf(TimefoldRuntimeException.class)
                .hasMessage("fail")
                .extracting("code").isEqualTo("TIMEFOLD-1");
    }
}
