/*
 * Starts a RabbitMQ container for integration tests, binds an exclusive queue to a topic exchange,
 * and turns each delivered message into an insights event stored in one of two concurrent queues.
 * The same queue instances are injected into matching test fields, so tests can read events as
 * they arrive. start reads the network id stored by setIntegrationTestContext, so that call must
 * come first. stop releases the channel, connection and container in reverse order of creation.
 */
package ai.timefold.solver.enterprise.service.test.api.insights;

import ai.timefold.solver.enterprise.service.insights.common.internal.event.AbstractEvent;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.PlanningSolutionEvent;
import ai.timefold.solver.enterprise.service.insights.common.internal.event.ScoreAnalysisEvent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DeliverCallback;

import io.quarkus.test.common.DevServicesContext;
import io.quarkus.test.common.QuarkusTestResourceLifecycleManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testcontainers.containers.output.Slf4jLogConsumer;
import org.testcontainers.rabbitmq.RabbitMQContainer;

/**
 * A test resource that provides a {@link io.quarkus.test.common.QuarkusTestResourceLifecycleManager} implementation
 * to manage a RabbitMQ container during integration tests.
 * <p>
 * It provides RabbitMQ connection properties to the application under test and collects the published
 * insights events into queues injected into the test.
 */
public class InsightsMessagingTestResource
        implements QuarkusTestResourceLifecycleManager, DevServicesContext.ContextAware {

    private static final Logger LOGGER = LoggerFactory.getLogger(InsightsMessagingTestResource.class);
    /**
     * Registers Jackson modules found on the classpath, so event JSON holding types such as
     * java.time values can be read.
     */
    private ObjectMapper mapper = new ObjectMapper()
            .findAndRegisterModules()
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    private RabbitMQContainer rabbitMQContainer;
    private Optional<String> containerNetworkId;
    private Channel channel;
    private Connection connection;
    /**
     * Created once in the constructor and never replaced, so the objects handed to tests are the
     * ones the delivery callback fills from the client's consumer thread; hence a concurrent
     * queue.
     */
    private ConcurrentLinkedQueue<PlanningSolutionEvent> planningSolutionEvents;
    private ConcurrentLinkedQueue<ScoreAnalysisEvent> scoreAnalysisEvents;

    public InsightsMessagingTestResource() {
        planningSolutionEvents = new ConcurrentLinkedQueue<>();
        scoreAnalysisEvents = new ConcurrentLinkedQueue<>();
    }

    @Override
    public void setIntegrationTestContext(DevServicesContext context) {
        // When present, start joins the broker to this network and gives the application the
        // container host name and internal port instead of the host-mapped ones.
        containerNetworkId = context.containerNetworkId();
    }

    @Override
    public void inject(TestInjector testInjector) {
        // Only fields accepted by the predicate receive a queue, so a test field's generic element
        // type selects which event stream it gets.
        testInjector.injectIntoFields(planningSolutionEvents,
                queueOfEventType(PlanningSolutionEvent.class));
        testInjector.injectIntoFields(scoreAnalysisEvents,
                queueOfEventType(ScoreAnalysisEvent.class));
    }

    /**
     * Matches fields whose declared type is a supertype of ConcurrentLinkedQueue, such as
     * Queue<ScoreAnalysisEvent>, and whose first type argument equals elementType exactly; raw
     * types and wildcards such as Queue<? extends AbstractEvent> are not matched.
     */
    private static Predicate<Field> queueOfEventType(Class<? extends AbstractEvent> elementType) {
        return field -> {
            if (field.getType().isAssignableFrom(ConcurrentLinkedQueue.class)) {
                Type genericType = field.getGenericType();
                if (genericType instanceof ParameterizedType parameterizedType) {
                    return parameterizedType.getActualTypeArguments()[0].equals(elementType);
                }
            }
            return false;
        };
    }

    @Override
    public Map<String, String> start() {
        try {
            rabbitMQContainer = new RabbitMQContainer("rabbitmq:4.2-alpine")
                    .withReuse(false)
                    .withLogConsumer(new Slf4jLogConsumer(LOGGER).withPrefix("RabbitMQ"));
            // Inside a shared network the application reaches the broker by container host name on
            // port 5672; otherwise it uses the host and the mapped port, as in the returned map.
            containerNetworkId.ifPresent(rabbitMQContainer::withNetworkMode);
            rabbitMQContainer.start();
            // Get the mapped AMQP port (5672 is the default port inside the container)
            int mappedAmqpPort = rabbitMQContainer.getMappedPort(ConnectionFactory.DEFAULT_AMQP_PORT);
            // The test's own consumer always runs on the host, so it connects through localhost
            // and the mapped port whatever the network mode.
            ConnectionFactory connectionFactory = new ConnectionFactory();
            connectionFactory.setHost("localhost");
            connectionFactory.setPort(mappedAmqpPort);
            connectionFactory.setUsername("guest");
            connectionFactory.setPassword("guest");
            // Recovery is off and RPC calls time out after 3 seconds, so broker failures surface
            // as exceptions instead of silent retries.
            connectionFactory.setAutomaticRecoveryEnabled(false);
            connectionFactory.setChannelRpcTimeout((int) TimeUnit.SECONDS.toMillis(3));
            connection = connectionFactory.newConnection();
            channel = connection.createChannel();
            // Declare the server-side exclusive queue
            String queue = channel.queueDeclare("insights-it", false, true, true, Map.of()).getQueue();
            String exchange = "platform.runs";
            channel.exchangeDeclare(exchange, "topic", false);
            // The topic pattern "#" matches every routing key, so every event published to the
            // exchange reaches this queue.
            channel.queueBind(queue, exchange, "#");
            DeliverCallback deliverCallback = (consumerTag, message) -> {
                // Events that are neither a score analysis nor a planning solution are dropped;
                // score analysis is checked first.
                AbstractEvent event = mapper.readValue(message.getBody(), AbstractEvent.class);
                if (event instanceof ScoreAnalysisEvent scoreAnalysisEvent) {
                    scoreAnalysisEvents.add(scoreAnalysisEvent);
                } else if (event instanceof PlanningSolutionEvent planningSolutionEvent) {
                    planningSolutionEvents.add(planningSolutionEvent);
                }
            };
            // Auto-acknowledge is on, so each message is acknowledged on delivery; the cancel
            // callback does nothing.
            channel.basicConsume(queue, true, deliverCallback, tag -> {
            });
            // Connection properties for the application under test
            return Map.of(
                    "mp.messaging.outgoing.insights.connector", "smallrye-rabbitmq",
                    "mp.messaging.outgoing.insights.exchange.durable", "false",
                    "mp.messaging.outgoing.insights.exchange.name", exchange,
                    "rabbitmq-host",
                    containerNetworkId.isPresent()
                            ? rabbitMQContainer.getCurrentContainerInfo().getConfig().getHostName()
                            : rabbitMQContainer.getHost(),
                    "rabbitmq-port",
                    containerNetworkId.isPresent() ? "5672" : String.valueOf(mappedAmqpPort),
                    "rabbitmq-reconnect-attempts", "0");
        } catch (Exception ex) {
            // Checked exceptions from container start-up or connecting are rethrown unchecked,
            // since start declares none.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void stop() {
        // Null checks cover a start that failed partway, and close errors are ignored so the
        // container is still stopped.
        if (channel != null) {
            try {
                channel.close();
            } catch (TimeoutException | IOException e) {
                // Ignored on shutdown
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                // Ignored on shutdown
            }
        }
        if (rabbitMQContainer != null) {
            rabbitMQContainer.stop();
        }
    }
}
