package ai.timefold.solver.enterprise.service.worker.impl;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import ai.timefold.solver.core.api.solver.event.NewBestSolutionEvent;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ThrottlingBestSolutionConsumerDecoratorTest {

    private final List<NewBestSolutionEvent<String>> received = new CopyOnWriteArrayList<>();
    private final List<NewBestSolutionEvent<String>> events =
            List.of(new NewBestSolutionEvent<>() {
            }, new NewBestSolutionEvent<>() {
            }, new NewBestSolutionEvent<>() {
            });

    @Test
    void theConfiguredIntervalPassesTheLatestEventOn() throws Exception {
        var consumer = new ThrottlingBestSolutionConsumerDecorator(Optional.of("PT0.2S")).<String> decorate(received::add);
        events.forEach(consumer);

        assertThat(received).containsExactly(events.get(0));
        await().atMost(700, MILLISECONDS).until(() -> received.size() == 2);
        assertThat(received).containsExactly(events.get(0), events.get(2));
        ((AutoCloseable) consumer).close();
    }

    @Test
    void anUnreadableIntervalIsOneSecondAndAnEmptyOneFailsOnlyWhenUsed() throws Exception {
        var consumer = new ThrottlingBestSolutionConsumerDecorator(Optional.of("5 seconds")).<String> decorate(received::add);
        events.forEach(consumer);

        await().during(700, MILLISECONDS).atMost(900, MILLISECONDS).until(() -> received.size() == 1);
        await().atMost(1, SECONDS).until(() -> received.size() == 2);
        ((AutoCloseable) consumer).close();

        var decorator = new ThrottlingBestSolutionConsumerDecorator(Optional.of("PT0S"));
        assertThatThrownBy(() -> decorator.<String> decorate(received::add)).isInstanceOf(IllegalArgumentException.class);
    }
}
