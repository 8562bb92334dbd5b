// Stand-in for the PDM server (test/development only): it lets the client's own code run without the
// real server, which commands devices and is not rebuilt.
package stub.pdmserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Plain TCP stand-in of the PDM server on a loopback port: one handshake byte ('0') after accept,
 * then GUIC frames both ways, compact XML answers and pushes to subscribed connections.
 * Usage: {@code java stub.pdmserver.PdmServerStub -password P [-port 10153] [-seed stubs/pdm-server/seed.xml] [-simport 10157]};
 * the one password serves the user types sysadmin, admin and user.
 */
public final class PdmServerStub {
    private static final Logger LOG = Logger.getLogger(PdmServerStub.class.getName());
    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    private final int port;
    private final Activities activities;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final AtomicInteger connIds = new AtomicInteger();
    private ServerSocket server;
    private DeviceSimulatorStub simulator;

    /** Port 0 takes a free port (see getPort after start). */
    public PdmServerStub(int port, String password, File seed) throws Exception {
        this(port, password, new FileInputStream(seed));
    }

    public PdmServerStub(int port, String password, InputStream seed) throws Exception {
        this.port = port;
        try (InputStream in = seed) {
            activities = new Activities(password, in);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 10153;
        String password = null;
        String seed = "stubs/pdm-server/seed.xml";
        long diskSpace = -1;
        int simPort = -1;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
            case "-port" -> port = Integer.parseInt(args[i + 1]);
            case "-password" -> password = args[i + 1];
            case "-seed" -> seed = args[i + 1];
            case "-diskspace" -> diskSpace = Long.parseLong(args[i + 1]);
            case "-simport" -> simPort = Integer.parseInt(args[i + 1]);
            default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (password == null || password.isEmpty()) {
            System.err.println("Usage: PdmServerStub -password P [-port 10153] [-seed stubs/pdm-server/seed.xml] [-diskspace BYTES] [-simport 10157]");
            System.exit(2);
        }
        PdmServerStub stub = new PdmServerStub(port, password, new File(seed));
        if (diskSpace >= 0) {
            stub.setDiskSpace(diskSpace);
        }
        stub.start();
        System.out.println("Stand-in PDM server listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + stub.getPort());
        if (simPort >= 0) {
            System.out.println("Stand-in device simulator listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + stub.startSimulator(simPort));
        }
        new CountDownLatch(1).await();
    }

    public synchronized void start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Conn c = new Conn(server.accept());
                    conns.add(c);
                    Thread t = new Thread(c, "pdm-stub-conn-" + c.id);
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    if (!server.isClosed()) {
                        LOG.log(Level.WARNING, "Accept failed", e);
                    }
                }
            }
        }, "pdm-stub-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Sets the free disk space (bytes) that PING answers report. */
    public void setDiskSpace(long bytes) {
        activities.diskSpace = bytes;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Starts the device simulator stand-in (port 0: a free one), whose devices log in here; returns its port. */
    public synchronized int startSimulator(int port) throws IOException {
        simulator = new DeviceSimulatorStub(this, port);
        return simulator.getPort();
    }

    public synchronized void stop() throws IOException {
        server.close();
        if (simulator != null) {
            simulator.stop();
        }
        for (Conn c : conns) {
            c.socket.close();
        }
    }

    /** One client connection: its subscriptions and logged-in user type. */
    final class Conn implements Runnable {
        final int id = connIds.incrementAndGet();
        final Socket socket;
        final Set<Integer> subs = ConcurrentHashMap.newKeySet();
        volatile String user;
        private final OutputStream out;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedOutputStream(socket.getOutputStream());
        }

        @Override
        public void run() {
            LOG.info("Client " + id + " connected");
            try (socket) {
                out.write('0'); // handshake byte: anything but '1' (= too many clients)
                out.flush();
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                for (byte[][] frame; (frame = readFrame(in)) != null;) {
                    serve(frame[0], frame.length > 1 ? frame[1] : null);
                }
            } catch (Exception e) {
                LOG.info("Client " + id + ": " + e);
            } finally {
                conns.remove(this);
                LOG.info("Client " + id + " disconnected");
            }
        }

        private void serve(byte[] body, byte[] file) throws Exception {
            Element app = Xml.parse(body).getDocumentElement();
            String pageId = Xml.t(app, "pageid");
            String type = Xml.t(app, "type");
            Activities.Req r = new Activities.Req();
            r.conn = this;
            r.activity = Integer.parseInt(Xml.t(app, "activityid").trim());
            r.user = Xml.t(app, "userid");
            r.data = Xml.at(app, "data") != null ? Xml.at(app, "data") : app.getOwnerDocument().createElement("data");
            r.file = file;
            Activities.Reply reply;
            List<Object[]> pushes;
            synchronized (activities) {
                if ("subscribe".equals(type) || "unsubscribe".equals(type)) {
                    reply = new Activities.Reply();
                    if ("subscribe".equals(type)) {
                        subs.add(r.activity);
                    } else {
                        subs.remove(r.activity);
                    }
                } else {
                    try {
                        reply = activities.handle(r);
                    } catch (Activities.Fail e) {
                        reply = error(e.status, e.getMessage());
                    } catch (Exception e) {
                        LOG.log(Level.INFO, "Activity " + r.activity + " failed: " + e, e);
                        reply = error(400, String.valueOf(e));
                    }
                }
                reply.time = System.currentTimeMillis(); // taken in order of the changes, as the client compares them
                pushes = activities.takePushes();
            }
            LOG.fine("Client " + id + ": activity " + r.activity + " page " + pageId + " -> " + reply.status);
            send(pageId, r.activity, reply);
            push(pushes, reply.time);
        }

        /** Writes one answer or push frame; header elements come before data, as the client reads them. */
        void send(String pageId, int activity, Activities.Reply r) {
            String xml = XML_HEADER + "<application type=\"response\">" + Xml.tag("pageid", pageId) + Xml.tag("activityid", activity)
                    + Xml.tag("status", r.status) + (r.status != 200 ? Xml.tag("errortext", r.error) : "") + "<type>normal</type>"
                    + Xml.tag("timestamp", r.time) + r.header + (r.data.isEmpty() ? "<data/>" : "<data>" + r.data + "</data>")
                    + "</application>";
            byte[] body = xml.getBytes(StandardCharsets.UTF_8);
            ByteBuffer head = ByteBuffer.allocate(r.file == null ? 16 : 20);
            head.put("GUIC".getBytes(StandardCharsets.US_ASCII)).put(new byte[] {0, 1, 0, 16, 0, 0}).putInt(body.length);
            head.put((byte) (r.file == null ? 0 : 1)).put((byte) 0);
            if (r.file != null) {
                head.putInt(r.file.length);
            }
            try {
                synchronized (out) {
                    out.write(head.array());
                    out.write(body);
                    if (r.file != null) {
                        out.write(r.file);
                    }
                    out.flush();
                }
            } catch (IOException e) {
                LOG.log(Level.FINE, "Client " + id + ": send failed", e);
            }
        }
    }

    /** Makes a change of the store from outside a client request (the simulated devices) and sends its pushes. */
    void change(Consumer<Activities> change) {
        List<Object[]> pushes;
        long time;
        synchronized (activities) {
            change.accept(activities);
            time = System.currentTimeMillis();
            pushes = activities.takePushes();
        }
        push(pushes, time);
    }

    private void push(List<Object[]> pushes, long time) {
        for (Object[] p : pushes) {
            Activities.Reply push = new Activities.Reply();
            push.data = (String) p[1];
            push.time = time;
            for (Conn c : conns) {
                if (c.subs.contains((Integer) p[0])) {
                    c.send("0", (Integer) p[0], push);
                }
            }
        }
    }

    private static Activities.Reply error(int status, String text) {
        Activities.Reply r = new Activities.Reply();
        r.status = status;
        r.error = text;
        return r;
    }

    /** Reads one GUIC frame: {body, first attachment if any}; null at end of stream before a frame. */
    static byte[][] readFrame(DataInputStream in) throws IOException {
        byte[] h = new byte[16];
        try {
            in.readFully(h);
        } catch (EOFException e) {
            return null;
        }
        if (!new String(h, 0, 4, StandardCharsets.US_ASCII).equals("GUIC") || h[4] != 0 || h[5] != 1) {
            throw new IOException("Not a GUIC 0.1 frame");
        }
        if (h[9] != 0) {
            throw new IOException("Encrypted body: the stand-in runs without encryption");
        }
        int[] sizes = new int[h[14]];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = in.readInt();
        }
        byte[] body = new byte[ByteBuffer.wrap(h, 10, 4).getInt()];
        in.readFully(body);
        byte[] first = null;
        for (int size : sizes) {
            byte[] b = new byte[size];
            in.readFully(b);
            first = first == null ? b : first;
        }
        return first == null ? new byte[][] {body} : new byte[][] {body, first};
    }
}
