/*
 * Shows a modal dialog for one virtual number's certificates. It has a header with the number,
 * device type, parameter version and online state, and tabs of certificate rows that are built
 * only after two asynchronous transactions finish: one for the certificate definition and one for
 * the stored values. Each row's buttons load a certificate file, remove the stored one, or show
 * its details. Load and remove send a transaction to the vsim manager and update the row when that
 * transaction reports back. Four maps keyed by certificate tie each certificate to its value label
 * and buttons, so updateVsimInfoPanel can re-enable the buttons whenever the online state or
 * stored data changes.
 */
package com.ralvenex.pdmgui.presentation.vsims;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.certificates.CertificateParser;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.parameters.CertificateTreeBranch;
import com.ralvenex.pdmgui.model.parameters.v2.Certificate;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class EditCertificatesDialog extends PdmDialog
{
	private static final long serialVersionUID = 2991788118002295999L;
	
	/**
	 * Both texts are translated once, when the class loads, and are shared by every dialog
	 * instance.
	 */
	private static final String ONLINE_STATE_YES = Translator.translate(TranslationId.EDIT_CERT_DLG_ONLINE_STATE_YES);
	private static final String ONLINE_STATE_NO  = Translator.translate(TranslationId.EDIT_CERT_DLG_ONLINE_STATE_NO);
	/**
	 * Loaded as a classpath resource through getClass().getResource, so the image must be packaged
	 * at this path next to the classes.
	 */
	private static final String BUSY_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/busy.gif";
	
	private FocusTraversal focusTraversal;
	private JPanel panel;
	
	private Vsim vsim;
	private VsimManager vsimManager;
	private DefinitionManager definitionManager;

	private JLabel labelVsimId;
	private JLabel labelDeviceType;
	private JLabel labelParameterVersion;
	private JLabel labelOnline;
	
	/**
	 * Filled only by createCertificatesPanel, which runs after both load transactions succeed;
	 * until then the loops in updateVsimInfoPanel find nothing to enable. With HashMap semantics,
	 * a certificate that is put twice keeps only the last label or button.
	 */
	private Map<Certificate, JLabel> valueLabels;
	private Map<Certificate, JButton> editButtons;
	private Map<Certificate, JButton> removeButtons;
	private Map<Certificate, JButton> detailsButtons;
	

	/**
	 * The maps are created before initDialog and before the first updateVsimInfoPanel call,
	 * because both the button loops and the load listener read or fill them.
	 */
	public EditCertificatesDialog(Component parent, Vsim vsim, VsimManager vsimManager, DefinitionManager definitionManager)
	{
		super(parent, Translator.translate(TranslationId.EDIT_CERT_DLG_TITLE), true, true);
		
		this.vsim = vsim;
		this.vsimManager = vsimManager;
		this.definitionManager = definitionManager;
		
		this.valueLabels = new HashMap<Certificate, JLabel>();
		this.editButtons = new HashMap<Certificate, JButton>();
		this.removeButtons = new HashMap<Certificate, JButton>();
		this.detailsButtons = new HashMap<Certificate, JButton>();
		
		setResizable(false);
		initDialog();
		
		this.vsimManager.addListener(new ModelObjectListener() {
			@Override
			public void modelObjectChanged(ModelObject source, Object oldValue, Object newValue) {
				
				// A change event counts only when its old value equals the vsim shown here. The
				// field then takes that old value and the header and buttons are refreshed.
				if((oldValue != null) && (oldValue.equals(EditCertificatesDialog.this.vsim)))
				{
					EditCertificatesDialog.this.vsim = (Vsim)oldValue;
					updateVsimInfoPanel();
				}
			}
		});
		
		// This call sets the labels and button states from the vsim as passed in. The vsim manager
		// listener repeats it on later changes.
		updateVsimInfoPanel();
	}
	
	/**
	 * Called lazily from getPanel. It builds the info header in row 0 and the tabbed pane in row
	 * 1; only row 1 has weights, so it takes all extra space.
	 */
	private void build()
	{
		panel = new JPanel(new GridBagLayout());
		panel.setBackground(Color.WHITE);
		
		panel.setBorder(BorderFactory.createTitledBorder(
					Translator.translate(TranslationId.EDIT_CERT_DLG_NUMBER_INFO)));

		//
		//  ---------------------------------------------------------------------------------------
		// |       * Number        <virtual number>        Parameter Version    <param. version> |
		// |       * Device Type   <device type>           Online               <on/offline>     |
		//  ---------------------------------------------------------------------------------------
		//
		
		panel.add(createVsimInfoPanel(vsim), new GridBagConstraints(0, 0, 1, 1, 0, 0,
			GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		//
		//  ---------------------------------------------------------------------------------------
		// | < busy animation >                                                                    |
		// |       Load Certificate data...                                                        |
		// |                                                                                       |
		//  ---------------------------------------------------------------------------------------
		//

		panel.add(createTabbedPane(), new GridBagConstraints(0, 1, 1, 1, 1, 1,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(8, 0, 0, 0), 0, 0));
		
		//
		//  ---------------------------------------------------------------------------------------
		// | <filled in later>                                                                     |
		// |                                                                                       |
		// |                        < busy animation >                                             |
		// |                        Load Certificate data...                                       |
		// |                                                                                       |
		// |                                                                                       |
		// |                                              Close                                    |
		//  ---------------------------------------------------------------------------------------
		//

		focusTraversal = new FocusTraversal();
		
		addDialogButton(DialogButton.CLOSE);
	}
	
	/**
	 * Places four label/value pairs in a 4-column grid. x is increased after each cell and taken
	 * modulo 4, and y is increased after the fourth and eighth cells. For example, cells 0 to 7
	 * land in columns 0,1,2,3,0,1,2,3, on row 0 for the first four and row 1 for the rest. Value
	 * cells get weightx 1 so they absorb the extra width.
	 */
	private JPanel createVsimInfoPanel(Vsim vsim)
	{
		JPanel subPanel = new JPanel(new GridBagLayout());
		subPanel.setBackground(Color.WHITE);
		
		int x = 0;
		int y = 0;

		//
		// Virtual Number
		//		
		
		JLabel label = new JLabel(Translator.translate(TranslationId.EDIT_CERT_DLG_NUMBER));
		subPanel.add(label, new GridBagConstraints(x++ % 4, y, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 4, 4, 4), 0, 0));
		
		labelVsimId = new JLabel(vsim.getVsimId());
		subPanel.add(labelVsimId, new GridBagConstraints(x++ % 4, y, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 4, 4, 4), 0, 0));
		
		//
		// Parameter Version
		//
		
		label = new JLabel(Translator.translate(TranslationId.EDIT_CERT_DLG_PARAM_VERSION));
		subPanel.add(label, new GridBagConstraints(x++ % 4, y, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 4, 4, 4), 0, 0));
		
		labelParameterVersion = new JLabel(vsim.getParameterVersion());
		// y++ here moves the next pair (device type) to row 1, while x % 4 wraps the column back
		// to 0.
		subPanel.add(labelParameterVersion, new GridBagConstraints(x++ % 4, y++, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 4, 4, 4), 0, 0));
		
		//
		// Device Type
		//
		
		label = new JLabel(Translator.translate(TranslationId.EDIT_CERT_DLG_DEVICE_TYPE));
		subPanel.add(label, new GridBagConstraints(x++ % 4, y, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(4, 4, 4, 4), 0, 0));
		
		labelDeviceType = new JLabel(vsim.getDeviceType());
		subPanel.add(labelDeviceType, new GridBagConstraints(x++ % 4, y, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(4, 4, 4, 4), 0, 0));
		
		//
		// Online
		//
		
		label = new JLabel(Translator.translate(TranslationId.EDIT_CERT_DLG_ONLINE));
		subPanel.add(label, new GridBagConstraints(x++ % 4, y, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(4, 4, 4, 4), 0, 0));
		
		// The same yes/no text is set again by updateVsimInfoPanel when the vsim changes.
		labelOnline = new JLabel(vsim.isOnline() ? ONLINE_STATE_YES : ONLINE_STATE_NO);
		subPanel.add(labelOnline, new GridBagConstraints(x++ % 4, y++, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(4, 4, 4, 4), 0, 0));

		return subPanel;
	}
	
	/**
	 * Returns the pane with only a loading tab. Both transactions are started here, and one shared
	 * listener replaces the loading tab with the real tabs once both report DONE. The result is
	 * built asynchronously, so callers must not expect certificate tabs at return time.
	 */
	private Component createTabbedPane()
	{
		JTabbedPane tabbedPane = new JTabbedPane();
		
		// A "Loading" tab is shown until both the definition and the certificates are loaded
		
		final ImageIcon icon = new ImageIcon(getClass().getResource(BUSY_ICON_PATH));
		JPanel busyPanel = new JPanel(new GridBagLayout());
		busyPanel.setBackground(Color.WHITE);
		busyPanel.add(new JLabel(Translator.translate(TranslationId.EDIT_CERT_DLG_LOAD_RESOURCES)),
			new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE,
					new Insets(4, 4, 4, 4), 0, 0));
		busyPanel.add(new JLabel(icon),
			new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(4, 4, 4, 4), 0, 0));
		tabbedPane.add(Translator.translate(TranslationId.EDIT_CERT_DLG_LOADING), busyPanel);
		
		// The definition is chosen by device type and parameter version. It supplies the tree of
		// root and client certificate slots that the stored values are later poured into.
		Transaction t1 = definitionManager.getCertificateDefinition(vsim.getDeviceType(),
				vsim.getParameterVersion());
		final Transaction t2 = vsimManager.getCertificates(vsim);
		
		final Transaction definitionTransaction = t1;
		final Transaction certificatesTransaction= t2;
		
		// One listener instance hears both transactions, so its counters add up across them.
		// successes reaches 2 only when each has reported DONE once.
		ModelObjectListener listener = new ModelObjectListener() {
			
			private int successes = 0;
			private int errors = 0;
			
			@Override
			public void modelObjectChanged(ModelObject source, Object oldValue,	Object newValue)
			{
				// The status is read on every notification, including in-progress ones that fall
				// to default and change no counter.
				switch(((Transaction)source).getStatus())
				{
					case DONE:
						synchronized(this)
						{
							successes++;
						}
						break;
					case ERROR:
					case TIMEOUT:
						errors++;
						break;
					default:
						break;	// nothing to be done here
				}
				
				// If both are DONE but the certificates transaction returned no data, the dialog
				// closes without showing an error.
				if(successes == 2)
				{
					if(certificatesTransaction.getData() == null)
					{
						closeDialog();
						return;
					}

					CertificateTreeBranch treeBranch = (CertificateTreeBranch)definitionTransaction.getData();

					// The stored values are put into the definition tree before the panels are
					// built, so each Certificate already has its display value when its row is
					// created.
					treeBranch.setCertificateValues((Map) certificatesTransaction.getData());

					tabbedPane.add(Translator.translate(TranslationId.EDIT_CERT_DLG_TAB_ROOT),
						createCertificatesPanel(treeBranch.getRootCertificates()));
					
					if (!Config.isSet(SystemSetting.SYSPDM))
					{
						// The client certificates tab is not shown for the system PDM
						
						tabbedPane.add(Translator.translate(TranslationId.EDIT_CERT_DLG_TAB_CLIENT),
							createCertificatesPanel(treeBranch.getClientCertificates()));
					}
									
					// The "Loading" tab is removed when done, and the dialog is repacked if it
					// is already visible so that the new tabs fit.
					
					if(Config.isDebug())
					{
						// In debug mode the "Loading" tab is kept to check the layout.
						busyPanel.add(new JLabel("(Load complete. Panel not removed in debug mode)"),
							new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE,
									new Insets(4, 4, 4, 4), 0, 0));
						// The loading tab stays at index 0 in debug mode, so index 1 selects the
						// root certificates tab.
						tabbedPane.setSelectedIndex(1);
					}
					else
					{
						tabbedPane.remove(0);
					}
					
					// repack is skipped when the load finishes before the dialog is shown.
					if(isVisible())		// The dialog may not be visible yet
					{
						repack();
					}
					
					// Called after the panels exist, so the button maps are now filled and get
					// their enabled state from the online flag and stored data.
					updateVsimInfoPanel();
				}
				else if(successes + errors == 2)
				{
					// Reached when both transactions have reported but not both succeeded. For
					// example, one DONE and one ERROR gives 1 + 1 = 2: the error message appears
					// and the dialog closes.
					JOptionPane.showMessageDialog(panel,
						Translator.translate(TranslationId.EDIT_CERT_DLG_LOAD_ERROR));
					EditCertificatesDialog.this.closeDialog();
				}
			}
		};
		
		// Both registrations must happen after t1 and t2 are started. The listener is added to
		// transactions that may already be running.
		definitionTransaction.addListener(listener);
		certificatesTransaction.addListener(listener);
		
		return tabbedPane;
	}
	
	/**
	 * Builds one row per certificate, with label, value, edit, remove and details buttons in
	 * columns 0 to 4, and records each label and button in the shared maps. A final filler panel
	 * with weights 1,1 takes the leftover space so the rows stay packed at the top.
	 */
	private JPanel createCertificatesPanel(Certificate[] certificates)
	{
		//
		// One row for each certificate
		//
		// Name:     Value     [ edit ] [ remove ] [ details ]
		//
		
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBackground(Color.WHITE);
		
		int y = 0;
		for(Certificate c : certificates)
		{
			// Invisible certificates are skipped, except in debug mode, where they are shown with
			// a prefix.
			if (!c.isVisible() && !Config.isDebug()) continue;
			
			String label = "";
			if (!c.isVisible() && Config.isDebug()) label = "[Debug visible] ";
			label += c.getDisplayName() + ": ";
			JLabel jlCertificate = new JLabel(label);
			JLabel jlCertificateValue = new JLabel();
			valueLabels.put(c, jlCertificateValue);
			// The component name is set to the symbolic name, so each value label and its three
			// buttons share a name per certificate.
			jlCertificateValue.setText(c.getDisplayValue());
			jlCertificateValue.setName(c.getSymbolicName());
			panel.add(jlCertificate, new GridBagConstraints(0, y, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(8, 8, 4, 4), 0, 0));
			panel.add(jlCertificateValue, new GridBagConstraints(1, y, 1, 1, 1, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(8, 4, 4, 4), 0, 0));
			
			// Edit and remove buttons are only shown for editable certificates
			
			{
				JButton btnEdit = new JButton(Translator.translate(TranslationId.EDIT_CERT_DLG_BTN_EDIT));
				btnEdit.setName(c.getSymbolicName());
				btnEdit.addActionListener(new EditButtonActionListener(c));
				panel.add(btnEdit, new GridBagConstraints(2, y, 1, 1, 1, 0,
					GridBagConstraints.EAST, GridBagConstraints.NONE,
					new Insets(8, 8, 4, 4), 0, 0));
				// Every button is created and stored, even for non-editable certificates; they are
				// only hidden. This keeps them in the maps that updateVsimInfoPanel iterates.
				btnEdit.setVisible(c.isEditable());
				editButtons.put(c, btnEdit);
				
				JButton btnRemove = new JButton(Translator.translate(TranslationId.EDIT_CERT_DLG_BTN_REMOVE));
				btnRemove.setName(c.getSymbolicName());
				btnRemove.addActionListener(new RemoveButtonActionListener(c));
				panel.add(btnRemove, new GridBagConstraints(3, y, 1, 1, 0, 0,
					GridBagConstraints.EAST, GridBagConstraints.NONE,
					new Insets(8, 4, 4, 4), 0, 0));
				btnRemove.setVisible(c.isEditable());
				// This first state depends only on whether the display value is empty.
				// updateVsimInfoPanel later replaces it with online && hasData.
				btnRemove.setEnabled(!c.getDisplayValue().isEmpty());
				removeButtons.put(c, btnRemove);
			}
			
			JButton btnDetails = new JButton(Translator.translate(TranslationId.EDIT_CERT_DLG_BTN_DETAILS));
			btnDetails.setName(c.getSymbolicName());
			btnDetails.addActionListener(new DetailsButtonActionListener(c));
			panel.add(btnDetails, new GridBagConstraints(4, y++, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(8, 4, 4, 8), 0, 0));
			btnDetails.setEnabled(!c.getDisplayValue().isEmpty());
			detailsButtons.put(c, btnDetails);
		}
		JPanel filler = new JPanel();
		filler.setBackground(Color.WHITE);
		// The filler goes on the row after the last certificate, with y already advanced by the
		// loop.
		panel.add(filler, new GridBagConstraints(0, y++, 4, 1, 1, 1,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 0, 0));
		
		return panel;
	}
	
	/**
	 * Refreshes the parameter version and online labels from the current vsim, then resets button
	 * states. Edit needs the vsim online; remove needs online and stored data; details needs
	 * stored data only. The number and device type labels are not touched here.
	 */
	private void updateVsimInfoPanel()
	{
		labelParameterVersion.setText(vsim.getParameterVersion());

		labelOnline.setText(vsim.isOnline() ? ONLINE_STATE_YES : ONLINE_STATE_NO);
		for (JButton button : editButtons.values())
		{
			button.setEnabled(vsim.isOnline());
		}
		for (Certificate c : removeButtons.keySet())
		{
			JButton button = removeButtons.get(c);
			button.setEnabled(vsim.isOnline() && c.hasData());
		}
		for (Certificate c : detailsButtons.keySet())
		{
			JButton button = detailsButtons.get(c);
			button.setEnabled(c.hasData());
		}
	}
	
	/**
	 * Left empty: edits and removals are sent as soon as their buttons are used, so there is
	 * nothing left to apply or undo on close.
	 */
	@Override
	protected void doApply()
	{
	}

	@Override
	protected void doClose()
	{
	}

	@Override
	protected FocusTraversal getFocusTraversal()
	{
		return focusTraversal;
	}

	/**
	 * The panel is built on first request, and later calls return the same instance.
	 */
	@Override
	protected JPanel getPanel()
	{
		if(panel == null)
		{
			build();
		}

		return panel;
	}

	/**
	 * Always true, since the dialog has no fields of its own to validate.
	 */
	@Override
	protected boolean hasValidInput()
	{
		return true;
	}
	
	/**
	 * Loads a certificate file for one certificate slot and saves it through the vsim manager. The
	 * local certificate and label are updated first and rolled back if the save transaction fails.
	 */
	private class EditButtonActionListener implements ActionListener
	{
		/**
		 * Key under which the last chosen directory is kept in the user settings, so the file
		 * chooser reopens there.
		 */
		private static final String CERTIFICATES_DIR = "com.ralvenex.pdmgui.certificates.certificatesdir";

		private final Certificate certificate;
		
		public EditButtonActionListener(Certificate certificate)
		{
			this.certificate = certificate;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			CertificateParser parser = new CertificateParser();
			JFileChooser c = new JFileChooser();
			c.setFileSelectionMode(JFileChooser.FILES_ONLY);
			c.setAcceptAllFileFilterUsed(false);
			String dirname = UserSettings.getInstance().getString(CERTIFICATES_DIR);
			if (dirname != null)
				c.setCurrentDirectory(new File(dirname));

			// The chooser's return code is not checked; a cancelled dialog leaves no selected
			// file, which the null check below handles.
			c.showOpenDialog(null);

			File certificate = c.getSelectedFile();
			if (certificate == null) return;
			// Remember the directory for the next time
			UserSettings.getInstance().setString(CERTIFICATES_DIR, c.getCurrentDirectory().getAbsolutePath());

			// The file is first tried as PKCS#7. Only if that fails is a password asked for and
			// the file read as PKCS#12, so a wrong password and a non-certificate file both end in
			// the same error message.
			boolean isPKCS7 = parser.parsePKCS7(certificate);
			ConfirmCertificateDialog confirmDialog = null;

			if (isPKCS7)
			{
				confirmDialog = new ConfirmCertificateDialog(panel, parser);
			}
			else
			{
				JPasswordField pw = new JPasswordField(10);
				// When the password field becomes showing, a focus listener is added to its window
				// that gives the field focus each time the window gains focus, so the user can
				// type at once.
				pw.addHierarchyListener(new HierarchyListener() {
					@Override
					public void hierarchyChanged(final HierarchyEvent e) {
						final Component c = e.getComponent();
						// Give the password field the focus whenever its window gains focus
						if (c.isShowing() && (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
							Window toplevel = SwingUtilities.getWindowAncestor(c);
							toplevel.addWindowFocusListener(new WindowAdapter() {
								public void windowGainedFocus(WindowEvent we) {
									c.requestFocus();
								}
							});
						}
					}
				});
				int option = JOptionPane.showConfirmDialog(null, pw, Translator.translate(TranslationId.EDIT_CERT_DLG_ENTER_PWD),
					JOptionPane.OK_CANCEL_OPTION);
				if (option != JOptionPane.OK_OPTION) return;
				char[] pass = pw.getPassword();
				boolean isPKCS12 = parser.parsePKCS12(certificate, pass);
				if (!isPKCS12)
				{
					JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.EDIT_CERT_DLG_OPEN_ERROR_MSG),
						Translator.translate(TranslationId.EDIT_CERT_DLG_OPEN_ERROR_HDR), JOptionPane.ERROR_MESSAGE);
					return;
				}
				confirmDialog = new ConfirmCertificateDialog(panel, parser);
			}
			if (confirmDialog == null) return;
			confirmDialog.showDialog();
			// Nothing is changed or sent unless the confirmation dialog ended with OK.
			if (confirmDialog.getLastPressedButton() != DialogButton.OK) return;

			// The local certificate and its label change before the save. If the save fails, the
			// listener below restores the previous certificate.
			final String previousValue = this.certificate.hasData() ? this.certificate.getDataValue() : null;
			this.certificate.setCertificate(parser.getPEM());
			
			JLabel valueLabel = EditCertificatesDialog.this.valueLabels.get(this.certificate);
			valueLabel.setText(this.certificate.getDisplayValue());
			
			// The PEM text is sent as bytes from String.getBytes, so the platform default charset
			// is used for the encoding.
			final Transaction t = vsimManager.saveCertificate(vsim, this.certificate.getSymbolicName(), this.certificate.getDataValue().getBytes());

			t.addListener(new ModelObjectListener()
			{
				@Override
				public void modelObjectChanged(ModelObject source, Object oldValue, Object newValue)
				{
					// WORKING notifications return early and keep the listener registered. Any
					// other status removes it, so each save is handled once.
					switch(t.getStatus())
					{
					case WORKING:
						return;
					case ERROR:
					case TIMEOUT:
						JOptionPane.showMessageDialog(panel,
								Translator.translate(TranslationId.EDIT_CERT_DLG_SAVE_ERROR));
						// The previous value is restored, or the certificate is cleared if it had
						// none.
						if (previousValue != null)
							EditButtonActionListener.this.certificate.setCertificate(previousValue);
						else
							EditButtonActionListener.this.certificate.clearCertificate();	// Undo the local change
						// The label is reset from the certificate after the rollback, so the label
						// and the certificate match again.
						valueLabel.setText(EditButtonActionListener.this.certificate.getDisplayValue());
						break;
					default:
						break;
					}
					t.removeListener(this);
					
					updateVsimInfoPanel();
					// A repack follows every finished save, because the new display value can
					// change the row width.
					repack();
				}
			});
		}
	}
	
	/**
	 * Asks for confirmation, clears the local certificate, then sends a remove transaction. The
	 * value label is blanked only once the transaction reports DONE.
	 */
	private class RemoveButtonActionListener implements ActionListener
	{
		private Certificate certificate;
		
		public RemoveButtonActionListener(Certificate c)
		{
			certificate = c;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			if((JOptionPane.showConfirmDialog(panel,
					Translator.translate(TranslationId.EDIT_CERT_DLG_RM_QUESTION_MSG),
					Translator.translate(TranslationId.EDIT_CERT_DLG_RM_QUESTION_HDR),
					JOptionPane.YES_NO_OPTION)) == JOptionPane.YES_OPTION)
			{
				certificate.clearCertificate();
				
				Transaction t = vsimManager.removeCertificate(vsim, certificate.getSymbolicName());
				
				t.addListener(new ModelObjectListener() {

					@Override
					public void modelObjectChanged(ModelObject source, Object oldValue, Object newValue)
					{
						switch(t.getStatus())
						{
						case DONE:
							// The listener is removed only on DONE, so after an ERROR or TIMEOUT
							// it stays registered and would react to later status changes of the
							// same transaction.
							t.removeListener(this);
							JLabel valueLabel = EditCertificatesDialog.this.valueLabels.get(certificate);
							valueLabel.setText("");
							break;
						case ERROR:
						case TIMEOUT:
							JOptionPane.showMessageDialog(panel,
									Translator.translate(TranslationId.EDIT_CERT_DLG_REMOVE_ERROR));
							break;
						default:
							break;
						}
					}
				});
			}
		}
	}
	
	/**
	 * Parses the stored certificate as PKCS#7 and opens a details dialog only if the parse
	 * succeeds; otherwise the click does nothing visible.
	 */
	private class DetailsButtonActionListener implements ActionListener
	{
		private Certificate certificate;
		
		public DetailsButtonActionListener(Certificate c)
		{
			certificate = c;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			CertificateParser parser = new CertificateParser();
			boolean isCertificate = parser.parsePKCS7(certificate.getDataValue());
			if (isCertificate)
			{
				ShowCertificateDialog dialog = new ShowCertificateDialog(panel, parser);
				dialog.showDialog();
			}
		}
	}
}
