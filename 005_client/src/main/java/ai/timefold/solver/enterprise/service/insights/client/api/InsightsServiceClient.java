/*
 * Declares how callers hand an insight event to the insights service, with a priority and an
 * operation label.
 */
package ai.timefold.solver.enterprise.service.insights.client.api;

import ai.timefold.solver.enterprise.service.insights.common.internal.event.InsightEvent;

public interface InsightsServiceClient {

    void publish(InsightEvent event, Priority priority, String operation);

    /**
     * The RabbitMQ path sends HIGH as message priority 5 and NORMAL as 0.
     */
    enum Priority {
        NORMAL, HIGH
    }
}
