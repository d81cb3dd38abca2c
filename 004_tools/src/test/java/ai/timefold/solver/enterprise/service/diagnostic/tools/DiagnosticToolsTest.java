/*
 * Starts one Target JVM for the whole class, reads its "ready" line, and then runs DiagnosticTools
 * for each test as a child process on the test classpath with dump.folder set to a shared temp
 * folder. run asserts that the child exits with 0 and returns its merged stdout and stderr for the
 * tests to compare. All tests share that one target and that one dump folder, and the target is
 * destroyed after the last test.
 */
package ai.timefold.solver.enterprise.service.diagnostic.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.PlatformLoggingMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the tool as its own process against a JVM that this test starts with JMX on 127.0.0.1:5555, since every path
 * of the tool ends in System.exit.
 */
class DiagnosticToolsTest {

    /**
     * Target creates the logger under this name and the log tests change it, so both sides must
     * use the same string.
     */
    private static final String TARGET_LOGGER = "diagnostic.target";
    /**
     * Every child process runs the java binary of the JDK that runs the tests.
     */
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

    /**
     * The folder is static, so every test shares it. The dump test expects exactly two files in
     * it, so no other test may write dumps there.
     */
    @TempDir
    static Path dumpFolder;
    /**
     * Set once in startTarget and shared by every test until stopTarget.
     */
    private static Process target;

    @BeforeAll
    static void startTarget() throws IOException {
        // The RMI port is set equal to the registry port, so one port 5555 carries the whole JMX
        // connection. Authentication and SSL are off, and stderr is merged into stdout.
        target = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"),
                "-Dcom.sun.management.jmxremote.port=5555", "-Dcom.sun.management.jmxremote.rmi.port=5555",
                "-Dcom.sun.management.jmxremote.host=127.0.0.1", "-Djava.rmi.server.hostname=127.0.0.1",
                "-Dcom.sun.management.jmxremote.authenticate=false", "-Dcom.sun.management.jmxremote.ssl=false",
                Target.class.getName()).redirectErrorStream(true).start();
        // Blocks until Target.main prints "ready". By then the JMX agent, which the JVM starts
        // before main, and the logger both exist.
        var line = new BufferedReader(new InputStreamReader(target.getInputStream())).readLine();
        assertEquals("ready", line);
    }

    @AfterAll
    static void stopTarget() {
        // Ends the target process, which would otherwise sleep forever.
        target.destroy();
    }

    @Test
    void withoutArgumentPrintsUsage() throws Exception {
        // With no arguments the tool prints its usage text and still exits with 0.
        assertTrue(run().startsWith("Command must be specifid, supported commands"));
    }

    @Test
    void infoPrintsMemoryFigures() throws Exception {
        var output = run("info");
        // (?s) lets .* span the lines in between. The -? allows a negative NonHeap max.
        assertTrue(output.matches("(?s)Memory information:\\nHeap commited: \\d+\\nHeam used: \\d+\\n.*NonHeap max: -?\\d+\\n"),
                output);
        // The gc command prints nothing at all.
        assertEquals("", run("gc"));
    }

    @Test
    void heapAndThreadDumpsAreWrittenIntoTheDumpFolder() throws Exception {
        var heap = run("heap");
        var thread = run("thread");
        // Output paths are built from the dump.folder property that run passes to the tool.
        assertTrue(heap.startsWith("Heap dump saved into " + dumpFolder + "/heapdump_"), heap);
        assertTrue(thread.startsWith("Thread dump saved into " + dumpFolder + "/threaddump_"), thread);
        try (var files = Files.list(dumpFolder)) {
            // Sorting puts "heapdump_" before "threaddump_", so index 0 is the heap dump and index
            // 1 is the thread dump.
            var names = files.map(file -> file.getFileName().toString()).sorted().toList();
            assertEquals(2, names.size());
            assertTrue(names.get(0).endsWith(".hprof") && Files.size(dumpFolder.resolve(names.get(0))) > 0);
            // The thread dump is text, and the target's main thread appears in it.
            assertTrue(Files.readString(dumpFolder.resolve(names.get(1))).contains("main"));
        }
    }

    @Test
    void logSetsTheLevelOfAnExistingLogger() throws Exception {
        // The reply names the level and the logger and ends with a single newline.
        assertEquals("Logging level set to FINE for logger " + TARGET_LOGGER + "\n", run("log", TARGET_LOGGER, "FINE"));
        // Connects over JMX to the same address the tool uses, to confirm that the level really
        // changed in the target and not only in the printed message.
        try (var connector = JMXConnectorFactory.connect(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:5555/jmxrmi"))) {
            var loggingBean = ManagementFactory.newPlatformMXBeanProxy(connector.getMBeanServerConnection(),
                    "java.util.logging:type=Logging", PlatformLoggingMXBean.class);
            assertEquals("FINE", loggingBean.getLoggerLevel(TARGET_LOGGER));
        }
    }

    @Test
    void logRejectsAnInvalidLevelAndAWrongArgumentCount() throws Exception {
        // An unknown level still exits with 0. Only the start of the reply is pinned, because the
        // list of levels follows it.
        assertTrue(run("log", TARGET_LOGGER, "LOUD").startsWith("Logging level invalid, supported levels are: OFF"));
        assertEquals("Log command requires logger name and level as arguments: log {logger} {level}\n",
                run("log", TARGET_LOGGER));
        // An unknown command is answered with a fixed line.
        assertEquals("Unknow command\n", run("nap"));
    }

    /**
     * The tool's class name comes last on the command, so the test's arguments reach its main.
     */
    private static String run(String... args) throws Exception {
        var command = new ArrayList<>(List.of(JAVA, "-cp", System.getProperty("java.class.path"),
                "-Ddump.folder=" + dumpFolder, DiagnosticTools.class.getName()));
        command.addAll(List.of(args));
        var process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so a child that fills the pipe cannot block while the
        // test waits on it. The output is also the assertion message when the exit code is not 0.
        var output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    /**
     * The JVM under diagnosis: it holds one logger and waits until it is stopped.
     */
    public static final class Target {

        /**
         * java.util.logging keeps loggers only weakly referenced, so this static field keeps the
         * logger alive for the JMX lookup.
         */
        private static final Logger LOGGER = Logger.getLogger(TARGET_LOGGER);

        public static void main(String[] args) throws InterruptedException {
            // FINE is below the default level, so nothing is printed and "ready" stays the first
            // line that startTarget reads.
            LOGGER.fine("started");
            System.out.println("ready");
            // Sleeps until stopTarget destroys the process.
            Thread.sleep(Long.MAX_VALUE);
        }
    }
}
