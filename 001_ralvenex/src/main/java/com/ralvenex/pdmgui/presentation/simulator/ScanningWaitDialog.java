/*
 * Scans an address range for reachable simulators in a modal dialog. The constructor sizes the
 * progress bar to the range and starts a background thread. The thread tries a TCP connection to
 * each address on the simulator default port and collects each address that accepts. Progress and
 * the found count go to the Swing event thread through invokeLater. Closing the dialog raises the
 * stopScanner flag, which the thread checks before each address; when the loop ends the thread
 * closes the dialog with OK, and getSimulators then returns the found addresses.
 */
package com.ralvenex.pdmgui.presentation.simulator;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.util.external.DeviceSimulator;
import com.ralvenex.util.ipaddress.IpAddress;
import com.ralvenex.util.ipaddress.IpAddressRange;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ScanningWaitDialog extends PdmDialog {
	private static final long serialVersionUID = -3589333988001347130L;
	private JPanel panel;
	private FocusTraversal focusTraversal;
	private JProgressBar progressBar;
	private JLabel labelCurrentIp;
	private JLabel labelFoundItems;
	private ArrayList<String> foundSimulators;
	private IpAddressRange range;
	/**
	 * Set by doClose and read by the scanner thread only at the top of each loop pass, so a stop
	 * takes effect after the current connection attempt, which can last up to the 5000 ms timeout.
	 */
	private boolean stopScanner;

	public ScanningWaitDialog(JPanel parent, IpAddressRange range) {
		super(parent, "Scanning IP range", true);
		this.range = range;
		// progressBar is created in build(), which getPanel() runs on first use, so the panel must
		// already be built here. There is one bar step per address: a range of 10 addresses gives
		// a maximum of 10.
		progressBar.setMaximum(this.range.size());
		foundSimulators = new ArrayList<String>();
		// The list must exist before the scan starts, because startScan reads its size for the
		// initial "Found so far: 0" label and the thread adds to it.
		startScan();
	}

	private void build() {
		panel = new JPanel(new GridBagLayout());
		panel.setBackground(Color.WHITE);
		panel.setBorder(BorderFactory.createEtchedBorder());

		JLabel labelScanRange = new JLabel("Scanning IP range...");
		labelCurrentIp = new JLabel("");
		labelFoundItems = new JLabel("");
		progressBar = new JProgressBar();

		panel.add(labelScanRange, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE,
				new Insets(4, 4, 4, 4), 0, 0));
		panel.add(labelCurrentIp, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE,
				new Insets(2, 4, 4, 4), 0, 0));
		panel.add(labelFoundItems, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE,
				new Insets(2, 4, 4, 4), 0, 0));
		panel.add(progressBar, new GridBagConstraints(0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(4, 4, 4, 4), 0, 0));
		focusTraversal = new FocusTraversal();

		addDialogButton(DialogButton.CANCEL);
		setResizable(false);
	}

	private void startScan() {
		labelFoundItems.setText("Found so far: " + foundSimulators.size());
		stopScanner = false;
		Thread scannerThread = new Thread(new Runnable() {
			public void run() {
				// Addresses are tried one at a time in range order, so a range of 12 addresses
				// that all time out takes about 60 seconds.
				for (final IpAddress ipAddress : range.getIpAddresses()) {
					// Check if the scanner should stop
					if (stopScanner)
						break;

					// Indicate which IP we're currently scanning
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							setCurrentIpAddress(ipAddress);
						}
					});

					// Create a socket for connecting to the current IP
					Socket socket = new Socket();
					InetSocketAddress socketAddress = 
							new InetSocketAddress(ipAddress.toString(), DeviceSimulator.DEFAULT_PORT);
					
					// Try to connect to the current IP
					try {
						// Blocks for up to 5000 ms. A timeout or any other IOException is only
						// logged at finest level, so the loop moves on to the next address.
						socket.connect(socketAddress, 5000);
						
						// If we get here, the connection to the selected IP was established.
						foundSimulators.add(ipAddress.toString());
						
						// Indicate that a simulator was found
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// The size is read when the event thread runs this, so the label
								// may already count addresses found after this one.
								labelFoundItems.setText("Found so far: " + foundSimulators.size());
							}
						});
						
					} catch (SocketTimeoutException e) {
						Logger.getLogger(ScanningWaitDialog.class.getName()).finest(
								"Connection to " + ipAddress.toString() + " timed out");
						
					} catch (IOException e) {
						Logger.getLogger(ScanningWaitDialog.class.getName()).finest(
								"Caught IO Exception when connecting to " + ipAddress.toString() + ": " + e);
					}
					
					// Make sure to close the socket
					try {
						if (socket != null)
							socket.close();
					} catch (IOException e) {
						Logger.getLogger(ScanningWaitDialog.class.getName()).warning(
								"Unable to close socket for " + ipAddress.toString() + ": " + e);
					}
				}

				// All IP addresses have been scanned. Close the window.
				closeDialog(DialogButton.OK);
			}
		}, "PortScannerThread");
		scannerThread.start();
	}

	/**
	 * Runs on the event thread once per address, so the bar value equals the number of addresses
	 * started: for the third of ten it moves from 2 to 3. repack is called after the label text
	 * changes.
	 */
	private void setCurrentIpAddress(IpAddress ipAddress) {
		int progress = progressBar.getValue();
		progressBar.setValue(++progress);
        labelCurrentIp.setText("Currently scanning: " + ipAddress.toString());
        repack();
	}

	/**
	 * Returns a new array of the address strings collected so far; the full result is only there
	 * once the scanner loop has finished.
	 */
	public String[] getSimulators() {
		return foundSimulators.toArray(new String[0]);
	}

	@Override
	protected void doApply() {
	}
	
	@Override
	protected void doClose() {
		// Only raises the flag; the scanner thread finishes its current address before it sees it.
		stopScanner = true;
		resetPosition();
	}
	
	@Override
	protected FocusTraversal getFocusTraversal() {
		return this.focusTraversal;
	}
	
	@Override
	protected JPanel getPanel() {
		// The panel and its components are built on the first request and reused afterwards.
		if (panel == null)
			build();
		return this.panel;
	}
	
	@Override
	protected boolean hasValidInput() {
		return true;
	}
}
