/*
 * Starts a JDK HttpServer on loopback that answers every request with an empty 204 and records the
 * path and the API key header, then points RestAssured at it. With PlatformModelTestBase on the
 * class, each test receives a PlatformModelTestHelper parameter. The nested class without
 * PlatformModelTest expects the bypass helper: no prefix, no key, requests left untouched. The
 * class with prefix /gw expects the prefix, the key from the system property and the default
 * termination. Server, RestAssured settings and property are set once before both nested classes
 * and undone after them.
 */
package ai.timefold.solver.enterprise.service.test.impl.platform.junit;

import static org.assertj.core.api.Assertions.assertThat;

import ai.timefold.solver.enterprise.service.test.TestModelConfigOverrides;
import ai.timefold.solver.enterprise.service.test.TestModelInput;
import ai.timefold.solver.enterprise.service.test.api.platform.PlatformModelTest;
import ai.timefold.solver.enterprise.service.test.api.platform.PlatformModelTestBase;
import ai.timefold.solver.enterprise.service.test.api.platform.PlatformModelTestHelper;
import ai.timefold.solver.service.definition.api.domain.Configuration;
import ai.timefold.solver.service.definition.api.domain.ModelRequest;
import ai.timefold.solver.service.definition.api.domain.RunConfiguration;

import io.restassured.RestAssured;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * A model test as a user writes it; a loopback server plays the model API and records path and API key.
 */
@PlatformModelTestBase
class PlatformModelTestHelperTest {

    /**
     * The server's handler runs on its own dispatcher thread while tests read on theirs, so the
     * list is copy-on-write.
     */
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    private static final ModelRequest<TestModelInput, TestModelConfigOverrides> REQUEST = new ModelRequest<>(
            new Configuration<>(new RunConfiguration("r", null, 3, Set.of("t")), null), new TestModelInput(List.of()));
    private static HttpServer modelApi;

    @BeforeAll
    static void startModelApi() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
        modelApi = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        modelApi.createContext("/", exchange -> {
            // getFirst returns null when the header is absent, which the bypass test expects as
            // key=null.
            REQUESTS.add(exchange.getRequestURI().getPath() + " key="
                    + exchange.getRequestHeaders().getFirst(GatewayPlatformModelTestHelper.API_KEY_HEADER));
            // A response length of -1 means no body follows.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        modelApi.start();
        // These RestAssured settings are static and global, hence the reset after all tests.
        RestAssured.port = modelApi.getAddress().getPort();
        RestAssured.basePath = "/api";
        // Set before any nested test runs, so the gateway helper finds the key k1.
        System.setProperty(GatewayPlatformModelTestHelper.API_KEY_PROPERTY_NAME, "k1");
    }

    @AfterAll
    static void stopModelApi() {
        // Stops at once, without waiting for open exchanges.
        modelApi.stop(0);
        RestAssured.reset();
        System.clearProperty(GatewayPlatformModelTestHelper.API_KEY_PROPERTY_NAME);
    }

    @Nested
    class Bypass {

        @Test
        void requestsGoStraightToTheModelApiUnchanged(PlatformModelTestHelper helper) {
            // The list is static and shared by both nested classes, so each test empties it first.
            REQUESTS.clear();
            helper.requestSpec().get("/schedules").then().statusCode(204);

            assertThat(helper).isInstanceOf(BypassPlatformModelTestHelper.class);
            // The helper adds /v2 after the /api base path and sends no key header.
            assertThat(REQUESTS).containsExactly("/api/v2/schedules key=null");
            assertThat(helper.adjustRequestTermination(REQUEST)).isSameAs(REQUEST);
        }
    }

    @Nested
    @PlatformModelTest("/gw")
    class Gateway {

        @Test
        void requestsGoThroughThePrefixWithTheKeyAndGetTheDefaultTermination(PlatformModelTestHelper helper) {
            REQUESTS.clear();
            helper.requestSpec().get("/schedules").then().statusCode(204);

            assertThat(REQUESTS).containsExactly("/gw/api/v2/schedules key=k1");
            assertThat(helper.adjustRequestTermination(REQUEST).configuration().run()).isEqualTo(new RunConfiguration(
                    "r", PlatformModelTestHelper.DEFAULT_TERMINATION_CONFIG, 3, Set.of("t")));
            // A request with no configuration at all gets one holding only the default
            // termination, with no run name and no model configuration.
            assertThat(helper.adjustRequestTermination(new ModelRequest<>(null, null)).configuration())
                    .isEqualTo(new Configuration<>(
                            new RunConfiguration(null, PlatformModelTestHelper.DEFAULT_TERMINATION_CONFIG), null));
        }
    }
}
