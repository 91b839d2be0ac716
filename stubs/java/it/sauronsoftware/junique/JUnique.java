// Replaces the JUnique single-instance library (not served by any registry), written from its caller SettingsApp.
package it.sauronsoftware.junique;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A per-user lock for an id, held until the process ends: a file lock in the temporary folder, and a loopback
 * server whose port is written beside it, through which later starts send their messages to the holder.
 */
public final class JUnique {
    private static FileChannel channel;
    private static FileLock lock;
    private static ServerSocket server;

    private JUnique() {
    }

    private static File file(String id, String suffix) {
        String name = "junique-" + System.getProperty("user.name") + "-" + Integer.toHexString(id.hashCode());
        return new File(System.getProperty("java.io.tmpdir"), name + suffix);
    }

    /** Takes the lock of the id and hands each message sent to it to the handler; throws if another process holds it. */
    public static synchronized void acquireLock(String id, final MessageHandler handler) throws AlreadyLockedException {
        try {
            channel = new RandomAccessFile(file(id, ".lock"), "rw").getChannel();
            lock = channel.tryLock();
        } catch (IOException | OverlappingFileLockException ex) {
            lock = null;
        }
        if (lock == null) {
            throw new AlreadyLockedException(id);
        }
        try {
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Files.write(file(id, ".port").toPath(), String.valueOf(server.getLocalPort()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            return;
        }
        Thread listener = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    reader.readLine();
                    String reply = handler.handle();
                    Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                    writer.write((reply == null ? "" : reply) + "\n");
                    writer.flush();
                } catch (IOException ex) {
                    return;
                }
            }
        }, "SingleInstanceListener");
        listener.setDaemon(true);
        listener.start();
    }

    /** Sends a message to the holder of the id's lock; its reply, "" if it gave none, or null if it cannot be reached. */
    public static String sendMessage(String id, String message) {
        try {
            int port = Integer.parseInt(new String(Files.readAllBytes(file(id, ".port").toPath()), StandardCharsets.UTF_8).trim());
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                writer.write(message + "\n");
                writer.flush();
                String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                return reply == null ? "" : reply;
            }
        } catch (IOException | NumberFormatException ex) {
            return null;
        }
    }
}
