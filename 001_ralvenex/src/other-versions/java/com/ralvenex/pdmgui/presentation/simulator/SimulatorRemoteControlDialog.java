package com.ralvenex.pdmgui.presentation.simulator;

import com.ralvenex.gui.FilteredTableModel;
import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.gui.GrayWhiteTable;
import com.ralvenex.gui.TableSorter;
import com.ralvenex.pdmgui.model.simulator.Simulator;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.pdmgui.presentation.balloontip.BalloonTip;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.util.external.SimulatedDevice;
import com.ralvenex.util.ipaddress.IpAddress;
import com.ralvenex.util.ipaddress.IpAddressRange;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Simulator Remote Control (SRC) Dialog is a dialog which enables discovery and connection of multiple simulators
 * over a network.
 * Commands may be sent to single or multiple simulators simultaneously.
 *
 */
public class SimulatorRemoteControlDialog extends PdmDialog {
	private static final long serialVersionUID = -716881800010109643L;

	private GrayWhiteTable mainTable;
	private GrayWhiteTable detailsTable;
	private PdmTableScrollPane detailsTableScrollPane;
	
	private JTextField textFieldIpRange;
	private JTextField textFieldDhIpAddress;
	private JTextField textFieldAdvancedCommand;
	private JButton buttonScan;

	private SimulatorTableModel mainTableModel;
	private SimulatedDevicesTableModel detailsTableModel;
	
	private TableSorter mainTableSorter;
	private TableSorter detailsTableSorter;

	private JPanel panelBasic;
	private JPanel panelAdvanced;
	
	private JButton buttonConnect;
	private JButton buttonDisconnect;
	private JButton buttonProxyLoginProxy;
	private JButton buttonProxyLogoutProxy;
	private JButton buttonLoginProxy;
	private JButton buttonLogoutProxy;
	private JButton buttonLoginPortable;
	private JButton buttonLogoutPortable;
	
	private JCheckBox checkBoxAdvancedMode;
	
	private JPopupMenu popupMenu;
	
	private JPanel panel;

	private FocusTraversal focusTraversal;
	private HashSet<SimulatorPresentation> simulators;
	
	private JMenuItem popupItemSendCommand;
	private JMenuItem popupItemRefresh;
	private JMenuItem popupItemClear;
	private JMenuItem popupItemCreate;
	private JMenuItem popupItemLoginAll;
	private JMenuItem popupItemLogoutAll;
	private JButton buttonSendCommand;


	/**
	 * Constructor that creates the dialog.
	 *
	 * @param parent is the component from where the dialogue is originating.
	 */
	public SimulatorRemoteControlDialog(Component parent) {
		super(parent, "Simulator remote control", false);

		// The device id counter is reset each time a dialog is constructed.
		Simulator.resetDeviceIdCounter();
		simulators = new HashSet<SimulatorPresentation>();
	}


	/**
	 * This method builds the dialog.
	 */
	private void build() {
		// create the panel and put it together
		panel = new JPanel(new GridBagLayout());

		// The menu items are created first because updateFromSelection() at the end of build()
		// sets their enabled state.
		createMenu();
		
		// A single listener serves all action buttons and dispatches on the identity of the event
		// source, so every button it handles must be one of these fields.
		ButtonActionListener listener = new ButtonActionListener();
		panelBasic = createBasicPanel(listener);
		// Both button panels are created before the table panel and before updateFromSelection(),
		// which enables and disables their buttons.
		panelAdvanced = createAdvancedPanel(listener);
		
		panel.add(createTopPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 00.0, 00.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));

		panel.add(createTablePanel(listener), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));

		// create the basic panel
		panel.add(panelBasic, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 00.0, 00.0,
				GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));
		
		// create the advanced panel
		panel.add(panelAdvanced, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 00.0, 00.0,
				GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));
		
		// advanced panel should only be visible when the user enables advanced setting
		panelAdvanced.setVisible(false);

		focusTraversal = new FocusTraversal();

		// create and set focus traversal for the dialog
		focusTraversal.addNextComponent(textFieldDhIpAddress);
		// Tab order runs from the settings fields through the table to the action buttons. The
		// advanced command field and Send button are not in this list.
		focusTraversal.addNextComponent(textFieldIpRange);
		focusTraversal.addNextComponent(buttonScan);
		focusTraversal.addNextComponent(mainTable);
		focusTraversal.addNextComponent(buttonConnect);
		focusTraversal.addNextComponent(buttonDisconnect);
		focusTraversal.addNextComponent(buttonProxyLoginProxy);
		focusTraversal.addNextComponent(buttonProxyLogoutProxy);
		focusTraversal.addNextComponent(buttonLoginProxy);
		focusTraversal.addNextComponent(buttonLogoutProxy);
		focusTraversal.addNextComponent(buttonLoginPortable);
		focusTraversal.addNextComponent(buttonLogoutPortable);

		// The only dialog button is Close, which leads to doClose() and the disconnects there.
		addDialogButton(DialogButton.CLOSE);
		
		// The first call runs with nothing selected, so all action buttons and menu items start
		// disabled and the devices table starts empty.
		updateFromSelection();
	}

	
	/**
	 * Creates all menu items and puts them into the menu. Also adds the listeners for the menu items.
	 */
	private void createMenu() {
		popupMenu = new JPopupMenu();
		
		PopupMenuListener listener = new PopupMenuListener();
		
		popupItemCreate = new JMenuItem("Create");
		popupItemCreate.addActionListener(listener);
		popupMenu.add(popupItemCreate);
		
		popupItemLoginAll = new JMenuItem("Login all");
		popupItemLoginAll.addActionListener(listener);
		popupMenu.add(popupItemLoginAll);
		
		popupItemLogoutAll = new JMenuItem("Logout all");
		popupItemLogoutAll.addActionListener(listener);
		popupMenu.add(popupItemLogoutAll);
		
		popupItemRefresh = new JMenuItem("Refresh");
		popupItemRefresh.addActionListener(listener);
		popupMenu.add(popupItemRefresh);
		
		popupItemClear = new JMenuItem("Clear");
		popupItemClear.addActionListener(listener);
		popupMenu.add(popupItemClear);
		
		popupMenu.add(new JSeparator());
		
		popupItemSendCommand = new JMenuItem("Send command");
		popupItemSendCommand.addActionListener(listener);
		popupMenu.add(popupItemSendCommand);
	}

	
	/**
	 * Creates the top panel with user settings, like IP ranges and scan.
	 * 
	 * @return the panel
	 */
	private JPanel createTopPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		
		textFieldDhIpAddress = new JTextField(20);
		// The DH address field starts from the configured server address.
		textFieldDhIpAddress.setText(Config.getString(SystemSetting.SERVER_ADDRESS));
		textFieldDhIpAddress.addCaretListener(new TextFieldIpAddressCaretListener());
		
		textFieldIpRange = new JTextField(20);
		// The default range covers a single host, so a scan can be run immediately.
		textFieldIpRange.setText("127.0.0.1/32");
		textFieldIpRange.addCaretListener(new TextFieldIpRangeCaretListener());
		textFieldIpRange.addKeyListener(new TextFieldIpRangeKeyListener());
		
		buttonScan = new JButton("Scan");
		buttonScan.addActionListener(new ButtonScanActionListener());
		// The caret listener updates this button only when the caret moves, so the initial enabled
		// state is set here.
		buttonScan.setEnabled(textFieldIpRange.getText().length() > 0);

		checkBoxAdvancedMode = new JCheckBox("Enable advanced mode");
		checkBoxAdvancedMode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean enabled = checkBoxAdvancedMode.isSelected();
				
				panelBasic.setVisible(!enabled);
				panelAdvanced.setVisible(enabled);
				
			}
		});
		
		// Add all to panel
		panel.add(new JLabel("DH address:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		panel.add(textFieldDhIpAddress, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
		panel.add(new JLabel("Enter IP range:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		panel.add(textFieldIpRange, new GridBagConstraints(GridBagConstraints.RELATIVE, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
		panel.add(buttonScan, new GridBagConstraints(GridBagConstraints.RELATIVE, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
		
		// create a section where we can allow the user to switch between basic and advanced windows,
		// only on for advanced flag.
		if (Config.isSet(SystemSetting.ENABLE_ADVANCED_REMOTE_CONTROL)) {
			panel.add(checkBoxAdvancedMode, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
		}
		
		panel.setBorder(BorderFactory.createTitledBorder("Settings"));
		
		return panel;
	}
	
	
	/**
	 * Create the large panel containing divided tables of discovered simulators and their devices.
	 * 
	 * @param listener
	 * @return the panel
	 */
	private JPanel createTablePanel(ButtonActionListener listener) {
		JPanel panel = new JPanel(new GridBagLayout());
	
		mainTableModel = new SimulatorTableModel();
		mainTableSorter = new TableSorter(new FilteredTableModel(mainTableModel));
		mainTableModel.addTableModelListener(new SimulatorTableModelListener());
		
		// create the main table
		mainTable = new GrayWhiteTable(mainTableSorter);
		mainTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		mainTable.setGridColor(getBackground());
		mainTable.setRowSelectionAllowed(true);
		mainTable.setColumnSelectionAllowed(false);
		mainTable.getSelectionModel().addListSelectionListener(new TableSelectionListener());
		mainTable.addKeyListener(new TableKeyListener());
		mainTable.addMouseListener(new TableMouseListener());

	
		// set the renderer for the first column which shows the address, red if the last command failed
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
			private static final long serialVersionUID = -4846270472182773112L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	
				// The address column is red when the last command to that simulator failed and
				// black otherwise. The cell text is replaced by the simulator address whatever
				// value the model holds.
				SimulatorPresentation simulator = (SimulatorPresentation) mainTableSorter.getObjectAtRow(row);
				if (simulator.wasLastCommandSuccess()) {
					setForeground(Color.BLACK);
				} else {
					setForeground(Color.RED);
				}
				setText(simulator.getAddress().toString());
	
				return this;
			}
		};
		mainTable.getColumn(mainTableModel.getColumnName(0)).setCellRenderer(renderer);
		
		// Add buttons
		buttonConnect = new JButton("Connect to simulators");
		buttonDisconnect = new JButton("Disconnect from simulators");
		buttonConnect.addActionListener(listener);
		buttonDisconnect.addActionListener(listener);
		
		JScrollPane scrollPane = new PdmTableScrollPane(mainTable);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setPreferredSize(new Dimension(200, 400));
		mainTable.setMinimumSize(new Dimension(200, 400));
		
		detailsTableModel = new SimulatedDevicesTableModel();
		detailsTableSorter = new TableSorter(new FilteredTableModel(detailsTableModel));
		
		detailsTable = new GrayWhiteTable(detailsTableSorter);
		detailsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		detailsTable.setGridColor(getBackground());
		detailsTable.setRowSelectionAllowed(true);
		detailsTable.setColumnSelectionAllowed(false);

		detailsTableScrollPane = new PdmTableScrollPane(detailsTable);
		detailsTableScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		detailsTableScrollPane.setPreferredSize(new Dimension(200, 200));
		detailsTable.setMinimumSize(new Dimension(200, 200));
		
		// Add scroll views to a vertical split pane
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollPane, detailsTableScrollPane);
		// Three quarters of any extra height goes to the simulator table and the rest to the
		// devices table.
		splitPane.setResizeWeight(0.75);
		
		// add all components to panel
		panel.add(splitPane, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));
		panel.add(buttonConnect, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		panel.add(buttonDisconnect, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		
		panel.setBorder(BorderFactory.createTitledBorder("Discovered simulators"));
		repack();
		return panel;
	}

	
	/**
	 * Create the basic panel with the login and logout buttons
	 * @param listener is the shared listener for all buttons
	 * @return the panel
	 */
	private JPanel createBasicPanel(ButtonActionListener listener) {
		JPanel panel = new JPanel(new GridBagLayout());
		
		/// add buttons/commands panel
		buttonProxyLoginProxy = new JButton("Proxy login DC4");
		buttonProxyLogoutProxy = new JButton("Proxy logout DC4");
		buttonLoginProxy = new JButton("Login DC4");
		buttonLogoutProxy = new JButton("Logout DC4");
		buttonLoginPortable = new JButton("Login DT690");
		buttonLogoutPortable = new JButton("Logout DT690");
		
		// set listener
		buttonProxyLoginProxy.addActionListener(listener);
		buttonProxyLogoutProxy.addActionListener(listener);
		buttonLoginProxy.addActionListener(listener);
		buttonLogoutProxy.addActionListener(listener);
		buttonLoginPortable.addActionListener(listener);
		buttonLogoutPortable.addActionListener(listener);
		
		// Add all to panel
		panel.add(buttonProxyLoginProxy, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		panel.add(buttonProxyLogoutProxy, new GridBagConstraints(GridBagConstraints.RELATIVE, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		panel.add(buttonLoginProxy, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		panel.add(buttonLogoutProxy, new GridBagConstraints(GridBagConstraints.RELATIVE, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		panel.add(buttonLoginPortable, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		panel.add(buttonLogoutPortable, new GridBagConstraints(GridBagConstraints.RELATIVE, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		
		panel.setBorder(BorderFactory.createTitledBorder("Actions"));
		return panel;
	}

	
	/**
	 * Creates the advanced panel with command line.
	 * @param listener is the shared listener for all buttons
	 * @return the panel
	 */
	private JPanel createAdvancedPanel(ButtonActionListener listener) {
		JPanel panel = new JPanel(new GridBagLayout());
		
		textFieldAdvancedCommand = new JTextField(20);
		textFieldAdvancedCommand.addKeyListener(new TextFieldAdvancedCommand());
		textFieldAdvancedCommand.addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent e) {
				// Send is enabled only when there is command text and every selected simulator is
				// connected. The same rule is applied in updateFromSelection().
				buttonSendCommand.setEnabled(textFieldAdvancedCommand.getText().length() > 0 && onlyOnlineSelected());
			}
		});
		
		buttonSendCommand = new JButton("Send");
		buttonSendCommand.addActionListener(listener);
		buttonSendCommand.setEnabled(false);
		
		panel.add(new JLabel("Command:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		panel.add(textFieldAdvancedCommand, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
		panel.add(buttonSendCommand, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		
		return panel;
	}

	
	/**
	 * Only allow enabling of certain buttons if the state of the selected simulators allows it.
	 */
	private void updateFromSelection() {
		boolean onlyOnline = onlyOnlineSelected();
		boolean onlyOffline = onlyOfflineSelected();

		buttonConnect.setEnabled(onlyOffline);
		buttonDisconnect.setEnabled(onlyOnline);
		buttonSendCommand.setEnabled(textFieldAdvancedCommand.getText().length() > 0 && onlyOnline);
		
		buttonProxyLoginProxy.setEnabled(onlyOnline);
		buttonProxyLogoutProxy.setEnabled(onlyOnline);
		buttonLoginProxy.setEnabled(onlyOnline);
		buttonLogoutProxy.setEnabled(onlyOnline);
		buttonLoginPortable.setEnabled(onlyOnline);
		buttonLogoutPortable.setEnabled(onlyOnline);
		
		
		popupItemClear.setEnabled(onlyOnline);
		popupItemCreate.setEnabled(onlyOnline);
		popupItemLogoutAll.setEnabled(onlyOnline);
		popupItemLoginAll.setEnabled(onlyOnline);
		popupItemRefresh.setEnabled(onlyOnline);
		popupItemSendCommand.setEnabled(onlyOnline);
		
		// show the devices only when exactly one online simulator is selected
		if (mainTable.getSelectedRowCount() == 1 && onlyOnline) {
			Simulator simulator = getSelectedSimulators()[0];
			
			detailsTableModel.setDevices(simulator.getDevices());
		} else {
			detailsTableModel.setDevices(new SimulatedDevice[0]);
		}
	}
	
	
	/**
	 * Check whether all selected simulators are online.
	 * 
	 * @return true if all selected simulators are online and one or more are selected
	 */
	private boolean onlyOnlineSelected() {
		Simulator[] selectedSimulators = getSelectedSimulators();
		
		// An empty selection counts as neither online nor offline. Together with the mixed case,
		// this means Connect and Disconnect are both disabled unless every selected simulator is
		// in the same state.
		if (selectedSimulators.length == 0) {
			return false;
		}
		
		for (Simulator simulator : selectedSimulators) {
			if (!simulator.isConnected()) {
				return false;
			}
		}
		
		return true;
	}


	/**
	 * Check whether all selected simulators are offline.
	 * 
	 * @return true if one or more simulators are selected and all are offline
	 */
	private boolean onlyOfflineSelected() {
		Simulator[] selectedSimulators = getSelectedSimulators();
		
		// As in onlyOnlineSelected(), an empty selection returns false, so Connect stays disabled
		// with nothing selected.
		if (selectedSimulators.length == 0) {
			return false;
		}
		
		for (Simulator simulator : selectedSimulators) {
			if (simulator.isConnected()) {
				return false;
			}
		}
		
		return true;
	}
	

	/**
	 * Retrieves all selected simulators in the main table.
	 * 
	 * @return an array of all selected simulators.
	 */
	private Simulator[] getSelectedSimulators() {
		// The array is sized by the selected row count, and each view row is turned into its
		// simulator through the sorter, so sorting the table does not change which simulators are
		// returned.
		Simulator[] selectedSimulators = new Simulator[mainTable.getSelectedRowCount()];
		int index = 0;
		for (int i : mainTable.getSelectedRows()) {
			selectedSimulators[index++] = (Simulator) mainTableSorter.getObjectAtRow(i);
		}
		return selectedSimulators;
	}
	
	
	/**
	 * Refresh the simulator table model and keep selection of previously selected items.
	 */
	private void updateTableModel() {
		// Row indices are captured as objects before the model is replaced, because
		// setSimulators() rebuilds the rows and the old view indices no longer point at the same
		// simulators.
		int[] selectedRows = mainTable.getSelectedRows();
		Object[] selectedObjects = new Object[selectedRows.length];

		int index = 0;
		for (int i : selectedRows) {
			selectedObjects[index++] = mainTableSorter.getObjectAtRow(i);
		}

		mainTableModel.setSimulators(simulators.toArray(new SimulatorPresentation[0]));
		
		// Selection is restored by looking each object up again in the sorter. Objects no longer
		// present give a negative row and are skipped, and addRowSelectionInterval adds to the
		// selection rather than replacing it.
		for (Object object : selectedObjects) {
			int row = mainTableSorter.getRowForObject(object);
			
			if (row >= 0) {
				mainTable.addRowSelectionInterval(row, row);
			}
		}
	}


	/**
	 * This the button action listener which receives events when the specific buttons are pressed and applies the
	 * corresponding action to the selected simulators.
	 */
	private class ButtonActionListener implements ActionListener {
		public void actionPerformed(final ActionEvent event) {
			Simulator[] simulators = getSelectedSimulators();
						
			if (event.getSource() == buttonConnect) {
				for (Simulator simulator : simulators) {
					try {
						// The DH address text is parsed again for every selected simulator. If the
						// text is not a valid address, the NumberFormatException skips that
						// simulator without any message, and the table is refreshed only after a
						// successful connect.
						if (simulator.connect(IpAddress.parseAddress(textFieldDhIpAddress.getText()))) {
							updateTableModel();
						}
					} catch (NumberFormatException nfe) {
						// ignore
					}
					
				}
			} else if (event.getSource() == buttonDisconnect) {
				for (Simulator simulator : simulators) {
					simulator.disconnect();
					// The table is refreshed after each disconnect so the row states and button
					// states follow each simulator as it goes offline.
					updateTableModel();
				}
			} else if (event.getSource() == buttonProxyLoginProxy) {
				for (Simulator simulator : simulators) {
					simulator.proxyLoginProxy();
				}
			} else if (event.getSource() == buttonProxyLogoutProxy) {
				for (Simulator simulator : simulators) {
					simulator.proxyLogoutProxy();
				}
			} else if (event.getSource() == buttonLoginProxy) {
				for (Simulator simulator : simulators) {
					simulator.loginProxy();
				}
			} else if (event.getSource() == buttonLogoutProxy) {
				for (Simulator simulator : simulators) {
					simulator.logoutProxy();
				}
			} else if (event.getSource() == buttonLoginPortable) {
				for (Simulator simulator : simulators) {
					simulator.loginPortable();
				}
			} else if (event.getSource() == buttonLogoutPortable) {
				for (Simulator simulator : simulators) {
					simulator.logoutPortable();
				}
			} else if (event.getSource() == buttonSendCommand) {
				for (Simulator simulator : simulators) {
					simulator.sendCommand(textFieldAdvancedCommand.getText());
				}
				
				// Among the button actions, only sending a free-text command refreshes the table,
				// which updates the red or black address colour from the result of the last
				// command.
				updateTableModel();
			}
		}

	}

	/**
	 * Real-time listener for the IP address text field. This will also remove any active balloon tips when the text is
	 * entered and regained to the point where we have a valid IP address.
	 */
	private class TextFieldIpAddressCaretListener implements CaretListener {
		private BalloonTip balloonTip;
		
		@Override
		public void caretUpdate(CaretEvent e) {
			JTextField textField = (JTextField)e.getSource();
			
			// determine if the input is invalid
			try {
				// The address is built only to validate the text; a NumberFormatException marks
				// the input as invalid.
				new IpAddress(textField.getText());
				
				if (balloonTip != null) {
					balloonTip.setVisible(false);
				}
			} catch (NumberFormatException nfe) {
				// The balloon tip is created once, on the first invalid input, and is then only
				// shown or hidden.
				if (balloonTip == null) {
					balloonTip = BalloonTip.createRoundedBalloonTip(textField, BalloonTip.Alignment.LEFT_ALIGNED_ABOVE,
							Color.BLACK, new Color(255, 255, 225), 10, 15, 20, 7, 7, true);
					
					balloonTip.setText("Enter a valid IP address");
				} else if (!balloonTip.isVisible()) {
						balloonTip.setVisible(true);
				}
			}
		}
		
	}
	
	/**
	 * Real-time listener for the IP range text field. This will also remove any active balloon tips when the text is
	 * entered and regained to the point where we have a valid IP range.
	 */
	private class TextFieldIpRangeCaretListener implements CaretListener {
		private BalloonTip balloonTip;
		
		@Override
		public void caretUpdate(CaretEvent e) {
			JTextField textField = (JTextField)e.getSource();
			
			// determine if the input is invalid
			try {
				// The range is built only to validate the text, and the Scan button is enabled
				// exactly when it parses.
				new IpAddressRange(textField.getText());
				
				if (balloonTip != null) {
					balloonTip.setVisible(false);
				}
				buttonScan.setEnabled(true);
			} catch (NumberFormatException nfe) {
				buttonScan.setEnabled(false);
				if (balloonTip == null) {
					balloonTip = BalloonTip.createRoundedBalloonTip(textField, BalloonTip.Alignment.LEFT_ALIGNED_ABOVE,
							Color.BLACK, new Color(255, 255, 225), 10, 15, 20, 7, 7, true);
					
					balloonTip.setText("Enter a valid IP address range on the format x.x.x.x/20-32");
				} else if (!balloonTip.isVisible()) {
						balloonTip.setVisible(true);
				}
			}
		}
	}
	
	/**
	 * this class implements the action listener for the button scan. It creates and shows a dialog that is used to
	 * determine the IP addresses in the given IP range that has a simulator listening to it.
	 */
	private class ButtonScanActionListener implements ActionListener {
		public void actionPerformed(final ActionEvent event) {
			// This parse relies on the Scan button being enabled only while the range text is
			// valid.
			IpAddressRange ipRange = new IpAddressRange(textFieldIpRange.getText());
			
			// create the scanning dialog with the given IP adress range and run it
			ScanningWaitDialog scanningDialog = new ScanningWaitDialog(panel, ipRange);
			// The found addresses are read after showDialog() returns.
			scanningDialog.showDialog();

			// get the found simulators and add them to the table model to show it
			for (String ipAddress : scanningDialog.getSimulators()) {
				IpAddress address = IpAddress.parseAddress(ipAddress);
				if (!containsSimulator(address)) {
					simulators.add(new SimulatorPresentation(address));
				}
			}
			
			// The model is replaced here without restoring the previous selection, unlike in
			// updateTableModel().
			mainTableModel.setSimulators(simulators.toArray(new SimulatorPresentation[0]));
		}
	}

	/**
	 * Check whether a simulator with the given address has already been discovered.
	 */
	private boolean containsSimulator(IpAddress address) {
		for (SimulatorPresentation simulator : simulators) {
			if (simulator.getAddress().toString().equals(address.toString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Listener for changes of the simulator table model; currently it does nothing.
	 */
	private class SimulatorTableModelListener implements TableModelListener {
		public void tableChanged(TableModelEvent e) {
		}
	}

	/**
	 * This is the table selection listener that listens for row selection events and updates the enabled state of
	 * the buttons and menu items.
	 */
	private class TableSelectionListener implements ListSelectionListener {
		public void valueChanged(final ListSelectionEvent tableSelectionEvent) {
			updateFromSelection();
		}
	}
	
	
	/**
	 * This class implements a listener for the popup menu for the table.
	 */
	private class PopupMenuListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == popupItemCreate) {
				Simulator.DeviceType[] values = Simulator.DeviceType.values();
				Simulator.DeviceType reply = (Simulator.DeviceType)JOptionPane.showInputDialog(panel, 
						"Choose device type:", "Create device", JOptionPane.DEFAULT_OPTION, null, values, null);

				// A null reply means the user cancelled the choice, so nothing is created and the
				// table is not refreshed.
				if (reply == null) {
					return;
				}
				
				for (Simulator simulator : getSelectedSimulators()) {
					simulator.createDevice(reply);
					// Refreshing after each change reloads the state of that simulator.
					simulator.refresh();
				}
			} else if (e.getSource() == popupItemLoginAll) {
				Simulator[] simulators = getSelectedSimulators();
				for (Simulator simulator : simulators) {
					simulator.loginAll();
				}
			} else if (e.getSource() == popupItemLogoutAll) {
				Simulator[] simulators = getSelectedSimulators();
				for (Simulator simulator : simulators) {
					simulator.logoutAll();
				}
			} else if (e.getSource() == popupItemClear) {
				for (Simulator simulator : getSelectedSimulators()) {
					simulator.clear();
					simulator.refresh();
				}
			} else if (e.getSource() == popupItemRefresh) {
				Simulator[] simulators = getSelectedSimulators();
				for (Simulator simulator : simulators) {
					simulator.refresh();
				}
			} else if (e.getSource() == popupItemSendCommand) {
				// show input dialog for free-text advanced commands
				String reply = JOptionPane.showInputDialog(panel, "Enter command:", "Custom command", JOptionPane.DEFAULT_OPTION);
				// Cancelling (null) or entering empty text sends nothing and skips the table
				// refresh.
				if (reply == null || reply.isEmpty()) {
					return;
				}
				
				for (Simulator simulator : getSelectedSimulators()) {
					simulator.sendCommand(reply);
				}
				
			}
			// Runs after every menu action except the early returns above.
			updateTableModel();
		}
	}
	
	
	/**
	 * This class implements a mouse listener for the table to make it possible to trigger context sensitive popup
	 * menus for the table rows.
	 */
	private class TableMouseListener extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
	        // select the row the mouse is over when a mouse button is pressed
	        int row = mainTable.rowAtPoint(e.getPoint());
	        // Pressing on a row selects it only when at most one row is already selected, so a
	        // multi-row selection survives a right-click for the popup.
	        if (row >= 0 && mainTable.getSelectedRowCount() <= 1) {
	        	mainTable.setRowSelectionInterval(row, row);
	        }
		}
		
		public void mouseClicked(MouseEvent e) {
			// Which mouse event is the popup trigger depends on the platform, so both click and
			// release are checked.
			maybeShowPopup(e);
		}
		
		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}
		
		private void maybeShowPopup(MouseEvent e) {
            // The popup menu is offered only in advanced mode.
            if (e.isPopupTrigger() && checkBoxAdvancedMode.isSelected()) {
                popupMenu.show(e.getComponent(),
                           e.getX(), e.getY());
            }
		}
	}
	
	
	/**
	 * This class implements a key listener for keys on the table rows.
	 */
	private final class TableKeyListener implements KeyListener {
		public void keyTyped(KeyEvent e) {
		}
		public void keyPressed(KeyEvent e) {
		}
		public void keyReleased(KeyEvent e) {
			switch (e.getKeyCode()) {
				case KeyEvent.VK_CONTEXT_MENU:
					// The popup for the context-menu key is placed at the top-left corner of the
					// selected cell.
					Point point = mainTable.getCellRect(mainTable.getSelectedRow(), mainTable.getSelectedColumn(),
							false).getLocation();

					if (checkBoxAdvancedMode.isSelected()) {
						popupMenu.show(e.getComponent(), point.x, point.y);
					}
					break;
			}
		}
	}

	
	/**
	 * This class implements a key listener for the ip range textfield that triggers a scan if the user presses the
	 * enter key.
	 */
	private class TextFieldIpRangeKeyListener implements KeyListener {
		@Override
		public void keyTyped(KeyEvent e) {
		}

		@Override
		public void keyPressed(KeyEvent e) {
			// Enter starts a scan only while the range is valid, the same condition that enables
			// the Scan button.
			if (e.getKeyCode() == KeyEvent.VK_ENTER && buttonScan.isEnabled()) {
				buttonScan.doClick();
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {
		}
	}

	
	/**
	 * This class implements a key listener for the advanced textfield that triggers sending the free-text
	 * command if the user presses the enter key.
	 */
	private class TextFieldAdvancedCommand implements KeyListener {
		@Override
		public void keyTyped(KeyEvent e) {
		}

		@Override
		public void keyPressed(KeyEvent e) {
			// Enter sends the command only under the same conditions that enable the Send button.
			if (e.getKeyCode() == KeyEvent.VK_ENTER && buttonSendCommand.isEnabled()) {
				buttonSendCommand.doClick();
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {
		}
	}
	
	
	@Override
	protected FocusTraversal getFocusTraversal() {
		return focusTraversal;
	}

	
	@Override
	protected boolean hasValidInput() {
		// nothing to validate
		return true;
	}

	
	@Override
	protected void doApply() {
	}

	
	@Override
	protected void doClose() {
		// disconnect from all discovered simulators
		for (SimulatorPresentation simulator : simulators) {
			simulator.disconnect();
		}
	}

	
	@Override
	protected JPanel getPanel() {
		// The whole panel is built lazily on the first call, so the fields used by the listeners
		// and by updateFromSelection() exist only after getPanel() has run once.
		if (panel == null) {
			build();
		}
		
		return panel;
	}

}
