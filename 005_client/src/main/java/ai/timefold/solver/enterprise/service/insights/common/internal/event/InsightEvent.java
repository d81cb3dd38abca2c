package ai.timefold.solver.enterprise.service.insights.common.internal.event;

import java.util.UUID;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * An event sent to the Insights service on the insights channel.
 */
public interface InsightEvent {

    /**
     * Used as the message id.
     */
    UUID getEventId();

    /**
     * Derived from the event type, so it is not part of the JSON.
     */
    @JsonIgnore
    String getRoutingKey();
}
