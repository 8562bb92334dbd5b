/*
 * Shows a device's identity, online state and parameter version check above a tabbed view of its
 * trusted and application certificates, and lets the user upload or remove certificates one at a
 * time. The content is built on the first getPanel call, and building starts an asynchronous
 * certificate fetch. When the fetch finishes, its listener fills two vectors of DeviceCertificate
 * rows, each led by an empty upload slot, and swaps the loading tab for one tab per certificate
 * type. Each row has its own edit, remove and information controls. The edit and remove listeners
 * run a save or remove transaction on the device manager and update the row and its vector when
 * that transaction finishes. A device manager listener keeps the online label and parameter
 * version check current while the dialog is open.
 */
package com.ralvenex.pdmgui.presentation.devices;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.certificates.Certificate;
import com.ralvenex.pdmgui.model.certificates.Certificate.eCertType;
import com.ralvenex.pdmgui.model.certificates.CertificateParser;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.devices.Device;
import com.ralvenex.pdmgui.model.devices.DeviceManager;
import com.ralvenex.pdmgui.model.parameters.ParameterVersion;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.vsims.ConfirmCertificateDialog;
import com.ralvenex.pdmgui.presentation.vsims.ShowCertificateDialog;
import com.ralvenex.pdmgui.remote.devices.DeviceGetCertificatesResponseV2;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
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
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Dialog for editing the certificates of a device.
 * 
 */
public class DeviceEditCertificatesDialog extends PdmDialog {

    /**
     * Version.
     */
    private static final long serialVersionUID = 2991788118002295999L;

    /** Label for online devices. */
    private static final String ONLINE_STATE_YES = Translator
            .translate(TranslationId.EDIT_CERT_DLG_ONLINE_STATE_YES);
    /** Label for offline devices. */
    private static final String ONLINE_STATE_NO = Translator.translate(TranslationId.EDIT_CERT_DLG_ONLINE_STATE_NO);

    /**
     * Classpath resource for the animated busy image shown on the loading tab while the
     * certificates are fetched.
     */
    private static final String BUSY_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/busy.gif";

    /** Device to edit certificates on. */
    private Device device;

    /**
     * Reference to device manager.
     */
    private DeviceManager deviceManager;

    /**
     * Consulted only when the parameter version is a hash, to tell whether a definition exists for
     * that device type and hash.
     */
    private DefinitionManager definitionManager;

    /** Helper for focus and tab traversal. */
    private FocusTraversal focusTraversal;

    /** Main panel. */
    private JPanel panel;

    /**
     * Panel for holding device info.
     */
    private JPanel deviceInfoPanel;

    /**
     * Starts with a single loading tab; the trusted and application tabs are appended when the
     * certificate fetch finishes.
     */
    private JTabbedPane tabbedPane;

    /**
     * The device info labels are created in createDeviceInfoPanel and stay null until the main
     * panel is built, which is why presentParameterVersion checks for null first.
     */
    private JLabel labelDeviceId;

    private JLabel labelDeviceType;

    private JLabel labelParameterVersion;

    /**
     * Rewritten by updateDeviceInfoPanel on every matching device change, using the two translated
     * state texts above.
     */
    private JLabel labelOnline;

    //Panel that will contain a list of existing trusted certificates,
    //and an empty certificate to allow for uploading.
    private JPanel trustedCertPanel;
    //Panel that will contain application certificates and an empty one to allow for uploading
    private JPanel applicationCertPanel;

    /**
     * Rows behind the trusted tab. Element 0 is the first empty upload slot and the fetched
     * certificates follow it. Later empty slots are appended at the end even though their panels
     * are shown at the top of the tab.
     */
    private Vector<DeviceCertificate> trustedCerts;

    /**
     * Rows behind the application tab, kept in the same order as trustedCerts.
     */
    private Vector<DeviceCertificate> applicationCerts;

    /**
     * Creates a dialog for editing certificates.
     * 
     * @param parent
     *            parent component.
     * @param device
     *            device to edit certificates on.
     * @param deviceManager
     *            used to access devices.
     * @param definitionManager
     *            reference to DefinitionManager
     */
    public DeviceEditCertificatesDialog(Component parent, Device device, DeviceManager deviceManager,
            DefinitionManager definitionManager) {
        super(parent, Translator.translate(TranslationId.EDIT_CERT_DLG_TITLE), true, true);
        this.deviceManager = deviceManager;
        this.definitionManager = definitionManager;
        this.device = device;
        setLocationRelativeTo(parent);
        // Both vectors must exist before the fetch listener set up in createTabbedPane can add
        // rows to them.
        trustedCerts = new Vector<DeviceCertificate>();
        applicationCerts = new Vector<DeviceCertificate>();
        setResizable(false);
        initDialog();
        // Runs for every device manager change but acts only when the property equals the shown
        // device; the dialog then keeps that object as its device, so later reads see its current
        // online state and parameter version.
        deviceManager.addListener(new ModelObjectListener() {

            @Override
            public void modelObjectChanged(ModelObject sender, Object property, Object value) {
                if (property != null && property.equals(DeviceEditCertificatesDialog.this.device)) {
                    DeviceEditCertificatesDialog.this.device = (Device) property;
                    updateDeviceInfoPanel();
                }
            }
        });

        // Needs the info labels to exist, which holds once getPanel has built the panel.
        updateDeviceInfoPanel();
    }

    /**
     * Builds the main dialog panel.
     */
    private void build() {
        // Two-row grid: device info on top with no weight, and the tabbed pane below with weight 1
        // in both directions, so the tabs take all extra space of the 600 by 400 preferred size.
        panel = new JPanel(new GridBagLayout());
        panel.setBackground(Color.WHITE);
        panel.setBorder(BorderFactory.createTitledBorder("Device information"));
        createDeviceInfoPanel(device);
        createTabbedPane();
        panel.add(deviceInfoPanel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));

        panel.add(tabbedPane,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(8, 0, 0, 0), 0, 0));
        // getFocusTraversal returns null until this point is reached.
        focusTraversal = new FocusTraversal();
        panel.setPreferredSize(new Dimension(600, 400));
        // Close is the only dialog button, because every certificate change is sent to the device
        // as soon as the user confirms it.
        addDialogButton(DialogButton.CLOSE);
    }

    /**
     * Returns early before the info panel exists. A hash version is rewritten to an OK text in
     * black or a not-OK text in red, with a matching tooltip, depending on whether the definition
     * manager has a definition for the device type and that hash. A version that is not a hash
     * leaves the label as it is.
     */
    private void presentParameterVersion() {
        if (deviceInfoPanel == null || labelDeviceId == null) {
            return;
        }
        if (ParameterVersion.isHash(device.getParameterVersion())) {
            if (definitionManager.hasDefinition(device.getDeviceType(), device.getParameterVersion())) {
                labelParameterVersion.setText(Translator.translate(TranslationId.PARM_VERREND_OK));
                labelParameterVersion.setToolTipText(Translator.translate(TranslationId.PARM_VERREND_COMPATI_OK_HASH));
                labelParameterVersion.setForeground(Color.BLACK);
            } else {
                labelParameterVersion.setText(Translator.translate(TranslationId.PARM_VERREND_NOK));
                labelParameterVersion.setToolTipText(Translator.translate(TranslationId.PARM_VERREND_COMPATI_ERR_HASH));
                labelParameterVersion.setForeground(Color.RED);
            }
        }
    }

    /**
     * Create panel containing device identification fields.
     * 
     * @param device
     * 
     */
    private void createDeviceInfoPanel(Device device) {
        deviceInfoPanel = new JPanel(new GridBagLayout());
        deviceInfoPanel.setBackground(Color.WHITE);
        // x advances after every cell and x % 4 gives its column, while y advances only with the
        // fourth cell of a row. For example, cells x = 0..3 land in columns 0..3 of row 0, and x =
        // 4..7 wrap to columns 0..3 of row 1.
        int x = 0;
        int y = 0;
        deviceInfoPanel.add(new JLabel(Translator.translate(TranslationId.EDIT_DEV_CERT_DLG_ID)),
                new GridBagConstraints(x++ % 4, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 4, 4, 4), 0, 0));
        labelDeviceId = new JLabel(device.getDeviceId());
        // Value columns get weight 1.0, so spare width goes to them and not to the caption
        // columns.
        deviceInfoPanel.add(labelDeviceId, new GridBagConstraints(x++ % 4, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 4, 4, 4), 0, 0));

        deviceInfoPanel.add(new JLabel(Translator.translate(TranslationId.EDIT_CERT_DLG_PARAM_VERSION)),
                new GridBagConstraints(x++ % 4, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 4, 4, 4), 0, 0));
        labelParameterVersion = new JLabel(device.getParameterVersion());
        // Runs after the parameter label exists, so the guard in presentParameterVersion passes
        // and a hash version is replaced by its check result right away.
        presentParameterVersion();
        deviceInfoPanel.add(labelParameterVersion, new GridBagConstraints(x++ % 4, y++, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 4, 4), 0, 0));

        // Second-row cells use a top inset of 4 to set them apart from the first row.
        deviceInfoPanel.add(new JLabel(Translator.translate(TranslationId.EDIT_CERT_DLG_DEVICE_TYPE)),
                new GridBagConstraints(x++ % 4, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(4, 4, 4, 4), 0, 0));
        labelDeviceType = new JLabel(device.getDeviceType());
        deviceInfoPanel.add(labelDeviceType, new GridBagConstraints(x++ % 4, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
        deviceInfoPanel.add(new JLabel(Translator.translate(TranslationId.EDIT_CERT_DLG_ONLINE)),
                new GridBagConstraints(x++ % 4, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(4, 4, 4, 4), 0, 0));
        // Same yes or no text that updateDeviceInfoPanel writes later.
        labelOnline = new JLabel(device.isOnline() ? ONLINE_STATE_YES : ONLINE_STATE_NO);
        deviceInfoPanel.add(labelOnline, new GridBagConstraints(x++ % 4, y++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
    }

    /**
     * Creates Tabbed pane with with a trusted certificates tab and an application certificates tab.
     */
    private void createTabbedPane() {

        tabbedPane = new JTabbedPane();
        // Loading tab shows a caption above the busy image until the fetch listener replaces it.
        ImageIcon busyIcon = new ImageIcon(getClass().getResource(BUSY_ICON_PATH));
        final JPanel loadingPanel = new JPanel(new GridBagLayout());
        loadingPanel.setBackground(Color.WHITE);
        loadingPanel.add(new JLabel(Translator.translate(TranslationId.EDIT_CERT_DLG_LOAD_RESOURCES)),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE,
                        new Insets(4, 4, 4, 4), 0, 0));
        loadingPanel.add(new JLabel(busyIcon),
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(4, 4, 4, 4), 0, 0));
        tabbedPane.add(Translator.translate(TranslationId.EDIT_CERT_DLG_LOADING), loadingPanel);
        // The fetch starts as soon as the tab pane is built, and the reply arrives through the
        // listener below.
        final Transaction t = deviceManager.getCertificatesV2(device);
        t.addListener(new ModelObjectListener() {

            @Override
            public void modelObjectChanged(ModelObject sender, Object property, Object value) {
                // DONE shares its branch with default, so every final status notification from this
                // transaction runs the loading code once.
                switch (((Transaction) sender).getStatus()) {
                case WORKING:
                    return;
                case DONE:
                default:
                    // Detaching before loading makes the rows and tabs get built only once, even
                    // if the transaction reports again.
                    t.removeListener(this);
                    // Null data means the fetch gave nothing to show, so the dialog closes instead
                    // of showing empty tabs.
                    if (t.getData() == null) {
                        closeDialog();
                        return;
                    }

                    // An empty list still gets one upload slot per type, so the user can add the
                    // first certificate of each kind.
                    if (((Vector<?>) t.getData()).size() == 0) // If no certs configured
                    {
                        trustedCerts.add(new DeviceCertificate(eCertType.trustedCert)); // Empty panel to fill in a new
                                                                                        // certificate
                        applicationCerts.add(new DeviceCertificate(eCertType.applicationCert));
                    } else
                    // some certs configured
                    {
                        // Populate trustedCerts and applicationCerts Vectors from device info
                        trustedCerts.add(new DeviceCertificate(eCertType.trustedCert)); // Empty panel to fill in a new
                                                                                        // certificate
                        applicationCerts.add(new DeviceCertificate(eCertType.applicationCert));

                        // Each received entry goes to the vector of its type, and entries of any
                        // other type are dropped. For example, entries trusted, application,
                        // trusted give trustedCerts a size of 3 and applicationCerts a size of 2,
                        // each count including the empty slot.
                        @SuppressWarnings("unchecked")
                        Vector<DeviceGetCertificatesResponseV2.CertInfo> receivedCerts =
                                (Vector<DeviceGetCertificatesResponseV2.CertInfo>) t.getData();
                        for (int i = 0; i < receivedCerts.size(); i++) {
                            if (receivedCerts.get(i).type == eCertType.trustedCert) {
                                trustedCerts.add(new DeviceCertificate(eCertType.trustedCert, receivedCerts.get(i).certData,
                                        receivedCerts.get(i).id));
                            } else if (receivedCerts.get(i).type == eCertType.applicationCert) {
                                applicationCerts.add(new DeviceCertificate(eCertType.applicationCert,
                                        receivedCerts.get(i).certData, receivedCerts.get(i).id));
                            }
                        }
                    }

                    // Create the visual containers for the certificates
                    buildTrustedCertPanel();
                    // Both list panels are built from the now-filled vectors, so each shows the
                    // upload slot first.
                    buildApplicationCertPanel();
                    // Scroll panes let long lists grow past the fixed dialog size; empty borders
                    // keep a second frame from showing inside each tab.
                    JScrollPane trustedCertScrollpane = new JScrollPane(trustedCertPanel);
                    JScrollPane applicationCertScrollpane = new JScrollPane(applicationCertPanel);
                    trustedCertScrollpane.setBorder(BorderFactory.createEmptyBorder());
                    applicationCertScrollpane.setBorder(BorderFactory.createEmptyBorder());

                    // Add tabs with loaded content
                    tabbedPane.add(Translator.translate(TranslationId.EDIT_CERT_DLG_TAB_ROOT), trustedCertScrollpane);
                    tabbedPane.add(Translator.translate(TranslationId.EDIT_CERT_DLG_TAB_CLIENT),
                            applicationCertScrollpane);

                    // In debug mode the loading tab stays at index 0 with a completion note, and
                    // index 1, the trusted tab, is selected. Otherwise the loading tab at index 0
                    // is removed, which leaves the trusted tab first.
                    if (Config.isDebug()) {
                        loadingPanel.add(new JLabel("(Load complete. Panel not removed in debug mode)"),
                                new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTH,
                                        GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
                        tabbedPane.setSelectedIndex(1);
                    } else {
                        tabbedPane.remove(0); // Remove loading tab if not in debug mode
                    }
                    // Resizes the dialog to fit the new tabs only when it is already visible.
                    if (DeviceEditCertificatesDialog.this.isVisible()) {
                        repack();
                    }
                    // Refreshes the online and version labels, which may have changed while the
                    // fetch ran.
                    updateDeviceInfoPanel();
                }
            }
        });
    }

    /**
     * Creates a new panel that stacks one row per trustedCerts entry from top to bottom in vector
     * order, so the initial empty slot sits above the fetched certificates.
     */
    private void buildTrustedCertPanel() {
        trustedCertPanel = new JPanel();
        trustedCertPanel.setAlignmentY(JPanel.BOTTOM_ALIGNMENT);
        BoxLayout layout = new BoxLayout(trustedCertPanel, BoxLayout.Y_AXIS);
        trustedCertPanel.setLayout(layout);
        trustedCertPanel.setBackground(Color.WHITE);
        for (int i = 0; i < trustedCerts.size(); i++) {
            DeviceCertificate certificate = trustedCerts.get(i);
            trustedCertPanel.add(certificate.getPanel());
        }
    }

    /**
     * Same construction as the trusted list, fed from applicationCerts.
     */
    private void buildApplicationCertPanel() {
        applicationCertPanel = new JPanel();
        applicationCertPanel.setBackground(Color.WHITE);
        applicationCertPanel.setAlignmentY(JPanel.BOTTOM_ALIGNMENT);
        BoxLayout layout = new BoxLayout(applicationCertPanel, BoxLayout.Y_AXIS);
        applicationCertPanel.setLayout(layout);
        for (int i = 0; i < applicationCerts.size(); i++) {
            DeviceCertificate certificate = applicationCerts.get(i);
            applicationCertPanel.add(certificate.getPanel());
        }
    }

    /**
     * Update device info labels like online/offline.
     */
    private void updateDeviceInfoPanel() {
        // Relies on labelOnline having been built by createDeviceInfoPanel.
        labelOnline.setText(device.isOnline() ? ONLINE_STATE_YES : ONLINE_STATE_NO);
        presentParameterVersion();
    }

    /**
     * Nothing to apply, because the row button listeners send uploads and removals to the device
     * right away.
     */
    @Override
    protected void doApply() {

    }

    /**
     * Closing needs no extra work here.
     */
    @Override
    protected void doClose() {

    }

    @Override
    protected FocusTraversal getFocusTraversal() {
        // Null until build has run.
        return focusTraversal;
    }

    @Override
    protected JPanel getPanel() {
        // Builds the whole dialog content on the first request and returns the same panel
        // afterwards; building also starts the certificate fetch.
        if (panel == null) {
            build();
        }
        return panel;
    }

    // Adds another empty certificate panel for when a user adds a certificate.
    private void addNewEmptyTrustedCertPanel() {
        // The new slot is appended to the vector but inserted at panel index 0, so it shows at the
        // top while its vector position is last. Layout is refreshed by the repack that the upload
        // listener runs afterwards.
        DeviceCertificate cert = new DeviceCertificate(eCertType.trustedCert);
        trustedCerts.add(cert);
        trustedCertPanel.add(cert.getPanel(), 0);
    }

    // Removes a trusted certificate from the panel and vector
    private void removeTrustedCertPanel(DeviceCertificate certificate) {
        if (certificate != null) {
            // The vector entry and its row go together. Revalidate and repaint refresh the list
            // because no repack follows a removal.
            trustedCerts.remove(certificate);
            trustedCertPanel.remove(certificate.getPanel());
            trustedCertPanel.revalidate();
            trustedCertPanel.repaint();
        }
    }

    // Adds another empty application certificate panel for when user uploads certificate.
    private void addNewEmptyApplicationCert() {
        // Same top-of-list insertion as the trusted variant, for the application tab.
        DeviceCertificate cert = new DeviceCertificate(eCertType.applicationCert);
        applicationCerts.add(cert);
        applicationCertPanel.add(cert.getPanel(), 0);
    }

    // Removes an Application certificate from the panel and vector
    private void removeApplicationCert(DeviceCertificate certificate) {
        // Drops the entry and its row and refreshes the application list in place, as the trusted
        // variant does.
        if (certificate != null) {
            applicationCerts.remove(certificate);
            applicationCertPanel.remove(certificate.getPanel());
            applicationCertPanel.revalidate();
            applicationCertPanel.repaint();
        }
    }

    /**
     * Strips newlines from both strings and does a substring test, so line-break layout does not
     * matter and a stored value that contains the given PEM counts as a match. For example, a
     * stored "AB\nCD\nEF" matches a pem of "CD". Rows with no data, such as empty slots, are
     * skipped. Returns the first match, or null when nothing matches.
     */
    private DeviceCertificate findTrustedCert(String pem) {
        for (int t = 0; t < trustedCerts.size(); t++) {
            DeviceCertificate targetCert = trustedCerts.get(t);
            if (targetCert.getDataValue() != null
                    && targetCert.getDataValue().replace("\n", "").contains(pem.replace("\n", ""))) {
                return targetCert;
            }
        }
        return null;
    }

    /**
     * Same newline-insensitive substring search as findTrustedCert, over the application rows.
     */
    private DeviceCertificate findApplicationCert(String pem) {
        for (int t = 0; t < applicationCerts.size(); t++) {
            DeviceCertificate targetCert = applicationCerts.get(t);
            if (targetCert.getDataValue() != null
                    && targetCert.getDataValue().replace("\n", "").contains(pem.replace("\n", ""))) {
                return targetCert;
            }
        }
        return null;
    }

    @Override
    protected boolean hasValidInput() {
        // Always true, because each upload is validated in the edit flow before anything is sent.
        return true;
    }

    /**
     * A Certificate together with its own 40-pixel-high row panel. As an inner class it reaches
     * the dialog's panel, device and manager, and each row's button and mouse listeners hold a
     * reference back to the row.
     */
    class DeviceCertificate extends Certificate {

        /**
         * Version.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Row shown in a tab's vertical list; each constructor creates it before build fills it.
         */
        private JPanel panel;

        private JButton editButton;

        private JButton removeButton;

        private JLabel iconLabelInfo;

        private JLabel labelName;

        private JLabel labelNameValue;

        /**
         * Normal and hover images for the information label, swapped by the mouse adapter.
         */
        private ImageIcon iconNormal;

        private ImageIcon iconHover;

        /**
         * Each row has its own Cursor object, and the icon methods compare the panel cursor
         * against it by reference.
         */
        private Cursor handCursor;

        /**
         * Empty upload slot: no data or id is set here, so the display value and id are whatever
         * Certificate starts with.
         */
        DeviceCertificate(eCertType type) {
            super("Certificate", true, true, type);
            panel = new JPanel();

            // Default we will present an empty edit panel
            panel.setBackground(Color.WHITE);
            build();
        }

        /**
         * Row for a certificate fetched from the device. The id and data are set before build, so
         * the labels and buttons are created in their filled state. setDisplayValue runs while
         * labelNameValue is still null, so here it only stores the subject name.
         */
        DeviceCertificate(eCertType type, String s, long id) {
            super("Certificate", true, true, type);
            this.setId(id);
            this.setCertificate(s);
            this.setDisplayValue(s);
            panel = new JPanel();

            panel.setBackground(Color.WHITE);
            build();
        }

        public JPanel getPanel() {
            return panel;
        }

        /**
         * Parses the text as PKCS7 and displays its subject name. A parse failure stores an empty
         * string, which puts the row in the empty state: edit shown, remove and info disabled. The
         * label is updated only after build has created it.
         */
        public void setDisplayValue(String s) {
            CertificateParser cp = new CertificateParser();

            if (!cp.parsePKCS7(s)) {
                setDisplayString("");
            } else {
                setDisplayString(cp.getSubjectName());
            }

            if (labelNameValue != null) {
                labelNameValue.setText(getDisplayValue());
            }
        }

        @Override
        public void setName(String s) {
            if (labelName != null) {
                labelName.setText(s);
            }
        }

        /**
         * Sets the information icon state to normal
         */
        public void UseNormalInformationIcon() {
            // Rows with an empty display value keep their icon and cursor, so an empty slot never
            // shows hover feedback.
            if (!getDisplayValue().isEmpty()) {
                iconLabelInfo.setIcon(iconNormal);
                if (panel.getCursor() == handCursor)
                    panel.setCursor(Cursor.getDefaultCursor());
            }
        }

        /**
         * Sets the information icon state to hover
         */
        public void UseHoverInformationIcon() {
            // Switches to the hover image and hand cursor only for rows that hold a certificate.
            if (!getDisplayValue().isEmpty()) {
                iconLabelInfo.setIcon(iconHover);
                if (panel.getCursor() != handCursor)
                    panel.setCursor(handCursor);
            }
        }

        /**
         * Recomputes control state from editability and the display value. After a successful
         * upload the display value is a subject name, so the edit button hides and remove and info
         * become enabled; an empty value gives the reverse. A row that is not editable hides both
         * buttons.
         */
        void updatePanel() {
            if (editButton != null) {
                editButton.setVisible(isEditable() && getDisplayValue().isEmpty());
                editButton.setEnabled(true);
            }

            if (removeButton != null) {
                removeButton.setVisible(isEditable());
                removeButton.setEnabled(!getDisplayValue().isEmpty());
            }
            if (iconLabelInfo != null) {
                iconLabelInfo.setEnabled(!getDisplayValue().isEmpty());
            }
            if (labelNameValue != null) {
                labelNameValue.setText(getDisplayValue());
            }
        }

        /**
         * Builds the panel.
         */
        private void build() {
            // A fixed 40-pixel height with a wide maximum lets the vertical BoxLayout stack rows
            // of equal height that stretch sideways.
            panel.setPreferredSize(new Dimension(400, 40));
            panel.setMinimumSize(new Dimension(40, 40));
            panel.setMaximumSize(new Dimension(2048, 40));
            panel.setLayout(new GridBagLayout());
            // Any type other than trusted or application keeps this fixed caption.
            String name = "Certificate: ";

            if (getType() == eCertType.trustedCert) {
                name = Translator.translate(TranslationId.EDIT_DEV_CERT_DLG_TRUSTED);
            }

            else if (getType() == eCertType.applicationCert) {
                name = Translator.translate(TranslationId.EDIT_DEV_CERT_DLG_APPL);
            }
            labelName = new JLabel(name);

            String s = getDisplayValue();
            labelNameValue = new JLabel(s);

            panel.add(labelName,
                    new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                            new Insets(8, 8, 4, 4), 0, 0));
            // The value column takes weight 1.0 and shares spare width with the edit button
            // column.
            panel.add(labelNameValue,
                    new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                            new Insets(8, 4, 4, 4), 0, 0));
            editButton = new JButton(Translator.translate(TranslationId.EDIT_CERT_DLG_BTN_EDIT));
            editButton.addActionListener(new EditButtonActionListener(this));
            panel.add(editButton,
                    new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
                            new Insets(8, 4, 4, 4), 0, 0));
            editButton.setEnabled(true);

            // Initial edit visibility comes from the id: -1 shows the button and any other id
            // hides it. updatePanel later decides from editability and the display value instead.
            if (getId() == -1) {
                editButton.setVisible(true);
            } else {
                editButton.setVisible(false);
            }

            removeButton = new JButton(Translator.translate(TranslationId.EDIT_CERT_DLG_BTN_REMOVE));
            removeButton.addActionListener(new RemoveButtonActionListener(this));
            panel.add(removeButton,
                    new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
                            new Insets(8, 4, 4, 4), 0, 0));
            // Remove is shown only for editable rows and enabled only when the row holds a
            // certificate.
            removeButton.setVisible(isEditable());
            removeButton.setEnabled(!getDisplayValue().isEmpty());

            // The hand cursor is applied to the whole row panel while the pointer is over the
            // information icon.
            handCursor = new Cursor(Cursor.HAND_CURSOR);

            iconNormal = new ImageIcon(
                    getClass().getResource("/com/ralvenex/pdmgui/presentation/images/Information_icon_normal_state.png"));
            iconHover = new ImageIcon(
                    getClass().getResource("/com/ralvenex/pdmgui/presentation/images/Information_icon_Mouseover.png"));

            // The information icon reacts to hover and click and is disabled while the display
            // value is empty.
            iconLabelInfo = new JLabel(iconNormal);
            iconLabelInfo.addMouseListener(new InformationIconMouseAdapter(this));
            panel.add(iconLabelInfo,
                    new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
                            new Insets(8, 4, 4, 8), 0, 0));
            iconLabelInfo.setEnabled(!getDisplayValue().isEmpty());
        }
    }

    /**
     * Upload flow for one row: pick a file, remember its directory, parse it as PKCS7 or as
     * password-protected PKCS12, reject chains and files without a certificate, and have the user
     * confirm. It then rejects duplicates, stores the PEM on the row and sends a save transaction
     * whose listener fills the row and adds a new slot.
     */
    private class EditButtonActionListener implements ActionListener {

        /**
         * Key used to store/view the certificates directory path.
         */
        private static final String CERTIFICATES_DIR = "com.ralvenex.pdmgui.certificates.certificatesdir";

        /**
         * The row this button belongs to; it receives the uploaded PEM and, on success, the new
         * id.
         */
        private final DeviceCertificate certificate;

        /**
         * Constructor.
         * 
         * @param certificate
         *            certificate panel used in open of File Certificate.
         */
        public EditButtonActionListener(DeviceCertificate certificate) {
            this.certificate = certificate;
        }

        /**
         * Opening a folder browse file dialog for selecting file/certificate to open
         */
        @Override
        public void actionPerformed(ActionEvent e) {

            // A single parser serves the whole upload. It is tried as PKCS7 first, reused for
            // PKCS12 if that fails, then passed to the confirm dialog and read for the PEM
            // strings.
            CertificateParser parser = new CertificateParser();
            // Create JFileChooser for selecting the certificate file to upload
            JFileChooser fc = new JFileChooser();

            // Only allow files to be selected - not folders
            fc.setFileFilter(new FileNameExtensionFilter(
                    "Certificate files  (*.cer, *.der, *.crt, *.pem, *.p12, *.pfx, *.p7b)", "CER", "cer", "CRT",
                    "crt", "p12", "P12", "PFX", "pfx", "PEM", "pem", "DER", "der", "P7B", "p7b"));
            // Directories can be browsed but not selected, and the all-files filter is turned off,
            // so only the listed extensions are offered.
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fc.setAcceptAllFileFilterUsed(false);

            // Set current dir to last selected certificate dir
            String currentCertDir = UserSettings.getInstance().getString(CERTIFICATES_DIR);
            // Without a stored directory the chooser opens at its default location.
            if (currentCertDir != null) {
                fc.setCurrentDirectory(new File(currentCertDir));
            }

            // Open file dialog
            if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
                return;
            }

            // The directory is saved only after a file is picked, so a cancelled dialog leaves the
            // remembered location unchanged.
            File certFile = fc.getSelectedFile();
            // Without a selected file nothing is changed.
            if (certFile == null) {
                return;
            }

            // Store current dir into user settings if OK
            UserSettings.getInstance().setString(CERTIFICATES_DIR, fc.getCurrentDirectory().getAbsolutePath());

            // Was the selected certificate a PKCS7 or PKCS12?
            if (parser.parsePKCS7(certFile)) {
                // A file that holds a chain is refused, so only a single certificate can be
                // uploaded. A parse that yields no certificate is refused as well.
                if (parser.hasCertificatechain())
                {
                    JOptionPane.showMessageDialog(panel,
                            Translator.translate(TranslationId.EDIT_CERT_DLG_OPEN_CHAIN_MSG),
                            Translator.translate(TranslationId.EDIT_CERT_DLG_OPEN_ERROR_HDR),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (parser.getCertificate() == null) {
                    JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.EDIT_CERT_DLG_PUB_ERR),
                            Translator.translate(TranslationId.EDIT_CERT_DLG_OPEN_ERROR_HDR),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            // Files that cannot be parsed as pkcs7 are parsed as password protected pkcs12
            else {
                // Ask for the password of the selected file
                JPasswordField pf = new JPasswordField(10);
                // When the password field first becomes visible, a focus listener is added to its
                // window, so every time that window gains focus the field asks for focus and the
                // user can type the password straight away.
                pf.addHierarchyListener(new HierarchyListener() {

                    @Override
                    public void hierarchyChanged(HierarchyEvent e) {
                        final Component c = e.getComponent();
                        if (c.isShowing() && (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                            Window toplevel = SwingUtilities.getWindowAncestor(c);
                            toplevel.addWindowFocusListener(new WindowAdapter() {
                                @Override
                                public void windowGainedFocus(WindowEvent e) {
                                    c.requestFocus();
                                }
                            });
                        }
                    }
                });

                // Cancel, or closing the prompt, ends the upload with nothing changed.
                if (JOptionPane.showConfirmDialog(null, pf, Translator.translate(TranslationId.EDIT_CERT_DLG_ENTER_PWD),
                        JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                    return;
                }

                // A wrong password or an unreadable file fails here with the open error. The chain
                // and missing-certificate checks then repeat those of the PKCS7 path.
                if (!parser.parsePKCS12(certFile, pf.getPassword())) {
                    JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.EDIT_CERT_DLG_OPEN_ERROR_MSG),
                            Translator.translate(TranslationId.EDIT_CERT_DLG_OPEN_ERROR_HDR),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (parser.hasCertificatechain())
                {
                    JOptionPane.showMessageDialog(panel,
                            Translator.translate(TranslationId.EDIT_CERT_DLG_OPEN_CHAIN_MSG),
                            Translator.translate(TranslationId.EDIT_CERT_DLG_OPEN_ERROR_HDR),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (parser.getCertificate() == null) {
                    JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.EDIT_CERT_DLG_PUB_ERR),
                            Translator.translate(TranslationId.EDIT_CERT_DLG_OPEN_ERROR_HDR),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }

            // The user sees the parsed certificate and must press OK before anything is sent to
            // the device.
            ConfirmCertificateDialog showCert = new ConfirmCertificateDialog(panel, parser);
            showCert.showDialog();
            // Only result of ok - continue with storing it on device
            if (showCert.getLastPressedButton() != DialogButton.OK) {
                return;
            }

            // Check if the certificate already has been added
            if ((certificate.getType() == eCertType.trustedCert && findTrustedCert(parser.getPublicPEM()) != null)
                    || (certificate.getType() == eCertType.applicationCert
                            && findApplicationCert(parser.getPublicPEM()) != null)) {
                // Found a certificate with same PEM string >> already added
                JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.EDIT_CERT_DLG_EXIST_ERR),
                        Translator.translate(TranslationId.EDIT_CERT_DLG_OPEN_ERROR_HDR), JOptionPane.ERROR_MESSAGE);
                // A duplicate in the same tab stops the upload before the row or device is
                // touched.
                return;
            }

            // The row now holds the full PEM, and its bytes in the platform default charset are
            // sent with the type string. The display value stays unchanged until the save
            // succeeds.
            certificate.setCertificate(parser.getPEM());

            // Ask the device manager to store the certificate on the device
            final Transaction transaction = deviceManager.saveCertificate(device, certificate.getTypeAsString(),
                    certificate.getDataValue().getBytes());
            // This listener decides the row's final state once the save transaction leaves
            // WORKING.
            transaction.addListener(
                    new ModelObjectListener() {
                        @Override public void modelObjectChanged(ModelObject sender, Object property, Object value)
                        {
                            // WORKING keeps the listener attached and waits. ERROR and TIMEOUT
                            // clear the slot; every other status runs the rest of this method once.
                            switch (transaction.getStatus())
                            {
                                case WORKING:
                                {
                                    return;
                                }
                                case ERROR:
                                case TIMEOUT:
                                {
                                            // On error or timeout the slot's data is cleared, and
                                            // the listener detaches.
                                            JOptionPane.showMessageDialog(panel, Translator.translate(TranslationId.EDIT_CERT_DLG_SAVE_ERROR));
                                    // Clearing the data leaves the row without a certificate, so
                                    // the user can retry from the same slot.
                                    certificate.clearCertificate();
                                    transaction.removeListener(this);
                                    return;
                                }
                                default:
                                {
                                    break;
                                }
                            }
                            // Success path: detach, then refresh the device info, which may have
                            // changed during the save.
                            transaction.removeListener(this);
                            updateDeviceInfoPanel();

                            // The display switches to the subject name parsed from the public PEM,
                            // and updatePanel then hides edit and enables remove and info.
                            certificate.setDisplayValue(parser.getPublicPEM());
                            certificate.updatePanel();

                            // The transaction data carries the new certificate id, unboxed to int
                            // here; a later remove sends this id to the device.
                            certificate.setId((int) transaction.getData());
                            // Add a new empty panel for the next certificate upload
                            if (certificate.getType() == eCertType.trustedCert) {
                                // The filled row stays where it is, and a fresh empty slot is
                                // placed at the top of its tab for the next upload.
                                addNewEmptyTrustedCertPanel();
                            } else if (certificate.getType() == eCertType.applicationCert) {
                                addNewEmptyApplicationCert();
                            }
                            // Repacking lays out the inserted slot and resizes the dialog to fit.
                            repack();
                        }
                            });
        }
    }

    /**
     * Asks for confirmation, then sends a remove request with the row's id. Only when the device
     * reports DONE is the row removed from its vector and tab.
     */
    private class RemoveButtonActionListener implements ActionListener {

        private DeviceCertificate certificate;

        public RemoveButtonActionListener(DeviceCertificate certificate) {
            // Fixed to one row for the lifetime of its button.
            this.certificate = certificate;
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // Open a question dialog where you need to confirm the removal of the selected certificate
            int result = JOptionPane.showConfirmDialog(panel,
                    Translator.translate(TranslationId.EDIT_CERT_DLG_RM_QUESTION_MSG),
                    Translator.translate(TranslationId.EDIT_CERT_DLG_RM_QUESTION_HDR),
                    JOptionPane.YES_NO_OPTION);

            // Only result when user confirms with yes
            if (result != JOptionPane.YES_OPTION) {
                return;
            }

            // After confirming - continue with sending a Remove request to device
            final Transaction transaction = deviceManager.removeCertificate(device, certificate.getId());
            // The row disappears only after the device confirms; until then it stays visible.
            transaction.addListener(new ModelObjectListener() {
                @Override
                public void modelObjectChanged(ModelObject sender, Object property, Object value) {
                    switch (transaction.getStatus()) {
                        // Detaches and removes the row from the list that matches its type.
                        case DONE:
                            transaction.removeListener(this);
                            // Remove current panel
                            if (certificate.getType() == eCertType.applicationCert) {
                                removeApplicationCert(certificate);
                            } else if (certificate.getType() == eCertType.trustedCert) {
                                removeTrustedCertPanel(certificate);
                            }
                            break;
                        // On error or timeout only a message is shown and the row stays in place.
                        case TIMEOUT:
                        case ERROR:
                            JOptionPane.showMessageDialog(panel,
                                    Translator.translate(TranslationId.EDIT_CERT_DLG_REMOVE_ERROR));
                            return;
                        // WORKING and any other status leave the row unchanged.
                        case WORKING:
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Handles clicks and hover on a row's information icon, opening a certificate view and
     * switching between the normal and hover images.
     */
    private class InformationIconMouseAdapter extends MouseAdapter {

        private DeviceCertificate certificate;

        public InformationIconMouseAdapter(DeviceCertificate certificate) {
            super();
            this.certificate = certificate;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // Acts only on a left click on a row that holds a certificate. The public certificate
            // is parsed as PKCS7 and shown in a dialog; if parsing fails, nothing happens.
            if ((e.getButton() == MouseEvent.BUTTON1) && !certificate.getDisplayValue().isEmpty()) {
                CertificateParser parser = new CertificateParser();
                // Parse the selected certificate as PKCS7
                if (parser.parsePKCS7(certificate.getPublicCertificate())) {
                    ShowCertificateDialog showCertificateDialog = new ShowCertificateDialog(panel, parser);
                    showCertificateDialog.showDialog();
                }
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            // Hover and exit only change the icon and cursor; both methods ignore rows without a
            // certificate.
            certificate.UseHoverInformationIcon();
        }

        @Override
        public void mouseExited(MouseEvent e) {
            certificate.UseNormalInformationIcon();
        }
    }
}
