package com.ralvenex.pdmgui.model;

import com.ralvenex.pdmgui.remote.AbstractRequest;
import com.ralvenex.pdmgui.remote.AbstractResponse;
import com.ralvenex.pdmgui.remote.Connection;
import com.ralvenex.pdmgui.remote.ConnectionListener;
import com.ralvenex.pdmgui.remote.Job;
import com.ralvenex.pdmgui.remote.Message;
import com.ralvenex.pdmgui.remote.MessageBox;
import com.ralvenex.pdmgui.remote.MessageBoxStatusListener;
import com.ralvenex.pdmgui.remote.MessageListener;
import com.ralvenex.pdmgui.remote.utils.PingRequest;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.util.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An interface to the communication mechanism
 */
public class Communication extends ModelObject implements MessageBoxStatusListener
{
    private static final Logger logger = Logger.getLogger(Communication.class.getName());

    private final MessageBox messageBox;
    private final Connection connection;

    private int supervisionInterval = Communication.DEFAULT_SUPERVISION_INTERVAL;
    private PingSupervisionTask supervisionTask;
    private ConnectionStatusListener connectionStatusListener;
    private ReconnectTask reconnectTask;

    /**
     * In milliseconds, so a ping is sent every 30 seconds unless setSupervisionInterval changes
     * it.
     */
    private static final int DEFAULT_SUPERVISION_INTERVAL = 30000;

    // The reconnect interval is 5 seconds
    private static final int DEFAULT_RECONNECT_INTERVAL = 5000;

    public static final String CONNECTION_STATUS = "ConnectionStatus";

    /**
     * Constructor for the communication module
     * @param mb the MessageBox to use for communication.
     * @param connection the Connection to use for communication.
     */
    public Communication(MessageBox mb, Connection connection)
    {
        this.connection = connection;
        messageBox = mb;
        messageBox.addStatusListener(this);
    }

    /**
     * @return the host name of the current connection
     */
    public String getHostname()
    {
        return connection.getHostName();
    }

    /**
     * Sets the supervision interval in number of milliseconds.
     * @param supervisionInterval The number of milliseconds between ping requests.
     */
    public synchronized void setSupervisionInterval(int supervisionInterval)
    {
        // Only used when the next supervision timer is created, so a running timer keeps its old
        // period until the connection is re-established.
        this.supervisionInterval = supervisionInterval;
    }

    /**
     * Connect to the host with the current address and port configuration.
     * @return true if connection was successful, false otherwise.
     */
    public synchronized boolean connect()
    {
        return connect(connection.getHostName(), connection.getPortNo());
    }

    /**
     * Connect to the host address argument and port arguments.
     * @param host The IP address or DNS-name of the host to connect to.
     * @param port The port number of the server.
     * @return true if connection was successful, false otherwise.
     */
    public synchronized boolean connect(String host, int port)
    {
        // An existing connection is closed first so that its supervision task is cancelled and its
        // listener detached before reconnecting.
        if (connection.isConnected())
        {
            disconnect();
        }

        // Construct a connection listener
        connection.removeListener(connectionStatusListener);
        // A fresh listener starts with wasConnected false, so the first connected event always
        // starts supervision for this connection.
        connectionStatusListener = new ConnectionStatusListener();
        connection.addListener(connectionStatusListener);

        // On failure only one reconnect thread is ever started; a later call sees the existing
        // task and returns false without starting another.
        if (!connection.connect(host, port))
        {
            // No connection was found. Starting reconnect job if not already started
            if (reconnectTask == null)
            {
                reconnectTask = new ReconnectTask();
                logger.info("Unable to connect. Reconnect job started.");
                Tools.createAndStartDaemonThread(reconnectTask, "UnableToConnectReconnectThread");
            }
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Disconnect the connection to the host
     */
    public void disconnect()
    {
        // The listener is removed before disconnecting, so the drop does not trigger the automatic
        // reconnect in ConnectionStatusListener.
        synchronized (this)
        {
            logger.info("Disconnecting socket");
            // First canceling the supervision task
            if (supervisionTask != null)
            {
                supervisionTask.cancel();
                supervisionTask = null;
            }
            if (reconnectTask != null)
            {
                reconnectTask.stop();
                reconnectTask = null;
            }

            connection.removeListener(connectionStatusListener);
            connection.disconnect();
        }
        // Fired outside the lock; listeners receive it on the Swing thread.
        fireModelObjectChanged(Communication.CONNECTION_STATUS, false);
    }

    /**
     * @return A copy of the list with currently pending jobs in the MessageBox
     */
    public synchronized ArrayList<ServerJob> getPendingJobs()
    {
        // Only ServerJob entries are returned; other pending jobs such as pings are filtered out.
        ArrayList<Job> pendingJobs = this.messageBox.getPendingJobs();

        ArrayList<ServerJob> jobs = new ArrayList<>();

        for (Job job : pendingJobs)
        {
            if (job instanceof ServerJob)
            {
                jobs.add((ServerJob)job);
            }
        }
        return jobs;
    }

    @Override
    public void clear()
    {

    }

    @Override
    public void refresh()
    {
        fireModelObjectChanged();
    }

    /**
     * Fires model object changed when a status change to the message box
     */
    @Override
    public void statusChanged()
    {
        fireModelObjectChanged();
    }

    public boolean isConnected()
    {
        synchronized (this)
        {
            return connection.isConnected();
        }
    }

    /**
     * Listener for connection status changes
     */
    private final class ConnectionStatusListener implements ConnectionListener
    {
        private boolean wasConnected = false;

        @Override
        public void connectionStateChanged(boolean connected)
        {
            // Only a transition from connected to disconnected starts a reconnect; repeated
            // disconnected events are ignored.
            if (!connected && wasConnected)
            {
                // If a reconnect task already runs, it owns recovery and no second thread or
                // status event is produced.
                if (reconnectTask == null)
                {
                    fireModelObjectChanged(Communication.CONNECTION_STATUS, false);
                    // Connection lost. Canceling supervision task
                    if (supervisionTask != null)
                    {
                        supervisionTask.cancel();
                        supervisionTask = null;
                    }
                    logger.info("Connection lost. Trying to reconnect.");
                    reconnectTask = new ReconnectTask();
                    Tools.createAndStartDaemonThread(reconnectTask, "DisconnectedReconnectThread");
                }
            }
            // Each new connection cancels the reconnect task and starts a daemon timer that pings
            // immediately and then every supervisionInterval milliseconds.
            if (connected && !wasConnected)
            {
                fireModelObjectChanged(Communication.CONNECTION_STATUS, true);
                if (reconnectTask != null)
                {
                    // Stopping the reconnect task if not already stopped
                    reconnectTask.stop();
                    reconnectTask = null;
                }
                // Connection found. Starting supervision task
                logger.info("Connection found. Starting connection monitoring.");
                supervisionTask = new PingSupervisionTask();
                Timer timer = new Timer("PingSupervisionThread", true);
                timer.schedule(supervisionTask, 0, supervisionInterval);
            }

            wasConnected = connected;
        }

        @Override
        public void newData(Message e)
        {
        }
    }

    private class PingResponseListener implements MessageListener
    {
        @Override
        public void newResponse(AbstractResponse message)
        {
            if (Config.isSet(SystemSetting.LOG_PING))
            {
                logger.finest("Received ping response");
            }
        }

        @Override
        public void requestFailed(AbstractResponse message)
        {
            logger.info("Ping request failed");
        }
    }

    /**
     * A Runnable implementation used to reconnect to the server when connection cannot be established or is lost.
     * The thread will try to connect until the stop-variable is set to true.
     */
    private class ReconnectTask implements Runnable
    {
        /**
         * Written by the listener thread and read by the reconnect thread; volatile, so the stop
         * is seen.
         */
        private volatile boolean stop = false;

        @Override
        public void run()
        {
            // Sleeps before each attempt, so the first retry comes 5 seconds after the failure; an
            // interrupt only cuts one wait short.
            do
            {
                try
                {
                    Thread.sleep(Communication.DEFAULT_RECONNECT_INTERVAL);
                }
                catch (InterruptedException e)
                {
                    logger.info("Reconnect thread interrupted");
                }

                logger.finer("New reconnect attempt");
            }
            while (!stop && !isConnected() && !connect());
        }

        public void stop()
        {
            stop = true;
        }
    }

    private class PingSupervisionTask extends TimerTask
    {
        @Override
        public void run()
        {
            final PingResponseListener listener = new PingResponseListener();
            // Pings are skipped while disconnected, but the timer keeps running until cancelled.
            if (connection.isConnected())
            {
                // No point in pinging avm if connection is lost.
                // Send ping to avm
                final PingRequest request = new PingRequest();
                // Prioritized so that a queue full of ordinary jobs does not delay the keep-alive.
                request.setPrioritized(true);

                Job pingJob = new Job()
                {
                    @Override
                    public String getDescription()
                    {
                        return "Ping";
                    }

                    @Override
                    public MessageListener getListener()
                    {
                        return listener;
                    }

                    @Override
                    public AbstractRequest getRequest()
                    {
                        return request;
                    }
                };
                try
                {
                    if (Config.isSet(SystemSetting.LOG_PING))
                    {
                        logger.finest("Sending ping request");
                    }
                    messageBox.sendRequest(pingJob);
                }
                catch (IOException e)
                {
                    logger.log(Level.WARNING, "Ping request failure", e);
                }
            }
        }
    }
}
