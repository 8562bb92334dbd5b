package com.ralvenex.pdmgui.presentation.devices;

import com.ralvenex.gui.FilterPanel;
import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.gui.PdmManager;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.pdmgui.presentation.vsims.VsimTable;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A dialog showing a list of vsims fitted for the currently selected
 * device. Lets you select one of the vsims and associate it with the device.
 *
 */
public class AssociateDeviceWithVsimDialog extends PdmDialog {
	private static final long serialVersionUID = -711387180235034212L;
	
	private Device device;
	private FocusTraversal traversal;
	private JPanel panel;
	private VsimTable vsimTable;
	private VsimManager vsimManager;

	
	/**
	 * Constructor.
	 */
	public AssociateDeviceWithVsimDialog(JPanel owner, Device device, VsimManager vsimManager) {
		// The dialog is modal and lists only vsims for the device's type.
		super(owner, Translator.translate(TranslationId.DEV_ASSOC_TITLE), true, true);
		this.device = device;
		this.vsimManager = vsimManager;
		
		// Setup the custom traversal
		traversal = new FocusTraversal();
		
		// Initialize
		initDialog();
	}
	
	
	/**
	 * Build the dialog contents.
	 */
	private void build() {
		/*
		 * Initialize our pdm manager so that it handles vsims with types matching the type of the currently
		 * selected device
		 */
		PdmManager vsimPdmManager = new PdmManager<Vsim>() {
			@Override
			public Vsim[] getItems() {
				// Filters again on each call, so the table always shows the current vsims of the
				// matching device type.
				Vsim[] vsims = vsimManager.getItems();
				ArrayList<Vsim> vsimList = new ArrayList<Vsim>();
				
				for(Vsim vsim : vsims) {
					// Calls equals on the vsim's type, so every vsim must have a non-null device
					// type.
					if(vsim.getDeviceType().equals(device.getDeviceType())) {
						vsimList.add(vsim);
					}
				}
				
				// An empty array is returned when no vsim matches, leaving the table empty.
				return vsimList.toArray(new Vsim[0]);
			}
		};
		
		/*
		 * Create a table containing the vsim information
		 */
		vsimTable = new VsimTable(vsimPdmManager);
		vsimTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// OK is enabled only when exactly one row is selected.
				enableDialogButton(DialogButton.OK, vsimTable.getSelectedRowCount() == 1);
			}
		});
		
		/*
		 * Capture double click
		 */
		vsimTable.addMouseListener(new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// A left double click applies directly; this skips hasValidInput, so doApply
				// checks the selection itself.
				if(e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					// The first click of a double click has already selected the row being
					// applied.
					doApply();
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseReleased(MouseEvent e) {
			}
			
		});
		
		
		JScrollPane scrollPane = new PdmTableScrollPane(vsimTable);
		// The vertical scrollbar always shows so the table width stays the same when the list
		// grows.
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		
		/*
		 * Create a table filter panel
		 */
		FilterPanel filterPanel = new FilterPanel(vsimTable);
		
		/*
		 * Layout panels
		 */
		JPanel infoPanel = new JPanel(new GridBagLayout());
		infoPanel.setBorder(BorderFactory.createTitledBorder(Translator.translate(TranslationId.DEV_ASSOC_BORDER_TITLE)));
		// The RELATIVE row puts each component below the one added before it.
		infoPanel.add(scrollPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1,
				1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 4, 4, 4), 0, 0));
		infoPanel.add(filterPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		panel = new JPanel(new GridBagLayout());
		panel.add(infoPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1,
				1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));
		
		traversal.addNextComponent(vsimTable);
		traversal.append(filterPanel.getFocusTraversal());
		addDialogButton(DialogButton.OK, false);
		// Cancel is the default button, so Enter closes the dialog unless OK has been reached some
		// other way.
		addDefaultDialogButton(DialogButton.CANCEL);
	}
	
	
	/**
	 * Associate selected vsim with the device.
	 */
	@Override
	protected void doApply() {
		// We need to have a selected vsim
		if(vsimTable.getSelectedRowCount() == 0) {
			return;
		}
		
		// Get the selected vsim
		int selectedRow = vsimTable.getSelectedRow();
		final Vsim vsim = vsimTable.getObjectAtRow(selectedRow);
		
		// Create the transaction
		final Transaction transaction = vsimManager.associateVsimWithDevice(vsim, device.getDeviceId());
		
		// Add listener for the response
		transaction.addListener(new ModelObjectListener() {
			@Override
			public void modelObjectChanged(ModelObject model, Object title, Object originalState) {
				// Only an error is reported; success needs nothing because the dialog is already
				// closed.
				switch(transaction.getStatus()) {
				case ERROR:
					StringBuffer buffer = new StringBuffer();
					buffer.append(Translator.translate(TranslationId.DEV_ASSOC_ERROR_1));
					buffer.append(" \"" + vsim.getVsimId() + "\" ");
					buffer.append(Translator.translate(TranslationId.DEV_ASSOC_ERROR_2));
					buffer.append(" \"" + device.getDeviceId() + "\"");
					// The dialog is closed by now, so the panel only places the message.
					JOptionPane.showMessageDialog(panel, buffer.toString(), "Associate error", JOptionPane.ERROR_MESSAGE);
					break;
				}
			}
		});
		
		
		// OK closes the dialog
		closeDialog();
	}

	
	/**
	 * Not used
	 */
	@Override
	protected void doClose() {

	}

	
	/**
	 * Custom focus traversal.
	 */
	@Override
	protected FocusTraversal getFocusTraversal() {
		return traversal;
	}

	
	/**
	 * Get the panel.
	 * @return the panel.
	 */
	@Override
	protected JPanel getPanel() {
		if(panel == null) {
			build();
		}
		return panel;
	}

	
	/**
	 * True if one vsim is selected.
	 * @return true if one vsim is selected.
	 */
	@Override
	protected boolean hasValidInput() {
		// Needs exactly one selected row; several rows are rejected.
		return vsimTable.getSelectedRowCount() == 1;
	}

}
