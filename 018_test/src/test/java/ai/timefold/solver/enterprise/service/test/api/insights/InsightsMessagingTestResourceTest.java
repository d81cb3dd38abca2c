/*
 * Checks which fields InsightsMessagingTestResource injects into. A fake TestInjector runs each
 * given predicate over SampleTest's declared fields and records the value under every matching
 * field name. Only solutions and analyses should match: the AbstractEvent queue, the List and the
 * raw queue must not.
 */
package ai.timefold.solver.enterprise.service.test.api.insights;

import static org.assertj.core.api.Assertions.assertThat;

import ai.timefold.solver.enterprise.service.insights.common.internal.event.AbstractEvent;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.PlanningSolutionEvent;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.ScoreAnalysisEvent;

import io.quarkus.test.common.QuarkusTestResourceLifecycleManager.TestInjector;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.Test;

class InsightsMessagingTestResourceTest {

    /**
     * The fields are read only by reflection and mix declarations that should match with ones that
     * should not.
     */
    @SuppressWarnings({ "unused", "rawtypes" })
    static class SampleTest {
        ConcurrentLinkedQueue<PlanningSolutionEvent> solutions;
        Queue<ScoreAnalysisEvent> analyses;
        ConcurrentLinkedQueue<AbstractEvent> anyEvents;
        List<PlanningSolutionEvent> solutionList;
        ConcurrentLinkedQueue raw;
    }

    @Test
    void eventQueuesGoIntoFieldsOfTheirExactEventType() {
        Map<String, Object> injected = new LinkedHashMap<>();
        TestInjector injector = (value, predicate) -> Arrays.stream(SampleTest.class.getDeclaredFields())
                .filter(predicate)
                .forEach(field -> injected.put(field.getName(), value));

        new InsightsMessagingTestResource().inject(injector);

        assertThat(injected).containsOnlyKeys("solutions", "analyses");
        // Each event type gets its own ConcurrentLinkedQueue, so the two recorded values are
        // distinct instances.
        assertThat(injected.get("solutions")).isInstanceOf(ConcurrentLinkedQueue.class)
                .isNotSameAs(injected.get("analyses"));
    }
}
