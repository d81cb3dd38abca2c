package ai.timefold.solver.enterprise.service.insights.common.internal.event;

import java.util.UUID;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * What every Insights event carries: the tenant, the model, the run and the build of the model.
 * The JSON names the subtype, so a reader can ask for an {@link AbstractEvent} and get the right one.
 * The event id is set on creation; whoever creates an event sets its run.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        // Each subtype's routing key doubles as its JSON type name. A subtype missing from this
        // list cannot be read back as an AbstractEvent.
        @JsonSubTypes.Type(value = PlanningSolutionEvent.class, name = PlanningSolutionEvent.ROUTING_KEY),
        @JsonSubTypes.Type(value = ScoreAnalysisEvent.class, name = ScoreAnalysisEvent.ROUTING_KEY) })
public abstract class AbstractEvent implements InsightEvent {

    // A fresh id for every new instance. When JSON is read, the setter replaces it with the id
    // that was sent.
    private UUID eventId = UUID.randomUUID();
    private UUID tenantId;
    private Model model;
    private Run run;
    private RunMetadata metadata;

    @Override
    public UUID getEventId() {
        return eventId;
    }

    public void setEventId(UUID eventId) {
        this.eventId = eventId;
    }

    public UUID getTenantId() {
        return tenantId;
    }

    public void setTenantId(UUID tenantId) {
        this.tenantId = tenantId;
    }

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    public Run getRun() {
        return run;
    }

    public void setRun(Run run) {
        this.run = run;
    }

    public RunMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(RunMetadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public String toString() {
        // The metadata is left out of this text.
        return getClass().getSimpleName() + "{eventId=" + eventId + ", tenantId=" + tenantId + ", model=" + model
                + ", run=" + run + "}";
    }
}
