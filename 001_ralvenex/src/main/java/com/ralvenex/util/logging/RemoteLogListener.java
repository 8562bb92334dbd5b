/*
 * Client side of the remote log stream. It connects to a host and port and reads the lines that
 * LogBuffer's RemoteLogger writes. It rebuilds those lines into LogRecords and logs them through
 * this class's own Logger, so they reach that logger's handlers. run() is meant for its own
 * thread. Connection listeners hear true once a socket is open, and false when the stream ends or
 * fails. run() then reconnects until stop() is called or a connection attempt fails.
 */
package com.ralvenex.util.logging;

import com.ralvenex.pdmgui.remote.ConnectionListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class RemoteLogListener implements Runnable {

    private static Logger logger = Logger.getLogger(RemoteLogListener.class.getName());

    private Socket clientSocket;
    private PrintStream output;
    private DataInputStream input;
    /**
     * Set by stop() from another thread and read by the run loop; it ends the loop only after the
     * current read returns.
     */
    private boolean stop;
    private String host;
    private int port;
    private Set<ConnectionListener> connectionListeners = new HashSet<ConnectionListener>();
    /**
     * parseData carries these two fields between calls: whether continuation lines belong to the
     * pending message, and the record still being assembled.
     */
    private boolean lastMessageWasMultiLine;
    private SimpleDateFormat simpleDateFormat;
    private LogRecord record;

    /**
     * Starts with an empty host and port 0 until setHost is called.
     */
    public RemoteLogListener() {
        this("", 0);
    }

    public RemoteLogListener(String host, int port) {
        this.host = host;
        this.port = port;
        stop = false;
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    }

    /**
     * Takes effect at the next connection attempt in run().
     */
    public void setHost(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void addConnectionListener(ConnectionListener listener) {
        synchronized (connectionListeners) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        synchronized (connectionListeners) {
            connectionListeners.remove(listener);
        }
    }

    /**
     * Runs on the run() thread, with the set locked for the whole loop.
     */
    private void fireConnectionStatusChanged(boolean isConnected) {
        synchronized (connectionListeners) {
            for (ConnectionListener listener : connectionListeners) {
                listener.connectionStateChanged(isConnected);
            }
        }
    }

    @Override
    public void run() {
        // Lets every rebuilt record through this logger whatever its level, including the PdmLog
        // levels and the OFF placeholder; handlers still apply their own levels.
        logger.setLevel(Level.ALL);

        // Connect to the remote log server
        while (!stop) {
            try {
                // While this process serves logs itself, local hosts are refused, so the listener
                // does not read back the stream its own LogBuffer serves; break skips straight to
                // disconnect().
                if (LogBuffer.getInstance().isLogServerActive()) {
                    // Refuse to listen to the local log buffer
                    if (host.isEmpty() || host.equals("localhost") || host.startsWith("127.")) {
                        logger.info("Refusing to listen to local log buffer");
                        break;
                    }
                }

                // Blocks until connected; any failure here ends run() at once, without
                // reconnecting.
                clientSocket = new Socket(host, port);
            } catch (IOException e) {
                logger.info("Unable to connect to remote server.");
                return;
            }

            try {
                fireConnectionStatusChanged(true);

                output = new PrintStream(clientSocket.getOutputStream());
                input = new DataInputStream(clientSocket.getInputStream());

                String line;
                // readLine gives null at the end of the stream: the server closed the connection
                while (!stop && (line = input.readLine()) != null) {
                    parseData(line);
                }
            } catch (IOException e) {
                // After disconnect() closes the socket, the read throws; stop is already true by
                // then, so nothing is logged.
                if (!stop) {
                    logger.info("I/O exception during remote logging");
                }
            }

            // The outer loop then reconnects, unless stop has been set.
            fireConnectionStatusChanged(false);
        }

        disconnect();
    }

    private void disconnectFromServer() {
        if (!stop) {
            logger.info("Disconnecting remote log listener");
        }
        try {
            if (input != null) {
                input.close();
            }

            if (output != null) {
                output.close();
            }

            if (clientSocket != null) {
                clientSocket.close();
            }
        } catch (IOException e) {
        } finally {
            input = null;
            output = null;
            clientSocket = null;
        }
    }

    /**
     * Called when about to terminate (ie. forever)
     */
    public void stop() {
        // Only sets the flag; a read blocked in run() keeps waiting until data arrives or the
        // socket is closed.
        stop = true;
    }

    /**
     * Stops listening and disconnects from the server
     */
    public void disconnect() {
        stop();
        disconnectFromServer();
    }

    /**
     * A line with a '[' before a later ']' starts a new message: the pending record is logged
     * first, then the first bracket pair is read as the timestamp and the second as the level. For
     * example, '[<timestamp>] [FINE] Request -->' is held as multi-line. A following line
     * '<body/>' without brackets is appended directly, giving 'Request --><body/>'. The held
     * record is logged when the next bracketed line arrives.
     */
    private void parseData(String data) {
        int backetStartIndex = data.indexOf("[");
        int bracketEndIndex = data.indexOf("]");

        // Is this a new message (with timestamp)
        if (backetStartIndex != -1 && bracketEndIndex > backetStartIndex) {
            // Save finished message
            if (record != null) {
                logger.log(record);
            }

            // Initialize new data
            record = new LogRecord(Level.OFF, "");
            // Parse timestamp
            String dateTimeString = data.substring(backetStartIndex + 1, bracketEndIndex);

            try {
                Date date = simpleDateFormat.parse(dateTimeString);
                record.setMillis(date.getTime());
            } catch (ParseException ex) {
                // An unparsable timestamp leaves the record at epoch time 0.
                record.setMillis(0);
            }

            data = data.substring(bracketEndIndex + 1);
            backetStartIndex = data.indexOf("[");
            bracketEndIndex = data.indexOf("]");
            String levelString = "";
            // Without a second bracket pair, levelString stays empty, Level.parse rejects it, and
            // the record keeps Level.OFF.
            if (backetStartIndex != -1 && bracketEndIndex > backetStartIndex) {
                levelString = data.substring(backetStartIndex + 1, bracketEndIndex);
            }

            try {
                // Accepts a standard level name such as WARNING, or a numeric value.
                Level level = Level.parse(levelString);
                record.setLevel(level);
            } catch (IllegalArgumentException e) {
            }

            // Get log message
            String message = data.substring(bracketEndIndex + 1).trim();

            // If no second ']' was found, bracketEndIndex is -1 and substring(0) keeps the whole
            // remainder as the message.
            record.setMessage(message);

            // Log message is multi-line?
            boolean startsWithRequest = message.indexOf("Request") == 0;
            boolean startsWithResponse = message.indexOf("Response") == 0;
            boolean endsWithArrow = message.endsWith("-->");

            // Messages that start with 'Request' or 'Response', or end with '-->', are expected to
            // continue on the following lines.
            lastMessageWasMultiLine = startsWithRequest || startsWithResponse || endsWithArrow;

            // Write single-line message
            if (!lastMessageWasMultiLine) {
                logger.log(record);
                record = null;
            }
        } else {
            // Append multiline message
            if (lastMessageWasMultiLine) {
                // Append text
                record.setMessage(record.getMessage() + data);
            } else {
                // Not a multiline message; no timestamp or other identifiers
                if (!data.isEmpty()) {
                    // Lines without brackets outside a multi-line message become standalone INFO
                    // records; empty lines are dropped.
                    LogRecord extraRecord = new LogRecord(Level.INFO, data);
                    logger.log(extraRecord);
                }
            }
        }
    }

    public boolean isConnected() {
        // False before the first connection and after disconnectFromServer clears the socket.
        return clientSocket != null && clientSocket.isConnected();
    }
}
