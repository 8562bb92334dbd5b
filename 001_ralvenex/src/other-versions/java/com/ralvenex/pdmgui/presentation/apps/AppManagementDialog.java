/*
 * Dialog for installing one app on devices or deleting it from them. The constructor starts an
 * asynchronous query for the devices that already hold the app; when it finishes, the
 * id-to-version reply is mapped to Device objects and initDialog is called. The first getPanel
 * call builds the device table, filter panel and buttons and starts a timer that repeats the query
 * every two seconds. Checked rows are mirrored in selectedDevices, which drives the install and
 * delete buttons and is the device list those actions receive. Closing stops the timer and
 * unchecks the devices.
 */
package com.ralvenex.pdmgui.presentation.apps;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.gui.PdmManagerFilter;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.apps.App;
import com.ralvenex.pdmgui.model.apps.AppManager;
import com.ralvenex.pdmgui.model.definitions.DefinitionFile;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.parameters.v2.DefinitionCapability;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public class AppManagementDialog extends PdmDialog {
	private static final long serialVersionUID = 1L;
	private AppDevicesTable table;
	/**
	 * True after a click on the select header has checked all rows, so the next click unchecks
	 * them.
	 */
	private boolean selectToggle;
	private DeviceManager deviceManager;
	private DefinitionManager definitionManager;
	private FocusTraversal traversal;
	private JPanel panel;
	
	private App selectedApp;
	private AppManager appManager;
	private JButton installButton, deleteButton, cancelButton;
	/**
	 * Devices whose select box is checked; install and delete act on exactly these.
	 */
	private Set<Device> selectedDevices;
	/**
	 * Maps each device that holds the app to its installed version; empty until the first query
	 * succeeds.
	 */
	private HashMap<Device,String> installedAppDevices;
	private DeviceAppActionListener listener;
	/**
	 * Latest query for the devices that hold the app; refresh replaces it on every timer tick.
	 */
	private Transaction<HashMap<String,String>> transaction;
	private Timer refreshTimer;
	/**
	 * Milliseconds between refresh queries.
	 */
	private final int REFRESH_INTERVAL = 2000;
	private static final Logger logger = Logger.getLogger(AppManagementDialog.class.getName());
	
	public AppManagementDialog(Component parent, App app, String title, 
			DeviceManager deviceManager, DefinitionManager definitionManager, 
			AppManager appManager,boolean modal) {
		super(parent, title, modal, true);
		this.deviceManager = deviceManager;
		this.selectedApp = app;
		this.definitionManager = definitionManager;
		this.appManager = appManager;
		this.installedAppDevices = new HashMap<Device, String>();
		this.selectToggle = false;
		
		// A Swing timer fires on the event dispatch thread; it is started only at the end of
		// build, once the table exists.
		refreshTimer = new Timer(REFRESH_INTERVAL, new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				refresh();
			}
		});
		
		// When the window closes, polling stops and the select flags kept on the Device objects
		// are cleared.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				refreshTimer.stop();
				deselectAll();
			}
		});
		
		initUI();
	}

	private void initUI() {
		// The reply data is a map keyed by device id with the installed version as value, as
		// getDeviceApps reads it.
		transaction = appManager.getAppDevices(selectedApp.getPackageName(), "", "application");
		final ModelObjectListener transactionListener = new ModelObjectListener() {
			@Override
			@SuppressWarnings("unchecked")
			public void modelObjectChanged(ModelObject object, Object message, Object info) {
				switch (transaction.getStatus()) {
				case DONE:
					// On success the reply becomes a Device map before initDialog, so the table
					// starts with its versions filled in.
					installedAppDevices = getDeviceApps((HashMap<String,String>) 
							transaction.getData());
					initDialog();
					setDefaultCloseOperation(DISPOSE_ON_CLOSE);
					break;
				case ERROR:
					// On error or timeout the dialog still opens with the empty map from the
					// constructor, so no device counts as having the app and delete stays
					// disabled.
					initDialog();
					setDefaultCloseOperation(DISPOSE_ON_CLOSE);
					break;
				case TIMEOUT:
					initDialog();
					setDefaultCloseOperation(DISPOSE_ON_CLOSE);
					break;
				case WORKING:
					break;
				case NOSPACE:
					break;
				}
			}; 
		};
		

		transaction.addListener(transactionListener);
	}
	
	private void build() {
		listener = new DeviceAppActionListener();
		selectedDevices = new HashSet<Device>();
		// isFiltered returns true for devices whose definition file, found by device type and
		// parameter version, has the apps capability; a device with no definition file returns
		// false.
		PdmManagerFilter<Device> filter = new PdmManagerFilter<Device>(deviceManager) {
			@Override
			protected boolean isFiltered(Device device) {
				DefinitionFile dev_def = definitionManager.getDefinition(device.getDeviceType(), device.getParameterVersion());
				if (dev_def != null && dev_def.hasCapability(DefinitionCapability.DefinitionCapabilityType.apps)) {
					return true;
				}
				return false;
			}
		};
		
		traversal = new FocusTraversal();
		
		//Init table
		table = new AppDevicesTable(filter,installedAppDevices);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events are skipped while a selection change is still in progress,
				// as are empty tables and events with no index.
				if (e.getValueIsAdjusting()) return;

				if (table.getRowCount() == 0 || e.getFirstIndex() == -1) return;

				AppDevicesTableModel model = (AppDevicesTableModel) table.getModel();
				int selectColumn = model.getColumnIndex(AppDevicesTableModel.SELECT);
				// Walks every row the event covers and brings selectedDevices in line with each
				// row's select box, then refreshes the buttons.
				for (int i = e.getFirstIndex(); i <= e.getLastIndex(); i++) {
					/*
					 * Add/remove the selected devices to the list in order to
					 * dynamically set the enabled state of the install/delete buttons
					 */
					if (table.getValueAt(i, selectColumn).equals(true)) {
						selectedDevices.add(table.getObjectAtRow(i));
					} else if (table.getValueAt(i, selectColumn).equals(false)) {
						selectedDevices.remove(table.getObjectAtRow(i));
					}
				}
				
				updateButtons();
			}
		});
		
		//Add listener to select all/none devices
		table.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int columnSelected = table.columnAtPoint(e.getPoint());
				AppDevicesTableModel model = ((AppDevicesTableModel) table.getModel());

				// A click on the select header flips between checking all rows and unchecking
				// them.
				if (columnSelected == model.getColumnIndex(AppDevicesTableModel.SELECT) && !selectToggle) {
					// The column is looked up by its current header text, so the lookup uses the
					// label written on the previous click.
					TableColumn defTableColumn = table.getColumn(Translator.translate(TranslationId.APP_DEV_TBL_APP_SEL_ALL));
					selectAll();
					selectToggle = true;
					defTableColumn.setHeaderValue(Translator.translate(TranslationId.APP_DEV_TBL_APP_SEL_NONE));
				} else if (columnSelected == model.getColumnIndex(AppDevicesTableModel.SELECT) && selectToggle) {
					TableColumn defTableColumn = table.getColumn(Translator.translate(TranslationId.APP_DEV_TBL_APP_SEL_NONE));
					deselectAll();
					selectToggle = false;
					defTableColumn.setHeaderValue(Translator.translate(TranslationId.APP_DEV_TBL_APP_SEL_ALL));
				}
			}

		});

		panel = new JPanel(new GridBagLayout());
		traversal.addNextComponent(table);
		
		// Create filter panel
		AppDevicesFilterPanel filterPanel = new AppDevicesFilterPanel(table,selectedApp);
		PdmTableScrollPane scroller = new PdmTableScrollPane(table);
		JPanel filterAndTablePanel = new JPanel(new GridBagLayout());
		
		// Create panel with buttons
		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// This local panel holds the three stacked buttons; the dialog's own panel field is set
		// above and filled through this.panel.
		JPanel panel = new JPanel(new GridBagLayout());
		installButton = new JButton(Translator.translate(TranslationId.APP_DLG_BUTTON_INST));
		installButton.addActionListener(listener);
		installButton.setPreferredSize(new Dimension(80, 35));
		deleteButton = new JButton(Translator.translate(TranslationId.APP_DLG_BUTTON_DEL));
		deleteButton.addActionListener(listener);
		deleteButton.setPreferredSize(new Dimension(80, 35));
		cancelButton = new JButton(Translator.translate(TranslationId.APP_DLG_BUTTON_CAN));
		cancelButton.addActionListener(listener);
		cancelButton.setPreferredSize(new Dimension(80, 35));
		// Both buttons start disabled here, since selectedDevices is still empty.
		updateButtons();
		panel.add(installButton, new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 4, 0), 0, 0));
		panel.add(deleteButton, new GridBagConstraints(0, 1, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 4, 0), 0, 0));
		panel.add(cancelButton, new GridBagConstraints(0, 2, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 4, 0), 0, 0));
		buttonsPanel.add(panel);
		((FlowLayout)buttonsPanel.getLayout()).setVgap(0);
		
		//Set panel border title to app name and version
		String appStatus = selectedApp.getPresentationName() + " version " + selectedApp.getVersion();
		filterAndTablePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(),appStatus, TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION,new Font("Tahoma", Font.PLAIN, 14)));
		
		// The filter panel fills the top row, the scroller takes all extra space in row 1, and the
		// buttons sit to its right.
		filterAndTablePanel.add(filterPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		filterAndTablePanel.add(scroller, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		filterAndTablePanel.add(buttonsPanel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		this.panel.add(filterAndTablePanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));

		this.setPreferredSize(new Dimension(800,600));
		// Polling starts only now, because refresh writes into the table built above.
		refreshTimer.start();
	}

	@Override
	protected JPanel getPanel() {
		// The panel is built on the first request and reused after that.
		if (panel == null) {
			build();
		}

		return panel;
	}
	
	@Override
	protected FocusTraversal getFocusTraversal() {
		return traversal;
	}

	@Override
	protected boolean hasValidInput() {
		return false;
	}

	@Override
	protected void doApply() {
		deselectAll();
	}

	@Override
	protected void doClose() {
		deselectAll();
		refreshTimer.stop();
	}
	
	private void installApp() {
		// Install targets exactly the checked devices, and then closeDialog is called.
		appManager.installApp(selectedApp, selectedDevices.toArray(new Device[0]));
		closeDialog();
	}
	
	private void deleteApp() {
		String confirmMessage = Translator.translate(TranslationId.APP_MGR_DEL_APP_CONFIRM_MSG);
		String confirmTitle = Translator.translate(TranslationId.APP_MGR_DEL_APP_CONFIRM_TITLE);
		// Nothing is deleted unless the user answers Yes.
		int result = JOptionPane.showConfirmDialog(panel, confirmMessage, confirmTitle, JOptionPane.YES_NO_OPTION);

		if (result == JOptionPane.YES_OPTION) {
			appManager.deleteAppFromDevices(selectedApp, selectedDevices.toArray(new Device[0]));
			closeDialog();
		}
	}

	/**
	 * Only devices in selectedDevices get their flag cleared, so the set must mirror the checked
	 * rows.
	 */
	protected void deselectAll() {
		Iterator<Device> it = selectedDevices.iterator();

		while (it.hasNext()) {
			Device device = it.next();
			device.setSelected(false);
		}
		
		selectedDevices.clear();
		updateButtons();
	}

	private void selectAll() {
		selectedDevices.clear();
		// Loops over model rows and keeps those still visible: convertRowIndexToView gives -1 for
		// a row the filter hides, so hidden devices are not checked.
		for (int i = 0; i < table.getModel().getRowCount(); i++) {
			if (table.convertRowIndexToView(i) != -1) {
				int index = table.convertRowIndexToView(i);
				Device device = table.getObjectAtRow(index);
				selectedDevices.add(device);
				device.setSelected(true);
			}
		}
		updateButtons();
		((AppDevicesTableModel) table.getModel()).fireTableDataChanged();
	}
	
	private void updateButtons() {
		// Install needs at least one checked device and an imported app.
		if (canEnableInstall()) {
			installButton.setToolTipText(null);
			installButton.setEnabled(true);
		} else {
			installButton.setToolTipText("At least one device must be " +
					"selected and app must be imported before it " +
					"can be installed");
			installButton.setEnabled(false);
		}
		
		if (canEnableDelete()) {
			deleteButton.setToolTipText(null);
			deleteButton.setEnabled(true);
		} else {
			deleteButton.setToolTipText("At least one device must be " +
					"selected and all selected devices must have the " +
					"selected app installed");
			deleteButton.setEnabled(false);
		}
	}
	
	private boolean canEnableInstall() {
		if (selectedDevices.size() > 0 && selectedApp.getImported()) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean canEnableDelete() {
		boolean installedOnAll = true;
		// Every checked device must hold this app at exactly the selected app's version. Example:
		// with the app at 1.4, device A at 1.4 and device B absent from the map disables delete.
		// With no devices checked the loop passes, but the size check below still refuses.
		for (Device dev : selectedDevices) {		
			if (!installedAppDevices.containsKey(dev)) {
				installedOnAll = false;
			} else if (!installedAppDevices.get(dev).equals(selectedApp.getVersion())) {
				installedOnAll = false;
			}
		}

		if (selectedDevices.size() > 0 && installedOnAll) {
			return true;
		} else {
			return false;
		}
	}
	
	private HashMap<Device,String> getDeviceApps(HashMap<String,String> deviceIDs) {
		HashMap<Device,String> map = new HashMap<Device,String>();
		Set<String> uuids = deviceIDs.keySet();
		Iterator<String> it = uuids.iterator();

		while (it.hasNext()) {
			String uuid = it.next();
			// Ids the device manager does not know are dropped from the result.
			Device device = deviceManager.getDevice(uuid);

			if (device != null) {
				map.put(device, deviceIDs.get(uuid));
			}
		}

		return map;
	}
	
	private void refresh() {
		transaction = appManager.getAppDevices(selectedApp.getPackageName(), "", "application");
		final ModelObjectListener transactionListener = new ModelObjectListener() {
			@Override
			@SuppressWarnings("unchecked")
			public void modelObjectChanged(ModelObject object, Object message, Object info) {
				switch (transaction.getStatus()) {
				case DONE:
					// Only a successful reply updates the table; errors, timeouts and other states
					// leave the previous versions in place.
					installedAppDevices = getDeviceApps((HashMap<String,String>) transaction.getData());
					table.setAppDevices(installedAppDevices);
					break;
				case ERROR:
					break;
				case TIMEOUT:
					break;
				case WORKING:
					break;
				case NOSPACE:
					break;
				default:
					logger.warning("Unknown transaction status");
				}
			}
		};
		
		transaction.addListener(transactionListener);
	}
	
	/**
	 * Routes the three button clicks by comparing the event source with each button field.
	 */
	private class DeviceAppActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();

			if (source == cancelButton) {
				deselectAll();
				// Cancel unchecks everything before closing so no Device keeps its selected flag.
				closeDialog();
			} else if (source == installButton) {
				installApp();
			} else if (source == deleteButton) {
				deleteApp();
			}
		}
	}
}
