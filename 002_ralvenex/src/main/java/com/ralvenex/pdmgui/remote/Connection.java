/*
 * Keeps one client socket, plain TCP or TLS, to a host and port, and passes incoming messages and
 * connection-state changes to registered listeners. connect opens the socket, reads one byte to
 * see whether the server refused the client, then starts a reader daemon that parses Message
 * objects and a writer daemon that drains sendQueue. Both tasks capture the socket current at
 * their creation and stop once the field no longer refers to it, so a reconnect or close retires
 * them. Messages and state changes share one dispatcher queue, so listeners get them in queued
 * order on that dispatcher thread; addListener's first notification is the exception. close runs
 * on disconnect or on any read or write failure of the current socket.
 */
package com.ralvenex.pdmgui.remote;

import com.ralvenex.pdmgui.settings.BrandSetting;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.util.Tools;
import com.ralvenex.util.logging.PdmLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Connection {

    private static Logger logger =
            Logger.getLogger(Connection.class.getName());

    /**
     * Compared with the first byte the server sends after connecting; a match is treated as the
     * server refusing another client, and the socket is dropped.
     */
    private static final char MAX_NUMBER_OF_CLIENTS = '1';
    public static final int BUFFER_SIZE = 4096;

    private String hostName;
    private int portNo;
    private Socket socket;
    private LinkedBlockingQueue<byte[]> sendQueue;
    /**
     * Set by disconnect so the reader's read failure that follows a deliberate close is neither
     * logged nor handled as a fault; the reader clears it again.
     */
    private boolean disconnecting;

    private HandleMessageThread handleMessageThread;

    /**
     * Starts the dispatcher daemon at once, so listeners can register before any connect; this
     * constructor leaves hostName and portNo unset, so connect(host, port) must be used first.
     */
    protected Connection() {
        handleMessageThread = new HandleMessageThread();
        Tools.createAndStartDaemonThread(handleMessageThread, "HandleMessageThread");
    }

    public Connection(String hostName, int portNo) {
        this();
        this.hostName = hostName;
        this.portNo = portNo;
        this.disconnecting = false;
    }

    public void addListener(ConnectionListener listener) {
        // After adding, the listener is told the current state directly on the calling thread,
        // apart from the dispatcher queue.
        handleMessageThread.addListener(listener);

        // Inform immediately.
        listener.connectionStateChanged((socket != null));
    }

    public void removeListener(ConnectionListener listener) {
        handleMessageThread.removeListener(listener);
    }

    public void disconnect() {
        // The flag must be set before close so the reader, whose blocked read fails when the
        // socket closes, sees it.
        disconnecting = true;
        close();
    }

    public void destroy() {
        // Order matters: the dispatcher checks stop only after take returns, and the false state
        // that close queues is what wakes it to end its loop.
        handleMessageThread.stop();
        disconnect();
    }

    /**
     * Closes any open socket and connects to the given hostname and port.
     * @return true if the connection succeeded.
     */
    public boolean connect(String hostName, int portNo) {
        // Closing first nulls the socket field, which makes the old reader and writer tasks exit.
        if (socket != null) {
            close();
        }
        this.hostName = hostName;
        this.portNo = portNo;
        return connect();
    }

    public boolean connect() {
        // A timeout of 0 means Socket.connect waits without limit; the TLS path ignores the
        // timeout entirely.
        return connect(0);
    }

    public boolean connect(int timeout) {
        boolean connected;
        synchronized (this) {
            try {
                SSLContext ctx;
                // TLS is used only when both settings are set; otherwise a plain socket is opened.
                if (Config.isSet(BrandSetting.TLS_ENABLE) && Config.isSet(SystemSetting.SYSPDM)) {

                    logger.finer("TLS v1.2:Connecting socket to " + hostName + ":" + portNo);
                    ctx = SSLContext.getInstance("TLS");
                    // Null key and trust managers make the context use the platform defaults.
                    ctx.init(null, null, new SecureRandom());
                    SSLSocketFactory sslSocketFactory = ctx.getSocketFactory();
                    SSLSocket clientSocket = (SSLSocket) sslSocketFactory.createSocket(hostName, portNo);
                    SSLParameters sslParameters = clientSocket.getSSLParameters();
                    // With HTTPS endpoint identification the handshake also checks the server
                    // certificate's host name against hostName.
                    sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                    clientSocket.setSSLParameters(sslParameters);
                    logger.finer("Starting handshake with server");
                    clientSocket.startHandshake();
                    logger.finer("Handshake has successfully finished");
                    socket = clientSocket;

                } else {
                    logger.finer("Connecting socket to " + hostName + ":" + portNo);
                    socket = new Socket();
                    InetSocketAddress sockaddr = new InetSocketAddress(hostName, portNo);
                    socket.connect(sockaddr, timeout);
                }
                char ch = (char) socket.getInputStream().read();
                logger.finer("First Byte read=" + ch);
                if (ch == MAX_NUMBER_OF_CLIENTS) {
                    socket.close();
                    socket = null;
                    logger.info("The maximum number of clients has been reached.");
                } else {
                    // Start reading thread
                    logger.fine("Starting reader thread");
                    // Cleared before the reader starts so a flag left over from an earlier
                    // disconnect cannot hide a real read failure.
                    disconnecting = false;
                    Tools.createAndStartDaemonThread(new ConnectionReaderTask(), "ConnectionReaderThread");
                    // Start writer thread
                    logger.fine("Starting writer thread");
                    // sendQueue must be assigned before the writer task is constructed, because
                    // the task captures the field in its initializer.
                    sendQueue = new LinkedBlockingQueue<byte[]>();
                    Tools.createAndStartDaemonThread(new ConnectionWriterTask(), "ConnectionWriterThread");
                }

            } catch (IOException e) {
                logger.log(Level.FINE, "Could not connect to " + hostName + ": " + e.getMessage());
                socket = null;
            } catch (Exception e) {
                logger.log(Level.FINE, "Cannot intialise SSL context");
                socket = null;
            }
            connected = (socket != null);
        }
        // Queued outside the lock and also on failure, so listeners see false after a failed
        // attempt.
        handleMessageThread.addConnectionStateChange(connected);
        return connected;
    }

    /**
     * Closes and nulls the socket, then clears the queue and offers an empty array so a writer
     * blocked in take wakes up; it then sees socket no longer equals its own and exits. A false
     * state is queued on every call, even when nothing was open.
     */
    private void close() {
        try {
                synchronized (this) {
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }
                }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not close connection to " + hostName, e);
        }
        synchronized (this) {
            if (sendQueue != null) {
                sendQueue.clear();
                sendQueue.offer(new byte[0]);
                sendQueue = null;
            }
        }
        handleMessageThread.addConnectionStateChange(false);
    }

    /**
     * Closes the connection only while the given socket is still the current one.
     */
    private synchronized void closeIfCurrent(Socket s) {
        if (socket == s) {
            close();
        }
    }

    public synchronized String getHostName() {
        return hostName;
    }

    public synchronized int getPortNo() {
        return portNo;
    }

    public synchronized boolean isConnected() {
        return socket != null;
    }

    /**
     * Wait up to five seconds for the queue to accept the data to be sent.
     * @param bytes
     */
    public synchronized boolean send(byte[] bytes) {
        if (bytes == null || sendQueue == null) {
            return false;
        }
        try {
            return sendQueue.offer(bytes, 5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, "Send failure. Could not add to queue.");
            return false;
        }
    }

    /**
     * Writes queued arrays to the socket captured at construction until that socket or queue is
     * replaced by close or connect.
     */
    class ConnectionWriterTask implements Runnable {
        private final Socket writeSocket = socket;
        private final LinkedBlockingQueue<byte[]> queue = sendQueue;
        public void run() {
            while (socket == writeSocket) {
                byte[] bytes = null;
                try {
                    // close sets sendQueue to null, so a differing reference means this writer's
                    // connection has ended.
                    if (sendQueue != queue) {
                        // Connection has been closed during a blocking poll. Quit the writer.
                        break;
                    }
                    bytes = queue.take();
                } catch (InterruptedException e) {
                    logger.log(Level.SEVERE, "Send thread interrupted", e);
                }
                if (socket == writeSocket) {
                    try {
                        writeSocket.getOutputStream().write(bytes);
                    } catch (IOException e) {
                        logger.log(Level.INFO, "Send failure. Socket closed", e);
                        // A write failure closes the connection only if this writer's socket is
                        // still the current one.
                        closeIfCurrent(writeSocket);
                    }
                } else {
                    logger.log(Level.FINE, "Socket closed");
                }
            }
            logger.fine("Connection Writer terminating");
        }

    }

    /**
     * Reads one Message at a time from the socket captured at construction and hands each to the
     * dispatcher; any IOException ends the loop.
     */
    private class ConnectionReaderTask implements Runnable {
        private final Socket readSocket = socket;
        public void run() {
            while (socket == readSocket) {
                try {
                    Message data = new Message(readSocket.getInputStream());
                    handleMessageThread.addMessage(data);
                } catch (IOException e) {
                    // After a deliberate disconnect the flag is consumed instead of closing, since
                    // close has already run.
                    if (disconnecting) {
                        disconnecting = false;
                    } else {
                        logger.log(Level.INFO, "Socket read failure", e);
                        closeIfCurrent(readSocket);
                    }
                    break;
                }
            }
            logger.fine("Connection Reader terminating");
        }
    }

    /**
     * One queue holds both Message and Boolean items, so data and state changes are delivered in
     * the order they were queued.
     */
    private static class HandleMessageThread implements Runnable {

        private LinkedBlockingQueue<Object> messageQueue;
        private ArrayList<ConnectionListener> listeners;
        /**
         * Checked only between queue items, so stop takes effect after the next item arrives.
         */
        private boolean stop = false;

        public HandleMessageThread() {
            listeners = new ArrayList<ConnectionListener>();
            messageQueue = new LinkedBlockingQueue<Object>();
        }

        public void addListener(ConnectionListener listener) {
            synchronized (listeners) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }

        public void removeListener(ConnectionListener listener) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }

        public void run() {
            while (!stop) {
                Object object = null;
                try {
                    object = messageQueue.take();
                } catch (InterruptedException e) {
                    logger.log(Level.SEVERE, "Interrupted while waiting for available message");
                }
                // After an interrupt, object is null and matches neither branch, so the loop just
                // waits again.
                if (object instanceof Message) {
                    Message data = (Message) object;
                    notifyNewMessage(data);
                } else if (object instanceof Boolean) {
                    Boolean state = (Boolean) object;
                    notifyConnectionStateChanged(state);
                }
            }
        }

        public void stop() {
            this.stop = true;
        }

        public void addMessage(Message data) {
            logger.log(PdmLog.SOCKET_TRACE, "HandleMessageThread: Adding message to queue: " + data.toString());
            messageQueue.add(data);
        }

        /**
         * Autoboxed to Boolean, which run uses to tell state changes apart from messages.
         */
        public void addConnectionStateChange(boolean connected) {
            messageQueue.add(connected);
        }

        /**
         * Notify all connection listeners that new data has arrived.
         * @param data
         */
        private void notifyNewMessage(Message data) {
            ConnectionListener[] actualListeners;
            synchronized (listeners) {
                // A snapshot is taken under the lock and callbacks run outside it, so a listener
                // may add or remove listeners during a callback without a
                // ConcurrentModificationException.
                actualListeners = listeners.toArray(new ConnectionListener[listeners.size()]);
            }
            // Each call is wrapped so one listener's exception does not stop delivery to the rest.
            for (ConnectionListener entry : actualListeners) {
                // Make sure evey listener will be informed of the issue.
                try {
                    entry.newData(data);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Uncaught exception in message dispatch: " + e.getMessage(), e);
                }
            }
        }

        /**
         * Notify all connection listeners.
         * @param connected
         */
        private void notifyConnectionStateChanged(boolean connected) {
            ConnectionListener[] actualListeners;
            synchronized (listeners) {
                actualListeners = listeners.toArray(new ConnectionListener[listeners.size()]);
            }
            for (ConnectionListener entry : actualListeners) {
                // Make sure evey listener will be informed of the issue.
                try {
                    entry.connectionStateChanged(connected);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Uncaught exception in message dispatch: " + e.getMessage(), e);
                }
            }
        }
    }
}
