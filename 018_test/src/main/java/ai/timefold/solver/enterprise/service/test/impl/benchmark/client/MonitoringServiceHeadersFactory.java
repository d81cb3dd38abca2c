/*
 * Builds the outgoing headers for the monitoring service client by copying the client's headers
 * and adding an X-API-Key header holding the configured key.
 */
package ai.timefold.solver.enterprise.service.test.impl.benchmark.client;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.Optional;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.eclipse.microprofile.rest.client.ext.ClientHeadersFactory;
import org.jspecify.annotations.NullMarked;

/**
 * Adds authentication headers to requests sent to the monitoring service API.
 */
@ApplicationScoped
@NullMarked
public class MonitoringServiceHeadersFactory implements ClientHeadersFactory {

    /**
     * The same property that AbstractBenchmarkRunner checks before a run; if it is absent, each
     * request fails here instead.
     */
    @ConfigProperty(name = "ai.timefold.model.benchmark.monitoring-service.api-key")
    Optional<String> apiKey;

    @Override
    public MultivaluedMap<String, String> update(MultivaluedMap<String, String> incomingHeaders,
            MultivaluedMap<String, String> clientOutgoingHeaders) {
        // A new map is filled, so the map passed in as clientOutgoingHeaders is left unchanged.
        MultivaluedMap<String, String> result =
                new MultivaluedHashMap<>(clientOutgoingHeaders);
        // add appends, so any X-API-Key value already present stays alongside this one; a missing
        // key throws IllegalStateException before the request goes out.
        result.add("X-API-Key",
                apiKey.orElseThrow(() -> new IllegalStateException(
                        "API key 'ai.timefold.model.benchmark.monitoring-service.api-key' has not been set")));
        return result;
    }
}
