// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.api.domain;

import ai.timefold.solver.service.definition.api.SolvingStatus;
import ai.timefold.solver.service.definition.api.Status;
import ai.timefold.solver.service.definition.api.validation.LegacyValidationResult;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The status of one run. Case-insensitive, so it also reads back from object metadata whose names a
 * store has lowercased.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonFormat(with = JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
public class Metadata<Score_> implements Status {

    private String id;
    private SolvingStatus solverStatus;
    private LegacyValidationResult validationResult;

    public Metadata() {
        this(UUID.randomUUID().toString());
    }

    public Metadata(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public SolvingStatus getSolverStatus() {
        return solverStatus;
    }

    public void setSolverStatus(SolvingStatus solverStatus) {
        this.solverStatus = solverStatus;
    }

    public LegacyValidationResult getValidationResult() {
        return validationResult;
    }

    public void setValidationResult(LegacyValidationResult validationResult) {
        this.validationResult = validationResult;
    }

    public void datasetCreated() {
        this.solverStatus = SolvingStatus.DATASET_CREATED;
    }

    /**
     * The scalar properties that are set, under their JSON names.
     */
    public Map<String, String> asMap() {
        Map<String, String> map = new LinkedHashMap<>();
        if (id != null) {
            map.put("id", id);
        }
        if (solverStatus != null) {
            map.put("solverStatus", solverStatus.name());
        }
        return map;
    }
}
