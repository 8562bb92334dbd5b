// Stand-in for the device simulator server (test/development only) that the client's DeviceSimulator,
// Simulator and SimulatorRemoteControlDialog command; it simulates devices and is not rebuilt. Its devices
// log in to the device handler, here the stand-in PDM server, whose device list shows them.
package stub.pdmserver;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Plain-text commands in GUIC frames after a handshake byte ('0'): create TYPE RANGE, delete|login|logout
 * RANGE, list, set NAME VALUE, where RANGE is *, N or N-M. Each is answered "200: ..." or "400: ...";
 * list first sends its lines (count, column names, then id, hardware id, type, online by tabs).
 * While it runs it announces itself for service discovery on the loopback UDP port 3217.
 */
final class DeviceSimulatorStub {
    private static final Logger LOG = Logger.getLogger(DeviceSimulatorStub.class.getName());
    private static final byte[] ANNOUNCEMENT = {'A', 'S', 'D', 'P', 1, 7, 2, '!', 6, 'r', 'e', 'm', 'o', 't', 'e', '"', 6, 'd', 'e', 'v', 's', 'i', 'm'};

    private final PdmServerStub pdm;
    private final ServerSocket server;
    private final Map<Integer, String> types = new TreeMap<>();
    private final Set<Integer> online = new HashSet<>();

    DeviceSimulatorStub(PdmServerStub pdm, int port) throws IOException {
        this.pdm = pdm;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket), "devsim-stub-conn");
                } catch (IOException e) {
                    LOG.fine("Accept ended: " + e);
                }
            }
        }, "devsim-stub-accept");
        daemon(this::announce, "devsim-stub-announce");
    }

    int getPort() {
        return server.getLocalPort();
    }

    void stop() throws IOException {
        server.close();
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void announce() {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            while (!server.isClosed()) {
                socket.send(new DatagramPacket(ANNOUNCEMENT, ANNOUNCEMENT.length, InetAddress.getLoopbackAddress(), 3217));
                Thread.sleep(2000);
            }
        } catch (IOException | InterruptedException e) {
            LOG.info("Service discovery announcements stopped: " + e);
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            OutputStream out = socket.getOutputStream();
            out.write('0');
            out.flush();
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            for (byte[][] frame; (frame = PdmServerStub.readFrame(in)) != null;) {
                for (String reply : answer(new String(frame[0], StandardCharsets.UTF_8).trim())) {
                    byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                    out.write(ByteBuffer.allocate(16).put("GUIC".getBytes(StandardCharsets.US_ASCII)).put(new byte[] {0, 1, 0, 16, 0, 0})
                            .putInt(body.length).put(new byte[2]).array());
                    out.write(body);
                }
                out.flush();
            }
        } catch (IOException e) {
            LOG.fine("Simulator client: " + e);
        }
    }

    /** The reply frames to one command. */
    synchronized List<String> answer(String command) {
        String[] w = command.split("\\s+");
        try {
            switch (w[0]) {
            case "list": {
                StringBuilder sb = new StringBuilder(types.size() + " devices\nId\tHardware id\tType\tOnline");
                types.forEach((id, type) -> sb.append('\n').append(id).append('\t').append(hardwareId(id)).append('\t').append(type)
                        .append('\t').append(online.contains(id)));
                return List.of(sb.toString(), "200: OK");
            }
            case "create":
                for (int id : range(w[2], false)) {
                    types.putIfAbsent(id, w[1]);
                }
                return List.of("200: OK");
            case "delete":
            case "login":
            case "logout": {
                List<Integer> ids = range(w[1], true);
                if (ids.isEmpty() && !w[1].equals("*")) {
                    return List.of("400: No device in " + w[1]);
                }
                boolean on = w[0].equals("login");
                pdm.change(a -> {
                    for (int id : ids) {
                        if (on != online.contains(id)) {
                            a.deviceOnline(hardwareId(id), String.valueOf(id), types.get(id), server.getInetAddress().getHostAddress(), on);
                        }
                    }
                });
                online.removeAll(ids);
                if (on) {
                    online.addAll(ids);
                } else if (w[0].equals("delete")) {
                    types.keySet().removeAll(ids);
                }
                return List.of("200: OK");
            }
            case "set":
                return List.of(w.length > 2 ? "200: OK" : "400: No value for " + command);
            default:
                return List.of("400: Unknown command " + w[0]);
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            return List.of("400: Bad arguments: " + command);
        }
    }

    /** The ids of a range: * (existing only), N or N-M; existing ones only if asked. */
    private List<Integer> range(String range, boolean existing) {
        List<Integer> ids = new ArrayList<>();
        if (existing && range.equals("*")) {
            ids.addAll(types.keySet());
            return ids;
        }
        String[] ends = range.split("-", 2);
        int last = Integer.parseInt(ends[ends.length - 1]);
        for (int id = Integer.parseInt(ends[0]); id <= last; id++) {
            if (!existing || types.containsKey(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static String hardwareId(int id) {
        return String.format("%012X", id);
    }
}
