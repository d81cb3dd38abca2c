/*
 * Builds an OsrmDurationMatrix from an OSRM table JSON object by reading it as a tree. It copies
 * the code text and turns the durations and distances arrays into lists of double rows through
 * parseListWithDefault.
 */
package ai.timefold.solver.enterprise.service.maps.osrm.model.impl;

import ai.timefold.solver.enterprise.service.maps.osrm.model.internal.OsrmConstants;
import ai.timefold.solver.enterprise.service.maps.osrm.model.internal.OsrmDurationMatrix;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OsrmDurationMatrixDeserializer extends JsonDeserializer<OsrmDurationMatrix> {

    @Override
    public OsrmDurationMatrix deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
        // The cast needs the parser's codec to be an ObjectMapper. readTree consumes the whole
        // object at once.
        ObjectMapper mapper = (ObjectMapper) parser.getCodec();
        JsonNode root = mapper.readTree(parser);

        OsrmDurationMatrix matrix = new OsrmDurationMatrix();
        // If the code field is missing, get returns null and asText then throws
        // NullPointerException.
        matrix.setCode(root.get("code").asText());
        // A missing or non-array durations or distances field yields an empty list rather than an
        // error.
        matrix.setDurations(parseListWithDefault(root.get("durations")));
        matrix.setDistances(parseListWithDefault(root.get("distances")));
        return matrix;
    }

    // null entries become Double.MAX_VALUE (unreachable)
    private List<double[]> parseListWithDefault(JsonNode node) {
        List<double[]> list = new ArrayList<>();
        if (node != null && node.isArray()) {
            for (JsonNode arrayNode : node) {
                // Non-array rows are skipped, so any later rows move up one index.
                if (arrayNode.isArray()) {
                    double[] values = new double[arrayNode.size()];
                    for (int i = 0; i < arrayNode.size(); i++) {
                        // asDouble converts numbers and yields 0.0 for values it cannot convert.
                        values[i] = arrayNode.get(i).isNull() ? OsrmConstants.UNREACHABLE_ROUTE_AS_DOUBLE : arrayNode.get(i).asDouble();
                    }
                    list.add(values);
                }
            }
        }
        return list;
    }
}
