/*
 * Shows a modal dialog for one vSIM. It has a header with the call number, parameter version,
 * device type and online state, and tabs that list root and client certificates with edit, remove
 * and information controls on each row. The content panel is built lazily on the first getPanel
 * call. That build starts two transactions, one for the certificate definition and one for the
 * vSIM's certificate values, and fills in the real tabs only after both report DONE. The widgets
 * for each certificate are kept in four maps keyed by Certificate. updateVsimInfoPanel walks those
 * maps to set enabled states from SYSPDM mode, the online flag and whether a value is present.
 * Edits and removals go to the VsimManager as transactions, and the labels and buttons are
 * refreshed when each one finishes.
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
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Dialog window used for viewing and changing certificates for a vSIM
 */
public class EditCertificatesDialog extends PdmDialog
{
    private static final long serialVersionUID = 2991788118002295999L;
    /**
     * Both strings are translated once, when the class loads, and are reused for every
     * online-state label.
     */
    private static final String ONLINE_STATE_YES = Translator.translate(TranslationId.EDIT_CERT_DLG_ONLINE_STATE_YES);
    private static final String ONLINE_STATE_NO = Translator.translate(TranslationId.EDIT_CERT_DLG_ONLINE_STATE_NO);
    private static final String BUSY_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/busy.gif";
    
    /**
     * Created in build, so getFocusTraversal returns null until getPanel has run once.
     */
    private FocusTraversal focusTraversal;
    /**
     * Root content panel, created lazily by getPanel. It also serves as the parent of every
     * message box and as the component whose cursor the information icons change.
     */
    private JPanel panel;
    /**
     * Replaced by the manager listener whenever an equal vSIM is reported, so later reads see the
     * newest snapshot.
     */
    private Vsim vsim;
    private VsimManager vsimManager;
    private DefinitionManager definitionManager;
    
    private JLabel labelVsimId;
    private JLabel labelDeviceType;
    private JLabel labelParameterVersion;
    private JLabel labelOnline;

    private ImageIcon iconNormal;
    private ImageIcon iconHover;
    private Cursor handCursor;
    
    /**
     * These four maps are filled only in createCertificatesPanel, for certificates that are
     * actually shown. They stay empty until both load transactions succeed, so updateVsimInfoPanel
     * loops over nothing before then. Lookups use Certificate's equals and hashCode.
     */
    private Map<Certificate, JLabel> valueLabels;
    private Map<Certificate, JButton> editButtons;
    private Map<Certificate, JButton> removeButtons;
    private Map<Certificate, JLabel> iconLabelInfos;
    
    /**
     * The fields and maps are assigned before initDialog because build reads vsim, both managers
     * and the maps while it constructs the tabs.
     */
    public EditCertificatesDialog(Component parent, Vsim vsim, VsimManager vsimManager, DefinitionManager definitionManager)
    {
        super(parent, Translator.translate(TranslationId.EDIT_CERT_DLG_TITLE), true, true);
        
        this.vsim = vsim;
        this.vsimManager = vsimManager;
        this.definitionManager = definitionManager;
        valueLabels = new HashMap<Certificate, JLabel>();
        editButtons = new HashMap<Certificate, JButton>();
        removeButtons = new HashMap<Certificate, JButton>();
        iconLabelInfos = new HashMap<Certificate, JLabel>();
        
        // A single cursor instance is kept so the hover handlers can compare cursors by identity.
        this.handCursor = new Cursor(Cursor.HAND_CURSOR);
        iconNormal = new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/Information_icon_normal_state.png"));
        iconHover = new ImageIcon(getClass().getResource("/com/ralvenex/pdmgui/presentation/images/Information_icon_Mouseover.png"));
        
        setResizable(false);
        
        // Build GUI
        initDialog();

        // Add listener for model changes
        this.vsimManager.addListener(new ModelObjectListener()
        {
            @Override
            public void modelObjectChanged(ModelObject modelObject, Object value, Object otherValue)
            {
                // Only notifications whose value equals the shown vSIM are handled; the stored
                // reference is swapped for the notified object before the labels are refreshed.
                if(value != null && value.equals(EditCertificatesDialog.this.vsim))
                {
                    EditCertificatesDialog.this.vsim = (Vsim)value;
                    updateVsimInfoPanel();
                }
            }
        });

        // Syncs the header and button states once at construction. updateVsimInfoPanel reads the
        // header labels, which exist only after build has run through getPanel.
        updateVsimInfoPanel();
    }

    /**
     * Lays out two rows: the header at the top and the tabbed pane below it. Only the tabbed pane
     * has non-zero weights, so it takes any extra space. Close is the only dialog button.
     */
    private void build()
    {
        panel = new JPanel(new GridBagLayout());
        panel.setBackground(Color.WHITE);
        panel.setBorder(BorderFactory.createTitledBorder(Translator.translate(TranslationId.EDIT_CERT_DLG_NUMBER_INFO)));
        
        panel.add(createVsimInfoPanel(vsim),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        panel.add(createTabbedPane(),
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(8, 0, 0, 0), 0, 0));

        focusTraversal = new FocusTraversal();

        addDialogButton(DialogButton.CLOSE);        
    }

    /**
     * Each col++%4 cycles the column through 0 to 3, and row advances after every fourth cell. The
     * eight cells land at (0,0) to (3,0) and then (0,1) to (3,1). Value labels get weightx 1.0, so
     * spare width goes to them rather than to the captions.
     */
    private JPanel createVsimInfoPanel(Vsim vsim)
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Color.WHITE);
        int col = 0;
        int row = 0;
        
        // vSIM ID
        panel.add(new JLabel(Translator.translate(TranslationId.EDIT_CERT_DLG_NUMBER)),
                new GridBagConstraints(col++%4, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 4, 4), 0, 0));
        // The call number and the device type are set only here; updateVsimInfoPanel later
        // refreshes just the parameter version and the online state.
        labelVsimId = new JLabel(vsim.getCallNo());
        panel.add(labelVsimId,
                new GridBagConstraints(col++%4, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 4, 4), 0, 0));

        // Parameter version
        panel.add(new JLabel(Translator.translate(TranslationId.EDIT_CERT_DLG_PARAM_VERSION)),
                new GridBagConstraints(col++%4, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 4, 4), 0, 0));
        labelParameterVersion = new JLabel(vsim.getParameterVersion());
        panel.add(labelParameterVersion,
                new GridBagConstraints(col++%4, row++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 4, 4), 0, 0));

        // Device type
        panel.add(new JLabel(Translator.translate(TranslationId.EDIT_CERT_DLG_DEVICE_TYPE)),
                new GridBagConstraints(col++%4, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
        labelDeviceType = new JLabel(vsim.getDeviceType());
        panel.add(labelDeviceType,
                new GridBagConstraints(col++%4, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
        
        // Online state
        panel.add(new JLabel(Translator.translate(TranslationId.EDIT_CERT_DLG_ONLINE)),
                new GridBagConstraints(col++%4, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
        labelOnline= new JLabel(vsim.isOnline() ? ONLINE_STATE_YES : ONLINE_STATE_NO);
        panel.add(labelOnline,
                new GridBagConstraints(col++%4, row++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
        return panel;
    }


    /**
     * Returns immediately with a single loading tab. The certificate tabs are added later by the
     * transaction listener, so the caller gets a pane whose tab count changes after it has been
     * shown.
     */
    private Component createTabbedPane()
    {
        JTabbedPane tabbedPane = new JTabbedPane();
        ImageIcon busyIcon = new ImageIcon(getClass().getResource(BUSY_ICON_PATH));
        
        // Initially show a "Loading..." panel
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Color.WHITE);
        panel.add(new JLabel(Translator.translate(TranslationId.EDIT_CERT_DLG_LOAD_RESOURCES)),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
        panel.add(new JLabel(busyIcon),
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
        tabbedPane.add(Translator.translate(TranslationId.EDIT_CERT_DLG_LOADING), panel);
        
        // Get certificate definition and certificates for the vSIM
        Transaction definitionTransaction = definitionManager.getCertificateDefinition(vsim.getDeviceType(), vsim.getParameterVersion());
        // The definition is requested by device type and parameter version, while the values are
        // requested for this vSIM. Both transaction references are captured by the listener below.
        Transaction certificatesTransaction = vsimManager.getCertificates(vsim);
        
        // Update the dialog once both transactions have completed successfully
        ModelObjectListener modelObjectListener = new ModelObjectListener()
        {
            // Count how many transactions that have completed successfully
            int successes = 0;
            // One listener instance is attached to both transactions, so these counters total the
            // outcomes of the pair; errors counts TIMEOUT and ERROR alike.
            int errors = 0;
            
            @Override
            public void modelObjectChanged(ModelObject modelObject, Object value, Object otherValue)
            {
                // The status comes from whichever transaction sent the notification; any status
                // other than the listed ones leaves both counters unchanged.
                switch(((Transaction)modelObject).getStatus())
                {
                    case DONE:
                        synchronized(this)
                        {
                            successes++;
                        }
                        break;
                        
                    case TIMEOUT:
                    case ERROR:
                        errors++;
                        break;
                }  

                // Example: definition DONE gives successes 1 and nothing happens; certificates
                // DONE then gives 2 and the tabs are built. If one transaction is DONE and the
                // other is ERROR, 1 + 1 = 2 reaches the failure branch instead.
                if(successes == 2) // certificates and certificate definitions
                {
                    // Both transactions have been completed successfully
                    Object data = certificatesTransaction.getData();
                    // A null certificate result closes the dialog without the error message that
                    // the failure branch shows.
                    if(data == null) // Check if certificate data was loaded from service
                    {
                        closeDialog();
                        return;
                    }
                    
                    // Merge certificate definition and certificate/status values
                    CertificateTreeBranch certificates = (CertificateTreeBranch)definitionTransaction.getData();
                    // The values are merged into the definition tree in place, so the Certificate
                    // objects used by the tabs and maps carry both definition and value data.
                    certificates.setCertificateValues((Map)certificatesTransaction.getData());
                    
                    // Add root and client certificate panels
                    tabbedPane.add(Translator.translate(TranslationId.EDIT_CERT_DLG_TAB_ROOT), createCertificatesPanel(certificates.getRootCertificates()));
                    tabbedPane.add(Translator.translate(TranslationId.EDIT_CERT_DLG_TAB_CLIENT), createCertificatesPanel(certificates.getClientCertificates()));

                    // In debug mode the loading tab stays at index 0, which makes the root and
                    // client tabs indexes 1 and 2; selecting index 1 brings the root tab to the
                    // front.
                    if(Config.isDebug())
                    {
                        // Show a message that the "Loading..." panel is kept when in debug mode
                        panel.add(new JLabel("(Load complete. Panel not removed in debug mode)"),
                                new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
                        // Select the first certificate tab
                        tabbedPane.setSelectedIndex(1);
                    }
                    else
                    {
                        // Hide the "Loading..." tab
                        tabbedPane.remove(0);
                    }

                    // Update dialog size to fit contents if it is visible
                    if(isVisible())
                    {
                        // Refits the dialog to the newly added tabs when it is already on screen.
                        repack();
                    }
                    
                    // This runs after the maps have been filled by createCertificatesPanel, so the
                    // new edit, remove and icon widgets get their enabled states.
                    updateVsimInfoPanel();
                }
                else if(successes + errors == 2)
                {
                    // One of the transactions failed - report failure to user
                    JOptionPane.showMessageDialog(EditCertificatesDialog.this.panel,
                            Translator.translate(TranslationId.EDIT_CERT_DLG_LOAD_ERROR));
                    // Close dialog
                    closeDialog();
                }
            }
        };
        
        // Registering the same instance on both transactions is what lets the counters above see
        // both outcomes.
        definitionTransaction.addListener(modelObjectListener);
        certificatesTransaction.addListener(modelObjectListener);
        
        return tabbedPane;
    }

    /**
     * Builds one five-column row per shown certificate: name, value, edit, remove and information
     * icon. Hidden certificates appear only in debug mode and get a prefix. isEditable sets
     * whether the edit and remove buttons are visible, while their enabled state is later
     * overwritten by updateVsimInfoPanel.
     */
    private JPanel createCertificatesPanel(Certificate[] certificates)
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Color.WHITE);
        int row = 0;
        
        final String DEBUG_PREFIX = "[Debug visible] ";
        
        for(Certificate certificate : certificates)
        {
            if(certificate.isVisible() || Config.isDebug())
            {
                String prefix = "";
                if(!certificate.isVisible() && Config.isDebug())
                {
                    // Add prefix to debug certificates
                    prefix = DEBUG_PREFIX;
                }
                String certificateDisplayName = prefix + certificate.getDisplayName() + ": ";
                JLabel certificateNameLabel = new JLabel(certificateDisplayName);
                JLabel certificateValueLabel = new JLabel();
                valueLabels.put(certificate, certificateValueLabel);
                certificateValueLabel.setText(certificate.getDisplayValue());
                // The symbolic name is set as the component name on the value label and on both
                // buttons of the row.
                certificateValueLabel.setName(certificate.getSymbolicName());

                panel.add(certificateNameLabel,
                        new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 8, 4, 4), 0, 0));
                
                panel.add(certificateValueLabel,
                        new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 4, 4, 4), 0, 0));
                
                JButton editButton = new JButton(Translator.translate(TranslationId.EDIT_CERT_DLG_BTN_EDIT));
                editButton.setName(certificate.getSymbolicName());
                editButton.addActionListener(new EditButtonActionListener(certificate));
                panel.add(editButton,
                        new GridBagConstraints(2, row, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(8, 8, 4, 4), 0, 0));
                // Visibility is fixed here from isEditable; updateVsimInfoPanel changes only the
                // enabled state.
                editButton.setVisible(certificate.isEditable());
                editButtons.put(certificate, editButton);

                JButton removeButton = new JButton(Translator.translate(TranslationId.EDIT_CERT_DLG_BTN_REMOVE));
                removeButton.setName(certificate.getSymbolicName());
                removeButton.addActionListener(new RemoveButtonActionListener(certificate));
                panel.add(removeButton,
                        new GridBagConstraints(3, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(8, 4, 4, 4), 0, 0));
                removeButton.setVisible(certificate.isEditable());
                // Initial state only: removal is allowed when the displayed value is non-empty,
                // and updateVsimInfoPanel later adds the online/SYSPDM condition.
                removeButton.setEnabled(!certificate.getDisplayValue().isEmpty());
                removeButtons.put(certificate, removeButton);
                
                JLabel iconLabel = new JLabel(iconNormal);
                iconLabel.addMouseListener(new InformationIconMouseAdapter(certificate));
                panel.add(iconLabel,
                        new GridBagConstraints(4, row++, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(8, 4, 4, 8), 0, 0));
                // Here the icon is enabled from the display value, but updateVsimInfoPanel later
                // uses hasData instead.
                iconLabel.setEnabled(!certificate.getDisplayValue().isEmpty());
                iconLabelInfos.put(certificate, iconLabel);   
            }
        }

        JPanel filler = new JPanel(); // Take up empty space below the labels
        filler.setBackground(Color.WHITE);
        // The filler spans columns 0 to 3 with weighty 1.0, absorbing vertical slack so the
        // certificate rows stay packed at the top.
        panel.add(filler, new GridBagConstraints(0, row++, 4, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0)); 

        return panel;
    }

    /**
     * In SYSPDM mode edit is always enabled and remove needs a non-empty value. Otherwise both
     * also need the vSIM to be online. Example: offline, not SYSPDM, certificate with a value
     * gives edit disabled and remove disabled; going online enables both.
     */
    private void updateVsimInfoPanel()
    {
        labelParameterVersion.setText(vsim.getParameterVersion());
        labelOnline.setText(vsim.isOnline() ? ONLINE_STATE_YES : ONLINE_STATE_NO);
 
        // If the PDM is in SYSPDM mode, the edit button is always enabled
        for(JButton button : editButtons.values())
        {
            if(Config.isSet(SystemSetting.SYSPDM))
            {
                button.setEnabled(true);
            }
            else
            {
                // Set the enabled mode for the edit button according to the 'online' state of the vSIM
                button.setEnabled(vsim.isOnline());
            }
                
        }
        
        for(Certificate certificate : removeButtons.keySet())
        {
            if(Config.isSet(SystemSetting.SYSPDM))
            {
                removeButtons.get(certificate).setEnabled(!certificate.getDisplayValue().isEmpty());
            }
            else
            {
                removeButtons.get(certificate).setEnabled(vsim.isOnline() && !certificate.getDisplayValue().isEmpty());
            }
        }
        
        for(Certificate certificate : iconLabelInfos.keySet())
        {
            // The information icon is enabled purely from hasData, independent of the online
            // state.
            iconLabelInfos.get(certificate).setEnabled(certificate.hasData());
        }

    }

    /**
     * Nothing is applied here or on close: each edit or removal is sent to the VsimManager as soon
     * as the user confirms it.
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
    protected boolean hasValidInput()
    {
        // There are no input fields, so input is always reported valid.
        return true;
    }

    @Override
    protected FocusTraversal getFocusTraversal()
    {
        return focusTraversal;
    }

    @Override
    protected JPanel getPanel()
    {
        // The first call builds the whole panel and starts the two load transactions; later calls
        // return the same panel.
        if(panel == null)
            build();
        return panel;
    }
    
    /**
     * Runs the edit flow for one certificate. It picks a file, tries PKCS7 and falls back to
     * PKCS12 with a password, rejects certificate chains and asks for confirmation. It then stores
     * the PEM locally and sends it to the server, reverting the local value if the save fails.
     */
    private class EditButtonActionListener implements ActionListener
    {
        /**
         * UserSettings key under which the last directory used in the chooser is remembered.
         */
        private final static String CERTIFICATES_DIR = "com.ralvenex.pdmgui.certificates.certificatesdir";

        private final Certificate certificate;
        
        public EditButtonActionListener(Certificate certificate)
        {
            this.certificate = certificate;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Allow user to select certificate file
            CertificateParser certificateParser = new CertificateParser();

            // Open file dialog
            JFileChooser fileChooser = new JFileChooser();
            // Because the accept-all filter is turned off below, only files with these extensions
            // are offered.
            fileChooser.setFileFilter(new FileNameExtensionFilter("Certificate files  (*.cer, *.der, *.crt, *.pem, *.p12, *.pfx, *.p7b)", 
                    "CER", "cer", "CRT", "crt", "p12", "P12", "PFX", "pfx", "PEM", "pem", "DER", "der", "P7B", "p7b"));
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fileChooser.setAcceptAllFileFilterUsed(false);
            // A null setting means no directory has been stored yet, so the chooser opens in its
            // default directory.
            String dirName = UserSettings.getInstance().getString(CERTIFICATES_DIR);
            if(dirName != null)
                    fileChooser.setCurrentDirectory(new File(dirName));
            // Cancelling or closing the chooser ends the edit without any change.
            if(fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
            {
                return;
            }
            
            File certificateFile = fileChooser.getSelectedFile();
            // Without a selected file nothing is changed.
            if(certificateFile == null)
            {
                return;
            }
            
            // Save the current directory
            UserSettings.getInstance().setString(CERTIFICATES_DIR, fileChooser.getCurrentDirectory().getAbsolutePath());

            ConfirmCertificateDialog confirmCertificateDialog;
            
            // Every file the PKCS7 parse rejects goes on to the password prompt, whatever its
            // extension.
            if(certificateParser.parsePKCS7(certificateFile))
            {
                // A .cer or .crt file (PKCS7 format)
                
                if(certificateParser.hasCertificatechain())
                {
                    // Certificate chain not allowed - show error message box
                    JOptionPane.showMessageDialog(EditCertificatesDialog.this.panel, 
                            Translator.translate(TranslationId.EDIT_CERT_DLG_OPEN_CHAIN_MSG), 
                            Translator.translate(TranslationId.EDIT_CERT_DLG_OPEN_ERROR_HDR), 
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            else // Not a PKCS7 file - check if it is a P12 file
            {
                // Not a valid PKCS7 certificate - ask for the P12 password
                final JPasswordField pwdField = new JPasswordField(10);
                // Give the password field focus whenever its dialog window gains focus
                pwdField.addHierarchyListener(new HierarchyListener()
                
                {
                    @Override
                    public void hierarchyChanged(HierarchyEvent e)
                    {
                        // The check reacts only to a SHOWING_CHANGED event in which the field is
                        // now showing. It then hooks the enclosing option dialog so the password
                        // field regains focus each time that window is focused.
                        final Component component = e.getComponent();
                        if (component.isShowing() && (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
                        {
                            Window toplevel = SwingUtilities.getWindowAncestor(component);
                            toplevel.addWindowFocusListener(new WindowAdapter()
                            {
                                @Override
                                public void windowGainedFocus(WindowEvent e)
                                {
                                    component.requestFocus();
                                }
                            });
                        }
                    }
                });
                
                // The password prompt has no parent component, unlike the error messages, which
                // are anchored on the panel.
                int result = JOptionPane.showConfirmDialog(null, pwdField, Translator.translate(TranslationId.EDIT_CERT_DLG_ENTER_PWD), 
                        JOptionPane.OK_CANCEL_OPTION);

                if(result != JOptionPane.OK_OPTION)
                {
                    // User clicks cancel
                    return;
                }
                char[] pass = pwdField.getPassword();
                
                // A false result covers a wrong password and a file that is not valid PKCS12
                // alike; both give the same open-error message.
                if(!certificateParser.parsePKCS12(certificateFile, pass))
                {
                    // Password is incorrect - show error message box
                    JOptionPane.showMessageDialog(EditCertificatesDialog.this.panel, 
                            Translator.translate(TranslationId.EDIT_CERT_DLG_OPEN_ERROR_MSG), 
                            Translator.translate(TranslationId.EDIT_CERT_DLG_OPEN_ERROR_HDR), 
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                if(certificateParser.hasCertificatechain())
                {
                    // Certificates containing a certificate chain are not allowed
                    JOptionPane.showMessageDialog(EditCertificatesDialog.this.panel, 
                            Translator.translate(TranslationId.EDIT_CERT_DLG_OPEN_CHAIN_MSG), 
                            Translator.translate(TranslationId.EDIT_CERT_DLG_OPEN_ERROR_HDR), 
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }

            // Display certificate information for user confirmation
            confirmCertificateDialog = new ConfirmCertificateDialog(EditCertificatesDialog.this.panel, certificateParser);
            confirmCertificateDialog.showDialog();
            
            // Any result other than OK, including closing the confirmation window, cancels without
            // touching the certificate.
            if(confirmCertificateDialog.getLastPressedButton() != DialogButton.OK)
            {
                // User cancels confirmation
                return;
            }

            // Set this certificate
            final String previousValue = certificate.hasData() ? certificate.getDataValue() : null;
            // The certificate and its label change before the server answers; the previous data
            // value is kept so a failed save can restore it, or clear the certificate if it had
            // none.
            certificate.setCertificate(certificateParser.getPEM());
            valueLabels.get(certificate).setText(certificate.getDisplayValue());

            // The PEM text is sent as bytes in the platform default charset.
            final Transaction transaction = vsimManager.saveCertificate(vsim, certificate.getSymbolicName(), certificate.getDataValue().getBytes());
            transaction.addListener(new ModelObjectListener()
            {
                @Override
                public void modelObjectChanged(ModelObject modelObject, Object value, Object otherValue)
                {
                    // WORKING returns early and keeps the listener attached. DONE, TIMEOUT, ERROR
                    // and any status not listed fall through to the cleanup after the switch.
                    switch(transaction.getStatus())
                    {
                        case DONE:
                            break;
                            
                        case TIMEOUT:
                        case ERROR:
                            // Report error to user
                            JOptionPane.showMessageDialog(EditCertificatesDialog.this.panel,
                                    Translator.translate(TranslationId.EDIT_CERT_DLG_SAVE_ERROR));
                            // Restore the previous certificate, or clear it if there was none
                            if (previousValue != null)
                                certificate.setCertificate(previousValue);
                            else
                                certificate.clearCertificate();
                            valueLabels.get(certificate).setText(certificate.getDisplayValue());
                            break;
                            
                        case WORKING:
                            // Continue wait for DONE
                            return;
                    }
                    // After this the listener is detached, then enabled states and dialog size are
                    // refreshed.
                    transaction.removeListener(this);
                    updateVsimInfoPanel();

                    // Update dialog size to reflect the new certificate
                    EditCertificatesDialog.this.repack();
                }
            });
        }
    }
    
    /**
     * Removes one certificate on the server after a yes/no confirmation; the local certificate and
     * its label are cleared only once the transaction reports DONE.
     */
    private class RemoveButtonActionListener implements ActionListener
    {
        private Certificate certificate;
        
        public RemoveButtonActionListener(Certificate certificate)
        {
            this.certificate = certificate;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Display confirmation message for user
            int result = JOptionPane.showConfirmDialog(EditCertificatesDialog.this.panel, 
                    Translator.translate(TranslationId.EDIT_CERT_DLG_RM_QUESTION_MSG), 
                    Translator.translate(TranslationId.EDIT_CERT_DLG_RM_QUESTION_HDR), 
                    JOptionPane.YES_NO_OPTION);
            
            if(result != JOptionPane.YES_OPTION)
            {
                return;
            }

            final Transaction transaction = vsimManager.removeCertificate(vsim, certificate.getSymbolicName());
            transaction.addListener(new ModelObjectListener()
            {
                @Override
                public void modelObjectChanged(ModelObject modelObject, Object value, Object otherValue)
                {
                    // On TIMEOUT or ERROR only the message is shown, and the method returns before
                    // removeListener, so a later status change still reaches this listener.
                    // WORKING and every other status wait through the default branch.
                    switch(transaction.getStatus())
                    {
                        case DONE:
                            break;
                            
                        case TIMEOUT:
                        case ERROR:
                            // Report error to user
                            JOptionPane.showMessageDialog(EditCertificatesDialog.this.panel,
                                    Translator.translate(TranslationId.EDIT_CERT_DLG_REMOVE_ERROR));
                            return;

                        default:
                            // Continue wait for DONE
                            return;
                    }
                    transaction.removeListener(this);

                    // Remove this certificate
                    certificate.clearCertificate();
                    // The label is cleared directly to an empty string rather than read back from
                    // getDisplayValue.
                    valueLabels.get(certificate).setText("");
                    // With the value now empty, the SYSPDM and online rules disable the remove
                    // button for this certificate.
                    updateVsimInfoPanel();
                    
                    EditCertificatesDialog.this.repack();
                }
            });
            
        }        
    }
    
    /**
     * Handles the information icon of one certificate. A left click opens the certificate details,
     * and hovering swaps the icon and sets a hand cursor. Every handler does nothing while the
     * displayed value is empty.
     */
    private class InformationIconMouseAdapter extends MouseAdapter
    {
        private Certificate certificate;
        
        public InformationIconMouseAdapter(Certificate certificate)
        {
            this.certificate = certificate;
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
            if(e.getButton() == MouseEvent.BUTTON1)
            {
                if(!certificate.getDisplayValue().isEmpty())
                {
                    CertificateParser certificateParser = new CertificateParser();
                    // The stored public certificate is parsed as PKCS7, and nothing is shown if
                    // that parse fails.
                    if(certificateParser.parsePKCS7(certificate.getPublicCertificate()))
                    {
                        new ShowCertificateDialog(EditCertificatesDialog.this.panel, certificateParser).showDialog();
                    }
                }
            }
        }
        @Override
        public void mouseEntered(MouseEvent e)
        {
            if(!certificate.getDisplayValue().isEmpty())
            {
                JLabel label = iconLabelInfos.get(certificate);
                if(label != null)
                {
                    label.setIcon(iconHover);
                    // Comparing by identity works because every hover sets the same handCursor
                    // instance.
                    if(EditCertificatesDialog.this.panel.getCursor() != handCursor)
                    {
                        EditCertificatesDialog.this.panel.setCursor(handCursor);
                    }
                }
            }
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            if(!certificate.getDisplayValue().isEmpty())
            {
                JLabel label = iconLabelInfos.get(certificate);
                if(label != null)
                {
                    label.setIcon(iconNormal);
                    // The default cursor is restored only if the hand cursor is still set, leaving
                    // any other cursor in place.
                    if(EditCertificatesDialog.this.panel.getCursor() == handCursor)
                    {
                        EditCertificatesDialog.this.panel.setCursor(Cursor.getDefaultCursor());
                    }
                }
            }
        }
    }
}
