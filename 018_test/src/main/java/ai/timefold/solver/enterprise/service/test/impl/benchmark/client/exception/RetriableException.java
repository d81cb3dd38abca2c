/*
 * Unchecked exception that folds a status code and message into one text, labelled retriable.
 */
package ai.timefold.solver.enterprise.service.test.impl.benchmark.client.exception;

public class RetriableException extends RuntimeException {

    public RetriableException(int statusCode, String message) {
        super("Retriable error %d: %s".formatted(statusCode, message));
    }

}
