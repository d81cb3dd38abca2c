/*
 * A ModelInputMetrics implementation that declares no members and reports no metrics.
 */
package ai.timefold.solver.service.quarkus.deployment.defaults;

import ai.timefold.solver.service.definition.api.metrics.ModelInputMetrics;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Field auto-detection is off, so Jackson binds no fields.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class EmptyModelInputMetrics implements ModelInputMetrics {

}
