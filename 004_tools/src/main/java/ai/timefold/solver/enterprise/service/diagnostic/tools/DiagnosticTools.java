/*
 * Command-line client that connects over JMX RMI to a JVM on localhost port 5555 and runs one
 * diagnostic action chosen by the first argument. The actions are printing heap and non-heap
 * memory figures, requesting a garbage collection, writing a heap or thread dump, or changing a
 * logger's level. main opens the connector, builds platform MXBean proxies for the beans it needs,
 * and matches the command case-insensitively. Dump paths are built from the dump.folder system
 * property of this tool, or /tmp, and the dump itself is written by the target JVM.
 */
package ai.timefold.solver.enterprise.service.diagnostic.tools;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.PlatformLoggingMXBean;
import java.util.logging.Level;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class DiagnosticTools {

    /**
     * Fixed target; no argument or property changes the host or port.
     */
    private static final String JMX_CONNECTION_STRING = "service:jmx:rmi:///jndi/rmi://localhost:5555/jmxrmi";

    private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";
    private static final String MEMORY_BEAN_NAME = "java.lang:type=Memory";
    private static final String LOGGING_BEAN_NAME = "java.util.logging:type=Logging";

    private static final String DEFAULT_FOLDER = "/tmp";

    private static final String COMMAND_HEAPDUMP = "heap";
    private static final String COMMAND_THREADDUMP = "thread";
    private static final String COMMAND_GC = "gc";
    private static final String COMMAND_INFO = "info";
    private static final String COMMAND_LOG = "log";

    public static void main(String[] args) throws Exception {
        // With no arguments the usage text is printed and the tool exits before any connection is
        // attempted.
        String command = args.length >= 1 ? args[0] : null;

        if (command == null) {
            System.out.println("Command must be specifid, supported commands");
            System.out.println("info - collect memory information");
            System.out.println("gc - invoke garbage collector");
            System.out.println("heap - to generate heap dump");
            System.out.println("thread - to generate thread dump");
            System.out.println("log {logger} {level} - change logging level for logger");
            System.out.println("");
            System.out.println("Use -Ddump.folder to specify where the dump files should be stored, defaults to " + DEFAULT_FOLDER);
            System.exit(0);
        }

        // The connection is made before the command is checked, so even an unknown command needs a
        // reachable JVM, and a refused connection ends in an exception rather than a usage
        // message.
        JMXServiceURL serviceUrl = new JMXServiceURL(JMX_CONNECTION_STRING);
        JMXConnector connector = JMXConnectorFactory.connect(serviceUrl);

        String dumpFolder = System.getProperty("dump.folder", DEFAULT_FOLDER);

        // Created for every command, though only the heap and thread branches call it.
        HotSpotDiagnosticMXBean mxBean = ManagementFactory.newPlatformMXBeanProxy(connector.getMBeanServerConnection(),
                HOTSPOT_BEAN_NAME, HotSpotDiagnosticMXBean.class);

        if (COMMAND_INFO.equalsIgnoreCase(command)) {
            MemoryMXBean memoryMxBean = ManagementFactory.newPlatformMXBeanProxy(connector.getMBeanServerConnection(),
                    MEMORY_BEAN_NAME, MemoryMXBean.class);
            System.out.println("Memory information:");
            System.out.println("Heap commited: " + memoryMxBean.getHeapMemoryUsage().getCommitted());
            System.out.println("Heam used: " + memoryMxBean.getHeapMemoryUsage().getUsed());
            System.out.println("Heap max: " + memoryMxBean.getHeapMemoryUsage().getMax());
            System.out.println("");
            System.out.println("NonHeap commited: " + memoryMxBean.getNonHeapMemoryUsage().getCommitted());
            System.out.println("NonHeam used: " + memoryMxBean.getNonHeapMemoryUsage().getUsed());
            System.out.println("NonHeap max: " + memoryMxBean.getNonHeapMemoryUsage().getMax());
        } else if (COMMAND_GC.equalsIgnoreCase(command)) {
            MemoryMXBean memoryMxBean = ManagementFactory.newPlatformMXBeanProxy(connector.getMBeanServerConnection(),
                    MEMORY_BEAN_NAME, MemoryMXBean.class);
            memoryMxBean.gc();
        } else if (COMMAND_HEAPDUMP.equalsIgnoreCase(command)) {
            // The millisecond stamp keeps successive dumps apart, e.g. stamp 1234 with the default
            // folder gives /tmp/heapdump_1234.hprof.
            String dumpFile = dumpFolder + "/heapdump_" + System.currentTimeMillis() + ".hprof";
            // TRUE asks for live objects only, so unreachable objects are left out of the dump.
            mxBean.dumpHeap(dumpFile, Boolean.TRUE);
            System.out.println("Heap dump saved into " + dumpFile);
        } else if (COMMAND_THREADDUMP.equalsIgnoreCase(command)) {
            String dumpFile = dumpFolder + "/threaddump_" + System.currentTimeMillis() + ".txt";
            mxBean.dumpThreads(dumpFile, HotSpotDiagnosticMXBean.ThreadDumpFormat.TEXT_PLAIN);
            System.out.println("Thread dump saved into " + dumpFile);
        } else if (COMMAND_LOG.equalsIgnoreCase(command)) {
            // Exactly three arguments are required, so extra trailing arguments are rejected as
            // well as missing ones.
            if (args.length != 3) {
                System.out.println("Log command requires logger name and level as arguments: log {logger} {level}");
                System.exit(0);
            }
            PlatformLoggingMXBean loggingMxBean = ManagementFactory.newPlatformMXBeanProxy(connector.getMBeanServerConnection(),
                    LOGGING_BEAN_NAME, PlatformLoggingMXBean.class);
            String loggerName = args[1];
            String loggingLevel = args[2];
            try {
                // Only validates locally; the parsed Level is discarded and the raw string is
                // sent. Level.parse also accepts numeric values such as 800, which the message
                // below does not list.
                Level.parse(loggingLevel);
            } catch (Exception e) {
                System.err.println("Logging level invalid, supported levels are: OFF, SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST, ALL");
                System.exit(0);
            }

            // The remote bean rejects a logger name it does not know, which surfaces here as an
            // exception.
            loggingMxBean.setLoggerLevel(loggerName, loggingLevel);
            System.out.println("Logging level set to " + loggingLevel + " for logger " + loggerName);
        } else {
            // Unrecognised commands still fall through to exit status 0, as do the usage errors
            // above.
            System.out.println("Unknow command");
        }
        System.exit(0);

    }
}
