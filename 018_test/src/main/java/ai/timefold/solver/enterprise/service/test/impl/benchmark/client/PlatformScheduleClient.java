/*
 * Declares a REST client for schedule lifecycle calls: submitting a model request, reading a
 * schedule's metadata, terminating it and purging it. The base URL comes from the
 * "platform-schedule-api" config key, PlatformApiHeadersFactory adds the API key header, and
 * RetriableResponseExceptionMapper classifies failed responses. With no interface-level @Path,
 * submitSchedule posts to the configured base URL itself and the other calls append their paths to
 * it.
 */
package ai.timefold.solver.enterprise.service.test.impl.benchmark.client;

import ai.timefold.solver.enterprise.service.test.impl.benchmark.client.exception.NonRetriableException;
import ai.timefold.solver.enterprise.service.test.impl.benchmark.client.exception.RetriableException;
import ai.timefold.solver.service.definition.api.domain.Metadata;
import ai.timefold.solver.service.definition.api.domain.ModelRequest;
import ai.timefold.solver.service.definition.api.rest.OperationOnPost;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.time.temporal.ChronoUnit;

import org.eclipse.microprofile.faulttolerance.Retry;
import org.eclipse.microprofile.rest.client.annotation.RegisterClientHeaders;
import org.eclipse.microprofile.rest.client.annotation.RegisterProvider;
import org.eclipse.microprofile.rest.client.inject.RegisterRestClient;
import org.jspecify.annotations.NullMarked;

/**
 * REST client for the Platform Schedule API.
 */
@RegisterRestClient(configKey = "platform-schedule-api")
@RegisterClientHeaders(PlatformApiHeadersFactory.class)
@RegisterProvider(RetriableResponseExceptionMapper.class)
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@NullMarked
public interface PlatformScheduleClient {

    /**
     * operation and configurationId travel as query parameters and the model request as the JSON
     * body. Like every method here, it retries up to three times, ten seconds apart, only on
     * RetriableException.
     */
    @POST
    @Retry(maxRetries = 3, delay = 10, delayUnit = ChronoUnit.SECONDS, retryOn = RetriableException.class, abortOn = NonRetriableException.class)
    Metadata<?> submitSchedule(@QueryParam("operation") OperationOnPost operation,
            @QueryParam("configurationId") String configurationId, ModelRequest<?, ?> request);

    /**
     * The schedule id fills the {id} segment, so the call goes to the base URL followed by the id
     * and "/metadata".
     */
    @GET
    @Path("/{id}/metadata")
    @Retry(maxRetries = 3, delay = 10, delayUnit = ChronoUnit.SECONDS, retryOn = RetriableException.class, abortOn = NonRetriableException.class)
    Metadata<?> getMetadata(@PathParam("id") String scheduleId);

    /**
     * force is a primitive, so it is always sent, as true or false.
     */
    @DELETE
    @Path("/{id}")
    @Retry(maxRetries = 3, delay = 10, delayUnit = ChronoUnit.SECONDS, retryOn = RetriableException.class, abortOn = NonRetriableException.class)
    void terminate(@PathParam("id") String id, @QueryParam("force") boolean force);

    /**
     * Purge uses its own "/purge" subpath, distinct from the plain DELETE used by terminate.
     */
    @DELETE
    @Path("/{id}/purge")
    @Retry(maxRetries = 3, delay = 10, delayUnit = ChronoUnit.SECONDS, retryOn = RetriableException.class, abortOn = NonRetriableException.class)
    void purge(@PathParam("id") String id);

}
