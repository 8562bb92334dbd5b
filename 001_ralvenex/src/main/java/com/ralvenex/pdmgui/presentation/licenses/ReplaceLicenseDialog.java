/*
 * Lets the user pick a device license to take over from an existing one, then asks
 * DeviceLicenseManager to do the replacement. The constructor starts a getReplaceTargets
 * transaction while the panel shows a busy icon. When that transaction is DONE, its data becomes
 * the static list of ManagerFilter, and the table that reads through that filter takes the busy
 * icon's place. Selection changes enable OK through hasValidInput, and OK or a left double-click
 * reach doApply, which starts a replaceLicense transaction and closes the dialog without waiting.
 * Errors from either transaction are reported in message boxes.
 */
package com.ralvenex.pdmgui.presentation.licenses;

import com.ralvenex.gui.FilterPanel;
import com.ralvenex.gui.FocusTraversal;
import com.ralvenex.gui.PdmManager;
import com.ralvenex.gui.PdmManagerFilter;
import com.ralvenex.pdmgui.model.ModelObject;
import com.ralvenex.pdmgui.model.ModelObjectListener;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.licenses.DeviceLicense;
import com.ralvenex.pdmgui.model.licenses.DeviceLicenseManager;
import com.ralvenex.pdmgui.presentation.PdmDialog;
import com.ralvenex.pdmgui.presentation.PdmTableScrollPane;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ReplaceLicenseDialog extends PdmDialog {
    private static final long serialVersionUID = -711387180235034212L;

    private static final String TITLE = Translator.translate(TranslationId.LCSN_REPL_DLG_TITLE);

    private static final String BUSY_ICON_PATH = "/com/ralvenex/pdmgui/presentation/images/busy.gif";

    /**
     * License being replaced; hasValidInput and doApply compare candidates against it with equals,
     * and its hardware id goes into the title and the error text.
     */
    private DeviceLicense oldLicense;

    private FocusTraversal traversal;

    private JPanel panel;

    private LicenseTable licenseTable;

    private DeviceLicenseManager deviceLicenseManager;

    /**
     * Sits between the manager and the table; its list is empty until the target transaction
     * completes.
     */
    private ManagerFilter<DeviceLicense> managerFilter;

    /**
     * Created in build but added to innerPanel only once the targets arrive, taking the busy
     * label's cell.
     */
    private JScrollPane tablePane;

    private JPanel innerPanel;

    private JLabel busyLabel;

    /**
     * Filter class that uses a static list as filter.
     */
    private static class ManagerFilter<T> extends PdmManagerFilter<T> {
        /**
         * Starts empty, so isFiltered returns false for every object until setFilter is called.
         */
        private List<T> filter = new ArrayList<T>();

        public ManagerFilter(PdmManager<T> manager) {
            super(manager);
        }

        public void setFilter(T[] filterObjects) {
            // Arrays.asList wraps the given array without copying it, so the list is fixed-size
            // and backed by that array.
            filter = Arrays.asList(filterObjects);

            // Notify listeners so the new filter is applied.
            fireModelObjectChanged();
        }

        @Override
        protected boolean isFiltered(T object) {
            // Matching uses equals of the element type, with a linear scan of the list.
            return filter.contains(object);
        }
    }

    /**
     * Constructor.
     * 
     * @param parent
     *            The parent component.
     * @param deviceLicense
     *            The old license.
     */
    public ReplaceLicenseDialog(JPanel parent, DeviceLicense deviceLicense,
            DeviceLicenseManager deviceLicenseManager) {
        super(parent, TITLE, true, true);

        this.oldLicense = deviceLicense;
        this.deviceLicenseManager = deviceLicenseManager;

        traversal = new FocusTraversal();
        initDialog();

        // The title becomes the translated title, a space, then the old license's hardware id.
        setTitle(TITLE + " " + deviceLicense.getHardwareId());

        // Get valid targets for license replacement.
        final Transaction transaction = deviceLicenseManager.getReplaceTargets(deviceLicense);
        // May be called on several status changes, and only DONE, ERROR and TIMEOUT act. It uses
        // managerFilter, innerPanel, busyLabel and tablePane, which exist only after build has run
        // through getPanel.
        transaction.addListener(new ModelObjectListener() {
            @Override
            public void modelObjectChanged(ModelObject model, Object changeType, Object parameter) {
                switch (transaction.getStatus()) {
                case DONE:
                    // Set new filter.
                    @SuppressWarnings("rawtypes")
                    ManagerFilter rawFilter = managerFilter;
                    // The raw type lets the Object[] from getData be passed where a
                    // DeviceLicense[] is declared; getData must return an array or this cast
                    // throws ClassCastException.
                    rawFilter.setFilter((Object[]) transaction.getData());

                    // Remove busy label and add table.
                    innerPanel.remove(busyLabel);
                    // Uses the same cell (0,0), weights and insets as the busy label, so the table
                    // takes exactly its place above the filter panel in row 1. validate recomputes
                    // the layout after the children change.
                    innerPanel.add(tablePane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH, new Insets(2, 4, 4, 4), 0, 0));
                    innerPanel.validate();

                    break;

                case ERROR:
                case TIMEOUT:
                    JOptionPane.showMessageDialog(panel,
                            Translator.translate(TranslationId.LCSN_REPL_DLG_FETCH_ERROR));
                    // Runs after the user dismisses the message, because showMessageDialog blocks;
                    // with no targets there is nothing to choose, so the dialog cancels.
                    closeDialog(DialogButton.CANCEL);

                    break;

                default:
                    break;
                }
            }
        });
    }

    private void build() {
        // Create the list of valid replacement licenses.
        managerFilter = new ManagerFilter<DeviceLicense>(deviceLicenseManager);
        // The table gets its rows through managerFilter rather than from the manager directly.
        licenseTable = new LicenseTable(managerFilter);
        licenseTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        licenseTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent event) {
                // Re-evaluated on every selection change, so OK is enabled only while exactly one
                // row other than the old license is selected.
                enableDialogButton(DialogButton.OK, hasValidInput());
            }
        });
        licenseTable.addMouseListener(new MouseListener() {
            @Override
            public void mouseReleased(MouseEvent e) {
            }

            @Override
            public void mousePressed(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // A left double-click applies straight away and bypasses the OK button state,
                // which is why doApply repeats the empty-selection and same-license checks.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    doApply();
                }
            }
        });

        // Create busy icon for feedback to user.
        ImageIcon busyIcon = new ImageIcon(getClass().getResource(BUSY_ICON_PATH));

        tablePane = new PdmTableScrollPane(licenseTable);
        tablePane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        FilterPanel filterPanel = new FilterPanel(licenseTable);

        innerPanel = new JPanel(new GridBagLayout());
        innerPanel.setBorder(BorderFactory
                .createTitledBorder(Translator.translate(TranslationId.LCSN_REPL_DLG_BORDER_TITLE)));
        busyLabel = new JLabel(busyIcon);
        // The busy label holds row 0, with all the extra space, until the target list is loaded.
        // The filter panel in row 1 has zero weight, so it keeps its preferred height.
        innerPanel.add(busyLabel,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(2, 4, 4, 4), 0, 0));
        innerPanel.add(filterPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        panel = new JPanel(new GridBagLayout());
        panel.add(innerPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));

        // Focus moves from the table into the filter panel's own traversal order.
        traversal.addNextComponent(licenseTable);
        traversal.append(filterPanel.getFocusTraversal());

        // OK starts disabled and is only enabled by the selection listener.
        addDialogButton(DialogButton.OK, false);
        addDefaultDialogButton(DialogButton.CANCEL);
    }

    @Override
    protected FocusTraversal getFocusTraversal() {
        return traversal;
    }

    @Override
    protected JPanel getPanel() {
        // Built on the first call only; later calls return the same panel.
        if (panel == null) {
            build();
        }

        return panel;
    }

    /**
     * With SINGLE_SELECTION the count is 0 or 1, so selecting the old license itself keeps OK
     * disabled.
     */
    @Override
    protected boolean hasValidInput() {
        // Replacement license can not be the same as old license.
        return licenseTable.getSelectedRowCount() == 1
                && !licenseTable.getSelectedItems().get(0).equals(oldLicense);
    }

    @Override
    protected void doApply() {
        // Reached with nothing selected when the double-click lands while no row is selected.
        if (licenseTable.getSelectedRowCount() == 0) {
            return;
        }

        final int row = licenseTable.getSelectedRow();
        final DeviceLicense newLicense = licenseTable.getObjectAtRow(row);

        // Check if selected license is another than old license.
        if (newLicense.equals(oldLicense)) {
            String title = Translator.translate(TranslationId.LCSN_REPL_DLG_NOT_SAME_HDR);
            String message = Translator.translate(TranslationId.LCSN_REPL_DLG_NOT_SAME_MSG);
            JOptionPane.showMessageDialog(panel, message, title, JOptionPane.ERROR_MESSAGE);

            return;
        }

        // Replace license.
        final Transaction transaction = deviceLicenseManager.replaceLicense(oldLicense, newLicense);
        // Only ERROR is reported. The message is ERROR_1 text, the quoted old id, ERROR_2 text,
        // then the quoted new id; for ids A and B that gives text1 "A" text2 "B".
        transaction.addListener(new ModelObjectListener() {
            @Override
            public void modelObjectChanged(ModelObject model, Object changeType, Object parameter) {
                switch (transaction.getStatus()) {
                case ERROR:
                    StringBuffer msg = new StringBuffer();
                    msg.append(Translator.translate(TranslationId.LCSN_REPL_DLG_ERROR_1));
                    msg.append(" \"" + oldLicense.getHardwareId() + "\" ");
                    msg.append(Translator.translate(TranslationId.LCSN_REPL_DLG_ERROR_2));
                    msg.append(" \"" + newLicense.getHardwareId() + "\"");

                    JOptionPane.showMessageDialog(panel, msg.toString(),
                            Translator.translate(TranslationId.LCSN_REPL_DLG_ERROR_TITLE),
                            JOptionPane.ERROR_MESSAGE);

                    break;

                default:
                    break;
                }
            }
        });

        // Closes immediately without waiting for the transaction, so a later ERROR box appears
        // after the dialog is gone, parented to panel.
        closeDialog();
    }

    /**
     * Nothing to release when the dialog closes.
     */
    @Override
    protected void doClose() {
    }
}
