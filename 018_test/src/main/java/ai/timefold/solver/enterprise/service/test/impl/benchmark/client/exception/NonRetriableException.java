/*
 * Unchecked exception that folds a status code and message into one text, labelled non-retriable.
 */
package ai.timefold.solver.enterprise.service.test.impl.benchmark.client.exception;

public class NonRetriableException extends RuntimeException {

    public NonRetriableException(int statusCode, String message) {
        super("Non-retriable error %d: %s".formatted(statusCode, message));
    }

}
