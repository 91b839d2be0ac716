// Stand-in for the native macOS input-method front end that drives the core service (a host these
// machines lack). A plain single-file program: java stubs/FrontEnd.java imkPort corePort [item ...]
// It listens on imkPort and prints each line the service pushes ("push: ec", "push: c...", CM, EM),
// connects to corePort, sends activate, then each item (from the arguments, or one per line on
// standard input) and prints each reply line:
//   CODE:TEXT[:MODS]  a key: a down line and an up line (Windows virtual key code, typed text,
//                     modifier flags Shift/Control/Option/Command as four 0/1, default 0000;
//                     a comma is sent as the front end sends it, 188 with empty text)
//   +KEY  -KEY        only the down line, only the up line of a key (held while others are pressed)
//   space enter esc bksp shift del left up right down pgup pgdn home end caps f8
//                     named keys (shift is a lone Shift press and release)
//   qs  deactivate  activate  ss=MTF  set=key=value  sleep=MS
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class FrontEnd {
    static final Map<String, String> NAMES = new HashMap<>();
    static {
        String[] pairs = {"space", "32: ", "enter", "13:", "esc", "27:", "bksp", "8:", "shift", "16:",
            "del", "46:", "left", "37:", "up", "38:", "right", "39:", "down", "40:", "pgup", "33:",
            "pgdn", "34:", "home", "36:", "end", "35:", "caps", "162:", "f8", "119:"};
        for (int i = 0; i < pairs.length; i += 2) NAMES.put(pairs[i], pairs[i + 1]);
    }

    public static void main(String[] args) throws Exception {
        int imkPort = Integer.parseInt(args[0]), corePort = Integer.parseInt(args[1]);
        ServerSocket listener = new ServerSocket(imkPort, 50, InetAddress.getLoopbackAddress());
        Thread pushes = new Thread(() -> {
            while (true) {
                try (Socket socket = listener.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    for (String line; (line = in.readLine()) != null; ) System.out.println("push: " + line);
                } catch (IOException e) {
                    return;
                }
            }
        });
        pushes.setDaemon(true);
        pushes.start();
        List<String> items = new ArrayList<>(Arrays.asList(args).subList(2, args.length));
        if (items.isEmpty()) {
            BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = stdin.readLine()) != null; ) if (!line.isEmpty()) items.add(line);
        }
        try (Socket core = new Socket(InetAddress.getLoopbackAddress(), corePort)) {
            Writer out = new OutputStreamWriter(core.getOutputStream(), StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(core.getInputStream(), StandardCharsets.UTF_8));
            send(out, "0,activate");
            Thread.sleep(1000);
            for (String item : items) {
                if (item.startsWith("sleep=")) {
                    Thread.sleep(Long.parseLong(item.substring(6)));
                } else if (item.equals("qs")) {
                    send(out, "0,qs");
                    System.out.println("qs -> " + in.readLine());
                } else if (item.equals("activate") || item.equals("deactivate")) {
                    send(out, "0," + item);
                } else if (item.startsWith("ss=")) {
                    send(out, "0,ss " + item.substring(3));
                } else if (item.startsWith("set=")) {
                    send(out, "0,set " + item.substring(4));
                } else {
                    String name = item.replaceFirst("^[+-]", "");
                    String[] key = NAMES.getOrDefault(name, name).split(":", 3);
                    String mods = key.length > 2 ? key[2] : "0000";
                    String[] lines = item.startsWith("+") ? new String[] {"1"} : item.startsWith("-") ? new String[] {"0"} : new String[] {"1", "0"};
                    for (String down : lines) {
                        send(out, "k," + down + "," + key[0] + "," + key[1].replace(",", "") + ",0,(812.5, 402.0, 1, 18)," + mods);
                        System.out.println(item + (down.equals("1") ? " down -> " : " up -> ") + in.readLine());
                    }
                }
            }
            Thread.sleep(500);
        }
    }

    static void send(Writer out, String line) throws IOException {
        out.write(line + "\n");
        out.flush();
    }
}
