/*
 * Runs SNMPTool's modes and checks its printed output. A single StandInSnmpAgent serves the values
 * of printer1.txt for all tests, and its port reaches the tool through the "snmp.port" system
 * property. Most tests call main in this JVM and capture System.out. The unknown-mode test starts
 * a separate JVM, since it checks the process exit status.
 */
package com.brarorex.server.snmp;

import com.brarorex.server.standin.snmp.StandInSnmpAgent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each mode of SNMPTool, live ones against the stand-in agent on 127.0.0.1. */
class SNMPToolTest {

    private static StandInSnmpAgent agent;

    @BeforeAll
    static void startAgent() throws Exception {
        agent = StandInSnmpAgent.start(resource("printer1.txt"), 0);
        // The tool runs in this JVM, so this property carries the agent's port to it. The child
        // JVM in the unknown-mode test gets no such property.
        System.setProperty("snmp.port", String.valueOf(agent.getPort()));
    }

    @AfterAll
    static void stopAgent() throws Exception {
        // The property is cleared so later test classes in the same JVM don't see a port whose
        // agent is closed.
        System.clearProperty("snmp.port");
        agent.close();
    }

    @Test
    void tonerFromDumpFiles() throws Exception {
        // A "dumpfile:" argument names a file in place of a host, so these runs read the dumps and
        // never ask the agent.
        String first = run("dumpfile:" + resource("printer1.txt"), "toner");
        assertTrue(first.contains("Printer type: Stand-in Colour Laser 5500 MFP"), first);
        assertTrue(first.contains("Printer serial: SN-4711-AB"), first);
        assertTrue(first.contains("Black: 75%, Cyan: 40%, Magenta: some toner left, Yellow: 0%"), first);
        String second = run("dumpfile:" + resource("printer2.txt"), "toner");
        assertTrue(second.contains("Printer serial: SN-0815-CD"), second);
        assertTrue(second.contains("Black: 25%, Cyan: 90%, Magenta: 25%, Yellow: 100%"), second);
    }

    @Test
    void printerStatusOnce() throws Exception {
        String out = run("127.0.0.1", "printer-status", "--once");
        assertTrue(out.contains("deviceStatus  = warning"), out);
        assertTrue(out.contains("printerStatus = printing"), out);
        assertTrue(out.contains("printerError  = lowToner,jammed"), out);
    }

    @Test
    void uptime() throws Exception {
        String out = run("127.0.0.1", "uptime");
        // TimeTicks count hundredths of a second, so 36612345 is 366123 s. That splits into 101 h
        // (363600 s), 42 min (2520 s) and 3 s.
        assertTrue(out.contains("1.3.6.1.2.1.1.3.0 = TimeTicks: 36612345 (101h 42m 3s)"), out);
    }

    @Test
    void dump() throws Exception {
        String out = run("127.0.0.1", "dump");
        // The trailing "\n" makes the value end the line. run() turns every line separator into
        // "\n" first.
        assertTrue(out.contains("1.3.6.1.2.1.1.1.0 = OctetString: Stand-in Colour Laser 5500\n"), out);
        assertTrue(out.contains("1.3.6.1.2.1.25.3.5.1.2.1 = HexString: 24 00"), out);
        assertTrue(out.contains("1.3.6.1.2.1.43.12.1.1.4.1.4 = OctetString: yellow"), out);
    }

    @Test
    void unknownModePrintsUsageAndExitsOne() throws Exception {
        // The child runs the java of the same java.home with this test's class path.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), SNMPTool.class.getName(), "127.0.0.1", "bogus")
                .redirectErrorStream(true).start();
        // All output is read before waiting, so a full pipe cannot block the child. Merging stderr
        // captures the usage text wherever it is printed.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns false when the child is still running after 30 seconds, which fails the
        // test before the exit value is read.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue(), out);
        assertTrue(out.contains("Unknown mode: bogus") && out.contains("Usage: SNMPTool"), out);
    }

    private static String run(String... args) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on and UTF-8 matches the decoding below.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            SNMPTool.main(args);
        } finally {
            // System.out is restored even when main throws, so later tests print normally.
            System.setOut(original);
        }
        return buffer.toString(StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
    }

    private static Path resource(String name) throws Exception {
        // new File(URI) accepts only file URIs, so the dump files must lie on the file system, not
        // inside a jar.
        return new File(SNMPToolTest.class.getResource("/snmp/" + name).toURI()).toPath();
    }
}
