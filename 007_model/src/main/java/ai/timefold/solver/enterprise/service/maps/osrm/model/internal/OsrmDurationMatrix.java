/*
 * Holds a decoded OSRM table response: the status code plus duration and distance matrices, each
 * stored as one double array per row. A custom Jackson deserializer does the parsing, and Quarkus
 * registers the class for reflection so native builds can still instantiate it.
 */
package ai.timefold.solver.enterprise.service.maps.osrm.model.internal;

import ai.timefold.solver.enterprise.service.maps.osrm.model.impl.OsrmDurationMatrixDeserializer;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.quarkus.runtime.annotations.RegisterForReflection;

import java.util.List;

/**
 * The named deserializer, not the field names, decides how the JSON maps onto these fields.
 */
@JsonDeserialize(using = OsrmDurationMatrixDeserializer.class)
@RegisterForReflection
public class OsrmDurationMatrix {

    private String code;
    private List<double[]> durations;
    private List<double[]> distances;

    // ************************************************************************
    // Getters and setters
    // ************************************************************************

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<double[]> getDurations() {
        return durations;
    }

    public void setDurations(List<double[]> durations) {
        this.durations = durations;
    }

    public List<double[]> getDistances() {
        return distances;
    }

    public void setDistances(List<double[]> distances) {
        this.distances = distances;
    }

    @Override
    public String toString() {
        // Only the durations list is included; code and distances are left out.
        return "durations (" + durations + ")";
    }
}
