/*
 * Registered on both REST clients, it turns each non-2xx response into an exception for their
 * @Retry policies: RetriableException for 5xx, 417 and 429, and NonRetriableException for every
 * other status. Each exception carries the status and the body text.
 */
package ai.timefold.solver.enterprise.service.test.impl.benchmark.client;

import ai.timefold.solver.enterprise.service.test.impl.benchmark.client.exception.NonRetriableException;
import ai.timefold.solver.enterprise.service.test.impl.benchmark.client.exception.RetriableException;

import jakarta.ws.rs.core.Response;

import java.util.Set;

import org.eclipse.microprofile.rest.client.ext.ResponseExceptionMapper;

/**
 * Maps HTTP error responses to retriable or non-retriable exceptions.
 * <p>
 * Note: This applies to all responses <strong>except 2xx</strong> for which no
 * exception is raised.
 */
public class RetriableResponseExceptionMapper implements ResponseExceptionMapper<RuntimeException> {

    /**
     * 417 and 429 are the only client-error codes treated as retriable.
     */
    private static final Set<Integer> RETRIABLE_CLIENT_ERRORS = Set.of(Response.Status.EXPECTATION_FAILED.getStatusCode(),
            Response.Status.TOO_MANY_REQUESTS.getStatusCode());

    @Override
    public RuntimeException toThrowable(Response response) {
        int status = response.getStatus();
        // Returning null signals that no exception is raised for success codes.
        if (status >= 200 && status < 300) {
            return null;
        }
        String body = readBody(response);
        return isRetriable(status)
                ? new RetriableException(status, body)
                : new NonRetriableException(status, body);
    }

    private boolean isRetriable(int status) {
        // For example, 503 and 429 are retriable, while 404 and any 3xx status are not.
        return status >= 500 || RETRIABLE_CLIENT_ERRORS.contains(status);
    }

    private String readBody(Response response) {
        try {
            // A missing entity or a failed read yields placeholder text, so building the exception
            // never throws itself.
            if (!response.hasEntity()) {
                return "Empty response";
            }
            return response.readEntity(String.class);
        } catch (Exception e) {
            return "Unable to read response body: %s".formatted(e.getMessage());
        }
    }

    @Override
    public int getPriority() {
        // A low value gives this mapper precedence over mappers left at the default priority.
        return 1;
    }
}
