/*
 * Collects the files and version strings that make up a package and passes them to
 * PackageManager.createPackage on a background thread. Typing or choosing a definition file path
 * triggers a caret listener that parses the file as XML. That listener fills in device type and
 * definition version from attributes of the parameter_def root, trying the underscore-style names
 * before the camel-case ones. Browse buttons open file choosers that remember the last directory
 * per field in UserSettings. The panel is built lazily on the first getPanel call, and
 * hasValidInput gates OK on device type, definition version and an existing definition file.
 */
package com.ralvenex.pdmgui.presentation.packages;

import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.pdmgui.model.packages.PackageManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.settings.UserSettings;
import com.ralvenex.util.Tools;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class CreatePackageDialog extends PdmDialog {
    private static final long serialVersionUID = -7116043504905204312L;

    /**
     * UserSettings keys, one per browse button, each holding the directory last used in that
     * field's chooser.
     */
    private static final String DEFINITIONDIR_SETTING = "com.ralvenex.pdmgui.packages.create.definitionDirectory";

    private static final String PACKAGEDIR_SETTING = "com.ralvenex.pdmgui.packages.create.packageDirectory";

    private static final String SOFTWAREDIR_SETTING = "com.ralvenex.pdmgui.packages.create.softwareDirectory";

    private static final String TEMPLATESDIR_SETTING = "com.ralvenex.pdmgui.packages.create.templatesDirectory";

    private static final String CONVERSIONSDIR_SETTING = "com.ralvenex.pdmgui.packages.create.conversionsDirectory";

    private PackageManager packageManager;

    private FocusTraversal focusTraversal;

    private JPanel panel;

    private JTextField packageFilenameTextField;

    private JTextField deviceTypeTextField;

    private JTextField definitionVersionTextField;

    private JTextField definitionFilenameTextField;

    private JTextField softwareVersionTextField;

    private JTextField softwareFilenameTextField;

    private JTextField templatesFilenameTextField;

    private JTextField conversionFilenameTextField;

    /**
     * Kept in a field so the deferred canonicalisation code can remove and re-add this same
     * listener instance.
     */
    private CaretListener caretListener;

    /**
     * Constructor.
     * 
     * @param parent
     *            The parent component.
     */
    public CreatePackageDialog(Component parent, PackageManager packageMgr) {
        // No widgets are created here; build runs on the first getPanel call, so the text fields
        // and focusTraversal are null until then.
        super(parent, "Create package", true);

        packageManager = packageMgr;
    }

    private void build() {
        focusTraversal = new FocusTraversal();

        panel = new JPanel(new GridBagLayout());
        // Row index: package 0, definition 1, device type 2, definition version 3, software 4,
        // software version 5, templates 6, conversion 7. Each row has a label in column 0 and a
        // field in column 1, and each file row also has a browse button in column 2.
        int y = 0;

        packageFilenameTextField = new JTextField(30);
        panel.add(new JLabel("Package file:"), new GridBagConstraints(0, y, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(8, 8, 0, 5), 0, 0));
        panel.add(packageFilenameTextField, new GridBagConstraints(1, y, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(8, 5, 0, 0), 0, 0));
        // The package file is the output, so its chooser is a save dialog (openDialog false) while
        // the other file rows use open dialogs.
        panel.add(createBrowseButton(packageFilenameTextField, false, PACKAGEDIR_SETTING),
                new GridBagConstraints(2, y, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(8, 10, 0, 8), 0, 0));

        definitionFilenameTextField = new JTextField(30);
        panel.add(new JLabel("Definition file:"), new GridBagConstraints(0, ++y, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 8, 0, 5), 0, 0));
        panel.add(definitionFilenameTextField, new GridBagConstraints(1, y, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
        panel.add(createBrowseButton(definitionFilenameTextField, true, DEFINITIONDIR_SETTING),
                new GridBagConstraints(2, y, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                        new Insets(10, 10, 0, 8), 0, 0));

        // Listen to definition file name changes to automatically fill in device type and
        // definition version.
        caretListener = new CaretListener() {
            @Override
            public void caretUpdate(CaretEvent event) {
                // Runs on every caret move, including each typed character and each setText, and
                // reads and parses the file each time. An empty field gives new File(""), which
                // does not exist, so the two derived fields are simply cleared.
                final File definitionFile = new File(definitionFilenameTextField.getText());

                // Automatically parse the definition file.
                if (parseDefinitionFile(definitionFile)) {
                    // Deferred to a later event so the text is changed outside this caret
                    // notification.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (caretListener == null) {
                                // No listener set, nothing to do.
                                return;
                            }

                            // Removed while the text is replaced, so the caret update from setText
                            // does not parse again and schedule another replacement. IOException
                            // is swallowed, so the listener is re-added in that case too.
                            definitionFilenameTextField.removeCaretListener(caretListener);
                            try {
                                // The text is replaced with the canonical form, for example
                                // "./defs/../a.xml" becomes an absolute path without "..". If
                                // resolving fails, or the text is already canonical, the typed
                                // text and the caret are left unchanged.
                                String canonicalPath = definitionFile.getCanonicalPath();
                                if (!canonicalPath.equals(definitionFilenameTextField.getText())) {
                                    definitionFilenameTextField.setText(canonicalPath);
                                }
                            } catch (IOException e) {
                            }
                            definitionFilenameTextField.addCaretListener(caretListener);
                        }
                    });
                }
            }
        };
        definitionFilenameTextField.addCaretListener(caretListener);

        deviceTypeTextField = new JTextField(15);
        panel.add(new JLabel("Device type:"), new GridBagConstraints(0, ++y, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 8, 0, 5), 0, 0));
        panel.add(deviceTypeTextField, new GridBagConstraints(1, y, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 0, 8), 0, 0));

        definitionVersionTextField = new JTextField(15);
        panel.add(new JLabel("Definition version:"), new GridBagConstraints(0, ++y, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 8, 0, 5), 0, 0));
        panel.add(definitionVersionTextField, new GridBagConstraints(1, y, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 0, 8), 0, 0));

        softwareFilenameTextField = new JTextField(30);
        panel.add(new JLabel("Software file:"), new GridBagConstraints(0, ++y, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(10, 8, 0, 5), 0, 0));
        panel.add(softwareFilenameTextField, new GridBagConstraints(1, y, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
        panel.add(createBrowseButton(softwareFilenameTextField, true, SOFTWAREDIR_SETTING),
                new GridBagConstraints(2, y, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(10, 10, 0, 8), 0, 0));

        softwareVersionTextField = new JTextField(15);
        panel.add(new JLabel("Software version:"), new GridBagConstraints(0, ++y, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 8, 0, 5), 0, 0));
        panel.add(softwareVersionTextField, new GridBagConstraints(1, y, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 0, 8), 0, 0));

        templatesFilenameTextField = new JTextField(30);
        panel.add(new JLabel("Templates file:"), new GridBagConstraints(0, ++y, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 8, 0, 5), 0, 0));
        panel.add(templatesFilenameTextField, new GridBagConstraints(1, y, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
        panel.add(createBrowseButton(templatesFilenameTextField, true, TEMPLATESDIR_SETTING),
                new GridBagConstraints(2, y, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(10, 10, 0, 8), 0, 0));

        conversionFilenameTextField = new JTextField(30);
        panel.add(new JLabel("Conversion file:"), new GridBagConstraints(0, ++y, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 8, 0, 5), 0, 0));
        panel.add(conversionFilenameTextField, new GridBagConstraints(1, y, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
        panel.add(createBrowseButton(conversionFilenameTextField, true, CONVERSIONSDIR_SETTING),
                new GridBagConstraints(2, y, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(10, 10, 0, 8), 0, 0));

        setResizable(false);

        addDialogButton(DialogButton.OK);
        addDialogButton(DialogButton.CLOSE);
    }

    /**
     * openDialog selects showOpenDialog or showSaveDialog. defaultDirectorySetting names the
     * UserSettings key that is read for the start directory and written when the user approves a
     * file.
     */
    private JButton createBrowseButton(final JTextField textField, final boolean openDialog, final String defaultDirectorySetting) {
        JButton button = new JButton("...");
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser dialog = new JFileChooser();
                dialog.setDialogTitle("Select file");
                dialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
                dialog.setMultiSelectionEnabled(false);

                String initialDirectory = UserSettings.getInstance().getString(defaultDirectorySetting);
                // A missing setting leaves the chooser at its own default directory.
                if (initialDirectory != null) {
                    dialog.setCurrentDirectory(new File(initialDirectory));
                }

                int option;

                if (openDialog) {
                    option = dialog.showOpenDialog(panel);
                } else {
                    option = dialog.showSaveDialog(panel);
                }

                if (option == JFileChooser.APPROVE_OPTION) {
                    // Stores the chooser's current directory for next time, and only when the user
                    // approved a file.
                    UserSettings.getInstance().setString(defaultDirectorySetting, dialog.getCurrentDirectory().getAbsolutePath());
                    File file = dialog.getSelectedFile();

                    // Setting the text of the definition field fires its caret listener, so
                    // choosing a definition file also fills in device type and version.
                    textField.setText(file.getAbsolutePath());
                }
            }
        });

        return button;
    }

    @Override
    protected void doApply() {
        // createPackage runs off the event thread, so the dialog stays responsive. The field
        // values are read when the thread runs, not when OK is pressed.
        Thread createThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Empty text fields become new File("") and are passed on as they are; of the file
                // fields, hasValidInput checks only the definition file.
                boolean result = packageManager.createPackage(
                        new File(packageFilenameTextField.getText()),
                        deviceTypeTextField.getText(),
                        definitionVersionTextField.getText(),
                        new File(definitionFilenameTextField.getText()),
                        softwareVersionTextField.getText(),
                        new File(softwareFilenameTextField.getText()),
                        new File(templatesFilenameTextField.getText()),
                        new File(conversionFilenameTextField.getText()));

                if (result) {
                    // On success all fields are cleared on the event thread; on failure the
                    // entered values are kept. doApply itself does not close the dialog.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(panel, "Successfully created package");

                            packageFilenameTextField.setText("");
                            deviceTypeTextField.setText("");
                            definitionVersionTextField.setText("");
                            // Clearing the definition path fires the caret listener, which clears
                            // device type and version again through clearFields.
                            definitionFilenameTextField.setText("");
                            softwareVersionTextField.setText("");
                            softwareFilenameTextField.setText("");
                            templatesFilenameTextField.setText("");
                            conversionFilenameTextField.setText("");
                        }
                    });
                } else {
                    // Like the success message, the failure message is shown on the event thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(panel, "Package creation failed");
                        }
                    });
                }
            }
        }, "CreatePackageThread");

        // doApply returns right away, and the result is reported only through the message boxes.
        createThread.start();
    }

    /**
     * Nothing to release when the dialog closes.
     */
    @Override
    protected void doClose() {
    }

    @Override
    protected FocusTraversal getFocusTraversal() {
        // Null until build has run through getPanel.
        return focusTraversal;
    }

    @Override
    protected JPanel getPanel() {
        if (panel == null) {
            build();
        }

        return panel;
    }

    @Override
    protected boolean hasValidInput() {
        // All three conditions must hold: for example, type "X", version "1" and an existing
        // definition path return true. If any check fails, the same message box is shown before
        // returning false. The package, software, templates and conversion paths are not checked
        // here.
        if ((deviceTypeTextField.getText().length() > 0) && (definitionVersionTextField.getText().length() > 0)
                && (new File(definitionFilenameTextField.getText()).exists())) {
            return true;
        } else {
            JOptionPane.showMessageDialog(panel, "Definition file cannot be empty");
            return false;
        }
    }

    /**
     * Returns true when either attribute style filled both fields. In every other case, including
     * missing or unparsable files, both derived fields are cleared.
     */
    private boolean parseDefinitionFile(File parameterDefFile) {
        boolean result = false;

        Document newSpdf = getXmlDocument(parameterDefFile);
        if (newSpdf != null) {
            // Depending on the found XML style set all fields.
            // Try V1 parameter version parameter definition files first.
            if (setFieldsFromV1ParameterVersion(newSpdf) || setFieldsFromV2ParameterVersion(newSpdf)) {
                result = true;
            } else {
                // Unable to parse the definition file, reset the fields.
                clearFields();
            }
        } else {
            // No XML to parse, reset the fields.
            clearFields();
        }

        return result;
    }

    /**
     * Reads the device_type and parameter_version attributes of the root parameter_def element.
     * XPath evaluate returns "" for a missing attribute, so a document lacking either one, or with
     * a differently named root, yields false and leaves the fields untouched.
     */
    private boolean setFieldsFromV1ParameterVersion(Document xmlDocument) {
        boolean result = true;

        String deviceType = "";

        String parameterVersion = "";
        try {
            XPathFactory xpathFactory = XPathFactory.newInstance();
            XPath xpath = xpathFactory.newXPath();

            // The document is namespace aware and no namespace context is set, so /parameter_def
            // matches only a root element in no namespace; a root declaring a default namespace is
            // not found.
            deviceType = xpath.evaluate("/parameter_def/@device_type", xmlDocument);

            parameterVersion = xpath.evaluate("/parameter_def/@parameter_version", xmlDocument);
        } catch (XPathExpressionException e) {
            result = false;
        }

        // Parsing the document succeeded?
        if (result && !deviceType.isEmpty() && !parameterVersion.isEmpty()) {
            // Set the fields from the parsed attributes.
            deviceTypeTextField.setText(deviceType);
            definitionVersionTextField.setText(parameterVersion);

            return true;
        }

        return false;
    }

    /**
     * Same steps as the V1 reader, but with the camel-case names. For example, <parameter_def
     * deviceType="D" parameterVersion="3"/> fails in V1, then sets D and 3 here.
     */
    private boolean setFieldsFromV2ParameterVersion(Document xmlDocument) {
        boolean result = true;

        String deviceType = "";

        String parameterVersion = "";
        try {
            XPathFactory xpathFactory = XPathFactory.newInstance();
            XPath xpath = xpathFactory.newXPath();

            deviceType = xpath.evaluate("/parameter_def/@deviceType", xmlDocument);

            parameterVersion = xpath.evaluate("/parameter_def/@parameterVersion", xmlDocument);
        } catch (XPathExpressionException e) {
            result = false;
        }

        // Parsing the document succeeded?
        if (result && !deviceType.isEmpty() && !parameterVersion.isEmpty()) {
            // Set the fields from the parsed attributes.
            deviceTypeTextField.setText(deviceType);
            definitionVersionTextField.setText(parameterVersion);

            return true;
        }

        return false;
    }

    /**
     * Only the two derived fields are cleared; the definition path itself is kept.
     */
    private void clearFields() {
        deviceTypeTextField.setText("");
        definitionVersionTextField.setText("");
    }

    /**
     * Returns null when the file is missing, is a directory or fails to parse; parseDefinitionFile
     * treats null as nothing to read.
     */
    private Document getXmlDocument(File xmlFile) {
        Document xmlDocument = null;

        // Self-verify that input is valid.
        if (xmlFile.exists() && !xmlFile.isDirectory()) {
            // Get data from file.
            byte[] xmlData = Tools.readFile(xmlFile);

            // Construct the XML document.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);

            // Do not resolve external entities or DTDs.
            try {
                // These stop the parser from loading external entities and external DTDs named in
                // the file. A parser that rejects a feature throws ParserConfigurationException,
                // which is ignored, so that feature keeps its default.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException e) {
            }

            try {
                // Every parse and configuration error is swallowed, and xmlDocument then stays
                // null.
                xmlDocument = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xmlData));
            } catch (SAXException e) {
            } catch (IOException e) {
            } catch (ParserConfigurationException e) {
            }
        }

        return xmlDocument;
    }
}
