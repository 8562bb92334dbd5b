package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.gui.FilterPanel;
import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.gui.PdmManagerFilter;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.MutableIntegerMonitor;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.parameters.ParameterVersion;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimCapability;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.pdmgui.presentation.devices.DeviceTable;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog for associating virtual simulators with devices.
 */
public class AssociateVsimWithDeviceDialog extends PdmDialog {

	private static final long serialVersionUID = -711387180235034212L;

	/** VSIMs to associate. */
	private Vsim[] vsims;
	
	/** Device type of the first VSIM. */
	private String deviceType;
	
	/** Parameter version of the first VSIM. */
	private String parameterVersion;

	private FocusTraversal traversal;

	private JPanel panel;
	
	private DeviceTable deviceTable;
	
	private DefinitionManager definitionManager;
	
	private VsimManager vsimManager;
	
	private DeviceManager deviceManager;
	
	public AssociateVsimWithDeviceDialog(JPanel parent, Vsim[] vsims, 
			DeviceManager deviceManager, VsimManager vsimManager,
			DefinitionManager definitionManager) {
		super(parent, Translator.translate(TranslationId.ASC_VSIM_DEV_TITLE), true, true);
		
		this.vsims = vsims;
		this.vsimManager = vsimManager;
		this.deviceManager = deviceManager;
		this.definitionManager = definitionManager;
		
		// The first VSIM defines the device type and parameter version that every other VSIM and
		// every listed device must match; an empty array throws here.
		deviceType = vsims[0].getDeviceType();
		parameterVersion = vsims[0].getParameterVersion();

		//
		// Only allow to associate vsims that are based
		// of the same definition file. Just compare the
		// device type and parameter version to info found
		// in the device table in the associate dialog.
		//
		for (Vsim v : vsims) {
			if ((!v.getDeviceType().equals(deviceType)) || 
					(!v.getParameterVersion().equals(parameterVersion))) {
				// The panel has not been built yet, so the message has no parent component.
				JOptionPane.showMessageDialog(panel,
					Translator.translate(TranslationId.ASC_VSIM_DEV_SAME_DEV_AND_PARM));
				// The dialog is closed and not initialised after the first mismatch.
				closeDialog();				
				return;
			}
		}
		
		initDialog();
	}

	private void build() {
		traversal = new FocusTraversal();

		//
		// Show only devices whose vsim (if any) does not have an immutable
		// user id and which have the same device type and a compatible
		// parameter version
		//
		PdmManagerFilter deviceFilter = new PdmManagerFilter<Device>(deviceManager) {
			@Override
			protected boolean isFiltered(Device d) {
				// Devices are matched against the VSIM that is already associated with them, if
				// there is one.
				Vsim existingVsim = vsimManager.getVsimByDeviceId(d.getDeviceId()); 

				// The user cannot write the device user id if the vsim
				// specifies that the user id is immutable.
				if (existingVsim != null &&
					existingVsim.hasCapability(VsimCapability.IMMUTABLE_USERID))
					return false;

				if (!d.getDeviceType().equals(deviceType))
					return false;
				
				// The parameter version only needs to be compatible, not equal, while the device
				// type must match exactly.
				if (!ParameterVersion.compatible(parameterVersion, d.getParameterVersion()))
					return false;
				
				return true;
			}
		};
		
		deviceTable = new DeviceTable(deviceFilter, definitionManager, null);
		
		// Multiple selection is allowed only when there is more than one VSIM, because each
		// selected device is paired with one VSIM.
		if (vsims.length > 1)
			deviceTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		else
			deviceTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		deviceTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// OK is enabled only when exactly one device is selected for each VSIM.
				if (deviceTable.getSelectedRowCount() == vsims.length) {
					String applyLabel = Translator.translate(TranslationId.ASC_VSIM_DEV_OK);
					AssociateVsimWithDeviceDialog.this.getButton(DialogButton.OK).setText(applyLabel);
					enableDialogButton(DialogButton.OK,true);
				}
				else {
					if (vsims.length > 1) {
						// count the number of vsims in relation to the number
						// of selected devices.
						int numToSelect = vsims.length - deviceTable.getSelectedRowCount();
						// With too many devices selected, the full VSIM count is shown again
						// instead of a negative number.
						if (numToSelect < 0)
							numToSelect = vsims.length;
						AssociateVsimWithDeviceDialog.this.getButton(DialogButton.OK).setText(Integer.toString(numToSelect));
					}
					enableDialogButton(DialogButton.OK,false);
				}
			}			
		});

		// Applies the vsim when double clicking on a device in the device table.
		deviceTable.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click goes through the same count check as the OK button before
				// applying.
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 && 
						AssociateVsimWithDeviceDialog.this.hasValidInput()) 
				{
					AssociateVsimWithDeviceDialog.this.doApply();
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {}

			@Override
			public void mouseExited(MouseEvent e) {}

			@Override
			public void mousePressed(MouseEvent e) {}

			@Override
			public void mouseReleased(MouseEvent e) {}			
		});

		JScrollPane scrollPane = new PdmTableScrollPane(deviceTable);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		FilterPanel filterPanel = new FilterPanel(deviceTable);

		JPanel devicesPanel = new JPanel(new GridBagLayout());
		String title = "";
		if (vsims.length == 1) {
			title = Translator.translate(TranslationId.ASC_VSIM_DEV_CHOOSE_A_DEVICE);
		}
		else {
			title = Translator.translate(TranslationId.ASC_VSIM_DEV_SELECT_DEVICES_1) + " " + 
			vsims.length + " " + Translator.translate(TranslationId.ASC_VSIM_DEV_SELECT_DEVICES_2);
		}
		devicesPanel.setBorder(BorderFactory.createTitledBorder(title));
		devicesPanel.add(scrollPane, new GridBagConstraints(0,GridBagConstraints.RELATIVE,
				1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH, new Insets(2,4,4,4),
				0,0));
		devicesPanel.add(filterPanel, new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,0,0, 
				GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(0,0,0,0),
				0,0));

		panel = new JPanel(new GridBagLayout());
		panel.add(devicesPanel, new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1,1,
				GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(4,4,4,4),
				0,0));

		traversal.addNextComponent(deviceTable);
		traversal.append(filterPanel.getFocusTraversal());

		addDialogButton(DialogButton.OK, false);
		// Before any selection, the OK button shows the total number of devices to pick.
		if (vsims.length > 1)
			this.getButton(DialogButton.OK).setText(Integer.toString(vsims.length));

		addDefaultDialogButton(DialogButton.CANCEL);
	}

	@Override
	protected void doApply() {
		List selectedDevices = deviceTable.getSelectedItems();
		// The selected devices are paired by position with the VSIMs: devices[i] receives
		// vsims[i].
		Device devices[] = (Device[])selectedDevices.toArray(new Device[selectedDevices.size()]);

		// extra check
		if (devices.length == 0)
			return;

		// extra check
		if (devices.length != vsims.length)
			return;

		// Associations run on a separate thread so the dialog can close without waiting for the
		// transactions.
		Thread t = new Thread(new AssociateThread(vsims, devices));
		t.start();

		closeDialog();
	}

	/**
	 * Sends the associations with at most about ten pending at a time, waits for all of them, then
	 * reports any failures together.
	 */
	private class AssociateThread implements Runnable {
		// The number of started but not finished associations
		private MutableIntegerMonitor monitor = new MutableIntegerMonitor();

		private Vsim[] vsims;
		
		private Device[] devices;
		
		private ArrayList<String> errors = new ArrayList<String>();
		
		AssociateThread(Vsim[] vsims, Device[] devices) {
			this.vsims = vsims;
			this.devices = devices;
		}
		
		@Override
		public void run() {
			// Start the associations.
			for (int i = 0; i < vsims.length; i++) {
				// Check if a certain number of associations are pending
				// If so, then wait before we send more.
				// The count is read under the monitor's lock, so a decrease cannot slip in before
				// the wait.
				synchronized(monitor) {
					if (monitor.get() > 10) {
						try {
							// An interruption just ends the wait; the loop carries on sending.
							monitor.wait();
						} catch (InterruptedException e) {}
					}
				}
				associate(vsims[i], devices[i]);
			}

			// Wait until all associations are done.
			synchronized(monitor) {
				while (monitor.get() > 0) {
					try {
						monitor.wait();
					} catch (InterruptedException e) {}
				}
			}

			// Show the errors.
			if (errors.size() > 0) {
				StringBuffer sb = new StringBuffer();
				sb.append(Translator.translate(TranslationId.ASC_VSIM_DEV_ASSOCIATION_ERROR));
				for (String e : errors) {
					sb.append(e);
					sb.append("\n");
				}
				// The message is shown on the event thread, and the dialog panel can already be
				// closed.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						JOptionPane.showMessageDialog(panel, sb.toString());
					}
				});
			}
		}

		private void associate(Vsim vsim, Device device) {
			// The transaction completes asynchronously, and its outcome arrives through the
			// listener below, which decreases the count once it has finished.
			monitor.increase();
			Transaction t = vsimManager.associateVsimWithDevice(vsim, device.getDeviceId());
			// collect an error message if the association fails
			t.addListener(new ModelObjectListener() {
				@Override
				public void modelObjectChanged(ModelObject obj, Object oldVal, Object newVal) {
					// Only ERROR and TIMEOUT record a message; WORKING is ignored.
					switch (t.getStatus()) {
					case ERROR:
					case TIMEOUT:
						StringBuffer sb = new StringBuffer();
						sb.append(Translator.translate(TranslationId.ASC_VSIM_DEV_UNABLE_ASSOC_NUM1)+"\"");
						sb.append(vsim.getCallNo());
						sb.append("\" "+Translator.translate(TranslationId.ASC_VSIM_DEV_UNABLE_ASSOC_NUM2)+" \"");
						sb.append(device.getDeviceId());
						sb.append("\"");
						// Listeners can run on other threads, so additions to the error list are
						// synchronized.
						synchronized(errors) {
							errors.add(sb.toString());
						}
						// falls through
					case DONE:
						monitor.decrease();
						// Removed so that a later notification cannot decrease the count twice.
						t.removeListener(this);
						break;
					}
				}
			});
		}
	}
	
	@Override
	protected void doClose() {}

	@Override
	protected FocusTraversal getFocusTraversal() {
		return traversal;
	}

	@Override
	protected JPanel getPanel() {
		if (panel == null)
			build();
		return panel;
	}

	@Override
	protected boolean hasValidInput() {
		// Called both for the OK button and on a double click; a wrong count shows how many
		// devices to select.
		if (deviceTable.getSelectedRowCount() != vsims.length) {
			String SELECT_PRECISELY = Translator.translate(TranslationId.ASC_VSIM_DEV_SEL_PRECISELY_1)
				+" "+this.vsims.length+" "+
				Translator.translate(TranslationId.ASC_VSIM_DEV_SEL_PRECISELY_2);
			JOptionPane.showMessageDialog(panel, SELECT_PRECISELY);
			return false;
		}
		return true;
	}
}
