/*
 * Declares a MicroProfile REST client that posts benchmark requests as JSON to the monitoring
 * service's model-benchmarks path. Its base URL comes from the "monitoring-service-api" config
 * key. MonitoringServiceHeadersFactory adds the API key header, and
 * RetriableResponseExceptionMapper turns each non-2xx response into the exception that drives the
 * retry policy.
 */
package ai.timefold.solver.enterprise.service.test.impl.benchmark.client;

import ai.timefold.solver.enterprise.service.test.impl.benchmark.client.exception.NonRetriableException;
import ai.timefold.solver.enterprise.service.test.impl.benchmark.client.exception.RetriableException;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.time.temporal.ChronoUnit;

import org.eclipse.microprofile.faulttolerance.Retry;
import org.eclipse.microprofile.rest.client.annotation.RegisterClientHeaders;
import org.eclipse.microprofile.rest.client.annotation.RegisterProvider;
import org.eclipse.microprofile.rest.client.inject.RegisterRestClient;
import org.jspecify.annotations.NullMarked;

/**
 * REST client for the monitoring service API.
 */
@RegisterRestClient(configKey = "monitoring-service-api")
@RegisterClientHeaders(MonitoringServiceHeadersFactory.class)
@RegisterProvider(RetriableResponseExceptionMapper.class)
@Path("/api/workflows/v1/model-benchmarks")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@NullMarked
public interface MonitoringServiceClient {

    /**
     * A RetriableException gives up to three retries ten seconds apart, four attempts in all; a
     * NonRetriableException ends the call at once.
     */
    @POST
    @Retry(maxRetries = 3, delay = 10, delayUnit = ChronoUnit.SECONDS, retryOn = RetriableException.class, abortOn = NonRetriableException.class)
    void triggerBenchmark(MonitoringServiceBenchmarkRequest request);

}
