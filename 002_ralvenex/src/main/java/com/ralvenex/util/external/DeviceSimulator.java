package com.ralvenex.util.external;

import com.ralvenex.pdmgui.model.MutableIntegerMonitor;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.remote.Connection;
import com.ralvenex.pdmgui.remote.ConnectionListener;
import com.ralvenex.pdmgui.remote.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * Interface to the device simulator server.
 *
 */
public class DeviceSimulator {
	/** Logging */
	private static Logger logger = Logger.getLogger(DeviceSimulator.class.getName());
	public static int DEFAULT_PORT = 10157;
	private Connection connection;
	
	public static enum Protocol {
		Unite,
		CUTPv1,
		CUTPv2
	};
	
	public static enum Capability {
		sharedDevice,
		sharedUser,
		sharedLimitedDevice,
		noDeviceManagement,
		immutable		
	};

	/**
	 * Creates a simulator instance and tries to connect to the server running
	 * on localhost on the default port.
	 * 
	 * @throws IOException
	 */
	public DeviceSimulator() 
		throws IOException
	{
		this("localhost");
	}
	
	/**
	 * Creates a simulator instance and tries to connect to the server running
	 * on host on the default port.
	 * 
	 * @param host
	 *            The host to connect to.
	 * @throws IOException
	 */
	public DeviceSimulator(String host)
		throws IOException 
	{
		this(host, DEFAULT_PORT);
	}

	/**
	 * Creates a simulator instance and tries to connect to the server running
	 * on host on the specified port.
	 * 
	 * @param host
	 *            The host to connect to.
	 * @param port
	 *            The port on which the simulator server runs.
	 * @throws IOException
	 */
	public DeviceSimulator(String host, int port) 
		throws IOException 
	{
		// Up to three connection attempts are made, each with its own 5 second timeout, so a
		// missing server can block the constructor for about 15 seconds before the IOException is
		// thrown.
		if (!connect(host, port)) 
		{
		    if (!connect(host, port))
		    {
			if (!connect(host, port))
			{
			    throw new IOException("Unable to connect to server");
			}
		    }
		}
	}

	/**
	 * Tries to connect to the simulator running on host on the default port.
	 * 
	 * @param host
	 * @return true if connection successful
	 */
	public boolean connect(String host) {
		return connect(host, DEFAULT_PORT);
	}

	/**
	 * Tries to connect to the simulator running on host on the specified port.
	 * 
	 * @param host
	 * @param port
	 * @return true if connection successful
	 */
	public boolean connect(String host, int port) {
		// Every attempt replaces the current connection, so a failed attempt leaves a destroyed
		// connection in the field and isConnected still reports true.
		connection = new Connection(host, port);
		if (!connection.connect(5000)) {
			connection.destroy();
			return false;
		}
		return true;
	}

	/**
	 * Sends a server command to the simulator and extracts the result from the
	 * simulator server reply.
	 * 
	 * @param command
	 * @return itemized result
	 */
	private String getResult(final String command) {
		// The transaction starts as null, so a 400 reply or a timeout makes this method return
		// null rather than an empty string.
		final Transaction<String> transaction = new Transaction<String>();

		transaction.setData(null);
		final MutableIntegerMonitor monitor = new MutableIntegerMonitor();
		ConnectionListener connectionListener = new ConnectionListener() {
			private StringBuffer message = new StringBuffer();

			public void connectionStateChanged(boolean connected) {
			}

			// Lines that are not status lines are collected until a line starting with "200:"
			// completes the reply. A "400:" line releases the waiter without storing anything.
			public void newData(Message data) {
				String string = new String(data.getBody());

				if (string.indexOf("200:") == 0) {
					transaction.setData(message.toString());
					synchronized (monitor) {
						monitor.decrease();
					}
				} else if (string.indexOf("400:") == 0) {
					synchronized (monitor) {
						monitor.decrease();
					}
				} else {
					message.append(string);
					message.append("\n");
				}
			}
		};
		// The count is raised before the listener is registered and the command is sent, so a
		// reply that arrives before the wait starts still brings the count to zero and the wait is
		// skipped.
		monitor.increase();
		connection.addListener(connectionListener);

		connection.send(new Message(command.getBytes()).getData());

		// The count is read outside the lock, so a reply can land between this check and the wait.
		// The 5 second timeout is what ends the wait in that case.
		if (monitor.get() > 0) {
			synchronized (monitor) {
				try {
					monitor.wait(5000);
				} catch (InterruptedException e) {
					// we don't care
				}
			}
		}

		// The listener is removed even after a timeout, so a late reply is not collected into the
		// next command's result.
		connection.removeListener(connectionListener);

		return transaction.getData();
	}

	/**
	 * Sends a server command to the simulator and waits for an OK reply.
	 * 
	 * @param command
	 * @return true if OK reply received
	 */
	private boolean sendAndWait(final String command) {
		final Transaction<Boolean> transaction = new Transaction<Boolean>();

		transaction.setData(false);
		final MutableIntegerMonitor monitor = new MutableIntegerMonitor();
		ConnectionListener connectionListener = new ConnectionListener() {
			public void connectionStateChanged(boolean connected) {
			}

			public void newData(Message data) {
				String string = new String(data.getBody());

				if (string.indexOf("200:") == 0) {
					transaction.setData(true);
				} else if (string.indexOf("400:") == 0) {
					logger.warning("Command failed: " + command);
					transaction.setData(false);
				} else {
					// Data lines are skipped without releasing the monitor, so only a "200:" or
					// "400:" line ends the wait early.
					return;
				}
				synchronized (monitor) {
					monitor.decrease();
				}
			}
		};
		monitor.increase();
		connection.addListener(connectionListener);

		try {
			connection.send(new Message(command.getBytes()).getData());
			if (monitor.get() > 0) {
				synchronized (monitor) {
					try {
						monitor.wait(1000);
					} catch (InterruptedException e) {
						// we don't care
					}
				}
			}
		} catch (Exception e) {
			transaction.setData(false);
		}

		connection.removeListener(connectionListener);

		return transaction.getData();
	}

	/**
	 * Sends the specified server command to the simulator.
	 * 
	 * @param command
	 * @return true if the simulator acknowledged the command
	 */
	public boolean sendCommand(String command) {

		return sendAndWait(command);
	}

	/**
	 * Creates a range of devices having the same name.
	 * 
	 * @param name
	 * @param range
	 * @return true if the simulator acknowledged the command
	 */
	public boolean createDevices(String name, String range) {
		return sendAndWait("create " + name + " " + range);
	}

	/**
	 * Creates a range of devices having the same name.
	 * 
	 * @param name
	 * @param numberOfDevices
	 * @return true if the simulator acknowledged the command
	 */
	public boolean createDevice(String name, int numberOfDevices) {
		return sendAndWait("create " + name + " " + numberOfDevices);
	}

	/**
	 * Creates a range of devices having the same name.
	 * 
	 * @param name
	 * @param numberOfDevices
	 * @return true if the simulator acknowledged the command
	 */
	public boolean createDevice(String name, String numberOfDevices) {
		// A value that is not a number throws NumberFormatException before anything is sent.
		return createDevice(name, Integer.parseInt(numberOfDevices));
	}

	/**
	 * Proxy logs in a range of devices already created on the simulator server.
	 * 
	 * @param range
	 * @return true if the simulator acknowledged the command
	 */
	public boolean proxyLoginDevices(String range) {
		return sendAndWait("proxylogin " + range);
	}

	/**
	 * Proxy logs out a range of devices already created on the simulator
	 * server.
	 * 
	 * @param range
	 * @return true if the simulator acknowledged the command
	 */
	public boolean proxyLogoutDevices(String range) {
		return sendAndWait("proxylogout " + range);
	}

	/**
	 * Logs in a range of devices already created on the simulator server.
	 * 
	 * @param range
	 * @return true if the simulator acknowledged the command
	 */
	public boolean loginDevices(String range) {
		return sendAndWait("login " + range);
	}

	/**
	 * Logs out a range of devices already created on the simulator server.
	 * 
	 * @param range
	 * @return true if the simulator acknowledged the command
	 */
	public boolean logoutDevices(String range) {
		return sendAndWait("logout " + range);
	}

	/**
	 * Sets The specified parameter to value on a range of devices created on
	 * the simulator server.
	 * 
	 * @param parameter
	 * @param value
	 * @param range
	 * @return true if the simulator acknowledged the command
	 */
	public boolean setParameter(String parameter, String value, String range) {
		return sendAndWait("parameter set " + parameter + " to " + value + " on " + range);
	}

	/**
	 * Removes the specified parameter from a range of devices created on the
	 * simulator server.
	 * 
	 * @param parameter
	 * @param value
	 * @param range
	 * @return true if the simulator acknowledged the command
	 */
	public boolean removeParameter(String parameter, String value, String range) {
		return sendAndWait("parameter remove " + parameter + " from " + range);
	}

	/**
	 * Clears all parameters of a range of devices created on the simulator
	 * server.
	 * 
	 * @param range
	 * @return true if the simulator acknowledged the command
	 */
	public boolean clearParameters(String range) {
		return sendAndWait("parameter clear " + range);
	}

	/**
	 * Deletes a range of devices on the simulator server.
	 * 
	 * @param range
	 * @return true if the simulator acknowledged the command
	 */
	public boolean deleteDevices(String range) {
		return sendAndWait("delete " + range);
	}

	/**
	 * Switches the CSI mode of the simulator on or off.
	 * 
	 * @param enabled
	 *            - true to go into CSI mode
	 * @return true if the simulator acknowledged the command
	 */
	public boolean setCsiMode(boolean enabled) {
		return sendAndWait("set csimode " + (enabled ? "on" : "off"));
	}

	/**
	 * Sets an option bit for a range of devices on the simulator server.
	 * 
	 * @param option
	 * @param range
	 * @return true if the simulator acknowledged the command
	 */
	public boolean setOptionBits(String option, String range) {
		return sendAndWait("optionbits set " + option + " " + range);
	}

	/**
	 * Gets the values of all currently set option bits for a range of devices
	 * on the simulator server.
	 * 
	 * @param range
	 * @return a map of (option,value) pairs
	 */
	public Map<String, String> getOptionBits(String range) {
		return convertResultToMap(getResult("optionbits list " + range));
	}

	/**
	 * Gets the specified parameter value for a range of devices on the
	 * simulator server.
	 * 
	 * @param parameter
	 * @param range
	 * @return a map of (option,value) pairs
	 */
	public Map<String, String> getParameterValue(String parameter, String range) {
		return convertResultToMap(getResult("parameter get " + parameter + " from " + range));
	}

    /**
     * Gets the specified digital certificate for a range of devices on the
     * simulator server.
     * 
     * @param type - the type of certificate to get
     * @param range
     * @return a map of (option,value) pairs
     */
    public Map<String, String> getCertificate(String type, String range) {
	return convertResultToMap(getResult("certificate get " + type + " from " + range));
    }
    
    /**
     * Sets a property in a range of devices on the
     * simulator server.
     * 
     * @param property - the property name
     * @param value - the property value
     * @param range
     * @return true if the simulator acknowledged the command.
     */
    public boolean setProperty(String property, String value, String range) {
	return sendAndWait("property set " + property + " to " + value + " on " + range);
    }

   /**
    * Sets a behavior in a range of devices on the
    * simulator server.
    * 
    * @param behavior - the behavior name
    * @param range
    * @return true if the simulator acknowledged the command.
    */
    public boolean setBehavior(String behavior, String range) {
	return sendAndWait("behavior set " + behavior + " on " + range);
    }

    /** 
     * Sets the queue of file names to use in a range of devices on the
     * simulator server.
     * @param value - the names of the files of a file queue separated by spaces
     * @param type - the file type
     * @param range
     * @return <code>true</code> if the simulator acknowledged the command
     */
    public boolean setFile(String value, String type, String range) {
	return sendAndWait("file set " + type + " " + value + " on " + range);
    }
    
    /** 
     * Sets the queue of file names to use in a range of devices on the
     * simulator server.
     * 
     * @param value the names of the files of a file queue separated by spaces
     * @param type the file type
     * @param minDevice first device value sent with the command
     * @param maxDevice last device value sent with the command
     * @param period period value sent with the command
     * @param range device range to set the file queue in
     * @return <code>true</code> if the simulator acknowledged the command
     */
    public boolean setFile(String value, String type, String minDevice, String maxDevice, String period, String range) {
	return sendAndWait("file set " + type + " " + value + " " + minDevice + " " + maxDevice + " " + period + " on " + range);
    }

    /**
     * Returns <code>true</code> if the file list contains the specified file name
     * on the specified devices.
     *
     * @param name The file name.
     * @param range
     * @return <code>true</code> if the file list contains the file name
     */
    public boolean hasFile(String name, String range) {
	// grep with continuous set to false returns only the first line containing "Name:". The name
	// matches as a substring, so "a.txt" also matches "data.txt".
	String result = grep(grepCommand("file list " + range, name), "Name:", false);
	if (result.isEmpty()) {
	    return false;
	} else {
	    return true;
	}
    }
    
    /**
     * Filters the simulator reply from the server command by the specified text
     * and returns the filtered reply as a string with one line per result.
     *
     * @param command The server command.
     * @param regEx The text to be matched.
     * @return The formatted result.
     */
    public String grepCommand(String command, String regEx) {
	return grepCommand(command, regEx, true);
    }

    /**
     * Filters the simulator reply from the server command by the specified text
     * and returns the filtered reply as a string with one line per result.
     *
     * @param command The server command.
     * @param regEx The text to be matched.
     * @param continuous <code>false</code> to return the first match only
     * @return The formatted result.
     */
    public String grepCommand(String command, String regEx, boolean continuous) {
	String result = getResult(command);
	return grep(result == null ? "" : result, regEx, continuous);
    }

    /**
     * Filters the input string by the specified text and returns the filtered
     * data as a string with one line per result. 
     *
     * @param string The input to be filtered.
     * @param regEx The text to be matched.
     * @return The formatted output.
     */
    public String grep(String string, String regEx) {
	return grep(string, regEx, true);
    }

    /**
     * Filters the input string by the specified text and returns the filtered
     * data as a string with one line per result. Returns only the first
     * matching line if continuous is false.
     *
     * @param string The input to be filtered.
     * @param regEx The text to be matched.
     * @param continuous <code>false</code> to return the first match only
     * @return The formatted output.
     */
    public String grep(String string, String regEx, boolean continuous) {
	
	// The input must not be null. grepCommand passes an empty string when getResult returns
	// null.
	StringTokenizer t = new StringTokenizer(string, "\n");
	String match = new String();

	while (t.hasMoreTokens()) {
	    String token = t.nextToken();
	    // The pattern is matched as a plain substring, not as a regular expression.
	    if (token.indexOf(regEx) >= 0) {
		if (continuous) {
		    match += token + "\n";
		} else {
		    // With continuous off, the first matching line is returned without its trailing
		    // newline. With it on, every match ends in "\n". No match gives an empty string.
		    return token;
		}
	    }
	}
	return match;
    }

    /**
     * Converts an itemized result string to a map.
     * 
     * @param data
     * @return The parameter map of the given data.
     */
    private Map<String, String> convertResultToMap(String data) {
	Map<String, String> map = new HashMap<String, String>();

	// A null reply (failure or timeout) and an empty reply both give an empty map.
	if (data == null || data.length() == 0) {
	    return map;
	}
	StringTokenizer t = new StringTokenizer(data, "\n");
	// The first two lines are assumed to be a digest line and a header. A reply with only one line
	// throws NoSuchElementException here.
	String token = t.nextToken(); // digest message
	token = t.nextToken(); // column names
	// Iterate through all result entries. Fields are separated by tabs,
	// the key being the first field and the optional value the second.
	while (t.hasMoreTokens()) {
	    token = t.nextToken(); // table row entry
	    StringTokenizer subT = new StringTokenizer(token, "\t");
	    // A row with no tab maps its key to an empty string, and a repeated key keeps the last
	    // row's value.
	    map.put(subT.nextToken(), (subT.hasMoreTokens()) ? subT.nextToken() : "");
	}
	return map;
    }

    /**
     * Gets the list of devices on the simulator server.
     * 
     * @return array of the devices
     */
    public SimulatedDevice[] getDevices() {
	ArrayList<SimulatedDevice> l = new ArrayList<SimulatedDevice>();
	String data = getResult("list");

	// Unlike convertResultToMap, an empty string is not caught here, and the first nextToken call
	// would throw on it.
	if (data == null) {
	    return new SimulatedDevice[0];
	}
	StringTokenizer t = new StringTokenizer(data, "\n");
	String token = t.nextToken(); // digest message
	token = t.nextToken(); // column names
	// Iterate through all result entries. Each field is separated by tabs,
	// device id being the first field, then the device type, etc..
	while (t.hasMoreTokens()) {
	    token = t.nextToken(); // table row entry
	    StringTokenizer subT = new StringTokenizer(token, "\t");
	    // Each row must have at least four tab-separated fields with a numeric first field.
	    // Otherwise the whole call throws.
	    String deviceId = subT.nextToken();
	    String deviceType = subT.nextToken();
	    String userId = subT.nextToken();
	    String loginRequired = subT.nextToken();
	    l.add(new SimulatedDevice(Integer.parseInt(deviceId), deviceType,
	    							userId, Boolean.parseBoolean(loginRequired)));
        }
	return (SimulatedDevice[]) l.toArray(new SimulatedDevice[l.size()]);
    }

    /**
     * Closes the connection to the simulator server.
     * 
     * @return always true
     */
    public boolean disconnect() {
		// Calling this twice throws a NullPointerException, because the connection is set to null
		// after the first call.
		connection.destroy();
		connection = null;
		
		return true;
	}

	/**
	 * Is the simulator server running?
	 * 
	 * @return true if the simulator is connected from this side
	 */
	public boolean isConnected() {
		// This only reports whether disconnect has been called. A dropped server connection is not
		// detected.
		return connection != null;
	}

	/**
	 * Set the protocol to be used by the simulator.
	 * 
	 * @return true if the simulator acknowledged the command
	 */
	public boolean setProtocol(Protocol protocol) {
		String name = "";
		switch (protocol) {
			case Unite:
				name = "unite";
				break;
			case CUTPv1:
				name = "cutpv1";
				break;
			case CUTPv2:
				name = "cutpv2";
				break;
			default:
				return false;
		}
		return sendAndWait("set protocol " + name);
	}

	/**
	 * Sets the capability on the specified devices.
	 * 
	 * @return true if the simulator acknowledged the command
	 */
	public boolean setCapability(Capability capability, String range) {
		return sendAndWait("capability set " + getCapabilityString(capability) + " on " + range);
	}

	/**
	 * Clears the capability on the specified devices.
	 * 
	 * @return true if the simulator acknowledged the command
	 */
	public boolean clearCapability(Capability capability, String range) {
		return sendAndWait("capability clear " + getCapabilityString(capability) + " on " + range);
	}

	/**
	 * Resets all capabilities on the specified devices.
	 * 
	 * @return true if the simulator acknowledged the command
	 */
	public boolean resetCapabilities(String range) {
		return sendAndWait("capability reset " + range);
	}
	
	/**
	 * Resolves a capability name to its server based string equivalent.
	 * 
	 * @param capability
	 * @return The equivalent name of the capability
	 */
	private static String getCapabilityString(Capability capability) {
		switch (capability) {
		case sharedDevice:
			return "shareddevice";
		case sharedUser:
			return "shareduser";
		case sharedLimitedDevice:
			return "sharedlimiteddevice";
		case noDeviceManagement:
			return "nodm";
		case immutable:
			return "immutable";
		}
		// Reached only for a null-free value outside the cases above, which yields a command with
		// an empty capability name.
		return "";
	}

	/**
	 * Sets the messaging id on the specified device.
	 * 
	 * @return true if the simulator acknowledged the command
	 */
	public boolean setMessagingId(String messagingId, int deviceId) {
		return sendAndWait("msgid set " + messagingId + " on " + deviceId);
	}

	/**
	 * Clears the messaging id on the specified device.
	 * 
	 * @return true if the simulator acknowledged the command
	 */
	public boolean clearMessagingId(int deviceId) {
		return sendAndWait("msgid clear " + deviceId);
	}

	/**
	 * Sets the device handler address on the simulator.
	 * 
	 * @return true if the simulator acknowledged the set dh command
	 */
	public boolean setDeviceHandlerAddress(String deviceHandler) {
		return sendAndWait("set dh " + deviceHandler);
	}

	/**
	 * Sets the device handler service name on the simulator.
	 * 
	 * @return true if the simulator acknowledged the set servicename command
	 */
	public boolean setDeviceHandlerServiceName(String serviceName) {
		return sendAndWait("set servicename " + serviceName);
	}

	/**
	 * Sets sequence number of the first login to be processed.
	 * 
	 * @return true if the simulator acknowledged the set seqno command
	 */
	public boolean setLoginSeqNo(int seqNo) {
		return sendAndWait("set seqno " + seqNo);
	}

	/**
	 * Starts a simulator test setup.
	 * 
	 * @param args
	 *            not used
	 */
	public static void main(String[] args) throws Exception {
		// Connects to localhost on DEFAULT_PORT. The login and logout ranges fall within the 1-30
		// devices created just before.
		DeviceSimulator simulator = new DeviceSimulator();
		simulator.createDevices("dt690", "1-30");
		simulator.loginDevices("10-20");
		simulator.logoutDevices("10-20");
	}
}
