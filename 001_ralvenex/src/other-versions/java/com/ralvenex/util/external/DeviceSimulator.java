package com.ralvenex.util.external;

import com.ralvenex.pdmgui.model.MutableIntegerMonitor;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.remote.Connection;
import com.ralvenex.pdmgui.remote.ConnectionListener;
import com.ralvenex.pdmgui.remote.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * Handles connection to a device simulator.
 */
public class DeviceSimulator
{
  private static Logger logger = Logger.getLogger(DeviceSimulator.class.getName());

  public static int DEFAULT_PORT = 10157;
  private Connection connection;

  /**
   * Instantiate a new DeviceSimulator using default host name and default port.
   * @throws IOException if connection fails 
   */
  public DeviceSimulator() throws IOException
  {
    this("localhost");
  }

  /**
   * Instantiate a new DeviceSimulator using given host name and default port.
   * @param hostName the hostname of the simulator
   * @throws IOException if connection fails 
   */
  public DeviceSimulator(String hostName) throws IOException
  {
    this(hostName, DEFAULT_PORT);
  }

  /**
   * Instantiate a new DeviceSimulator using given host name and port.
   * @param hostName the hostname of the simulator
   * @param port the port to use
   * @throws IOException if connection fails 
   */
  public DeviceSimulator(String hostName, int port) throws IOException
  {
    connection = new Connection(hostName, port);

    if (!connection.connect(300))
    {
      connection.destroy();
      throw new IOException("Unable to connect to server");
    }
  }

  /**
   * Lines before a "200:" reply are collected, one per line. "200:" returns them, "400:" leaves
   * the result null, and no reply within 5000 ms also gives null.
   */
  private String getResult(final String command)
  {
    final Transaction<String> transaction = new Transaction<String>();
    transaction.setData(null);

    final MutableIntegerMonitor monitor = new MutableIntegerMonitor();
    ConnectionListener connectionListener = new ConnectionListener()
    {
      private StringBuffer message = new StringBuffer();

      @Override
      public void newData(Message msg)
      {
        String data = new String(msg.getBody());
        if (data.indexOf("200:") == 0)
        {
          transaction.setData(message.toString());
          synchronized (monitor)
          {
            monitor.decrease();
          }
        }
        else if (data.indexOf("400:") == 0)
        {
          synchronized (monitor)
          {
            monitor.decrease();
          }
        }
        else
        {
          message.append(data);
          message.append("\n");
        }
      }

      @Override
      public void connectionStateChanged(boolean connected)
      {
      }
    };

    monitor.increase();
    connection.addListener(connectionListener);
    connection.send(new Message(command.getBytes()).getData());
    // The reply may already have arrived during send, in which case the count is 0 and the wait is
    // skipped.
    if (monitor.get() > 0)
    {
      synchronized (monitor)
      {
        try
        {
          monitor.wait(5000);
        }
        catch (InterruptedException e)
        {
        }
      }
    }
    connection.removeListener(connectionListener);
    return transaction.getData();
  }

  /**
   * Only "200:" and "400:" replies end the wait; other lines are ignored. No reply within 1000 ms
   * returns false.
   */
  private boolean sendAndWait(final String command)
  {
    final Transaction<Boolean> transaction = new Transaction<Boolean>();
    transaction.setData(false);

    final MutableIntegerMonitor monitor = new MutableIntegerMonitor();
    ConnectionListener connectionListener = new ConnectionListener()
    {
      @Override
      public void newData(Message msg)
      {
        String data = new String(msg.getBody());
        if (data.indexOf("200:") == 0)
        {
          transaction.setData(true);
        }
        else if (data.indexOf("400:") == 0)
        {
          logger.warning("Command failed: " + command);
          transaction.setData(false);
        }
        else
        {
          return;
        }
        synchronized (monitor)
        {
          monitor.decrease();
        }
      }

      @Override
      public void connectionStateChanged(boolean connected)
      {
      }
    };

    monitor.increase();
    connection.addListener(connectionListener);
    connection.send(new Message(command.getBytes()).getData());
    if (monitor.get() > 0)
    {
      synchronized (monitor)
      {
        try
        {
          monitor.wait(1000);
        }
        catch (InterruptedException e)
        {
        }
      }
    }
    connection.removeListener(connectionListener);
    return transaction.getData();
  }

  /**
   * Send a command to the simulator and wait for its completion.
   * @param command
   *          the command to send
   * @return true if command is successful, false otherwise
   */
  public boolean sendCommand(final String command)
  {
    return sendAndWait(command);
  }

  /**
   * Create device simulators.
   * @param type the type of device to create
   * @param range the range of device(s) to create
   * @return true if devices are created, false otherwise
   */
  public boolean createDevices(String type, String range)
  {
    return sendAndWait("create " + type + " " + range);
  }

  /**
   * Create a device simulator.
   * @param type the type of device to create
   * @param number the number of the device to create
   * @return true if devices are created, false otherwise
   */
  public boolean createDevice(String type, int number)
  {
    return sendAndWait("create " + type + " " + number);
  }

  /**
   * @see #createDevice(String, int)
   */
  public boolean createDevice(String type, String range)
  {
    // Only a single number is accepted here; a range such as "1-30" throws NumberFormatException.
    return createDevice(type, Integer.parseInt(range));
  }

  /**
   * Proxy login devices of the simulator to the server
   * @param selection devices to login
   * @return true if successful, false otherwise
   */
  public boolean proxyLoginDevices(String selection)
  {
    return sendAndWait("proxylogin " + selection);
  }

  /**
   * Proxy logout devices of the simulator from the server
   * @param selection devices to logout
   * @return true if successful, false otherwise
   */
  public boolean proxyLogoutDevices(String selection)
  {
    return sendAndWait("proxylogout " + selection);
  }

  /**
   * Login devices of the simulator to the server
   * @param selection devices to login
   * @return true if successful, false otherwise
   */
  public boolean loginDevices(String selection)
  {
    return sendAndWait("login " + selection);
  }

  /**
   * Logout devices of the simulator from the server
   * @param selection devices to logout
   * @return true if successful, false otherwise
   */
  public boolean logoutDevices(String selection)
  {
    return sendAndWait("logout " + selection);
  }

  public boolean setParameter(String name, String value, String selection)
  {
    return sendAndWait("parameter set " + name + " to " + value + " on " + selection);
  }

  public boolean removeParameter(String name, String value, String selection)
  {
    // The value argument is not part of the command sent.
    return sendAndWait("parameter remove " + name + " from " + selection);
  }

  public boolean clearParameters(String selection)
  {
    return sendAndWait("parameter clear " + selection);
  }

  public boolean deleteDevices(String selection)
  {
    return sendAndWait("delete " + selection);
  }

  public boolean setCsiMode(boolean enable)
  {
    return sendAndWait("set csimode " + (enable ? "on" : "off"));
  }

  public boolean setOptionBits(String selection, String bits)
  {
    return sendAndWait("optionbits set " + selection + " " + bits);
  }

  public Map<String, String> getOptionBits(String selection)
  {
    return convertResultToMap(getResult("optionbits list " + selection));
  }

  public Map<String, String> getParameterValue(String name, String selection)
  {
    return convertResultToMap(getResult("parameter get " + name + " from " + selection));
  }

  public Map<String, String> getCertificate(String name, String selection)
  {
    return convertResultToMap(getResult("certificate get " + name + " from " + selection));
  }

  /**
   * The first two lines of the reply are skipped as a header. Each remaining line is key, tab,
   * value, and a missing value maps to "".
   */
  private Map<String, String> convertResultToMap(String result)
  {
    Map<String, String> simResult = new HashMap<String, String>();
    if (result == null || result.length() == 0)
    {
      return simResult;
    }
    StringTokenizer result_tokens = new StringTokenizer(result, "\n");
    result_tokens.nextToken();
    result_tokens.nextToken();

    while (result_tokens.hasMoreTokens())
    {
      String line = result_tokens.nextToken();
      StringTokenizer line_tokens = new StringTokenizer(line, "\t");
      simResult.put(line_tokens.nextToken(), (line_tokens.hasMoreTokens()) ? line_tokens.nextToken() : "");
    }

    return simResult;
  }

  /**
   * Each line after the two header lines must hold id, hardware id, type and online flag separated
   * by tabs, e.g. "12\tabc\tdt690\ttrue".
   */
  public SimulatedDevice[] getDevices()
  {
    List<SimulatedDevice> devices = new ArrayList<SimulatedDevice>();
    String result = getResult("list");
    if (result == null) return new SimulatedDevice[0];
    StringTokenizer result_tokens = new StringTokenizer(result, "\n");
    result_tokens.nextToken();
    result_tokens.nextToken();

    while (result_tokens.hasMoreTokens())
    {
      String line = result_tokens.nextToken();
      StringTokenizer line_tokens = new StringTokenizer(line, "\t");
      int deviceId = Integer.parseInt(line_tokens.nextToken());
      String hardwareId = line_tokens.nextToken();
      String deviceType = line_tokens.nextToken();
      boolean isOnline = Boolean.parseBoolean(line_tokens.nextToken());
      devices.add(new SimulatedDevice(deviceId, hardwareId, deviceType, isOnline));
    }

    return devices.toArray(new SimulatedDevice[devices.size()]);
  }

  /**
   * Disconnect from the simulator.
   */
  public boolean disconnect()
  {
    // The connection is cleared, so this instance cannot send commands afterwards.
    connection.destroy();
    connection = null;
    return true;
  }

  /**
   * Enumeration of available protocols for use with DeviceSimulator.
   */
  public static enum Protocol
  {
    Unite, CUTP
  }

  /**
   * Set what protocol to use.
   * @param protocol the protocol to use
   * @return true on success, false otherwise
   */
  public boolean setProtocol(Protocol protocol)
  {
    String p = "";
    switch (protocol)
    {
      case Unite:
        p = "unite";
        break;
      case CUTP:
        p = "cutp";
        break;
      // Only reached for a protocol without a mapping; no command is sent then.
      default:
        return false;
    }
    return sendAndWait("set protocol " + p);
  }

  /**
   * Set the default DeviceHandler address used by devices.
   * @param deviceHandlerAddress the DeviceHandler address to set
   * @return true on success, false otherwise
   */
  public boolean setDeviceHandlerAddress(String deviceHandlerAddress)
  {
    return sendAndWait("set dh " + deviceHandlerAddress);
  }

  /**
   * Test method
   * @param args not used
   * @throws Exception
   */
  public static void main(String[] args) throws Exception
  {
    DeviceSimulator sim = new DeviceSimulator();

    sim.createDevices("dt690", "1-30");

    sim.loginDevices("10-20");
    sim.logoutDevices("10-20");
  }

}
