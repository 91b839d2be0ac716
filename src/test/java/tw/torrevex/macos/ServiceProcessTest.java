/*
 * Runs the service as a separate JVM, the way it is started in deployment, with two free ports and
 * a temporary folder that serves as both the support directory and the user home. The pid file is
 * the handshake: start writes "pid,0", the service rewrites it to "pid,1" once it is bound, and a
 * later pid that is not its own makes it exit. The tests check resource extraction and a socket
 * session, and that a foreign pid ends the process with exit code 0. Each test destroys the
 * process in finally. A separate test bounds AppUtils.sleepBriefly.
 */
package tw.torrevex.macos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The core service started as its own process, as the README starts it: start and pid-file watchdog. */
class ServiceProcessTest {
    /**
     * A fresh folder for each test holds support/, the user home and out.txt, which receives the
     * process output.
     */
    @TempDir
    Path dir;

    private Process process;
    /**
     * Set by start; the test's socket connects to this port.
     */
    private int corePort;

    @Test
    void startExtractsResourcesFlagsThePidFileAndServes() throws Exception {
        try {
            start();
            Path support = dir.resolve("support");
            // Each image extracted into support must match the classpath resource byte for byte;
            // the file name is the failure message.
            for (String png : new String[] {"symbol_table.png", "accessibility.png"})
                assertArrayEquals(getClass().getResourceAsStream("/" + png).readAllBytes(),
                    Files.readAllBytes(support.resolve(png)), png);
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), corePort)) {
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                // Three lines go out in one write; only qs and the key line are read back, so the
                // first line is the mode digits and the second is the key's reply. readLine drops
                // the trailing newline.
                out.write("0,activate\n0,qs\nk,1,83,s,0,(812.5, 402.0, 1, 18),0000\n");
                out.flush();
                // Only the format of four flag digits is checked, not the modes.
                assertTrue(in.readLine().matches("[01]{4}"));
                assertEquals("sc,c", in.readLine());
            }
        } finally {
            process.destroyForcibly();
        }
    }

    @Test
    void anotherPidInThePidFileEndsTheService() throws Exception {
        try {
            start();
            // Another pid with flag 0 tells the running service that it is no longer the one named
            // in the file.
            Files.writeString(dir.resolve("support/pid"), (process.pid() + 1) + ",0");
            // waitFor returns false after 20 s if the process is still alive, which fails the test
            // with "still running".
            assertTrue(process.waitFor(20, TimeUnit.SECONDS), "still running");
            assertEquals(0, process.exitValue());
        } finally {
            process.destroyForcibly();
        }
    }

    @Test
    void theWatchdogPauseLastsTheGivenTime() {
        long start = System.nanoTime();
        AppUtils.sleepBriefly(100L);
        // Only an upper bound of 2 s is asserted for the 100 ms pause; a shorter pause would also
        // pass.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(2));
    }

    /** Starts the service, writes its pid file and waits for the ",1" flag (the server is bound). */
    private void start() throws Exception {
        int imkPort;
        // Both sockets are open at once, so the two ports differ; they are closed before the
        // service binds them.
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            imkPort = a.getLocalPort();
            corePort = b.getLocalPort();
        }
        Path support = Files.createDirectories(dir.resolve("support"));
        // Resolved against the working directory, so the tests expect to run from the project
        // root.
        File resources = new File("dist/Resources").getAbsoluteFile();
        // The child uses the test JVM's java binary and classpath, with the native SQLite library
        // path taken from a system property or target/native.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"),
            "-Dsqlite4java.library.path=" + System.getProperty("sqlite4java.library.path", "target/native"),
            "tw.torrevex.macos.TorrevexService", "" + imkPort, "" + corePort,
            "resourceDirectory=" + resources, "dictionaryDirectory=" + resources + "/Dictionary",
            "applicationSupportDirectory=" + support, "userHomeDirectory=" + dir)
            .redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        Path pid = support.resolve("pid");
        // Written right after the launch with flag 0; the service signals that it is ready by
        // changing the flag to 1.
        Files.writeString(pid, process.pid() + ",0");
        // Polls up to 300 times at 100 ms, about 30 s, before the assertion reports the file's
        // content.
        for (int i = 0; i < 300 && !Files.readString(pid).equals(process.pid() + ",1"); i++) Thread.sleep(100);
        assertEquals(process.pid() + ",1", Files.readString(pid));
    }
}
